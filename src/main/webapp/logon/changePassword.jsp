<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h1>Change your password</h1>
<p id="passwordChangeRequired">Your password has expired. Please choose a new password.</p>
<form method="post" action="${pageContext.request.contextPath}/ProcessLogonForm">
  <label>Login id <input type="text" name="loginId" value="<c:out value='${param.loginId}'/>"></label>
  <label>Current password <input type="password" name="password"></label>
  <label>New password <input type="password" name="newPassword"></label>
  <button type="submit">Change password</button>
</form>

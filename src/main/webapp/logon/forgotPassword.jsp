<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h1>Forgot your password?</h1>
<c:if test="${not empty requestScope.LOGON_STATUS}">
<p id="logonStatus"><c:out value="${requestScope.LOGON_STATUS.secureMessage}"/></p>
</c:if>
<form method="post" action="${pageContext.request.contextPath}/ProcessForgotPassword">
  <label>E-mail address <input type="text" name="emailAddress"></label>
  <button type="submit">Mail me a new password</button>
</form>
<p><a href="${pageContext.request.contextPath}/DisplayLogonForm">Back to log on</a></p>

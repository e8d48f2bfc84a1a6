<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.quatator.security.csrf.CSRFHelper, com.quatator.security.csrf.ICSRFGuard" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% ICSRFGuard csrfGuard = CSRFHelper.getCSRFGuard(request); %>
<!DOCTYPE html>
<html>
<head><title>Portal - home</title></head>
<body>
<h1>Welcome</h1>
<p id="loggedOnAs">Logged on as <c:out value="${sessionScope.USERID}"/>
  (<c:out value="${sessionScope.SECURITY_PROFILE_ID.subject.userInfo.fullName}"/>)</p>
<form method="post" action="${pageContext.request.contextPath}/ProcessLogoff">
<% if (csrfGuard != null) { %>
  <input type="hidden" name="<%= csrfGuard.getCSRFTokenTagName() %>" value="<%= csrfGuard.getCurrentCSRFToken() %>">
<% } %>
  <button type="submit">Log off</button>
</form>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:choose>
<c:when test="${requestScope.LOGON_STATUS['class'].simpleName eq 'PasswordChangeRequiredException'}">
<jsp:include page="changePassword.jsp"/>
</c:when>
<c:otherwise>
<h1>Log on</h1>
<c:if test="${not empty requestScope.LOGON_STATUS}">
<p id="logonStatus"><c:out value="${requestScope.LOGON_STATUS.secureMessage}"/></p>
</c:if>
<c:if test="${param.change eq 'true'}">
<p id="passwordSent">A new password has been mailed to you.</p>
</c:if>
<c:if test="${param.confirm eq 'true'}">
<p id="confirmationSent">A link that confirms your request for a new password has been mailed to you.</p>
</c:if>
<form method="post" action="${pageContext.request.contextPath}/ProcessLogonForm">
  <label>Login id <input type="text" name="loginId"></label>
  <label>Password <input type="password" name="password"></label>
  <c:if test="${not empty requestScope.returnTo}">
  <input type="hidden" name="returnTo" value="<c:out value='${requestScope.returnTo}'/>">
  </c:if>
  <button type="submit">Log on</button>
</form>
<p><a href="${pageContext.request.contextPath}/DisplayForgotPassword">Forgot your password?</a></p>
</c:otherwise>
</c:choose>

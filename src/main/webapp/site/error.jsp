<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Portal - error</title></head>
<body>
<h1>The request could not be completed</h1>
<p id="errorMessage"><c:out value="${requestScope.ERROR_MESSAGE}"/></p>
<p><a href="${pageContext.request.contextPath}/DisplayLogonForm">Log on</a></p>
</body>
</html>

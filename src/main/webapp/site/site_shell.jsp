<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Portal</title></head>
<body ${requestScope.bodyClass}>
<jsp:include page="${requestScope.NEXT_PAGE}"/>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Session ended</title></head>
<body class="innerloginfail">
<h1>Session ended</h1>
<p>Your console session had ended and you have been logged in again. Please repeat what you were doing.</p>
</body>
</html>

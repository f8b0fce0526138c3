<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
    String redirection = request.getParameter("redirection");
    if (redirection != null)
        redirection = redirection.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
%>
<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN" "http://www.w3.org/TR/html4/loose.dtd">
<html>
<head>
 <meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
 <title>Garlatix</title>
 <link href="garlatix.css" rel="stylesheet" type="text/css">
</head>
<body>
<div class="contenu_admin">
<img src="logo.png" alt="logo" align="right">
<h1>Garlatix</h1>
<form method="post" action="Site">
<% if (redirection != null) { %><input type="hidden" name="redirection" value="<%= redirection %>"><% } %>
<table>
<tr><td>Nom d'utilisateur</td><td><input type="text" name="login" size="15" maxlength="15"></td></tr>
<tr><td>Mot de passe</td><td><input type="password" name="password" size="15" maxlength="20"></td></tr>
</table>
<p><input type="submit" value="Connexion"></p>
</form>
<p><a href="Inscription">Inscription</a></p>
</div>
</body>
</html>

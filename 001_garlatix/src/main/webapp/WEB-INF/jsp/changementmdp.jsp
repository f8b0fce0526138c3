<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN" "http://www.w3.org/TR/html4/loose.dtd">
<html>
<head>
 <meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
 <title>Changement de mot de passe</title>
 <link href="<%= request.getContextPath() %>/garlatix.css" rel="stylesheet" type="text/css">
</head>
<body>
<div class="contenu_admin">
<h1>Changement de mot de passe</h1>
<form method="post" action="<%= request.getContextPath() %>/Site">
<table>
<tr><td>Ancien mot de passe</td><td><input type="password" name="ancienmdp" size="15" maxlength="20"></td></tr>
<tr><td>Nouveau mot de passe (6 caractères au moins)</td><td><input type="password" name="nouveaumdp" size="15" maxlength="20"></td></tr>
<tr><td>Nouveau mot de passe (répété)</td><td><input type="password" name="nouveaumdpbis" size="15" maxlength="20"></td></tr>
</table>
<p><input type="submit" value="Changer le mot de passe"></p>
</form>
</div>
</body>
</html>

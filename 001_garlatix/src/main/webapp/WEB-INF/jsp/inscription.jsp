<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
    String formation = (String) request.getAttribute("nom_formation");
    String titre = (String) request.getAttribute("titre_formation");
    String fonction = (String) request.getAttribute("fonction");
    if (formation == null) formation = "";
    if (titre == null) titre = formation;
    if (fonction == null) fonction = "étudiant";
%>
<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN" "http://www.w3.org/TR/html4/loose.dtd">
<html>
<head>
 <meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
 <title>Inscription</title>
 <link href="garlatix.css" rel="stylesheet" type="text/css">
</head>
<body>
<div class="contenu_admin">
<img src="logo.png" alt="logo" align="right">
<h1>Inscription <%= "tuteur".equals(fonction) ? "d'un tuteur" : "" %></h1>
<h2><%= titre.replace("&", "&amp;").replace("<", "&lt;") %></h2>
<form method="post" action="Inscription">
<input type="hidden" name="formation" value="<%= formation.replace("&", "&amp;").replace("\"", "&quot;") %>">
<input type="hidden" name="fonction" value="<%= fonction.replace("&", "&amp;").replace("\"", "&quot;") %>">
<table>
<tr><td>Nom d'utilisateur (minuscules, chiffres, . - _)</td><td><input type="text" name="username" size="15" maxlength="15"></td></tr>
<tr><td>Mot de passe (5 caractères au moins)</td><td><input type="password" name="motdepasse" size="15" maxlength="20"></td></tr>
<tr><td>Mot de passe (répété)</td><td><input type="password" name="motdepasse2" size="15" maxlength="20"></td></tr>
<tr><td>Nom</td><td><input type="text" name="nom" size="30" maxlength="30"></td></tr>
<tr><td>Prénom</td><td><input type="text" name="prenom" size="20" maxlength="20"></td></tr>
<tr><td>Courriel</td><td><input type="text" name="email" size="40" maxlength="40"></td></tr>
<tr><td>Date de naissance (JJ MM AAAA)</td><td><input type="text" name="jourNaissance" size="2" maxlength="2" value="01">
 <input type="text" name="moisNaissance" size="2" maxlength="2" value="01">
 <input type="text" name="anNaissance" size="4" maxlength="4" value="19"></td></tr>
<tr><td>Niveau</td><td><select name="niveau"><option value=""></option><option>scientifique</option><option>non scientifique</option></select></td></tr>
<tr><td>Modules</td><td><input type="text" name="modules" size="20" maxlength="20"></td></tr>
<tr><td>Matière</td><td><input type="text" name="matiere" size="40" maxlength="40"></td></tr>
<tr><td>Classe</td><td><input type="text" name="classe" size="40" maxlength="40"></td></tr>
<tr><td>Centre</td><td><input type="text" name="centre" size="20" maxlength="20"></td></tr>
<tr><td rowspan="2">Rue</td><td><input type="text" name="rue1" size="50" maxlength="100"></td></tr>
<tr><td><input type="text" name="rue2" size="50" maxlength="100"></td></tr>
<tr><td>Code postal</td><td><input type="text" name="codepostal" size="6" maxlength="6"></td></tr>
<tr><td>Ville</td><td><input type="text" name="ville" size="30" maxlength="50"></td></tr>
<tr><td>Pays</td><td><input type="text" name="pays" size="30" maxlength="30"></td></tr>
<tr><td>Téléphone</td><td><input type="text" name="telephone" size="20" maxlength="20"></td></tr>
<tr><td>Connexion à Internet</td><td><select name="connection"><option value=""></option><option>modem</option><option>cable</option><option>ADSL</option><option>Renater</option><option>autre</option></select></td></tr>
<tr><td>Accès</td><td><select name="acces"><option value=""></option><option>domicile</option><option>école</option><option>université</option><option>autre</option></select></td></tr>
</table>
<p><input type="submit" value="S'inscrire"></p>
</form>
</div>
</body>
</html>

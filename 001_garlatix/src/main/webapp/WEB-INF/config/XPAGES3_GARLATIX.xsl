<?xml version="1.0" encoding="UTF-8"?>
<!-- Troisième passe : écrit le site sous chemin-site, index.html et pages_<label>/<label de page>.html
     (extension redirect de Xalan). sortie : formation (étudiants), tuteurs (avec les solutions)
     ou public (sans compte ni formulaire d'exercice). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:redirect="http://xml.apache.org/xalan/redirect"
                xmlns:url="xalan://java.net.URLEncoder"
                extension-element-prefixes="redirect" exclude-result-prefixes="url">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="chemin-site"/>
  <xsl:param name="sortie" select="'formation'"/>

  <xsl:variable name="label">
    <xsl:choose>
      <xsl:when test="string(/XPAGES/@labelfichiers) != ''"><xsl:value-of select="/XPAGES/@labelfichiers"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="normalize-space(/XPAGES/LABEL)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="titre-cours">
    <xsl:choose>
      <xsl:when test="/XPAGES/@titre"><xsl:value-of select="/XPAGES/@titre"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$label"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/">
    <redirect:write file="{$chemin-site}/index.html">
      <html>
        <head><title><xsl:value-of select="$titre-cours"/></title></head>
        <body>
          <h1><xsl:value-of select="$titre-cours"/></h1>
          <ul>
            <xsl:for-each select="//PAGE">
              <li><a href="pages_{$label}/{@label}.html"><xsl:value-of select="@titre"/></a></li>
            </xsl:for-each>
          </ul>
          <xsl:if test="$sortie != 'public'">
            <p>
              <a href="derniere-page">Dernière page lue</a> |
              <a href="changementmdp">Changer de mot de passe</a> |
              <a href="../Recherche">Rechercher</a> |
              <xsl:if test="$sortie = 'tuteurs'"><a href="../Lectures">Lectures des étudiants</a> | </xsl:if>
              <a href="logout">Déconnexion</a>
            </p>
          </xsl:if>
        </body>
      </html>
    </redirect:write>
    <xsl:apply-templates select="//PAGE"/>
  </xsl:template>

  <xsl:template match="PAGE">
    <redirect:write file="{$chemin-site}/pages_{$label}/{@label}.html" mkdirs="true">
      <html>
        <head><title><xsl:value-of select="@titre"/></title></head>
        <body>
          <h1><xsl:value-of select="@titre"/></h1>
          <div style="white-space: pre-line"><xsl:apply-templates/></div>
          <p><a href="../index.html">Retour au sommaire</a></p>
        </body>
      </html>
    </redirect:write>
  </xsl:template>

  <xsl:template match="EXERCICE">
    <div class="exercice">
      <h2><xsl:value-of select="@titre"/></h2>
      <xsl:apply-templates/>
      <xsl:if test="$sortie != 'public'">
        <form method="post" action="../../Site" enctype="multipart/form-data">
          <input type="hidden" name="titreexo" value="{@titre}"/>
          <input type="hidden" name="cheminpage" value="pages_{$label}/{ancestor::PAGE/@label}.html"/>
          <textarea name="reponse" rows="8" cols="60"></textarea><br/>
          <input type="file" name="image"/>
          <input type="submit" value="Envoyer la réponse au tuteur"/>
        </form>
      </xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="SOLUTION">
    <xsl:if test="$sortie = 'tuteurs'">
      <div class="solution"><h3>Solution</h3><xsl:apply-templates/></div>
    </xsl:if>
  </xsl:template>

  <xsl:template match="COMMENTAIRE|LABEL"/>

  <xsl:template match="EQUATION">
    <img src="../../Site?equation={url:encode(string(@texte), 'UTF-8')}" alt="{@texte}"/>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Réponses XML d'un étudiant (REPONSES) en page HTML pour le courriel du tuteur :
     chaque EQUATION et chaque SYMBOLE devient l'image jointe désignée par son attribut cid. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Réponses</title></head>
      <body><div style="white-space: pre-wrap"><xsl:apply-templates/></div></body>
    </html>
  </xsl:template>

  <xsl:template match="EQUATION">
    <img src="cid:{@cid}" alt="{@texte}"/>
  </xsl:template>

  <xsl:template match="SYMBOLE">
    <img src="cid:{@cid}" alt="{.}"/>
  </xsl:template>
</xsl:stylesheet>

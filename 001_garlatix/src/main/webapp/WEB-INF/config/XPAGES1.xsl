<?xml version="1.0" encoding="UTF-8"?>
<!-- Première passe : rassemble tout le cours en un seul document, en ISO-8859-1
     (encodage que lit XPAGESParser). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <!-- ISO8859_1 : nom que le sérialiseur de Xalan reconnaît ; il écrit alors les caractères
       accentués tels quels, avec la déclaration ISO-8859-1 -->
  <xsl:output method="xml" encoding="ISO8859_1"/>
  <xsl:param name="jaxe-uri-xml"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Deuxième passe : mise en pages ; le cours, déjà découpé en PAGE, est transmis tel quel. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="chemin-site"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows any XML document as nested lists of its elements, attributes and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>

  <xsl:template match="/">
    <html>
      <head><title>XML document</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <dl>
      <dt><xsl:value-of select="name()"/></dt>
      <dd><xsl:apply-templates select="@*|node()"/></dd>
    </dl>
  </xsl:template>

  <xsl:template match="@*">
    <div><xsl:value-of select="name()"/> = <xsl:value-of select="."/></div>
  </xsl:template>
</xsl:stylesheet>

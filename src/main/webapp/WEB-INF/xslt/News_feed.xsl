<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows an item of the type "News feed" as a list of its entries. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>

  <xsl:template match="/feed">
    <html>
      <head><title>News feed</title></head>
      <body>
        <ul>
          <xsl:for-each select="entry"><li><xsl:value-of select="."/></li></xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>

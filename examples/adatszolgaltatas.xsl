<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:a="http://www.example.org/ns/adatszolgaltatas">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/a:Adatszolgaltatas">
    <html><body>
      <h2><xsl:value-of select="a:Intezmeny/a:Nev"/> (<xsl:value-of select="a:Intezmeny/a:OMAzonosito"/>)</h2>
      <p>Időszak: <xsl:value-of select="a:Idoszak"/></p>
      <table border="1">
        <xsl:for-each select="a:Tetel">
          <tr><td><xsl:value-of select="@sorszam"/></td><td><xsl:value-of select="a:Megnevezes"/></td><td><xsl:value-of select="a:Ertek"/></td></tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>

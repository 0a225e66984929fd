<?xml version="1.0" encoding="UTF-8"?>
<!-- Reads a Weather Underground daily history page (as TagSoup parses it) into the weather
     observation of the hour the WeatherAgent asks for. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:h="http://www.w3.org/1999/xhtml" xmlns:weather="http://velravel.org/ns/vocab/weather"
	exclude-result-prefixes="h">
	<xsl:param name="source" />
	<xsl:param name="date" />
	<xsl:param name="time" />
	<xsl:template match="/">
		<xsl:variable name="observation" select="//h:table[@id='obsTable']//h:tr[normalize-space(h:td[1]) = $time][1]" />
		<weather:weather weather:date="{$date}" weather:time="{$time}" weather:source="{$source}"
			weather:temperature="{normalize-space($observation/h:td[2])}"
			weather:conditions="{normalize-space($observation/h:td[3])}" />
	</xsl:template>
</xsl:stylesheet>

/*
 * Replacement of HotSAX's hotsax.html.sax.SaxParser (not served by a registry), which
 * agent.LinkExtractor asks of XMLReaderFactory: an HTML SAX parser that hands the
 * parsing on to TagSoup's parser.
 */
package hotsax.html.sax;

public class SaxParser extends org.ccil.cowan.tagsoup.Parser {
}

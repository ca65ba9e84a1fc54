/*
 * Runs XMLContentHandler under a namespace-aware SAX parser on DAP documents and checks which ads
 * it adds to the list it was given. The tests expect an ad to be kept only when it has the fields
 * its type needs, only inside a COLL named MOBILEAD, and only once the DAP element has ended.
 */
package net.daum.mobilead.protocol;

import static net.daum.mobilead.TestAds.dap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class XMLContentHandlerTest {

	private static final String TEXT_AD = "<type>T</type><image>http://i/icon.png</image>"
			+ "<ctypeimg>http://i/t.png</ctypeimg><text>hello</text><bgcolor>#000000</bgcolor>";

	private static ArrayList<MobileAd> parse(String document, boolean cutBeforeDapEnd) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX pass element names as localName, which the filter below
		// compares with "DAP".
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		if (cutBeforeDapEnd) {
			// The stream ends before </DAP>: the handler never sees that end tag.
			reader = new XMLFilterImpl(reader) {
				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if (!localName.equals("DAP")) {
						super.endElement(uri, localName, qName);
					}
				}
			};
		}
		ArrayList<MobileAd> ads = new ArrayList<MobileAd>();
		// The handler appends to the list passed in, so the results are read from ads after parse
		// returns.
		reader.setContentHandler(new XMLContentHandler(ads));
		reader.parse(new InputSource(new StringReader(document)));
		return ads;
	}

	@Test
	public void eachTypeKeepsOnlyAnAdWithWhatItNeeds() throws Exception {
		// A banner needs only a type and an image.
		assertEquals("B", parse(dap("MOBILEAD", "<type>B</type><image>http://i/b.png</image>"), false).get(0).type());
		MobileAd text = parse(dap("MOBILEAD", TEXT_AD + "<txcolor>#ffffff</txcolor>"), false).get(0);
		assertEquals("hello", text.text());
		assertEquals("#ffffff", text.txcolor());
		// Escaped markup inside html comes back unescaped, as page source.
		assertEquals("<b>x</b>", parse(dap("MOBILEAD", "<type>H</type><html>&lt;b&gt;x&lt;/b&gt;</html>"), false).get(0).html());

		// Each of these lacks something: an empty image, a text ad with no txcolor, an HTML ad
		// with no html, and a type the handler does not know.
		assertTrue(parse(dap("MOBILEAD", "<type>B</type><image></image>"), false).isEmpty());
		assertTrue(parse(dap("MOBILEAD", TEXT_AD), false).isEmpty());
		assertTrue(parse(dap("MOBILEAD", "<type>H</type>"), false).isEmpty());
		assertTrue(parse(dap("MOBILEAD", "<type>X</type><image>http://i/b.png</image>"), false).isEmpty());
	}

	@Test
	public void anotherCollOrACutOffDocumentGivesNoAd() throws Exception {
		String banner = "<type>B</type><image>http://i/b.png</image>";
		assertTrue(parse(dap("OTHER", banner), false).isEmpty());
		// The same banner is dropped when the </DAP> end tag never arrives, so no ad reaches the
		// list before the document's end.
		assertTrue(parse(dap("MOBILEAD", banner), true).isEmpty());
	}
}

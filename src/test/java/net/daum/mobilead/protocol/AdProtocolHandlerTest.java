/*
 * Calls AdProtocolHandler.requestAd directly against StubAdServer. It checks the query and
 * User-Agent sent, the images downloaded for each ad type, and which MobileAdSDKError each kind of
 * failure maps to. The images are PNGs of known sizes, so the downloaded bytes can be compared
 * exactly.
 */
package net.daum.mobilead.protocol;

import static net.daum.mobilead.TestAds.AD_PATH;
import static net.daum.mobilead.TestAds.SERVER;
import static net.daum.mobilead.TestAds.dap;
import static net.daum.mobilead.TestAds.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.daum.mobilead.stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdProtocolHandlerTest {

	private StubAdServer server;
	private byte[] icon;
	/**
	 * The two sizes make the two PNGs' bytes differ, so mixing up img with bgimg or ctypeimg would
	 * fail the array checks.
	 */
	private byte[] typeImage;

	@Before
	public void startServer() throws Exception {
		server = new StubAdServer();
		icon = png(4, 4);
		typeImage = png(8, 8);
		server.answer("/img/icon.png", 200, "image/png", icon);
		server.answer("/img/type.png", 200, "image/png", typeImage);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private MobileAd request(String adFields) throws MobileAdSDKException {
		return request(200, adFields);
	}

	private MobileAd request(int status, String adFields) throws MobileAdSDKException {
		server.answer(AD_PATH, status, "text/xml; charset=utf-8", dap("MOBILEAD", adFields));
		// A LinkedHashMap keeps insertion order, so the query comes out as pkg then ft, which the
		// banner test compares as an exact string.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("pkg", "net.example.app");
		params.put("ft", "y");
		return new AdProtocolHandler().requestAd(SERVER + AD_PATH, params, "TestAgent/1.0");
	}

	/**
	 * Passes only if requestAd throws with the expected error; if it returns an ad, the test
	 * fails.
	 */
	private void assertFails(MobileAdSDKError expected, int status, String adFields) {
		try {
			request(status, adFields);
			fail("no " + expected);
		} catch (MobileAdSDKException e) {
			assertEquals(expected, e.getSdkError());
		}
	}

	@Test
	public void requestAdFetchesABannerWithItsBackground() throws Exception {
		// In XML, &amp; decodes to &, so the image URL's query and the curl both come through with
		// a plain &.
		MobileAd ad = request("<type>B</type><image>" + SERVER + "/img/icon.png?s=4&amp;t=png</image><bgimg>" + SERVER
				+ "/img/type.png</bgimg><curl>http://example.com/landing?a=1&amp;b=2</curl>");

		StubAdServer.Request sent = server.requests(AD_PATH).get(0);
		// The params follow the ad path as a query, in map order, e.g. ?pkg=net.example.app&ft=y.
		assertEquals(AD_PATH + "?pkg=net.example.app&ft=y", sent.uri);
		assertEquals("TestAgent/1.0", sent.userAgent);
		assertEquals("http://example.com/landing?a=1&b=2", ad.curl());
		assertArrayEquals(icon, ad.img().toByteArray());
		assertArrayEquals(typeImage, ad.bgimg().toByteArray());
	}

	@Test
	public void eachTypeFinishesOnlyWithTheImagesItNeeds() throws Exception {
		String textAd = "<type>T</type><image>" + SERVER + "/img/icon.png</image><text>hi</text>"
				+ "<bgcolor>#000000</bgcolor><txcolor>#ffffff</txcolor><ctypeimg>" + SERVER;
		MobileAd text = request(textAd + "/img/type.png</ctypeimg>");
		assertArrayEquals(icon, text.img().toByteArray());
		assertArrayEquals(typeImage, text.ctypeimg().toByteArray());
		// A text ad here has no bgimg, so that field stays null.
		assertNull(text.bgimg());

		MobileAd html = request("<type>H</type><html>hi</html>");
		assertEquals("hi", html.html());
		// requests("/img/") counts every image fetch so far: two for the text ad and none for the
		// HTML ad.
		assertEquals(2, server.requests("/img/").size());

		server.answer("/img/page.html", 200, "text/html", "<p>not an image</p>");
		// An HTML page served where an image should be makes the ad invalid, both for ctypeimg and
		// for the main image.
		assertFails(MobileAdSDKError.AD_DOWNLOAD_ERROR_INVALIDAD, 200, textAd + "/img/page.html</ctypeimg>");
		assertFails(MobileAdSDKError.AD_DOWNLOAD_ERROR_INVALIDAD, 200,
				"<type>B</type><image>" + SERVER + "/img/page.html</image>");
	}

	@Test
	public void failedAnswersGiveHttpFailedAndNoValidAdGivesNoAd() throws Exception {
		assertFails(MobileAdSDKError.AD_DOWNLOAD_ERROR_NOAD, 200, "<type>B</type>");
		// A 404 for an image counts as an HTTP failure, and so does a 500 for the ad document
		// itself.
		assertFails(MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 200,
				"<type>B</type><image>" + SERVER + "/img/missing.png</image>");
		assertFails(MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 500,
				"<type>B</type><image>" + SERVER + "/img/icon.png</image>");
	}
}

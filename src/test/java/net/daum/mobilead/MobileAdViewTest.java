/*
 * Drives MobileAdView through ExampleActivity under Robolectric against a local StubAdServer, and
 * checks both the requests the view sends and the views it builds. Each test sets the answer for
 * the ad path, starts the activity, and then idles the main looper until the expected state
 * appears, since ad results are posted there. A new server is built for each test and stopped
 * after it, following the activity's teardown.
 */
package net.daum.mobilead;

import static android.os.Looper.getMainLooper;
import static net.daum.mobilead.TestAds.AD_PATH;
import static net.daum.mobilead.TestAds.SERVER;
import static net.daum.mobilead.TestAds.dap;
import static net.daum.mobilead.TestAds.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import net.daum.mobilead.example.ExampleActivity;
import net.daum.mobilead.stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class MobileAdViewTest {

	/**
	 * A banner whose image startServer serves as a 6x3 PNG, with the curl the click test expects
	 * to open.
	 */
	private static final String BANNER = "<type>B</type><image>" + SERVER + "/img/a.png</image>"
			+ "<curl>http://example.com/banner</curl>";

	private StubAdServer server;
	private ActivityController<ExampleActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = new StubAdServer();
		// Every test's images come from this one path; the 6-pixel width is what the banner test
		// checks.
		server.answer("/img/a.png", 200, "image/png", png(6, 3));
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		server.stop();
	}

	private void answer(String adFields) {
		server.answer(AD_PATH, 200, "text/xml", dap("MOBILEAD", adFields));
	}

	/** Starts the example with the given interval and waits until it shows its first ad. */
	private MobileAdView startExample(int interval) throws InterruptedException {
		// Only create runs here, so the interval can be set before start, resume and visible
		// attach the view and requests begin.
		controller = Robolectric.buildActivity(ExampleActivity.class).create();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// ExampleActivity sets the MobileAdView as its content view, so the view is the content
		// frame's first child.
		MobileAdView view = (MobileAdView) content.getChildAt(0);
		view.setRequestInterval(interval);
		controller.start().resume().visible();
		waitFor(view::hasAd);
		return view;
	}

	/** Idles the main looper, where AdRefreshTask's results arrive, until done or 10 s pass. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each sleep and idle, so a condition that never comes
			// true fails after about 10 s instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Runs the tasks posted to the main looper, which is where updateAd runs and hasAd can
			// change.
			shadowOf(getMainLooper()).idle();
		}
	}

	private int adRequests() {
		return server.requests(AD_PATH).size();
	}

	private static ViewGroup adLayout(MobileAdView view) {
		return (ViewGroup) view.getChildAt(0);
	}

	/** The row of the ad's images and text, over the background image when there is one. */
	private static ViewGroup row(MobileAdView view) {
		ViewGroup adLayout = adLayout(view);
		// The row is always added last, after any background image, so it is the layout's final
		// child.
		return (ViewGroup) adLayout.getChildAt(adLayout.getChildCount() - 1);
	}

	@Test
	public void exampleShowsABannerAndOpensItsCurlOnClick() throws Exception {
		answer(BANNER);
		MobileAdView view = startExample(MobileAdView.DEFAULT_REQUEST_INTERVAL);

		StubAdServer.Request request = server.requests(AD_PATH).get(0);
		// The first request carries ft=y and the app's package from AdConfig; later requests carry
		// rt= instead.
		assertTrue(request.uri, request.uri.contains("ft=y"));
		assertTrue(request.uri, request.uri.contains("pkg=" + view.getContext().getPackageName()));
		assertNotNull(request.userAgent);
		// The User-Agent must equal the platform's default web view agent, which is what
		// getUserAgent returns.
		assertEquals(WebSettings.getDefaultUserAgent(view.getContext()), request.userAgent);
		ImageView banner = (ImageView) row(view).getChildAt(0);
		// A width of 6 proves that the decoded bitmap is the served 6x3 image.
		assertEquals(6, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		view.performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/banner", intent.getDataString());
	}

	@Test
	public void textAndHtmlAdsAreShown() throws Exception {
		answer("<type>T</type><image>" + SERVER + "/img/a.png</image><ctypeimg>" + SERVER
				+ "/img/a.png</ctypeimg><text>Hello</text><bgcolor>#112233</bgcolor><txcolor>#ffeedd</txcolor>");
		MobileAdView view = startExample(1);
		assertEquals(Color.parseColor("#112233"), ((ColorDrawable) adLayout(view).getBackground()).getColor());
		TextView text = (TextView) row(view).getChildAt(1);
		assertEquals("Hello", text.getText().toString());
		assertEquals(Color.parseColor("#ffeedd"), text.getCurrentTextColor());
		assertNotNull(((ImageView) row(view).getChildAt(2)).getDrawable());

		WebView first = nextHtmlAd(view, "first");
		// The text ad had no curl and the HTML ad is still loading, so this click starts nothing.
		view.performClick();
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
		// The client's onPageFinished is called twice to check that a repeated finish keeps the
		// same web view on screen and does not destroy it.
		shadowOf(first).getWebViewClient().onPageFinished(first, null);
		shadowOf(first).getWebViewClient().onPageFinished(first, null);
		assertSame(first, adLayout(view).getChildAt(0));
		assertFalse(shadowOf(first).wasDestroyCalled());
		view.performClick();
		assertEquals("http://example.com/first", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		// A load error followed by a finish must leave the first HTML ad shown.
		WebView failed = nextHtmlAd(view, "failed");
		WebViewClient client = shadowOf(failed).getWebViewClient();
		client.onReceivedError(failed, -2, "host lookup", null);
		client.onPageFinished(failed, null);
		assertSame(first, adLayout(view).getChildAt(0));

		WebView last = nextHtmlAd(view, "last");
		// client belongs to the failed ad's view, so calling it for the last view checks that one
		// client serves every HTML ad.
		client.onPageFinished(last, null);
		assertSame(last, adLayout(view).getChildAt(0));
		// Once the last ad shows, it is the layout's only child and the first web view has been
		// destroyed.
		assertEquals(1, adLayout(view).getChildCount());
		assertTrue(shadowOf(first).wasDestroyCalled());
	}

	/** Answers the next request with an H ad and waits until its web view is loading. */
	private WebView nextHtmlAd(MobileAdView view, String name) throws InterruptedException {
		// Taken before the answer changes, so the wait ends only when a new HTML ad's web view
		// appears.
		WebView before = view.loadingWebView;
		answer("<type>H</type><html>" + name + "</html><curl>http://example.com/" + name + "</curl>");
		waitFor(() -> view.loadingWebView != before);
		assertEquals(name, shadowOf(view.loadingWebView).getLastLoadDataWithBaseURL().data);
		return view.loadingWebView;
	}

	@Test
	public void requestsRepeatAtTheIntervalOnlyWhileShownAndAttached() throws Exception {
		answer(BANNER);
		MobileAdView view = startExample(1);
		// With a 1 s interval, a second request follows the first without any other step.
		waitFor(() -> adRequests() == 2);
		String second = server.requests(AD_PATH).get(1).uri;
		assertTrue(second, second.contains("rt=") && !second.contains("ft="));

		view.dispatchWindowVisibilityChanged(View.INVISIBLE);
		// 2.5 s is more than two intervals, so any request sent while hidden would show up here.
		assertNoRequestFor(2500);
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor(() -> adRequests() == 3);

		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		// Waits for the refresh thread to end, so that re-adding the view below starts a new task.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().equals("MobileAdUpdater")));
		parent.addView(view);
		waitFor(() -> adRequests() == 4);
		// The fourth request is the first one from the new task, so it carries ft=y again.
		assertTrue(server.requests(AD_PATH).get(3).uri.contains("ft=y"));
	}

	private void assertNoRequestFor(long millis) throws InterruptedException {
		int before = adRequests();
		Thread.sleep(millis);
		assertEquals(before, adRequests());
	}

	@Test
	public void noAdReachesFailedDownloadAdAndTheViewKeepsItsAd() throws Exception {
		answer(BANNER);
		MobileAdView view = startExample(1);
		View shown = row(view);
		// A banner with no image gives no ad, so the view logs AD_DOWNLOAD_ERROR_NOAD and keeps
		// the banner it has.
		answer("<type>B</type>");
		waitFor(() -> ShadowLog.getLogsForTag("MobileAdView").size() > 0);
		assertTrue(ShadowLog.getLogsForTag("MobileAdView").get(0).msg.startsWith("AD_DOWNLOAD_ERROR_NOAD"));
		assertTrue(view.hasAd());
		// The same row object means updateAd built nothing for the failed request.
		assertSame(shown, row(view));
	}
}

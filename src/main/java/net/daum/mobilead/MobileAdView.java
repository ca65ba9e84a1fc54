/*
 * Shows one downloaded ad at a time inside an inner layout, and keeps a refresh task running only
 * while the view is attached to a window. The task passes each ad to updateAd on the thread that
 * built the task. Banner and text ads are drawn at once from their image bytes. An HTML ad is
 * loaded into a new web view, and the shared client later calls onAdChanged or onError. shownAd
 * drives both hasAd and the click handler, so for an HTML ad it changes only after the client
 * reports the page finished.
 */
package net.daum.mobilead;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.util.ByteArrayBuffer;

import net.daum.mobilead.protocol.AdChangedHandler;
import net.daum.mobilead.protocol.AdRefreshTask;
import net.daum.mobilead.protocol.AdUpdater;
import net.daum.mobilead.protocol.AdWebView;
import net.daum.mobilead.protocol.AdWebViewClient;
import net.daum.mobilead.protocol.MobileAd;
import net.daum.mobilead.protocol.MobileAdSDKError;

/**
 * The view that an app puts on its screen. While it is attached and its window is shown, an
 * AdRefreshTask asks for an ad every getRequestInterval() seconds and the view shows it. A click
 * opens the shown ad's curl.
 */
public class MobileAdView extends RelativeLayout implements AdUpdater, AdChangedHandler {

	/**
	 * Seconds between requests when setRequestInterval is never called; the tests pass 1 to see
	 * repeats within their 10 s wait.
	 */
	public static final int DEFAULT_REQUEST_INTERVAL = 60;

	/**
	 * The inner layout holding the current ad's views; updateAd clears and refills it, and the web
	 * view client is given it so a loaded HTML ad can be put there.
	 */
	private final RelativeLayout adLayout;
	private final AdWebViewClient webViewClient;
	/**
	 * Null until the view is attached and again after it is detached; each attach builds a new
	 * task, and the test expects that task's first request to carry ft=y again.
	 */
	private AdRefreshTask refreshTask = null;
	private int requestInterval = DEFAULT_REQUEST_INTERVAL;
	/** The ad on the screen, and an HTML ad whose page is still loading in loadingWebView. */
	private MobileAd shownAd = null;
	private MobileAd loadingAd = null;
	/**
	 * Package-private; the test reads it to find the web view of the HTML ad being loaded.
	 */
	AdWebView loadingWebView = null;

	public MobileAdView(Context context) {
		this(context, null);
	}

	public MobileAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adLayout = new RelativeLayout(context);
		// The inner layout is this view's first child, which the test reaches with getChildAt(0).
		addView(adLayout, fillParent());
		webViewClient = new AdWebViewClient(adLayout);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing opens before an ad is shown, and while an HTML ad is still loading a
				// click opens the previous ad's curl, since shownAd changes only in onAdChanged.
				if (shownAd != null && shownAd.curl() != null) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shownAd.curl())));
				}
			}
		});
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	public void setRequestInterval(int seconds) {
		requestInterval = seconds;
	}

	public String getUserAgent() {
		// Used as the User-Agent of ad requests; the test checks that the server saw exactly this
		// string.
		return WebSettings.getDefaultUserAgent(getContext());
	}

	public boolean hasAd() {
		return shownAd != null;
	}

	public void failedDownloadAd(MobileAdSDKError error, String message) {
		// A failure only logs under the tag MobileAdView and leaves the shown ad in place; the
		// message starts with the error's enum name, e.g. AD_DOWNLOAD_ERROR_NOAD.
		Log.w("MobileAdView", error + ": " + message);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Built here rather than in the constructor, so each attach gets a fresh task after
		// onDetachedFromWindow destroyed the last one.
		refreshTask = new AdRefreshTask(this, this);
		refreshTask.resume();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE resumes; INVISIBLE and GONE both pause, so no requests go out while the
		// window is hidden.
		if (visibility == VISIBLE) {
			refreshTask.resume();
		} else {
			refreshTask.pause();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The test expects the thread named MobileAdUpdater to end after the view is removed;
		// nulling the field lets the next attach build a new task.
		refreshTask.destroy();
		refreshTask = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void updateAd(MobileAd ad) {
		// HTML ads are not drawn here: the page loads in a new web view that is not yet in any
		// layout, and the old ad stays shown until onAdChanged.
		if (MobileAd.TYPE_HTML.equals(ad.type())) {
			loadingAd = ad;
			loadingWebView = new AdWebView(getContext());
			loadingWebView.setWebViewClient(webViewClient);
			// The one client is reused for every HTML web view and is given this view as the
			// handler that learns of success or failure.
			webViewClient.setAdChangedHandler(this);
			// A null base URL loads the ad's html string directly as UTF-8 text.
			loadingWebView.loadDataWithBaseURL(null, ad.html(), "text/html", "utf-8", null);
			return;
		}
		// Every other ad replaces the whole layout at once, which also drops any web view shown
		// earlier.
		adLayout.removeAllViews();
		// Only text ads paint a colour; other ads reset the layout to transparent so that an
		// earlier text ad's colour does not linger.
		adLayout.setBackgroundColor(MobileAd.TYPE_TEXT.equals(ad.type())
				? Color.parseColor(ad.bgcolor()) : Color.TRANSPARENT);
		// The optional background image goes in first, so the row added last draws over it; the
		// test finds the row as the last child.
		if (ad.bgimg() != null) {
			adLayout.addView(imageView(ad.bgimg()), fillParent());
		}
		LinearLayout row = new LinearLayout(getContext());
		row.setGravity(Gravity.CENTER);
		// For a text ad the row holds the image at index 0, the text at 1 and the type image at 2,
		// which is the order the test reads.
		row.addView(imageView(ad.img()));
		if (MobileAd.TYPE_TEXT.equals(ad.type())) {
			TextView text = new TextView(getContext());
			text.setText(ad.text());
			text.setTextColor(Color.parseColor(ad.txcolor()));
			// Width 0 with weight 1 lets the text take whatever width the two images leave.
			row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(imageView(ad.ctypeimg()));
		}
		adLayout.addView(row, fillParent());
		// Set last, so hasAd turns true only once the layout is complete.
		shownAd = ad;
	}

	@Override
	public void onAdChanged() {
		// The loading ad becomes the shown one, so clicks now open its curl.
		shownAd = loadingAd;
	}

	@Override
	public void onError(int errorCode, String description) {
		// Web view load errors are reported as HTTP failures, with the code and description
		// joined, e.g. "-2 host lookup".
		failedDownloadAd(MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, errorCode + " " + description);
	}

	private static RelativeLayout.LayoutParams fillParent() {
		return new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	private ImageView imageView(ByteArrayBuffer bytes) {
		ImageView view = new ImageView(getContext());
		// Only the first length() bytes are decoded, because the buffer's backing array can be
		// longer than its content.
		view.setImageBitmap(BitmapFactory.decodeByteArray(bytes.buffer(), 0, bytes.length()));
		return view;
	}
}

/*
 * Swaps a finished ad page into a parent layout. When a page finishes with no error since the last
 * setAdChangedHandler call, it becomes the layout's only child, the previously shown web view is
 * destroyed and the handler is notified. A load error blocks the swap and is reported instead.
 */
package net.daum.mobilead.protocol;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class AdWebViewClient extends WebViewClient {
	
	private WebView oldWebView;
	private RelativeLayout parentLayout;
	private AdChangedHandler handler;
	private boolean stateError;
		
	public AdWebViewClient(RelativeLayout parentLayout) {    
		this.parentLayout = parentLayout;
    }
	
	public void setAdChangedHandler(AdChangedHandler handler) {
		this.handler = handler;
		this.stateError = false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
		 
	@Override
	public void onPageFinished(WebView view, String url) {
		if (stateError) {
			return;
		}
		parentLayout.removeAllViews();
		parentLayout.addView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		((RelativeLayout.LayoutParams)parentLayout.getLayoutParams()).addRule(RelativeLayout.BELOW);
		if (oldWebView != null && oldWebView != view) {
			oldWebView.destroy();
		}
		oldWebView = view;
		if (handler != null) {
			handler.onAdChanged();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Only setAdChangedHandler clears this flag.
		stateError = true;
		if (handler != null) {
			handler.onError(errorCode, description);
		}
	}
		 
}

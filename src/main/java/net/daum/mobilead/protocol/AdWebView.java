/*
 * A display-only web view: scrollbars, focus and clicks are off and JavaScript is on. onTouchEvent
 * returns false, so touches are not consumed.
 */
package net.daum.mobilead.protocol;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(false);    
		setClickable(false);
		setLongClickable(false);
		getSettings().setJavaScriptEnabled(true);
	}
 
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}    
}

package net.daum.mobilead;

import java.util.HashMap;

/**
 * The parameters that every ad request carries.
 */
public final class AdConfig {

	private AdConfig() {}

	/**
	 * A new map for each request, holding the package name of the view's app under "pkg".
	 */
	public static HashMap<String, Object> makeAdParams(MobileAdView adView) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("pkg", adView.getContext().getPackageName());
		return params;
	}
}

/*
 * Builds the query URL and runs one AdHttpContext download into a fresh list. It returns the first
 * ad when the download reached FINISH. Otherwise it throws: HTTPFAILED for a non-200 status, NOAD
 * for an empty list or a null first entry, and INVALIDAD carrying the ad's curl.
 */
package net.daum.mobilead.protocol;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpStatus;

public class AdProtocolHandler {
	public MobileAd requestAd(String url, Map<String, Object> params, 
			String userAgent) throws MobileAdSDKException{
		
		String uri = url+ "?" + makeAdsParams(params);
		ArrayList<MobileAd> arrAds = new ArrayList<MobileAd>();
		AdHttpContext adHttpContext = new AdHttpContext(arrAds,userAgent);
		
		AdCommon.debug("AdProtocolHandler",uri);
		
		adHttpContext.requestAds(uri);
		if (adHttpContext.httpResponseResult() == HttpStatus.SC_OK) {
			if (arrAds.size() > 0) {
				MobileAd ad = arrAds.get(0);
				if (ad == null) {
					throw new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_NOAD);
				} else {
					if (adHttpContext.currentProcess() == AdHttpContext.PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_FINISH) {
						return ad;
					} else {
						throw new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_INVALIDAD, ad.curl);
					}
				}
			} else {
				throw new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_NOAD);
			}
		} else {
			throw new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED);
		}
		
	}
	  
	/**
	 * Joins non-null entries as name=value with '&' in map iteration order, URL-encoding values
	 * only. For example, a=1, b=null, c="x y" gives a=1&c=x%20y.
	 */
	private StringBuilder makeAdsParams(Map<String, Object> params ) {
		StringBuilder sb = new StringBuilder();
		for (String name : params.keySet()) {
			Object value = params.get(name);
			if (value != null) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(name).append('=').append(Uri.encode(value.toString()));
			}
		}
		return sb;
	}
}

/*
 * Downloads one ad: a GET fetches an XML body that is parsed into the caller's list, then
 * requestAds fetches the images the first ad still needs for its type and stores their bytes on
 * that ad. Progress is kept in mCurrentProcess. requestAds sets BODY, requestAdImage sets each
 * image step, and image downloads or type H move it to FINISH. Every failure path resets it to
 * NONE before throwing. result keeps the status code of the latest response, and callers read both
 * after requestAds returns.
 */
package net.daum.mobilead.protocol;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class AdHttpContext {
	/**
	 * Steps of a download. FINISH is the only value AdProtocolHandler accepts as a complete ad,
	 * and NONE marks a failed download.
	 */
	public static enum PROCESS_DOWNLOAD_AD {
		PROCESS_DOWNLOAD_AD_NONE,
		PROCESS_DOWNLOAD_AD_BODY, 
		PROCESS_DOWNLOAD_AD_BG, 
		PROCESS_DOWNLOAD_AD_ICON, 
		PROCESS_DOWNLOAD_AD_BANNER,
		PROCESS_DOWNLOAD_AD_TYPEIMG,
		PROCESS_DOWNLOAD_AD_FINISH
	};
	private PROCESS_DOWNLOAD_AD mCurrentProcess=PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
	public PROCESS_DOWNLOAD_AD currentProcess(){return mCurrentProcess;}
	
	/**
	 * Shared with the caller, which reads the parsed ads from it. requestAds needs it non-null and
	 * empties it on failure.
	 */
	private ArrayList<MobileAd> arrAds = null;
	/**
	 * Status code of the latest response, overwritten by the body request and by each image
	 * request. It is 0 until a response arrives.
	 */
	private int result=0;
	private String userAgent = null; 
	
	public AdHttpContext(){}
	public AdHttpContext(ArrayList<MobileAd> in_adsList,String userAgent){
		arrAds = in_adsList; 
		this.userAgent= userAgent;
	}
	public AdHttpContext(ArrayList<MobileAd> in_adsList){
		arrAds = in_adsList;
	}
	public int httpResponseResult(){return result;}

	/**
	 * Sends a GET with connect and read timeouts of 100000 ms (100 s) each. The User-Agent header
	 * is added only when one is non-empty. A new client is built per call, and any failure resets
	 * the step to NONE and is rethrown unchanged.
	 */
	HttpResponse requestHttpContext(String in_uri) throws Exception {
		try{
			HttpGet httpGet = new HttpGet(in_uri);
			HttpParams httpparams = new BasicHttpParams(); 
			HttpConnectionParams.setConnectionTimeout(httpparams, 100000);
			HttpConnectionParams.setSoTimeout(httpparams, 100000);
			if(userAgent != null && userAgent.length() > 0) httpGet.setHeader("User-Agent", userAgent);
			
			HttpClient httpclient = new DefaultHttpClient(httpparams);
			return httpclient.execute(httpGet);
			}catch(Exception e){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				throw e;
			}
	}
	
	void requestBody(String in_uri)throws MobileAdSDKException{
		try {
			HttpResponse response = requestHttpContext(in_uri);
			if(response == null){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e =
						new MobileAdSDKException(
								MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
								"server doesn't response");
				e.printStackTrace();
				throw e;			
			}

			// A non-200 status aborts before parsing, so result still holds that code when the
			// caller checks it.
			result = response.getStatusLine().getStatusCode();
			if(result != HttpStatus.SC_OK){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = 
						new MobileAdSDKException(
								MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
								"server doesn't response : " + result);
				e.printStackTrace();
				throw e;			
			}
			
			InputStream is = response.getEntity().getContent();
			if(is == null){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = 
						new MobileAdSDKException(
								MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
								"There is no advertisement");
				e.printStackTrace();
				throw e;
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();	  
		    XMLReader xr = sp.getXMLReader();
		    // Turns off external general and parameter entities so the parser does not fetch
		    // resources named in the document. Parsers lacking these features continue with their
		    // defaults.
		    try {
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException ignored) {
		    	// parser does not support switching off external entities
		    }
		    // The handler gets the shared list, which requestAds inspects once parsing ends.
		    XMLContentHandler adHandler = new XMLContentHandler(arrAds);
			xr.setContentHandler(adHandler);
			// The entity stream is closed even when parsing throws.
			try {
				xr.parse(new InputSource(is));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;			
			e.printStackTrace();
			throw new MobileAdSDKException(
				MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, e.toString());
		}
	}

	/**
	 * Fetches and parses the body, then downloads images for the first ad only. For type T: the
	 * background only if not yet loaded, then the type image and the icon. For B: the background
	 * whenever a URL exists, then the banner. H needs no images. Any other type leaves the step at
	 * BODY, which the caller treats as an invalid ad.
	 */
	public void requestAds(String in_uri)throws MobileAdSDKException {
		try{
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_BODY;
			requestBody(in_uri);
			if(mCurrentProcess != PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE){
				if(arrAds.size() > 0){
		  			MobileAd ad = arrAds.get(0);
			   		if(ad != null){
		    				
		    			if(ad.type().equalsIgnoreCase("T")){
	    						if(ad.bgimgUrl()!=null && ad.bgimg() == null) requestAdImage(ad,"bg");
	    						// Whichever of the type image and icon arrives second marks
	    						// FINISH, since each download checks for the other.
	    						if(ad.ctypeimg() == null) requestAdImage(ad,"typeimg");	    						
	    						if(ad.img() == null) requestAdImage(ad,"icon");					
    						}
    						else if(ad.type().equalsIgnoreCase("B")){
   						  	if(ad.bgimgUrl() != null) requestAdImage(ad,"bg");   						  	
   						  	if(ad.img() == null) requestAdImage(ad,"banner");		
    						}
    						else if(ad.type().equalsIgnoreCase("H")){
   						  	// Type H is complete as soon as the body is parsed.
   						  	mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_FINISH;
    						}
		    			}
				}else{
	    			// The list is already empty here, so the caller sees size 0 and reports no ad.
	    			arrAds.clear();
		    }
			} else {
		    	arrAds.clear();
	  	}
		}catch(MobileAdSDKException e){
			// The failure paths set the step to NONE before throwing, so a partly filled list is
			// emptied and the caller sees no ad.
			if(mCurrentProcess == PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE) arrAds.clear();
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Stores the bytes as the type image, and sets FINISH only if the icon/banner bytes are
	 * already on the ad. A response without a usable image leaves the ad unchanged and throws
	 * nothing.
	 */
	private void requestTypeImage(MobileAd in_obj, String in_url) throws MobileAdSDKException {
		try{
			HttpResponse response = requestHttpContext(in_url);
			if(response == null){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response");
				e.printStackTrace();
				throw e;
			}
			result = response.getStatusLine().getStatusCode();
			if(result != HttpStatus.SC_OK){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response : " + result);
				e.printStackTrace();
				throw e;
			}
			
			ImageData imgData = setDownloadMediaInfo(response);
			if(imgData != null && imgData.getData() != null){			
				in_obj.ctypeimg = imgData.getData();
				if(in_obj.img != null) 
					mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_FINISH;
			}
		}catch (Exception e) {
			e.printStackTrace();
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
			throw new MobileAdSDKException(
				MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, e.toString());
		}
	}

	/**
	 * Serves both the icon and banner steps, told apart by the step requestAdImage set. A banner
	 * finishes the ad on its own, while an icon finishes it only once the type image is present.
	 */
	private void requestIconBannerImage(MobileAd in_obj, String in_url) throws MobileAdSDKException{
		try{
			HttpResponse response = requestHttpContext(in_url);
			if(response == null){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response");
				e.printStackTrace();
				throw e;
			}
			result = response.getStatusLine().getStatusCode();
			if(result != HttpStatus.SC_OK){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response : " + result);
				e.printStackTrace();
				throw e;
			}
			
			ImageData imgData = setDownloadMediaInfo(response);
			if(imgData != null && imgData.getData() != null){
				in_obj.img = imgData.getData();
				if(mCurrentProcess == PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_BANNER){
					mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_FINISH;
				} else if(in_obj.ctypeimg != null) {
					mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_FINISH;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
			throw new MobileAdSDKException(
				MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, e.toString());
		}
	}
	
	/**
	 * Storing a background never changes the step, so it never decides completion.
	 */
	private void requestBgImage(MobileAd in_obj, String in_url)throws MobileAdSDKException {
		try{
			HttpResponse response = requestHttpContext(in_url);
			if(response == null){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response");
				e.printStackTrace();
				throw e;
			}
			result = response.getStatusLine().getStatusCode();
			if(result != HttpStatus.SC_OK){
				mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
				MobileAdSDKException e = new MobileAdSDKException(
						MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, 
						"server doesn't response : " + result);
				e.printStackTrace();
				throw e;
			}
			
			ImageData imgData = setDownloadMediaInfo(response);
			if(imgData != null && imgData.getData() != null)
				in_obj.bgimg = imgData.getData();
		}catch (Exception e) {
			e.printStackTrace();
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_NONE;
			throw new MobileAdSDKException(
				MobileAdSDKError.AD_DOWNLOAD_ERROR_HTTPFAILED, e.toString());
		}
	}

	/**
	 * Sets the step before delegating so the download methods know which image they fetch. An
	 * unrecognised type string does nothing.
	 */
	public void requestAdImage(MobileAd in_obj, String type)throws MobileAdSDKException {
		if(type.equals("typeimg")){
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_TYPEIMG;
			requestTypeImage(in_obj, in_obj.ctypeimgUrl);
		}
		else if(type.equals("bg")){
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_BG;
			requestBgImage(in_obj, in_obj.bgimgUrl);
		}
		else if(type.equals("icon")){
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_ICON;
			requestIconBannerImage(in_obj, in_obj.imgUrl);
		}
		else if(type.equals("banner")){
			mCurrentProcess = PROCESS_DOWNLOAD_AD.PROCESS_DOWNLOAD_AD_BANNER;
			requestIconBannerImage(in_obj, in_obj.imgUrl);
		}
	}

	/**
	 * Returns the image only when a Content-Length header exists and Content-Type contains
	 * image/png, image/gif or image/jpeg. The check is a substring match, so "image/png;x" also
	 * passes. Otherwise it returns null even though the bytes were read. A non-numeric length
	 * throws from parseInt. The stream is always closed.
	 */
	ImageData setDownloadMediaInfo(HttpResponse response)throws Exception{
	  ImageData retObj = null;
	  ImageData media = new ImageData();
	  
	  Header mediaHeader = response.getLastHeader("Content-Length");
	  if(mediaHeader != null){	        
		 InputStream is = null;
		try {
			is = response.getEntity().getContent();
			if(is != null){
				media.setData(is,Integer.parseInt(mediaHeader.getValue()));
				mediaHeader = response.getLastHeader("Content-Type");
				if(mediaHeader != null){
					if(mediaHeader.getValue().contains("image/png")){
						media.setMime("image/png");
						retObj = media;
					}else if(mediaHeader.getValue().contains("image/gif")){
						media.setMime("image/gif");
						retObj = media;
					}else if(mediaHeader.getValue().contains("image/jpeg")){
						media.setMime("image/jpeg");
						retObj = media;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(is != null) is.close();
		}
	  }
	  return retObj;
  }
}

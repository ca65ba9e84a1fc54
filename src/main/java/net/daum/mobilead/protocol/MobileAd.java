package net.daum.mobilead.protocol;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class represent Mobile ads.
 */
public final class MobileAd {
	/**
	 * The parser sets these package-private fields directly; any of them stays null when its
	 * element is absent from the response.
	 */
	String version  = null;
	String type		= null;
	String text     = null;
	String curl     = null;
	String turl     = null;
	String ctype    = null;
	String imgUrl	= null;
	String ctypeimgUrl = null;
	String bgimgUrl = null;
	
	/**
	 * The parser never sets these image buffers, so they stay null unless something else in this
	 * package fills them.
	 */
	ByteArrayBuffer img 	 = null;
	ByteArrayBuffer ctypeimg = null;
	ByteArrayBuffer bgimg = null;
	String bgcolor = null;
	String txcolor = null;
	String html = null;
	
	/**
	 * The parsed type text is matched against these codes. An ad with any other type, or none, is
	 * dropped during validation.
	 */
	public static final String TYPE_BANNER = "B";
	public static final String TYPE_TEXT   = "T";
	public static final String TYPE_HTML   = "H";
	
	
	/**
	 * 광고 타입 <br>
	 * TYPE_BANNER / TYPE_TEXT / TYPE_HTML
	 * @return
	 */
	public String type() {
		
		return type;
	}
	
	/**
	 * 문구 Type
	 * @return
	 */
	public String text() {
		
		return text;
	}
	
	/**
	 * 클릭시 이동 URL
	 * @return
	 */
	public String curl() {
		
		return curl;
	}
	
	/**
	 * 문구클릭시 이동 URL
	 * @return
	 */
	public String turl() {
		
		return turl;
	}
	
	/**
	 * 클릭 URL 타입
	 * @return
	 */
	public String ctype() {
		
		return ctype;
	}
	
	/**
	 * 광고이미지 Url
	 * @return
	 */
	public String imgUrl() {
		
		return imgUrl;
	}
	
	/**
	 * 문구클릭시 광고이미지 Url
	 * @return
	 */
	public String ctypeimgUrl() {
		
		return ctypeimgUrl;
	}
	
	/**
	 * 배경광고이미지 Url
	 * @return
	 */
	public String bgimgUrl() {
		
		return bgimgUrl;
	}
	
	/**
	 * 광고이미지 ByteArrayBuffer
	 * @return
	 */
	public ByteArrayBuffer img() {
		
		return img;
	}
	
	/**
	 * 문구클릭시 광고이미지 ByteArrayBuffer <br>
	 * null일 수 있음.
	 * @return
	 */
	public ByteArrayBuffer ctypeimg() {
		
		return ctypeimg;
	}
	
	/**
	 * 배경광고이미지 ByteArrayBuffer <br>
	 * null일 수 있음.
	 * @return
	 */
	public ByteArrayBuffer bgimg() {
		
		return bgimg;
	}
	
	public String bgcolor() {
		
		return bgcolor;
	}
	
	public String txcolor() {
		
		return txcolor;
	}
	
	public String html() {
		
		return html;
	}
}

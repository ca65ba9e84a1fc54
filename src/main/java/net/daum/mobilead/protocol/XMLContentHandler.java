/*
 * Builds MobileAd objects from a DAP/COLL/AD XML response and appends them to a list shared with
 * the caller. startElement raises a flag for each field element, characters copies text into the
 * current ad while its flag is up, and endElement lowers the flag. When a COLL element closes, the
 * current ad is validated and, if it passes, appended. endDocument empties the list unless the DAP
 * element closed and the last COLL was named MOBILEAD. Construct it with a list, because arrAds
 * must be non-null before parsing starts.
 */
package net.daum.mobilead.protocol;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse and store XML data for mobile ads.
 */
public final class XMLContentHandler extends DefaultHandler {
	
	/**
	 * Caller-owned list that receives accepted ads; endDocument may clear it.
	 */
	private ArrayList<MobileAd> arrAds = null;
	/**
	 * Ad under construction; while it is null, characters ignores all text.
	 */
	private MobileAd newAd = null;
	
	/**
	 * Each flag is true only between the start and end tags of its field element.
	 */
	private boolean in_type;
	private boolean in_text;
	private boolean in_curl;
	private boolean in_turl;
	private boolean in_ctype;
	private boolean in_imgUrl;
	private boolean in_ctypeimgUrl;
	private boolean in_bgimgUrl;
	private boolean in_bgcolor;
	private boolean in_txcolor;
	private boolean in_html;
	
	/**
	 * Value of the DAP version attribute, copied into each new ad.
	 */
	private String tempVersion;
	/**
	 * These two flags decide in endDocument whether the collected ads are kept.
	 */
	private boolean isFinished;
	private boolean isMobileAd;
	
	public XMLContentHandler(){}
	
	public XMLContentHandler(ArrayList<MobileAd> in_arrAds){
		
		this.arrAds = in_arrAds;
	}
	
	/**
	 * Sets newAd to null unless its type's required fields are present. Banner needs a non-empty
	 * imgUrl. Text needs non-empty imgUrl, ctypeimgUrl and text, plus non-null bgcolor and
	 * txcolor. HTML needs non-null html. Any other type is rejected. For example, type "T" without
	 * a bgcolor element is dropped and never added.
	 */
	private void checkValidation(){
		
		if(newAd != null){
			if(MobileAd.TYPE_BANNER.equals(newAd.type())){
				if(newAd.imgUrl == null || newAd.imgUrl.length() <= 0){
					newAd = null;
				}
			}else if(MobileAd.TYPE_TEXT.equals(newAd.type())){
				if(newAd.imgUrl() == null || newAd.imgUrl().length() <= 0 ||
						newAd.ctypeimgUrl() == null || newAd.ctypeimgUrl().length() <= 0 ||
						newAd.text() == null || newAd.text().length() <= 0 ||
						newAd.bgcolor() == null || newAd.txcolor() == null){
					newAd = null;
				}
			}else if(MobileAd.TYPE_HTML.equals(newAd.type())){
				if(newAd.html() == null){
					newAd = null;
				}
			}else{
				newAd = null;
			}
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		
		in_type = false;
		in_text = false;
		in_curl = false;
		in_turl = false;
		in_ctype = false;
		in_imgUrl = false;
		in_ctypeimgUrl = false;
		in_bgimgUrl = false;
		in_bgcolor = false;
		in_txcolor = false;
		
		tempVersion = null;
		isFinished = false;
		isMobileAd = false;
	}
	
	@Override
	public void endDocument() throws SAXException {
		
		if(!isFinished || !isMobileAd){
			// Removing every element of the list from itself leaves the list empty.
			arrAds.removeAll(arrAds);
		}
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if(localName.equals("DAP")){
			
			tempVersion = atts.getValue("version");
			isFinished = false;
			
		}else if(localName.equals("COLL")){
			
			// Only the most recent COLL counts, so a later non-MOBILEAD COLL overrides an earlier
			// one.
			if(atts.getValue("name").equals("MOBILEAD")){
				
				isMobileAd = true;
			}else{
				
				isMobileAd = false;
			}
			
		}else if(localName.equals("AD")){
			
			// Replaces any earlier ad that has not been stored, so only the ad current when COLL
			// closes is kept.
			newAd = new MobileAd();
			if(tempVersion != null){
				
				newAd.version = tempVersion;
			}
		}else if(localName.equals("type")){
			
			in_type = true;
		}else if(localName.equals("text")){
			
			in_text = true;
		}else if(localName.equals("image")){
			
			in_imgUrl = true;
		}else if(localName.equals("ctypeimg")){

			in_ctypeimgUrl = true;
		}else if(localName.equals("bgimg")){
			
			in_bgimgUrl = true;
		}else if(localName.equals("curl")){
			
			in_curl = true;
		}else if(localName.equals("turl")){
			
			in_turl = true;
		}else if(localName.equals("ctype")){
			
			in_ctype = true;
		}else if(localName.equals("bgcolor")){
			
			in_bgcolor = true;
		}else if(localName.equals("txcolor")){
			
			in_txcolor = true;
		}else if(localName.equals("html")){
			
			in_html = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("DAP")){
			
			isFinished = true;
		}else if(localName.equals("COLL")){
			
			// Validation and storing happen here, at the close of COLL, not at the close of AD.
			checkValidation();
			
			if(newAd != null){
				arrAds.add(newAd);
			}
		}else if(localName.equals("AD")){
			// the ad is validated and stored when its COLL element ends
		}else if(localName.equals("type")){
			
			in_type = false;
		}else if(localName.equals("text")){
			
			in_text = false;
		}else if(localName.equals("image")){
			
			in_imgUrl = false;
		}else if(localName.equals("ctypeimg")){
			
			in_ctypeimgUrl = false;
		}else if(localName.equals("bgimg")){
			
			in_bgimgUrl = false;
		}else if(localName.equals("curl")){
			
			in_curl = false;
		}else if(localName.equals("turl")){
			
			in_turl = false;
		}else if(localName.equals("ctype")){
			
			in_ctype = false;
		}else if(localName.equals("bgcolor")){
			
			in_bgcolor = false;
		}else if(localName.equals("txcolor")){
			
			in_txcolor = false;
		}else if(localName.equals("html")){
			
			in_html = false;
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length) {

		String content = new String(ch, start, length);
		
		// An empty chunk inside type, curl or turl discards the whole ad.
		if(content == null || content.length() <= 0){
			if(newAd != null){
				if(in_type || in_curl || in_turl){
					newAd = null;
				}
			}
		}else{
			
			if(newAd != null){
				// type, ctype and the colours keep only the latest characters() chunk. SAX may
				// split one element's text over several calls, as around an entity reference in a
				// URL's query, so the text, the URLs and html append every chunk.
				if(in_type){
					newAd.type = content;
				}
				
				if(in_text){
					if(newAd.text == null)
						newAd.text = content;
					else
						newAd.text = newAd.text + content;
				}
				
				if(in_imgUrl){
					newAd.imgUrl = newAd.imgUrl == null ? content : newAd.imgUrl + content;
				}
				
				if(in_ctypeimgUrl){
					newAd.ctypeimgUrl = newAd.ctypeimgUrl == null ? content : newAd.ctypeimgUrl + content;
				}
				
				if(in_bgimgUrl){
					newAd.bgimgUrl = newAd.bgimgUrl == null ? content : newAd.bgimgUrl + content;
				}
				
				if(in_curl){
					newAd.curl = newAd.curl == null ? content : newAd.curl + content;
				}
				
				if(in_turl){
					newAd.turl = newAd.turl == null ? content : newAd.turl + content;
				}
				
				if(in_ctype){
					newAd.ctype = content;
				}
				
				if(in_bgcolor){
					newAd.bgcolor = content;
				}
				
				if(in_txcolor){
					newAd.txcolor = content;
				}
				if(in_html){
					
					if(newAd.html == null){
						newAd.html = content;
					}else{
						newAd.html = newAd.html + content;
					}
				}
			}
		}
	}
}

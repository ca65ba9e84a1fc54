/*
 * Holds downloaded image bytes together with their MIME type and declared length.
 */
package net.daum.mobilead.protocol;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public final class ImageData {
   private String mime;
   private int length;
   private ByteArrayBuffer data;
   private static final int INITIAL_CAPACITY = 4096;
   
   protected String getMime() {
      return mime;
   }
   protected void setMime(String mime) {
      this.mime = mime;
   }
   protected int getLength() {
      return length;
   }
   protected void setLength(int length) {
      this.length = length;
   }
   protected ByteArrayBuffer getData() {
      return data;
   }
   /**
    * Reads the stream byte by byte to its end. length is only recorded and used to size the
    * buffer, clamped to 0..4096: for example, 10000 starts at 4096 and the buffer grows as needed.
    */
   protected void setData(InputStream is, int length) throws IOException {
      this.length = length;
      int current = 0;
      this.data = new ByteArrayBuffer(Math.max(0, Math.min(length, INITIAL_CAPACITY)));
      while((current = is.read())!=-1){
         this.data.append(current);
      }
   }
}

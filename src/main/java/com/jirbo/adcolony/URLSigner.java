/*
 * Computes HMAC-SHA1 signatures of request strings as lowercase hex, either returned alone or
 * appended to the request as a "&hash=" parameter.
 */
package com.jirbo.adcolony;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class URLSigner
{
   private static String base64_alphabet =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
   private static byte[] key;

   public static String sign( String request, String key_string )
   {
      return request + "&hash=" + getHash( request, key_string );
   }

   static String getHash( String request, String key_string )
   {
      // The key bytes and the request bytes both use the platform default charset.
      key = key_string.getBytes();
      try
      {
         SecretKeySpec k = new SecretKeySpec( key, "HmacSHA1" );
         Mac mac = Mac.getInstance( "HmacSHA1" );
         mac.init( k );
         byte[] hmac_bytes = mac.doFinal( request.getBytes() );

         // lowercase hex encoding of the HMAC
         StringBuilder sb = new StringBuilder( hmac_bytes.length * 2 );
         // SHA-1 gives 20 bytes, hence 40 hex characters.
         for ( byte b : hmac_bytes )
         {
            // The mask handles negative bytes: 0xAF is -81, -81 >> 4 is -6, and & 0xF gives 10
            // ('a'); with r = 15 ('f') the byte yields "af".
            int l = ( b >> 4 ) & 0xF;
            int r = b & 0xF;

            if ( l < 10 ) sb.append( (char) ( '0' + l ) );
            else sb.append( (char) ( 'a' + ( l - 10 ) ) );

            if ( r < 10 ) sb.append( (char) ( '0' + r ) );
            else sb.append( (char) ( 'a' + ( r - 10 ) ) );
         }
         return sb.toString();
      } catch ( Exception err )
      {
         AdColony.logError( "Error signing URL: " + request );
         AdColony.logError( err.toString() );
         // An empty hash is returned on failure, so callers still build a URL.
         return "";
      }
   }
}

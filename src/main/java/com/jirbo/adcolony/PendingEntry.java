/*
 * Represents one reporting event that ReportingManager queues and later merges into its submitted
 * JSON. A short entry holds only a tracking URL. A full entry copies the zone, ad and video IDs
 * from an ad and stamps a UTC time, which may carry a video version suffix and a trailing "v" when
 * the event is for VC.
 */
package com.jirbo.adcolony;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PendingEntry
{
   String type;
   String zone_id;
   String ad_id;
   String video_id;
   String url;
   String time;
   boolean for_vc;
   boolean vc_client_side;

   /**
    * The "Z" pattern gives the device's RFC 822 zone offset, such as "-0500"; it is sent alongside
    * the UTC event times.
    */
   static String timeOffset()
   {
      SimpleDateFormat df = new SimpleDateFormat( "Z", Locale.US );
      return df.format( new Date() );
   }

   /**
    * Only type and url are set, so this form suits "ext_tracking_url" entries, which
    * ReportingManager reads by url alone.
    */
   PendingEntry( String t, String u )
   {
      type = t;
      url = u;
   }

   PendingEntry( String t, AdColonyVideoAd ad, AdManager.VideoInfo vi, boolean for_vc_ )
   {
      type = t;
      for_vc = for_vc_;

      AdManager.VideoZoneInfo vzi = ad.zone_info;
      zone_id = vzi.zone();

      vc_client_side = vzi.clientSideVC();

      SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
      df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
      time = df.format( new Date() );

      if ( vi != null )
      {
         ad_id = vi.adID();

         video_id = vi.videoID();

         // the part after 'X' in the video id is its version number
         int x = video_id.indexOf( 'X' );
         try
         {
            // For a video id "abcX3" the time gains "-3". With no 'X', x is -1 and the whole id is
            // parsed. A non-numeric tail leaves the time unchanged.
            int num = Integer.parseInt( video_id.substring( x + 1 ) );
            if ( num != 0 ) time += "-" + num;
         }
         catch ( NumberFormatException e ) {}

         if ( for_vc ) time += "v";
      }
   }

   @Override
   public String toString()
   {
      return type + " : " + zone_id;
   }
}

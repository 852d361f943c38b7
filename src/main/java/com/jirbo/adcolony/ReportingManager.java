/*
 * Collects ad events in a shared pending list and merges them on a background thread into one
 * persistent JSON tree keyed by event type, zone and ad. Each type is then posted with a signed
 * URL, and VC results are handed to AdColony's handler. Call configure before logging, so the
 * saved tree is loaded; it also sends anything left from earlier runs. A type is removed from the
 * tree only after its post succeeds, so failed data is saved and retried on a later submit.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

class ReportingManager
{
   /**
    * The unsent data, keyed by event type ("request", "impression", "ext_tracking_url", ...), plus
    * the metadata that processVideoEvents stamps on it; it is written to reporting.properties
    * after each submit.
    */
   static JSON.JSObject properties;
   /**
    * Events not yet merged into properties; every access locks on this list, and the submit thread
    * holds that lock while draining it.
    */
   static ArrayList<PendingEntry> pending_entries = new ArrayList<PendingEntry>();
   /**
    * True from the moment submit starts a thread until that thread ends; callers check it under
    * the list lock so only one drain runs at a time.
    */
   static volatile boolean submitting_entries;
   /**
    * Set while a VC impression may still be undelivered, either from this run or from one found on
    * disk; cleared once an impression post for a VC zone succeeds.
    */
   static volatile boolean urgent;

   static void configure()
   {
      loadProperties();
      submit();
   }

   /**
    * Requests are only queued and never start a submit; they go out with the next event that does,
    * or with flush.
    */
   static void logVideoRequest( AdColonyVideoAd ad )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "request", ad, null, false ) );
      }
   }

   static void logVideoStart( AdColonyVideoAd ad )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "start", ad, ad.video_info, ad.for_vc ) );
         if ( !submitting_entries ) submit();
      }
      ad.track( "ext_tracking_start" );
   }

   static void logVideoImpression( AdColonyVideoAd ad, boolean show_loop )
   {
      synchronized ( pending_entries )
      {
         // An impression counts as VC only when the ad is for VC and this is not a show loop; only
         // then is delivery marked urgent.
         boolean for_vc = true;
         if ( !ad.for_vc || show_loop )
            for_vc = false;
         if ( for_vc )
            urgent = true;
         pending_entries.add( new PendingEntry( "impression", ad, ad.video_info, for_vc ) );

         if ( !submitting_entries )
            submit();
      }
      ad.track( "ext_tracking_impression" );
   }

   static void logVideoInfoClick( AdColonyVideoAd ad )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "info_click", ad, ad.video_info, ad.for_vc ) );

         if ( !submitting_entries ) submit();
      }
      ad.track( "ext_tracking_info" );
   }

   static void logVideoBuyClick( AdColonyVideoAd ad )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "buy_click", ad, ad.video_info, ad.for_vc ) );

         if ( !submitting_entries ) submit();
      }
      ad.track( "ext_tracking_download" );
   }

   static void logVideoContinueClick( AdColonyVideoAd ad )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "continue_click", ad, ad.video_info, ad.for_vc ) );

         if ( !submitting_entries ) submit();
      }
   }

   static void submitTrackingURL( String url )
   {
      synchronized ( pending_entries )
      {
         pending_entries.add( new PendingEntry( "ext_tracking_url", url ) );
         if ( !submitting_entries ) submit();
      }
   }

   /**
    * Polls every 500 ms while a submission is running, then starts one more submit so nothing
    * queued during that run is left behind. It returns at once if the list is empty.
    */
   static void flush()
   {
      for (;;)
      {
         synchronized ( pending_entries )
         {
            if ( pending_entries.size() == 0 )
               return;
            if ( !submitting_entries )
            {
               submit();
               return;
            }
         }
         // wait for the running submission to finish
         try { Thread.sleep( 500 ); } catch ( InterruptedException e ) {}
      }
   }

   public static void synchronizedSubmit()
   {
      synchronized ( pending_entries )
      {
         if ( !submitting_entries ) submit();
      }
   }

   /**
    * Does nothing when offline, leaving entries queued. Other callers invoke it while holding the
    * list lock, which blocks the new thread from draining until they release it.
    */
   public static void submit()
   {
      if ( NetworkStatus.isConnected() )
      {
         submitting_entries = true;
         Thread t = new Thread( new Runnable()
         {
            public void run()
            {
               try
               {
                  synchronized ( pending_entries )
                  {
                     while ( pending_entries.size() > 0 )
                     {
                        // Entries are taken from the end, so the newest event is merged first and
                        // each "times" array lists times newest first.
                        PendingEntry pe = pending_entries.remove( pending_entries.size() - 1 );

                        // URL entries just collect into a plain array under "ext_tracking_url";
                        // they have no zone or ad structure.
                        if ( pe.type.equals( "ext_tracking_url" ) )
                        {
                           if ( !properties.contains( pe.type ) )
                              properties.set( pe.type, new JSON.JSArray() );
                           properties.get( pe.type ).add( pe.url );
                           continue;
                        }

                        if ( !properties.contains( pe.type ) )
                        {
                           properties.set( pe.type, new JSON.JSObject() );
                        }

                        JSON.JSObject props = properties.get( pe.type );

                        if ( !props.contains( "zone_data" ) )
                           props.set( "zone_data", new JSON.JSObject() );

                        JSON.JSObject zd = props.get( "zone_data" );
                        String zid = pe.zone_id;
                        String aid = pe.ad_id;
                        boolean request = pe.type.equals( "request" );

                        // If this zone_id is not yet present, set it up
                        if ( !zd.contains( pe.zone_id ) )
                        {
                           zd.set( zid, new JSON.JSObject() );
                           if ( request )
                           {
                              zd.get( zid ).set( "count", new JSON.JSNumber( 0L ) );
                              zd.get( zid ).set( "times", new JSON.JSArray() );
                           }
                           else
                           {
                              if ( pe.for_vc )
                                 zd.get( zid ).set( "is_vc_zone", "YES" );
                              else zd.get( zid ).set( "is_vc_zone", "NO" );

                              if ( pe.vc_client_side )
                                 zd.get( zid ).set( "vc_client_side", "YES" );
                              else zd.get( zid ).set( "vc_client_side", "NO" );

                              zd.get( zid ).set( "adinfo", new JSON.JSObject() );
                           }
                        }

                        JSON.JSObject ai;
                        // For requests the counter is kept on the zone object itself, since a
                        // request entry has no ad ID.
                        if ( request )
                           ai = zd.get( zid );
                        else
                        {
                           // If this ad_id is not yet present, set it up
                           if ( !zd.get( zid ).get( "adinfo" ).contains( aid ) )
                           {
                              zd.get( zid ).get( "adinfo" ).set( aid, new JSON.JSObject() );
                              zd.get( zid ).get( "adinfo" ).get( aid ).set( "count", new JSON.JSNumber( 0L ) );
                              zd.get( zid ).get( "adinfo" ).get( aid ).set( "times", new JSON.JSArray() );
                           }

                           ai = zd.get( zid ).get( "adinfo" ).get( aid );
                        }

                        // increment count and record the time for this entry
                        ai.set( "count", ai.getInt( "count" ) + 1 );
                        ai.get( "times" ).add( new JSON.JSString( pe.time ) );
                     }
                  }
                  // Impressions are sent again between each type; a later impression call posts
                  // only if the earlier one failed, because a success removes the "impression"
                  // key.
                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );
                  processVideoEvents( "request", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidRequestTrack" );

                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );
                  processVideoEvents( "start", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidStartTrack" );

                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );
                  processVideoEvents( "info_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidInfoTrack" );

                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );
                  processVideoEvents( "buy_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidDownloadTrack" );

                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );
                  processVideoEvents( "continue_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidContinueTrack" );

                  processVideoEvents( "impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack" );

                  processExtTracking();
                  saveProperties();
               }
               catch ( Exception e )
               {
                  AdColony.logError( "Reporting failed to submit" );
               }
               // Runs even after an exception, so a failed run does not block all later submits.
               submitting_entries = false;
            }
         } );
         t.start();
      }
   }

   /**
    * Posts the stored data for one event type. The metadata is set on the stored object itself, so
    * it is saved with it if the post fails. Nothing is sent when no data exists for the type or
    * the activity is finishing.
    */
   static void processVideoEvents( String modified_type, String url )
   {
      JSON.JSObject submission = properties.get( modified_type );

      if ( submission != null && !AdColony.activity().isFinishing() )
      {
         submission.set( "ad_col_version", "1.9.11" );
         submission.set( "time_offset", PendingEntry.timeOffset() );
         submission.set( "app_id", AdColony.adManager().app_id );
         submission.set( "device_id", AdColony.getDeviceID() );
         submission.set( "network_type", NetworkStatus.status() );
         submission.set( "tracking_type", modified_type );

         String json_data = submission.toJSON();

         String full_url = url + "&adcol_version=" + NetworkStatus.url_encoded( "1.9.11" );
         full_url += "&dev_id=" + NetworkStatus.url_encoded( AdColony.getDeviceID() );
         full_url += "&imei=" + NetworkStatus.url_encoded( AdColony.imei );
         full_url += "&android_id=" + NetworkStatus.url_encoded( AdColony.android_id );

         // The hash is an HMAC over the exact JSON body that is posted, so the body must not
         // change after this line.
         String hash = URLSigner.getHash( json_data, "SIGNING_KEY_PLACEHOLDER" );

         full_url += "&hash=" + hash;

         boolean for_vc = false;
         // find locates the "is_vc_zone" flag somewhere inside the submission; "YES" marks the
         // post as VC.
         JSON.JSObject for_vc_zone = submission.find( "is_vc_zone" );
         if ( for_vc_zone != null && for_vc_zone.toString().equals( "YES" ) )
            for_vc = true;
         if ( for_vc && modified_type.equals( "impression" ) )
            urgent = true;

         boolean vc_client_side = false;
         JSON.JSObject vc_client_side_obj = submission.find( "vc_client_side" );
         if ( vc_client_side_obj != null && vc_client_side_obj.toString().equals( "YES" ) )
            vc_client_side = true;

         // The play count passed to the VC handler. A request always counts 1. Otherwise it is the
         // sum of per-ad counts across all zones, so zones with 2 and 3 impressions give 5. A
         // structure that cannot be walked falls back to 1.
         int count = 0;
         if ( modified_type.equals( "request" ) )
            count = 1;
         else try
         {
            for ( JSON.JSObject zd : submission.get( "zone_data" ) )
               for ( JSON.JSObject ad : zd.get( "adinfo" ) )
                  count += ad.getInt( "count" );
         }
         catch ( Exception e )
         {
            count = 1;
         }

         // VC results are expected only from impression posts, so other types never require the VC
         // marker.
         if ( !modified_type.equals( "impression" ) )
            for_vc = false;
         String result = HTTPRequest.post( full_url, json_data, "text/json" );
         boolean successful = handleResult( result, count, for_vc, vc_client_side );
         if ( successful )
         {
            properties.remove( modified_type );
            if ( for_vc )
               urgent = false;
         }
         else
         {
            AdColony.logDebug( "ADC event submission failed." );
            AdColony.logError( full_url );
            AdColony.logError( result );
         }
      }
   }

   /**
    * Returns whether the type may be dropped from the stored data. The reply must contain
    * "Success", and a VC impression also needs a VC section; when VC is involved, the outcome is
    * sent to on_vc_result_handler as a message whose what is playcount, or 0 on failure.
    */
   static boolean handleResult( String result, int playcount, boolean for_vc, boolean vc_client_side )
   {
      if ( result.equals( "ERROR" ) )
         return false;

      boolean success = ( result.indexOf( "Success" ) != -1 );

      int index0 = result.indexOf( "{|V4VC|}" );
      if ( index0 != -1 )
      {
         int index1 = result.lastIndexOf( "{|V4VC|}" );
         if ( index1 != index0 )
         {
            // The VC section lies between the first and last "{|V4VC|}" markers; 8 is the marker's
            // length, so "{|V4VC|}abc{|V4VC|}" yields "abc".
            String s = result.substring( index0 + 8, index1 );
            if ( s.startsWith( "vc_failure" ) )
            {
               // vc failure
               AdColony.logError( "VC failed." );
               AdColony.on_vc_result_handler.obtainMessage( 0 ).sendToTarget();
            }
            else if ( vc_client_side )
            {
               AdColony.logInfo( "Client-side VC success!." );
               AdColony.on_vc_result_handler.obtainMessage( playcount ).sendToTarget();
            }
            else
            {
               // For server-side VC the section text is used as a URL, and the downloaded reply
               // must contain "vc_success".
               byte[] bytes = DataDownloader.download( s );
               if ( bytes == null ) 
               {
                  // vc failure
                  AdColony.logError( "No response from bank server." );
                  AdColony.on_vc_result_handler.obtainMessage( 0 ).sendToTarget();
               }
               else
               {
                  s = new String( bytes );
                  int index = s.indexOf( "vc_success" );

                  if ( index == -1 )
                  {
                     // vc failure
                     AdColony.logError( "VC failed." );
                     AdColony.on_vc_result_handler.obtainMessage( 0 ).sendToTarget();
                  }
                  else
                  {
                     // vc success!
                     AdColony.logInfo( "VC success!." );
                     AdColony.on_vc_result_handler.obtainMessage( playcount ).sendToTarget();
                  }
               }
            }
         }
      }
      else
      {
         if ( for_vc )
         {
            AdColony.logError( "Expected |V4VC| in result, got:" );
            AdColony.logError( result );
            return false;
         }
      }
      return success;
   }

   /**
    * Downloads each stored tracking URL in order. After the first failure, the remaining URLs are
    * not tried and, together with the failed one, are stored back for a later retry. URLs that
    * succeeded are dropped.
    */
   static void processExtTracking()
   {
      JSON.JSObject submission = properties.get( "ext_tracking_url" );
      if ( submission != null && !AdColony.activity().isFinishing() )
      {
         properties.remove( "ext_tracking_url" );
         JSON.JSArray failed = new JSON.JSArray();
         boolean failure = false;
         for ( int i = 0; i < submission.count(); i++ )
         {
            String url = submission.get( i ).toString();
            byte[] result = null;
            if ( !failure )
               result = DataDownloader.download( url );
            if ( result == null )
            {
               failed.add( url );
               failure = true;
            }
         }
         if ( failure )
         {
            AdColony.logDebug( "ADC track failed - will retry later." );
            properties.set( "ext_tracking_url", failed );
         }
      }
   }

   static void loadProperties()
   {
      if ( properties == null )
      {
         try
         {
            properties = JSON.load( "reporting.properties" );
            // A saved "impression" key means an impression post failed in an earlier run, so
            // delivery is marked urgent at startup.
            if ( properties.contains( "impression" ) )
            {
               urgent = true;
               AdColony.logDebug( "There are urgent V4VC impressions to deliver." );
            }
         }
         catch ( Exception e )
         {
            AdColony.logError( "Failed to load reporting.properties" );
            // A missing or unreadable file leaves an empty tree, so later get calls return null
            // rather than failing.
            properties = new JSON.JSObject();
         }
      }
   }

   static void saveProperties()
   {
      // Locks on the tree object itself, not on the pending list.
      synchronized ( properties )
      {
         try
         {
            properties.save( "reporting.properties" );
         }
         catch ( Exception e )
         {
            AdColony.logError( "Failed to save reporting.properties" );
         }
      }
   }
}

/*
 * Keeps per-key timestamps and per-zone play state, saved in state.properties. configure loads the
 * saved values into "old" maps once. Each getter or setter then moves a key into the live maps on
 * first touch, and saveState writes only the live maps, so keys never touched in a session are not
 * written back. All access goes through lock, and configure must run before any accessor.
 */
package com.jirbo.adcolony;

import java.util.HashMap;

class StateManager
{
   /**
    * Play counters for one zone. Only zone_id, last_vc_date, cur_vc_plays and playlist_index are
    * persisted; cur_plays, cur_video_plays and cur_interval start at 0 each session.
    */
   static class ZoneState
   {
      String zone_id;

      String last_vc_date;
      int cur_vc_plays;
      int playlist_index;
      int cur_plays;
      int cur_video_plays;
      int cur_interval;

      ZoneState( String id )
      {
         zone_id = id;
         // "never" marks a zone that has had no VC play.
         last_vc_date = "never";
      }

      ZoneState( JSON.JSObject o )
      {
         zone_id = o.getString( "zone_id" );
         last_vc_date = o.getString( "last_vc_date" );
         cur_vc_plays = o.getInt( "cur_vc_plays" );
         // Files without "playlist_index" default it to 0.
         playlist_index = o.getInt( "playlist_index", 0 );
         cur_plays = 0;
         cur_interval = 0;
      }

      void store( JSON.JSObject o )
      {
         o.set( "zone_id", zone_id );
         o.set( "last_vc_date", last_vc_date );
         o.set( "cur_vc_plays", cur_vc_plays );
         o.set( "playlist_index", playlist_index );
      }
   }

   static Object lock;
   /**
    * Guards configure and saveState; unload clears it so a later configure rebuilds the maps and
    * reloads the file.
    */
   static volatile boolean loaded;

   /**
    * Live maps hold entries used this session; the old_ maps hold what was loaded from disk and
    * only feed the live ones.
    */
   static HashMap<String, Long> timestamps;
   static HashMap<String, Long> old_timestamps;

   static HashMap<String, ZoneState> zone_state;
   static HashMap<String, ZoneState> old_zone_state;

   static void configure()
   {
      if ( !loaded )
      {
         lock = new Object();

         timestamps = new HashMap<String, Long>();
         old_timestamps = new HashMap<String, Long>();

         zone_state = new HashMap<String, ZoneState>();
         old_zone_state = new HashMap<String, ZoneState>();

         try
         {
            JSON.JSObject o = JSON.load( "state.properties" );

            if ( o.contains( "timestamps" ) )
            {
               JSON.JSObject timestamps_obj = o.get( "timestamps" );
               for ( String key : timestamps_obj.keys() )
                  old_timestamps.put( key, timestamps_obj.getLong( key ) );
            }

            if ( o.contains( "zone_state" ) )
            {
               JSON.JSObject zone_state_obj = o.get( "zone_state" );
               for ( String key : zone_state_obj.keys() )
               {
                  ZoneState zone = new ZoneState( zone_state_obj.get( key ) );
                  old_zone_state.put( zone.zone_id, zone );
               }
            }
         }
         catch ( Exception e )
         {
            // On a load failure, the maps still exist and start empty or partly filled, and loaded
            // is still set.
            AdColony.logError( "Failed to load state.properties" );
         }

         loaded = true;
      }
   }

   /**
    * Saves before clearing loaded, because saveState does nothing once loaded is false.
    */
   static void unload()
   {
      if ( loaded )
      {
         saveState();
         synchronized ( lock )
         {
            loaded = false;
         }
      }
   }

   static void saveState()
   {
      if ( loaded )
      {
         synchronized ( lock )
         {
            try
            {
               JSON.JSObject o = new JSON.JSObject();

               JSON.JSObject timestamps_obj = new JSON.JSObject();
               o.set( "timestamps", timestamps_obj );
               for ( String key : timestamps.keySet() )
                  timestamps_obj.set( key, new JSON.JSNumber( timestamps.get( key ).longValue() ) );

               JSON.JSObject zone_state_obj = new JSON.JSObject();
               o.set( "zone_state", zone_state_obj );
               for ( ZoneState z : zone_state.values() )
               {
                  JSON.JSObject zone_obj = new JSON.JSObject();
                  zone_state_obj.set( z.zone_id, zone_obj );
                  z.store( zone_obj );
               }

               o.save( "state.properties" );
               AdColony.logInfo( "Saved state.properties." );
            }
            catch ( Exception e )
            {
               AdColony.logError( "Failed to save state.properties" );
            }
         }
      }
   }

   /**
    * An unknown key reads as 0. The value read, loaded or 0, is copied into the live map so the
    * next save keeps it.
    */
   static long getTimestamp( String key )
   {
      synchronized ( lock )
      {
         long result;
         if ( timestamps.containsKey( key ) )
            result = timestamps.get( key );
         else
         {
            result = 0L;
            if ( old_timestamps.containsKey( key ) )
               result = old_timestamps.get( key );
            timestamps.put( key, result );
         }
         return result;
      }
   }

   static void setTimestamp( String key, long value )
   {
      synchronized ( lock )
      {
         timestamps.put( key, value );
      }
   }

   /**
    * Has no lock of its own; every caller holds lock. A zone missing from both maps gets a fresh
    * state, and the result is always placed in the live map.
    */
   static ZoneState findZoneState( String zone )
   {
      ZoneState zs = zone_state.get( zone );
      if ( zs == null )
      {
         zs = old_zone_state.get( zone );
         if ( zs == null )
            zs = new ZoneState( zone );
         zone_state.put( zone, zs );
      }
      return zs;
   }

   static void setCurVCPlays( String zone, int value )
   {
      synchronized ( lock )
      {
         findZoneState( zone ).cur_vc_plays = value;
      }
      // VC plays are written to disk at once, unlike the other setters, which wait for the next
      // save.
      saveState();
   }

   static int getCurVCPlays( String zone )
   {
      synchronized ( lock )
      {
         return findZoneState( zone ).cur_vc_plays;
      }
   }

   static void setPlaylistIndex( String zone, int value )
   {
      synchronized ( lock )
      {
         findZoneState( zone ).playlist_index = value;
      }
   }

   static int getPlaylistIndex( String zone )
   {
      synchronized ( lock )
      {
         return findZoneState( zone ).playlist_index;
      }
   }

   static void setCurPlays( String zone, int value )
   {
      synchronized ( lock )
      {
         findZoneState( zone ).cur_plays = value;
      }
   }

   static int getCurPlays( String zone )
   {
      synchronized ( lock )
      {
         return findZoneState( zone ).cur_plays;
      }
   }

   /**
    * Resets both maps, so a zone still only in the old map also reads 0 when it is moved into the
    * live map.
    */
   static void clearCurPlays()
   {
      synchronized ( lock )
      {
         for ( ZoneState z : zone_state.values() )
            z.cur_plays = 0;

         for ( ZoneState z : old_zone_state.values() )
            z.cur_plays = 0;
      }
   }

   static void setCurInterval( String zone, int value )
   {
      synchronized ( lock )
      {
         findZoneState( zone ).cur_interval = value;
      }
   }

   static int getCurInterval( String zone )
   {
      synchronized ( lock )
      {
         return findZoneState( zone ).cur_interval;
      }
   }

   static void setLastVCPlayDate( String zone, String s )
   {
      synchronized ( lock )
      {
         findZoneState( zone ).last_vc_date = s;
      }
   }

   static String getLastVCPlayDate( String zone )
   {
      synchronized ( lock )
      {
         return findZoneState( zone ).last_vc_date;
      }
   }
}

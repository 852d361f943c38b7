/*
 * Manages an ad client's local cache of zone settings, video campaigns and shared UI images, and
 * keeps that cache in step with the ad server. configure() picks a data folder, reloads the
 * zone.properties and resource.properties snapshots, and then starts a background refresh. The
 * refresh downloads a resource manifest and one configuration per zone, and replaces zone_info
 * only if every zone succeeds. It then saves the snapshot and deletes files that no longer belong
 * to any queued download. Building the zone, video and resource objects queues downloads on the
 * shared Downloader as a side effect, and its filenames set also decides which files survive
 * cleanup.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

class AdManager
{
  Activity activity;
  String app_version = "1.1";

  String app_id;
  /**
   * Zone ids in configure() order; findAdZoneInfo() maps slot n to index n-1 of this list.
   */
  ArrayList<String> zone_ids = new ArrayList<String>();
  
  /**
   * Static, so it describes the folder chosen by the last manager that ran setUpAdColonyFolder().
   */
  static boolean using_internal_storage;
  String data_dir;
  /**
   * Set once by the free-space check in setUpAdColonyFolder(); while true, downloadAll() drops its
   * whole queue instead of downloading.
   */
  boolean storage_full;
  
  /**
   * Read by the loop in Downloader.downloadAll(), which stops before its next item once this is
   * set.
   */
  boolean terminated;
  
  /**
   * Replaced as a whole by runRefresh(), so readers iterating it keep the old list when a refresh
   * swaps in a new one.
   */
  ArrayList<AdZoneInfo> zone_info = new ArrayList<AdZoneInfo>();
  ResourceGroup resources = new ResourceGroup();
  Downloader downloader = new Downloader();
  /**
   * Video URLs shown since the last reset, shared by every VideoZoneInfo through
   * AdColony.adManager(); the find and choose methods clear it once every ready video has been
   * used.
   */
  ArrayList<String> recently_played = new ArrayList<String>();

  
  AdManager(Activity activity)
  {
    this.activity = activity;
  }
  
  void configure(String[] ids)
  {
    // ids[0] is the app id and every later element is a zone id, so a one-element array leaves
    // zone_ids empty, which makes load() and runRefresh() return early.
    app_id = ids[0];
    for (int i = 1; i < ids.length; ++i)
      zone_ids.add(ids[i]);
    // The folder must be chosen first, because the Resource and VideoInfo objects built during
    // load() prefix their file paths with data_dir.
    setUpAdColonyFolder();
    load();
    startRefresh();
  }
  
  void setUpAdColonyFolder()
  {
    try
    {
      // Mounted external storage is preferred; otherwise the app's private files directory is
      // used.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
        AdColony.logInfo("Storing ADC data externally.");
        data_dir = Environment.getExternalStorageDirectory() + "/.adc/";
        File f = new File(data_dir);
        f.mkdirs();
        
        //Delete old internal storage folder
        File old_dir = new File(activity.getFilesDir().getAbsolutePath()+"/.adc");
        Dir.delete(old_dir);
        
        using_internal_storage = false;
      }
      else
      {
        AdColony.logInfo("Storing ADC data internally.");
        data_dir = activity.getFilesDir().getAbsolutePath()+"/.adc/";
        File f = new File(data_dir);
        f.mkdirs();
        
        using_internal_storage = true;
      }
      
    }
    catch (RuntimeException err)
    {
      AdColony.logError("Unexpected exception while inspecting filesystem:\n"+err.toString());
    }
    
    try
    {
      // Free bytes are available blocks times block size; for example, 5,000 blocks of 4,096 bytes
      // give 20,480,000 bytes, below the 20,971,520-byte cutoff, so storage_full is set.
      StatFs stat = new StatFs(data_dir);
      long s = stat.getBlockSize();
      long b = stat.getAvailableBlocks();
      if ((b * s) < VIDEO_CACHE_SIZE_CUTOFF_BYTES)
      {
        storage_full = true;
        AdColony.logError("Running out of storage space on device - no new video downloads.");
      }
    }
    catch (RuntimeException err)
    {
      AdColony.logError("Unexpected exception during StatFs:\n"+err.toString());
    }
  }
  
  public void terminate()
  {
    // Only sets the flag; a download already running in Downloader.downloadAll() finishes before
    // the loop sees it.
    terminated = true;
  }
  
  //----------------------------------------------------------------
  // Persisting state
  
  void load()
  {
    try
    {
      // Returning here also skips loading resource.properties, because the return leaves the whole
      // method.
      if (zone_ids.size() == 0) return;
      AdColony.logDebug("Loading zone.properties");
      JSON.JSObject json = JSON.load("zone.properties");
      String version = json.getString("version");
      // Must match the "v1" tag that save() writes, or the whole snapshot is ignored.
      if (!version.equals("v1"))
      {
        AdColony.logError("Wrong zone.properties version, aborting load.");
        return;
      }
      JSON.JSObject zone_info_array = json.get("zone_info");
      
      for (int i = 0; i < zone_info_array.count(); ++i)
      {
        JSON.JSObject value = zone_info_array.get(i);
        String type = value.getString("type");
        if (type.equals("video_zone"))
        {
          // AdZoneInfo.internal means the object is already in the saved shape, so the constructor
          // takes it as is; video zones also rebuild their VideoInfo list, which queues those
          // files for download.
          zone_info.add(new VideoZoneInfo(value,AdZoneInfo.internal));
        }
        else if (type.equals("banner_zone"))
        {
          zone_info.add(new BannerZoneInfo(value,AdZoneInfo.internal));
        }
        else
        {
          AdColony.logError("Unrecognized zone type: "+type);
          // One unknown type discards every zone read so far, so zone_info is never left partly
          // loaded.
          zone_info.clear();
          return;
        }
      }
    }
    catch (Exception error)
    {
      AdColony.logError("Error loading ADC metadata (zone.properties):\n");
      zone_info.clear();
    }
    
    try
    {
      // Runs even when the zone snapshot failed to parse, so cached UI resources can still be
      // used.
      resources.load("resource.properties");
    }
    catch (Exception error)
    {
      AdColony.logError("Error loading resource.properties\n");
    }
  }
  
  //----------------------------------------------------------------
  // Refreshing data

  volatile boolean refreshing;
  /**
   * Static and set when the class loads; every startRefresh() call updates it, even one that
   * returns because a refresh is already running or ads are disabled.
   */
  static long last_refresh_time_ms = System.currentTimeMillis();
  
  void startRefresh()
  {
    synchronized (downloader)
    {
      last_refresh_time_ms = System.currentTimeMillis();
      if (refreshing) return;
      if (AdColony.ads_disabled) return;
      refreshing = true;
    }
    
    new Thread(
    new Runnable()
    {
      public void run()
      {
        // Any failure in runRefresh() is logged and swallowed, so the state save and the reset of
        // refreshing below always run.
        try  { runRefresh(); }
        catch (Exception error) { AdColony.logError("Error refreshing AdColony\n"); }
        StateManager.saveState();
        synchronized (downloader)
        { refreshing = false; }
      }
    }
    ).start();
  }
  
   void runRefresh()
  {
    // Drains downloads queued before the refresh, such as the video files of zones reloaded by
    // load(), before any network request.
    downloader.downloadAll();

    // Checks connectivity up to four times, waiting 0.5 s, 1 s and 5 s in between, so an offline
    // device gives up after about 6.5 s.
    if (!NetworkStatus.isConnected())
    {
      try { Thread.sleep(500); } catch (InterruptedException e) {}
      if (!NetworkStatus.isConnected())
      {
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        if (!NetworkStatus.isConnected())
        {
          try { Thread.sleep(5000); } catch (InterruptedException e) {}
          if (!NetworkStatus.isConnected())
          {
            AdColony.logError("Not connected to network.");
            return;
          }
        }
      }
    }
    
    if (zone_ids.size() == 0)
    {
      AdColony.logError("No Zone IDs defined.");
      return;
    }

    String url = "http://www.adserver.example/clients/skins/resource_json_iphone.json";
    byte[] data = DataDownloader.download(url);
    // A missing body or one of ten bytes or fewer is treated as no manifest, and the refresh ends
    // with the old zone_info kept.
    if (data == null || data.length <= 10) return;
    JSON.JSObject json = JSON.parse(new String(data)).get("resources");
    queueResources(json);
    
    ArrayList<AdZoneInfo> new_info = new ArrayList<AdZoneInfo>();
    // Sends one signed configuration request per zone and collects every posting into new_info.
    for(int i=0;i<zone_ids.size();i++)
    {
      String v = NetworkStatus.url_encoded(app_version);
      String d = NetworkStatus.url_encoded(AdColony.getDeviceID());
      String a = app_id;
      String n = NetworkStatus.status();
      String z = zone_ids.get(i);
      String w = NetworkStatus.url_encoded(AdColony.carrier_name);
      String l = NetworkStatus.url_encoded(AdColony.language);
      String imei = NetworkStatus.url_encoded(AdColony.imei);
      String android_id = NetworkStatus.url_encoded(AdColony.android_id);
    
      url = "http://www.adserver.example/clients/index.php?section=serve&action=adConfig";
      url += "&app_version="+v+"&dev_id="+d+"&appzid="+a+"&network_status="+n+"&zid="+z+
              "&network="+w+"&language="+l+"&imei="+imei+"&android_id="+android_id;
      url = URLSigner.sign(url, "SIGNING_KEY_PLACEHOLDER");
      data = DataDownloader.download(url);
      // Any failed zone returns before zone_info is replaced, so the earlier zones' results are
      // dropped and the previous configuration stays in use.
      if (data == null) return;
      if (data.length < 10) AdColony.logError("*** Received empty JSON ***");
      json = JSON.parse(new String(data));
      if (json == null) return;
      try
      {
        for (int j = 0; j < json.count(); ++j)
        {
          JSON.JSObject posting = json.get(j);
          // create_from() returns null for inactive postings and for unknown types, and those are
          // skipped.
          AdZoneInfo info = AdZoneInfo.create_from(posting);
          if (info == null) continue;
          new_info.add(info);
        }
      }
      catch (RuntimeException err)
      {
        AdColony.logError("Error parsing zone info:"+err);
        err.printStackTrace();
        return;
      }
    }
    zone_info = new_info;
    // Downloads the video and image files that the new VideoInfo objects queued while they were
    // built.
    downloader.downloadAll();
    save();

    // Runs last, after every file of the new configuration has been added to downloader.filenames;
    // a file added later would not be protected.
    deleteUnusedFiles();
  }
  
  void queueResources(JSON.JSObject json)
  {
    try
    {
      for (int i = 0; i < json.count(); ++i)
      {
        JSON.JSObject resource = json.get(i);
        // Each manifest entry needs "key" and "location"; a missing one throws, and the catch
        // below ends the loop with the entries so far already added.
        String key = resource.get("key").toString();
        String url = resource.get("location").toString();
        resources.add(key, url);
      }
      downloader.downloadAll();
      // Cleared only after the queued downloads finish, so that later add() calls can again keep
      // existing files instead of downloading them again.
      resources.missing_resources = false;
      AdColony.logDebug("Saving resource.properties");
      resources.save("resource.properties");
    }
    catch (Exception err)
    {
      AdColony.logError("Error queuing resources:\n"+err);
    }
  }
  
  //----------------------------------------------------------------
  // Deleting unused files
  
  void deleteUnusedFiles()
  {
    // list() gives bare names, so each is prefixed with data_dir before being compared with the
    // full paths in downloader.filenames.
    String[] children = new File(data_dir).list();
    if (children == null) return;
    for (String f : children)
    {
      // Hidden files, adc.txt and the .properties snapshots are never deleted, even though they
      // are not in the download set.
      if (f.charAt(0) == '.' || f.equals("adc.txt") || f.endsWith(".properties"))
        continue;
      f = data_dir + f;
      if (!downloader.filenames.contains(f))
      {
        AdColony.logInfo("Deleting unused file: "+f);
        new File(f).delete();
      }
    }
  }
  
  void save()
  {
    try
    {
      AdColony.logDebug("Saving zone.properties");
      JSON.JSObject json = new JSON.JSObject();
      json.set("version", "v1");

      JSON.JSArray out_zones = new JSON.JSArray();
      json.set("zone_info", out_zones);
      // Video zones add their current video list to their properties in toJSObject(), which the
      // internal branch of the VideoZoneInfo constructor reads back on load.
      for (AdZoneInfo info : zone_info)
        out_zones.add(info.toJSObject());
      json.save("zone.properties");
    }
    catch (Exception error)
    { AdColony.logError("Error saving zone.properties."); }
  }
  
  //----------------------------------------------------------------
  // Managing the download queue

  
  class Downloader
  {
    ArrayList<Item> pending_items = new ArrayList<Item>();
    HashSet<String> filenames = new HashSet<String>();
    
    void queue(String url, String filepath, String sha1_hash)
    {
      synchronized (pending_items)
      {
        pending_items.add(new Item(url, filepath, sha1_hash));
        // The path is recorded when it is queued, not when it downloads, so a file whose download
        // fails is still kept on disk.
        filenames.add(filepath);
      }
    }

    void addFilename(String filepath)
    {
      synchronized (pending_items)
      {
        filenames.add(filepath);
      }
    }
    

    class Item
    {
      String url;
      String filepath;
      /**
       * Passed through to DataDownloader; resources always queue null here, while videos and
       * images pass their server hash.
       */
      String sha1_hash;
      
      Item(String url, String filepath, String sha1_hash)
      {
        this.url          = url;
        this.filepath     = filepath;
        this.sha1_hash    = sha1_hash;
      }
    }
    
    /**
     * Several threads can call this; each item is taken under the lock, but the download itself
     * runs outside it, so a slow file does not block queue() callers.
     */
    public boolean downloadAll()
    {
      boolean all_succeeded = true;
      while (!terminated)
      {
        Item item;
        synchronized (pending_items)
        {
          if (storage_full)
          {
            pending_items.clear();
            return false;
          }
          if (pending_items.size() == 0) return all_succeeded;
          item = pending_items.remove(0);
        }
        // Passes the last stored timestamp for the path to DataDownloader and saves the new
        // timestamp only after a successful download.
        long timestamp = StateManager.getTimestamp(item.filepath);
        DataDownloader d = new DataDownloader(item.url, item.filepath, timestamp, item.sha1_hash);
        d.run();
        if (d.success)
          StateManager.setTimestamp(item.filepath, d.timestamp);
        else
          all_succeeded = false;
      }
      // Reached only when terminate() stopped the loop, so an interrupted drain reports failure
      // even when every finished download succeeded.
      return false;        
    }
  }
  
  //----------------------------------------------------------------
  // Queries
  
  boolean isVideoAvailable()
  {
    // True as soon as any video zone has a video that passes VideoInfo.isReady(), whether or not
    // it was played recently.
    for(AdZoneInfo info : zone_info)
    {
      if(!info.type().equals("video_zone"))
        continue;
      VideoZoneInfo video_info = (VideoZoneInfo) info;
      for(VideoInfo video : video_info.videos)
        if(video.isReady())
          return true;
    }
    return false;
  }
  
  /**
   * Returns null and logs in two cases: the first zone with this id is not a video zone, or no
   * zone has this id.
   */
  public VideoZoneInfo findVideoZoneInfo(String zone_id)
  {
    for (AdZoneInfo info : zone_info)
      if (info.zone().equals(zone_id))
      {
        if (info.type().equals("video_zone"))
          return (VideoZoneInfo) info;
        else
        {
          AdColony.logError("Zone "+zone_id+" exists but is not a video zone.");
          return null;
        }
      }
    
    AdColony.logError("No such zone: "+zone_id);
    return null;
  }
  
  /**
   * First pass looks for a zone with a ready video not in recently_played; if none, the list is
   * cleared and the second pass returns the first zone with any ready video.
   */
  public VideoZoneInfo findVideoZoneInfo()
  {
    for (AdZoneInfo info : zone_info)
      if (info.type().equals("video_zone"))
      {
        VideoZoneInfo video_zone_info = (VideoZoneInfo) info;
        if (video_zone_info.hasLessRecentlyPlayedVideos())
          return video_zone_info;
      }
    
    // if we got here then we have already played all available ads, so start over
    
    recently_played.clear();
    for (AdZoneInfo info : zone_info)
      if (info.type().equals("video_zone"))
        if (((VideoZoneInfo) info).hasLessRecentlyPlayedVideos())
          return (VideoZoneInfo) info;
    
    AdColony.logError("No video ads are currently available.");
    return null;
  }
  
  public AdZoneInfo findAdZoneInfo(int slot, String type)
  {
    // Slots are 1-based: with three zone ids, slots 1 to 3 map to zone_ids[0] to zone_ids[2], and
    // 0 or 4 are rejected.
    if (slot < 1 || slot > zone_ids.size())
    {
      AdColony.logError("Invalid slot index "+slot);
      // The exception is never thrown; printing its stack trace only shows the caller that passed
      // the bad slot.
      RuntimeException e = new RuntimeException();
      e.printStackTrace();
      return null;
    }
    String zone_id = zone_ids.get(slot-1);
    
    for (AdZoneInfo info : zone_info)
      if (info.zone().equals(zone_id))
      {
        if (info.type().equals(type))
          return info;
        else
        {
          AdColony.logError("Slot "+slot+" is not of type "+type+".");
          RuntimeException e = new RuntimeException();
          e.printStackTrace();
          return null;
        }
      }
    
    AdColony.logError("No ad for zone "+zone_id+" is currently available.");
    return null;    
  }
  
  public BannerZoneInfo findBannerZoneInfo(String zone_id)
  {
    for (AdZoneInfo info : zone_info)
      if (info.type().equals("banner_zone") && (zone_id == null || info.zone().equals(zone_id)))
        return (BannerZoneInfo) info;
    AdColony.logError("No banner ads are currently available.");
    return null;
  }

  static String todaysDate()
  {
    // Locale.US gives ASCII digits, so the zero-padded text compares correctly with expiration
    // dates by plain string order.
    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    Date date = new Date();
    return date_format.format(date);
  }  
  
  //----------------------------------------------------------------
  // Data Classes

  abstract static class AdZoneInfo
  {
    /**
     * Storage modes for the constructors: internal is a saved snapshot used as is, external is a
     * server posting translated into the saved shape.
     */
    static final int internal = 1;
    static final int external = 0;
    
    /**
     * Holds the saved-form fields "zone", "type", "active" and the subclass fields; toJSObject()
     * returns this same object, so save() writes whatever it holds.
     */
    JSON.JSObject properties;    
    
    String zone() {
      return properties.getString("zone");
    }
        
    String type() {
      return properties.getString("type");
    }
    
    
    static AdZoneInfo create_from(JSON.JSObject json)
    {
      // A posting counts as active when it has no "active" field or its value is "YES"; any other
      // value returns null.
      if(!json.contains("active") || json.get("active").toString().equals("YES"))
      {      
        String type = json.get("type").toString();
        if (type.equals("fullscreen-video"))
        {
          AdColony.logInfo("Received video zone info.");
          return new VideoZoneInfo(json,AdZoneInfo.external);
        }
        else if (type.equals("stable-banner"))
        {
          AdColony.logInfo("Received banner zone info.");
          return new BannerZoneInfo(json,AdZoneInfo.external);
        }
      }
      return null;
    }
    
    AdZoneInfo(JSON.JSObject json, int storage)
    {
      if(storage == internal)
      {
        properties = json;
      }
      else
      {
        properties = new JSON.JSObject();
        // An external posting is copied field by field, so server fields that are not copied here
        // or in a subclass are not saved.
        properties.set("zone", json.get("zone").toString());
        JSON.JSObject active_value = json.get("active");
        if(active_value != null && active_value.toString().equals("NO"))
        {
          properties.set("active", new JSON.JSString("NO"));
        }
        else
        {
          properties.set("active", new JSON.JSString("YES"));
        }
      }
    }
    
    JSON.JSObject toJSObject() {
      return properties;
    }
    public String toString() {
      return properties.toString();
    }
  }
  
  static class BannerZoneInfo extends AdZoneInfo
  {
    BannerZoneInfo(JSON.JSObject json, int storage)
    {
      super(json,storage);
      // Server postings use display-url and reload-period; these are stored as url and
      // reload_period, the names the saved form and url() use.
      if (storage == AdZoneInfo.external)
      {
        properties.set("type", "banner_zone");
        properties.set("url", json.get("display-url").toString());
        properties.set("reload_period", json.get("reload-period").toString());
      }
    }
    String url() { return properties.getString("url"); }
  }

  class ResourceGroup
  {
    /**
     * Maps a manifest key such as "buy-icon-normal" to its Resource; VideoInfo.isReady() looks up
     * eight of these keys.
     */
    HashMap<String, Resource> resources = new HashMap<String, Resource>();
    /**
     * Sticky flag: any isReady() check that finds a file missing sets it, and from then on add()
     * downloads every resource again until queueResources() clears it.
     */
    boolean missing_resources;
    
    boolean contains(String key)
    {
      return resources.containsKey(key);
    }
    
    boolean isReady(String key)
    {
      Resource r = resources.get(key);
      if (r == null) return false;
      boolean ready = new File(r.filepath()).exists();
      // Calls from VideoInfo.isReady() can set the flag too, not only add().
      if (!ready) missing_resources = true;
      return ready;
    }
    
    Resource get(String key)
    {
      return resources.get(key);
    }
    
    void add(String key, String url)
    {
      Resource r = new Resource(key, url);
      resources.put(key, r);
      // An existing file is kept only while no resource has been found missing; otherwise it is
      // queued again, with no hash.
      if (isReady(key) && !missing_resources)
        downloader.addFilename(r.filepath());
      else
        downloader.queue(url, r.filepath(), null);
    }
    
    void save(String filename) throws IOException
    {
      JSON.JSArray json = new JSON.JSArray();
      for (Resource r : resources.values())
        json.add(r.toJSObject());
      json.save(filename);
    }
    
    void load(String filename)
    {
      try
      {
        JSON.JSObject json = JSON.load(filename);
        for (int i = 0; i < json.count(); ++i)
        {
          // Each saved entry is adopted as is, so its stored "filepath" is used even if data_dir
          // has changed since it was saved.
          Resource r = new Resource(json.get(i));
          resources.put(r.key(), r);
        }
      }
      catch (Exception err)
      {
        AdColony.logError("Error loading "+filename+":\n"+err);
      }
    }
  }

  // this class is the placeholder for
  // a resource which was pulled from
  // the ad server
  static class Resource
  {
    JSON.JSObject properties;

    Resource(String key, String url)
    {
      properties = new JSON.JSObject();
      properties.set("key", key);
      properties.set("url", url);
      // The file name is the URL's last path segment, so a URL ending in "/img/buy.png" is stored
      // as data_dir plus "buy.png".
      properties.set("filepath", AdColony.adManager().data_dir + url.substring(url.lastIndexOf('/')+1));
    }

    Resource(JSON.JSObject json)
    {
      properties = json;
    }

    String key() { return properties.getString("key"); }
    String url() { return properties.getString("url"); }
    String filepath() { return properties.get("filepath").toString(); }

    JSON.JSObject toJSObject()
    {
      return properties;
    }
    
    Bitmap bitmap()
    {
      return BitmapFactory.decodeFile(filepath());
    }
  }
  
  /**
   * Contains all the information for a video zone
   * and all the videos that go with it
   * 
   * @see VideoInfo
   */
  static class VideoZoneInfo extends AdZoneInfo
  {
    /**
     * In external mode it is filled from the first inner array of data.campaign; in internal mode
     * it is filled from the saved "videos" array.
     */
    ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>(4);
    
    public VideoZoneInfo(JSON.JSObject json, int storage)
    {
      super(json,storage);
      zone();

      if(storage == AdZoneInfo.external)
      {
        properties.set("type", "video_zone");
        // The virtual currency fields are copied only when all four are present; vc_client_side is
        // optional and copied only in that case.
        if ((json.contains("uses_virtual_currency")) &&
            (json.contains("vc_playcap")) &&
            (json.contains("vc_reward_name")) &&
            (json.contains("vc_reward_amount"))
           )
        {
          properties.set("uses_virtual_currency", json.get("uses_virtual_currency"));
          properties.set("vc_playcap", json.get("vc_playcap"));
          properties.set("vc_reward_name", json.get("vc_reward_name"));
          properties.set("vc_reward_amount", json.get("vc_reward_amount"));

          if (json.contains("vc_client_side"))
          {
            properties.set("vc_client_side", json.get("vc_client_side"));
          }
        }

        JSON.JSObject play_queue = json.get("zone_play_queue");

        // Converts the per-ad lists of play positions into one ordered list, for example
        // {"A":[0,2],"B":[1]} gives max_index 2 and the playlist ["A","B","A"].
        if (play_queue != null)
        {
          int max_index = 0;
          for (String key : play_queue.keys())
          {
            JSON.JSObject indices = play_queue.get(key);
            for (int i = 0; i < indices.count(); ++i)
            {
              int index = indices.get(i).toInt();
              if (index > max_index) max_index = index;
            }
          }

          String[] playlist = new String[max_index+1];

          for (String key : play_queue.keys())
          {
            JSON.JSObject indices = play_queue.get(key);
            for (int i = 0; i < indices.count(); ++i)
            {
              int index = indices.get(i).toInt();
              playlist[index] = key;
            }
          }

          JSON.JSArray playlist_array = new JSON.JSArray();
          for (String id : playlist) playlist_array.add(id);
          properties.set("playlist", playlist_array);
        }

        JSON.JSObject data = json.get("data");
        // Stored as text and read back through getInt(); getMaxPlays() and getMaxInterval() fall
        // back to 0 when the value is absent.
        properties.set("max_plays", data.get("frequency").toString());
        properties.set("max_interval", data.get("interval").toString());
        properties.set("allow_rotation", data.get("allow_rotation"));

        JSON.JSObject array_of_arrays = data.get("campaign");
        // The campaign value is nested twice, so only campaign[0][0] supplies videos; each one
        // queues its video and image downloads while it is built.
        JSON.JSObject array = array_of_arrays.get(0);
        array = array.get(0);
        for (int i = 0; i < array.count(); ++i)
          videos.add(new VideoInfo(this, array.get(i), AdZoneInfo.external));
      }
      else
      {
        JSON.JSObject video_properties = properties.get("videos");
        int v_count = video_properties.count();
        for (int i = 0; i < v_count; ++i)
        {
          videos.add(new VideoInfo(this, video_properties.get(i), AdZoneInfo.internal));
        }
      }
    }
    
    boolean shouldAutoRotate()
    {
      JSON.JSObject value = properties.get("allow_rotation");
      if (value == null) return false;
      return value.toString().equals("YES");
    }

    boolean V4VCAvailable()
    {
      if (usesVirtualCurrency() == false)
      {
        return false;
      }
      else
      {
        // a negative play cap means no daily limit
        if (vcPlaycap() < 0)
        {
          return true;
        }

        // no plays yet today, so the cap has not been reached
        if (getLastVCPlayDate().equals(todaysDate()) == false)
        {
          return true;
        }

        AdColony.logDebug("CUR PLAYS:" + getCurVCPlays() + " DAILY MAX:" + vcPlaycap());
        return getCurVCPlays() < vcPlaycap();
      }
    }

    void awardVirtualCurrency()
    {
      // is this the first time we are handing out PPV today? If so set the play count to 1
      if (getLastVCPlayDate().equals(todaysDate()) == false)
      {
        setLastVCPlayDate(todaysDate());
        setCurVCPlays(1);
      }
      else
      {
        // add 1 to the current play amount
        setCurVCPlays(getCurVCPlays()+1);
      }
    }

    boolean usesVirtualCurrency()
    {
      String answer = properties.getString("uses_virtual_currency","NO");
      return answer.equals("YES");
    }

    boolean clientSideVC()
    {
      String answer = properties.getString("vc_client_side","NO");
      return answer.equals("YES");
    }

    String vcRewardName()
    {
      return properties.getString("vc_reward_name","undefined");
    }

    int vcRewardAmount()
    {
      return properties.getInt("vc_reward_amount",0);
    }

    int vcPlaycap()
    {
      return properties.getInt("vc_playcap",0);
    }

    /**
     * The play date and counters live in StateManager, keyed by zone id, not in properties, so
     * save() does not write them.
     */
    String getLastVCPlayDate()
    {
      return StateManager.getLastVCPlayDate(zone());
    }
    void setLastVCPlayDate(String date)
    {
      StateManager.setLastVCPlayDate(zone(), date);
    }
    int getCurVCPlays()
    {
      return StateManager.getCurVCPlays(zone());
    }
    void setCurVCPlays(int cur_plays)
    {
      StateManager.setCurVCPlays(zone(), cur_plays);
    }

    int getMaxPlays()
    {
      return properties.getInt("max_plays",0);
    }

    int getMaxInterval()
    {
      return properties.getInt("max_interval",0);
    }

    int getCurPlays()
    {
      return StateManager.getCurPlays(zone());
    }

    int getCurInterval()
    {
        return StateManager.getCurInterval(zone());
    }

    void setCurPlays(int cur_plays)
    {
      StateManager.setCurPlays(zone(), cur_plays);
    }

    void setCurInterval(int cur_interval)
    {
      StateManager.setCurInterval(zone(), cur_interval);
    }

    /**
     * Advances the stored interval counter for the current zone, wrapping
     * back to 0 once it goes past the max interval.
     *
     * @return True if the counter was at 0 before advancing, otherwise false.
     */
    boolean updateCurInterval()
    {
      int cur_interval = getCurInterval();
      boolean ret = cur_interval == 0;
      int max_interval = getMaxInterval();
      cur_interval++;
      if (cur_interval > max_interval)
      {
        cur_interval = 0;
      }
      setCurInterval(cur_interval);
      return ret;
    }

    public boolean hasLessRecentlyPlayedVideos()
    {
      ArrayList<String> recently_played = AdColony.adManager().recently_played;
      for (VideoInfo video : videos)
        if (!recently_played.contains(video.videoURL()) && video.isReady())
          return true;

      return false;
    }

    public VideoInfo chooseVideo()
    {
      ArrayList<String> recently_played = AdColony.adManager().recently_played;
      // The playlist exists only when the server posting had zone_play_queue, or the saved
      // snapshot kept it.
      JSON.JSArray playlist = (JSON.JSArray) properties.get("playlist");
      int i = StateManager.getPlaylistIndex(zone());

      if (playlist != null && playlist.count() > 0)
      {
        // A stored index past the end starts over at 0; the index advances even when no ready
        // video matches, so that entry is skipped until the next pass.
        if (i >= playlist.count()) i = 0;
        String id = playlist.getString(i, "error");
        i += 1;
        StateManager.setPlaylistIndex(zone(), i);

        for (VideoInfo video : videos)
          if (video.adID().equals(id) && video.isReady())
          {
            // A playlist choice resets the shared history to just this video, so the fallback
            // below would then avoid only this one.
            recently_played.clear();
            recently_played.add(video.videoURL());
            return video;
          }

        // no ready matching video in the playlist, fall through to the checks below
      }

      // otherwise pick the first ready video that was not played recently

      for (VideoInfo video : videos)
        if (!recently_played.contains(video.videoURL()) && video.isReady())
        {
          recently_played.add(video.videoURL());
          return video;
        }

      // if we got here then all videos have been played, so start over.

      recently_played.clear();
      // Second pass after clearing the history: any ready video is chosen, including the one just
      // played.
      for (VideoInfo video : videos)
        if (video.isReady())
        {
          recently_played.add(video.videoURL());
          return video;
        }

      AdColony.logError("No ad for zone "+zone()+" is currently available.");
      return null;
    }

    JSON.JSObject toJSObject()
    {
      JSON.JSArray array = new JSON.JSArray();
      // Rebuilds the "videos" array on every call, so the saved form always matches the current
      // list.
      properties.set("videos", array);
      for (VideoInfo video : videos)
        array.add(video.toJSObject());
      return properties;
    }
  }
  
  static class VideoInfo
  {
    static final int internal = 1;
    static final int external = 0;
    
    VideoZoneInfo zone;
    JSON.JSObject properties = new JSON.JSObject();
    
    String video_filepath;
    String image_filepath;
    
    VideoInfo(VideoZoneInfo zone, JSON.JSObject json, int storage)
    {
      this.zone = zone;
      
      if (storage == external)
      {
        properties = new JSON.JSObject();
        // Server field names are mapped to the saved names that init() and the getters read; a
        // missing required field throws and stops this zone's parse.
        properties.set("video_url",        json.get("url").toString());
        properties.set("image_url",        json.get("image").toString());
        properties.set("info_link",        json.get("sponserpage").toString());
        properties.set("download_link",    json.get("appstorelink").toString());
        
        JSON.JSObject ext_tracking_urls = json.get("ext_tracking_urls");
        if(ext_tracking_urls != null)
        {
          properties.set("ext_tracking_start",ext_tracking_urls.get("start"));
          properties.set("ext_tracking_impression", ext_tracking_urls.get("impression"));
          properties.set("ext_tracking_download", ext_tracking_urls.get("click1"));
          properties.set("ext_tracking_info", ext_tracking_urls.get("click2"));
          
        }
    
        properties.set("ad_id",            json.get("adid").toString());
        properties.set("video_id",         json.get("videoid").toString());
        properties.set("video_hash",       json.get("vidhash").toString());
        properties.set("image_hash",       json.get("imghash").toString());
        if (json.contains("expirationdate"))
          properties.set("expiration",       json.get("expirationdate").toString());
        init();
      }
      else
      {
        properties = json;
        init();
      }
    }
    
    void init()
    {
      String video_url = properties.getString("video_url");
      String image_url = properties.getString("image_url");
      String video_hash = properties.getString("video_hash");
      String image_hash = properties.getString("image_hash");
      String data_dir = AdColony.adManager().data_dir;

      // For example, a URL ending in "/media/clip.mp4" gives data_dir plus "clip.mp4"; a URL
      // ending in "/" leaves an empty name and throws.
      video_filepath = video_url.substring(video_url.lastIndexOf('/') + 1);
      if (video_filepath.length() == 0) throw new RuntimeException("No filename in URL: "+video_url);
      video_filepath = data_dir + video_filepath;
      
      image_filepath = image_url.substring(image_url.lastIndexOf('/') + 1);
      if (image_filepath.length() == 0) throw new RuntimeException("No filename in URL: "+image_url);
      image_filepath = data_dir + image_filepath;
      
      // Both files are queued with their server hashes every time a VideoInfo is built, including
      // when it is reloaded from the snapshot.
      AdColony.adManager().downloader.queue(video_url, video_filepath, video_hash);
      AdColony.adManager().downloader.queue(image_url, image_filepath, image_hash);
    }
    
    String adID()           { return properties.getString("ad_id"); }
    String videoID()        { return properties.getString("video_id"); }
    String videoURL()       { return properties.getString("video_url"); }
    String infoLink()       { return properties.getString("info_link"); }
    String downloadLink()   { return properties.getString("download_link"); }
    
    String expiration()
    {
      // "0000-00-00" means no expiration date; otherwise only the first ten characters, the
      // yyyy-MM-dd part, are kept.
      if (!properties.contains("expiration"))
        return "0000-00-00";
      else
        return properties.getString("expiration").substring(0,10);
    }
    
    boolean expired()
    {
      String expiration = expiration();
      if (expiration.equals("0000-00-00"))
        return false;
      // Zero-padded yyyy-MM-dd text sorts the same way as the dates, so a string comparison finds
      // dates before today; a video stays valid on its expiration day.
      return expiration.compareTo(AdManager.todaysDate()) < 0; 
    }
    
    boolean isReady()
    {
      if (expired()) return false;
      ResourceGroup resources = AdColony.adManager().resources;
      // Checks all eight UI images first, and each missing one sets
      // ResourceGroup.missing_resources as a side effect.
      if (!resources.isReady("info-icon-normal")) return false;
      if (!resources.isReady("info-icon-pushed")) return false;
      if (!resources.isReady("buy-icon-normal")) return false;
      if (!resources.isReady("buy-icon-pushed")) return false;
      if (!resources.isReady("replay-icon-normal")) return false;
      if (!resources.isReady("replay-icon-pushed")) return false;
      if (!resources.isReady("continue-icon-normal")) return false;
      if (!resources.isReady("continue-icon-pushed")) return false;
      // A negative max_plays turns the play cap off; otherwise the video is unready once the
      // zone's stored play count reaches the cap.
      if ((zone.getMaxPlays() >= 0) && (zone.getCurPlays() >= zone.getMaxPlays()))
        return false;
      if (!new File(video_filepath).exists()) return false;
      if (!new File(image_filepath).exists()) return false;
      return true;
    }
    
    boolean hasVideoURL(String url)
    {
      return properties.getString("video_url").equals(url);
    }

    boolean hasImageURL(String url)
    {
      return properties.getString("image_url").equals(url);
    }
    
    JSON.JSObject toJSObject() {
      return properties;
    }
    public String toString() {
      return properties.toString();
    }
  }
  
  /**
   * 20 * 1024 * 1024 is 20,971,520 bytes, checked once against free space in
   * setUpAdColonyFolder().
   */
  static final int VIDEO_CACHE_SIZE_CUTOFF_BYTES = 20 * 1024 * 1024;     // stop downloading videos if storage space goes below this much
}

/*
 * Picks a zone when constructed, from AdColony's manager, so configure must come first. show()
 * then runs the zone's checks in order before it counts a play and reports it. track later submits
 * the chosen video's tracking URLs, so it relies on show() having set video_info.
 */
package com.jirbo.adcolony;

/**
 * One video ad, for a given zone or for any zone with a ready video. Playing the video is the
 * device's part; show() chooses it and reports it.
 */
public class AdColonyVideoAd
{
  AdManager.VideoZoneInfo zone_info;
  AdManager.VideoInfo video_info;
  boolean for_vc;

  public AdColonyVideoAd()
  {
    zone_info = AdColony.adManager().findVideoZoneInfo();
  }

  public AdColonyVideoAd(String zone_id)
  {
    zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
  }

  /** False when no video is ready or the zone's interval or play cap holds it back. */
  public boolean show()
  {
    if (zone_info == null) return false;
    // Reported before any check, so a refused show still counts as a request.
    ReportingManager.logVideoRequest(this);
    if (!zone_info.updateCurInterval())
    {
      AdColony.logInfo("Zone " + zone_info.zone() + " skips this play for its interval.");
      return false;
    }
    // A negative cap means no limit; with a cap of 3 and 3 plays so far, the show is refused.
    if (zone_info.getMaxPlays() >= 0 && zone_info.getCurPlays() >= zone_info.getMaxPlays())
    {
      AdColony.logInfo("Zone " + zone_info.zone() + " reached its play cap.");
      return false;
    }
    video_info = zone_info.chooseVideo();
    // A missing or not-ready video returns false before the play is counted.
    if (video_info == null || !video_info.isReady()) return false;
    for_vc = zone_info.V4VCAvailable();
    // The play is counted only once a ready video is chosen.
    zone_info.setCurPlays(zone_info.getCurPlays() + 1);
    AdColony.logInfo("Playing " + video_info.videoURL() + (for_vc ? " for " + zone_info.vcRewardAmount() + " " + zone_info.vcRewardName() : ""));
    // Held so that one submission carries the start and the impression together.
    synchronized (ReportingManager.pending_entries)
    {
      ReportingManager.logVideoStart(this);
      ReportingManager.logVideoImpression(this, false);
    }
    // The reward is granted after the start and impression are logged.
    if (for_vc) zone_info.awardVirtualCurrency();
    return true;
  }

  /** Submits the tracking URLs that the chosen video holds under the key. */
  void track(String key)
  {
    JSON.JSObject urls = video_info.properties.get(key);
    // An array value submits each element, a single value submits itself, and a missing key
    // submits nothing.
    if (urls instanceof JSON.JSArray)
      for (JSON.JSObject url : urls)
        ReportingManager.submitTrackingURL(url.toString());
    else if (urls != null)
      ReportingManager.submitTrackingURL(urls.toString());
  }
}

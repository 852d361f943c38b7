/*
 * Robolectric tests of the ad client against the local AdServer, which the client reaches through
 * the http proxy properties that AdServer.start() sets. configure() resets static loaded and
 * reporting state, fakes a connected Wi-Fi network, a carrier name and disk space, starts the
 * server and waits for the first refresh to fetch zones and media. Downloads and reports run in
 * the background, so helpers poll the refreshing and submitting_entries flags and idle the main
 * looper. Results are read from files in data_dir, from the requests the server records and from
 * logs under the AdColony tag.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdColonyTest
{
	private static final String MEDIA = "http://www.adserver.example/media/";
	private Activity activity;
	private AdServer server;

	@Before
	public void configure() throws Exception
	{
		// A fresh process: nothing loaded yet.
		StateManager.loaded = false;
		ReportingManager.properties = null;
		ReportingManager.pending_entries.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers the files directory with 100000 blocks in total, free and available, for any
		// StatFs query on that path.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a connected Wi-Fi network, NetworkStatus.status() answers "wifi" and isConnected()
		// is true.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A carrier name with a space goes into the zone request's URL.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Test Carrier");
		// Started before configure so the client's first requests already go through the proxy.
		server = AdServer.start();
		configureAndRefresh();
	}

	@After
	public void stop() throws InterruptedException
	{
		awaitReports();
		server.stop();
	}

	private void configureAndRefresh() throws InterruptedException
	{
		AdColony.configure(activity, "app", "zone-video", "zone-reward");
		// Waits at most 1000 × 10 ms, about ten seconds, for refreshing to clear; on timeout it
		// carries on without failing.
		for (int i = 0; i < 1000 && AdColony.adManager().refreshing; i++)
			Thread.sleep(10);
	}

	private static void awaitReports() throws InterruptedException
	{
		// The same bounded wait for submission, then an idle so that results posted to the main
		// thread are delivered.
		for (int i = 0; i < 1000 && ReportingManager.submitting_entries; i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String logs()
	{
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdColony"))
			text.append(item.msg).append('\n');
		return text.toString();
	}

	private static File data(String name)
	{
		// data_dir is concatenated directly with the name, so it is taken to end with a separator.
		return new File(AdColony.adManager().data_dir + name);
	}

	@Test
	public void configureRefreshesThenReusesSavedState() throws Exception
	{
		assertTrue(AdColony.isVideoAvailable());
		for (String name : new String[] { "zone.properties", "resource.properties", "state.properties", "zone-reward-adB.mp4", "buy-icon-pushed.png" })
			assertTrue(name, data(name).exists());
		File video = data("zone-video-adA.mp4");
		// The video gets an old timestamp that must survive the second refresh, which shows the
		// 304 reply left the file untouched; stale.mp4 belongs to no zone and is expected to be
		// deleted.
		assertTrue(video.setLastModified(1000));
		assertTrue(new File(AdColony.adManager().data_dir + "stale.mp4").createNewFile());

		// With loaded cleared, the next configure reads the saved properties files again, and the
		// missing load error shows that they parse.
		StateManager.loaded = false;
		ShadowLog.clear();
		configureAndRefresh();
		assertEquals(2, AdColony.adManager().zone_info.size());
		assertFalse(logs().contains("Error loading ADC metadata"));
		assertEquals(1000, video.lastModified());
		assertTrue(logs().contains("Not modified: " + MEDIA + "zone-video-adA.mp4"));
		assertFalse(data("stale.mp4").exists());
		// The server sends allow_rotation NO, so shouldAutoRotate() is false.
		assertFalse(AdColony.adManager().findVideoZoneInfo("zone-video").shouldAutoRotate());
	}

	@Test
	public void mediaWhoseSha1DiffersIsNotKept() throws Exception
	{
		String path = AdColony.adManager().data_dir + "fresh.mp4";
		// A hash that does not match makes run() report failure and leaves no file; the hash of
		// the bytes the server serves keeps the file and records a positive timestamp.
		DataDownloader wrong = new DataDownloader(MEDIA + "fresh.mp4", path, 0, "0123456789abcdef0123456789abcdef01234567");
		wrong.run();
		assertFalse(wrong.success);
		assertFalse(new File(path).exists());

		DataDownloader right = new DataDownloader(MEDIA + "fresh.mp4", path, 0, DataDownloader.sha1(AdServer.media("fresh.mp4")));
		right.run();
		assertTrue(right.success);
		assertTrue(right.timestamp > 0);
		assertTrue(new File(path).exists());
	}

	@Test
	public void shownAdReportsStartImpressionAndReward() throws Exception
	{
		AdColonyVideoAd ad = new AdColonyVideoAd("zone-reward");
		// Showing a reward-zone ad marks it for_vc, and once reports are sent the server has seen
		// the start and impression posts, the ext tracking GET and the bank GET.
		assertTrue(ad.show());
		assertTrue(ad.for_vc);
		awaitReports();
		String served = server.served.toString();
		assertTrue(served, served.contains("POST www.tracking.example/clients/index.php?acVidStartTrack"));
		assertTrue(served, served.contains("POST www.tracking.example/clients/index.php?acVidImpressionTrack"));
		assertTrue(served, served.contains("GET www.tracking.example/ext"));
		assertTrue(served, served.contains("GET www.adserver.example/clients/bank"));
		assertTrue(logs().contains("V4VC reward granted for 1 play(s)."));
		// video_id comes from the posting's videoid, which the server builds as ad + "X" + index,
		// so adA at index 0 gives adAX0.
		assertEquals("adAX0", new PendingEntry("start", ad, ad.video_info, false).video_id);
	}

	@Test
	public void failedReportIsKeptUntilItIsSent() throws Exception
	{
		// With the server down the impression report fails and no reward is logged;
		// AdServer.start() then points the proxy at the new port, and synchronizedSubmit sends the
		// kept entry.
		server.stop();
		assertTrue(new AdColonyVideoAd("zone-reward").show());
		awaitReports();
		assertFalse(logs().contains("V4VC reward granted"));

		server = AdServer.start();
		ReportingManager.synchronizedSubmit();
		awaitReports();
		assertTrue(server.served.toString(), server.served.toString().contains("POST www.tracking.example/clients/index.php?acVidImpressionTrack"));
		assertTrue(logs().contains("V4VC reward granted for 1 play(s)."));
	}

	@Test
	public void dailyRewardCapStopsV4VC() throws Exception
	{
		// The server gives zone-reward a daily cap of 2, so the first two plays are for VC, the
		// third is not, and the play count stays at 2.
		boolean[] rewarded = new boolean[3];
		for (int i = 0; i < 3; i++)
		{
			AdColonyVideoAd ad = new AdColonyVideoAd("zone-reward");
			assertTrue(ad.show());
			rewarded[i] = ad.for_vc;
			awaitReports();
		}
		assertTrue(rewarded[0] && rewarded[1]);
		assertFalse(rewarded[2]);
		assertEquals(2, StateManager.getCurVCPlays("zone-reward"));
	}

	@Test
	public void zoneWithNoReadyVideoShowsNothing() throws Exception
	{
		// Deleting every .mp4 leaves no ready video: the default zone, a named zone and an unknown
		// zone all refuse to show, and no start is tracked.
		for (File f : new File(AdColony.adManager().data_dir).listFiles())
			if (f.getName().endsWith(".mp4"))
				assertTrue(f.delete());
		assertFalse(AdColony.isVideoAvailable());
		assertFalse(new AdColonyVideoAd().show());
		assertFalse(new AdColonyVideoAd("zone-video").show());
		assertFalse(new AdColonyVideoAd("no-such-zone").show());
		awaitReports();
		assertFalse(server.served.toString().contains("acVidStartTrack"));
	}

	@Test
	public void playlistPassesOverAVideoThatIsNotReady() throws Exception
	{
		// With adA's file gone, the zone's queue skips to adB.
		assertTrue(data("zone-video-adA.mp4").delete());
		AdColonyVideoAd ad = new AdColonyVideoAd("zone-video");
		assertTrue(ad.show());
		assertEquals("adB", ad.video_info.adID());
	}

	@Test
	public void urlSignerAppendsHmacSha1()
	{
		// RFC 2202, HMAC-SHA1 test case 2.
		assertEquals("what do ya want for nothing?&hash=effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				URLSigner.sign("what do ya want for nothing?", "Jefe"));
	}

	@Test
	public void handleResultBranches()
	{
		String bank = "http://www.adserver.example/clients/bank?zone=zone-reward";
		// ERROR fails, and a plain Success fails when the third argument is true but passes when
		// it is false; the vc_failure, client and bank replies all return true.
		assertFalse(ReportingManager.handleResult("ERROR", 1, true, false));
		assertFalse(ReportingManager.handleResult("Success", 1, true, false));
		assertTrue(ReportingManager.handleResult("Success", 1, false, false));
		assertTrue(ReportingManager.handleResult("Success{|V4VC|}vc_failure{|V4VC|}", 1, true, false));
		assertTrue(ReportingManager.handleResult("Success{|V4VC|}client{|V4VC|}", 3, true, true));
		assertTrue(ReportingManager.handleResult("Success{|V4VC|}" + bank + "{|V4VC|}", 2, true, false));
		// The idle delivers the logging queued by handleResult: vc_failure logs a failed reward,
		// client with 3 logs client-side success and 3 plays, and the bank URL's vc_success reply
		// logs VC success and 2 plays.
		shadowOf(Looper.getMainLooper()).idle();
		String logs = logs();
		assertTrue(logs.contains("V4VC reward failed."));
		assertTrue(logs.contains("Client-side VC success!."));
		assertTrue(logs.contains("V4VC reward granted for 3 play(s)."));
		assertTrue(logs.contains("VC success!."));
		assertTrue(logs.contains("V4VC reward granted for 2 play(s)."));
	}
}

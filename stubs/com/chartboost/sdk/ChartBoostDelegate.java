// Stand-in for the interstitial ad service's SDK, which is not rebuilt here: the callbacks the
// SDK gives its delegate. Each does nothing, and the should... questions answer yes, until a
// subclass overrides them.
package com.chartboost.sdk;

import android.view.View;

public class ChartBoostDelegate
{
	public boolean shouldRequestInterstitial() { return true; }

	public boolean shouldDisplayInterstitial(View interstitialView) { return true; }

	public void didDismissInterstitial(View interstitialView) {}

	public void didCloseInterstitial(View interstitialView) {}

	public void didClickInterstitial(View interstitialView) {}

	public void didFailToLoadInterstitial() {}

	public boolean shouldDisplayMoreApps(View moreAppsView) { return true; }

	public void didDismissMoreApps(View moreAppsView) {}

	public void didCloseMoreApps(View moreAppsView) {}

	public void didClickMoreApps(View moreAppsView) {}

	public void didFailToLoadMoreApps() {}
}

// Stand-in for the interstitial ad service's SDK, which is not rebuilt here. Ads load only once
// install() has seen an app id and signature; caching keeps the location, and showing a cached ad
// puts up a plain dialog whose buttons close it or click it. Cancelling the dialog dismisses it.
package com.chartboost.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class ChartBoost
{
	private static final String DEFAULT_LOCATION = "Default";
	private static final String MORE_APPS = "More Apps";
	private static ChartBoost shared;

	private Context context;
	private String appId;
	private String appSignature;
	private ChartBoostDelegate delegate = new ChartBoostDelegate();
	private boolean installed;
	private final Set<String> cached = new HashSet<String>();

	public static ChartBoost getSharedChartBoost(Context context)
	{
		if (shared == null)
			shared = new ChartBoost();
		shared.context = context;
		return shared;
	}

	public void setAppId(String appId) { this.appId = appId; }

	public void setAppSignature(String appSignature) { this.appSignature = appSignature; }

	public void setDelegate(ChartBoostDelegate delegate) { this.delegate = delegate; }

	public void install()
	{
		installed = appId != null && appId.length() > 0 && appSignature != null && appSignature.length() > 0;
	}

	public void cacheInterstitial() { cacheInterstitial(DEFAULT_LOCATION); }

	public void cacheInterstitial(String location)
	{
		if (!installed)
			delegate.didFailToLoadInterstitial();
		else if (delegate.shouldRequestInterstitial())
			cached.add(location);
	}

	public boolean hasCachedInterstitial() { return hasCachedInterstitial(DEFAULT_LOCATION); }

	public boolean hasCachedInterstitial(String location) { return cached.contains(location); }

	public void showInterstitial() { showInterstitial(DEFAULT_LOCATION); }

	public void showInterstitial(String location)
	{
		// Showing fails here unless cacheInterstitial already stored this location, and showing
		// uses that entry up. The SDK instead fetches an uncached ad and shows it.
		if (!installed || !cached.remove(location))
		{
			delegate.didFailToLoadInterstitial();
			return;
		}
		final View view = adView("Interstitial: " + location);
		if (!delegate.shouldDisplayInterstitial(view))
			return;
		show(view, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
					delegate.didClickInterstitial(view);
				else
					delegate.didCloseInterstitial(view);
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				delegate.didDismissInterstitial(view);
			}
		});
	}

	public void cacheMoreApps()
	{
		if (!installed)
			delegate.didFailToLoadMoreApps();
		else
			cached.add(MORE_APPS);
	}

	public boolean hasCachedMoreApps() { return cached.contains(MORE_APPS); }

	public void showMoreApps()
	{
		// As with interstitials, More Apps fails here when it was not cached first, rather than
		// being fetched on demand as the SDK does.
		if (!installed || !cached.remove(MORE_APPS))
		{
			delegate.didFailToLoadMoreApps();
			return;
		}
		final View view = adView(MORE_APPS);
		if (!delegate.shouldDisplayMoreApps(view))
			return;
		show(view, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
					delegate.didClickMoreApps(view);
				else
					delegate.didCloseMoreApps(view);
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				delegate.didDismissMoreApps(view);
			}
		});
	}

	private View adView(String text)
	{
		TextView view = new TextView(context);
		view.setText(text + " (" + appId + ")");
		return view;
	}

	private void show(View view, DialogInterface.OnClickListener buttons, DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton("Install", buttons)
				.setNegativeButton("Close", buttons)
				.setOnCancelListener(cancel)
				.show();
	}
}

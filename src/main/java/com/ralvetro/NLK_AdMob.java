/*
 * Shows Google Mobile Ads for the engine. Each NewAd call creates either a banner (AdView) or an
 * interstitial, stores it in adList and returns its index; the engine later passes that index to
 * FindAd and DeleteAd. Banners are added to the RelativeLayout that Init's posted runnable
 * creates. All view work is posted to main.mHandler in call order, so a banner's addView runs
 * after Init's runnable has built the layout. Each ad reports loads, failures and fullscreen
 * enter/leave through NLK_AdMobListener. Exit and DeleteAd take ads out of the list at once and
 * tear down their views later on the handler.
 */
package com.ralvetro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Google Mobile Ads for the engine: banners placed in one full-screen layout, and interstitials.
 * View work goes through main.mHandler.
 */
public class NLK_AdMob
{
	private RalveTroActivity main;
	/**
	 * Sent as the handle argument of every advertising event that NLK_AdMobListener raises.
	 */
	private long adver;
	/**
	 * Created by Init's runnable and filling the whole content area (-1 is MATCH_PARENT). It is
	 * read and cleared only inside runnables posted to main.mHandler.
	 */
	private RelativeLayout layout;
	// An ad's index is its place in this list; a deleted ad leaves its place empty (null).
	private ArrayList<Object> adList = new ArrayList<Object>();

	public NLK_AdMob(RalveTroActivity _main, long _adver)
	{
		main = _main;
		adver = _adver;
	}

	public boolean Init()
	{
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				layout = new RelativeLayout(main);
				main.addContentView(layout, new RelativeLayout.LayoutParams(-1, -1));
			}
		});
		return true;
	}

	public void Exit()
	{
		// Copies the list so the posted runnable can still destroy these ads after adList is
		// cleared. After this, the next NewAd returns index 0 again.
		final ArrayList<Object> _ads = new ArrayList<Object>(adList);
		adList.clear();
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				for (Object ad : _ads)
				{
					// Interstitials and the null gaps that DeleteAd leaves fail instanceof, so
					// only banner views are destroyed.
					if (ad instanceof AdView)
						((AdView) ad).destroy();
				}
				// A second Exit finds layout already null and skips the removal.
				if (layout != null)
				{
					((ViewGroup) layout.getParent()).removeView(layout);
					layout = null;
				}
			}
		});
	}

	public void SetVisible(final boolean v)
	{
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				for (Object ad : adList)
				{
					if (ad instanceof AdView)
						((AdView) ad).setVisibility(v ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	public int NewAd(String id, final String name, final int align, int type, int w, int h)
	{
		// An interstitial is never added to the layout. It shows itself as soon as onAdLoaded
		// fires.
		if (type == RalveTroActivity.ADBANNER_TYPE_FULLSCREEN)
		{
			final InterstitialAd interstitial = new InterstitialAd(main);
			interstitial.setAdUnitId(id);
			interstitial.setAdListener(new NLK_AdMobListener(name)
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					interstitial.show();
				}
			});
			// Added before the load is posted, so the index returned below is usable at once even
			// though loading happens later on the handler.
			adList.add(interstitial);
			main.mHandler.post(new Runnable()
			{
				public void run()
				{
					interstitial.loadAd(new AdRequest.Builder().build());
				}
			});
		}
		else
		{
			final AdView adView = new AdView(main);
			adView.setAdUnitId(id);
			// BANNER and LEADERBOARD use fixed sizes; any other type uses the given size, e.g.
			// w=300 and h=250 give a 300x250 AdSize.
			if (type == RalveTroActivity.ADBANNER_TYPE_BANNER)
				adView.setAdSize(AdSize.BANNER);
			else if (type == RalveTroActivity.ADBANNER_TYPE_LEADERBOARD)
				adView.setAdSize(AdSize.LEADERBOARD);
			else
				adView.setAdSize(new AdSize(w, h));
			adView.setAdListener(new NLK_AdMobListener(name));
			adList.add(adView);
			main.mHandler.post(new Runnable()
			{
				public void run()
				{
					// -2 is WRAP_CONTENT. align is a bit set whose flags combine, e.g.
					// ALIGN_BOTTOM|ALIGN_HCENTER places the banner bottom-centre. With no bits
					// set, RelativeLayout puts it top-left.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_LEFT) != 0) params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_TOP) != 0) params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_RIGHT) != 0) params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_BOTTOM) != 0) params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_HCENTER) != 0) params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					if ((align & RalveTroActivity.ADBANNER_ALIGN_VCENTER) != 0) params.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.addView(adView, params);
					adView.loadAd(new AdRequest.Builder().build());
				}
			});
		}
		// The ad was just appended, so its index is size-1. Indices never shift, because deletion
		// leaves a null in place instead of removing the slot.
		return adList.size() - 1;
	}

	public Object FindAd(int index)
	{
		// Out-of-range indices give null, and so does the slot of a deleted ad.
		if (index < 0 || index >= adList.size())
			return null;
		return adList.get(index);
	}

	public void DeleteAd(final Object ad)
	{
		// ad must be in adList; otherwise indexOf gives -1 and set throws
		// IndexOutOfBoundsException. The slot keeps its place, so the other ads' indices stay
		// valid.
		adList.set(adList.indexOf(ad), null);
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				if (ad instanceof AdView)
				{
					layout.removeView((AdView) ad);
					((AdView) ad).destroy();
				}
			}
		});
	}

	/**
	 * Reports to the engine as NLK_ChartBoost does.
	 */
	private class NLK_AdMobListener extends AdListener
	{
		private String name;

		NLK_AdMobListener(String _name)
		{
			name = _name;
		}

		@Override
		public void onAdLoaded()
		{
			// A successful load is sent as @I0 after the ad's name, and a failed one (below) as
			// @I1, both under ADBANNER_RECEIVED.
			main.DoEvent("advertising", "ADBANNER_RECEIVED", name + "|@I0", adver);
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			main.DoEvent("advertising", "ADBANNER_RECEIVED", name + "|@I1", adver);
		}

		@Override
		public void onAdOpened()
		{
			main.DoEvent("advertising", "ENTER_FULLSCREEN", "", adver);
		}

		@Override
		public void onAdClosed()
		{
			main.DoEvent("advertising", "LEAVE_FULLSCREEN", "", adver);
		}
	}
}

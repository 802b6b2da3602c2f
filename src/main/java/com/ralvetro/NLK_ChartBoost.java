/*
 * Drives the Chartboost SDK for one advertising object, whose handle adver comes back with every
 * "advertising" event sent through main.DoEvent. Init reads the app id and signature from that
 * object and, if both are present, posts SDK setup to main's handler. The lifecycle and action
 * methods do nothing until that posted block sets init. The delegate turns failed loads, shows and
 * closes into game events and caches a new interstitial after each dismissal.
 */
package com.ralvetro;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;

public class NLK_ChartBoost 
{
	private static RalveTroActivity main = null;	
	private static long     adver = 0;
	private static String   appID = "";
	private static String   appSignature = "";
	/**
	 * Set only inside the posted runnable, so calls between Init returning true and that runnable
	 * running are ignored.
	 */
	private static boolean  init = false;
	
	public static boolean Init(RalveTroActivity _main, long _adver) 
	{
		main = _main;
		adver = _adver;
		init = false;

		appID = main.RalveTroAdvertisingGetString(adver, "ADVERTISING_ID");
		appSignature = main.RalveTroAdvertisingGetString(adver, "ADVERTISING_KEY");
		
		// Without both credentials the SDK never starts and init stays false.
		if (appID == null || appID.length() == 0 || appSignature == null || appSignature.length() == 0)
		{
			return false;
		}
		
		main.mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				Chartboost.startWithAppId(main,
										  appID,
										  appSignature);
				Chartboost.setLoggingLevel(CBLogging.Level.ALL);
				Chartboost.setDelegate(chartBoostDelegate);
				Chartboost.onCreate(main);
				
				init = true;
			
				// Calls onStart itself, since any earlier onStart was skipped while init was
				// false.
				onStart();
			}
		});
		
		return true;
	}
	
	public static void onStart() 
	{				
		if (init)
		{
			Chartboost.onStart(main);
		}
	}
	
	public static void onStop() 
	{				
		if (init)
		{
			Chartboost.onStop(main);
		}
	}
	
	public static void onPause() 
	{
		if (init)
		{
			Chartboost.onPause(main);
		}
	}
	
	public static void onResume() 
	{
		if (init)
		{
			Chartboost.onResume(main);
		}
	}

	public static void Exit() 
	{
		if (init)
		{
			Chartboost.onDestroy(main);
		}
	}
	
	public static boolean onBackPressed() 
	{
	    // False before init; otherwise the SDK decides whether it consumed the back press.
	    return init && Chartboost.onBackPressed();
	}
	
	public static void DoAction(String paramA, String paramB) 
	{
		if (init)
		{
			// Actions match case-insensitively and both use the "Default" location; other actions
			// are ignored.
			if (paramA.equalsIgnoreCase("SHOW_INTERSTITIAL"))
			{
				Chartboost.showInterstitial("Default");
			}
			else
			if (paramA.equalsIgnoreCase("SHOW_MOREAPPS"))
			{
				Chartboost.showMoreApps("Default");
			}
		}
	}
	
	private static ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
        public boolean shouldDisplayLoadingViewForMoreApps() 
		{
			return true;
        }
		
        public boolean shouldRequestMoreApps()
        {
            return true;
        }
		
        public void didFailToLoadMoreApps() 
		{
        	
        }
		
        public void didCacheMoreApps() 
		{
        	
        }
		
        public void didDismissMoreApps() 
		{
        	
        }
		
		public boolean shouldDisplayMoreApps() 
		{
			return true;
        }
		
        public void didCloseMoreApps()
        {
        	
        }
		
        public void didClickMoreApps() 
		{
        	
        }
		
        public void didShowMoreApps()
        {
        	
        }
		
        /*
         * Interstitial Delegate Methods
         */
		
		@Override
        public boolean shouldRequestInterstitial(String location)
        {
        	return true;
        }
		
		@Override
        public boolean shouldDisplayInterstitial(String location)
        {
        	return true;
        }
		
		@Override
        public void didCacheInterstitial(String location) 
		{
        	
        }
		
        public void didFailToLoadInterstitial(String location)
        {
			// A failed load is sent as ADBANNER_RECEIVED with code 1, e.g. "Default|@I1".
			main.DoEvent("advertising", "ADBANNER_RECEIVED", location + "|@I1", adver);
        }
		
		@Override
        public void didDismissInterstitial(String location)
        {
			// Caching again after dismissal keeps an interstitial ready at that location for the
			// next show.
			Chartboost.cacheInterstitial(location);
        }
		
		@Override
        public void didCloseInterstitial(String location)
        {
			// Pairs with ENTER_FULLSCREEN from didShowInterstitial, bracketing the time the ad is
			// on screen.
			main.DoEvent("advertising", "LEAVE_FULLSCREEN", "", adver);
        }
		
		@Override
        public void didClickInterstitial(String location) 
		{
        	
		}
		
        public void didShowInterstitial(String location)
        {
			main.DoEvent("advertising", "ENTER_FULLSCREEN", "", adver);
        }
		
		
        public boolean shouldRequestInterstitialsInFirstSession()
        {
            return true;
        }
        
        public void didFailToLoadUrl(String url) 
        {
        	
        }
	};
	
}

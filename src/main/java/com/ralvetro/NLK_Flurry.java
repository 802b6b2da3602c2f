/*
 * Wraps the Flurry analytics agent in static state: Init reads the key from the activity, and
 * sessions start and end only while that key is non-empty.
 */
package com.ralvetro;

import com.flurry.android.FlurryAgent;

public class NLK_Flurry {
	private static RalveTroActivity main = null;
	private static String key = null;
	
	public static boolean Init(RalveTroActivity _main){
		main = _main;
		key = main.RalveTroGetString("", "FLURRY_KEY");
		
		if( key != null && key.length()!=0 ){
			FlurryAgent.onStartSession(main, key);
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void Exit(){
		onStop();
	}
	
	public static void onStart(){
		if( key != null && key.length()!=0 ){
			FlurryAgent.onStartSession(main, key);
		}
	}

	public static void onStop(){
		if( key != null && key.length()!=0 ){
			FlurryAgent.onEndSession(main);
		}
	}

	/**
	 * Logs the event without checking the key, unlike the session calls.
	 */
	public static void Event(String actionName){
		FlurryAgent.logEvent(actionName);
	}
	
}

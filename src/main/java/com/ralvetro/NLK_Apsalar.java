package com.ralvetro;

import com.apsalar.sdk.Apsalar;

/**
 * All state is static, so there is one session per process, shared by every caller.
 */
public class NLK_Apsalar {
	private static RalveTroActivity main = null;
	private static String key = null;
	private static String secret = null;

	/**
	 * Reads the key and secret from the engine's string table; a session starts only when both
	 * are present.
	 */
	public static boolean Init(RalveTroActivity _main){
		main = _main;
		key = main.RalveTroGetString("", "APSALAR_KEY");
		secret = main.RalveTroGetString("", "APSALAR_SECRET");

		if( isKeyed() ){
			Apsalar.startSession(main, key, secret);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Ends the session only when Init could have started one, that is, when both the key and the
	 * secret are non-empty.
	 */
	public static void Exit(){
		if( isKeyed() ){
			Apsalar.endSession();
		}
	}

	public static void Event(String actionName){
		Apsalar.event(actionName);
	}

	private static boolean isKeyed(){
		return key != null && key.length()!=0 && secret != null && secret.length()!=0;
	}
}

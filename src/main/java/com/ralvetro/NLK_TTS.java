package com.ralvetro;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NLK_TTS implements TextToSpeech.OnInitListener{
	TextToSpeech myTTS;							// tts instance
	RalveTroActivity main;						// reference to main
	long handle;								// reference to user data

	public NLK_TTS(RalveTroActivity _main, long _handle) {
		main = _main;
		handle = _handle;
		// The engine is ready only in onInit; until then speak() requests may be ignored.
		myTTS = new TextToSpeech(main, this);	// Initialize text-to-speech. This is a asynchronous operation. The OnInitListener will called when it is ready.
 	}
	
	public boolean Init(){
		// getEngines and getDefaultEngine need API level 14, so on older versions only nothing is
		// logged.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			// print all engines
			List<TextToSpeech.EngineInfo> list = myTTS.getEngines();
			for (int i=0; i < list.size(); i++){
				TextToSpeech.EngineInfo ei = list.get(i);
	    		RalveTroActivity.DebugLog("TTS Engine Name=" + ei.name + " Label=" + ei.label);
			}
			
			// print default engine
			RalveTroActivity.DebugLog("TTS Default Engine Name=" + myTTS.getDefaultEngine());
		}
		
		return true;
	}
	
	public void Exit(){
		Stop();
		if (myTTS != null) {
			// The progress listener needs API 15; older versions use the completed listener,
			// matching the choice in onInit.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
				myTTS.setOnUtteranceProgressListener( null );
			}
			else {
				myTTS.setOnUtteranceCompletedListener( null );
			}
			myTTS.shutdown();
			myTTS = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void Play(String text, String event, boolean bFlush){
		if (myTTS != null) {
			RalveTroActivity.DebugLog("Play Text:" + text + " Event:" + event + " Flush:" + String.valueOf(bFlush) );
			
			// if it is flush
			if( bFlush && event.length()==0 ){
				event = "@done@";
			}
			
			// create events bundle
			HashMap<String, String> myHashAlarm = null;
			
			// send here events
			if( event.length() == 0 ){
				// With no utterance id, no completion callback is reported for this text.
				myHashAlarm = null; // have no events
			}
			else {
				myHashAlarm = new HashMap<String, String>();
				myHashAlarm.put("utteranceId", event );
			}
			
			// queue after any pending speech
			int mode = TextToSpeech.QUEUE_ADD;
			
			// Send the text-to-speech request
			myTTS.speak(text, mode, myHashAlarm);
		}
		else {
			// With no engine, PLAY_FINISH is sent at once so callers waiting for the end do not
			// hang.
			main.DoEvent("tts", "PLAY_FINISH", "", handle);
		}
	}
	
	public void Stop(){
		if (myTTS != null) {
			myTTS.stop();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		if (myTTS != null && status == TextToSpeech.SUCCESS)
	 	{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
				int listenerResult = myTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onDone(String utteranceId) {
						RalveTroActivity.DebugLog("UtteranceProgressListener :: onDone =" + utteranceId );
						// Matching ignores case, so any event named "@done@" in any case is
						// reported as PLAY_FINISH.
						if( utteranceId.equalsIgnoreCase("@done@") ){
							main.DoEvent("tts", "PLAY_FINISH", "", handle);
						}
						else {
							main.DoEvent("tts", "PLAY_UTTERANCE", utteranceId, handle);
						}
					}
		
					@Override
					public void onError(String utteranceId) {
						RalveTroActivity.DebugLog("UtteranceProgressListener :: onError ="+utteranceId);
						// A failed final utterance still ends the play, so callers waiting for the end
						// do not hang.
						if( utteranceId.equalsIgnoreCase("@done@") ){
							main.DoEvent("tts", "PLAY_FINISH", "", handle);
						}
					}
		
					@Override
					public void onStart(String utteranceId) {
						// Called when an utterance "starts" as perceived by the caller. This will be soon before audio is played to the user.
						RalveTroActivity.DebugLog("UtteranceProgressListener :: onStart ="+utteranceId);
					}			
				});
				if (listenerResult != TextToSpeech.SUCCESS) {
				    RalveTroActivity.DebugLog("TTS failed to add utterance progress listener");
				}
			}
			else {
				int listenerResult = myTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener(){
					@Override
					public void onUtteranceCompleted(String uttId) {
				        RalveTroActivity.DebugLog("onUtteranceCompleted:"+uttId);			        
	    				if( uttId.equalsIgnoreCase("@done@") ){
	    					main.DoEvent("tts", "PLAY_FINISH", "", handle );
	    				}
	    				else {
	    					main.DoEvent("tts", "PLAY_UTTERANCE", uttId, handle );
	    				}			        
					}});
				if (listenerResult != TextToSpeech.SUCCESS) {
				    RalveTroActivity.DebugLog("TTS failed to add utterance progress listener");
				}
			}
			
			//************* INICIA IDIOMA
	        
	        Locale defLoc = Locale.getDefault();
			RalveTroActivity.DebugLog("TTS Finding language..." + defLoc.getLanguage());
			// Only the language code is matched, so the first available locale with that language
			// is picked, whatever its country.
			setLanguage(defLoc.getLanguage());
	 	}
		else if (status == TextToSpeech.ERROR)
		{
			RalveTroActivity.DebugLog("Sorry! TTS Failed");
			// After a failed start the engine is shut down, every method sees null, and Play
			// reports PLAY_FINISH at once.
			if (myTTS != null) {
				myTTS.shutdown();
			}
			myTTS = null;
		}	
	}
	
	
	/********************************
	* Funcion que selecciona el lenguaje
	* @param para que lenguage se necesita
	*/
	public Locale findLocale(String lang){
		Locale[] locales = Locale.getAvailableLocales();
		for(int index=0;index<locales.length;index++){
			try {
				Locale loc = locales[index];
				// lang must be a language code as returned by Locale.getLanguage(); a display name
				// never matches.
				if(loc.getLanguage().compareTo(lang)==0){
					
					// A locale missing data or not supported is logged and skipped, and the search
					// moves on to other countries.
					switch( myTTS.isLanguageAvailable(locales[index]) ){
					case TextToSpeech.LANG_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
						return loc;
					case TextToSpeech.LANG_MISSING_DATA:
						RalveTroActivity.DebugLog("TTS Language MISSING DATA:" + loc.getDisplayLanguage() + " (" + loc.getDisplayCountry() + ")Lang:"+loc.getLanguage());
						break;
					case TextToSpeech.LANG_NOT_SUPPORTED:
						RalveTroActivity.DebugLog("TTS Language NOT Supported:" + loc.getDisplayLanguage() + " (" + loc.getDisplayCountry() + ")Lang:"+loc.getLanguage());
						break;
					}
				}
			}
			catch(Exception e){
			}
		}
		// Null means no installed locale for that language has TTS support; setLanguage then
		// returns false.
		return null;
	}
	
	/*************************************************************
	* Modifica al idioma que el TTS va a generar
	* @param lang a seleccionar el idioma que se quiere cargar 
	*/
	public boolean setLanguage(String lang){
		boolean bOk=false;
		if( myTTS != null ){
			Locale loc = findLocale(lang);
			if( loc != null ){
				RalveTroActivity.DebugLog("TTS Language Supported:" + loc.getDisplayLanguage() + " (" + loc.getDisplayCountry() + ")Lang:"+loc.getLanguage());
				myTTS.setLanguage(loc);
				bOk=true;
			}
		}
		return bOk;
	}	
	public void setPitch(float pitch){
		if (myTTS != null) {
			myTTS.setPitch(pitch);
		}
	}
	
	public void setSpeed(float speed){
		if (myTTS != null) {
			myTTS.setSpeechRate(speed);
		}
	}
	
	public void setVariance(float variance){
	    // not implemented
	}
	
	public void setVoice(String voice){
		// not implemented
	}
	
}

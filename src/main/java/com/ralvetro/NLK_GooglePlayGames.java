/*
 * Connects the activity to Google Play Games through a GameHelper. The constructor sets up the
 * helper with this object as its sign-in listener, and Init starts a user sign-in on the
 * activity's handler. The activity's start, stop and result callbacks are passed on to the helper.
 * The leaderboard calls check for a signed-in client first and then run on the handler.
 */
package com.ralvetro;

import android.content.Intent;

import com.basegameutils.GameHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class NLK_GooglePlayGames implements GameHelper.GameHelperListener{
	GameHelper mHelper;
	RalveTroActivity main;
	
    NLK_GooglePlayGames(RalveTroActivity _main) {
    	main = _main;
    	
    	 int clientsToUse = 15;
    	 mHelper = new GameHelper(_main, clientsToUse);
		
    	 // Debug logging in the helper follows the activity's debug flag, and any non-zero value
    	 // turns it on.
    	 if( RalveTroActivity.DEBUG_MODE != 0){
    		 mHelper.enableDebugLog(true);
    	 }
    	 mHelper.setup(this);
    }
    
    public boolean Init(){
    	// Sign-in is posted to the activity's handler, and any exception from it is printed there
    	// instead of reaching the caller, so Init returns true either way.
    	main.mHandler.post(new Runnable(){
			public void run() {
				try {
					mHelper.beginUserInitiatedSignIn();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	
    	return true;
    }
    
    public void Exit(){
    	mHelper.signOut();
    }
    
    /**
     * Returns null until sign-in has succeeded, so ShowScores and PublishScore do nothing while
     * the user is not signed in.
     */
    public GoogleApiClient getApiClient(){
    	if( (mHelper != null) && mHelper.isSignedIn() ){
    		return mHelper.getApiClient();
    	}
    	else {
    		return null;
    	}
    }
    
    public void ShowScores(){
    	if( getApiClient() != null ){
	    	main.mHandler.post(new Runnable(){
				public void run() {
					main.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),1184274);
				}
			});
    	}
    }
    
    public void PublishScore(final String id, final long value){
    	if( getApiClient() != null ){
	    	main.mHandler.post(new Runnable(){
				public void run() {
					Games.Leaderboards.submitScore(getApiClient(), id, value);
				}
			});
    	}
    }
    
    public void PublishAchievement(final String id, final float value){
    	if( getApiClient() != null ){
    	}
    }
    
	@Override
	public void onSignInFailed() {
		RalveTroActivity.DebugLog("GOOGLEPLAY FAILED!!");
	}

	@Override
	public void onSignInSucceeded() {
		RalveTroActivity.DebugLog("GOOGLEPLAY OK!!");
	}
	
    public void onStart(){
    	mHelper.onStart(main);
    }
    
    public void onStop(){
    	mHelper.onStop();
    }
    
    public void onActivityResult(int request, int response, Intent data){
    	mHelper.onActivityResult(request, response, data);
    }
}

/*
 * Bridges the engine's social calls to the Facebook Android SDK's Session, Request and WebDialog
 * classes, and reports results back through main.DoEvent as "social" "SUCCESS" events. Each
 * payload has the form "@I<code>|@@<action>", where code is one of the result constants below and
 * action is LOGIN or PUBLISH. Login opens the active session and then confirms it with a /me
 * request. The dialog methods need an already open session and do nothing without one.
 * onActivityResult must be forwarded from the activity so that the session can complete the login
 * flow started by openActiveSession.
 */
package com.ralvetro;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NLK_Facebook
{
    private RalveTroActivity main;
    /**
     * Passed back unchanged with every social event.
     */
    private long handle;
    private String id;
    final int SOCIAL_SUCCESS_ERROR_UNKNOWN   = 0;
    final int SOCIAL_SUCCESS_ACTION_OK       = 1;
    final int SOCIAL_SUCCESS_ACTION_FAILED   = 2;

    public NLK_Facebook(RalveTroActivity _main, long _handle)
    {
		main = _main;
		handle = _handle;
		id = null;
	}
	
	/**
	 * Returns true without any setup; the session is opened only by Login.
	 */
	public boolean Init()
	{
		return true;
	}

	public void Exit()
	{		
	}
	
	public void SetProperty(int pid, String value)
	{		
	}
	
	String GetProperty(int pid)
	{
		return "";
	}
	
	public void Login()
    {
        // Passing true lets the SDK show its login UI. The callback fires on session state
        // changes, so a single Login can produce more than one event.
        Session.openActiveSession(main, true, new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // The exception path does not return, so the isOpened check below still runs for the
            // same callback.
            if (exception != null)
            {
                RalveTroActivity.DebugLog("NLK_Facebook exception: " + exception.getMessage());
                main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@LOGIN", handle);
            }

            if (session.isOpened())
            {
                // The login success event is sent only after the /me request yields a user. If the
                // request returns a null user, a failed login is sent.
                Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback()
                {
                    @Override
                    public void onCompleted(GraphUser user, Response response)
                    {
                        // The raw response is logged for every /me result, whether or not a user
                        // came back.
                        RalveTroActivity.DebugLog("NLK_Facebook: " + response.toString());

                        if (user != null)
                             main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_OK) + "|@@LOGIN", handle);
                        else
                             main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@LOGIN", handle);
                    }
                });
            }
        }});
    }
	
	public void Logout()
	{
		// A missing or already closed session is left as it is, and no event is sent in either
		// case.
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            // Clears the cached token as well as closing, so the next Login starts a new
            // authorisation rather than reusing it.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }
	
	/**
	 * The engine's arguments map onto feed fields: title to name, link_title to caption and
	 * link_game to link.
	 */
	public void FeedDialog(final String title, final String message, final String link_title, final String link_game, final String description, final String picture)
    {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            // The session is checked on the caller's thread, but the WebDialog is built and shown
            // inside the posted Runnable, since it is a view and has to be created on the
            // handler's thread.
            main.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Bundle params = new Bundle();
                    params.putString("name", title);
                    params.putString("caption", link_title);
                    params.putString("description", description);
                    params.putString("message", message);
                    params.putString("link", link_game); 
                    params.putString("picture", picture);

                    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(main, Session.getActiveSession(),params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                    {
                        public void onComplete(Bundle values, FacebookException error)
                        {
                            if (error == null)
                            {
                                // A dialog that completes without post_id means nothing was
                                // posted, and it is reported as FAILED.
                                final String postId = values.getString("post_id");

                                if (postId != null)
                                {
                                    main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_OK) + "|@@PUBLISH", handle);
                                }
                                else
                                {
                                    main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                                }
                            }
                            else if (error instanceof FacebookOperationCanceledException)
                            {
                                // Cancellation and any other error both send FAILED, so the engine
                                // cannot tell them apart.
                                main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                            }
                            else
                            {
                                main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                            }
                        }
                    }).build();
                                        
                    feedDialog.show();                    
                }
            });
        }
    }

    /**
     * toFriend goes into the dialog's "to" field, so the request targets those recipients.
     */
    public void RequestDialog(final String title, final String message, final String toFriend)
    {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            // As in FeedDialog, building and showing the dialog happens on the handler's thread.
            main.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Bundle params = new Bundle();
                    params.putString("title", title);
                    params.putString("message", message);
                    params.putString("to", toFriend);                    

                    WebDialog requestDialog = (new WebDialog.RequestsDialogBuilder(main, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                    {
                        public void onComplete(Bundle values, FacebookException error)
                        {
                            if (error == null)
                            {
                                // The requests dialog returns the request id as "request", and
                                // it is reported under the @@PUBLISH action. It is not reported
                                // as a separate request action.
                                final String postId = values.getString("request");

                                if (postId != null)
                                {
                                    main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_OK) + "|@@PUBLISH", handle);
                                }
                                else
                                {
                                    main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                                }
                            }
                            else if (error instanceof FacebookOperationCanceledException)
                            {
                                main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                            }
                            else
                            {
                                main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(SOCIAL_SUCCESS_ACTION_FAILED) + "|@@PUBLISH", handle);
                            }
                        }
                    }).build();

                    requestDialog.show();
                }
            });
        }
    }
    
    public void FollowDialog(final String toFriend)
    {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            main.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {

                }
            });
        }
    }    	

	public boolean IsLogged()
	{
		// Stays false when there is no active session at all.
		boolean result = false;
		if(Session.getActiveSession() != null)
		{
			result = Session.getActiveSession().isOpened();
		}
		
		return result;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Without an active session the result is dropped and nothing is reported.
		if(Session.getActiveSession() != null)
		{
			// The session needs this result to finish the login that openActiveSession started in
			// the activity.
			Session.getActiveSession().onActivityResult(main, requestCode, resultCode, data);
		}
	}

    /**
     * Logs, for each certificate the app package is signed with, the Base64 of its SHA-1 digest,
     * the key hash form used when registering an Android app with Facebook.
     */
    public void GenerateKeyTool()
    {
        // Every failure, including the two checked cases, is only logged; nothing is returned or
        // sent to the engine.
        try
        {
            PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(),PackageManager.GET_SIGNATURES);
            for(Signature signature:info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing line break, which ends up inside the logged text.
                String something = new String(Base64.encode(md.digest(),Base64.DEFAULT));
                RalveTroActivity.DebugLog("NLK_Facebook - HasKey:" + something);
                // This line hex-formats the bytes of the Base64 text, not the raw digest,
                // zero-padded to at least 40 digits.
                RalveTroActivity.DebugLog("NLK_Facebook - HasKey:" + String.format("%040x",new BigInteger(something.getBytes())));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            RalveTroActivity.DebugLog("NLK_Facebook - HasKey Error:" + e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            RalveTroActivity.DebugLog("NLK_Facebook - HasKey Error:" + e.toString());
        }
        catch (Exception e)
        {
            RalveTroActivity.DebugLog("NLK_Facebook - HasKey Error:" + e.toString());
        }
    }
}

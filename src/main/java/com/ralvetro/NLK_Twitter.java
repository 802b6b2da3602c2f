/*
 * Signs the user in to Twitter with twitter4j's OAuth flow and posts tweets, reporting each
 * outcome to the engine as a social SUCCESS event. Init builds the client and, when the registry
 * holds a saved token and secret, restores the access token so IsLogged is already true. Login
 * fetches a request token on a worker thread and shows the authorisation page in a WebView through
 * main.mHandler. The WebView's callback hands the verifier to GetAccessToken, which trades it for
 * an access token and saves that to the registry. Network calls run on new threads, so Report is
 * called from those threads.
 */
package com.ralvetro;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter through twitter4j (OAuth 1.0a). The consumer key and secret come from
 * twitter4j.properties; the access token is kept in the registry.
 */
public class NLK_Twitter
{
	/**
	 * Given to the request token as its callback. The WebViewClient watches for URLs starting with
	 * this value to finish the login.
	 */
	final static String CALLBACK_URL = "ralvetro-twitter://callback";
	final static String KEY_TOKEN = "TWITTER_ACCESS_TOKEN";
	final static String KEY_SECRET = "TWITTER_ACCESS_TOKEN_SECRET";
	// The codes of NLK_Facebook, sent to the engine inside the event string
	final int SOCIAL_SUCCESS_ACTION_OK       = 1;
	final int SOCIAL_SUCCESS_ACTION_FAILED   = 2;

	private RalveTroActivity main;
	/**
	 * Passed as the handle of every social event that Report sends.
	 */
	private long handle;
	private Twitter twitter;
	/**
	 * Written by Login's worker thread and read by GetAccessToken. A second Login before the
	 * callback replaces it.
	 */
	private RequestToken requestToken;
	private AccessToken accessToken;
	private WebView webview;

	public NLK_Twitter(RalveTroActivity _main, long _handle)
	{
		main = _main;
		handle = _handle;
	}

	public boolean Init()
	{
		twitter = new TwitterFactory().getInstance();
		String _token = main.Registry_GetKey(KEY_TOKEN);
		String _secret = main.Registry_GetKey(KEY_SECRET);
		// A missing registry key reads as "" (the registry test shows this), so on a first run
		// accessToken stays null and IsLogged is false.
		if (_token.length() != 0 && _secret.length() != 0)
		{
			accessToken = new AccessToken(_token, _secret);
			twitter.setOAuthAccessToken(accessToken);
		}
		return true;
	}

	public void Exit()
	{
		twitter = null;
	}

	/**
	 * Gets a request token off the UI thread and shows the authorisation page in a WebView; the
	 * WebViewClient catches the callback URL and finishes the login.
	 */
	public void Login()
	{
		// A token restored by Init or a previous login reports success at once, with no network
		// call.
		if (IsLogged())
		{
			Report(SOCIAL_SUCCESS_ACTION_OK, "LOGIN");
			return;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Blocking network request, which is why it runs on its own thread.
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					final String _url = requestToken.getAuthorizationURL();
					// The WebView has to be built on the handler's thread, so ShowWeb is posted
					// rather than called here.
					main.mHandler.post(new Runnable()
					{
						public void run()
						{
							ShowWeb(_url);
						}
					});
				}
				catch (Exception e)
				{
					RalveTroActivity.DebugLog("NLK_Twitter Login: " + e.getMessage());
					Report(SOCIAL_SUCCESS_ACTION_FAILED, "LOGIN");
				}
			}
		}).start();
	}

	private void ShowWeb(String url)
	{
		webview = new WebView(main);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Pages of the authorisation flow load normally; only the callback URL is
				// intercepted, and the WebView is removed once it is seen.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				((ViewGroup) webview.getParent()).removeView(webview);
				webview = null;
				// If the callback carries no oauth_verifier, getQueryParameter returns null, which
				// GetAccessToken reports as a failed login.
				final String _verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// Exchanging the verifier is another network call, so it leaves the UI thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						GetAccessToken(_verifier);
					}
				}).start();
				return true;
			}
		});
		main.addContentView(webview, new RelativeLayout.LayoutParams(-1, -1));
		webview.loadUrl(url);
	}

	private void GetAccessToken(String verifier)
	{
		try
		{
			if (verifier == null)
				throw new IllegalStateException("authorisation denied");
			accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
			// Saving both parts lets the next Init restore the login without showing the page
			// again.
			main.Registry_SetKey(KEY_TOKEN, accessToken.getToken());
			main.Registry_SetKey(KEY_SECRET, accessToken.getTokenSecret());
			Report(SOCIAL_SUCCESS_ACTION_OK, "LOGIN");
		}
		catch (Exception e)
		{
			RalveTroActivity.DebugLog("NLK_Twitter AccessToken: " + e.getMessage());
			Report(SOCIAL_SUCCESS_ACTION_FAILED, "LOGIN");
		}
	}

	public void Logout()
	{
		// Clearing both memory and registry makes the next Init start logged out.
		accessToken = null;
		twitter.setOAuthAccessToken(null);
		main.Registry_DeleteKey(KEY_TOKEN);
		main.Registry_DeleteKey(KEY_SECRET);
	}

	public boolean IsLogged()
	{
		return accessToken != null;
	}

	public void SendTweet(final String text)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Each SendTweet starts its own thread, so tweets sent in quick succession can
					// complete and report in any order.
					twitter.updateStatus(text);
					Report(SOCIAL_SUCCESS_ACTION_OK, "PUBLISH");
				}
				catch (Exception e)
				{
					RalveTroActivity.DebugLog("NLK_Twitter SendTweet: " + e.getMessage());
					Report(SOCIAL_SUCCESS_ACTION_FAILED, "PUBLISH");
				}
			}
		}).start();
	}

	private void Report(int code, String action)
	{
		// Params read "@I<code>|@@<action>", e.g. "@I1|@@PUBLISH" after a tweet is posted.
		main.DoEvent("social", "SUCCESS", "@I" + String.valueOf(code) + "|@@" + action, handle);
	}
}

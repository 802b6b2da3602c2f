/*
 * Checks each service bridge the engine calls on the activity. These are HTTP queries against a
 * local HttpServer, in-app billing with and without a bound store, Google Play scores, AdMob
 * banners and fullscreen ads, Chartboost, Flurry and Apsalar analytics, Facebook, and Twitter
 * sign-in through a WebView. Each test starts the activity through the base class and calls the
 * bridge methods directly. It then compares the queued events, the Robolectric log lines of each
 * service, or what a local server received. Service keys are given as ralvetro.* system
 * properties, which the base class clears after each test.
 */
package com.ralvetro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Request;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.ralvetro.stubs.TwitterStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ServicesTest extends EngineTestBase {
    @Test
    public void httpGetStreamsTheBodyMissingAnswersNullPostSendsBodyAndHeaders() throws Exception {
        List<String> posted = new ArrayList<>();
        // Loopback address and port 0, so the server takes a free port that is read back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "level data 0123456789".getBytes();
            // /missing gets a 404 with the same body; every other path gets 200.
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            // For POSTs, records the X-Game and Content-Type headers and the body, so the test can
            // check what Internet_StartQuery sent.
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(exchange.getRequestHeaders().getFirst("X-Game") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + new String(exchange.getRequestBody().readAllBytes()));
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // An empty header string and a null body make a plain GET.
            RalveTroActivity.MyInputStream in = activity.Internet_StartQuery(base + "/level", "", null);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buffer = new byte[4];
            // Reads four bytes at a time until Internet_NextQuery returns 0; the 21-byte body
            // comes as five full chunks and one 1-byte chunk.
            for (int n; (n = activity.Internet_NextQuery(in, buffer, 4)) != 0; ) {
                got.write(buffer, 0, n);
            }
            activity.Internet_EndQuery(in);
            assertEquals("level data 0123456789", got.toString());
            // A 404 answer gives null instead of a stream.
            assertNull(activity.Internet_StartQuery(base + "/missing", "", null));
            // Headers are "name:value" pairs separated by "|", and the non-null body turns the
            // request into a POST that the server records once.
            activity.Internet_EndQuery(activity.Internet_StartQuery(base + "/score", "X-Game:ralvetro|Content-Type:application/json", "{\"score\":5}"));
            assertEquals(asList("ralvetro application/json {\"score\":5}"), posted);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void purchaseWithNoStoreReportsUnpaid() {
        start();
        // With no billing service bound, Billing_Init(3) fails. A purchase is still accepted and
        // queues PURCHASEITEM with @I4, and the item stays unpurchased.
        assertFalse(activity.Billing_Init(3));
        assertTrue(activity.Billing_PurchaseItem("gems"));
        assertEquals(asList("shop PURCHASEITEM gems|@I4 3"), events());
        assertFalse(activity.Billing_IsItemPurchased("gems"));
    }

    @Test
    public void storeFillsItemInfoInOrderAndAPaidResultMarksThePurchase() {
        // In-process store: billing is supported, "owned" is already bought, a details entry at
        // price 0.99 is built for each requested sku, and no buy intent is given.
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(asList("owned")));
                return owned;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":\"" + sku + "\",\"price\":\"0.99\",\"title\":\"T\",\"description\":\"D\",\"type\":\"inapp\"}");
                }
                Bundle answer = new Bundle();
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 0;
            }
        };
        // Robolectric hands this stub to a bindService for the Play Store billing intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        start();
        assertTrue(activity.Billing_Init(3));
        assertTrue(activity.Billing_IsItemPurchased("owned"));
        // Requesting info for gems queues REQUESTITEMINFO with @I0 and readies one item info; a
        // second Billing_GetItemInfo then returns null, so each info is taken once.
        assertTrue(activity.Billing_RequestItemInfo("gems"));
        assertTrue(activity.Billing_IsItemInfoReady());
        NLK_Billing.BillingItemInfo info = activity.Billing_GetItemInfo();
        assertEquals("gems 0.99", info.sku + " " + info.price);
        assertNull(activity.Billing_GetItemInfo());
        assertFalse(activity.Billing_IsItemPurchased("gems"));
        // A result for request code 1001 with RESPONSE_CODE 0 and purchase data for gems marks
        // gems as bought and queues PURCHASEITEM gems|@I0.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"1\",\"packageName\":\"p\",\"productId\":\"gems\",\"purchaseTime\":\"0\",\"developerPayLoad\":\"\",\"purchaseToken\":\"t\"}"));
        assertTrue(activity.Billing_IsItemPurchased("gems"));
        assertEquals(asList("shop REQUESTITEMINFO @I0 3", "shop PURCHASEITEM gems|@I0 3"), events());
    }

    private static List<String> logs(String tag) {
        // Messages Robolectric captured for one log tag, in order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void googlePlayPublishesAndShowsScoresOnlyWhenSignedIn() {
        start();
        // Before GooglePlay_Init, publishing still returns true, but ShowScores starts no activity
        // and no score is logged; after init only the 1300 score is submitted.
        assertTrue(activity.GooglePlay_PublishScore("board", 1200));
        activity.GooglePlay_ShowScores();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.GooglePlay_Init());
        idle();
        activity.GooglePlay_PublishScore("board", 1300);
        assertTrue(activity.GooglePlay_ShowScores());
        idle();
        assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(asList("submitScore board 1300"), logs("Games"));
    }

    @Test
    public void adMobPlacesAndReportsBannersShowsInterstitialsAndDeletes() {
        start();
        // Events from this AdMob instance carry handle 7.
        NLK_AdMob admob = activity.AdMob_New(7);
        assertTrue(activity.AdMob_Init(admob));
        // AdMob_NewAd returns the ad's index: 0 for the banner and 1 for the fullscreen ad.
        assertEquals(0, activity.AdMob_NewAd(admob, "unit-1", "banner", RalveTroActivity.ADBANNER_ALIGN_BOTTOM | RalveTroActivity.ADBANNER_ALIGN_HCENTER,
                RalveTroActivity.ADBANNER_TYPE_BANNER, 0, 0));
        assertEquals(1, activity.AdMob_NewAd(admob, "unit-2", "full", 0, RalveTroActivity.ADBANNER_TYPE_FULLSCREEN, 0, 0));
        idle();
        AdView banner = (AdView) admob.FindAd(0);
        // The bottom and horizontal-centre flags become RelativeLayout rules, and no top rule is
        // set.
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        // Both ads report ADBANNER_RECEIVED with their names; the fullscreen one also enters and
        // leaves fullscreen, in events with empty params.
        assertEquals(asList("advertising ADBANNER_RECEIVED banner|@I0 7", "advertising ADBANNER_RECEIVED full|@I0 7",
                "advertising ENTER_FULLSCREEN  7", "advertising LEAVE_FULLSCREEN  7"), events());
        activity.AdMob_SetVisible(admob, false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        // Deleting index 0 detaches the banner from its parent, and FindAd(0) then gives null.
        activity.AdMob_DeleteAd(admob, 0);
        idle();
        assertNull(banner.getParent());
        assertNull(admob.FindAd(0));
    }

    @Test
    public void chartboostNeedsItsIdAndBackClosesTheInterstitial() {
        start();
        // Init fails until ralvetro.ADVERTISING_ID and ADVERTISING_KEY are both set; the same call
        // then succeeds.
        assertFalse(activity.ChartBoost_Init(5));
        set("ralvetro.ADVERTISING_ID", "app-id");
        set("ralvetro.ADVERTISING_KEY", "app-signature");
        assertTrue(activity.ChartBoost_Init(5));
        idle();
        activity.ChartBoost_DoAction("SHOW_INTERSTITIAL", "");
        // Back while the interstitial shows queues LEAVE_FULLSCREEN and leaves the activity
        // running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(asList("advertising ENTER_FULLSCREEN  5", "advertising LEAVE_FULLSCREEN  5"), events());
        controller.pause().resume();
        // Chartboost logs its start with the id, then the pause and resume from the lifecycle.
        assertEquals(asList("start app-id", "pause", "resume"), logs("Chartboost"));
    }

    @Test
    public void analyticsStartOnlyWithTheirKeysAndGetStatActions() throws Exception {
        start();
        // Flurry needs only FLURRY_KEY, while Apsalar fails until APSALAR_SECRET is set along with
        // APSALAR_KEY.
        assertFalse(activity.Flurry_Init());
        set("ralvetro.FLURRY_KEY", "flurry-key");
        set("ralvetro.APSALAR_KEY", "apsalar-key");
        assertFalse(activity.Apsalar_Init());
        set("ralvetro.APSALAR_SECRET", "apsalar-secret");
        assertTrue(activity.Flurry_Init());
        assertTrue(activity.Apsalar_Init());
        // Reached through call() by reflection; the action is logged as an event by both analytics
        // services.
        call("System_RegisterStatAction", "LEVEL_UP");
        assertEquals(asList("session start flurry-key", "event LEVEL_UP"), logs("FlurryAgent"));
        assertEquals(asList("session start apsalar-key", "event LEVEL_UP"), logs("Apsalar"));
    }

    @Test
    public void facebookLogsInPublishesSendsRequestsAndLogsOut() {
        start();
        NLK_Facebook facebook = activity.Facebook_New(5);
        assertTrue(activity.Facebook_Init(facebook));
        activity.Facebook_Login(facebook);
        assertTrue(activity.Facebook_IsLogged(facebook));
        activity.Facebook_Publish(facebook, "Title", "Message", "Link", "http://127.0.0.1/game", "Description", "http://127.0.0.1/p.png");
        activity.Facebook_Cheers(facebook, "Title", "Come and play");
        idle();
        // Login and both publishing calls report SUCCESS with @I1, and Cheers is reported as
        // PUBLISH.
        assertEquals(asList("social SUCCESS @I1|@@LOGIN 5", "social SUCCESS @I1|@@PUBLISH 5", "social SUCCESS @I1|@@PUBLISH 5"), events());
        activity.Facebook_Logout(facebook);
        assertFalse(activity.Facebook_IsLogged(facebook));
        // Request.failing is static, so it is reset in finally; a login made while it is on
        // reports @I2.
        Request.failing = true;
        try {
            activity.Facebook_Login(facebook);
        } finally {
            Request.failing = false;
        }
        assertEquals("social SUCCESS @I2|@@LOGIN 5", events().get(3));
    }

    @Test
    public void twitterLogsInThroughItsWebViewTweetsAndLogsOut() throws Exception {
        // The finally block clears every twitter4j.* system property, including those that
        // pointTwitter4jHere leaves behind.
        TwitterStandIn service = new TwitterStandIn();
        service.pointTwitter4jHere();
        try {
            start();
            NLK_Twitter twitter = activity.Twitter_New(6);
            assertTrue(activity.Twitter_Init(twitter));
            activity.Twitter_Login(twitter);
            waitFor(() -> !webViews().isEmpty());
            WebView page = webViews().get(0);
            // Fetches the authorise URL the WebView loaded without following redirects, then gives
            // its Location header to the WebViewClient, which must take that URL over.
            HttpURLConnection authorise = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
            authorise.setInstanceFollowRedirects(false);
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorise.getHeaderField("Location")));
            waitForEvent("social SUCCESS @I1|@@LOGIN 6");
            // Finishing the login removes the WebView from the window.
            assertTrue(webViews().isEmpty());
            assertTrue(activity.Twitter_IsLogged(twitter));
            activity.Twitter_Publish(twitter, "New record", "http://127.0.0.1/game", "");
            waitForEvent("social SUCCESS @I1|@@PUBLISH 6");
            assertTrue(engine().contains("Twitter stand-in: status New record http://127.0.0.1/game"));
            activity.Twitter_Logout(twitter);
            assertFalse(activity.Twitter_IsLogged(twitter));
            // After logout the stored token key reads as an empty string.
            assertEquals("", activity.Registry_GetKey(NLK_Twitter.KEY_TOKEN));
        } finally {
            service.stop();
            System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("twitter4j.")).forEach(System::clearProperty);
        }
    }
}

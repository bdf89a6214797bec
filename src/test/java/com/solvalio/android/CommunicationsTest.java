/*
 * Robolectric tests for the SDK's in-app communication formats: web campaigns, promo tabs and
 * fragments, the ad ball, the banner and the strip, plus the country and city filter rules. Each
 * test uses a fresh HostActivity set as the SDK's current activity, after setUp waits for the
 * stored advertising id. The SDK keeps its views, scheme and location in static fields, so
 * tearDown clears them for the next test. Answers arrive asynchronously, so tests poll with await,
 * which idles the main looper between checks. Clicks the SDK reports are read back from the stub
 * service's CommunicationsOperations area.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.sdkservice.CommunicationsOperations;
import stubs.sdkservice.SdkService;
import unnamed.PromoBanner;
import unnamed.UrlSchemeHandler;

@RunWith(RobolectricTestRunner.class)
public class CommunicationsTest {

    static final String WELCOME = "data:text/html,<h1>Welcome to Party Tonight</h1>"
            + "<a href='ptn://tickets'>Get tickets</a>";

    /**
     * Receives the promo-fragment and banner callbacks. Each field stays null until its callback
     * arrives, and the tests poll for that null to change.
     */
    public static class HostActivity extends Activity
            implements eMMaPromoFragmentInterface, eMMaBannerInterface {
        /**
         * Boxed types, so null can mean "not told yet" apart from a false or zero answer.
         */
        String tabUrl, tabTitle;
        Integer tabIndex;
        Boolean bannerShown;

        /**
         * Only the URL, title and index are recorded; the icon URL is not asserted anywhere.
         */
        public void onAddeMMaTab(String url, String title, String iconUrl, Integer index) {
            tabUrl = url;
            tabTitle = title;
            tabIndex = index;
        }

        /**
         * A second check's answer overwrites the first, so the banner test nulls this field before
         * checking again.
         */
        public void onBannerShow(boolean shown) {
            bannerShown = shown;
        }
    }

    private SdkService service;
    private HostActivity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        // The stub web service is one shared instance, so its recorded calls and clicks carry over
        // between tests.
        service = SdkService.shared();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The SDK reads this static field to find the activity it adds its views to.
        eMMaBaseSDK.currentActivity = activity;
        // The session BaseApplication started stores the advertising id the requests need.
        await(new Callable<Boolean>() {
            // Any empty value, including a missing key read through the "" default, counts as not
            // stored yet.
            public Boolean call() {
                return !activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE)
                        .getString("eMMa_GoogleAID", "").isEmpty();
            }
        });
    }

    @After
    public void tearDown() {
        // Every overlay is closed so the next test's child counts and awaited views start from an
        // empty content view.
        eMMaBaseSDK.closeWebview();
        eMMaBaseSDK.closeAdBall();
        eMMaBaseSDK.closeBanner();
        eMMaBaseSDK.setUrlSchemeForWebView();
        // country and city are static inputs to the campaign filters, so a value left here would
        // change which campaigns later tests see.
        eMMaBaseSDK.country = null;
        eMMaBaseSDK.city = null;
    }

    /**
     * Checks for the campaign of the label, then for the default one, and tells whether the first
     * showed: answers are handled in the order the checks were sent.
     */
    private boolean shows(String label) throws Exception {
        // Closing first means the web view awaited below, and the child count baseline, belong
        // only to this call.
        eMMaBaseSDK.closeWebview();
        int before = content.getChildCount();
        // The labelled check is sent first. The unlabelled default check follows as a marker: its
        // campaign loads WELCOME, and because answers are handled in order, the labelled check is
        // handled by the time that shows.
        eMMaBaseSDK.checkForWebview(activity, label);
        eMMaBaseSDK.checkForWebview(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                WebView view = eMMaBaseSDK.getWebView();
                return view != null && WELCOME.equals(shadowOf(view).getLastLoadedUrl());
            }
        });
        // Two more children in content than before is read as the labelled campaign having shown;
        // any other difference means it did not.
        return content.getChildCount() - before == 2;
    }

    /**
     * Returns the first click the SDK reported to the stub, so each test that calls it expects a
     * single click.
     */
    private CommunicationsOperations.Click awaitClick() throws Exception {
        final CommunicationsOperations area = service.area(CommunicationsOperations.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !area.clicks().isEmpty();
            }
        });
        return area.clicks().get(0);
    }

    @Test
    public void webCampaignShowsOverContentAndItsCloseButtonRemovesIt() throws Exception {
        // Label "once" is a campaign the stub allows to show one time, as the end of this test
        // checks.
        assertTrue(shows("once"));
        ViewGroup container = eMMaBaseSDK.getWebViewContainer();
        assertEquals(content, container.getParent());
        // Hidden until its page is in.
        assertEquals(View.INVISIBLE, container.getVisibility());
        WebView view = eMMaBaseSDK.getWebView();
        // The client's onPageFinished is called directly to stand in for the page finishing, which
        // is what makes the container visible.
        shadowOf(view).getWebViewClient().onPageFinished(view, WELCOME);
        assertEquals(View.VISIBLE, container.getVisibility());

        // The container's second child is taken as its close button. Clicking it hides the
        // container, empties it and drops the SDK's web view reference.
        container.getChildAt(1).performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertNull(eMMaBaseSDK.getWebView());
        // times 1: the campaign is not shown again.
        assertFalse(shows("once"));
    }

    @Test
    public void schemeLinkOpensByIntentAndClosesTheWebView() throws Exception {
        // With "ptn" registered as the scheme, links with that scheme are meant to leave the web
        // view for an intent.
        eMMaBaseSDK.setUrlSchemeForWebView("ptn");
        // The return value is ignored; the call only serves to get a loaded web view.
        shows("welcome");
        WebView view = eMMaBaseSDK.getWebView();
        // The web view is marked as touched, as a user tap would mark it, before the link is
        // followed.
        eMMaWebView.setTouched(true);
        // True means the web view itself does not load the link. The SDK instead starts an
        // ACTION_VIEW intent from the activity and closes the web view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ptn://tickets"));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("ptn://tickets", opened.getDataString());
        assertNull(eMMaBaseSDK.getWebView());
        CommunicationsOperations.Click click = awaitClick();
        // "1" and "101" are the communication and campaign ids the stub gives this campaign.
        assertEquals("1", click.communicationId);
        assertEquals("101", click.campaignId);
    }

    @Test
    public void promoTabIsAddedWithTheTabWebView() throws Exception {
        // A TabHost needs children with the ids android.R.id.tabs and android.R.id.tabcontent
        // before its tabs can be set up, so the layout is built by hand.
        final TabHost tabHost = new TabHost(activity);
        LinearLayout layout = new LinearLayout(activity);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout tabContent = new FrameLayout(activity);
        tabContent.setId(android.R.id.tabcontent);
        layout.addView(tabs);
        layout.addView(tabContent);
        tabHost.addView(layout);

        eMMaBaseSDK.checkForPromoOnTabHost(activity, tabHost);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The SDK adds the promo as a tab spec tagged TAG_PROMO_EMMA; polling for that tag
                // waits for the answer.
                return shadowOf(tabHost).getSpecByTag("TAG_PROMO_EMMA") != null;
            }
        });
        // The tab's content is an intent for eMMaTabWebView that carries the page URL and the
        // promo id as extras.
        Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag("TAG_PROMO_EMMA"))
                .getContentAsIntent();
        assertEquals(eMMaTabWebView.class.getName(), intent.getComponent().getClassName());
        String url = "data:text/html,<h1>This week's parties</h1>";
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals("201", intent.getStringExtra("promoId"));

        // Starting that activity with the intent shows that it loads the URL into the WebView it
        // places first in its layout.
        Activity tab = Robolectric.buildActivity(eMMaTabWebView.class, intent).setup().get();
        LinearLayout tabLayout = (LinearLayout) ((ViewGroup) tab.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals(url, shadowOf((WebView) tabLayout.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void fragmentHostIsToldToAddThePromoTab() throws Exception {
        // A fragment host gets no tab added. The SDK calls onAddeMMaTab with the URL, title and
        // index, and sets the static promo id used by eMMaFragmentWebView.
        eMMaBaseSDK.checkForPromoFragment(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.tabUrl != null;
            }
        });
        assertEquals("data:text/html,<h1>This week's parties</h1>", activity.tabUrl);
        assertEquals("Promo", activity.tabTitle);
        assertEquals(Integer.valueOf(1), activity.tabIndex);
        assertEquals("201", eMMaFragmentWebView.promoId);
    }

    @Test
    public void adBallAppearsAndATapOpensIt() throws Exception {
        eMMaBaseSDK.checkForAdBall(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The ball is awaited as the last child of content once it is visible, since it
                // may be added before it is shown.
                View ball = content.getChildAt(content.getChildCount() - 1);
                return ball instanceof eMMaAdBall && ball.getVisibility() == View.VISIBLE;
            }
        });
        eMMaAdBall ball = (eMMaAdBall) content.getChildAt(content.getChildCount() - 1);
        ImageView image = eMMaAdBall.getBallView(ball);
        // A drawable on the ball's image means its picture was set.
        assertNotNull(image.getDrawable());
        // A DOWN and an UP at the same point and time, with no move in between, make a plain tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        // The tap opens the ball: its first child becomes visible and the SDK reports a click,
        // with ids "4" and "301" from the stub.
        assertTrue(eMMaAdBall.isOpen(ball));
        assertEquals(View.VISIBLE, ball.getChildAt(0).getVisibility());
        CommunicationsOperations.Click click = awaitClick();
        assertEquals("4", click.communicationId);
        assertEquals("301", click.campaignId);
    }

    @Test
    public void bannerShowsAndTheListenerIsToldWhetherThereIsOne() throws Exception {
        // The activity is passed twice: once as the host and once as the listener told whether a
        // banner shows.
        eMMaBaseSDK.checkForBanner(activity, activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.bannerShown != null;
            }
        });
        assertTrue(activity.bannerShown);
        // The banner is added as the last child of content.
        PromoBanner banner = (PromoBanner) content.getChildAt(content.getChildCount() - 1);
        // Idling runs the banner's posted work; its first child is visible only after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());

        // Its one show is used up: the next check adds no banner and does not report one, so
        // the false comes from the unknown label's check, answered after it.
        activity.bannerShown = null;
        eMMaBaseSDK.checkForBanner(activity, activity);
        // Sent after the plain check, so its answer, for a label the stub does not know, is
        // handled last and sets bannerShown to false.
        eMMaBaseSDK.checkForBanner(activity, "no-such-banner", activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.bannerShown != null;
            }
        });
        assertFalse(activity.bannerShown);
        // No child of content is a PromoBanner after the two checks, including the banner shown
        // before.
        for (int i = 0; i < content.getChildCount(); i++) {
            assertFalse(content.getChildAt(i) instanceof PromoBanner);
        }
    }

    @Test
    public void stripShowsItsTextAndIsHiddenAfterItsTime() throws Exception {
        // The strip goes into the window's decor view, not into content, so it is looked for
        // there.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The padding is kept so its growth while the strip shows, and its return afterwards, can
        // be checked.
        final int padding = content.getPaddingTop();
        eMMaBaseSDK.checkForStrip(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return decor.getChildAt(decor.getChildCount() - 1)
                        instanceof eMMaStripManager.ScrollTextView;
            }
        });
        eMMaStripManager.ScrollTextView strip =
                (eMMaStripManager.ScrollTextView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("Tonight: free entry before midnight", strip.getText().toString());
        // Content gets more top padding while the strip shows, making room for it.
        assertTrue(content.getPaddingTop() > padding);
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Masking the flags with FLAG_FULLSCREEN isolates that one bit; the window is full screen
        // while the strip shows.
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);

        // Advancing the main looper's clock five seconds runs the strip's hide task. Afterwards
        // the strip has no parent, the padding is back and the flag is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(strip.getParent());
        assertEquals(padding, content.getPaddingTop());
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void campaignFiltersFollowProcessResponseRules() throws Exception {
        // "spain" is limited to the country Spain and "outside-spain" has AND false. Switching the
        // country from Spain to France swaps which one shows; Madrid and Bilbao do the same for
        // the city labels.
        eMMaBaseSDK.country = "Spain";
        assertTrue(shows("spain"));
        // With AND false the lists are exclusions, the city's too.
        assertFalse(shows("outside-spain"));
        eMMaBaseSDK.country = "France";
        assertFalse(shows("spain"));
        assertTrue(shows("outside-spain"));
        eMMaBaseSDK.city = "Madrid";
        assertTrue(shows("madrid"));
        assertFalse(shows("outside-madrid"));
        eMMaBaseSDK.city = "Bilbao";
        assertFalse(shows("madrid"));
        assertTrue(shows("outside-madrid"));
    }

    @Test
    public void checkFilterInfoAppliesAndToEveryFilter() throws Exception {
        eMMaBaseSDK.country = "Spain";
        eMMaBaseSDK.city = "Madrid";
        // With no filter object, a campaign passes.
        assertTrue(eMMaBaseSDK.checkFilterInfo(null));
        assertTrue(eMMaBaseSDK.checkFilterInfo(new JSONObject("{COUNTRY:{NAME:Spain}}")));
        // AND false turns a match into a rejection: Spain is the current country, so a filter
        // naming Spain fails. Naming France, which does not match, passes.
        assertFalse(eMMaBaseSDK.checkFilterInfo(new JSONObject("{AND:false,COUNTRY:{NAME:Spain}}")));
        assertTrue(eMMaBaseSDK.checkFilterInfo(new JSONObject("{AND:false,COUNTRY:{NAME:France}}")));
        // With country Spain and city Madrid already set, a city filter naming Madrid passes.
        assertTrue(eMMaBaseSDK.checkFilterInfo(new JSONObject("{CITY:{NAME:Madrid}}")));
        // AND false inverts every filter, the city's too.
        assertFalse(eMMaBaseSDK.checkFilterInfo(new JSONObject("{AND:false,CITY:{NAME:Madrid}}")));
    }
}

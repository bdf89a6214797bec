/*
 * Tests of the push flow against a stub GCM and the stub service. They cover token registration
 * and removal, received pushes becoming notifications, opening a notification into the main
 * activity, picture pushes, and fetching the last push from the server. A local HttpServer started
 * before each test serves one PNG so picture pushes have something to download, and answers 404
 * for any other path. Notifications are found by their text through Robolectric's
 * NotificationManager shadow, and every wait goes through SdkTestApp.await.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestApp.await;
import static com.solvalio.android.SdkTestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cfw.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvalio.android.eMMaServerKeys.ServerKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import stubs.sdkservice.PushOperations;
import unnamed.GcmHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer pictures;
    private String picturesUrl;

    /** Serves a small PNG at /pic.png and 404 for everything else. */
    @Before
    public void startPictureServer() throws IOException {
        // An 8 by 8 RGB image encoded as PNG once; every request for /pic.png gets these bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 binds any free port; picturesUrl reads the chosen port back from the server's
        // address.
        pictures = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pictures.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
                // A length of -1 tells HttpExchange there is no body, which is what the 404 sends;
                // a length of 0 would mean a chunked body.
                exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? bytes.length : -1);
                if (found) {
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            }
        });
        pictures.start();
        picturesUrl = "http://localhost:" + pictures.getAddress().getPort();
    }

    @After
    public void stopPictureServer() {
        // A delay of zero stops the server at once after each test.
        pictures.stop(0);
    }

    private static PushOperations push() {
        return service.area(PushOperations.class);
    }

    private String awaitToken() throws Exception {
        await("token", () -> !push().tokens().isEmpty());
        // The first token the stub service holds for this device.
        return push().tokens().get(0);
    }

    /** What GCM delivers for a push sent to this device. */
    private void receive(String id, String message, String title, String url, String picture) {
        // The same action and extras the SDK's receiver reads; title, URL and picture may be null,
        // as the tests pass them.
        Intent intent = new Intent(eMMaBroadcast.ACTION_RECEIVE);
        intent.putExtra(eMMaBroadcast.EXTRA_ID, id);
        intent.putExtra(eMMaBroadcast.EXTRA_MESSAGE, message);
        intent.putExtra(eMMaBroadcast.EXTRA_TITLE, title);
        intent.putExtra(eMMaBroadcast.EXTRA_URL, url);
        intent.putExtra(eMMaBroadcast.EXTRA_RICH_PICTURE, picture);
        app.sendBroadcast(intent);
    }

    /** Waits for the posted notification with this text. */
    private Notification notification(final String text) throws Exception {
        // A one-element array, since the lambda can assign only to an effectively final variable.
        // It keeps the last notification with the matching text.
        final Notification[] found = new Notification[1];
        await("notification " + text, () -> {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing text into "null" instead of throwing, so the loop
                // keeps looking.
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void startRegistersTheTokenAndUnregisterDropsIt() throws Exception {
        String token = awaitToken();
        // The last sender id the stub GCM registered with must be this one, and its registration
        // id is the token the service and GcmHelper both hold.
        assertEquals("424242424242", GoogleCloudMessaging.senderIds.get(GoogleCloudMessaging.senderIds.size() - 1));
        assertEquals(GoogleCloudMessaging.registrationId, token);
        assertEquals(token, GcmHelper.getRegistrationId(app));
        assertEquals("1", SdkTestApp.user().info.optString("gcmEnabled"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unregistering makes the SDK send DELETETOKEN with the token, which leaves the service's
        // list empty and the stored id empty.
        eMMa.unregisterPushService(activity);
        await("token dropped", () -> push().tokens().isEmpty());
        assertEquals(token, service.calls(ServerKey.DELETETOKEN).get(0).param(ServerKey.TOKEN));
        assertEquals("", GcmHelper.getRegistrationId(app));
    }

    @Test
    public void openingAPushShowsItsMessageMarksItViewedAndOpensItsUrl() throws Exception {
        awaitToken();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The URL only has to reach the web view's last loaded URL, so the page need not exist on
        // the picture server.
        String url = picturesUrl + "/offer.html";
        receive("7", "Free entry tonight", "Party", url, null);
        Notification notification = notification("Free entry tonight");
        assertEquals("Party", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Tapping the notification: the receiver starts the main class, which gets the intent.
        notification.contentIntent.send();
        // Idling delivers the pending intent's broadcast, and the receiver starts the main class
        // with the eMMaStartFromNotification extra.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("eMMaStartFromNotification", false));
        // The intent goes to the running MainActivity. Handling it shows the message in a dialog,
        // reports push "7" as viewed, and loads the URL in a web view added to that activity's
        // content.
        controller.newIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Free entry tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        await("viewed", () -> push().viewed().contains("7"));
        assertNotNull(eMMa.getWebView());
        assertEquals(url, shadowOf(eMMa.getWebView()).getLastLoadedUrl());
        assertTrue(eMMa.getWebViewContainer().getParent() == controller.get().findViewById(android.R.id.content));
    }

    @Test
    public void picturePushIsBigPictureAndFailedPictureBigText() throws Exception {
        SdkTestApp.awaitStart();
        // A push with no title is posted with the title "Party Tonight".
        receive("8", "Look at this", null, null, picturesUrl + "/pic.png");
        Notification picture = notification("Look at this");
        // A picture that downloads gives a BigPictureStyle notification; one that answers 404
        // gives BigTextStyle.
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Party Tonight", picture.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        receive("9", "Picture gone", null, null, picturesUrl + "/gone.png");
        Notification text = notification("Picture gone");
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void lastPushFromTheServerStartsTheMainClass() throws Exception {
        SdkTestApp.awaitStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the message and the product id "doors" are set on the queued push.
        push().queuePush(null, "Doors open at 22", "doors", null, null);
        // The SDK fetches the queued push, stores its message and product id in preferences, and
        // starts the main class with the eMMaStartFromNotification extra.
        eMMa.getLastPush(activity);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        await("started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("eMMaStartFromNotification", false));
        assertEquals("Doors open at 22", SdkTestApp.prefs().getString("eMMaNotificationMessage", null));
        assertEquals("doors", SdkTestApp.prefs().getString("eMMaNotificationProductId", null));
    }
}

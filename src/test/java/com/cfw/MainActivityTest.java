/*
 * Drives the main screen against a local ArgoServer and checks what the screen lists and what it
 * opens. Each test starts a fresh server from stubs/data/argo and points ArgoApiService's static
 * endpoint at it before any activity is built, so every request goes there. A test builds
 * MainActivity and pumps the main looper until the rows of the items layout match the expected
 * titles. Clicks on rows either load a deeper level or start a screen, and the test checks that
 * screen's intent. The server records the sessions it issued and can be switched to failing to
 * reach the error dialog.
 */
package com.cfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cfw.contentactivityfactory.ContentActivity;
import com.cfw.contentactivityfactory.componentes.AudioURLActivity;
import com.cfw.contentactivityfactory.componentes.VideoPlayerActivity;
import com.cfw.contentactivityfactory.componentes.WebviewActivity;
import com.partytonight.R;
import com.torvoza.ArgoApiService;
import com.torvoza.utils.ArgoPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.argo.ArgoServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Titles of the two root categories the server's data gives in the default language; every
     * test that reaches the root waits for exactly this list.
     */
    private static final List<String> ROOT = Arrays.asList("Music", "Party");

    private ArgoServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of port to the server, so the endpoint is read back from getUrl
        // instead of being fixed.
        server = ArgoServer.start(0, new File("stubs/data/argo"));
        // Must be set before start() builds the activity, because its first requests go out during
        // setup.
        ArgoApiService.endpoint = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sessionThenRootCategoriesListed() throws Exception {
        MainActivity activity = start();
        waitForRows(activity, ROOT);
        // Exactly one session was issued, and it is the one stored in the activity's preferences.
        assertEquals(server.getSessions(), Arrays.asList(ArgoPrefUtils.getArgoSessionId(activity)));
    }

    @Test
    public void categoryClickListsSubcategoriesThenContentsOfEmptyOne() throws Exception {
        MainActivity activity = start();
        waitForRows(activity, ROOT);
        // Clicking "Music" lists its single subcategory "Radio"; clicking that lists its contents.
        row(activity, 0).performClick();
        waitForRows(activity, Arrays.asList("Radio"));
        row(activity, 0).performClick();
        waitForRows(activity, Arrays.asList("Party Radio"));
    }

    @Test
    public void itemClickOpensTheScreenOfItsType() throws Exception {
        MainActivity activity = start();
        waitForRows(activity, ROOT);
        row(activity, 1).performClick();
        // The order of these rows fixes which screen each index must open below.
        waitForRows(activity, Arrays.asList("Night guide", "Videos", "Night Radio", "Poster"));

        Class<?>[] screens = {WebviewActivity.class, VideoPlayerActivity.class, AudioURLActivity.class, ContentActivity.class};
        Intent intent = null;
        // getNextStartedActivity removes the intent it returns, so each pass sees only the screen
        // started by its own click; after the loop, intent holds the last one, from the "Poster"
        // row.
        for (int i = 0; i < screens.length; i++) {
            row(activity, i).performClick();
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        assertEquals("cartel", intent.getStringExtra("content_id"));
        assertEquals(server.getUrl() + "/files/cartel.png", intent.getStringExtra("content_url"));
        assertEquals("See you tonight!", intent.getStringExtra("shared_text"));
        assertEquals("Poster", intent.getStringExtra("title"));
    }

    @Test
    public void failingServerShowsErrorDialogAndRetryListsCategories() throws Exception {
        server.setFailing(true);
        MainActivity activity = start();
        assertTrue("error dialog", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so a loading spinner would also be the
                // latest alert dialog; only a showing non-progress dialog counts as the error.
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_carga), shadowOf(dialog).getMessage().toString());

        // The server recovers before the retry click, so the repeated requests succeed and the
        // root list appears.
        server.setFailing(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(activity, ROOT);
    }

    @Test
    @Config(qualifiers = "fr")
    public void unsupportedLanguageFallsBackToTheFirstArgoLang() throws Exception {
        MainActivity activity = start();
        // With a French locale the stored language becomes "es", and the categories arrive in
        // Spanish.
        assertEquals("es", ArgoPrefUtils.getArgoLang(activity));
        waitForRows(activity, Arrays.asList("Música", "Fiesta"));
    }

    @Test
    public void storedSessionIsReused() throws Exception {
        MainActivity first = start();
        waitForRows(first, ROOT);
        String sessionId = ArgoPrefUtils.getArgoSessionId(first);

        // Within one test the preferences persist, so the second activity finds the stored id and
        // the server still lists one session.
        MainActivity second = start();
        waitForRows(second, ROOT);
        assertEquals(Arrays.asList(sessionId), server.getSessions());
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, which sends its
        // first requests.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static TextView row(MainActivity activity, int index) {
        // Assumes every child of the items layout is a TextView; index counts rows from the top.
        return (TextView) ((LinearLayout) activity.findViewById(R.id.items)).getChildAt(index);
    }

    private static List<String> rows(MainActivity activity) {
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.items);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void waitForRows(final MainActivity activity, final List<String> expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(activity).equals(expected);
            }
        });
        // The result of waitFor is ignored; this assertion reports expected and actual rows when
        // the 250 passes run out.
        assertEquals(expected, rows(activity));
    }

    /**
     * Retrofit answers on the main looper: idle it until the condition holds, about 5 s at most
     * (counted: the clock Robolectric shows may stand still).
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}

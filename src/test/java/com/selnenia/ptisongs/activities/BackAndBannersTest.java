/*
 * Opens each of the three screens against an empty SongServer folder: the songs list, the apps
 * screen, and the player reached by tapping the first song. On every screen, going back by toolbar
 * arrow or by back key must finish it and start the screen before. That is MainActivity for the
 * list and the apps screen, and the songs list for the player. Every screen's AdView must be
 * loading, shown online and hidden offline.
 */
package com.selnenia.ptisongs.activities;

import static com.selnenia.ptisongs.TestHosts.goOffline;
import static com.selnenia.ptisongs.TestHosts.openSongsList;
import static com.selnenia.ptisongs.TestHosts.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;
import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.TestHosts;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import songserver.SongServer;

/** Jobs 15 and 16: back from every screen, and the banner on every screen. */
@RunWith(RobolectricTestRunner.class)
public class BackAndBannersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SongServer server;

    @Before
    public void setUp() throws Exception {
        TestHosts.freshProcess();
        // An empty server folder still gives the three bundled rows, so row 0 always exists for
        // the player.
        server = TestHosts.startSongServer(temp.newFolder());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PlayerActivity playerFromSongsList() throws Exception {
        AudioSongsActivity songs = openSongsList();
        row(songs, 0).performClick();
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(songs).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds new instances on each call, in the same order as the list of expected screens in the
     * back test.
     */
    private static List<Activity> everyScreen() throws Exception {
        return Arrays.asList(openSongsList(), Robolectric.buildActivity(PTIAppsActivity.class).setup().get(),
                playerFromSongsList());
    }

    private static void tapToolbarArrow(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation arrow is the toolbar's ImageButton child; every ImageButton found
            // gets clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static void assertWentBackTo(Class<?> screen, Activity activity) {
        assertTrue(activity.isFinishing());
        // getNextStartedActivity removes the intent it returns, so each screen is checked against
        // its own single start.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarArrowAndBackKeyGoToTheScreenBefore() throws Exception {
        List<Class<?>> before = Arrays.<Class<?>>asList(MainActivity.class, MainActivity.class, AudioSongsActivity.class);
        List<Activity> byArrow = everyScreen();
        // A second set of screens is needed, because those in byArrow are already finishing after
        // the arrow.
        List<Activity> byKey = everyScreen();
        for (int i = 0; i < before.size(); i++) {
            tapToolbarArrow(byArrow.get(i));
            assertWentBackTo(before.get(i), byArrow.get(i));
            byKey.get(i).onBackPressed();
            assertWentBackTo(before.get(i), byKey.get(i));
        }
    }

    @Test
    public void everyScreenRequestsABannerAndShowsItOnlyOnline() throws Exception {
        for (Activity screen : everyScreen()) {
            AdView banner = (AdView) screen.findViewById(R.id.adView);
            assertTrue(banner.isLoading());
            assertEquals(View.VISIBLE, banner.getVisibility());
        }
        // Set before the second set is built, so each screen sees no network from its creation.
        goOffline();
        for (Activity screen : everyScreen()) {
            AdView banner = (AdView) screen.findViewById(R.id.adView);
            // Offline, the banner is still requested; only its visibility changes.
            assertTrue(banner.isLoading());
            assertEquals(View.GONE, banner.getVisibility());
        }
    }
}

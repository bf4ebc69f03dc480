/*
 * One Robolectric test of the apps screen. It counts the two lists and checks the store intent
 * that an app tile sends, then repeats the click with activity checking on, where nothing may
 * start. Last, it clicks a bundled song and checks what the player plays and where back leads.
 */
package com.selnenia.ptisongs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.TestHosts;
import com.selnenia.ptisongs.globaldata.MediaClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the apps screen's songs and app tiles. */
@RunWith(RobolectricTestRunner.class)
public class PTIAppsActivityTest {

    @Test
    public void showsSongsAndAppTilesThatOpenThePlayerAndTheStorePage() {
        TestHosts.freshProcess();
        PTIAppsActivity apps = Robolectric.buildActivity(PTIAppsActivity.class).setup().get();
        RecyclerView songs = (RecyclerView) apps.findViewById(R.id.recycler_view_songs);
        RecyclerView tiles = (RecyclerView) apps.findViewById(R.id.recycler_view);
        // Three bundled songs, and four app tiles laid out two per row.
        assertEquals(3, songs.getAdapter().getItemCount());
        assertEquals(4, tiles.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());

        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.websyntecx.pti.photo.frame", store.getDataString());
        // With checkActivities on, an intent that no activity handles cannot start. The same click
        // must then start nothing, without crashing the screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(apps).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Position 2 is the third bundled song, banega_naya_pakistan.
        songs.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent play = shadowOf(apps).getNextStartedActivity();
        // The "apps" value of this extra marks the player as opened from this screen, which the
        // back check relies on.
        assertEquals("apps", play.getStringExtra("ACTIVITY"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // A bundled song plays from its raw resource rather than from a file.
        assertEquals(R.raw.banega_naya_pakistan, shadowOf(MediaClass.mp).getSourceResId());
        assertTrue(MediaClass.mp.isPlaying());
        // Back from a player opened here returns to the apps screen, not to the songs list.
        player.onBackPressed();
        assertEquals(PTIAppsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Launches MainActivity under Robolectric, clicks one button, and returns the class name of the
 * activity that click started.
 */
package com.selnenia.ptisongs.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selnenia.ptisongs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts and opens both screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new activity is created per call, since a click finishes the one it was made on.
     */
    private String openedBy(int buttonId) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(buttonId).performClick();
        // Robolectric records the started intent instead of launching the screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void entriesOpenSongsListAndAppsScreen() {
        assertEquals(AudioSongsActivity.class.getName(), openedBy(R.id.btn_songs));
        assertEquals(PTIAppsActivity.class.getName(), openedBy(R.id.btn_apps));
    }
}

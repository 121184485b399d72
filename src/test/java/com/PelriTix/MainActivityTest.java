/*
 * Opens MainActivity and checks that its list has 28 entries with row 1 starting "Radio 249325",
 * and that tapping row 1 starts the com.PelriTix.Radio249325 activity.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheStationsAndStartsTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list has no id here; it is taken as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(28, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Radio 249325"));
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.PelriTix.Radio249325", started.getComponent().getClassName());
    }
}

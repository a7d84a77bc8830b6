/*
 * Checks the first screen after start-up. Once the adapter holds exactly three rows, the action
 * bar must read "Sounds", the first row "Soft snoring" and the player's title "No track".
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTitleRowsAndControls() {
        SystemHost host = new SystemHost();
        ActivityController<Audio212896> controller = Robolectric.buildActivity(Audio212896.class).setup();
        Audio212896 activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Sounds", activity.getSupportActionBar().getTitle().toString());
        // Measure specs of 0 are UNSPECIFIED, so the list sizes itself before the fixed layout
        // creates its row views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Soft snoring", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}

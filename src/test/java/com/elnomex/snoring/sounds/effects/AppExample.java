/*
 * Drives the main screen under Robolectric and dumps its state as plain text. run starts the
 * activity and waits until the list has rows. It then prints the screen, and if asked, taps a row,
 * lets host.idle() run the queued work and prints again. print lays the list out by hand so that
 * its rows exist as child views before it reads them.
 */
package com.elnomex.snoring.sounds.effects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a person would and prints what the screen shows. With -Dtap=N it then taps
 * row N and prints the screen again. Run: mvn -q test -Dtest=AppExample [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() {
        SystemHost host = new SystemHost();
        Audio212896 activity = Robolectric.buildActivity(Audio212896.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        print(activity, list);
        String tap = System.getProperty("tap");
        if (tap != null) {
            int row = Integer.parseInt(tap);
            System.out.println("-- tap row " + row);
            // findViewHolderForAdapterPosition finds only rows that are laid out, so N must be one
            // of the rows print listed.
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            host.idle();
            print(activity, list);
        }
    }

    private static void print(Audio212896 activity, RecyclerView list) {
        // Exact 480x800 specs make the RecyclerView create as many row views as fit in that
        // height, and only those rows are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            // Every row is cast to a TextView, and rows whose activated state is set are marked
            // with "> ".
            System.out.println((row.isActivated() ? "> " : "  ") + n + " " + ((TextView) row).getText());
        }
        System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  [" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
        // The pause control is visible while the screen shows itself as playing; otherwise the
        // play control stands in its place.
        System.out.println("shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
    }
}

/*
 * Drives the main screen through taps, menu items and recreation. start builds the activity, waits
 * for the three bundled rows and lays the list out at exactly 480 by 800. row lays the list out
 * again at its current height and returns the row's view, or null when that position is not laid
 * out. The tests cover marking the playing row, shuffle and repeat indicators and their menu items
 * kept across screens, share text, scrolling to the current track, a blinking paused time, and
 * recreation with dialogs open.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final SystemHost host = new SystemHost();

    private ActivityController<Audio212896> start() {
        ActivityController<Audio212896> controller = Robolectric.buildActivity(Audio212896.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Exact sizes make the list create its row views, which the tests then read and click.
        layout(list, 800);
        return controller;
    }

    private static void layout(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    private static View row(Audio212896 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laying out again picks up any scroll or height change, so a row that has scrolled off
        // the screen gives null.
        layout(list, list.getHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static String text(Audio212896 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(Audio212896 activity, int position) {
        row(activity, position).performClick();
        host.idle();
    }

    private static String sharedText(Audio212896 activity) {
        // getNextStartedActivity removes the intent it returns, so each share is checked once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysItAndMarksIt() {
        Audio212896 activity = start().get();
        tap(activity, 1);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Loud snoring", service.getCurrentItem().title);
        assertEquals("Loud snoring", text(activity, R.id.track_title));
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
        tap(activity, 2);
        assertTrue(row(activity, 2).isActivated());
        assertFalse(row(activity, 1).isActivated());
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() {
        ActivityController<Audio212896> controller = start();
        Audio212896 activity = controller.get();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The play button's color filter is taken as the look of an indicator that is on.
        Object on = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(on, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());
        repeat.performClick();
        repeat.performClick();
        // Repeat cycles through three states. The first click gives one track, and two more return
        // to off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(on, repeat.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(on, repeat.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertNotEquals(on, shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, shuffle.getColorFilter());
        controller.pause().stop().destroy();

        // A new screen shows the kept modes on its indicators and in its menu.
        Audio212896 again = start().get();
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The menu's checked items reflect the modes kept from the previous screen.
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsListeningToText() {
        Audio212896 activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no current track, the shared text uses "Sounds".
        assertEquals("Listening to Sounds", sharedText(activity));
        tap(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Loud snoring", sharedText(activity));
        // A long press opens the row's menu; its Share item shares that row's track.
        assertTrue(row(activity, 2).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = 0;
        // The Share entry is found by its label, so its position in the menu does not matter.
        while (!"Share".equals(items.getAdapter().getItem(share).toString())) {
            share++;
        }
        shadowOf(items).performItemClick(share);
        assertEquals("Listening to Whistling snore", sharedText(activity));
    }

    @Test
    public void gotoCurrentTrackScrollsToIt() {
        Audio212896 activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(activity, 2);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(0);
        // Scrolling to the top and shrinking the list to one row's height puts row 2 off the
        // screen.
        layout(list, row(activity, 0).getHeight());
        assertNull(row(activity, 2));
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertNotNull(row(activity, 2));
        // When a current track exists, the list scrolls to it and no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pausedTrackBlinksTheTime() {
        Audio212896 activity = start().get();
        tap(activity, 0);
        View time = activity.findViewById(R.id.time_current);
        activity.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPaused());
        boolean shown = time.getVisibility() == View.VISIBLE;
        for (int n = 0; n < 4; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Each 500 ms step flips the time's visibility, so the four checks alternate.
            assertEquals(shown = !shown, time.getVisibility() == View.VISIBLE);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPlaying());
        for (int n = 0; n < 3; n++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            // Once playback resumes, the time stays visible at every check across 900 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    @Test
    public void recreatingKeepsTrackInfoAndStatus() {
        ActivityController<Audio212896> controller = start();
        tap(controller.get(), 1);
        // A menu item with group 6, id 0 and title "Track info" is passed straight to the handler
        // without a long press. The info that results is for "Soft snoring", not for the track
        // that is playing.
        controller.get().onContextItemSelected(new RoboMenu().add(6, 0, 0, "Track info"));
        // The dialog's content arrives later, so the test waits until the title view exists.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        controller.recreate();
        Audio212896 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Loud snoring", text(activity, R.id.track_title));
        // Android shows a saved managed dialog again; Robolectric's activity keeps its dialogs
        // apart from the saved state, so the test does what the system would.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shown again belongs to the new activity, not the one destroyed.
        assertEquals(activity, dialog.getOwnerActivity());
        assertEquals("Soft snoring", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A quiet, steady snore.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist line is hidden for a track that has no artist.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void recreatingDuringABundledTrackLookupStartsItAgainBeforeThePlaylistLoads() {
        ActivityController<Audio212896> controller = start();
        controller.get().onContextItemSelected(new RoboMenu().add(6, 0, 0, "Track info"));
        // The screen is recreated while the lookup is still running and before any track plays.
        controller.recreate();
        // The system shows the saved progress dialog again while the playlist is still loading.
        controller.get().showDialog(3);
        // The lookup starts again under the new screen and fills in the title once the playlist is
        // ready.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Soft snoring", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}

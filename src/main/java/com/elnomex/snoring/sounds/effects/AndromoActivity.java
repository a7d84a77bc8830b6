package com.elnomex.snoring.sounds.effects;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar, and
 * tells the subclass the toolbar's colour once it is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the toolbar is looked up, or findViewById finds nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With the toolbar disabled or missing from the layout, the theme's own action bar stays
        // and no Up arrow is set here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        // onPostCreate runs after onCreate and any state restore, so subclasses get the colour
        // with their views in place.
        super.onPostCreate(bundle);
        // The toolbar shows the theme's primary colour; -1 leaves the control colour to the
        // toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    }

    /**
     * Called with a menu the subclass has inflated; this base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        // The inflater and the flag are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes the screen when a parent is reachable; otherwise the platform's
        // default handling runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up navigation is offered when the class-name array names a screen other than this one.
     */
    public static class NavHelper {
        /**
         * The style argument is not read. An empty array, or an activity not derived from
         * AndromoActivity, gives false.
         */
        public boolean canNavigateUp(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String name = activity.getClass().getName();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!name.equals(activity.getPackageName() + "." + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}

package com.PelriTix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate lets the subclass set its content view, then sets up
 * the toolbar, so the subclass can look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The banner ad is reloaded this long after the screen is created. */
    private static final long AD_RELOAD_DELAY_MS = 5000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the parent screen can be reached for the app's theme family. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** Material themes exist from Lollipop on; the app's theme is an AppCompat (material) one. */
        public boolean isReachable(Context context, String themeName) {
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // No palette swatch is known for the screen: the toolbar theme's colours apply.
        onToolbarSwatchReady(-1, -1);
        adHandler.postDelayed(delayedAdLoad, AD_RELOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
        setTitle(stringRes);
    }

    /** Shows the menu that the subclass inflated; canAddOtherItems adds nothing of the base's. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean canAddOtherItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Up goes back to the first parent class named by the subclass; a detail screen just closes. */
    private void navigateUp() {
        String[] parents = getParentClassNamesArray();
        if (!isDetailActivity() && parents.length > 0) {
            try {
                Intent intent = new Intent(this, Class.forName(parents[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                // no such parent: the screen is only closed
            }
        }
        finish();
    }
}

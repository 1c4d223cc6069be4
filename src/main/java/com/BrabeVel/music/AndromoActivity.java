package com.BrabeVel.music;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through setContentView(), sets up the
 * action bar and reports its colors through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen that Up can return to.
     */
    public static class ParentChecker {
        /**
         * True when a class that getParentClassNamesArray names, other than the screen itself,
         * is an activity of this app. Only the material navigation style offers Up.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            String packageName = activity.getPackageName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = packageName + "." + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(packageName, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            int contentColor = toolbarTheme != 0
                    ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), contentColor);
        }
        // Ads load once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The screen's own items are already in menu; the base adds none when addBaseItems is false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {}

    /**
     * Gives the action bar's color and the color of its content; -1 when there is none.
     */
    protected void onToolbarSwatchReady(int colorValue, int contentColorValue) {}

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

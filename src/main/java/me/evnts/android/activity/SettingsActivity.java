package me.evnts.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import me.evnts.android.R;
import me.evnts.android.fragment.SettingsFragment;

/**
 * Shows the app settings. SettingsFragment is a framework PreferenceFragment, so it goes through
 * the framework fragment manager into the window content.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}

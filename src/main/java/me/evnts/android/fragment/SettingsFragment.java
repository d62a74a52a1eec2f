/*
 * Shows the settings screen built from the settings XML and keeps the app's Storage in step with
 * it. While the screen is resumed, it listens to the preference screen's SharedPreferences and
 * copies each listed check box value into Storage when it changes. The listener is removed in
 * onPause, so changes made while paused are not copied. The mobile phone entry shows the number
 * held in Storage as its summary and, when tapped, opens MobilePhoneActivity instead of editing a
 * value in place.
 */
package me.evnts.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import me.evnts.android.R;
import me.evnts.android.activity.support.MobilePhoneActivity;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Apps;
import me.evnts.android.util.Strs;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Set in onCreate from MemoryStorage.getInstance with the application context; every later
     * callback relies on it being set.
     */
    private Storage mStorage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final Preference about = findPreference("build_version_key");
        // The app version string becomes the summary of the build version entry; findPreference
        // returns null if the XML has no such key.
        about.setSummary(Apps.getVersion(getActivity().getApplicationContext()));
        mStorage = MemoryStorage.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences prefs = screen.getSharedPreferences();
        if (prefs != null)
        {
            // Registered here and removed in onPause, so Storage is updated only for changes made
            // while this screen is in the foreground; a null prefs object skips both steps.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        final Preference mobilePref = findPreference("user_mobile_phone_key");
        mobilePref.setOnPreferenceClickListener(this);

        // The summary is re-read on every resume, so a number stored while another screen was on
        // top shows when this one comes back. A null or empty number shows the empty string
        // resource instead.
        if (!Strs.isNullOrEmpty(mStorage.getUserMobilePhone()))
        {
            mobilePref.setSummary(mStorage.getUserMobilePhone());
        }
        else
        {
            mobilePref.setSummary(R.string.empty);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences prefs = screen.getSharedPreferences();
        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Only the six keys below are mirrored into Storage, and any other key is ignored. The new
        // value is read from the CheckBoxPreference rather than from prefs, so each key must be
        // declared as a check box in the settings XML for the cast to succeed.
        if (key.equals("scanner_sounds_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("scanner_sounds_key");
            mStorage.setScannerSoundsOn(p.isChecked());
        }
        else if (key.equals("scanner_vibrate_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("scanner_vibrate_key");
            mStorage.setScannerVibrateOn(p.isChecked());
        }
        else if (key.equals("tickets_auto_download_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("tickets_auto_download_key");
            mStorage.setTicketAutoDownload(p.isChecked());
        }
        else if (key.equals("tickets_security_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("tickets_security_key");
            mStorage.setTicketSecurity(p.isChecked());
        }
        else if (key.equals("taxi_notify_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("taxi_notify_key");
            mStorage.setTaxiNotify(p.isChecked());
        }
        else if (key.equals("taxi_search_not_payable_key"))
        {
            final CheckBoxPreference p = (CheckBoxPreference)findPreference("taxi_search_not_payable_key");
            mStorage.setTaxiSearchNotPayable(p.isChecked());
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        // Returning true tells the framework the click was handled; only the mobile phone entry
        // gets this listener, and any other key returns false.
        boolean res = false;
        final String key = pref.getKey();
        if (key.equalsIgnoreCase("user_mobile_phone_key"))
        {
            Intent intent = new Intent(getActivity(), MobilePhoneActivity.class);
            startActivity(intent);
            res = true;
        }
        return res;
    }
}

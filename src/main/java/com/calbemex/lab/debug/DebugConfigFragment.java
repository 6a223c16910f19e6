/*
 * Edits four debug settings (base URL, root URL, remote template loading and remote template base
 * URL) stored in shared preferences. onCreate records which keys are absent, inflates the
 * preference XML, seeds only the absent keys from Config.ConfigParam and binds summaries for the
 * three text fields. One static listener keeps each bound summary equal to its value;
 * setBetaConfig and setDefaultConfig overwrite all four values and then call that listener
 * themselves, because setText and setChecked do not fire change listeners.
 */
package com.calbemex.lab.debug;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.calbemex.lab.Config;
import com.calbemex.lab.R;

public class DebugConfigFragment extends PreferenceFragment {

    /**
     * Always returns true, so every new value is accepted and saved. List preferences show the
     * entry label for the value, ringtone preferences show the ringtone title (or "Silent" for an
     * empty value, or nothing when the URI resolves to no ringtone), and all other preferences
     * show the raw string.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        // findIndexOfValue gives -1 for a value that is not among the entry
                        // values, which clears the summary instead of indexing out of range.
                        int index = listPreference.findIndexOfValue(stringValue);

                        preference.setSummary(index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                    } else if (preference instanceof RingtonePreference) {
                        if (TextUtils.isEmpty(stringValue)) {
                            preference.setSummary("Silent");
                        } else {
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    preference.getContext(),
                                    Uri.parse(stringValue)
                            );

                            if (ringtone == null) {
                                preference.setSummary(null);
                            } else {
                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }
                        }

                    } else {
                        preference.setSummary(stringValue);
                    }
                    return true;
                }
            };

    private EditTextPreference debug_base_url;
    private EditTextPreference debug_root_url;
    private CheckBoxPreference debug_load_remote_tpl;
    private EditTextPreference debug_remote_tpl_base_url;

    /**
     * No preference hierarchy exists yet at construction; onCreate assigns these fields again
     * after inflating the XML.
     */
    public DebugConfigFragment() {
        debug_base_url = (EditTextPreference) findPreference("debug_base_url");
        debug_root_url = (EditTextPreference) findPreference("debug_root_url");
        debug_load_remote_tpl = (CheckBoxPreference) findPreference("debug_load_remote_tpl");
        debug_remote_tpl_base_url = (EditTextPreference) findPreference("debug_remote_tpl_base_url");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These checks must run before addPreferencesFromResource, because inflation can persist
        // the XML default values and would make every key look stored.
        boolean baseUrlNotStored = !getPreferenceManager().getSharedPreferences().contains("debug_base_url");
        boolean rootUrlNotStored = !getPreferenceManager().getSharedPreferences().contains("debug_root_url");
        boolean loadRemoteTplNotStored = !getPreferenceManager().getSharedPreferences().contains("debug_load_remote_tpl");
        boolean remoteTplBaseUrlNotStored = !getPreferenceManager().getSharedPreferences().contains("debug_remote_tpl_base_url");

        addPreferencesFromResource(R.xml.pref_debug_config);

        debug_base_url = (EditTextPreference) findPreference("debug_base_url");
        debug_root_url = (EditTextPreference) findPreference("debug_root_url");
        debug_load_remote_tpl = (CheckBoxPreference) findPreference("debug_load_remote_tpl");
        debug_remote_tpl_base_url = (EditTextPreference) findPreference("debug_remote_tpl_base_url");

        Config.ConfigParam configParam = new Config.ConfigParam();
        configParam.loadConfig(getActivity());
        // Only keys never saved receive ConfigParam values, so edits from an earlier session
        // survive reopening the screen.
        if (baseUrlNotStored) {
            debug_base_url.setText(configParam.baseUrl);
        }
        if (rootUrlNotStored) {
            debug_root_url.setText(configParam.rootUrl);
        }
        if (loadRemoteTplNotStored) {
            debug_load_remote_tpl.setChecked(configParam.loadRemoteTpl);
        }
        if (remoteTplBaseUrlNotStored) {
            debug_remote_tpl_base_url.setText(configParam.remoteTplBaseUrl);
        }

        // The checkbox gets no binding: bindPreferenceSummaryToValue reads the stored value with
        // getString, which would throw for a stored boolean.
        bindPreferenceSummaryToValue(debug_base_url);
        bindPreferenceSummaryToValue(debug_root_url);
        bindPreferenceSummaryToValue(debug_remote_tpl_base_url);
    }

    /**
     * Registers the shared listener for later edits, then runs it once with the stored string
     * (empty if absent) so the summary is correct on first display.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Skipped when onCreate has not yet inflated the preferences. Otherwise it overwrites all four
     * settings with fixed values, leaving the root URL empty, and refreshes the three text
     * summaries.
     */
    public void setBetaConfig(){
        if (debug_base_url != null) {
            debug_base_url.setText("http://203.0.113.10/");
            debug_root_url.setText("");
            debug_load_remote_tpl.setChecked(true);
            debug_remote_tpl_base_url.setText("http://203.0.113.10/route/");
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_base_url, debug_base_url.getText());
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_root_url, debug_root_url.getText());
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_remote_tpl_base_url, debug_remote_tpl_base_url.getText());
        }
    }

    /**
     * Unlike onCreate, this replaces stored edits with the values from a freshly loaded
     * ConfigParam.
     */
    public void setDefaultConfig(){
        if (debug_base_url != null) {
            Config.ConfigParam configParam = new Config.ConfigParam();
            configParam.loadConfig(getActivity());
            debug_base_url.setText(configParam.baseUrl);
            debug_root_url.setText(configParam.rootUrl);
            debug_load_remote_tpl.setChecked(configParam.loadRemoteTpl);
            debug_remote_tpl_base_url.setText(configParam.remoteTplBaseUrl);
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_base_url, debug_base_url.getText());
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_root_url, debug_root_url.getText());
            sBindPreferenceSummaryToValueListener.onPreferenceChange(debug_remote_tpl_base_url, debug_remote_tpl_base_url.getText());
        }
    }

}

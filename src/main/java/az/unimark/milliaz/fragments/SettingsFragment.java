package az.unimark.milliaz.fragments;

import android.preference.PreferenceActivity;

/**
 * The settings screen that the menu's settings entry starts. No code reads a setting yet, so it
 * holds none.
 */
public class SettingsFragment extends PreferenceActivity {

}

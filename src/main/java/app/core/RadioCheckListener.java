/*
 * Saves the quality picked in a settings radio group: the checked button id is looked up in the
 * activity's qualityButtonIds, and the value at the same index in AppUtilsKt.heightsHigh is
 * written to the "vh_settings" preferences under "quality".
 */
package app.core;

import android.widget.RadioGroup;

import app.collections.ByteArrays;
import app.refs.NullChecks;

import com.quameren.android.SettingsActivity;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final SettingsActivity activity;

    public RadioCheckListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int i) {
        int j = SettingsActivity.DEFAULT_INDEX;
        NullChecks.checkParameter("<unused var>", group);
        SettingsActivity settingsActivity = activity;
        int k = ByteArrays.indexOf(settingsActivity.qualityButtonIds, i);
        // An id not found in qualityButtonIds gives a negative index, and then nothing is written.
        if (k >= 0) {
            int l = AppUtilsKt.heightsHigh[k];
            settingsActivity.getSharedPreferences("vh_settings", 0).edit().putInt("quality", l).apply();
        }
    }
}

/*
 * Shows the fingerprint-disabled explanation through showAdTierDialog, adding a hint sentence only
 * when hasAccess is false. It passes tier along and uses a SettingsPrefCallback built with 4 as
 * the click handler.
 */
package app.core;

import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function0;

public final class ShowMessageAction implements Function0 {
    public final SettingsActivity activity;
    public final boolean hasAccess;
    public final int tier;

    /**
     * Arguments map by position: id becomes tier and hint becomes hasAccess.
     */
    public ShowMessageAction(int id, SettingsActivity activity, boolean hint) {
        this.activity = activity;
        this.hasAccess = hint;
        this.tier = id;
    }

    @Override
    public final Object invoke() {
        SettingsActivity sa = this.activity;
        String msg = kotlin.jvm.internal.Intrinsics.stringPlus(sa.getString(R.string.pref_fingerprint_disabled),
                hasAccess ? "" : " " + sa.getString(R.string.pref_fingerprint_disabled_hint));
        String title = sa.getString(R.string.fingerprint_title);
        c1.e_2.d("getString(...)", title);
        SettingsPrefCallback onClick = new SettingsPrefCallback(sa, 4);
        AppUtilsKt.showAdTierDialog(sa, title, msg, this.tier, false, "setting", onClick);
        return kotlin.Unit.INSTANCE;
    }
}

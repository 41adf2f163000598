package app.core;

import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function0;

public final class ShowMessageAction implements Function0 {
    public final SettingsActivity activity;
    public final boolean hint;
    public final int id;

    public ShowMessageAction(int id, SettingsActivity activity, boolean hint) {
        this.activity = activity;
        this.hint = hint;
        this.id = id;
    }

    @Override
    public final Object invoke() {
        SettingsActivity sa = this.activity;
        // When hint is true, only the disabled text is shown. Otherwise the hint text follows
        // after a space.
        String msg = kotlin.jvm.internal.Intrinsics.stringPlus(sa.getString(R.string.pref_fingerprint_disabled),
                hint ? "" : " " + sa.getString(R.string.pref_fingerprint_disabled_hint));
        String title = sa.getString(R.string.fingerprint_title);
        c1.e_2.d("getString(...)", title);
        SettingsPrefCallback onClick = new SettingsPrefCallback(sa, 4);
        AppUtilsKt.showQualityDialog(sa, title, msg, this.id, false, "setting", onClick);
        return kotlin.Unit.INSTANCE;
    }
}

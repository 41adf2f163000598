/*
 * A callback for settings rows, where kind decides which "vh_settings" preference the incoming
 * value is written to. Kinds 0 to 4 save a Boolean or an Integer, then call buildRows so the
 * screen shows the new value. Any other kind treats the argument as an asset name and returns the
 * text of that file under licenses. Checked exceptions from asset reading reach the caller
 * unchanged through sneakyThrow.
 */
package app.core;

import com.quameren.android.SettingsActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import app.common.Done;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;
import app.text.TextCharsets;
import kotlin.jvm.functions.Function1;

public final class SettingsPrefCallback implements Function1 {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsPrefCallback(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            SettingsActivity settingsActivity = this.activity;
            switch (this.kind) {
                case 0:
                    // Values arrive boxed; a null or a value of another type throws before
                    // anything is written.
                    boolean z = ((Boolean) obj).booleanValue();
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("flip_to_hide", z).apply();
                    settingsActivity.buildRows();
                    return Done.INSTANCE;
                case 1:
                    boolean z2 = ((Boolean) obj).booleanValue();
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("leave_no_trace", z2).apply();
                    // Turning leave_no_trace on clears download history and site prefs and calls
                    // saveOpenJobs. Turning it off erases nothing.
                    if (z2) {
                        DownloadManager downloadManager = DownloadManager.INSTANCE;
                        DownloadManager.clearHistory(settingsActivity);
                        downloadManager.saveOpenJobs(settingsActivity);
                        SitePrefs.clearAll(settingsActivity);
                    }
                    settingsActivity.buildRows();
                    return Done.INSTANCE;
                case 2:
                    boolean z3 = ((Boolean) obj).booleanValue();
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("turbo", z3).apply();
                    settingsActivity.buildRows();
                    return Done.INSTANCE;
                case 3:
                    boolean z4 = ((Boolean) obj).booleanValue();
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("ad_on", z4).apply();
                    settingsActivity.buildRows();
                    return Done.INSTANCE;
                case 4:
                    int intValue = ((Integer) obj).intValue();
                    // The tier is clamped into 1..4 before saving, so 0 is stored as 1 and 9 as 4.
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putInt("ad_tier", RangesKt.coerceIn(intValue, 1, 4)).apply();
                    settingsActivity.buildRows();
                    return Done.INSTANCE;
                default:
                    String str = (String) obj;
                    // A missing asset throws an IOException, which propagates through sneakyThrow.
                    InputStream open = settingsActivity.getAssets().open("licenses/".concat(str));
                    Charset charset = TextCharsets.DEFAULT;
                    InputStreamReader inputStreamReader = new InputStreamReader(open, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String readAll;
                    // If reading fails, the reader is closed with the read exception kept as the
                    // primary one, and that exception propagates. On success the reader is closed
                    // just below.
                    try {
                        readAll = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable e1) {
                        try {
                            throw e1;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, e1);
                        }
                    }
                    bufferedReader.close();
                    return readAll;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from reading assets without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable is thrown
        // as is and no RuntimeException is ever returned. Callers write throw sneakyThrow(...)
        // only to satisfy the compiler.
        throw (T) thrown;
    }
}

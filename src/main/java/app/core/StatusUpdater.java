/*
 * Reports update-download progress either on a SettingsActivity status line or in a WebActivity
 * snackbar. The choice is fixed by classId at construction: 0 casts the target to
 * SettingsActivity, and any other value casts it to WebActivity, so a mismatched target throws
 * ClassCastException. updateStatus takes a percentage of 0 or more, or a negative value that ends
 * the display. In the web branch the snackbar is stored in webActivity.snackbar, so repeated
 * progress calls update one bar and the final negative call dismisses it.
 */
package app.core;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.widget.TextView;
import android.widget.Toast;

import app.refs.Intrinsics;
import app.tasks.FontProvider;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.quameren.android.R;
import com.quameren.android.SettingsActivity;
import com.quameren.android.WebActivity;

public final class StatusUpdater {
    /**
     * 0 selects the settings-screen branch; any other value selects the web branch.
     */
    public final int classId;
    public final AppCompatActivity target;

    public StatusUpdater(AppCompatActivity serviceContext, int i) {
        this.classId = i;
        this.target = serviceContext;
    }

    /**
     * A progress of 0 or more is a percentage shown as "updating" text. Any negative value ends
     * the progress display. -2 also reports that the download failed.
     */
    public final void updateStatus(int progress) {
        switch (this.classId) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                ReleaseInfo latestRelease = settingsActivity.updateInfo;
                // Without release info nothing changes, and no "download failed" toast is shown for
                // -2 either.
                if (latestRelease != null) {
                    TextView textView = (TextView) settingsActivity.findViewById(R.id.settings_update_status);
                    // The row is clickable only once progress has ended, which keeps a second
                    // check from starting mid-download.
                    textView.setEnabled(progress < 0);
                    CharSequence string;
                    if (progress >= 0) {
                        // Example: progress 37 fills the updating-progress format string with 37.
                        string = settingsActivity.getString(R.string.settings_updating_progress, Integer.valueOf(progress));
                        Intrinsics.checkValue("getString(...)", string);
                    } else {
                        String string2 = settingsActivity.getString(R.string.settings_check_for_updates);
                        Intrinsics.checkValue("getString(...)", string2);
                        String versionTag = latestRelease.name;
                        Intrinsics.checkParam("value", versionTag);
                        Typeface typeface = FontProvider.loadTypeface(settingsActivity, R.font.geist_semibold);
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string2);
                        // The non-breaking space keeps the label and the version name together on
                        // one line.
                        spannableStringBuilder.append('\u00a0');
                        // The offset is taken before the version is appended, so the span covers
                        // only the version text.
                        int length = spannableStringBuilder.length();
                        spannableStringBuilder.append(versionTag);
                        if (typeface != null) {
                            // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. If the font fails to
                            // load, the version appears in the default face.
                            spannableStringBuilder.setSpan(new TypefaceSpan(typeface), length, spannableStringBuilder.length(), 33);
                        }
                        string = spannableStringBuilder;
                    }
                    textView.setText(string);
                    if (progress == -2) {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(settingsActivity, R.string.settings_already_latest, 1).show();
                        return;
                    }
                    return;
                }
                return;
            default:
                WebActivity webActivity = (WebActivity) this.target;
                if (progress >= 0) {
                    String string3 = webActivity.getString(R.string.settings_updating_progress, Integer.valueOf(progress));
                    Intrinsics.checkValue("getString(...)", string3);
                    Snackbar snackbar = webActivity.snackbar;
                    // A stored snackbar that is no longer on screen is treated as absent, so a new
                    // one is built rather than updating a hidden bar.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar = snackbar;
                    } else {
                        snackbar = null;
                    }
                    if (snackbar != null) {
                        snackbar.setText(string3);
                        return;
                    }
                    // The new bar is created with -2 as its first argument and saved, so the next
                    // progress call updates its text instead of stacking another bar.
                    Snackbar showSnackbar = webActivity.showSnackbar(-2, string3);
                    showSnackbar.show();
                    webActivity.snackbar = showSnackbar;
                    return;
                }
                // Any negative value dismisses the bar and clears the reference, so a later
                // progress run starts a fresh one.
                Snackbar snackbar2 = webActivity.snackbar;
                if (snackbar2 != null) {
                    snackbar2.dismiss();
                }
                webActivity.snackbar = null;
                if (progress == -2) {
                    // Only -2 adds a notice after dismissal; -1 and other negatives just clear the
                    // bar.
                    CharSequence text = webActivity.getText(R.string.settings_already_latest);
                    Intrinsics.checkValue("getText(...)", text);
                    // The "download failed" notice gets a Retry action and an 8000 duration, unlike
                    // the progress snackbar.
                    Snackbar showSnackbar2 = webActivity.showSnackbar(8000, text);
                    // The action is a BrowserClickListener variant 7 bound to this activity.
                    showSnackbar2.setAction(R.string.snackbar_action_view, new BrowserClickListener(webActivity, 7));
                    showSnackbar2.show();
                    return;
                }
                return;
        }
    }
}

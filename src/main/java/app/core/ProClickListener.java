/*
 * Handles clicks on the Pro screen's buttons, with mode picking the action. The actions are: close
 * the screen, open the shop page in a browser, start a trial, submit a typed code, take an
 * activation code from the clipboard, ask for a recovery email in a dialog, or show a how-to-use
 * dialog. Results go back through the ProActivity's own methods, such as refreshLicenseUi,
 * showStatus and applyActivationState.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.ProActivity;
import com.quameren.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProClickListener implements View.OnClickListener {
   public final int mode;
   public final ProActivity activity;

   public ProClickListener(ProActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      final int mode = this.mode;
      final ProActivity proActivity = this.activity;
      switch (mode) {
         case 0:
            final int defaultState = ProActivity.DEFAULT_STATE;
            proActivity.finish();
            break;
         case 1:
            final int defaultState2 = ProActivity.DEFAULT_STATE;
            final LicenseManager licenseManager = LicenseManager.INSTANCE;
            final String source = proActivity.source;
            try {
               final StringBuilder sb = new StringBuilder();
               sb.append("https://foldwise.example/go?e=app-pro&r=app&m=");
               sb.append(source);
               // The activity's source is added as the m query parameter. If no app handles the
               // view intent, startActivity throws and the failure is only logged.
               proActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())).addCategory("android.intent.category.BROWSABLE"));
            }
            catch (Exception ex) {
               Log.w("Foldwise", "no browser for the shop link");
            }
            break;
         case 2:
            final int defaultState3 = ProActivity.DEFAULT_STATE;
            final LicenseManager licenseManager2 = LicenseManager.INSTANCE;
            // A trial starts at most once: not after one has started and not when access is
            // already granted. The start is stored as wall-clock milliseconds in vh_pro, and
            // apply() writes it in the background.
            if (!LicenseManager.hasTrialStarted(proActivity) && !licenseManager2.hasAccess(proActivity)) {
               proActivity.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).apply();
               proActivity.refreshLicenseUi();
               Snackbar.make(proActivity.findViewById(R.id.root), R.string.pro_trial_started, 0).show();
               break;
            }
            break;
         case 3:
            proActivity.submitCode();
            break;
         case 4:
            final int defaultState4 = ProActivity.DEFAULT_STATE;
            // Takes the first clip item as text. No clip, an empty clip, a null item or null text
            // all become an empty string, which then fails the match.
            ClipData primaryClip = proActivity.getSystemService(ClipboardManager.class).getPrimaryClip();
            String clipText;
            if (primaryClip != null) {
               if (primaryClip.getItemCount() <= 0) {
                  primaryClip = null;
               }
               if (primaryClip != null) {
                  final ClipData.Item item = primaryClip.getItemAt(0);
                  if (item != null) {
                     final CharSequence sequence = item.coerceToText(proActivity);
                     if (sequence != null) {
                        clipText = sequence.toString();
                     }
                     else {
                        clipText = null;
                     }
                  }
                  else {
                     clipText = null;
                  }
               }
               else {
                  clipText = null;
               }
            }
            else {
               clipText = null;
            }
            if (clipText == null) {
               clipText = "";
            }
            // A code is letters, digits, underscore or hyphen: at least 20 of them, a dot, then at
            // least 40. The first match anywhere in the text is used, so text around it is
            // ignored, while a run of only 19 before the dot never matches.
            final Pattern compile = Pattern.compile("[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{40,}");
            final Matcher matcher = compile.matcher(clipText);
            final Matcher find = matcher.find(0) ? matcher : null;
            String stateId = null;
            if (find != null) {
               stateId = find.group();
            }
            if (stateId == null) {
               proActivity.showStatus(R.string.pro_code_invalid, true);
               break;
            }
            proActivity.applyActivationState(stateId);
            break;
         case 5:
            final int defaultState5 = ProActivity.DEFAULT_STATE;
            // Builds the recovery dialog: an outlined email field inside a frame padded 20 dp at
            // the sides and 10 dp on top. The dp value is converted with the display density, e.g.
            // 20 × 2.0 = 40 px.
            final TextInputLayout inputLayout = new TextInputLayout(proActivity, null, R.attr.textInputOutlinedStyle);
            inputLayout.setHint(proActivity.getString(R.string.pro_recover_email));
            final TextInputEditText edit = new TextInputEditText(inputLayout.getContext(), null);
            edit.setInputType(33);
            edit.setSingleLine(true);
            inputLayout.addView((View) edit);
            final int padding = (int) (20 * proActivity.getResources().getDisplayMetrics().density);
            final FrameLayout container = new FrameLayout(proActivity);
            container.setPadding(padding, padding / 2, padding, 0);
            container.addView((View) inputLayout);
            final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(proActivity);
            alertDialogBuilder.setTitle(R.string.pro_recover_title);
            alertDialogBuilder.setMessage(R.string.pro_recover_body);
            alertDialogBuilder.setView(container);
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            // Send passes the edit field and activity to ActionClickListener in mode 2; cancel
            // only closes the dialog.
            alertDialogBuilder.setPositiveButton(R.string.pro_recover_send, new ActionClickListener((TextView) edit, 2, proActivity));
            alertDialogBuilder.show();
            break;
         default:
            final int defaultState6 = ProActivity.DEFAULT_STATE;
            final MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(proActivity);
            alertDialogBuilder2.setTitle(R.string.pro_use_title);
            alertDialogBuilder2.setMessage(R.string.pro_use_first);
            alertDialogBuilder2.setNegativeButton(android.R.string.cancel, null);
            // Got it hands over to DialogChoiceListener in mode 1.
            alertDialogBuilder2.setPositiveButton(R.string.pro_use_got_it, new DialogChoiceListener(proActivity, 1));
            alertDialogBuilder2.show();
            break;
      }
   }
}

/*
 * Click handler for PinSetupActivity. Kind 0 goes back, kind 1 copies the recovery code, kinds 2
 * and 3 switch to the CHECK and CODE steps, and any other kind verifies the check PIN.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Toast;

import app.actions.ClipboardClearTask;

import com.quameren.android.PinSetupActivity;

public final class PinSetupClickListener implements View.OnClickListener {
    public final int kind;
    public final PinSetupActivity activity;

    public PinSetupClickListener(PinSetupActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PinSetupActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                int i = PinSetupActivity.DEFAULT_MODE;
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                int i2 = PinSetupActivity.DEFAULT_MODE;
                // The copied text is activity.recoveryCode as it is at click time.
                ClipData newPlainText = ClipData.newPlainText(activity.getString(2131886242), activity.recoveryCode);
                // mark the clip as sensitive so the system hides it in clipboard previews
                ClipDescription description = newPlainText.getDescription();
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                description.setExtras(bundle);
                // setPrimaryClip replaces whatever the clipboard held before.
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(newPlainText);
                activity.runPendingOnDestroy = true;
                Toast.makeText(activity, 2131886169, 0).show();
                Handler handler = activity.handler;
                ClipboardClearTask clipboardClearTask = activity.finishTask;
                // Removing the pending callback first restarts the 60-second window on each copy
                // instead of queuing several clear tasks. Copies at 0 s and 50 s lead to a single
                // clear at 110 s.
                handler.removeCallbacks(clipboardClearTask);
                handler.postDelayed(clipboardClearTask, 60000L);
                return;
            case 2:
                int i3 = PinSetupActivity.DEFAULT_MODE;
                activity.showState(PinStep.CHECK);
                return;
            case 3:
                int i4 = PinSetupActivity.DEFAULT_MODE;
                activity.showState(PinStep.CODE);
                return;
            default:
                int i5 = PinSetupActivity.DEFAULT_MODE;
                activity.verifyCheckPin();
                return;
        }
    }
}

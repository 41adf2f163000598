/*
 * Replays one of three deferred calls chosen by kind, keeping its arguments in generic slots.
 * Kinds 0 and 1 forward a text, two strings and a map to MediaDetector, either as an HLS resolve
 * or as a stream resolve with null media kind and trailing value. Any other kind attempts
 * VaultManager.unlock with the text and posts the boolean result to the LockActivity UI thread as
 * an ActionRunnable.
 */
package app.core;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;

import java.util.Map;

public final class DispatchTask implements Runnable {

    public final int kind;

    public final Object owner;

    public final String text;

    public final Object first;

    public final Object second;

    public final Object third;

    /**
     * Callers must fill the slots with types matching the kind, since run casts them unchecked;
     * for the lock branch first is the Button, second the AlertDialog and third the
     * TextInputLayout.
     */
    public DispatchTask(Object obj, String str, Object obj2, Object obj3, Object obj4, int i2) {
        this.kind = i2;
        this.owner = obj;
        this.text = str;
        this.first = obj2;
        this.second = obj3;
        this.third = obj4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MediaDetector) this.owner).resolveHls(this.text, (String) this.first, (String) this.second, (Map) this.third);
                break;
            case 1:
                ((MediaDetector) this.owner).resolveStream(this.text, null, (String) this.first, (String) this.second, (Map) this.third, null);
                break;
            default:
                LockActivity lockActivity = (LockActivity) this.owner;
                int i2 = LockActivity.NONE;
                // An exception from unlock leaves this false, so a thrown error is reported the
                // same way as an unsuccessful unlock.
                boolean unlocked = false;

                try {
                    unlocked = VaultManager.unlock(lockActivity, this.text);
                } catch (Exception unused) {
                }
                AlertDialog dialog = (AlertDialog) this.second;
                TextInputLayout textInputLayout = (TextInputLayout) this.third;
                Button button = (Button) this.first;
                lockActivity.runOnUiThread(new ActionRunnable(button, unlocked, dialog, lockActivity, textInputLayout));
                break;
        }
    }
}

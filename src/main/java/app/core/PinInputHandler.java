/*
 * Handles input from the lock and PIN-setup screens, with mode choosing the case. Mode 0 closes
 * the lock screen when the result is true. Mode 1 takes an entered PIN, disables the pad and runs
 * the unlock on a background thread, using the activity's unlockRunning flag to prevent a second
 * run. Any other mode drives PIN setup: it rejects weak choices, then checks the confirmation
 * against the stored PIN and starts the work when they match.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;

import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.text.Ranges;
import kotlin.jvm.functions.Function1;

public final class PinInputHandler implements Function1 {
   public final int mode;
   public final AppCompatActivity activity;

   public PinInputHandler(AppCompatActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object obj) {
      int index = 0;
      final AppCompatActivity serviceContext = this.activity;
      switch (mode) {
         case 0: {
            final boolean unlocked = (Boolean) obj;
            final int lockState = LockActivity.NONE;
            if (unlocked) {
               ((LockActivity) serviceContext).finish();
            }
            return Unit.INSTANCE;
         }
         case 1: {
            final String entered = (String) obj;
            final int lockState = LockActivity.NONE;
            final LockActivity lockActivity = (LockActivity) serviceContext;
            // An entry made while an unlock is already running is ignored.
            if (!lockActivity.unlockRunning) {
               lockActivity.unlockRunning = true;
               final PinPad pinLockView = lockActivity.pinLockView;
               if (pinLockView != null) {
                  pinLockView.setEnabled(false);
                  new Thread(new TaskRunnable(lockActivity, entered, pinLockView, 2), "vh-unlock").start();
               }
            }
            return Unit.INSTANCE;
         }
         default: {
            final String entered = (String) obj;
            final int defaultMode = PinSetupActivity.DEFAULT_MODE;
            final PinSetupActivity pinSetupActivity = (PinSetupActivity) serviceContext;
            // Any earlier error message is cleared before the new entry is judged.
            pinSetupActivity.pad.showMessage(null);
            // At the CHOOSE step the entry is a new PIN to check; at any other step it is compared
            // with the stored PIN.
            if (pinSetupActivity.state == PinStep.CHOOSE) {
               // a PIN of one repeated digit or of consecutive digits is rejected as weak
               Set digits;
               // The set of distinct characters; a single element means every digit is the same,
               // so "1111" gives {1} and is rejected, as is any one-digit PIN.
               switch (entered.length()) {
                  case 0: {
                     digits = kotlin.collections.EmptySet.INSTANCE;
                     break;
                  }
                  case 1: {
                     digits = Ranges.of(entered.charAt(0));
                     break;
                  }
                  default: {
                     final int size = entered.length();
                     digits = new LinkedHashSet<>(MapsKt.mapCapacity(size > 128 ? 128 : size));
                     for (int i = 0; i < entered.length(); i++) {
                        digits.add(entered.charAt(i));
                     }
                     break;
                  }
               }
               if (digits.size() != 1) {
                  // Differences between neighbouring digits. If every one is +1 or every one is
                  // -1, the PIN runs in sequence and is rejected: "1234" gives {1}, "4321" gives
                  // {-1}, and "1357" gives {2} and is accepted.
                  final int stepCount = entered.length() - 1;
                  Iterable steps;
                  if (stepCount < 1) {
                     steps = CollectionsKt.emptyList();
                  }
                  else {
                     final ArrayList<Integer> list = new ArrayList<>(stepCount);
                     while (index < stepCount) {
                        final char first = entered.charAt(index);
                        ++index;
                        list.add(entered.charAt(index) - first);
                     }
                     steps = list;
                  }
                  final Set stepSet = CollectionsKt.toSet(steps);
                  if (!stepSet.equals(Ranges.of(1)) && !stepSet.equals(Ranges.of(-1))) {
                     // A PIN that passes both checks is kept for comparison, and the screen moves
                     // to the confirmation step.
                     pinSetupActivity.pin = entered;
                     pinSetupActivity.showState(PinStep.CONFIRM);
                     return Unit.INSTANCE;
                  }
               }
               pinSetupActivity.pad.showMessage(pinSetupActivity.getString(R.string.pin_err_weak));
            }
            else if (!entered.equals(pinSetupActivity.pin)) {
               // A mismatch sends the user back to choose again, with the mismatch message shown.
               pinSetupActivity.showState(PinStep.CHOOSE);
               pinSetupActivity.pad.showMessage(pinSetupActivity.getString(R.string.pin_err_mismatch));
            }
            else {
               // A matching confirmation starts the setup work.
               pinSetupActivity.startWork();
            }
            return Unit.INSTANCE;
         }
      }
   }
}

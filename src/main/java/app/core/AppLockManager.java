/*
 * Locks the app again after it has been in the background. The class registers as the
 * application's activity-lifecycle callback and as a sensor listener. activeCount tracks
 * activities that are started and not yet stopped. When that count falls to zero, the stop time is
 * recorded and a delayed lock task is posted. When an activity starts again after a longer absence
 * than the lock_after setting, lockNow() clears the unlocked state. Each resume reapplies the
 * secure window flag, launches the lock or cover screen if needsLockScreen() requires it, and,
 * with flip-to-hide on, watches the accelerometer and proximity sensor.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.biometric.BiometricManager;

import com.quameren.android.CoverActivity;
import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PlayerActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.R;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AppLockManager implements Application.ActivityLifecycleCallbacks, SensorEventListener {
   // true while unlocked: no lock screen is needed; lockNow() clears it
   public static volatile boolean unlocked;
   /**
    * Activities started and not yet stopped; zero means none of the app's activities is visible.
    */
   public static int activeCount;
   /**
    * elapsedRealtime when activeCount last fell to zero; it stays 0 until then, so the very first
    * start is never treated as a return.
    */
   public static long stoppedAt;
   /**
    * elapsedRealtime before which a return does not lock; set by extendGrace() and cleared on each
    * resume and on each start from zero activities.
    */
   public static long graceUntil;
   /**
    * Set when an activity stops for a configuration change, so the restart that follows is not
    * counted as a return from the background.
    */
   public static boolean configChanging;
   /**
    * The resumed activity, or null between a pause and the next resume; flip-to-hide acts only
    * while it is set.
    */
   public static Activity currentActivity;
   public static final AppLockManager INSTANCE = new AppLockManager();
   public static final Handler handler = new Handler(Looper.getMainLooper());
   public static final LockTimerTask lockRunnable = new LockTimerTask();
   /**
    * Copy-on-write lists, so a listener that adds or removes listeners while it is being invoked
    * does not disturb the iteration.
    */
   public static final CopyOnWriteArrayList<Function0<Unit>> lockListeners = new CopyOnWriteArrayList<>();
   public static final CopyOnWriteArrayList<Function0<Unit>> flipListeners = new CopyOnWriteArrayList<>();
   public static SensorManager sensorManager;
   public static boolean hasProximitySensor;
   /**
    * Latest proximity verdict; nearSince is when the current face-down streak began, or 0 when
    * there is none.
    */
   public static boolean nearObject;
   public static long nearSince;

   public static final boolean canUseBiometric(Context ctx) {
      // True only when canAuthenticate returns 0, BiometricManager's success code, for the
      // authenticator flags passed.
      return BiometricManager.from(ctx).canAuthenticate(33023) == 0;
   }

   public static final boolean shouldLockOnOpen(AppCompatActivity ctx) {
      // All four must hold: the app_lock setting, no vault key file, licensed access and usable
      // biometrics.
      return ctx.getSharedPreferences("vh_settings", 0).getBoolean("app_lock", false) && !VaultManager.hasKeyFile(ctx) && LicenseManager.INSTANCE.hasAccess(ctx) && canUseBiometric(ctx);
   }

   /**
    * Lock and cover screens never need a lock screen themselves. PIN setup needs one only at the
    * CODE or CHECK step with no vault open. Any other activity needs one while not unlocked and
    * isLockRequired() holds.
    */
   public static final boolean needsLockScreen(Activity activity) {
      if (!(activity instanceof LockActivity) && !(activity instanceof CoverActivity)) {
         boolean needed;
         if (activity instanceof PinSetupActivity) {
            PinStep s = ((PinSetupActivity) activity).state;
            if ((s == PinStep.CODE || s == PinStep.CHECK) && !VaultManager.isOpen()) {
               needed = true;
            } else {
               needed = false;
            }
         } else {
            needed = !unlocked && isLockRequired(activity);
         }

         if (!needed) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * FLAG_SECURE is cleared for the cover screen, or for a non-sensitive activity when no lock is
    * required and leave-no-trace is off or unlicensed; every other case sets it.
    */
   public static final void applySecureFlags(final Activity activity) {
      boolean sensitive = activity instanceof PrivateActivity || activity instanceof PlayerActivity || activity instanceof LockActivity || activity instanceof PinSetupActivity;
      // 8192 is FLAG_SECURE: no screenshots and a blank preview in recents
      if (activity instanceof CoverActivity || !sensitive && !isLockRequired(activity) && (!activity.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) || !LicenseManager.INSTANCE.hasAccess(activity))) {
         activity.getWindow().clearFlags(8192);
      } else {
         activity.getWindow().addFlags(8192);
      }

      // With disguise on, the recents entry also shows the disguise name and icon.
      if (activity.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
         activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getString(R.string.disguise_name), R.drawable.disguise_logo));
      }

   }

   /**
    * A dialog has its own window, so it gets FLAG_SECURE separately; a dialog with no window is
    * left as it is.
    */
   public static final void secureWindow(AppCompatDialog dialog) {
      Window w = dialog.getWindow();
      if (w == null) {
         return;
      } else {
         w.addFlags(8192);
         return;
      }
   }

   @Override
   public final void onActivityCreated(Activity activity, Bundle bundle) {
      applySecureFlags(activity);
   }

   @Override
   public final void onActivityStarted(Activity activity) {
      long now = SystemClock.elapsedRealtime();
      // Any start cancels the lock task that onActivityStopped posted.
      handler.removeCallbacks(lockRunnable);
      // Only a return from the background is checked. Example with lock_after 30000: stopped at
      // 100000 and started at 131000 gives 31000 > 30000, so it locks unless graceUntil is after
      // 131000. With disguise the delay is 0.
      if (activeCount == 0 && !configChanging && stoppedAt > 0L) {
         long lockAfter;
         if (activity.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
            lockAfter = 0L;
         } else {
            lockAfter = activity.getSharedPreferences("vh_settings", 0).getLong("lock_after", 30000L);
         }

         if (now - stoppedAt > lockAfter && now >= graceUntil) {
            lockNow();
         }
      }

      // The grace period covers only this one return, because it is cleared after the check.
      if (activeCount == 0) {
         graceUntil = 0L;
      }

      configChanging = false;
      ++activeCount;
      Window window = activity.getWindow();
      if (window != null) {
         View decorView = window.getDecorView();
         if (decorView != null) {
            // Content is made transparent while a lock screen is due, so it is not shown before
            // the lock or cover screen covers it.
            decorView.setAlpha(needsLockScreen(activity) ? 0.0F : 1.0F);
         }
      }

   }

   @Override
   public final void onActivityPaused(Activity activity) {
      if (currentActivity == activity) {
         currentActivity = null;
      }

      // Sensors are watched only from resume to pause, so flip-to-hide stops once no activity is
      // in front.
      SensorManager manager = sensorManager;
      if (manager != null) {
         manager.unregisterListener(this);
      }

      sensorManager = null;
   }

   @Override
   public final void onActivityResumed(Activity activity) {
      currentActivity = activity;
      graceUntil = 0L;
      // Reapplied on every resume, so a changed setting takes effect when returning to a screen.
      applySecureFlags(activity);
      // The earlier registration is dropped first, so the listener is never registered twice.
      SensorManager previous = sensorManager;
      if (previous != null) {
         previous.unregisterListener(this);
      }

      sensorManager = null;
      if (activity.getSharedPreferences("vh_settings", 0).getBoolean("flip_to_hide", false) && LicenseManager.INSTANCE.hasAccess(activity)) {
         Object service = activity.getSystemService("sensor");
         SensorManager manager;
         if (service instanceof SensorManager) {
            manager = (SensorManager) service;
         } else {
            manager = null;
         }

         if (manager != null) {
            // Flip-to-hide needs an accelerometer. The proximity sensor is optional; without one,
            // hasProximitySensor makes the flip test skip the covered check.
            Sensor accelerometer = manager.getDefaultSensor(1);
            if (accelerometer != null) {
               sensorManager = manager;
               nearSince = 0L;
               manager.registerListener(this, accelerometer, 2);
               Sensor proximity = manager.getDefaultSensor(8);
               hasProximitySensor = proximity != null;
               nearObject = false;
               if (proximity != null) {
                  manager.registerListener(this, proximity, 2);
               }
            }
         }
      }

      Window window = activity.getWindow();
      if (window != null) {
         View decorView = window.getDecorView();
         if (decorView != null) {
            decorView.setAlpha(needsLockScreen(activity) ? 0.0F : 1.0F);
         }
      }

      // With disguise on, the cover screen is shown instead of the lock screen.
      if (needsLockScreen(activity)) {
         Class<?> target;
         if (activity.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
            target = CoverActivity.class;
         } else {
            target = LockActivity.class;
         }

         Intent intent = (new Intent(activity, target)).addFlags(65536);
         activity.startActivity(intent);
      }

   }

   @Override
   public final void onActivityStopped(Activity activity) {
      // Clamped at zero so that later checks against zero still hold after an unmatched stop.
      --activeCount;
      if (activeCount < 0) {
         activeCount = 0;
      }

      // A configuration change only marks the coming restart; stoppedAt and the timer are left as
      // they were.
      if (activity.isChangingConfigurations()) {
         configChanging = true;
      } else if (activeCount == 0) {
         stoppedAt = SystemClock.elapsedRealtime();
         handler.removeCallbacks(lockRunnable);
         long lockAfter;
         if (activity.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
            lockAfter = 0L;
         } else {
            lockAfter = activity.getSharedPreferences("vh_settings", 0).getLong("lock_after", 30000L);
         }

         // The task fires one second after the lock delay, e.g. 31000 ms for the default 30000,
         // unless an activity starts first.
         handler.postDelayed(lockRunnable, lockAfter + 1000L);
      }

   }

   @Override
   public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public final void onActivityDestroyed(Activity activity) {
   }

   @Override
   public final void onSensorChanged(SensorEvent event) {
      int type = event.sensor.getType();
      // Proximity readings only update nearObject; the flip decision is made on accelerometer
      // readings.
      if (type == 8) {
         float distance = event.values[0];
         float maxRange = event.sensor.getMaximumRange();
         float threshold;
         // Threshold is the smaller of 5 and the sensor's maximum range, so with a maximum range
         // of 1, only a distance below 1 counts as near.
         if (maxRange > 5.0F) {
            threshold = 5.0F;
         } else {
            threshold = maxRange;
         }

         nearObject = distance < threshold;
         return;
      }

      // face down: gravity along -z, little on x and y, and covered if a proximity sensor exists
      boolean flipped = event.values[2] < -8.0F && Math.abs(event.values[0]) < 3.0F && Math.abs(event.values[1]) < 3.0F && (!hasProximitySensor || nearObject);
      long now = SystemClock.elapsedRealtime();
      if (!flipped) {
         nearSince = 0L;
         return;
      }

      // nearSince marks the first face-down reading of a streak; any reading that is not face-down
      // resets it to 0.
      if (nearSince == 0L) {
         nearSince = now;
      }

      // The phone must stay face down for 350 ms; a first reading at 1000 and a later one at 1350
      // trigger. Resetting nearSince means a further trigger needs a fresh 350 ms.
      if (now - nearSince >= 350L) {
         Activity current = currentActivity;
         if (current != null) {
            nearSince = 0L;
            Iterator<Function0<Unit>> iterator = flipListeners.iterator();
            while (iterator.hasNext()) {
               iterator.next().invoke();
            }

            // Flip listeners run first, then the app locks and its task goes to the background.
            lockNow();
            current.moveTaskToBack(true);
         }
      }

   }

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   /**
    * Disguise always requires a lock. Otherwise app_lock must be on, and either a vault key file
    * exists or licensed access and biometrics are both available.
    */
   public static final boolean isLockRequired(Context ctx) {
      if (!ctx.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
         if (ctx.getSharedPreferences("vh_settings", 0).getBoolean("app_lock", false)) {
            if (!VaultManager.hasKeyFile(ctx) && LicenseManager.INSTANCE.hasAccess(ctx) && canUseBiometric(ctx) || VaultManager.hasKeyFile(ctx)) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   /**
    * Clears the unlocked state and the cached vault data before listeners run. The vault's
    * listeners are told only when a vault was open.
    */
   public static void lockNow() {
      unlocked = false;
      VaultManager.fakeFlag = false;
      VaultManager.decoyBiometricOn = null;
      VaultManager.pendingErase = null;
      if (VaultManager.state != null) {
         VaultManager.state = null;
         VaultManager.notifyListeners();
      }

      Iterator<Function0<Unit>> iterator = lockListeners.iterator();

      while (iterator.hasNext()) {
         iterator.next().invoke();
      }

   }

   public static void extendGrace() {
      // Returns within the next 180000 ms (three minutes) do not lock in onActivityStarted.
      graceUntil = SystemClock.elapsedRealtime() + 180000L;
   }
}

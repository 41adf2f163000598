/*
 * Performs a license server request and posts the outcome to the Pro screen with runOnUiThread.
 * The first constructor sets mode 0, which claims a code at /api/claim and turns the response into
 * a LicenseStatus. The second constructor differs only in argument order and sets mode 1, which
 * posts an email to /api/recover.
 */
package app.core;

import android.util.Log;

import app.tasks.BackgroundTask;

import com.quameren.android.ProActivity;

import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

public final class ProRemoteTask implements Runnable {
   public final int mode;
   public final ProActivity activity;
   public final String payload;

   public ProRemoteTask(ProActivity activity, String payload) {
      this.mode = 0;
      this.activity = activity;
      this.payload = payload;
   }

   public ProRemoteTask(String payload, ProActivity activity) {
      this.mode = 1;
      this.payload = payload;
      this.activity = activity;
   }

   @Override
   public final void run() {
      ProActivity proActivity = this.activity;
      String str = this.payload;
      switch (this.mode) {
         case 0: {
            // OFFLINE is the default: a request that throws, or a 5xx reply, leaves it unchanged.
            LicenseStatus status = LicenseStatus.OFFLINE;
            final int defaultState = ProActivity.DEFAULT_STATE;
            final LicenseManager licenseManager = LicenseManager.INSTANCE;
            claim: {
               final Pair response;
               try {
                  final JSONObject put = new JSONObject().put("code", str);
                  response = LicenseManager.post("/api/claim", put);
               }
               catch (Exception ex) {
                  Log.w("Foldwise", "claim failed: " + ex.getClass().getSimpleName());
                  break claim;
               }
               // A 200 reply carries a token that is activated locally. The activation result's
               // ordinal picks the status: 0 ACTIVE, 1 KEY_EXPIRED, 2 INVALID, and any other
               // ordinal throws.
               final int intValue = ((Number) response.getFirst()).intValue();
               final String body = (String) response.getSecond();
               if (intValue == 200) {
                  String token = "";
                  try {
                     token = new JSONObject(body).optString("token");
                  }
                  catch (Exception ex) {
                     // an unreadable body leaves the token empty
                  }
                  switch (licenseManager.activate(proActivity, token).ordinal()) {
                     default: {
                        throw new NoWhenBranchMatchedException();
                     }
                     case 2: {
                        status = LicenseStatus.INVALID;
                        break;
                     }
                     case 1: {
                        status = LicenseStatus.KEY_EXPIRED;
                        break;
                     }
                     case 0: {
                        status = LicenseStatus.ACTIVE;
                        break;
                     }
                  }
               }
               else if (intValue != 429) {
                  // server errors count as offline
                  if (500 > intValue || intValue >= 600) {
                     status = LicenseStatus.CODE_EXPIRED;
                  }
               }
               else {
                  status = LicenseStatus.TOO_MANY;
               }
            }
            proActivity.runOnUiThread(new BackgroundTask(proActivity, 9, status));
            break;
         }
         default: {
            final int defaultState = ProActivity.DEFAULT_STATE;
            final LicenseManager licenseManager = LicenseManager.INSTANCE;
            boolean recovered;
            try {
               final JSONObject put = new JSONObject().put("email", str);
               final int intValue = ((Number) LicenseManager.post("/api/recover", put).getFirst()).intValue();
               // Only a 2xx status counts as recovered; any exception, a network failure included,
               // counts as not recovered.
               recovered = (200 <= intValue && intValue < 300);
            }
            catch (Exception ex) {
               recovered = false;
            }
            // StatusMessageRunnable in mode 2 reports the outcome on the UI thread.
            proActivity.runOnUiThread(new StatusMessageRunnable(proActivity, recovered, 2));
            break;
         }
      }
   }
}

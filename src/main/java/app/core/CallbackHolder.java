package app.core;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.quameren.android.PrivateActivity;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

/** The screens' back handlers (OnBackPressedCallback); type picks the screen. */
public final class CallbackHolder extends OnBackPressedCallback {
   public Object payload;
   public int type;

   /**
    * The activity constructor starts enabled, and the (type, payload) constructor starts disabled.
    */
   public CallbackHolder(boolean flag) {
      super(flag);
   }

   public CallbackHolder(AppCompatActivity activity, int type) {
      this(true);
      this.type = type;
      this.payload = activity;
   }

   /** BrowserActivity's back handler (type 5). */
   public CallbackHolder(BrowserActivity activity) {
      this(activity, 5);
   }

   public CallbackHolder(int type, Object payload) {
      this(false);
      this.type = type;
      this.payload = payload;
   }

   @Override
   public void handleOnBackPressed() {
      switch (this.type) {
         case 3:
            // PrivateActivity: enabled only while the trash is shown; back returns to the list.
            ((PrivateActivity) this.payload).setTrashMode(false);
            return;
         case 4: {
            // WebActivity: back leaves fullscreen video first, then goes back in the page
            // history, and closes the browser when there is none.
            WebActivity activity = (WebActivity) this.payload;
            WebView webView = activity.webView;
            if (activity.customView != null) {
               WebActivity.exitFullscreen(activity);
            } else if (!activity.startVisible && webView.canGoBack()) {
               webView.goBack();
            } else {
               activity.finish();
            }
            return;
         }
         case 5: {
            // BrowserActivity: the same order as WebActivity's.
            BrowserActivity activity = (BrowserActivity) this.payload;
            if (activity.getCustomView() != null) {
               BrowserActivity.exitFullscreen(activity);
            } else if (!activity.startVisible && activity.webView.canGoBack()) {
               activity.webView.goBack();
            } else {
               activity.finish();
            }
            return;
         }
         case 2:
            // PinSetupActivity: back abandons the setup.
            ((AppCompatActivity) this.payload).finish();
            return;
         default:
            // CoverActivity and LockActivity: back never gets past the cover or the lock; the
            // task goes to the background instead.
            ((AppCompatActivity) this.payload).moveTaskToBack(true);
            return;
      }
   }
}

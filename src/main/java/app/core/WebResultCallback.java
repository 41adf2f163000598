package app.core;

import b.b_2;
import com.quameren.android.R;
import com.quameren.android.WebActivity;

import kotlin.jvm.functions.Function0;

public final class WebResultCallback implements b_2 {
    public final int action;
    public final WebActivity activity;

    public WebResultCallback(WebActivity webActivity, int i) {
        this.action = i;
        this.activity = webActivity;
    }

    /**
     * Handles the permission result. The pending action runs and is cleared whether or not
     * permission was granted.
     */
    @Override // b.b_2
    public void a(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        WebActivity webActivity = this.activity;
        Function0 function0 = webActivity.pendingPermissionAction;
        if (function0 != null) {
            function0.invoke();
        }
        webActivity.pendingPermissionAction = null;
        // Only a denial shows the snackbar with a settings action. It uses duration 0, unlike the
        // 8000 used elsewhere.
        if (!booleanValue) {
            CharSequence text = webActivity.getText(R.string.file_permission_needed);
            c1.e_2.d("getText(...)", text);
            L0.l_2 snackbar = webActivity.showSnackbar(0, text);
            snackbar.j(R.string.action_settings, new ActionClickListener2(webActivity, 5));
            snackbar.k();
        }
    }
}

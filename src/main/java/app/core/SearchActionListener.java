/*
 * Editor action handler whose kind picks the screen. Kind 0 verifies the check PIN on
 * PinSetupActivity, kind 1 submits a code on ProActivity, and any other kind loads the typed
 * address in the browser. The return value tells the text view whether the action was consumed.
 */
package app.core;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.refs.Intrinsics;

import com.quameren.android.PinSetupActivity;
import com.quameren.android.ProActivity;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final AppCompatActivity activity;

    public SearchActionListener(AppCompatActivity serviceContext, int i) {
        this.kind = i;
        this.activity = serviceContext;
    }

    /** BrowserActivity's address bar (kind 2). */
    public SearchActionListener(BrowserActivity browser) {
        this(browser, 2);
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        AppCompatActivity serviceContext = this.activity;
        boolean z = false;
        switch (this.kind) {
            case 0:
                ((PinSetupActivity) serviceContext).verifyCheckPin();
                return true;
            case 1:
                // Action 6 is the IME done action. Only that action submits, and only that action
                // is reported as handled, so other actions keep their default behaviour.
                if (i == 6) {
                    ((ProActivity) serviceContext).submitCode();
                }
                if (i == 6) {
                    z = true;
                }
                return z;
            default:
                // accept the "go" action or a hardware enter key press
                if (i != 2) {
                    // Only the key-down event counts, so one Enter press does not load the page
                    // twice.
                    if (keyEvent == null || keyEvent.getKeyCode() != 66 || keyEvent.getAction() != 0) {
                        return z;
                    }
                }
                // The bar can sit in BrowserActivity or WebActivity; any other activity fails the
                // cast to WebActivity.
                if (serviceContext instanceof BrowserActivity) {
                    BrowserActivity browser = (BrowserActivity) serviceContext;
                    browser.loadInput(browser.addressBar.getText().toString());
                    return true;
                }
                WebActivity webActivity = (WebActivity) serviceContext;
                EditText editText = webActivity.addressField;
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("address");
                    throw null;
                }
                webActivity.navigate(editText.getText().toString());
                return true;
        }
    }
}

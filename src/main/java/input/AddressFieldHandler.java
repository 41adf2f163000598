package input;

import android.view.View;
import android.widget.EditText;

import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

/**
 * Focus listener of the browser's address field (kind 2). While the field has focus it shows the
 * page's full URL, selected, so it can be edited or replaced; when focus leaves, the short form
 * (host without "www.") comes back through updateAddressBar.
 */
public final class AddressFieldHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public AddressFieldHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 2: {
                if (this.target instanceof BrowserActivity) {
                    // BrowserActivity's address bar: the same, through its updateAddress.
                    BrowserActivity browser = (BrowserActivity) this.target;
                    String page = browser.webView.getUrl();
                    if (page == null) page = "";
                    if (hasFocus) {
                        browser.addressBar.setText(page.startsWith("about:") ? "" : page);
                        browser.addressBar.selectAll();
                    } else {
                        browser.updateAddress(page);
                    }
                    return;
                }
                WebActivity activity = (WebActivity) this.target;
                String url = activity.webView.getUrl();
                if (url == null) url = "";
                if (hasFocus) {
                    EditText field = activity.addressField;
                    // about: pages (the start page, a wiped tab) show an empty field.
                    field.setText(url.startsWith("about:") ? "" : url);
                    field.selectAll();
                } else {
                    activity.updateAddressBar(url);
                }
                return;
            }
            default:
                return;
        }
    }
}

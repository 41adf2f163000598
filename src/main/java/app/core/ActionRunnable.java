/*
 * Defines a Runnable that does one of two jobs, chosen by which constructor built it. The media
 * constructor sets kind 0. That job probes each feed item's URL and keeps it as an mp4 SiteOption
 * when the probe returns nothing or reports video content. It then hands the first kept option and
 * the full list to the MediaDetector as a VideoStreamFactory. The lock constructor sets kind 1.
 * That job reacts to a PIN check: it shows an error, or dismisses the dialog, opens
 * PinSetupActivity in mode 2, marks the app unlocked and finishes the LockActivity.
 */
package app.core;

import android.content.Intent;
import android.widget.Button;

import app.refs.IdValidator;
import app.refs.Intrinsics;
import app.vault.FeedItem;
import app.vault.HeadInfo;
import app.vault.HttpClient;
import app.vault.MediaKind;
import app.vault.MediaPatterns;
import app.vault.SiteOption;

import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.R;

import androidx.appcompat.app.AlertDialog;

import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class ActionRunnable implements Runnable {
    /**
     * 0 runs the media branch; every other value, including the 1 set by the lock constructor,
     * falls to the default branch.
     */
    public final int kind;
    public final Object owner;
    /**
     * list, extra and input are shared slots whose types depend on kind. For kind 0 they hold a
     * List of FeedItem, a cookie string and a referrer. For kind 1 they hold an AlertDialog, a
     * LockActivity and a TextInputLayout.
     */
    public final Object list;
    public final Object extra;
    public final Object input;
    /**
     * For kind 0 this is freeOnly, passed on to VideoStreamFactory. For kind 1 it says whether the
     * entered PIN was correct.
     */
    public final boolean flag;

    public ActionRunnable(MediaDetector owner, List list, String cookies, String referrer, boolean freeOnly) {
        this.kind = 0;
        this.owner = owner;
        this.list = list;
        this.extra = cookies;
        this.input = referrer;
        this.flag = freeOnly;
    }

    public ActionRunnable(Button button, boolean correct, AlertDialog dialog, LockActivity activity, TextInputLayout layout) {
        this.kind = 1;
        this.owner = button;
        this.flag = correct;
        this.list = dialog;
        this.extra = activity;
        this.input = layout;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MediaDetector owner = (MediaDetector) this.owner;
                owner.getClass();
                // Collects one SiteOption per accepted feed item, in feed order.
                ArrayList swVariants = new ArrayList();
                Iterator iterator = ((List) this.list).iterator();
                String referrer = (String) this.input;
                while (iterator.hasNext()) {
                    FeedItem item = (FeedItem) iterator.next();
                    HttpClient client = HttpClient.INSTANCE;
                    String url = item.url;
                    // Each probe uses headers built from the item URL and the referrer, with no
                    // extra headers.
                    LinkedHashMap headers = HttpClient.buildHeaders(url, referrer, MapsKt.emptyMap());
                    HeadInfo head = client.probeContent(url, headers);
                    SiteOption option;
                    // A non-null probe keeps the item only when its content type maps to VIDEO and
                    // records the reported length. A null probe still keeps the item, with length
                    // 0.
                    if (head != null) {
                        IdValidator idValidator = MediaPatterns.AD_HOST_PATTERN;
                        if (MediaPatterns.mediaKindOf(head.contentType) != MediaKind.VIDEO) {
                            option = null;
                        } else {
                            long length = head.length;
                            String label = item.label;
                            int height = item.height;
                            option = new SiteOption(url, 0L, 0, height, "mp4", length, label, null, 128);
                        }
                    } else {
                        long length = 0L;
                        String label = item.label;
                        int height = item.height;
                        option = new SiteOption(url, 0L, 0, height, "mp4", length, label, null, 128);
                    }
                    if (option != null) {
                        swVariants.add(option);
                    }
                }
                // The first kept option becomes the primary stream. If no item was kept, the
                // detector is not called and run just returns.
                Object primary = CollectionUtils.firstOrNull(swVariants);
                if (primary != null) {
                    String cookies = (String) this.extra;
                    boolean onProgress = this.flag;
                    // The referrer goes in as the first argument and an empty string as the
                    // second.
                    owner.applyResult(referrer, "",
                            new VideoStreamFactory((SiteOption) primary, swVariants, cookies, onProgress));
                    return;
                }
                return;
            }
            default: {
                Button button = (Button) this.owner;
                boolean correct = this.flag;
                AlertDialog dialog = (AlertDialog) this.list;
                LockActivity activity = (LockActivity) this.extra;
                TextInputLayout layout = (TextInputLayout) this.input;
                int i = LockActivity.NONE;
                // The button is re-enabled before the result is checked, so it is usable again
                // after a wrong PIN.
                button.setEnabled(true);
                if (!correct) {
                    // A wrong PIN leaves the dialog open with the pin_wrong error on the input
                    // layout.
                    layout.setError(activity.getString(R.string.pin_wrong));
                    return;
                }
                // On a correct PIN: dismiss the dialog, start PIN setup with mode 2, set
                // AppLockManager.unlocked, then finish the lock screen, in that order.
                dialog.dismiss();
                Intrinsics.checkNotNullParameter("ctx", activity);
                Intent intent = new Intent(activity, PinSetupActivity.class).putExtra("mode", 2);
                Intrinsics.checkNotNullExpressionValue("putExtra(...)", intent);
                activity.startActivity(intent);
                AppLockManager.unlocked = true;
                activity.finish();
                return;
            }
        }
    }
}

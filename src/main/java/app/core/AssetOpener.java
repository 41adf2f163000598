/*
 * Opens a file from the WebActivity's bundled assets by name when invoked as a Kotlin one-argument
 * function. It returns the InputStream, or null when the asset cannot be opened; the argument must
 * be a String.
 */
package app.core;

import com.quameren.android.WebActivity;

import java.io.IOException;


import kotlin.jvm.functions.Function1;

public final class AssetOpener implements Function1 {
    public final int action;
    public final WebActivity context;

    public AssetOpener(WebActivity webActivity, int i) {
        this.action = i;
        this.context = webActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Both branches do the same work, so the action value chosen at construction does not
        // change the result.
        switch (this.action) {
            case 0:
                String str = (String) obj;
                c1.e_2.e("it", str);
                try {
                    return this.context.getAssets().open(str);
                } catch (IOException unused) {
                    return null;
                }
            default:
                String str2 = (String) obj;
                c1.e_2.e("it", str2);
                try {
                    return this.context.getAssets().open(str2);
                } catch (IOException unused2) {
                    return null;
                }
        }
    }
}

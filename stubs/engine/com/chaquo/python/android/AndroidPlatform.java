// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    /**
     * The context is ignored here, unlike Chaquopy's platform.
     */
    public AndroidPlatform(Context context) {
    }
}

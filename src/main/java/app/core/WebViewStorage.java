/*
 * Holds the two relative paths where a WebView may keep its session storage.
 */
package app.core;

import java.util.List;

import app.collections.CollectionUtils2;

public abstract class WebViewStorage {
    public static final List SESSION_STORAGE_PATHS = CollectionUtils2.listOf(new String[]{"app_webview/Default/Session Storage", "app_webview/Session Storage"});
}

/*
 * Forwards WebView chrome events to the host screen, using BrowserActivity's members when the host
 * is one and WebActivity's otherwise. Popups, progress, titles and fullscreen video each update
 * the host's views. Fullscreen state is kept in the host's customView and customViewCallback, and
 * onHideCustomView leaves tearing it down to the host's exitFullscreen.
 */
package app.core

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.actions.ClipboardClearTask as ClipboardClearTask
import androidx.appcompat.app.AppCompatActivity
import com.quameren.android.BrowserActivity
import com.quameren.android.WebActivity

class WebViewChromeClient(private val host: AppCompatActivity) : WebChromeClient() {
    /**
     * Unchecked cast, evaluated on each access: every path that reaches it needs the host to be a
     * WebActivity, or a ClassCastException is thrown.
     */
    private val activity get() = host as WebActivity
    // BrowserActivity is served by the branches at the top of the callbacks.
    private val browser get() = host as? BrowserActivity

    override fun onCreateWindow(v: WebView, d: Boolean, u: Boolean, m: android.os.Message): Boolean {
        // Only windows opened by a user gesture are created; returning false tells WebView that no
        // window was made.
        if (!u) return false 
        val popup = WebView(activity)
        popup.webViewClient = WebNavigationClient(kotlin.jvm.internal.Ref.BooleanRef(), popup, activity)
        (m.obj as WebView.WebViewTransport).webView = popup
        // The popup must be placed in the transport before the message is sent, because sending
        // delivers it to the opener.
        m.sendToTarget()
        // Posted on the main WebView, so ClipboardClearTask runs on the UI thread 8000 ms later.
        activity.webView.postDelayed(ClipboardClearTask(6, popup), 8000)
        return true
    }

    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        // Returning true marks every console message as handled, so WebView does not log it
        // itself.
        return true
    }

    override fun onHideCustomView() { browser?.let { BrowserActivity.exitFullscreen(it) } ?: WebActivity.exitFullscreen(activity) }

    override fun onProgressChanged(v: WebView, p: Int) {
        browser?.let { it.progressBar.setProgressCompat(p, true); return }
        activity.progressBar.setProgressCompat(p, true)
    }

    override fun onReceivedTitle(v: WebView, title: String?) {
        browser?.let {
            // The stored title is derived from both the page title and the current URL.
            it.detector.title = BrowserActivity.normalizeTitle(it, title, v.url)
            it.detectorDialog?.onState()
            return
        }
        activity.detector.title = WebActivity.pageTitle(activity, title, v.url)
        activity.popup?.refresh()
    }

    override fun onShowCustomView(v: View, c: WebChromeClient.CustomViewCallback) {
        browser?.let {
            // A second request while a view is already shown is refused by reporting it hidden at
            // once.
            if (it.customView != null) { c.onCustomViewHidden(); return }
            it.customView = v; it.customViewCallback = c
            // -1 is MATCH_PARENT for both sides, so the video fills the container.
            it.fullscreenContainer.addView(v, FrameLayout.LayoutParams(-1, -1))
            it.fullscreenContainer.visibility = View.VISIBLE
            it.fab.visibility = View.GONE
            val ctrl = WindowInsetsControllerCompat(it.window, it.window.decorView)
            ctrl.hide(WindowInsetsCompat.Type.systemBars()); ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            return
        }
        if (activity.customView != null) { c.onCustomViewHidden(); return }
        activity.customView = v; activity.customViewCallback = c
        activity.fullscreenContainer.addView(v, FrameLayout.LayoutParams(-1, -1))
        activity.fullscreenContainer.visibility = View.VISIBLE
        activity.fab.visibility = View.GONE
        val win = activity.window
        val wi = win.decorView
        val ctrl = WindowInsetsControllerCompat(win, wi)
        ctrl.hide(WindowInsetsCompat.Type.systemBars()); ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

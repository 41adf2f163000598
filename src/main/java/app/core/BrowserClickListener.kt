/*
 * Handles clicks for two kinds of host. When the host is a BrowserActivity, action picks one of
 * its buttons and the method returns. Otherwise the host is used as a WebActivity, and action
 * picks among resuming downloads, opening the pro, settings or downloads screens, reloading,
 * starting a saved update, taking a link from the clipboard, and building the overflow popup. The
 * same code means different things on the two hosts: 3 opens the downloads screen on a
 * BrowserActivity but the pro screen on a WebActivity. The popup's pin item reads and rewrites the
 * newline-joined pins value in the vh_settings prefs.
 */
package app.core

import android.view.View
import android.widget.Toast
import app.links.UrlTools
import com.google.android.material.snackbar.Snackbar
import com.quameren.android.DownloadsActivity
import com.quameren.android.R
import androidx.appcompat.app.AppCompatActivity
import com.quameren.android.BrowserActivity
import com.quameren.android.WebActivity

/**
 * Runs the action fixed by the code given at construction. Any code not listed falls through to
 * the popup.
 */
class BrowserClickListener(private val host: AppCompatActivity, private val action: Int) : View.OnClickListener {
    /**
     * Evaluated on each use. A host that is neither a BrowserActivity nor a WebActivity throws
     * ClassCastException at its first use in the second when.
     */
    private val activity get() = host as WebActivity

    @Suppress("DEPRECATION")
    override fun onClick(v: View?) {
        (host as? BrowserActivity)?.let { b ->
            // BrowserActivity's buttons: 2 reload or stop, 3 the downloads, 4 the link on the clipboard, 5 retry,
            // others the found videos.
            when (action) {
                // b.loading is read at click time, so the same button stops a load in progress and
                // reloads once the load has finished.
                2 -> if (b.loading) b.webView.stopLoading() else b.webView.reload()
                3 -> b.startActivity(android.content.Intent(b, DownloadsActivity::class.java))
                4 -> {
                    val cb = b.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // Only the first clip item is read, coerced to text. An empty clipboard gives
                    // an empty string, and a null from extractFirstUrl leads to the snackbar
                    // below.
                    val url = extractFirstUrl(cb.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(b)?.toString().orEmpty())
                    if (url == null) b.makeSnackbar(b.getText(R.string.err_no_url_on_clipboard), Snackbar.LENGTH_SHORT).show() else b.loadInput(url)
                }
                5 -> b.webView.reload()
                else -> b.showDetectorDialog()
            }
            // Returning here means a BrowserActivity never reaches the WebActivity codes below.
            return
        }
        when (action) {
        0 -> {
            // Resumes only paused jobs. The service is started afterwards even when no job was
            // paused.
            for (job in DownloadManager.getJobs().filter { it.state == DownloadState.PAUSED }.toList()) DownloadManager.resumeJob(activity, job.id)
            activity.startDownloadService()
        }
        // Codes 1, 3, 4, 8 and 9 all open the pro screen and differ only in the tag passed with
        // it; code 2 opens the test link instead.
        1 -> LicenseManager.startProActivity(activity, "popup")
        2 -> LicenseManager.openTestLink(activity, "hint")
        3 -> LicenseManager.startProActivity(activity, "ended")
        4 -> LicenseManager.startProActivity(activity, "saved")
        // Opens the system notification settings for this app by passing its own package name as
        // the extra.
        5 -> activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName))
        
        // One button does both: it stops a page that is still loading and reloads one that has
        // finished.
        6 -> if (activity.loading) activity.webView.stopLoading() else activity.webView.reload()
        // Does nothing when no update has been saved.
        7 -> { val info = AppUpdater.loadSavedUpdate(activity); if (info != null) AppUpdater.startUpdate(activity, info) }
        
        8 -> LicenseManager.startProActivity(activity, "queue")
        9 -> LicenseManager.startProActivity(activity, "gallery")
        10 -> activity.startActivity(android.content.Intent(activity, DownloadsActivity::class.java))
        // The overflow menu is built anew on each click, so the pin state and the queue count are
        // current every time it opens.
        11 -> {
            
            
            // v must not be null here because the menu is anchored to the clicked view.
            val popup = androidx.appcompat.widget.PopupMenu(activity, v!!)
            // The menu resource supplies the fixed items, and setForceShowIcon makes their icons
            // show in the popup.
            popup.menuInflater.inflate(R.menu.popup_browser, popup.menu)
            popup.setForceShowIcon(true)
            // A host is found only for http(s) pages when the start screen is hidden. With no
            // host, the pin and queue items are left out.
            val currentHost = activity.webView.url?.takeIf { !activity.startVisible && it.startsWith("http") }?.let { UrlTools.hostOf(it) }
            if (currentHost != null) {
                // Pins are kept as one newline-separated string with blank entries dropped, so a
                // missing or empty value means no pins.
                val pins = activity.getSharedPreferences("vh_settings", android.content.Context.MODE_PRIVATE).getString("pins", "").orEmpty().split("\n").filter { it.isNotBlank() }
                val isPinned = pins.contains(currentHost)
                // Ids 101 and 102 are added in code, outside the menu resource. Orders 5 and 6
                // place them among the inflated items, and the listener below handles them by
                // these ids. The title switches between remove and pin based on the pins read just
                // above.
                val pinItem = popup.menu.add(0, 101, 5, if (isPinned) R.string.remote_pin_remove else R.string.popup_menu_pin)
                pinItem.setIcon(R.drawable.ic_push_pin)
                // blockedCount is read once, so the title shows the count at the moment the popup
                // opens.
                val queued = activity.blockedCount.get()
                // Shows a plural count only when the site level is at least 1 and jobs are queued.
                // Otherwise it names the level, clamped to 0..4 to stay inside titleResIds.
                val queueTitle = if (activity.siteLevel >= 1 && queued > 0) activity.resources.getQuantityString(R.plurals.popup_queue_count, queued, queued) else activity.getString(R.string.popup_queue_level, activity.getString(titleResIds[activity.siteLevel.coerceIn(0, 4)]))
                val queueItem = popup.menu.add(0, 102, 6, queueTitle)
                queueItem.setIcon(R.drawable.ic_download)
            }
            // Every branch returns true, so each item click, known or not, counts as handled.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // currentHost cannot be null here, because item 102 exists only when a host
                    // was found.
                    102 -> PaddingInsetsListener(activity, currentHost, 4).onMenuItemClick(item)
                    101 -> {
                        // The pins are read again at click time rather than reusing the list
                        // above, so a change made while the popup was open is kept.
                        val id = activity.getSharedPreferences("vh_settings", android.content.Context.MODE_PRIVATE)
                        // Loading the pins into a set drops duplicate hosts before the list is
                        // written back.
                        val pins = id.getString("pins", "").orEmpty().split("\n").filter { it.isNotBlank() }.toMutableSet()
                        // Removes the host if it is pinned and adds it if not. apply() writes
                        // asynchronously.
                        if (!currentHost.isNullOrBlank()) { if (pins.contains(currentHost)) pins.remove(currentHost) else pins.add(currentHost!!); id.edit().putString("pins", pins.joinToString("\n")).apply() }
                        // The click is consumed even when the host is blank and nothing was
                        // changed.
                        true
                    }
                    R.id.popup_leave_no_trace -> { Toast.makeText(activity, R.string.browser_no_trace_enabled, Toast.LENGTH_LONG).show(); true }
                    R.id.popup_close_tab -> { activity.finish(); true }
                    // Starts another WebActivity on top, with no flags, so this one stays in the
                    // back stack.
                    R.id.popup_new_tab -> { activity.startActivity(android.content.Intent(activity, WebActivity::class.java)); true }
                    R.id.popup_history -> { LicenseManager.startProActivity(activity, "history"); true }
                    R.id.popup_downloads -> { activity.startActivity(android.content.Intent(activity, DownloadsActivity::class.java)); true }
                    R.id.popup_bookmarks -> { LicenseManager.startProActivity(activity, "bookmarks"); true }
                    R.id.popup_settings -> { activity.startActivity(android.content.Intent(activity, com.quameren.android.SettingsActivity::class.java)); true }
                    else -> true
                }
            }
            popup.show()
        }
        12 -> {
            
            val cb = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // A missing or empty clip gives an empty string, and so no URL.
            val clip = cb.primaryClip?.takeIf { it.itemCount > 0 }
            val text = clip?.getItemAt(0)?.coerceToText(activity)?.toString().orEmpty()
            val url = extractFirstUrl(text)
            // With no URL, a short snackbar is shown on a view looked up by id, and nothing else
            // happens.
            if (url == null) Snackbar.make(activity.findViewById<View>(2131362263), R.string.err_no_url_on_clipboard, Snackbar.LENGTH_SHORT).show()
            else {
                val prefs = activity.getSharedPreferences("vh_settings", android.content.Context.MODE_PRIVATE)
                // The clipboard is cleared only when leave-no-trace is on and access is granted,
                // and this happens before navigating.
                if (prefs.getBoolean("leave_no_trace", false) && LicenseManager.hasAccess(activity)) { val cb2 = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cb2.clearPrimaryClip() }
                activity.navigate(url)
            }
        }
        // Code 13 reloads without the stop check of code 6. Any code not listed, negatives
        // included, falls to showPopup.
        13 -> activity.webView.reload()
        else -> activity.showPopup()
    }}
}

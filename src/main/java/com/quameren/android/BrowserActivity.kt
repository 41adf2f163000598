/*
 * Runs a WebView browser that also collects videos seen on the page and queues their downloads.
 * onCreate configures the WebView and installs hook.js, either as a document-start script or held
 * back for later. It also starts the daily update checks, restores the saved id maps and page, and
 * registers a listener with the job registry that onDestroy removes again. Visible state (start
 * page, error, loading, fullscreen view, open dialog) lives in fields, so a night-mode change can
 * re-inflate the layout and replay that state. refreshFab derives the FAB from the store's entry
 * count and load timing, and makeSnackbar places messages in the dialog or over the page.
 */
package com.quameren.android

import app.tasks.BackgroundTask as UpdateCheck
import app.core.WebActivityTask as ActionRunnable
import app.core.ReleaseInfo as AppUpdate
import app.core.CallbackHolder as BackCallback
import app.core.WebActivityInvoker as BrowserCallback
import app.core.WebViewChromeClient as ChromeClient
import app.core.BrowserClickListener as ClickAction
import app.core.ValueMapper as ClientFactory
import app.core.VideoSheetDialog as DetectorDialog
import app.core.MediaDetector as Detector
import app.core.DialogDismissListener as DismissAction
import app.core.QueueHintAction as DownloadAction
import app.core.WebDownloadListener as DownloadListener
import app.core.DownloadTask as DownloadRequest
import app.core.SearchActionListener as EditorActionListener
import app.core.WindowInsetsListener as InsetsListener
import app.core.DownloadManager as JobRegistry
import app.core.ResultHandoffTask as LookupTask
import app.core.WebResultCallback as ResultHandler
import browser.UrlParser
import app.core.VideoExtractor as UrlUtils
import app.core.WebActivityClient as WebClient
import app.vault.MediaKind as EntryKind
import app.vault.PageMediaStore as Jobs
import app.vault.HttpClient as MediaScanner
import input.AddressFieldHandler as FocusListener
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.net.URI

/** In-app browser with a video detector: the download FAB opens the found-video
 *  list in a dialog over the page. */
class BrowserActivity : AppCompatActivity() {
    /**
     * These views are filled in by bindViews after every inflation, so they always point at the
     * current layout; reading one before bindViews throws.
     */
    lateinit var addressBar: EditText
    lateinit var reloadButton: ImageButton
    lateinit var secureIcon: ImageView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var fab: ExtendedFloatingActionButton
    lateinit var startView: View
    lateinit var errorView: View
    lateinit var webView: WebView
    lateinit var fullscreenContainer: FrameLayout
    /**
     * Non-null only while a fullscreen view sits in fullscreenContainer; exitFullscreen clears it
     * together with its callback, and refreshFab keeps the bare FAB hidden while it is set.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** hook.js, kept for later injection when document-start scripts are unsupported. */
    var pendingHookScript: String? = null

    /**
     * setLoading compares this old value with the new one to detect the end of a load.
     */
    @JvmField
    var loading = false
    /**
     * Entry count from the previous refreshFab; the FAB only pops when the new count is larger.
     */
    var lastJobCount = 0

    /**
     * Created in onCreate before the layout exists; its executor is shut down in onDestroy.
     */
    lateinit var detector: Detector
    /**
     * Set by showDetectorDialog; while it is non-null refreshFab does not show the FAB and
     * makeSnackbar targets the dialog.
     */
    var detectorDialog: DetectorDialog? = null

    /**
     * Both maps survive recreation as parallel key and value arrays written by onSaveInstanceState
     * and read back by index in onCreate.
     */
    val choiceIds = HashMap<String, Int>()
    val jobIds = HashMap<String, Int>()

    /** Embedded YouTube / Vimeo player URLs. */
    val embedPlayerUrl = Regex("^https?://(?:www\\.)?(?:youtube(?:-nocookie)?\\.com/embed/|player\\.vimeo\\.com/video/)")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, as the androidx helper expects.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // The WebView is built in code rather than inflated so it outlives layout re-inflation;
        // bindViews moves this one instance into each new container.
        webView = WebView(this)
        detector = Detector(BrowserCallback(this, 1))
        // Only the night bits are kept, so onConfigurationChanged can ignore every other kind of
        // configuration change.
        uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        setContentView(R.layout.activity_browser)
        bindViews()

        // Media will not autoplay without a user gesture, file and content URIs are blocked, and
        // mixed content follows the compatibility mode.
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.setSupportMultipleWindows(false)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Requests made outside the WebView send the same user agent string as the page.
        MediaScanner.userAgent = settings.userAgentString
        MediaScanner.cookieProvider = ClientFactory(3)

        // Check for a yt-dlp update at most once a day.
        val ytPrefs = getSharedPreferences("vh_ytdlp", MODE_PRIVATE)
        // Elapsed time since the stored "checked" stamp; with no stamp the default 0 makes the
        // difference huge, so the first launch always checks. 86,400,000 ms is 24 hours.
        if (System.currentTimeMillis() - ytPrefs.getLong("checked", 0L) >= YT_UPDATE_MS) {
            // Daemon threads do not keep the JVM alive for their own sake.
            Thread(UpdateCheck(this, 10, ytPrefs), "vh-ytdlp-update")
                .apply { isDaemon = true }.start()
        }

        // Same daily check for a newer app release.
        val onUpdateFound = BrowserCallback(this, 2)
        // The same preference file is read back by checkAppUpdate.
        val updatePrefs = applicationContext.getSharedPreferences("vh_app_update", MODE_PRIVATE)
        if (System.currentTimeMillis() - updatePrefs.getLong("checked", 0L) >= APP_CHECK_MS) {
            Thread(UpdateCheck(updatePrefs, 1, onUpdateFound), "vh-app-update")
                .apply { isDaemon = true }.start()
        }
        // post runs the task on the main thread once the anchor view has been queued for layout.
        findViewById<View>(R.id.snackbar_anchor).post(ActionRunnable(this, 0))

        // Everything observed on the page streams in from hook.js.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The bridge accepts messages from every origin ("*") and is only added where the
            // feature exists.
            WebViewCompat.addWebMessageListener(
                webView, "vhBridge", setOf("*"), ResultHandler(this))
        }
        // use closes the reader after the whole asset has been read.
        val hookScript = assets.open("hook.js").bufferedReader().use { it.readText() }
        // Earliest possible injection: before the first navigation.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, hookScript, setOf("*"))
        } else {
            pendingHookScript = hookScript
        }

        webView.webViewClient = WebClient(this)
        webView.webChromeClient = ChromeClient(this)
        webView.setDownloadListener(DownloadListener(this))

        // Tied to this activity's lifecycle, so the callback is dropped when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, BackCallback(this))

        // Restore the job and choice ids saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Job ids are restored only when both job arrays are present, and choice ids only
            // inside that branch and only when both choice arrays are present.
            val keys = savedInstanceState.getStringArray("vh_job_keys")
            if (keys != null) {
                val ids = savedInstanceState.getIntArray("vh_job_ids")
                if (ids != null) {
                    for (i in keys.indices) jobIds[keys[i]] = ids[i]
                    val choiceKeys = savedInstanceState.getStringArray("vh_choice_keys")
                    if (choiceKeys != null) {
                        val choiceValues = savedInstanceState.getIntArray("vh_choice_ids")
                        if (choiceValues != null) {
                            for (i in choiceKeys.indices) choiceIds[choiceKeys[i]] = choiceValues[i]
                        }
                    }
                }
            }
        }

        // restoreState returns null or an empty list when nothing was restored. A restored page
        // hides the start page. Saved state without a page, or an intent that opens nothing, shows
        // it. A fresh launch with a usable VIEW intent goes through loadInput, which already hides
        // the start page.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState)?.size ?: 0 > 0) {
            setStartVisible(false)
        } else if (savedInstanceState != null || !handleIntent(intent)) {
            setStartVisible(true)
        }

        // Registered after the views exist, because refreshFab-driven callbacks touch them.
        JobRegistry.listeners += detectorCallback
    }

    /**
     * One instance, created with the activity, is added in onCreate and removed in onDestroy, so
     * the removal matches the registration.
     */
    val detectorCallback = BrowserCallback(this, 0)

    override fun onDestroy() {
        // Unregistering first keeps registry callbacks from reaching views that are about to be
        // torn down.
        JobRegistry.listeners -= detectorCallback
        // shutdownNow also interrupts detector tasks that are still running.
        detector.executor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The Boolean result is ignored here, so an intent without a page leaves the current
        // screen unchanged.
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
        outState.putStringArray("vh_job_keys", jobIds.keys.toTypedArray())
        outState.putIntArray("vh_job_ids", jobIds.values.toIntArray())
        outState.putStringArray("vh_choice_keys", choiceIds.keys.toTypedArray())
        outState.putIntArray("vh_choice_ids", choiceIds.values.toIntArray())
    }

    /** Returns true if the intent carried a page to open. */
    fun handleIntent(intent: Intent?): Boolean {
        // VIEW intents carry the address as data, SEND intents as plain text; any other action, or
        // a missing value, returns false.
        val url = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return false
        // extractUrl picks an address out of the text; when it finds none the intent counts as not
        // handled.
        return UrlParser.extractUrl(url)?.let { loadInput(it); true } ?: false
    }

    // ---- app self-update ------------------------------------------------------

    fun checkAppUpdate() {
        // Returns early when the activity is already going away.
        if (isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("vh_app_update", MODE_PRIVATE)
        // A cached release is used only if the stored code is above 4, a name exists, and the
        // stored url passes isWebUrl; otherwise cached is null and the method returns.
        val cached = prefs.getInt("code", 0)
            .takeIf { it > 4 }
            ?.let { code -> prefs.getString("name", null)?.let { name ->
                prefs.getString("url", null)?.takeIf { UrlParser.isWebUrl(it) }?.let {
                    AppUpdate(code, name, it) } } }
        // Announce a found update at most once a day.
        val toAnnounce = cached?.let {
            val p = getSharedPreferences("vh_app_update", MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Fewer than 24 hours since the last "notified" stamp yields null and the method
            // returns. Otherwise the stamp is written before the snackbar shows, so the next day's
            // check is the earliest repeat.
            if (now - p.getLong("notified", 0L) < APP_CHECK_MS) null
            else { p.edit().putLong("notified", now).apply(); it }
        } ?: return
        val text = getString(R.string.update_available)
        val face = ResourcesCompat.getFont(this, R.font.material)
        // A non-breaking space keeps the label and the release name from wrapping apart. If text
        // has 16 characters, from becomes 17 and the span covers only the name.
        val accented = SpannableStringBuilder(text).append('\u00A0')
        val from = accented.length
        accented.append(toAnnounce.name)
        // When the font cannot be loaded, the name keeps the default typeface.
        if (face != null) {
            accented.setSpan(TypefaceSpan(face), from, accented.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Shown for 8,000 ms; runCatching swallows the failure when no app can open the release
        // url.
        makeSnackbar(accented, 8000)
            .setAction(R.string.update_now) {
                runCatching { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(toAnnounce.url))) } }
            .show()
    }

    // ---- detector dialog (opens over the page, closes back to it) -----------

    fun showDetectorDialog() {
        // INVISIBLE rather than GONE keeps the FAB's layout space while the dialog covers the
        // page.
        val dlg = DetectorDialog(this, detector)
        detectorDialog = dlg
        dlg.setOnDismissListener(DismissAction(this, dlg))
        dlg.show()
        fab.visibility = View.INVISIBLE
    }

    var lastLoadTime = 0L  // for the FAB's just-loaded cooldown

    /** Night-mode bits the views were last built for; a change rebuilds them in place. */
    var uiMode = 0

    /**
     * Only night-mode changes rebuild the views; any other change ends at the comparison below.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val now = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (now == uiMode) return
        uiMode = now
        // Capture state before the views are rebuilt.
        val dlgWasOpen = detectorDialog != null
        // The old dialog belongs to the outgoing theme, so it is dismissed here and reopened after
        // the rebuild.
        detectorDialog?.let { it.dismiss(); detectorDialog = null }
        // The fullscreen view is detached from its old parent first, because a view with a parent
        // cannot be added elsewhere.
        val fs = customView?.also { (it.parent as? ViewGroup)?.removeView(it) }
        // Rebind to the re-inflated fresh-theme layout.
        enableEdgeToEdge()
        setContentView(R.layout.activity_browser)
        bindViews()
        // -1 is MATCH_PARENT in both directions.
        if (fs != null) { fullscreenContainer.addView(fs, FrameLayout.LayoutParams(-1, -1)); fullscreenContainer.visibility = View.VISIBLE }
        // The saved fields replay onto the fresh views; updateAddress gets an empty string when
        // the WebView has no url.
        setStartVisible(startVisible); showError(errorMessage); setLoading(loading); updateAddress(webView.url.orEmpty())
        refreshFab(); if (dlgWasOpen) showDetectorDialog()
    }
    @JvmField
    var startVisible = false
    var errorMessage: String? = null

    fun refreshFab() {
        // The count is forced to 0 while the start page is visible, so no entries show there.
        val n = if (startView.visibility == View.VISIBLE) 0 else Jobs.entries(detector.store.snapshot()).size
        val shown = n > 0
        // With nothing found yet, show the bare FAB only once a finished load
        // has settled for a short while.
        val justLoaded = n == 0 && startView.visibility != View.VISIBLE &&
            errorView.visibility != View.VISIBLE && loading.not() && customView == null &&
            android.os.SystemClock.uptimeMillis() - lastLoadTime >= JUST_LOADED_MS
        // justLoaded needs no entries, no start or error page, no load in progress, no fullscreen
        // view, and at least 1,500 ms since the load ended. A load ending at 10,000 ms keeps the
        // bare FAB hidden at 10,800; the task setLoading posts after the same delay follows up.
        val show = shown || justLoaded
        if (shown) {
            // Entries ready: accent colours and the count.
            tintFab(true)
            fab.text = UrlParser.styleLabel(fab, getString(R.string.fab_count, n))
            fab.contentDescription = resources.getQuantityString(R.plurals.cd_open_downloads, n, n)
            // While the dialog is open, only the colours and label change; the FAB itself stays
            // hidden.
            if (detectorDialog == null) {
                fab.show()
                if (!fab.isExtended) fab.extend()
                // The pop runs only when the count grew and the system animator scale is not 0
                // (animations switched off).
                val animate = n > lastJobCount &&
                    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
                if (animate) {
                    fab.animate().cancel()
                    // Reset explicitly — the cancelled run may have stopped mid-pop.
                    fab.scaleX = 1f; fab.scaleY = 1f
                    // Scales up to 1.08 over 110 ms; the end action is handed the activity.
                    fab.animate().scaleX(1.08f).scaleY(1.08f).setDuration(110)
                        .withEndAction(ActionRunnable(this, 4))
                        .start()
                }
            }
        } else if (show) {
            tintFab(false)
            fab.contentDescription = getString(R.string.fab_cd)
            // With no count to show, an extended FAB collapses to its icon.
            if (fab.isExtended) fab.shrink()   // collapse to the bare icon
            if (detectorDialog == null) fab.show()
        } else if (fab.visibility == View.VISIBLE) {
            // Hiding happens only from VISIBLE, so an already hidden or invisible FAB is left
            // alone.
            fab.hide()
        }
        lastJobCount = n
        // The open dialog is told about each refresh so it can follow the same state.
        detectorDialog?.onState()
    }

    fun setLoading(on: Boolean) {
        // Only the change from loading to idle stamps lastLoadTime and posts the delayed task used
        // for the just-loaded cooldown.
        if (loading && !on) {
            lastLoadTime = android.os.SystemClock.uptimeMillis()
            webView.postDelayed(ActionRunnable(this, 1), JUST_LOADED_MS)
        }
        loading = on
        progressBar.visibility = if (on) View.VISIBLE else View.INVISIBLE
        reloadButton.setImageResource(if (on) R.drawable.ic_close else R.drawable.ic_reload)
        reloadButton.contentDescription = getString(if (on) R.string.stop else R.string.reload)
        refreshFab()
    }

    fun showError(message: String?) {
        errorMessage = message
        // null hides the error page and leaves its old text in place; the message is also kept for
        // replay after a rebuild.
        errorView.visibility = if (message != null) View.VISIBLE else View.GONE
        message?.let { findViewById<TextView>(R.id.error_message).text = it }
    }

    fun setStartVisible(on: Boolean) {
        startVisible = on
        startView.visibility = if (on) View.VISIBLE else View.GONE
        // The reload button disappears together with the page it would reload.
        reloadButton.visibility = if (on) View.GONE else View.VISIBLE
        refreshFab()
    }

    fun updateAddress(url: String) {
        // Focus is cleared again by hideKeyboardAndFocusWeb, after which updates resume.
        if (addressBar.hasFocus()) return  // don't fight the user while typing
        val host = try { URI(url).host.orEmpty().removePrefix("www.") } catch (e: Exception) { "" }
        addressBar.setText(host.ifEmpty { url })
        secureIcon.setImageResource(
            if (url.startsWith("https://")) R.drawable.ic_lock else R.drawable.ic_lock_open)
    }

    /** A Snackbar shown inside the detector dialog when it is open, else over the
     *  page; it is anchored above the dialog's button bar or the visible FAB. */
    fun makeSnackbar(message: CharSequence, duration: Int): Snackbar {
        // The snackbar sits in the dialog's body when the dialog is open, otherwise on the page
        // anchor.
        val dlg = detectorDialog
        val anchor: View = dlg?.findViewById(R.id.ddialog_body)
            ?: findViewById(R.id.snackbar_anchor)
        // It lifts above the dialog's button bar, else above a visible FAB; with neither, no
        // anchor view is set.
        val lift: View? = dlg?.findViewById(R.id.ddialog_buttons)
            ?: fab.takeIf { it.visibility == View.VISIBLE }
        return Snackbar.make(anchor, message, duration).setAnchorView(lift)
    }

    /** Looks up the views of the (re-)inflated layout and wires their listeners. */
    fun bindViews() {
        // Called from onCreate and after each theme rebuild, so every listener is re-attached to
        // the new views.
        addressBar = findViewById(R.id.address_bar)
        reloadButton = findViewById(R.id.reload)
        secureIcon = findViewById(R.id.security_icon)
        progressBar = findViewById(R.id.progress)
        fab = findViewById(R.id.fab)
        startView = findViewById(R.id.start_page)
        errorView = findViewById(R.id.error_page)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        // Reattach the WebView to the fresh content container (previously
        // discarded with the old view tree).
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The WebView is first removed from any old parent, since addView throws for a view that
        // already has one. Index 0 places it beneath the container's other children.
        findViewById<FrameLayout>(R.id.web_container).addView(
            webView, 0, FrameLayout.LayoutParams(-1, -1))
        val topBar = findViewById<View>(R.id.toolbar)
        // The FAB's margin from the layout is read before the insets listener gets it as a base.
        val baseMargin = (fab.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.snackbar_anchor),
            InsetsListener(topBar, bottomBar, this, baseMargin))
        addressBar.setOnEditorActionListener(EditorActionListener(this))
        addressBar.onFocusChangeListener = FocusListener(2, this)
        reloadButton.setOnClickListener(ClickAction(this, 2))
        findViewById<ImageButton>(R.id.overflow).setOnClickListener(ClickAction(this, 3))
        findViewById<View>(R.id.searchbar).setOnClickListener(ClickAction(this, 4))
        findViewById<View>(R.id.error_retry).setOnClickListener(ClickAction(this, 5))
        fab.setOnClickListener(ClickAction(this, 6))
    }

    fun hideKeyboardAndFocusWeb() {
        // Clearing focus lets updateAddress write into the address bar again.
        addressBar.clearFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(addressBar.windowToken, 0)
        webView.requestFocus()
    }

    fun loadInput(input: String) {
        // Blank input is ignored.
        val query = input.trim()
        if (query.isEmpty()) return
        val url = when {
            query.startsWith("http://") || query.startsWith("https://") -> query
            " " !in query && "." in query -> "https://$query"
            else -> "https://duckduckgo.com/?q=${Uri.encode(query)}"
        }
        // The start page is hidden before loading, so the WebView is visible when the page
        // arrives.
        hideKeyboardAndFocusWeb()
        setStartVisible(false)
        webView.loadUrl(url)
    }

    // ---- lookups ----------------------------------------------------------------

    companion object {
        /**
         * The three delays are 24 hours, 24 hours and 1.5 seconds.
         */
        private const val YT_UPDATE_MS = 86_400_000L
        private const val APP_CHECK_MS = 86_400_000L
        private const val JUST_LOADED_MS = 1_500L

        /** Starts a background lookup for the page unless its video was already
            extracted or the page was already looked up. */
        @JvmStatic
        fun startLookup(activity: BrowserActivity, page: String?, pageTitle: String?) {
            // Pages with no lookup target start nothing.
            val target = UrlUtils.lookupTarget(page) ?: return
            val detector = activity.detector
            val pageUrl = detector.pageUrl
            val key = UrlUtils.normalize(target)
            // An extracted entry whose url, with any "vhx:" prefix removed, normalizes to the same
            // key means the video is already known.
            val fresh = if (detector.store.snapshot().any {
                    it.kind == EntryKind.EXTRACTED && UrlUtils.normalize(it.url.removePrefix("vhx:")) == key
                }) {
                false
            } else {
                // The set is locked because lookups can start from several threads. add returns
                // false for a key already present, so only the first call for a page and target
                // starts work, and only it fires onChange.
                val added = synchronized(detector.lookedUp) { detector.lookedUp.add("$pageUrl|$key") }
                if (added) detector.onChange.invoke()
                added
            }
            if (fresh) {
                val future = UrlUtils.lookup(activity, target, pageTitle)
                // The page url captured at the start goes with the task, tying the result to the
                // page it was started for.
                Thread(LookupTask(activity, pageUrl, target, future), "vh-lookup")
                    .apply { isDaemon = true }.start()
            }
        }

        @JvmStatic
        fun exitFullscreen(activity: BrowserActivity) { with(activity) {
            // With no fullscreen view this is a no-op.
            val v = customView ?: return
            fullscreenContainer.removeView(v)
            fullscreenContainer.visibility = View.GONE
            customView = null
            // The WebView is told the custom view is gone, and the callback is dropped so it is
            // not called twice.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            // System bars come back for normal browsing.
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            refreshFab()
        } }

        /** Collapse a tab title that carries no information (blank, just the URL
            with or without its scheme, or a single word found in the URL) to ""
            so we can tell "never set". Anything else is returned trimmed. */
        @JvmStatic
        fun normalizeTitle(activity: BrowserActivity, title: String?, pageUrl: String?): String {
            val t = title?.trim().orEmpty()
            if (t.isEmpty()) return ""
            if (pageUrl != null) {
                val bare = pageUrl.substringAfter("://")
                if (t == pageUrl || t == bare || (' ' !in t && pageUrl.contains(t))) return ""
            }
            return t
        }
    }

    /**
     * Holds the download while the notification permission prompt is open.
     */
    var pendingPermissionAction: DownloadAction? = null
    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the result API requires.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), ResultHandler(this))

    /** Queue a download under a file-safe name; on Android 13+ the notification
     *  permission is requested first when it is missing. */
    fun enqueueDownload(url: String, kind: EntryKind, name: String, resolution: String?, seenHeaders: Map<String, String>, key: String) {
        // Each call takes a fresh id from the shared counter.
        val id = JobRegistry.counter.getAndIncrement()
        val pageUrl = detector.pageUrl
        // Request headers are built from the url, the current page and the headers seen for it.
        val headers = MediaScanner.headersFor(url, detector.pageUrl, seenHeaders)
        // File-safe name: no reserved or control characters, single spaces.
        var clean = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (clean.length > 90) {
            // A name longer than 90 characters is cut back to the last space if that leaves at
            // least 40. A space at 70 gives 70 characters; a space at 30 keeps all 90; with no
            // space, substringBeforeLast returns the whole text.
            clean = clean.take(90)
            // Cut at the last word break unless that leaves too little.
            clean.substringBeforeLast(' ', clean).takeIf { it.length >= 40 }?.let { clean = it }
        }
        // Leading and trailing dots, dashes, spaces and commas are stripped; nothing left means
        // "video".
        val base = clean.trim('.', '-', ' ', ',').ifEmpty { "video" }
        val req = DownloadRequest(id, url, kind, pageUrl, headers, base, resolution)
        val start = DownloadAction(this, key, req)
        // POST_NOTIFICATIONS exists from API 33; on older versions, or once granted, the download
        // starts at once.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = start
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else start.invoke()
    }

    // ---- theming -------------------------------------------------------------

    fun tintFab(active: Boolean) {  // accent colours when entries are ready, muted otherwise
        // Colours are resolved from the FAB's own theme, so they follow the current night mode.
        fun color(role: Int) =
            com.google.android.material.color.MaterialColors.getColor(fab, role)
        val bg = color(if (active)
            com.google.android.material.R.attr.colorPrimaryContainer
        else com.google.android.material.R.attr.colorSurfaceContainerHigh)
        val fg = color(if (active)
            com.google.android.material.R.attr.colorOnPrimaryContainer
        else com.google.android.material.R.attr.colorSecondary)
        // Background, icon and text are tinted together, so the label matches the icon.
        fab.backgroundTintList = ColorStateList.valueOf(bg)
        fab.iconTint = ColorStateList.valueOf(fg)
        fab.setTextColor(fg)
    }

}

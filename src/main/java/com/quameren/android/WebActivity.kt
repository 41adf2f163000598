/*
 * Runs a single-WebView browser that filters requests and page elements per site, detects media on
 * pages, and offers downloads through a floating button and a bottom sheet. onCreate creates the
 * WebView in code, injects the page scripts, restores saved job ids and browsing state, and
 * registers listeners that onDestroy removes again. bindViews must run after every setContentView
 * and before any lateinit view is used; onConfigurationChanged rebuilds the layout that way and
 * then replays the saved UI fields. interceptRequest runs on a background thread, so it and
 * getCosmeticFilters read the shared currentHost, siteLevel and blockingEnabled fields, which are
 * volatile. loading, popup, customView, pageErrorTime and the start page's visibility together
 * decide what updateFabState shows.
 */
package com.quameren.android

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import cleanup.DelayedDeleteTask
import com.google.android.material.color.MaterialColors
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import app.core.BrowserClickListener
import app.core.AppLockManager
import app.core.AppUpdater
import app.core.AssetOpener
import app.core.CallbackHolder
import app.core.DeferredAction as ChainedAction
import app.core.DialogDismissListener
import app.core.DownloadManager
import app.core.QueueHintAction as DownloadStarter
import app.core.DownloadTask
import app.core.JsLinkBridge
import app.core.LicenseManager
import app.core.ResultHandoffTask as LookupTask
import app.core.MediaDetector as PrefetchManager
import app.core.SearchActionListener
import app.core.SitePrefs
import app.core.StatusUpdater
import app.core.UpdateChecker
import app.core.ValueMapper
import app.core.VaultManager
import app.core.VideoExtractor
import app.core.VideoSheetDialog
import app.core.WebActivityClient
import app.core.WebActivityInvoker
import app.core.WebActivityTask
import app.core.WebClickListener
import app.core.WebDownloadListener
import app.core.WebResultCallback
import app.core.WebViewChromeClient
import app.core.WindowInsetsListener
import app.core.adTier
import app.core.applyNumberTypeface
import app.core.extractFirstUrl
import app.core.isAdsEnabled
import app.vault.BlockResponse
import app.vault.PageMediaStore
import app.vault.CryptoUtils
import app.vault.FilterEngine
import app.vault.HttpClient
import app.vault.MediaKind
import input.AddressFieldHandler
import org.json.JSONArray
import org.json.JSONObject
import app.tasks.BackgroundTask
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class WebActivity : AppCompatActivity() {

    /**
     * These static helpers are callable from Java-style helper classes, and the ones taking a
     * WebActivity work directly on its public fields.
     */
    companion object {

        /** Header lookup that falls back to a case-insensitive match. */
        @JvmStatic
        fun getHeader(name: String, headers: Map<String, String>): String? =
            headers[name] ?: headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /** Last two labels of a host, or three under a two-letter country code with a generic second level. */
        @JvmStatic
        fun registrableDomain(host: String): String {
            val parts = host.lowercase(Locale.ROOT).trim('.').split(".")
            // A host with at most two labels is returned whole, for example "localhost" or
            // "example.com"; an empty host gives "" because split yields one empty label.
            if (parts.size <= 2) return parts.joinToString(".")
            val second = parts[parts.size - 2]
            val count = if (parts.last().length == 2 &&
                setOf("co", "com", "net", "org", "ac", "gov", "edu").contains(second)
            ) 3 else 2
            return parts.takeLast(count).joinToString(".")
        }

        @JvmStatic
        fun exitFullscreen(activity: WebActivity) {
            // With no custom view showing, this is a no-op, so calling it twice is harmless.
            val view = activity.customView ?: return
            activity.fullscreenContainer.removeView(view)
            activity.fullscreenContainer.visibility = View.GONE
            activity.customView = null
            // The callback is told only after the view is detached and the field cleared, and it
            // is nulled so it is never notified twice.
            activity.customViewCallback?.onCustomViewHidden()
            activity.customViewCallback = null
            val window = activity.window
            // Shows the system bars again, since fullscreen mode had them hidden.
            WindowInsetsControllerCompat(window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            // updateFabState treats a non-null customView as not actionable, so the button has to
            // be re-evaluated once the field is cleared.
            activity.updateFabState()
        }

        /** Starts a background lookup for an embedded player unless it was already seen on this page. */
        @JvmStatic
        fun onEmbedFound(activity: WebActivity, url: String, origin: String?) {
            // URLs that normalizeEmbedUrl cannot turn into an embed URL are ignored.
            val embed = VideoExtractor.normalizeEmbedUrl(url) ?: return
            val page = activity.detector.pageUrl
            val detector = activity.detector
            val key = VideoExtractor.keyOf(embed)
            // The lookup is skipped when the store already holds an extracted item for the same
            // key; stored URLs may carry a "vhx:" prefix, which is removed before keying.
            val isNew = if (detector.store.items().any {
                    it.kind == MediaKind.EXTRACTED && VideoExtractor.keyOf(it.url.removePrefix("vhx:")) == key
                }) {
                false
            } else {
                // Seen keys combine the page URL and the embed key, so the same player on another
                // page counts as new. Set.add returns false on a duplicate, so onChange fires only
                // on the first sighting.
                val added = synchronized(detector.seenKeys) { detector.seenKeys.add("$page|$key") }
                if (added) detector.onChange()
                added
            }
            if (isNew) {
                // The lookup future, page and embed are handed to a daemon thread so a pending
                // lookup never keeps the process alive.
                val future = VideoExtractor.lookup(activity, embed, origin)
                Thread(LookupTask(activity, page, embed, future, 1), "vh-lookup").apply {
                    isDaemon = true
                }.start()
            }
        }

        /** The trimmed title, or "" when it is empty or merely repeats the URL. */
        @JvmStatic
        fun pageTitle(activity: WebActivity, title: String?, url: String?): String {
            if (title == null) return ""
            val text = title.trim()
            if (text.isEmpty()) return ""
            if (url != null) {
                val bare = url.substringAfter("://")
                if (text == url || text == bare || !text.contains(' ') && url.contains(text)) return ""
            }
            return text
        }
    }

    /**
     * The lateinit views are assigned in bindViews; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var addressField: EditText
    lateinit var reloadButton: ImageButton
    lateinit var secureIcon: ImageView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var fab: ExtendedFloatingActionButton
    lateinit var startView: View
    lateinit var pageErrorView: View
    lateinit var fullscreenContainer: FrameLayout
    /**
     * Assigned in onCreate; its pageUrl is the page that detection, downloads and embed lookups
     * are tied to.
     */
    lateinit var detector: PrefetchManager
    /**
     * Non-null while a page element is shown fullscreen in fullscreenContainer; it is kept across
     * layout rebuilds.
     */
    @JvmField var customView: View? = null
    /**
     * Set only when document-start scripts are unsupported, so the hook script can be injected
     * later instead.
     */
    var hookScript: String? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Written only through setLoading, which also records when a load ended.
     */
    @JvmField var loading = false
    /**
     * The count from the previous updateFabState call; the button pulses only when the new count
     * is larger.
     */
    var previousCount = 0
    /**
     * The open media sheet. While it is non-null, updateFabState never shows the button.
     */
    @JvmField var popup: VideoSheetDialog? = null
    /**
     * Work waiting on the notification permission result; several waiting downloads are chained
     * into one action.
     */
    @JvmField var pendingPermissionAction: (() -> Any?)? = null
    @JvmField var snackbar: Snackbar? = null
    /**
     * Holds only the night-mode bits of the configuration, compared in onConfigurationChanged.
     */
    var uiMode = 0
    /**
     * Mirrors whether the start page is shown, so layout rebuilds and onResume can restore it.
     */
    @JvmField var startVisible = false
    /**
     * Kept so showPageError can reapply the same error after a layout rebuild.
     */
    var errorMessage: String? = null
    /**
     * The uptime at which the last load ended; updateFabState keeps the button non-actionable for
     * 1500 ms after it.
     */
    var pageErrorTime = 0L
    /**
     * currentHost, blockingEnabled and siteLevel are volatile because interceptRequest reads them
     * off the main thread.
     */
    @JvmField @Volatile var currentHost = ""
    @JvmField @Volatile var blockingEnabled = false
    /**
     * The filtering level for currentHost; onResume recomputes it after clearing levelCache.
     */
    @JvmField @Volatile var siteLevel = 0
    @Volatile var mainFrameUrl: String? = null
    @JvmField var lastSnackbarTime = 0L
    var navCount = 0
    /**
     * Set by clearPrivateData so that onResume loads about:blank again.
     */
    var blankLoaded = false
    @JvmField val blockedCount = AtomicInteger(0)
    @JvmField val choiceCounter = AtomicInteger(0)
    /**
     * Maps an effective domain to its computed level; it is cleared in onResume so changed
     * preferences or licensing take effect.
     */
    @JvmField val levelCache = ConcurrentHashMap<String, Int>()
    val hostSettingsListener = WebActivityInvoker(this, 3)
    val adListListener = WebActivityInvoker(this, 4)

    /** Queue key to job id; both maps are saved across recreation. */
    val choiceIds = HashMap<String, Int>()
    @JvmField val jobIds = HashMap<String, Int>()

    // YouTube and Vimeo embed player URLs.
    val embedUrlRegex = Regex(
        "^https?://(?:www\\.)?(?:youtube(?:-nocookie)?\\.com/embed/|player\\.vimeo\\.com/video/)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Registered while the activity is being constructed, because AndroidX requires result
     * launchers to be registered before the activity starts.
     */
    val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WebResultCallback(this, 0))

    val downloadsListener = WebActivityInvoker(this, 0)

    /**
     * Focus is cleared first so the address field stops editing, then given to the WebView so keys
     * go to the page.
     */
    fun hideKeyboard() {
        addressField.clearFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(addressField.windowToken, 0)
        webView.requestFocus()
    }

    /** Answers a cosmetic filter request from the page scripts with a JSON reply, or null. */
    fun getCosmeticFilters(hostJson: String, forProvision: Boolean): String? {
        // Malformed JSON from the page gives null rather than an exception.
        val json = try {
            JSONObject(hostJson)
        } catch (e: Exception) {
            return null
        }
        // The host is capped at 253 characters, the maximum length of a DNS name.
        val host = json.optString("h").take(253)
        // Provisioning requests compute the level for the given host; other requests reuse the
        // current page's siteLevel.
        val level = if (forProvision) getSiteLevel(host) else siteLevel
        // Below level 3, or with no host, no cosmetic filtering is answered and the method returns
        // null.
        if (level >= 3 && host.isNotEmpty()) {
            // "t" picks the request: "css" builds the site's full stylesheet, "k" checks a list of
            // class and id selectors found on the page.
            val func = json.optString("t")
            if (func == "css") {
                val rules = FilterEngine.primaryRules
                val cosmetic = FilterEngine.lookupTable
                var result: Triple<String, Boolean, ArrayList<String>>? = null
                if (rules != null && cosmetic != null && level >= 3) {
                    val domain = FilterEngine.normalizeHost(host)
                    // No styles are produced when the domain matches either rule list through
                    // matchesAnyList or appears in the cosmetic exempt hosts.
                    if (domain.isNotEmpty() &&
                        !FilterEngine.matchesAnyList(rules, if (level >= 3) FilterEngine.secondaryRules else null, domain) &&
                        !FilterEngine.containsHost(cosmetic.cosmeticExemptHosts, domain)
                    ) {
                        // Exceptions are selector strings found through the domain's hashes. A
                        // rule's key gets a ":style(...)" suffix, so an exception must be written
                        // the same way to cancel that rule.
                        val exceptions = FilterEngine.collectValues(cosmetic.selectorExceptionsByDomain, FilterEngine.INSTANCE.hostHashes(domain))
                        val css = StringBuilder()
                        val procedural = ArrayList<String>()
                        for (index in FilterEngine.INSTANCE.matchingRuleIndices(cosmetic, domain)) {
                            // Type 'p' rules are returned separately for the page to apply, 's'
                            // rules hide elements, 'z' rules apply their extra text as
                            // declarations, and other types are skipped. For example, value ".ad"
                            // with type 's' appends ".ad{display:none!important}".
                            val rule = cosmetic.rules[index]
                            var key = rule.value
                            if (rule.extra != null) key = key + ":style(" + rule.extra + ")"
                            if (!exceptions.contains(key)) {
                                when (rule.type) {
                                    'p' -> procedural.add(rule.value)
                                    's' -> css.append(rule.value).append("{display:none!important}\n")
                                    'z' -> css.append(rule.value).append('{').append(rule.extra).append("}\n")
                                }
                            }
                        }
                        // Generic selectors apply only at level 4 and above.
                        val generic = level >= 4 && !FilterEngine.containsHost(cosmetic.genericHideExemptHosts, domain)
                        if (generic) {
                            for (selector in cosmetic.genericSelectors) {
                                if (!exceptions.contains(selector)) {
                                    css.append(selector).append("{display:none!important}\n")
                                }
                            }
                        }
                        result = Triple(css.toString(), generic, procedural)
                    }
                }
                if (result != null) {
                    // The reply has the form {"css":..., "k":bool, "p":[...]}, with "p" left out
                    // when there are no procedural rules; it is sent even when the CSS is empty.
                    val out = JSONObject().put("css", result.first).put("k", result.second)
                    if (result.third.isNotEmpty()) out.put("p", JSONArray(result.third))
                    return out.toString()
                }
            } else if (func == "k") {
                // At most 1000 entries from the page's list are examined.
                val classesJson = json.optJSONArray("k")
                if (classesJson != null) {
                    val classes = (0 until minOf(classesJson.length(), 1000)).map { classesJson.optString(it) }
                    val rules = FilterEngine.primaryRules
                    val cosmetic = FilterEngine.lookupTable
                    var css = ""
                    if (rules != null && cosmetic != null) {
                        val domain = FilterEngine.normalizeHost(host)
                        // Unlike the "css" path, this one also stops for hosts that are exempt
                        // from generic hiding.
                        if (domain.isNotEmpty() &&
                            !FilterEngine.matchesAnyList(rules, FilterEngine.secondaryRules, domain) &&
                            !FilterEngine.containsHost(cosmetic.cosmeticExemptHosts, domain) &&
                            !FilterEngine.containsHost(cosmetic.genericHideExemptHosts, domain)
                        ) {
                            val exceptions = FilterEngine.collectValues(cosmetic.selectorExceptionsByDomain, FilterEngine.INSTANCE.hostHashes(domain))
                            val builder = StringBuilder()
                            for (selector in classes) {
                                // A selector counts only if it is 2 to 256 characters long, starts
                                // with '.' or '#', has its FNV hash among the generic selector
                                // hashes, and is not an exception.
                                if (selector.length >= 2 && selector.length <= 256 &&
                                    (selector[0] == '.' || selector[0] == '#') &&
                                    cosmetic.genericSelectorHashes.contains(FilterEngine.fnvHash(selector, 0, selector.length)) &&
                                    !exceptions.contains(selector)
                                ) {
                                    builder.append(selector).append("{display:none!important}\n")
                                }
                            }
                            css = builder.toString()
                        }
                    }
                    // With nothing matched, the method falls through and returns null.
                    if (css.isNotEmpty()) return JSONObject().put("css", css).toString()
                }
            }
        }
        return null
    }

    fun startDownload(
        url: String,
        kind: MediaKind,
        name: String,
        quality: String?,
        seenHeaders: Map<String, String>,
        key: String,
        queue: Boolean,
        format: String?,
    ) {
        val isPrivate = if (LicenseManager.hasAccess(this) && VaultManager.hasKeyFile(this)) {
            val pageUrl = detector.pageUrl
            val host = try {
                URI(pageUrl).host.orEmpty().removePrefix("www.")
            } catch (e: Exception) {
                ""
            }
            SitePrefs.isPrivate(this, host)
        } else {
            false
        }
        // The id is taken before any permission wait, so every call uses one id.
        val id = DownloadManager.nextId.getAndIncrement()
        val page = detector.pageUrl
        val headers = HttpClient.buildHeaders(url, detector.pageUrl, seenHeaders)
        // Runs of characters that paths forbid and control characters become one space, then
        // whitespace is collapsed. For example 'A/B: "C"' becomes "A B C".
        var fileName = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // A 100-character name is cut to 90, then to its last space if that still leaves at least
        // 40 characters; otherwise the hard cut at 90 stays. With no space at all,
        // substringBeforeLast returns the whole string.
        if (fileName.length > 90) {
            fileName = fileName.take(90)
            // Cut at the last word break unless that leaves too little.
            val cut = fileName.substringBeforeLast(' ', fileName)
            if (cut.length >= 40) fileName = cut
        }
        // Leading and trailing dots, dashes, spaces and commas are trimmed, and a name left empty
        // becomes "video".
        fileName = fileName.trim('.', '-', ' ', ',').ifEmpty { "video" }
        // Vault info is fetched only for private downloads.
        val keys = if (isPrivate) VaultManager.getVaultInfo(this) else null
        val task = DownloadTask(id, url, kind, page, headers, fileName, quality, 0, isPrivate, format, null, keys, 1024)
        val start = DownloadStarter(this, key, task, queue, isPrivate)
        // On Android 13+ the start waits for the notification permission request.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // If another start is already waiting, the new one is chained onto it so both run, and
            // the permission dialog is launched only once. The early return leaves the start to
            // the permission result; below API 33 it runs at once.
            val pending = pendingPermissionAction
            pendingPermissionAction = if (pending != null) ChainedAction(pending, 4, start) else start
            if (pending == null) permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            return
        }
        start.invoke()
    }

    fun tintFab(actionable: Boolean) {
        // With results, the button uses the secondary container colours; otherwise it uses the
        // surface variant, with the matching on-colour for the icon and text.
        val bg = MaterialColors.getColor(fab, if (actionable) com.google.android.material.R.attr.colorSecondaryContainer else com.google.android.material.R.attr.colorSurfaceVariant)
        val fg = MaterialColors.getColor(fab, if (actionable) com.google.android.material.R.attr.colorOnSecondaryContainer else com.google.android.material.R.attr.colorOnSurfaceVariant)
        fab.backgroundTintList = ColorStateList.valueOf(bg)
        fab.iconTint = ColorStateList.valueOf(fg)
        fab.setTextColor(fg)
    }

    fun clearPrivateData() {
        // Web storage and download history go first, then the page. blankLoaded makes onResume
        // reload about:blank, and the history clear comes after that load is started.
        clearWebData()
        DownloadManager.clearHistory(this)
        synchronized(VideoExtractor.resultCache) { VideoExtractor.resultCache.clear() }
        SitePrefs.clearAll(this)
        choiceIds.clear()
        jobIds.clear()
        webView.stopLoading()
        blankLoaded = true
        webView.loadUrl("about:blank")
        webView.clearHistory()
        popup?.dismiss()
        currentHost = ""
        // The detector's page is reset and the start page shown, so the button and sheet no longer
        // refer to the old page.
        detector.setPageUrl("")
        showPageError(null)
        setStartPageVisible(true)
        addressField.setText("")
    }

    fun navigate(input: String) {
        var url = input.trim()
        if (url.isEmpty()) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = if (url.contains(' ') || !url.contains('.')) {
                "https://duckduckgo.com/?q=" + Uri.encode(url)
            } else {
                "https://$url"
            }
        }
        hideKeyboard()
        setStartPageVisible(false)
        webView.loadUrl(url)
    }

    fun handleIncomingIntent(intent: Intent?): Boolean {
        // VIEW intents give the data URI string and SEND intents give the shared text; any other
        // action returns false.
        val data = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString

            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)

            else -> null
        } ?: return false
        // Only the first URL found in the text is opened, and true is returned only after navigate
        // is called.
        val url = extractFirstUrl(data) ?: return false
        navigate(url)
        return true
    }

    fun getSiteLevel(host: String): Int {
        // An empty host gets level 0 without touching the cache.
        if (host.isEmpty()) return 0
        val domain = FilterEngine.getEffectiveDomain(host)
        levelCache[domain]?.let { return it }

        var override: Int? = null
        if (domain.isNotEmpty()) {
            // An in-memory entry counts as found even when its value is negative; a negative value
            // means no override, so the default level applies.
            val cached = synchronized(SitePrefs.siteLevels) {
                if (SitePrefs.siteLevels.containsKey(domain)) {
                    val value = SitePrefs.siteLevels[domain]
                    if (value != null && value >= 0) override = value
                    true
                } else {
                    false
                }
            }
            if (!cached) {
                val prefs = getSharedPreferences("vh_sites", MODE_PRIVATE)
                val key = SitePrefs.hashSite(this, domain)
                // Stored overrides are keyed by a hash of the domain. Keys starting with "b" hold
                // the level itself, while older "a" entries are mapped, so a stored 2 becomes
                // level 3.
                if (prefs.contains("b$key")) {
                    override = prefs.getInt("b$key", 0)
                } else if (prefs.contains("a$key")) {
                    // Older "a" entries use a 1..3 scale.
                    override = when (prefs.getInt("a$key", 0)) {
                        1 -> 2
                        2 -> 3
                        3 -> 4
                        else -> 0
                    }
                }
            }
        }
        // Without an override, the level is 0 when ads are disabled; otherwise it is adTier,
        // capped at 2 when blocking is off.
        val level = override ?: run {
            var t = 0
            val blocking = blockingEnabled
            if (isAdsEnabled()) {
                t = adTier(blocking)
                if (!blocking) t = minOf(t, 2)
            }
            t
        }
        // Levels above 2 need blocking enabled.
        val capped = if (!blockingEnabled) minOf(level, 2) else level
        // The cap applies to overrides as well, so a stored 4 gives 2 when blocking is off. With
        // putIfAbsent, concurrent callers all get whichever value was stored first.
        return levelCache.putIfAbsent(domain, capped) ?: capped
    }

    fun showUpdatePrompt() {
        // Nothing is shown when the activity is finishing or destroyed, or when no saved update
        // exists.
        if (isFinishing || isDestroyed) return
        val info = AppUpdater.loadSavedUpdate(this) ?: return

        val prefs = getSharedPreferences("vh_app_update", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The prompt appears at most once every 24 hours (86,400,000 ms). The timestamp is written
        // before showing, so an attempt counts even if the bar never appears.
        if (now - prefs.getLong("notified", 0L) < 86_400_000L) return
        prefs.edit { putLong("notified", now) }

        val base = getString(R.string.wake_update_available)
        val name = info.name
        // A non-breaking space keeps the name on the same line as the text before it, and the name
        // alone gets the bundled font.
        val styled = SpannableStringBuilder(base).append('\u00A0')
        val start = styled.length
        styled.append(name)
        ResourcesCompat.getFont(this, R.font.architects_daughter)
            ?.let { styled.setSpan(TypefaceSpan(it), start, styled.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

        // The bar stays for 8000 ms, and its action installs the saved update.
        showSnackbar(8000, styled)
            .setAction(R.string.action_update) { AppUpdater.install(this, info) }
            .show()
    }

    fun showPopup() {
        // popup is set before show so that updateFabState sees the sheet. The button is made
        // invisible rather than gone, and showSnackbar then no longer anchors to it.
        val dialog = VideoSheetDialog(this, detector)
        popup = dialog
        dialog.setOnDismissListener(DialogDismissListener(this, dialog))
        dialog.show()
        fab.visibility = View.INVISIBLE
    }

    fun updateFabState() {
        // The count is 0 while the start page is shown, even if the store still holds items.
        val count = if (startView.isVisible) 0 else PageMediaStore.visibleItems(detector.store.items()).size
        val actionable = (!startView.isVisible && !pageErrorView.isVisible && !loading && customView == null &&
            SystemClock.uptimeMillis() - pageErrorTime >= 1500)
        // With results, the button is extended and shows the count; without results but
        // actionable, it shrinks to the scan icon; otherwise it is hidden.
        when {
            count > 0 -> {
                tintFab(true)
                fab.text = fab.applyNumberTypeface(getString(R.string.fab_video_count, count))
                fab.contentDescription = resources.getQuantityString(R.plurals.fab_count_description, count, count)
                // The text and description are updated even while the sheet is open, but the
                // button is shown only when no sheet is open.
                if (popup == null) {
                    fab.show()
                    if (!fab.isExtended) fab.extend()
                    // The pulse runs only when the count grew and system animations are not turned
                    // off, that is, the animator duration scale is not 0.
                    if (count > previousCount &&
                        android.provider.Settings.Global.getFloat(
                            contentResolver,
                            android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                            1f
                        ) != 0f
                    ) {
                        // Any running animation is cancelled and the scale reset, so quick
                        // successive increases never grow the button past 1.08.
                        fab.animate().cancel()
                        fab.scaleX = 1f
                        fab.scaleY = 1f
                        fab.animate()
                            .scaleX(1.08f)
                            .scaleY(1.08f)
                            .setDuration(110)
                            .withEndAction(
                                WebActivityTask(this, 0)
                            )
                            .start()
                    }
                }
            }

            actionable -> {
                tintFab(false)
                fab.contentDescription = getString(R.string.fab_scan)
                if (fab.isExtended) {
                    fab.shrink()
                }
                if (popup == null) {
                    fab.show()
                }
            }

            else -> {
                if (fab.isVisible) {
                    fab.hide()
                }
            }
        }
        // Recorded even when the count drops to 0, so leaving the start page with results pulses
        // again.
        previousCount = count
        popup?.refresh()
    }

    fun showPinnedLinks() {
        val container = findViewById<ViewGroup>(R.id.pinnedLinks)
        // The list is rebuilt from scratch on every call, so repeated calls never duplicate rows.
        container.removeAllViews()
        // Pins are stored as one newline-separated string, and blank lines are dropped.
        val pins = getSharedPreferences("vh_settings", MODE_PRIVATE)
            .getString("pins", "")
            .orEmpty()
            .split("\n")
            .filter { it.isNotBlank() }
        container.visibility = if (pins.isNotEmpty()) View.VISIBLE else View.GONE
        if (pins.isEmpty()) return
        val inflater = layoutInflater
        container.addView((inflater.inflate(R.layout.item_section_header, container, false) as TextView).apply {
            setText(R.string.pinned)
        })
        for (url in pins) {
            // Label by host without "www.", falling back to the full URL.
            val label = runCatching { URI(url).host.orEmpty().removePrefix("www.") }.getOrDefault(
                ""
            ).ifEmpty { url }
            val row = inflater.inflate(R.layout.item_pinned_link, container, false)
            row.findViewById<TextView>(R.id.pinnedName).text = label
            row.setOnClickListener(WebClickListener(this, url, 0))
            row.findViewById<View>(R.id.pinnedUnpin).apply {
                contentDescription = getString(R.string.unpin_a11y, label)
                setOnClickListener(WebClickListener(this@WebActivity, url, 1))
            }
            container.addView(row)
        }
    }

    fun setLoading(value: Boolean) {
        // Only the change from loading to not loading records the time and schedules a task 1500
        // ms later, matching the 1500 ms window that updateFabState checks.
        if (loading && !value) {
            // The scan button waits 1.5 s after a load ends before it shows up.
            pageErrorTime = SystemClock.uptimeMillis()
            webView.postDelayed(
                WebActivityTask(this, 3),
                1500
            )
        }
        loading = value
        // INVISIBLE rather than GONE keeps the progress bar's space, so the toolbar does not
        // shift.
        progressBar.visibility = if (value) View.VISIBLE else View.INVISIBLE
        reloadButton.setImageResource(if (value) R.drawable.ic_stop else R.drawable.ic_reload)
        reloadButton.contentDescription = getString(if (value) R.string.stop else R.string.reload)
        updateFabState()
    }

    fun showPageError(error: String?) {
        // Passing null hides the error. The text is only replaced for a non-null error, and the
        // retry button is always made visible.
        errorMessage = error
        pageErrorView.visibility = if (error != null) View.VISIBLE else View.GONE
        if (error != null) {
            findViewById<TextView>(R.id.pageErrorText).text = error
        }
        findViewById<View>(R.id.pageErrorRetry).isVisible = true
    }

    fun setStartPageVisible(visible: Boolean) {
        startVisible = visible
        startView.visibility = if (visible) View.VISIBLE else View.GONE
        // The WebView becomes INVISIBLE rather than GONE, so it keeps its size while the start
        // page covers it.
        webView.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        if (visible) showPinnedLinks()
        reloadButton.visibility = if (visible) View.GONE else View.VISIBLE
        updateFabState()
    }

    fun updateAddressBar(url: String) {
        // While the user is editing, the field is left alone so typing is not overwritten.
        if (addressField.hasFocus()) return
        // about: pages clear the field and return before the icon is changed, so the previous icon
        // stays.
        if (url.startsWith("about:")) {
            addressField.setText("")
            return
        }
        val host = runCatching {
            URI(url).host.orEmpty().removePrefix("www.")
        }.getOrDefault("")
        addressField.setText(host.ifEmpty { url })
        secureIcon.setImageResource(
            if (url.startsWith("https://")) R.drawable.ic_lock else R.drawable.ic_info
        )
    }

    /** Snackbar over the open sheet or the page, anchored above the sheet's bar or the visible FAB. */
    fun showSnackbar(i: Int, s: CharSequence): Snackbar {
        // i is passed to Snackbar.make as the duration, and the caller must call show on the
        // returned bar.
        val sheet = popup
        val target = sheet?.findViewById<View>(R.id.dialogRoot)
            ?: findViewById<View>(R.id.webRoot)
        var anchor: View? = sheet?.findViewById<View>(R.id.downloadBar)
        if (anchor == null && fab.isVisible) anchor = fab
        // The time is recorded when the bar is created, even if show is never called.
        lastSnackbarTime = SystemClock.uptimeMillis()

        val bar = Snackbar.make(target, s, i)
        bar.setAnchorView(anchor)
        bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = 3
        return bar
    }

    fun clearWebData() {
        // Cookies, web storage, HTTP auth credentials, the cache including disk files, and form
        // data are all removed; flush writes the cookie removal to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        android.webkit.WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword()
        webView.clearCache(true)
        webView.clearFormData()
        // Deferred cleanup of the app's data directory.
        val dataDir = applicationContext.dataDir
        // The delayed task gets the app's data directory and runs 4000 ms later on the main
        // looper.
        Handler(mainLooper).postDelayed(
            DelayedDeleteTask(
                5,
                dataDir
            ), 4000
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a change in the night-mode bits rebuilds the layout; any other configuration change
        // just calls super.
        val newMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (newMode == uiMode) return
        uiMode = newMode

        // The old sheet belongs to the old views, so it is dismissed and a new one opened after
        // the rebuild.
        val sheet = popup
        val sheetWasOpen = sheet != null
        sheet?.dismiss()
        popup = null

        // Keep the fullscreen video view across the layout rebuild.
        val video = customView
        (video?.parent as? ViewGroup)?.removeView(video)

        enableEdgeToEdge()
        setContentView(R.layout.activity_web)
        bindViews()

        if (video != null) {
            fullscreenContainer.addView(video, FrameLayout.LayoutParams(-1, -1))
            fullscreenContainer.visibility = View.VISIBLE
        }
        // The saved fields are replayed into the new views. setLoading with an unchanged value
        // causes no transition, so no delayed task is posted.
        setStartPageVisible(startVisible)
        showPageError(errorMessage)
        setLoading(loading)
        updateAddressBar(webView.url.orEmpty())
        updateFabState()
        if (sheetWasOpen) showPopup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, as the activity library requires for
        // window setup.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The WebView is created in code so bindViews can move it into each new layout.
        webView = WebView(this)
        detector = PrefetchManager(WebActivityInvoker(this, 1))
        uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        setContentView(R.layout.activity_web)
        bindViews()
        // File and content access are off. Mixed content uses compatibility mode, and multiple
        // windows are allowed so popups reach the chrome client.
        with(webView.settings) {
            @SuppressLint("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportMultipleWindows(true)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // The WebView's user agent is copied so HttpClient's own requests look like the page's
        // requests.
        HttpClient.userAgent = webView.settings.userAgentString
        blockingEnabled = LicenseManager.hasAccess(this)
        val prefs = getSharedPreferences("vh_settings", MODE_PRIVATE)
        // In leave-no-trace mode with license access, web data is cleared at every start.
        if (prefs.getBoolean("leave_no_trace", false) && LicenseManager.hasAccess(this)) clearWebData()
        FilterEngine.startLoading(
            blockingEnabled,
            AssetOpener(this, 1)
        )
        val ytDlpPrefs = getSharedPreferences("vh_ytdlp", MODE_PRIVATE)
        // Checks run once every 24 hours, and compareAndSet lets only one update thread run at a
        // time, even across activity instances.
        if (System.currentTimeMillis() - ytDlpPrefs.getLong("checked", 0L) >= 86_400_000L &&
            UpdateChecker.updating.compareAndSet(false, true)
        ) {
            Thread(
                BackgroundTask(this, 10, ytDlpPrefs),
                "vh-ytdlp-update"
            ).apply {
                isDaemon = true
            }.start()
        }
        val onUpdateAvailable = WebActivityInvoker(this, 2)
        val updatePrefs = applicationContext.getSharedPreferences("vh_app_update", MODE_PRIVATE)
        // Stale APKs are deleted on every start, whether or not an update check runs.
        AppUpdater.deleteStaleApks(applicationContext)
        if (System.currentTimeMillis() - updatePrefs.getLong("checked", 0L) >= 86_400_000L) {
            Thread(
                BackgroundTask(updatePrefs, 1, onUpdateAvailable),
                "vh-app-update"
            ).apply {
                isDaemon = true
            }.start()
        }
        // Posted to the root view so it runs after the first layout pass.
        findViewById<View>(R.id.webRoot).post(WebActivityTask(this, 2))
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "vhBridge", setOf("*"), WebResultCallback(this, 1))
        }
        // hook.js is always read. It is injected at document start when supported, otherwise kept
        // in hookScript.
        val script = assets.open("hook.js").bufferedReader().use { it.readText() }
        // Without document-start scripts the hook is kept for later injection.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("*"))
        } else {
            hookScript = script
        }
        // The ad-blocking scripts need both document-start scripts and message listeners, so
        // without either feature they are not installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.addWebMessageListener(webView, "vhAds", setOf("*"), WebResultCallback(this, 2))
            val adblockScript = assets.open("adblock.js").bufferedReader().use { it.readText() }
            WebViewCompat.addDocumentStartJavaScript(webView, adblockScript, setOf("*"))
            // Random interface name, substituted into the scriptlets.
            val bridgeName = "_" + CryptoUtils.randomBytes(6).joinToString("", transform = ValueMapper(6) as (Byte) -> CharSequence)
            webView.addJavascriptInterface(JsLinkBridge(this), bridgeName)
            val scriptlets = assets.open("scriptlets.js").bufferedReader().use { it.readText() }
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                scriptlets.replace("__VH_BRIDGE__", bridgeName),
                setOf("*")
            )
        }
        // The clients are set after the scripts are added, and listeners registered here are
        // removed in onDestroy.
        webView.webViewClient = WebActivityClient(this)
        webView.webChromeClient = WebViewChromeClient(this)
        webView.setDownloadListener(WebDownloadListener(this))
        AppLockManager.lockListeners.add(hostSettingsListener)
        AppLockManager.flipListeners.add(adListListener)
        onBackPressedDispatcher.addCallback(this, CallbackHolder(this, 4))
        // Job ids saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Keys and ids are paired by index; choice ids are restored only when the job arrays
            // were present.
            val keys = savedInstanceState.getStringArray("vh_job_keys")
            val ids = savedInstanceState.getIntArray("vh_job_ids")
            if (keys != null && ids != null) {
                for (i in keys.indices) jobIds[keys[i]] = ids[i]
                val ckeys = savedInstanceState.getStringArray("vh_choice_keys")
                val cids = savedInstanceState.getIntArray("vh_choice_ids")
                if (ckeys != null && cids != null) {
                    for (i in ckeys.indices) choiceIds[ckeys[i]] = cids[i]
                }
            }
        }
        // restored is true only when restoreState returned a non-empty history.
        val restored = savedInstanceState?.let { webView.restoreState(it)?.size ?: 0 } ?: 0 > 0
        if (restored) {
            setStartPageVisible(false)
        } else if (savedInstanceState != null || !handleIncomingIntent(intent)) {
            setStartPageVisible(true)
        }
        DownloadManager.listeners.add(downloadsListener)
    }

    override fun onDestroy() {
        // These removals match the registrations in onCreate, so the managers release this
        // activity.
        DownloadManager.listeners.remove(downloadsListener)
        AppLockManager.lockListeners.remove(hostSettingsListener)
        AppLockManager.flipListeners.remove(adListListener)
        // Private data is wiped only when the activity is really finishing, not when it is
        // recreated. It must come before webView.destroy because clearPrivateData still uses the
        // WebView.
        if (isFinishing && getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean(
                "leave_no_trace",
                false
            ) && LicenseManager.hasAccess(this)
        ) {
            clearPrivateData()
        }
        // shutdownNow interrupts running detector work and drops queued tasks.
        detector.executor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The result is ignored, so an intent without a URL leaves the current page as it is.
        handleIncomingIntent(intent)
    }

    override fun onPause() {
        // The pending update is cleared only when its first element is this very activity,
        // compared by identity.
        if (AppUpdater.pendingUpdate?.first === this) AppUpdater.pendingUpdate = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The license is checked again on every resume, and filter loading is restarted only when
        // blocking is enabled.
        blockingEnabled = LicenseManager.hasAccess(this)
        if (blockingEnabled) {
            FilterEngine.startLoading(
                true,
                AssetOpener(this, 0)
            )
        }
        // Cached levels may be stale after settings changes, so the cache is cleared before
        // siteLevel is recomputed.
        levelCache.clear()
        siteLevel = getSiteLevel(currentHost)
        findViewById<View>(R.id.webRoot).post(
            WebActivityTask(this, 1)
        )

        // Pairs with the webView.onPause call that onStop may make.
        webView.onResume()

        if (blankLoaded) webView.loadUrl("about:blank")
        popup?.refresh()
        if (startVisible) showPinnedLinks()
        AppUpdater.attach(
            this,
            StatusUpdater(this, 1)
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val noTrace = getSharedPreferences("vh_settings", MODE_PRIVATE)
            .getBoolean("leave_no_trace", false) && LicenseManager.hasAccess(this)
        // In leave-no-trace mode the WebView state is not saved, so onCreate restores nothing and
        // shows the start page.
        if (!noTrace) webView.saveState(outState)
        // Keys and values are written as parallel arrays; a HashMap iterates keys and values in
        // the same order, so index i pairs the right entries.
        jobIds.let { map ->
            outState.putStringArray("vh_job_keys", map.keys.toTypedArray())
            outState.putIntArray("vh_job_ids", map.values.toIntArray())
        }
        choiceIds.let { map ->
            outState.putStringArray("vh_choice_keys", map.keys.toTypedArray())
            outState.putIntArray("vh_choice_ids", map.values.toIntArray())
        }
    }

    override fun onStop() {
        // Media is paused and the WebView suspended when locked or in leave-no-trace mode.
        if (AppLockManager.isLockRequired(this)
            || getSharedPreferences("vh_settings", MODE_PRIVATE)
                .getBoolean("leave_no_trace", false)
                .let { it && LicenseManager.hasAccess(this) }
        ) {
            // Every video and audio element is paused through script before the WebView timers are
            // suspended.
            webView.evaluateJavascript(
                "document.querySelectorAll('video,audio').forEach(function(m){m.pause()})",
                null
            )
            webView.onPause()
        }
        super.onStop()
    }

    /** Background thread; returns the response for a blocked request, or null to let it through. */
    fun interceptRequest(
        request: WebResourceRequest,
        siteLevel: Int,
        detecting: Boolean,
    ): BlockResponse? {
        // Detection waits up to 4 s for the main filter list to load.
        if (detecting && FilterEngine.primaryRules == null) {
            // The wait may time out after 4000 ms; the method then carries on and allows the
            // request if no rules are loaded.
            FilterEngine.primaryLoaded.await(4000, TimeUnit.MILLISECONDS)
        }

        val headers = request.requestHeaders.orEmpty()
        val url = request.url.toString()
        val referer = getHeader("Referer", headers)?.let {
            try {
                URI(it).host.orEmpty().removePrefix("www.")
            } catch (e: Exception) {
                ""
            }
        }.orEmpty()
        val dest = getHeader("Sec-Fetch-Dest", headers)?.lowercase(Locale.ROOT)
        val accept = getHeader("Accept", headers)
        // Resource type bits for the filter rules.
        val resourceType = when (dest) {
            "audioworklet", "serviceworker", "script", "worker", "sharedworker", "paintworklet" -> 1
            "iframe", "frame", "document" -> 32
            "object", "embed" -> 8
            "font" -> 256
            "audio", "track", "video" -> 512
            "empty" -> 1040
            "image" -> 2
            "style" -> 4
            else -> {
                val acceptLower = accept?.lowercase(Locale.ROOT) ?: ""
                when {
                    acceptLower.startsWith("text/html") -> 32
                    acceptLower.startsWith("image/") -> 2
                    acceptLower.startsWith("text/css") -> 4
                    else -> {
                        val path = url.substringBefore('#').substringBefore('?')
                        when (path.substringAfterLast('/', path).substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                            "js", "mjs" -> 1
                            "ts", "aac", "m4a", "m4s", "m4v", "mp3", "mp4", "mpd", "ogg", "m3u8", "webm" -> 528
                            "bmp", "gif", "ico", "jpg", "png", "svg", "avif", "jpeg", "webp" -> 2
                            "css" -> 4
                            "eot", "otf", "ttf", "woff", "woff2" -> 256
                            else -> 1553
                        }
                    }
                }
            }
        }
        // Without a Referer, the current page's host stands in for it.
        val validReferer = referer.ifEmpty { currentHost }
        val pageHost = currentHost
        // Level 0 or below, or rules not loaded yet, lets every request through.
        if (siteLevel <= 0) return null
        val primary = FilterEngine.primaryRules ?: return null
        val secondary = if (siteLevel >= 3) FilterEngine.secondaryRules else null
        val normalizedSite = FilterEngine.normalizeHost(pageHost)
        val normalizedReferer = FilterEngine.normalizeHost(validReferer).ifEmpty { normalizedSite }
        // If the page site or the referer matches a rule list through matchesAnyList, or the
        // page's own host is listed in blockedHosts, nothing is blocked.
        if (FilterEngine.matchesAnyList(
                primary,
                secondary,
                normalizedSite
            ) ||
            FilterEngine.matchesAnyList(primary, secondary, normalizedReferer) ||
            FilterEngine.containsHost(primary.blockedHosts, normalizedSite)
        ) {
            return null
        }
        val urlLower = url.lowercase(Locale.ROOT)
        val schemeEnd = FilterEngine.indexOfHostStart(urlLower)
        // A URL where no host start is found is let through.
        if (schemeEnd < 0) return null
        val hostEnd = FilterEngine.indexOfHostEnd(urlLower, schemeEnd)
        val hostname = urlLower.substring(schemeEnd, hostEnd).trim('.')
        // A request is third-party when its effective domain differs from the referer's.
        val sameSite = FilterEngine.getEffectiveDomain(hostname) == FilterEngine.getEffectiveDomain(normalizedReferer)
        val thirdParty = !sameSite
        // Domain-scoped rules are checked against hashes of the referer's domain.
        val urlHostHashes = FilterEngine.INSTANCE.hostHashes(normalizedReferer)

        var important = false
        // A host on a block list (third-party lists count only for third-party requests) is
        // blocked without a rule. Any other host needs a matching block rule, or the request is
        // allowed.
        if (!FilterEngine.containsHost(primary.blockedHosts, hostname) &&
            (sameSite || !FilterEngine.containsHost(primary.thirdPartyBlockedHosts, hostname)) &&
            (secondary == null ||
                    !FilterEngine.containsHost(secondary.blockedHosts, hostname) &&
                    (sameSite || !FilterEngine.containsHost(secondary.thirdPartyBlockedHosts, hostname)))
        ) {
            // Hosts outside the host lists need a matching block rule.
            val block = FilterEngine.findMatchingRule(
                primary.blockRules, url, urlLower, schemeEnd, hostEnd, hostname,
                resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
            ) ?: if (secondary != null) FilterEngine.findMatchingRule(
                secondary.blockRules, url, urlLower, schemeEnd, hostEnd, hostname,
                resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
            ) else null
            if (block == null) return null
            important = block.important
        }

        // An important block rule skips the exception rules; host-list blocks are never important,
        // so exceptions can still allow them.
        if (!important) {
            val allowMatch = FilterEngine.findMatchingRule(
                primary.exceptionRules, url, urlLower, schemeEnd, hostEnd, hostname,
                resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
            ) ?: if (secondary != null) FilterEngine.findMatchingRule(
                secondary.exceptionRules, url, urlLower, schemeEnd, hostEnd, hostname,
                resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
            ) else null
            if (allowMatch != null) return null
        }

        // A matching redirect rule's extra value becomes the response; otherwise the default block
        // response is returned.
        val redirect = FilterEngine.findMatchingRule(
            primary.redirectRules, url, urlLower, schemeEnd, hostEnd, hostname,
            resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
        ) ?: if (secondary != null) FilterEngine.findMatchingRule(
            secondary.redirectRules, url, urlLower, schemeEnd, hostEnd, hostname,
            resourceType, thirdParty, normalizedReferer, urlHostHashes, siteLevel
        ) else null

        return redirect?.let { BlockResponse(it.extra) } ?: FilterEngine.defaultResponse
    }

    /** Looks up the layout's views, moves the WebView into it and wires the listeners. */
    fun bindViews() {
        addressField = findViewById(R.id.addressField)
        reloadButton = findViewById(R.id.reloadButton)
        secureIcon = findViewById(R.id.secureIcon)
        progressBar = findViewById(R.id.progressBar)
        fab = findViewById(R.id.fabScan)
        startView = findViewById(R.id.startPage)
        pageErrorView = findViewById(R.id.pageError)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)

        (webView.parent as? ViewGroup)?.removeView(webView)
        // Index 0 places the WebView below the container's other children.
        findViewById<FrameLayout>(R.id.webContainer).addView(webView, 0, FrameLayout.LayoutParams(-1, -1))

        val bottomNav = findViewById<View>(R.id.bottomNav)
        // The base margin is read from the freshly inflated layout, so the insets listener adds
        // insets to the base rather than to a margin it has already changed.
        val fabBaseBottomMargin = (fab.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin
        val contentView = findViewById<View>(R.id.contentView)
        val root = findViewById<View>(R.id.webRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root, WindowInsetsListener(
            bottomNav, contentView, this, fabBaseBottomMargin
        ))

        addressField.setOnEditorActionListener(SearchActionListener(this, 2))
        addressField.onFocusChangeListener =
            AddressFieldHandler(2, this)
        reloadButton.setOnClickListener(
            BrowserClickListener(this, 6)
        )
        findViewById<ImageButton>(R.id.addTabButton).setOnClickListener(
            BrowserClickListener(this, 11)
        )
        findViewById<View>(R.id.homeButton).setOnClickListener(
            BrowserClickListener(this, 12)
        )
        findViewById<View>(R.id.pageErrorRetry).setOnClickListener(BrowserClickListener(this, 13))
        fab.setOnClickListener(
            BrowserClickListener(this, 14)
        )
    }

    /** Shows an error snackbar; the second time, an unlicensed user is offered the ad blocker once instead. */
    fun showErrorOrHint(msg: String, errorRes: Int) {
        // navCount grows on every call, and the hint can appear only on exactly the second call.
        navCount++
        if (navCount == 2 && !LicenseManager.hasAccess(this)) {
            // The hint is shown once per install, recorded in the "hints" set.
            val seen = getSharedPreferences("vh_settings", MODE_PRIVATE)
                .getStringSet("hints", emptySet()) ?: emptySet()
            if (!seen.contains("adblock")) {
                getSharedPreferences("vh_settings", MODE_PRIVATE)
                    .edit {
                        // seen + "adblock" builds a new set, because a set returned by
                        // getStringSet must not be modified.
                        putStringSet("hints", seen + "adblock")
                    }
                // Duration 0 is Snackbar.LENGTH_LONG.
                showSnackbar(
                    0,
                    getText(R.string.hint_adblocker)
                )
                    .setAction(
                        R.string.hint_adblocker_action,
                        BrowserClickListener(this, 1)
                    )
                    .show()
                return
            }
        }
        // The error bar also uses LENGTH_LONG, and msg is handed to the dismiss action's listener.
        showSnackbar(0, getText(errorRes)).setAction(
            R.string.snackbar_dismiss,
            WebClickListener(this, msg, 2)
        ).show()
    }
}

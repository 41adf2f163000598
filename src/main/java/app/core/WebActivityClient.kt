/*
 * Handles WebView callbacks for two kinds of host. A BrowserActivity gets a light path: it updates
 * the address and loading state and feeds requests to the media detector. A WebActivity also gets
 * per-site blocking, blocked and would-block counters, and checks on cross-site navigation. A
 * main-frame request in shouldInterceptRequest resets the counters and records mainFrameUrl;
 * onPageStarted then keeps those counters when its URL matches, and clears mainFrameUrl
 * afterwards. Sub-resources that match a rule are answered locally; the others go to the detector
 * and are checked for embed URLs.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.SystemClock
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.vault.FilterEngine
import com.quameren.android.R
import androidx.appcompat.app.AppCompatActivity
import com.quameren.android.BrowserActivity
import com.quameren.android.WebActivity
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.util.HashMap

// WebViewClient for WebActivity's browser view.
class WebActivityClient(val host: AppCompatActivity) : WebViewClient() {
    /**
     * This is an unchecked cast and throws ClassCastException for any other host, so each callback
     * reaches it only after the BrowserActivity branch has returned.
     */
    val webActivity get() = host as WebActivity
    // BrowserActivity (no ad blocking) is served by the branches at the top of the callbacks.
    private val browser get() = host as? BrowserActivity

    /** BrowserActivity: a new page (not an anchor) resets the detector and may start an embed lookup. */
    private fun browserPage(b: BrowserActivity, url: String) {
        if (url.substringBefore("#") != b.detector.currentUrl) {
            b.detector.setPageUrl(url)
            BrowserActivity.startLookup(b, url, null) }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        browser?.let { browserPage(it, url); it.updateAddress(url); return }
        val host = try { URI(url).host }
            catch (_: Exception) { null }
            ?.removePrefix("www.") ?: ""
        webActivity.currentHost = host
        // The level is recomputed on every history update, including same-document ones, so it
        // follows the host now shown.
        webActivity.siteLevel = webActivity.getSiteLevel(webActivity.currentHost)
        if (url.substringBefore("#") != webActivity.detector.currentUrl) {
            webActivity.detector.setPageUrl(url)
            // A top-level page is reported with a null parent. Sub-resource embeds further down
            // pass detector.currentUrl instead.
            WebActivity.onEmbedFound(webActivity, url, null) }
        webActivity.updateAddressBar(url) }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        browser?.let { browserPage(it, url); it.showError(null); it.setLoading(true); it.updateAddress(url); return }
        val host = try { java.net.URI(url).host }
            catch (_: Exception) { null }
            ?.removePrefix("www.") ?: ""
        webActivity.currentHost = host
        webActivity.siteLevel = webActivity.getSiteLevel(webActivity.currentHost)
        if (url.substringBefore("#") != webActivity.detector.currentUrl) {
            // Counters are kept when this start belongs to the main-frame request that
            // shouldInterceptRequest has already seen (and reset the counters for).
            if (url != webActivity.mainFrameUrl) {
                webActivity.blockedCount.set(0)
                webActivity.choiceCounter.set(0)
            }
            webActivity.detector.setPageUrl(url)
            WebActivity.onEmbedFound(webActivity, url, null) }
        // Cleared after every start, so a later start with a different URL and no matching
        // main-frame request resets the counters.
        webActivity.mainFrameUrl = null
            webActivity.showPageError(null)
        webActivity.setLoading(true)
        webActivity.updateAddressBar(url) }

    private fun WebResourceRequest.peekUrlHost() = url.host ?: ""
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest):
        WebResourceResponse? {
        browser?.let {
            // A BrowserActivity records only the fragment-less page URL. It returns null, so the
            // WebView loads every request itself without blocking.
            if (request.isForMainFrame) { it.detector.currentPage = request.url.toString().substringBefore("#"); return null }
            val headers = request.requestHeaders ?: emptyMap()
            // shouldInterceptRequest runs on a WebView background thread, so writes to
            // headersByUrl lock the map itself.
            synchronized(it.detector.headersByUrl) { it.detector.headersByUrl[request.url.toString()] = headers }
            it.detector.maybeQueue(request.url.toString(), null, 0L, headers, false)
            if (it.embedPlayerUrl.containsMatchIn(request.url.toString()))
                BrowserActivity.startLookup(it, request.url.toString(), it.detector.currentUrl)
            return null }
        if (request.isForMainFrame) {
            // Reset the per-page state for the navigation being committed.
            val mainHost = request.peekUrlHost()
            // The level is taken from the new main-frame host here, before onPageStarted runs.
            // Sub-resources intercepted in between are then judged at the new site's level.
            webActivity.siteLevel = webActivity.getSiteLevel(mainHost)
            webActivity.blockedCount.set(0)
            webActivity.choiceCounter.set(0)
            webActivity.mainFrameUrl = request.url.toString()
            webActivity.detector.currentPage = request.url.toString().substringBefore("#")
            return null }
        // A level of 0 or below turns off rule matching for this site entirely.
        val rule = if (webActivity.siteLevel >= 1)
            webActivity.interceptRequest(request, webActivity.siteLevel, true) else null
        if (rule != null) {
            // Preflights are not counted as blocked requests.
            if (request.method != "OPTIONS") webActivity.blockedCount.incrementAndGet()
            val headers = request.requestHeaders ?: emptyMap()
            val corsHeaders = HashMap<String, String>()
            val origin = WebActivity.getHeader("Origin", headers)
            if (origin != null) {
                // The Origin value is echoed back, not "*", because CORS does not allow a wildcard
                // together with credentials.
                corsHeaders["Access-Control-Allow-Origin"] = origin
                corsHeaders["Access-Control-Allow-Credentials"] = "true" }
            val emptyBody = ByteArrayInputStream(ByteArray(0))
            if (request.method != "OPTIONS") {
                // Serve a bundled no-op asset in place of the blocked resource, if there is one.
                val assetName = rule.assetName
                // The rule's asset name must match SAFE_NAME_PATTERN before it is used to build a
                // path under "noop/".
                if (assetName != null && WebConstants.SAFE_NAME_PATTERN.matches(assetName)) {
                    // The lookup order is: a name in EMPTY_ASSETS gives empty bytes, then CACHE,
                    // then a read from the assets folder that is stored in CACHE. A failed read
                    // gives null, is not cached, and falls through to the JSON or 404 reply.
                    val bytes = if (WebConstants.EMPTY_ASSETS.contains(assetName)) ByteArray(0)
                        else WebConstants.CACHE[assetName] ?: try {
                            webActivity.assets.open("noop/$assetName").use { it.readBytes() }
                                .also { WebConstants.CACHE[assetName] = it } }
                        catch (_: IOException) { null }
                    if (bytes != null) {
                        // The type is chosen by extension: "stub.js" looks up MIME_TYPES["js"]. A
                        // name without a dot looks up "", and anything unmapped becomes
                        // text/plain.
                        val mime = WebConstants.MIME_TYPES[assetName.substringAfterLast('.', "")] ?: "text/plain"
                        return WebResourceResponse(mime, "utf-8", 200, "OK", corsHeaders,
                            ByteArrayInputStream(bytes)) } }
                val path = request.url.path
                // A blocked ".json" path gets a 200 with "{}" so callers that parse it receive an
                // empty object. Any other path gets an empty 404.
                return if (path != null && path.endsWith(".json"))
                    WebResourceResponse("application/json", "utf-8", 200, "OK", corsHeaders,
                        ByteArrayInputStream("{}".toByteArray(Charsets.UTF_8)))
                else WebResourceResponse("text/plain", "utf-8", 404, "Not Found", corsHeaders, emptyBody) }
            // Answer the CORS preflight locally.
            corsHeaders["Access-Control-Allow-Methods"] =
                WebActivity.getHeader("Access-Control-Request-Method", headers) ?: "GET"
            // Whatever headers the preflight asked for are allowed back unchanged. The method
            // defaults to GET when none was requested.
            val requestedHeaders = WebActivity.getHeader("Access-Control-Request-Headers", headers)
            if (requestedHeaders != null) corsHeaders["Access-Control-Allow-Headers"] = requestedHeaders
            return WebResourceResponse("text/plain", "utf-8", 204, "No Content", corsHeaders, emptyBody)
        }
        if (!webActivity.blockingEnabled) {
            // Count sub-resources that the strictest level would have blocked.
            if (FilterEngine.primaryRules != null && request.method != "OPTIONS"
                && webActivity.interceptRequest(request, 3, false) != null)
                // Counting needs primaryRules to be loaded. Level 3 is probed with false as the
                // third argument, unlike the blocking call above.
                webActivity.choiceCounter.incrementAndGet()
        }
        val detector = webActivity.detector
        val url = request.url.toString()
        val headers = request.requestHeaders ?: emptyMap()
        synchronized(detector.headersByUrl) {
            detector.headersByUrl[url] = headers }
        // Every sub-resource that was not blocked reaches the detector with its headers. Blocked
        // ones returned earlier and are never queued.
        detector.maybeQueue(url, null, 0L, headers, false)
        // A URL matching embedUrlRegex is reported with the current page as its parent.
        if (webActivity.embedUrlRegex.containsMatchIn(request.url.toString()))
            WebActivity.onEmbedFound(webActivity, request.url.toString(),
                webActivity.detector.currentUrl)
        return null }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (scheme == "http" || scheme == "https") {
            // Only WebActivity main-frame navigations are checked. Hosts are compared by
            // registrable domain, so "m.example.com" from "example.com" counts as same-site and
            // loads.
            return if (browser == null && request.isForMainFrame
                    && request.url.host != null
                    && WebActivity.registrableDomain(request.url.host) != WebActivity.registrableDomain(webActivity.currentHost)) {
                if (FilterEngine.INSTANCE.shouldBlock(webActivity.siteLevel,
                        request.url.toString(), webActivity.currentHost)) {
                    // A rule-blocked cross-site navigation is counted and cancelled by returning
                    // true.
                    webActivity.blockedCount.incrementAndGet()
                    true }
                else if (request.hasGesture() || request.isRedirect
                    || webActivity.loading
                    || SystemClock.uptimeMillis() - webActivity.pageErrorTime < 1500)
                    false
                else {
                    // Unrequested cross-site navigation: warn instead of following it.
                    webActivity.showErrorOrHint(request.url.toString(),
                        R.string.error_cross_domain_suspect)
                    true } }
            else false }
        else if (scheme != null && scheme != "intent" && scheme != "market"
            && request.hasGesture())
            try {
                webActivity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            catch (_: Exception) {}
        return true }

    override fun onReceivedError(view: WebView, request: WebResourceRequest,
        error: WebResourceError) {
        // Failures of sub-resources are ignored. Only a failed main frame shows an error.
        if (!request.isForMainFrame) return
        browser?.let {
            // The device counts as online when activeNetwork is non-null. That picks "load failed"
            // over "network" as the message.
            val online = (it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork != null
            it.showError(it.getString(if (online) R.string.error_load_failed else R.string.error_network)); return }
        val online = (webActivity.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager).activeNetwork != null
        webActivity.showPageError(
            webActivity.getString(if (online) R.string.error_load_failed
                else R.string.error_network)) }

    override fun onPageFinished(view: WebView, url: String) {
        browser?.let {
            // The hook script is evaluated after every finished load, including reloads of the
            // same page.
            it.pendingHookScript?.let { script -> view.evaluateJavascript(script, null) }
            it.setLoading(false)
            it.updateAddress(url)
            // Only an empty title is filled, so a title set earlier is kept. An empty normalized
            // title leaves it empty and skips the dialog refresh.
            if ((it.detector.queueStore.title as String).isEmpty()) {
                BrowserActivity.normalizeTitle(it, view.title, url).takeIf { t -> t.isNotEmpty() }?.let { t ->
                    it.detector.queueStore.title = t
                    it.detectorDialog?.onState() } }
            return }
        webActivity.hookScript?.let { view.evaluateJavascript(it, null) }
        // The flag is cleared before clearHistory, so only the one load that set it wipes the back
        // history.
        if (webActivity.blankLoaded) {
            webActivity.blankLoaded = false
            view.clearHistory() }
        webActivity.setLoading(false)
        webActivity.updateAddressBar(url)
        // Take the title from the loaded page when none has been set yet.
        if ((webActivity.detector.queueStore.title as String).isEmpty()) {
            WebActivity.pageTitle(webActivity, view.title, url).takeIf { it.isNotEmpty() }?.let {
                webActivity.detector.queueStore.title = it
                webActivity.popup?.refresh() }
        } }
}

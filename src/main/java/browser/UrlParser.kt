package browser

import android.widget.TextView
import app.core.applyNumberTypeface
import app.core.extractFirstUrl

/** BrowserActivity's names for the URL helpers of AppUtilsKt. */
object UrlParser {
    fun extractUrl(text: String): String? = extractFirstUrl(text)

    fun isWebUrl(url: String): Boolean = url.startsWith("http://") || url.startsWith("https://")

    fun styleLabel(view: TextView, text: String): CharSequence = view.applyNumberTypeface(text)
}

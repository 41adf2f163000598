/*
 * Keeps content clear of system bars, display cutouts and the keyboard. It turns the current
 * insets into padding on a top and a bottom view, and into margins on the host's floating button.
 */
package app.core

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.appcompat.app.AppCompatActivity
import com.quameren.android.BrowserActivity
import com.quameren.android.WebActivity

class WindowInsetsListener(
    private val topView: View,
    private val bottomView: View,
    private val activity: AppCompatActivity,
    private val fabMargin: Int
) : OnApplyWindowInsetsListener {
    // The fab of WebActivity or of BrowserActivity.
    private val AppCompatActivity.fab: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = if (this is WebActivity) fab else (this as BrowserActivity).fab

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        topView.setPadding(
            topView.paddingLeft, bars.top,
            topView.paddingRight, topView.paddingBottom
        )
        // Takes the larger of bar and keyboard height, e.g. 300 when the keyboard is 300 and the
        // bar is 48, so content stays above the keyboard.
        bottomView.setPadding(
            bars.left, bottomView.paddingTop,
            bars.right, maxOf(bars.bottom, ime.bottom)
        )
        (activity.fab.layoutParams as CoordinatorLayout.LayoutParams).apply {
            // E.g. fabMargin 16 with a 48 px bar gives a margin of 64.
            bottomMargin = fabMargin + bars.bottom
            rightMargin = fabMargin + bars.right
            // Assigning the params back lays the button out again with the new margins.
            activity.fab.layoutParams = this
        }
        // Returned unchanged, so child views still receive the insets.
        return insets
    }
}

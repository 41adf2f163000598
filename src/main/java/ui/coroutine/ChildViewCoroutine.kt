package ui.coroutine

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import kotlin.sequences.SequenceScope

// Yields the view itself, then every view below it
suspend fun SequenceScope<View>.yieldChildViews(view: View){
		yield(view)
		// A plain view yields only itself. descendants excludes the group itself, so it is not
		// yielded twice.
		if(view is ViewGroup) yieldAll(view.descendants)
	}

package layout

import android.view.View
import android.view.ViewGroup

/** Reads a list's children and bounds from its [parent] view. */
class ListLayoutManager(private val parent: ViewGroup) {
    val layoutWidth: Int
        get() = parent.width

    fun childAt(i: Int): View = parent.getChildAt(i)

    fun startPadding(): Int = parent.paddingStart

    fun endPadding(): Int = parent.paddingEnd
}

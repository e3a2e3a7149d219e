package layout

import android.graphics.Rect
import android.view.ViewGroup

/** Margin layout params that also carry the insets of the item decorations. */
class ListLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val decorInsets = Rect()
}

package layout

import android.view.View

/** The bounds of a list layout and its children. */
interface BoundsCallback {
    fun childAt(i: Int): View

    fun getAvailableSpace(): Int

    fun getItemCount(): Int

    fun getRightPosition(view: View): Int

    fun getLeftPosition(view: View): Int
}

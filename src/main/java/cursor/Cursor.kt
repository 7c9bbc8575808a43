/*
 * A receiver of pointer icons, and a table from cursor names to icon types.
 */
package cursor

import android.view.PointerIcon

interface CursorDelegate {
    fun setPointerIcon(icon: PointerIcon?)
}

/** Pointer icon types by cursor name. */
class CursorTable(initialCapacity: Int) : HashMap<String, Int>(initialCapacity)

package cursor

import android.view.PointerIcon

interface CursorDelegate {
    fun setPointerIcon(icon: PointerIcon?)
}

/** Pointer icon types by cursor name. */
class CursorTable(n: Int) : HashMap<String, Int>(n)

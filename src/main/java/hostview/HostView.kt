package hostview

import android.content.Context
import android.view.View
import cursor.CursorDelegate

/** A view whose pointer icon the cursor channel sets. */
open class HostView(context: Context) : View(context), CursorDelegate

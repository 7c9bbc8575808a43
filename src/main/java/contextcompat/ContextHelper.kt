/*
 * Returns a Context's no-backup files directory through a static call.
 */
package contextcompat

import android.content.Context
import java.io.File

object ContextHelper {
    @JvmStatic
    fun getNoBackupFilesDir(context: Context): File = context.noBackupFilesDir
}

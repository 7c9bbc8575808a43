/*
 * Queries a content provider, yielding null when none answers; callers close the client
 * afterwards.
 */
package app.bridge

import android.database.Cursor
import android.net.Uri

/** Queries one content provider through a client that [close] releases. */
interface ProviderQuery {
    fun queryProvider(uri: Uri, selection: Array<String>, selectionArgs: Array<String>): Cursor?

    fun close()
}

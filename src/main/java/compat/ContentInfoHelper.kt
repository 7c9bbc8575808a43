/*
 * Static forwarders to ContentInfo.Builder, for callers that start a builder from clip data and a
 * source and then set optional extras, a link URI and flags before building.
 */
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

object ContentInfoHelper {
    @JvmStatic
    fun createBuilder(clipData: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clipData, source)

    @JvmStatic
    fun setExtras(builder: ContentInfo.Builder, extras: Bundle) {
        builder.setExtras(extras)
    }

    @JvmStatic
    fun setLinkUri(builder: ContentInfo.Builder, linkUri: Uri) {
        builder.setLinkUri(linkUri)
    }

    @JvmStatic
    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }
}

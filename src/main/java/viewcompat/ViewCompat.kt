/*
 * Types for building content payloads and for holding a view with its insets controller.
 * ContentBuilder's setters are applied before buildContent. The resulting payload keeps the
 * platform ContentInfo as its PlatformAdapter's target.
 */
package viewcompat

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import app.bridge.SharedHandler
import platform.PlatformAdapter

/** Builds a [ContentPayload]. */
interface ContentBuilder {
    fun buildContent(): ContentPayload

    fun setExtras(extras: Bundle)

    fun setLinkUri(linkUri: Uri)

    fun setFlags(flags: Int)
}

/** Content whose [impl] holds the platform ContentInfo. */
class ContentPayload(@JvmField val impl: PlatformAdapter)

/** The insets controller of API 30 and above. */
class InsetsControllerImpl(view: View?, kind: Int) : SharedHandler(view, kind) {
    @JvmField
    var view: View? = view

    @JvmField
    var insetsController: WindowInsetsController? = null
}

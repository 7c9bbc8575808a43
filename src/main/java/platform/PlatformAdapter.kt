/*
 * Wraps an untyped target and reads app string resources through it when it is a Context,
 * optionally for another locale.
 */
package platform

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Holds a ContentInfo, or the Context whose string resources it reads. */
class PlatformAdapter(@JvmField val target: Any?) {
    /** The app's string [key], read for [locale] (such as "fr" or "fr_CA") when given; null when absent. */
    fun getStringResource(key: String, locale: String?): String? {
        // Throws ClassCastException when the target is not a Context, such as a wrapped
        // ContentInfo.
        var context = target as Context
        if (locale != null) {
            val configuration = Configuration(context.resources.configuration)
            // Underscores become hyphens first, so "fr_CA" is read as the tag "fr-CA".
            configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')))
            context = context.createConfigurationContext(configuration)
        }
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        // getIdentifier gives 0 for an unknown name, so a missing key returns null instead of
        // throwing.
        return if (id == 0) null else context.getString(id)
    }
}

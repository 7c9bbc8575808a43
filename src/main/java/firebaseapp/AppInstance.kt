/*
 * Keeps a shared registry of apps by name. Each new AppInstance stores itself in its constructor,
 * replacing any earlier app of that name. getNamed reads it back under the same lock.
 */
package firebaseapp

class AppOptions(@JvmField val identifier: String)

/** A named app; creating one registers it under [name]. */
class AppInstance(@JvmField val name: String) {
    init {
        synchronized(apps) { apps[name] = this }
    }

    companion object {
        private val apps = HashMap<String, AppInstance>()

        /** Throws IllegalStateException for a name never registered. */
        @JvmStatic
        fun getNamed(name: String): AppInstance =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("No app named $name")
    }
}

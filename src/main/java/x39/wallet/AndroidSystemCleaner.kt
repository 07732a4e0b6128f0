/*
 * Adapts the platform cleaner to UniffiCleaner: register hands the object and task to it, and the
 * returned wrapper's clean() forwards to the platform's Cleanable.
 */
package x39.wallet

/**
 * The platform's own cleaner thread (android.system.SystemCleaner, API 33 and later).
 */
internal class AndroidSystemCleaner : UniffiCleaner {
    private val cleaner = android.system.SystemCleaner.cleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

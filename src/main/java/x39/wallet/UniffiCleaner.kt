package x39.wallet

/**
 * Runs a cleanup task once its object is unreachable, or earlier through Cleanable.clean(); either
 * way the task runs at most once.
 */
public interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

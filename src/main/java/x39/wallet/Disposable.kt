package x39.wallet

/**
 * Objects holding a native handle; destroy() releases it.
 */
public interface Disposable {
    fun destroy()
}

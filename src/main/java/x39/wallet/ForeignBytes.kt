/*
 * JNA structure whose memory layout is the length first, then the data pointer; ByValue passes it
 * by value.
 */
package x39.wallet

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
public open class ForeignBytes: Structure() {
    @JvmField
    public var len: Int = 0

    @JvmField
    public var data: Pointer? = null


    public class ByValue: ForeignBytes(), Structure.ByValue
}

/*
 * A growable byte array. Writes append at count and grow the backing array when it is full, and
 * toByteArray returns a copy of only the written bytes. reset rewinds count without clearing or
 * shrinking the array, so later writes reuse the old capacity.
 */
package m.mifan.mjpegplayer.mjpeg

import java.util.Arrays

class ByteArrayBuffer(size: Int) {
    private var buf: ByteArray

    private var count = 0

    init {
        buf = ByteArray(size)
    }

    private fun ensureCapacity(minCapacity: Int) {
        // 溢出感知代码。
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    private fun grow(minCapacity: Int) {
        // 溢出感知代码。
        val oldCapacity = buf.size
        // Doubling takes 16 to 32; if one write needs more, say 50, the new size is exactly 50. A
        // buffer created with size 0 doubles to 0, so its first write grows it to exactly the
        // needed length.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        // Sizes above 2147483639 go through hugeCapacity, which returns that limit, or
        // Int.MAX_VALUE when minCapacity itself is larger.
        if (newCapacity - 2147483639 > 0) newCapacity = hugeCapacity(minCapacity)
        // minCapacity 仅在过于巨大的情况下才大于MAX_ARRAY_SIZE。
        buf = Arrays.copyOf(buf, newCapacity)
    }

    private fun hugeCapacity(minCapacity: Int): Int {
        // A negative minCapacity means count plus the write length went past Int range.
        if (minCapacity < 0) throw OutOfMemoryError()
        return if ((minCapacity > 2147483639)
        ) Int.MAX_VALUE
        else 2147483639
    }

    fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count] = b.toByte()
        count += 1
    }

    fun write(b: ByteArray, off: Int, len: Int) {
        // Rejects a negative offset or length, or a range that runs past the end of b, before
        // anything is copied.
        if ((off < 0) || (off > b.size) || (len < 0) ||
            ((off + len) - b.size > 0)
        ) {
            throw IndexOutOfBoundsException()
        }
        ensureCapacity(count + len)
        System.arraycopy(b, off, buf, count, len)
        count += len
    }

    fun reset() {
        count = 0
    }

    fun toByteArray(): ByteArray {
        return Arrays.copyOf(buf, count)
    }

    fun size(): Int {
        return count
    }
}

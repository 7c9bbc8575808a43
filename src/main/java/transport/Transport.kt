/*
 * State for reading gzip input. GzipBuffer holds a buffered byte range, a running CRC32, a
 * consumed-byte count and a ByteQueue of further compressed bytes. ByteQueue hands those bytes out
 * in the order they were added.
 */
package transport

import java.util.zip.CRC32

enum class DefaultValue {
    /** A marker for "no value set". */
    DEFAULT
}

/** Gzip input: the buffered [inputBytes] from [inputStart] to [inputEnd], then [compressedData]. */
class GzipBuffer {
    @JvmField
    var inputBytes = ByteArray(0)

    @JvmField
    var inputStart = 0

    @JvmField
    var inputEnd = 0

    @JvmField
    val crc = CRC32()

    @JvmField
    var bytesConsumed = 0

    @JvmField
    val compressedData = ByteQueue()
}

/** Bytes read in the order they were added; each read throws when too few are left. */
class ByteQueue {
    private val bytes = ArrayDeque<Byte>()

    val readableBytes: Int
        get() = bytes.size

    fun add(data: ByteArray) {
        data.forEach(bytes::addLast)
    }

    fun readUnsignedByte(): Int {
        check(bytes.isNotEmpty()) { "No bytes left" }
        // The mask keeps results in 0..255, so byte 0x8b reads as 139 rather than -117.
        return bytes.removeFirst().toInt() and 0xff
    }

    fun readBytes(dest: ByteArray, offset: Int, length: Int) {
        // Checked before anything is removed, so an over-long read leaves the queue unchanged.
        check(length <= bytes.size) { "Only ${bytes.size} bytes left, $length wanted" }
        for (i in offset until offset + length) {
            dest[i] = bytes.removeFirst()
        }
    }
}

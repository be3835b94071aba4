package de.telneria.android.st2u

/**
 * Decodes a hex string, in either case, two digits a byte.
 */
fun String.toByteArray(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun ByteArray.startsWith(prefix: ByteArray): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

/**
 * The range is end-exclusive: 2..6 is the four bytes at 2, 3, 4 and 5.
 */
fun ByteArray.extractByteArray(range: IntRange): ByteArray = copyOfRange(range.first, range.last)

/**
 * Big-endian, over the same end-exclusive range as extractByteArray.
 */
fun ByteArray.extractInt(range: IntRange): Int =
    extractByteArray(range).fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }

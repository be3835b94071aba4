/*
 * Formats bytes as lowercase two-digit hex, so bytes 0x0A and -1 become "0aff".
 */
package de.telneria.android.st2u

private object HexByteFormatter : (Byte) -> CharSequence {

    override fun invoke(b: Byte): CharSequence {
        return "%02x".format(b)
    }
}

fun ByteArray.toHexString(): String = joinToString("", transform = HexByteFormatter)

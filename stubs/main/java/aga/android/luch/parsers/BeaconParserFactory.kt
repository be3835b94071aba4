/*
 * Stand-in for the parsers of the beacon scanner library aga.android.luch, which no registry here
 * serves: reads manufacturer data by a layout such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24".
 */
package aga.android.luch.parsers

import aga.android.luch.Beacon

/**
 * Byte offsets count from the 2-byte company id in front of the manufacturer data; ranges are
 * inclusive. `m` must equal the beacon-type code, `i` fields are identifiers; `p`, the power, is
 * read by no caller here.
 */
class BeaconParser internal constructor(
    private val typeRange: IntRange,
    private val typeCode: ByteArray,
    private val identifierRanges: List<IntRange>
) {
    private val lastIndex = (identifierRanges + listOf(typeRange)).maxOf { it.last }

    fun parse(companyId: Int, data: ByteArray): Beacon? {
        // The company id goes on air little-endian, in front of the data.
        val bytes = byteArrayOf(companyId.toByte(), (companyId shr 8).toByte()) + data
        if (bytes.size <= lastIndex || !bytes.sliceArray(typeRange).contentEquals(typeCode)) return null
        return Beacon(listOf(typeCode) + identifierRanges.map { bytes.sliceArray(it) })
    }
}

object BeaconParserFactory {

    @JvmStatic
    fun createFromLayout(layout: String): BeaconParser {
        var typeRange: IntRange? = null
        var typeCode = ByteArray(0)
        val identifierRanges = mutableListOf<IntRange>()
        for (field in layout.split(',')) {
            val (kind, rest) = field.split(':', limit = 2)
            val (range, value) = rest.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            val (start, end) = range.split('-').map { it.toInt() }
            when (kind) {
                "m" -> {
                    typeRange = start..end
                    typeCode = value.orEmpty().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                }
                "i" -> identifierRanges += start..end
                "p" -> Unit
                else -> throw IllegalArgumentException("unknown layout field: $field")
            }
        }
        return BeaconParser(requireNotNull(typeRange) { "the layout has no m field" }, typeCode, identifierRanges)
    }
}

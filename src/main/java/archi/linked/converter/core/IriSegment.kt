/*
 * Decides whether a string can stand as one IRI path segment as it is, and gives a bounded,
 * stable replacement when it cannot.
 */
package archi.linked.converter.core

import java.security.MessageDigest

/** Plain, short IRI path segments. */
object IriSegment {
    private const val MAX_LENGTH = 120
    private const val PREFIX_LENGTH = 48
    private const val HASH_LENGTH = 16
    private val PLAIN = Regex("[A-Za-z0-9._~-]+")
    private val NOT_PLAIN = Regex("[^A-Za-z0-9._~-]+")

    /** True when [s] is non-empty, at most 120 characters and holds only unreserved characters. */
    fun fits(s: String): Boolean = s.length <= MAX_LENGTH && PLAIN.matches(s)

    /**
     * A readable prefix of [s] followed by a hash of the whole of it: the same input always
     * gives the same segment, and different inputs sharing a prefix still differ.
     */
    fun bounded(s: String): String {
        val prefix = s.replace(NOT_PLAIN, "-").take(PREFIX_LENGTH).trim('-')
        return "$prefix-${hash(s)}"
    }

    /** The first 16 hex digits of the SHA-256 of [s]. */
    internal fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(HASH_LENGTH)
}

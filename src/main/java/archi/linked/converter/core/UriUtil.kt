/*
 * Normalises namespace IRIs given on the command line.
 */
package archi.linked.converter.core

/** Helpers for namespace IRIs. */
object UriUtil {
    /** Appends `#` unless [s] already ends in `#` or `/`, so local names can be joined to it. */
    fun ensureNamespaceTerminator(s: String): String =
        if (s.endsWith("#") || s.endsWith("/")) s else "$s#"
}

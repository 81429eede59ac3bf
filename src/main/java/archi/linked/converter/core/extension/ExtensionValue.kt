/*
 * How a raw value from an index or a spec field is written: a full IRI, a prefixed name or a
 * bare id.
 */
package archi.linked.converter.core.extension

/** A raw value, read by its form. */
sealed class ExtensionValue {
    abstract val raw: String

    /** A full IRI (`scheme://…` or `urn:…`). */
    data class Iri(override val raw: String) : ExtensionValue()

    /** `prefix:local`, with the prefix's namespace when it is declared. */
    data class Prefixed(
        override val raw: String,
        val prefix: String,
        val local: String,
        val namespace: String?
    ) : ExtensionValue()

    /** Neither of the above. */
    data class Bare(override val raw: String) : ExtensionValue()

    companion object {
        /** Reads [raw]; [namespaceOf] gives the namespace of a prefix, or null. */
        fun of(raw: String, namespaceOf: (String) -> String?): ExtensionValue {
            val value = raw.trim()
            if ("://" in value || value.startsWith("urn:")) return Iri(value)
            val colon = value.indexOf(':')
            if (colon > 0) {
                val prefix = value.substring(0, colon)
                return Prefixed(value, prefix, value.substring(colon + 1), namespaceOf(prefix))
            }
            return Bare(value)
        }
    }
}

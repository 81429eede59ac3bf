/*
 * Turns an extension value into an IRI where its form allows.
 */
package archi.linked.converter.core.extension

/** Resolution of extension values. */
object ValueResolver {
    private val BARE_ID = Regex("[A-Za-z0-9._~-]+")

    /**
     * A full IRI, or a prefixed name with a declared prefix, resolves as written; a bare id
     * resolves under [nsDefault]. Anything else is [Resolution.Unresolvable], naming [flag] as
     * the way to give a bare id its namespace.
     */
    fun resolve(value: ExtensionValue, nsDefault: String?, flag: String): Resolution = when (value) {
        is ExtensionValue.Iri -> Resolution.AsIri(value.raw)
        is ExtensionValue.Prefixed -> value.namespace?.let { Resolution.AsIri(it + value.local) }
            ?: Resolution.Unresolvable("'${value.raw}': the prefix '${value.prefix}' is not declared.")
        is ExtensionValue.Bare -> when {
            !BARE_ID.matches(value.raw) ->
                Resolution.Unresolvable("'${value.raw}' is neither an IRI, a prefixed name nor an id.")
            nsDefault == null ->
                Resolution.Unresolvable("'${value.raw}' is a bare id and no namespace is set for it; pass $flag.")
            else -> Resolution.AsIri(nsDefault + value.raw)
        }
    }
}

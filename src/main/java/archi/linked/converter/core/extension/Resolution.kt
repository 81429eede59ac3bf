/*
 * The outcome of resolving an extension value to an IRI.
 */
package archi.linked.converter.core.extension

/** Resolved to an IRI, or not, with the reason. */
sealed class Resolution {
    data class AsIri(val iri: String) : Resolution()

    data class Unresolvable(val message: String) : Resolution()
}

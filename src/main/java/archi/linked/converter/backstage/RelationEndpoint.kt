/*
 * Both variants are data classes and compare by value, so equal refs or equal IRI strings give
 * equal endpoints.
 */
package archi.linked.converter.backstage

/**
 * A resolved relation endpoint: a generated entity, or an external IRI.
 */
sealed interface RelationEndpoint {
    data class Entity(val ref: BackstageEntityRef) : RelationEndpoint
    data class External(val iri: String) : RelationEndpoint
}

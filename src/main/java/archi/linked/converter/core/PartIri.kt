/*
 * Names the part nodes (links, status items) that hang off an element.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/** Stable IRIs for the parts of a resource. */
object PartIri {
    /**
     * `<iri>/<kind>/<hash>`, the hash taken over [parts] in order; a null part is kept apart
     * from an empty one, so distinct parts give distinct IRIs.
     */
    fun part(iri: IRI, kind: String, vararg parts: String?): IRI {
        val key = parts.joinToString("\u0000") { part -> part?.let { "+$it" } ?: "-" }
        return SimpleValueFactory.getInstance()
            .createIRI("${iri.stringValue()}/$kind/${IriSegment.hash(key)}")
    }
}

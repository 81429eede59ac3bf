/*
 * The model that the diagrams index names as the successor of this one.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/** Model succession. */
object Succession {
    /** The successor's model IRI, minted as its own conversion would mint it, or null. */
    fun successorIri(metadata: ModelMetadata?, baseIri: String, notationSlug: String): IRI? =
        metadata?.successor?.let {
            IriMinting(SimpleValueFactory.getInstance(), baseIri, notationSlug, it).modelIri()
        }
}

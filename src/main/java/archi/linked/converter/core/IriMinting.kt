/*
 * Mints every IRI that names a model, its elements, relationships and graphs under one root:
 * <base>/<notation>/<model id>/.
 */
package archi.linked.converter.core

import java.net.URLEncoder

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/** IRIs of one model, stable across runs and distinct per model id. */
class IriMinting(
    private val vf: ValueFactory,
    baseIri: String,
    notationSlug: String,
    modelId: String
) {
    private val root: String =
        (if (baseIri.endsWith("/") || baseIri.endsWith("#")) baseIri else "$baseIri/") +
            "${encode(notationSlug)}/${encode(modelId)}/"

    fun modelIri(): IRI = vf.createIRI("${root}model")

    /** [slug] may hold slashes; each of its segments is encoded on its own. */
    fun elementIri(slug: String): IRI = vf.createIRI("${root}element/${encodePath(slug)}")

    fun relationshipIri(segment: String): IRI = vf.createIRI("${root}relationship/${encode(segment)}")

    fun semanticGraphIri(): IRI = vf.createIRI("${root}graph/semantic")

    /** The semantic graph of one source, named after its [path]. */
    fun semanticGraphIri(path: String): IRI = vf.createIRI("${root}graph/semantic/${encodePath(path)}")

    fun modelGraphIri(): IRI = vf.createIRI("${root}graph/model")

    fun provenanceGraphIri(): IRI = vf.createIRI("${root}graph/provenance")

    private companion object {
        fun encode(segment: String): String =
            URLEncoder.encode(segment, Charsets.UTF_8).replace("+", "%20")

        fun encodePath(path: String): String = path.split('/').joinToString("/") { encode(it) }
    }
}

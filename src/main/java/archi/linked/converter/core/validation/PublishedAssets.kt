/*
 * The shapes and ontologies that ship in the jar, by the names a user types.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/** A published Turtle asset: its [name] and its classpath [resource]. */
class PublishedAssets private constructor(val name: String, val resource: String) {

    /** The asset's statements. */
    fun load(): Model =
        PublishedAssets::class.java.getResourceAsStream(resource)?.use { Rio.parse(it, "", RDFFormat.TURTLE) }
            ?: throw IllegalStateException("Published asset $name is missing from the jar ($resource).")

    override fun toString(): String = name

    companion object {
        val BACKSTAGE_SHAPES = PublishedAssets("backstage-shapes", "/shapes/backstage-shapes.ttl")
        val CORE_SHAPES = PublishedAssets("core-shapes", "/shapes/core-shapes.ttl")
        val BACKSTAGE_ONTOLOGY = PublishedAssets("backstage-ontology", "/ontologies/backstage-ontology.ttl")
        val CORE_ONTOLOGY = PublishedAssets("core-ontology", "/ontologies/core-ontology.ttl")

        private val ALL = listOf(BACKSTAGE_SHAPES, CORE_SHAPES, BACKSTAGE_ONTOLOGY, CORE_ONTOLOGY)

        fun byName(name: String): PublishedAssets? = ALL.firstOrNull { it.name == name }
    }
}

/*
 * Supplies the Backstage settings that the shared validate subcommand uses: the converter id,
 * default shape and ontology assets with Backstage listed before core, and alias expansions for
 * shape tokens.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets

import picocli.CommandLine

/**
 * Backstage converter: assembly point for the shared `validate` subcommand
 * of [BaseValidateCommand]; only the converter-id, assets, and alias sets
 * below are per-converter knowledge.
 */
@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = [
        "Validate Backstage Linked.Archi RDF against the published Backstage and core SHACL shapes."
    ]
)
class ValidateCommand : BaseValidateCommand() {
    override val converterId = "backstage"

    override fun defaultShapeAssets() = listOf(
            PublishedAssets.BACKSTAGE_SHAPES,
            PublishedAssets.CORE_SHAPES
    )

    override fun defaultOntologyAssets() = listOf(
            PublishedAssets.BACKSTAGE_ONTOLOGY,
            PublishedAssets.CORE_ONTOLOGY
    )

    /**
     * Each "all" token becomes both shape asset names and other tokens pass through unchanged;
     * distinct keeps the first occurrence, so ["all", core name] yields two entries.
     */
    override fun expandShapeAliases(tokens: List<String>): List<String> =
            tokens.flatMap {
                when (it) {
                    "all" -> listOf(PublishedAssets.BACKSTAGE_SHAPES.name, PublishedAssets.CORE_SHAPES.name)
                    else -> listOf(it)
                }
            }.distinct()

    override fun shapeAliases(): Map<String, List<String>> {
        // Both aliases resolve to one list holding the full label-shape IRI.
        val labels = listOf("${BACKSTAGE_SHAPES_NS}BackstageElementLabelShape")
        return mapOf(
                "element-labels" to labels,
                "labels" to labels
        )
    }

    private companion object {
        /**
         * This prefix is joined directly to local shape names, so the trailing # must stay.
         */
        const val BACKSTAGE_SHAPES_NS = "https://meta.linked.archi/backstage/shapes#"
    }
}

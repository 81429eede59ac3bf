/*
 * Bundles entities and relationships with a model id and source file name.
 */
package archi.linked.converter.backstage

data class BackstageModel(
    val modelId: String,
    val sourceFile: String,
    val entities: List<BackstageEntity>,
    val relationships: List<BackstageRelation>
)

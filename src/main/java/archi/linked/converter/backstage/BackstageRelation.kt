/*
 * Describes a typed relation from an entity to an endpoint, with string attributes and an optional
 * file.
 */
package archi.linked.converter.backstage

import java.io.File

data class BackstageRelation(
    val type: String,
    val source: BackstageEntityRef,
    val target: RelationEndpoint,
    val attributes: Map<String, String> = emptyMap(),
    val sourceFile: File? = null
) {
    /**
     * Wraps a plain entity ref as RelationEndpoint.Entity.
     */
    constructor(
        type: String,
        source: BackstageEntityRef,
        target: BackstageEntityRef,
        attributes: Map<String, String> = emptyMap(),
        sourceFile: File? = null
    ) : this(type, source, RelationEndpoint.Entity(target), attributes, sourceFile)

    /**
     * Null for any endpoint other than RelationEndpoint.Entity.
     */
    val targetRef: BackstageEntityRef?
        get() = (target as? RelationEndpoint.Entity)?.ref
}

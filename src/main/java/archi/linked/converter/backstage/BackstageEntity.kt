package archi.linked.converter.backstage

import java.io.File

/** Normalized Backstage catalog entity. */
data class BackstageEntity(
    val kind: String,
    val name: String,
    val namespace: String,
    val title: String?,
    val description: String?,
    val type: String?,
    val lifecycle: String?,
    val owner: String?,
    val system: String?,
    val domain: String?,
    val tags: List<String> = emptyList(),
    /** `metadata.uid`. */
    val uid: String? = null,
    /** `metadata.etag`. */
    val etag: String? = null,
    /** `metadata.annotations`. */
    val annotations: Map<String, String> = emptyMap(),
    /** `metadata.labels`. */
    val labels: Map<String, String> = emptyMap(),
    /** Optional profile of the entity. */
    val profile: BackstageProfile? = null,
    /** `spec.definition` as a single string. */
    val definition: String? = null,
    /** `metadata.links` entries. */
    val links: List<BackstageLink> = emptyList(),
    /** Bare name from `spec.subcomponentOf` on a Component. */
    val subcomponentOf: String? = null,
    /** Bare name from `spec.subdomainOf` on a Domain. */
    val subdomainOf: String? = null,
    /** Bare name from `spec.parent` on a Group. */
    val parent: String? = null,
    val visibility: String? = null,
    /** `spec.targets` on a Location. */
    val locationTargets: List<String> = emptyList(),
    val presence: String? = null,
    /** Unknown keys at the top level of `spec`, each with its values. */
    val customSpecFields: Map<String, List<Any>> = emptyMap(),
    /** Unknown keys under `metadata`, kept like [customSpecFields]. */
    val customMetadataFields: Map<String, List<Any>> = emptyMap(),
    /** Structured `status.items[]` records. */
    val statusItems: List<BackstageStatusItem> = emptyList(),
    /** Originating file, if known. */
    val sourceFile: File? = null
)

/*
 * Reads the diagrams index, the YAML file that says which catalog files a run converts and what
 * model each one becomes.
 */
package archi.linked.converter.core

import java.io.File

import archi.linked.converter.core.ModelMetadata.Assertion
import org.yaml.snakeyaml.Yaml

/**
 * The files a run selects. The index's YAML form:
 * ```
 * diagrams:
 *   - file: shop/catalog-info.yaml        # against --diagrams-root, else the index's folder
 *     model-id: shop
 *     lifecycle-state: publish            # draft, in-review, publish (default), deprecated, archived
 *     architecture-state: as-is
 *     model-architecture-state: baseline
 *     successor: shop-v2
 *     prefixes: { ex: "https://example.org/ns#" }
 *     elements: { checkout: { ex:tier: gold } }
 *     links: { ex:relatedTo: [ "ex:billing", "payments" ] }
 *     data: { ex:reviewedBy: "Architecture board" }
 * ```
 */
class DiagramsIndex private constructor(
    private val entries: Map<File, ModelMetadata>?,
    private val selection: Set<LifecycleState>
) {
    /** True when an index was given. */
    val isIndexed: Boolean get() = entries != null

    /** Without an index every file; with one, a listed file in a selected state. */
    fun includes(file: File): Boolean =
        entries == null || metadataFor(file)?.let { it.lifecycleState in selection } == true

    fun metadataFor(file: File): ModelMetadata? = entries?.get(file.canonicalFile)

    companion object {
        /** The selection of [index], its `file:` paths resolved against [root]. */
        fun select(index: File?, root: File?, selection: Set<LifecycleState>): DiagramsIndex {
            if (index == null) return DiagramsIndex(null, selection)
            require(index.isFile) { "Diagrams index not found: ${index.path}" }
            val base = root ?: index.absoluteFile.parentFile
            val yaml = index.reader(Charsets.UTF_8).use { Yaml().load<Any?>(it) }
            val list = (yaml as? Map<*, *>)?.get("diagrams") ?: emptyList<Any>()
            require(list is List<*>) { "${index.name}: 'diagrams:' is a list of entries." }
            val entries = LinkedHashMap<File, ModelMetadata>()
            for (item in list) {
                require(item is Map<*, *>) { "${index.name}: each entry of 'diagrams:' is a map." }
                val path = item["file"]?.toString()
                require(!path.isNullOrBlank()) { "${index.name}: an entry has no 'file:'." }
                val file = File(path).let { if (it.isAbsolute) it else File(base, path) }.canonicalFile
                entries[file] = metadata(item, index.name)
            }
            return DiagramsIndex(entries, selection)
        }

        private fun metadata(item: Map<*, *>, indexName: String): ModelMetadata {
            fun text(key: String) = item[key]?.toString()
            return ModelMetadata(
                modelId = text("model-id"),
                lifecycleState = text("lifecycle-state")?.let(LifecycleState::of) ?: LifecycleState.PUBLISH,
                architectureState = text("architecture-state"),
                modelArchitectureState = text("model-architecture-state"),
                successor = text("successor"),
                prefixes = map(item["prefixes"], "prefixes", indexName).mapValues { it.value.toString() },
                assertions = map(item["elements"], "elements", indexName).flatMap { (name, props) ->
                    assertions(map(props, "elements: $name", indexName), name, false)
                },
                viewAssertions = assertions(map(item["links"], "links", indexName), null, true),
                modelAssertions = assertions(map(item["data"], "data", indexName), null, false)
            )
        }

        private fun map(value: Any?, key: String, indexName: String): Map<String, Any?> {
            if (value == null) return emptyMap()
            require(value is Map<*, *>) { "$indexName: '$key:' must be a map." }
            return value.entries.associate { (k, v) -> k.toString() to v }
        }

        // A property with a list gives one assertion per item.
        private fun assertions(props: Map<String, Any?>, subject: String?, isLink: Boolean): List<Assertion> =
            props.flatMap { (property, value) ->
                val values = if (value is List<*>) value else listOf(value)
                values.filterNotNull().map { Assertion(subject, property, it.toString(), isLink) }
            }
    }
}

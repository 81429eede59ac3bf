/*
 * Reads the source map that a pull of remote descriptors writes: for each input file name, the
 * repository, path and commit it was fetched from.
 */
package archi.linked.converter.core

import java.io.File

import archi.linked.converter.core.ConversionProvenance.SourceRef
import org.yaml.snakeyaml.Yaml

/**
 * The source map. Its YAML form:
 * ```
 * sources:
 *   catalog-info.yaml:
 *     repository: https://git.example.org/team/shop.git
 *     path: catalog/catalog-info.yaml
 *     commit: 3f2c9e1
 *     url: https://git.example.org/team/shop/blob/3f2c9e1/catalog/catalog-info.yaml
 * ```
 * `repository` is required; `path` defaults to the file name; `commit` and `url` are optional.
 */
class SourceMap private constructor(private val entries: Map<String, Entry>) {

    /** Where one file came from. */
    data class Entry(val repository: String, val path: String?, val commit: String?, val url: String?) {
        /** The source ref of the file called [name]; its path is [name] when the map gives none. */
        fun sourceRef(name: String): SourceRef = SourceRef(path ?: name, repository, commit, url)
    }

    fun isEmpty(): Boolean = entries.isEmpty()

    /** The entry for [file], looked up by its name. */
    fun entryFor(file: File): Entry? = entries[file.name]

    companion object {
        fun empty(): SourceMap = SourceMap(emptyMap())

        /** An empty map when [file] is null; a missing or malformed file is a user error. */
        fun load(file: File?): SourceMap {
            if (file == null) return empty()
            require(file.isFile) { "Source map not found: ${file.path}" }
            val root = file.reader(Charsets.UTF_8).use { Yaml().load<Any?>(it) } ?: return empty()
            require(root is Map<*, *>) { "${file.name}: a source map is a YAML map with a 'sources:' key." }
            val sources = root["sources"] ?: return empty()
            require(sources is Map<*, *>) { "${file.name}: 'sources:' maps each file name to its origin." }
            return SourceMap(sources.entries.associate { (name, value) ->
                require(value is Map<*, *>) { "${file.name}: the entry for '$name' is not a map." }
                val repository = value["repository"]?.toString()
                require(!repository.isNullOrBlank()) { "${file.name}: the entry for '$name' has no repository." }
                name.toString() to Entry(
                    repository,
                    value["path"]?.toString(),
                    value["commit"]?.toString(),
                    value["url"]?.toString()
                )
            })
        }
    }
}

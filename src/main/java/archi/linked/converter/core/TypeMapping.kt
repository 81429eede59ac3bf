/*
 * Reads the optional --type-mapping YAML file: classes, predicates and namespaces that override or
 * extend the converter's built-in tables, and the custom spec and metadata fields it may read.
 */
package archi.linked.converter.core

import java.io.File

import org.yaml.snakeyaml.Yaml

/**
 * The type mapping. Keys of the YAML file:
 * `elements:` (lowercased kind → class IRI), `relationships:` (relation type → class IRI),
 * `predicates:` (type or field → predicate IRI), `qualified-predicates:` (relation type →
 * qualified predicate IRI), `namespaces:` (prefix → namespace), `spec-relations:` (field →
 * default kind), `spec-literals:` and `metadata-literals:` (lists of fields).
 */
class TypeMapping(
    private val elements: Map<String, String> = emptyMap(),
    private val relationships: Map<String, String> = emptyMap(),
    private val predicates: Map<String, String> = emptyMap(),
    private val qualifiedPredicates: Map<String, String> = emptyMap(),
    val namespaces: Map<String, String> = emptyMap(),
    private val specRelations: Map<String, String> = emptyMap(),
    private val specLiterals: Set<String> = emptySet(),
    private val metadataLiterals: Set<String> = emptySet()
) {
    fun relationshipClassIriOrNull(type: String): String? = relationships[type]

    fun qualifiedPredicateIri(type: String): String? = qualifiedPredicates[type]

    fun predicateIri(typeOrField: String): String? = predicates[typeOrField]

    /** [kind] is looked up lowercased, as `elements:` is keyed. */
    fun elementClassIriOrNull(kind: String): String? = elements[kind.lowercase()]

    /** A field declared both as a relation and as a literal, which is read as neither. */
    fun isAmbiguousSpecField(field: String): Boolean = field in specRelations && field in specLiterals

    fun isSpecLiteral(field: String): Boolean = field in specLiterals

    fun specRelationKind(field: String): String? = specRelations[field]

    fun isMetadataLiteral(field: String): Boolean = field in metadataLiterals

    companion object {
        val EMPTY = TypeMapping()

        /** [EMPTY] when [file] is null; a missing file is a user error. */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            require(file.isFile) { "Type mapping not found: ${file.path}" }
            val root = file.reader(Charsets.UTF_8).use { Yaml().load<Any?>(it) } as? Map<*, *> ?: emptyMap<Any, Any>()
            return TypeMapping(
                elements = stringMap(root, "elements").mapKeys { it.key.lowercase() },
                relationships = stringMap(root, "relationships"),
                predicates = stringMap(root, "predicates"),
                qualifiedPredicates = stringMap(root, "qualified-predicates"),
                namespaces = stringMap(root, "namespaces"),
                specRelations = stringMap(root, "spec-relations"),
                specLiterals = stringList(root, "spec-literals").toSet(),
                metadataLiterals = stringList(root, "metadata-literals").toSet()
            )
        }

        private fun stringMap(root: Map<*, *>, key: String): Map<String, String> {
            val section = root[key] ?: return emptyMap()
            require(section is Map<*, *>) { "Type mapping: '$key:' must be a map." }
            return section.entries.associate { (k, v) -> k.toString() to v.toString() }
        }

        private fun stringList(root: Map<*, *>, key: String): List<String> {
            val section = root[key] ?: return emptyList()
            require(section is List<*>) { "Type mapping: '$key:' must be a list." }
            return section.map { it.toString() }
        }
    }
}

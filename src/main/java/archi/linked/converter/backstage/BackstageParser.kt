/*
 * Reads Backstage catalog YAML, from one file or from every .yaml/.yml file under a directory,
 * into a BackstageModel of entities and directed relations. Both entry points load each YAML
 * document with a SnakeYAML safe loader and hand every mapping document to parseEntity.
 * parseEntity appends to two lists owned by the caller. For each document it builds one entity
 * from kind, metadata and spec, then derives relations from spec reference fields, the top-level
 * relations list and the techdocs-entity annotation. Keys not read into dedicated fields survive
 * as custom fields, reduced to scalar lists by the companion helpers.
 */
package archi.linked.converter.backstage

import java.io.File
import org.slf4j.LoggerFactory
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * Parses Backstage Software Catalog YAML files.
 *
 * Backstage catalog files are multi-document YAML with kinds like:
 * Component, System, Resource, API, User, Group, Domain, Location.
 */
class BackstageParser {

    private val log = LoggerFactory.getLogger(BackstageParser::class.java)

    /**
     * The model is named after the file name, and any document that is not a mapping is skipped
     * without a warning.
     */
    fun parse(file: File, modelId: String): BackstageModel {
        // Only plain maps, lists and scalars are needed, so no arbitrary types are built
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        val entities = mutableListOf<BackstageEntity>()
        val relationships = mutableListOf<BackstageRelation>()

        // loadAll parses documents lazily while iterating, so a YAML error in any document
        // propagates out of parse and no partial model is returned.
        for (doc in yaml.loadAll(file.readText())) {
            if (doc is Map<*, *>) {
                parseEntity(doc, entities, relationships, file)
            }
        }

        log.info("Parsed: {} entities, {} relationships from {}", entities.size, relationships.size, file.name)
        return BackstageModel(modelId, file.name, entities, relationships)
    }

    /**
     * All matching files feed the same two lists, so the returned model merges every file and is
     * named after the directory, while each entity and relation still records its own source file.
     */
    fun parseDirectory(dir: File, modelId: String): BackstageModel {
        val entities = mutableListOf<BackstageEntity>()
        val relationships = mutableListOf<BackstageRelation>()
        // Only plain maps, lists and scalars are needed, so no arbitrary types are built
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        // The walk is recursive and top-down, and the extension test is case-sensitive, so
        // "catalog.YAML" is not read.
        val files = dir.walkTopDown().filter { it.isFile && (it.extension == "yaml" || it.extension == "yml") }
        for (file in files) {
            for (doc in yaml.loadAll(file.readText())) {
                if (doc is Map<*, *>) {
                    parseEntity(doc, entities, relationships, file)
                }
            }
        }
        log.info("Parsed directory: {} entities, {} relationships", entities.size, relationships.size)
        return BackstageModel(modelId, dir.name, entities, relationships)
    }

    /**
     * A document without kind, without a metadata mapping or without metadata.name adds nothing,
     * not even relations; a missing or non-mapping spec is treated as empty.
     */
    private fun parseEntity(
        doc: Map<*, *>,
        entities: MutableList<BackstageEntity>,
        relationships: MutableList<BackstageRelation>,
        sourceFile: File
    ) {
        // Values are taken through toString, so a YAML number such as name: 42 becomes the string
        // "42".
        val kind = doc["kind"]?.toString() ?: return
        val metadata = doc["metadata"] as? Map<*, *> ?: return
        val spec = doc["spec"] as? Map<*, *> ?: emptyMap<String, Any>()
        val name = metadata["name"]?.toString() ?: return
        // This namespace is also the fallback used below when a reference names none.
        val namespace = metadata["namespace"]?.toString() ?: BackstageEntityRef.DEFAULT_NAMESPACE

        // Absent scalar keys become null fields. On a Location, target comes before the targets
        // items, so target "./a.yaml" with targets ["./b.yaml"] gives ["./a.yaml", "./b.yaml"].
        // Spec and metadata keys outside the companion key sets are kept as custom fields; a key
        // whose value is null is still present, with an empty list.
        val entity = BackstageEntity(
            kind = kind,
            name = name,
            namespace = namespace,
            title = metadata["title"]?.toString(),
            description = metadata["description"]?.toString(),
            type = spec["type"]?.toString(),
            lifecycle = spec["lifecycle"]?.toString(),
            owner = spec["owner"]?.toString(),
            system = spec["system"]?.toString(),
            domain = spec["domain"]?.toString(),
            tags = (metadata["tags"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList(),
            uid = metadata["uid"]?.toString(),
            etag = metadata["etag"]?.toString(),
            annotations = (metadata["annotations"] as? Map<*, *>)?.entries?.mapNotNull { (key, value) ->
                val k = key?.toString() ?: return@mapNotNull null
                // An annotation or label written with no value, such as "key:", loads as null and
                // is dropped from the map.
                val v = value?.toString() ?: return@mapNotNull null
                k to v
            }?.toMap() ?: emptyMap(),
            labels = (metadata["labels"] as? Map<*, *>)?.entries?.mapNotNull { (key, value) ->
                val k = key?.toString() ?: return@mapNotNull null
                val v = value?.toString() ?: return@mapNotNull null
                k to v
            }?.toMap() ?: emptyMap(),
            profile = (spec["profile"] as? Map<*, *>)?.let {
                // The profile is null unless spec.profile is a mapping; it is never an empty
                // profile.
                BackstageProfile(
                    displayName = it["displayName"]?.toString(),
                    email = it["email"]?.toString(),
                    picture = it["picture"]?.toString(),
                )
            },
            definition = spec["definition"]?.toString(),
            links = (metadata["links"] as? List<*>)?.mapNotNull { it as? Map<*, *> }
                ?.mapNotNull { link ->
                    val url = link["url"]?.toString() ?: return@mapNotNull null
                    // Non-mapping link items are removed first, then any link without a url is
                    // dropped.
                    BackstageLink(
                        url = url,
                        title = link["title"]?.toString(),
                        icon = link["icon"]?.toString(),
                        type = link["type"]?.toString(),
                    )
                } ?: emptyList(),
            subcomponentOf = spec["subcomponentOf"]?.toString(),
            subdomainOf = spec["subdomainOf"]?.toString(),
            parent = spec["parent"]?.toString(),
            visibility = spec["visibility"]?.toString(),
            // Location targets combine spec.target and spec.targets; other kinds have none.
            locationTargets = if (kind == LOCATION_KIND) (listOfNotNull(spec["target"]?.toString()) +
                ((spec["targets"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList())) else emptyList(),
            presence = if (kind == LOCATION_KIND) spec["presence"]?.toString() else null,
            // Keys not read into dedicated fields are kept as custom fields.
            customSpecFields = spec.entries
                .filter { it.key.toString() !in KNOWN_SPEC_KEYS && (kind != LOCATION_KIND || it.key.toString() !in LOCATION_SPEC_KEYS) }
                .associate { it.key.toString() to customSpecValues(it.value) },
            customMetadataFields = metadata.entries
                .filter { it.key.toString() !in KNOWN_METADATA_KEYS }
                .associate { it.key.toString() to customSpecValues(it.value) },
            // Items under status.items, kept as written.
            statusItems = ((doc["status"] as? Map<*, *>)?.get("items") as? List<*>)
                ?.mapNotNull { it as? Map<*, *> }
                ?.map {
                    // Non-mapping status items are dropped; kept items may have null type, level
                    // or message.
                    BackstageStatusItem(
                        type = it["type"]?.toString(),
                        level = it["level"]?.toString(),
                        message = it["message"]?.toString(),
                    )
                } ?: emptyList(),
            sourceFile = sourceFile
        )

        // The entity is recorded before any relation is derived, so it appears even if all of its
        // references are unreadable.
        entities.add(entity)

        // Extract relationships from spec
        val self = BackstageEntityRef(kind, namespace, name)

        /**
         * Resolves [raw] against [defaultKind] and the source's namespace and records
         * the relation; an unreadable reference is skipped with a warning.
         */
        fun relate(
            type: String,
            raw: String,
            defaultKind: String,
            source: BackstageEntityRef = self,
            target: BackstageEntityRef? = null,
            attributes: Map<String, String> = emptyMap(),
        ) {
            // No call in this file passes source or target, so every relation recorded through
            // relate has the current entity as its source.
            val resolved = target ?: BackstageEntityRef.parse(raw, defaultKind, source.namespace) ?: run {
                log.warn("{}: ignoring an unreadable {} reference: '{}'", self.ref, type, raw)
                return
            }
            relationships.add(BackstageRelation(type, source, resolved, attributes, sourceFile))
        }

        // ownedBy
        entity.owner?.let {
            // Each single-valued spec field yields at most one relation, with the default kind
            // chosen per field.
            relate("ownedBy", it, "Group")
        }
        // partOfSystem
        entity.system?.let {
            relate("partOfSystem", it, "System")
        }
        // belongsToDomain
        entity.domain?.let {
            relate("belongsToDomain", it, "Domain")
        }
        entity.subcomponentOf?.let {
            relate("subcomponentOf", it, "Component")
        }
        entity.subdomainOf?.let {
            relate("subdomainOf", it, "Domain")
        }
        entity.parent?.let {
            // spec.parent is recorded under the relation type "childOf".
            relate("childOf", it, "Group")
        }
        // providesApis
        (spec["providesApis"] as? List<*>)?.forEach { api ->
            api?.toString()?.let {
                // Only a YAML list is read here, so a single string such as providesApis: foo
                // yields no relation; null items are skipped.
                relate("providesAPI", it, "API")
            }
        }
        // consumesApis
        (spec["consumesApis"] as? List<*>)?.forEach { api ->
            api?.toString()?.let {
                relate("consumesAPI", it, "API")
            }
        }
        // dependsOn
        (spec["dependsOn"] as? List<*>)?.forEach { dep ->
            dep?.toString()?.let {
                // A dependsOn reference that names no kind defaults to Resource.
                relate("dependsOn", it, "Resource")
            }
        }
        // dependencyOf is stated from the other side: each listed entity
        // dependsOn the current one.
        (spec["dependencyOf"] as? List<*>)?.forEach { dep ->
            dep?.toString()?.let { reference ->
                BackstageEntityRef.parse(reference, "Component", namespace)?.let { dependent ->
                    relationships.add(BackstageRelation("dependsOn", dependent, self, sourceFile = sourceFile))
                } ?: log.warn("{}: ignoring an unreadable dependencyOf reference: '{}'", self.ref, reference)
            }
        }
        // memberOf
        (spec["memberOf"] as? List<*>)?.forEach { grp ->
            grp?.toString()?.let {
                // spec.children and spec.members below bypass relate: they parse the reference
                // themselves and record the listed entity as source and the current one as target.
                relate("memberOf", it, "Group")
            }
        }
        // spec.children names child groups; each child is childOf the current entity.
        (spec["children"] as? List<*>)?.forEach { child ->
            child?.toString()?.let { reference ->
                BackstageEntityRef.parse(reference, "Group", namespace)?.let { childRef ->
                    relationships.add(BackstageRelation("childOf", childRef, self, sourceFile = sourceFile))
                } ?: log.warn("{}: ignoring an unreadable childOf reference: '{}'", self.ref, reference)
            }
        }
        // members on a Group is the reverse direction of an entity's memberOf,
        // so it is stored with the roles swapped, same as dependencyOf.
        (spec["members"] as? List<*>)?.forEach { member ->
            member?.toString()?.let { reference ->
                BackstageEntityRef.parse(reference, "User", namespace)?.let { memberRef ->
                    relationships.add(BackstageRelation("memberOf", memberRef, self, sourceFile = sourceFile))
                } ?: log.warn("{}: ignoring an unreadable memberOf reference: '{}'", self.ref, reference)
            }
        }

        // Declared relations. Only an entry with a non-empty type and targetRef is a relation.
        //   - A known type is emitted as its mapped relation type, swapped where required.
        //   - A known type without a mapped relation type is assigned one from the two
        //     endpoint kinds, or skipped with a warn when the pair matches none.
        //   - An unrecognized type passes through as written.
        //   - An unreadable targetRef is a skip with a warn.
        (doc["relations"] as? List<*>)?.forEach { entry ->
            val rel = entry as? Map<*, *> ?: return@forEach
            // An entry with a missing or blank type is dropped without a warning, unlike a missing
            // targetRef.
            val type = rel["type"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
            val targetRaw = rel["targetRef"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: run {
                log.warn("{}: ignoring a '{}' relation with no targetRef", self.ref, type)
                return@forEach
            }
            // A targetRef that names no kind defaults to the current entity's own kind, so a bare
            // "foo" on a Component resolves as a Component.
            val target = BackstageEntityRef.parse(targetRaw, kind, namespace) ?: run {
                log.warn("{}: ignoring an unreadable '{}' targetRef: '{}'", self.ref, type, targetRaw)
                return@forEach
            }
            // The lookup uses the trimmed type exactly as written, so it is case-sensitive.
            val canonicalRow = BackstageWellKnown.CANONICAL_RELATIONS[type]
            if (canonicalRow == null) {
                // An unrecognized type is stored as written, from the current entity to the
                // target.
                relationships.add(BackstageRelation(type, self, target, sourceFile = sourceFile))
                return@forEach
            }
            // With swap set, a relation written on A pointing at B is stored as B to A.
            val (source, side) = if (canonicalRow.swap) target to self else self to target
            val canonical = canonicalRow.relationType
                ?: BackstageWellKnown.partOfRelation(source.kind, side.kind)
            if (canonical != null) {
                relationships.add(BackstageRelation(canonical, source, side, sourceFile = sourceFile))
            } else {
                // Such an entry produces no relation at all, only this warning.
                log.warn("{}: '{}' from {} to {} matches no published relation, so it was not emitted", self.ref, type, source.ref, side.ref)
            }
        }

        // The techdocs-entity annotation delegates the current entity's docs to the
        // named entity; the path annotation is carried on the same edge.
        entity.annotations[BackstageWellKnown.TECHDOCS_ENTITY_ANNOTATION]?.let { bound ->
            val attributes = entity.annotations[BackstageWellKnown.TECHDOCS_ENTITY_PATH_ANNOTATION]
                ?.let { mapOf("techdocsEntityPath" to it) } ?: emptyMap()
            // The delegated entity defaults to the current entity's own kind. The path attribute
            // is attached only when the techdocs-entity-path annotation is present.
            relate("techdocsDelegatedTo", bound, kind, attributes = attributes)
        }
    }

    /**
     * These key sets decide what becomes a custom field. A key read into a new dedicated field
     * must be added here, or it also shows up as a custom field.
     */
    companion object {
        /**
         * Metadata keys read into dedicated fields; any other metadata key is
         * kept as a custom metadata field.
         */
        private val KNOWN_METADATA_KEYS = setOf(
            "name", "namespace", "title", "description", "tags",
            "uid", "etag", "annotations", "labels", "links",
        )

        private const val LOCATION_KIND = "Location"

        /**
         * On a Location, target, targets and presence are read into dedicated
         * fields, so they are not kept as custom spec fields.
         */
        private val LOCATION_SPEC_KEYS = setOf("target", "targets", "presence")

        /**
         * Spec keys read into dedicated fields or relations; any other spec key
         * is kept as a custom spec field.
         */
        private val KNOWN_SPEC_KEYS = setOf(
            "type", "lifecycle", "owner", "system", "domain", "definition",
            "subcomponentOf", "subdomainOf", "parent", "visibility", "profile",
            "providesApis", "consumesApis", "dependsOn", "dependencyOf",
            "memberOf", "children", "members",
        )

        /**
         * A custom field value as a list of scalars: a list keeps its scalar
         * items, a mapping yields nothing, and any other value becomes a
         * one-item list.
         */
        private fun customSpecValues(raw: Any?): List<Any> = when (raw) {
            // For example, [80, " ", {a: 1}] becomes [80], replicas: 3 becomes [3], and a nested
            // mapping becomes an empty list.
            null -> emptyList()
            is List<*> -> raw.mapNotNull { scalarOrNull(it) }
            is Map<*, *> -> emptyList()
            else -> listOfNotNull(scalarOrNull(raw))
        }

        /**
         * A trimmed non-blank string or any other non-container value; null for
         * null, blank strings, maps and collections.
         */
        private fun scalarOrNull(raw: Any?): Any? = when (raw) {
            // Strings are trimmed, so " web " becomes "web". Non-string scalars keep the type the
            // loader gave them, such as an Integer or a Boolean.
            null -> null
            is String -> raw.trim().takeIf { it.isNotEmpty() }
            is Map<*, *>, is Collection<*> -> null
            else -> raw
        }
    }
}

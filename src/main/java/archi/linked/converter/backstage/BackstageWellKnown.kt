/*
 * Translates Backstage catalog strings into `bs:` vocabulary names: enum-like type, lifecycle,
 * visibility and location values, annotation keys, and relation types. Each public enum lookup
 * hands its token to one shared resolver with its own `Vocabulary`, so every lookup normalizes,
 * matches and derives names the same way. Relation handling runs in two steps:
 * `CANONICAL_RELATIONS` gives a canonical name and a direction flag, and for the partOf/hasPart
 * pair, whose name is null, `partOfRelation` picks a subproperty from the two entity kinds. The
 * object holds only immutable maps and constants, so calls need no particular order.
 */
package archi.linked.converter.backstage

/**
 * Vocabulary mappings between Backstage's string-keyed enumerations and the
 * `bs:` class names, plus well-known annotation keys and relation types.
 *
 * The `*Type`/`*State`/... lookups return the mapped `bs:` name paired with
 * `null` when the string is one the model knows, or a name derived from the
 * string paired with the vocabulary's class local name otherwise.
 */
object BackstageWellKnown {
    /** A closed `bs:` vocabulary from Backstage's string enum. */
    private class Vocabulary(
        val known: Map<String, String>,
        val unknownSuffix: String,
        val classLocalName: String,
    )

    /**
     * Resolves a raw Backstage enum string to its `bs:` term.
     *
     * For a vocabulary hit, the mapped name is returned and the second member is
     * `null`. For an unknown value the token is split on `-`, `_` and spaces, each
     * part is capitalized and joined, [Vocabulary.unknownSuffix] is appended, and
     * the second member is the vocabulary's [Vocabulary.classLocalName].
     */
    private fun resolve(token: String, vocab: Vocabulary): Pair<String, String?> {
        /**
         * Normalization runs before the lookup, so " Service " and "SERVICE" both hit the same
         * key; every `known` map must therefore use lowercase keys, as all of them here do.
         */
        val normalized = token.trim().lowercase()
        /**
         * Returning `null` as the second member tells the caller the term already exists in the
         * vocabulary.
         */
        vocab.known[normalized]?.let { return it to null }
        /**
         * Lowercasing first means inner capitals are lost, so "myType" becomes "Mytype", not
         * "MyType". The blank filter drops empty parts from doubled separators, so "batch--job"
         * still yields "BatchJob"; an all-blank token yields an empty prefix and the name is the
         * suffix alone.
         */
        val derived = normalized.split('-', '_', ' ').filter { it.isNotBlank() }.joinToString("") { part ->
            part.replaceFirstChar { c -> c.uppercaseChar() }
        }
        /**
         * Example: componentType("Batch-Job") normalizes to "batch-job", misses the map, derives
         * "BatchJob", and returns ("BatchJobComponentType", "ComponentType").
         */
        return derived + vocab.unknownSuffix to vocab.classLocalName
    }

    /**
     * Each lookup differs only in the vocabulary it passes, so a new enum needs one `Vocabulary`
     * and one one-line function like these.
     */
    fun componentType(token: String) = resolve(token, COMPONENT_TYPE)
    fun apiType(token: String) = resolve(token, API_TYPE)
    fun resourceType(token: String) = resolve(token, RESOURCE_TYPE)
    fun groupType(token: String) = resolve(token, GROUP_TYPE)
    fun systemType(token: String) = resolve(token, SYSTEM_TYPE)
    fun domainType(token: String) = resolve(token, DOMAIN_TYPE)
    fun lifecycleState(token: String) = resolve(token, LIFECYCLE_STATE)
    fun apiVisibility(token: String) = resolve(token, API_VISIBILITY)
    fun locationType(token: String) = resolve(token, LOCATION_TYPE)
    fun locationPresence(token: String) = resolve(token, LOCATION_PRESENCE)

    /**
     * For most vocabularies the suffix and the class local name are the same string;
     * `LOCATION_PRESENCE` is the exception.
     */
    private val COMPONENT_TYPE = Vocabulary(
        mapOf("service" to "ServiceType", "website" to "WebsiteType", "library" to "LibraryType"),
        "ComponentType", "ComponentType",
    )

    // Empty suffix: an unrecognized API type is named after the token alone.
    private val API_TYPE = Vocabulary(
        mapOf("openapi" to "OpenAPI", "asyncapi" to "AsyncAPI", "graphql" to "GraphQL", "grpc" to "GRPC"),
        "", "APIType",
    )

    /**
     * Multi-word keys use hyphens to match Backstage's spelling, and unknown values split the same
     * way: "object-store" gives ("ObjectStoreResourceType", "ResourceType").
     */
    private val RESOURCE_TYPE = Vocabulary(
        mapOf(
            "database" to "DatabaseResourceType",
            "s3-bucket" to "S3BucketResourceType",
            "kubernetes-cluster" to "KubernetesClusterResourceType",
        ),
        "ResourceType", "ResourceType",
    )

    private val GROUP_TYPE = Vocabulary(
        mapOf(
            "team" to "TeamGroupType",
            "business-unit" to "BusinessUnitGroupType",
            "product-area" to "ProductAreaGroupType",
            "root" to "RootGroupType",
        ),
        "GroupType", "GroupType",
    )

    private val SYSTEM_TYPE = Vocabulary(
        mapOf(
            "product" to "ProductSystemType",
            "service" to "ServiceSystemType",
            "feature-set" to "FeatureSetSystemType",
        ),
        "SystemType", "SystemType",
    )

    private val DOMAIN_TYPE = Vocabulary(
        mapOf(
            "product-area" to "ProductAreaDomainType",
            "product-group" to "ProductGroupDomainType",
            "bundle" to "BundleDomainType",
        ),
        "DomainType", "DomainType",
    )

    // Empty suffixes: an unrecognized lifecycle or visibility value is named
    // after the token alone.
    private val LIFECYCLE_STATE = Vocabulary(
        mapOf("experimental" to "Experimental", "production" to "Production", "deprecated" to "DeprecatedState"),
        "", "LifecycleState",
    )

    /**
     * With no suffix an unknown value is just the capitalized token, e.g. "internal" gives
     * ("Internal", "ApiVisibility").
     */
    private val API_VISIBILITY = Vocabulary(
        mapOf("public" to "Public", "restricted" to "Restricted", "private" to "Private"),
        "", "ApiVisibility",
    )

    private val LOCATION_TYPE = Vocabulary(
        mapOf("url" to "UrlLocationType", "file" to "FileLocationType"),
        "LocationType", "LocationType",
    )

    /**
     * Here the suffix differs from the class local name, so "sometimes" gives
     * ("SometimesPresence", "LocationPresence").
     */
    private val LOCATION_PRESENCE = Vocabulary(
        mapOf("required" to "RequiredPresence", "optional" to "OptionalPresence"),
        "Presence", "LocationPresence",
    )

    /**
     * Reserved annotation keys that carry a simple string and map to a single
     * built-in string property.
     */
    val SIMPLE_ANNOTATION_PROPERTIES = mapOf(
        "backstage.io/managed-by-location" to "managedByLocation",
        "backstage.io/managed-by-origin-location" to "managedByOriginLocation",
        "backstage.io/view-url" to "viewUrl",
        "backstage.io/edit-url" to "editUrl",
        "backstage.io/source-location" to "sourceLocation",
        "backstage.io/source-template" to "sourceTemplate",
        "backstage.io/techdocs-ref" to "techdocsRef",
        "jenkins.io/job-full-name" to "jenkinsJobFullName",
        "circleci.com/project-slug" to "circleciProjectSlug",
        "sentry.io/project-slug" to "sentryProjectSlug",
        "rollbar.com/project-slug" to "rollbarProjectSlug",
        "sonarqube.org/project-key" to "sonarqubeProjectKey",
        "periskop.io/service-name" to "periskopServiceName",
        "vault.io/secrets-path" to "vaultSecretsPath",
        "github.com/project-slug" to "githubProjectSlug",
        "github.com/team-slug" to "githubTeamSlug",
        "github.com/user-login" to "githubUserLogin",
        "github.com/user-id" to "githubUserId",
        "gitlab.com/user-id" to "gitlabUserId",
        "backstage.io/ldap-rdn" to "ldapRdn",
        "backstage.io/ldap-uuid" to "ldapUuid",
        "backstage.io/ldap-dn" to "ldapDn",
        "graph.microsoft.com/tenant-id" to "msGraphTenantId",
        "graph.microsoft.com/group-id" to "msGraphGroupId",
        "graph.microsoft.com/user-id" to "msGraphUserId",
    )

    /** Further well-known annotation keys. */
    const val GOCD_PIPELINES_ANNOTATION = "gocd.org/pipelines"
    const val ORPHAN_ANNOTATION = "backstage.io/orphan"
    const val TECHDOCS_ENTITY_ANNOTATION = "backstage.io/techdocs-entity"
    const val TECHDOCS_ENTITY_PATH_ANNOTATION = "backstage.io/techdocs-entity-path"

    /**
     * How a Backstage `relations[]` type maps onto the canonical `bs:`
     * relation. A type and its inverse report the same canonical name, the
     * inverse with [swap] set, so a reciprocal pair collapses to one canonical
     * edge. A `null` [relationType] means the concrete relation depends on the
     * entity kinds (see [partOfRelation]).
     */
    data class CanonicalRelation(val relationType: String?, val swap: Boolean)

    /**
     * Unlike the enum lookups, keys are matched exactly, with no trimming or lowercasing, so
     * "OwnedBy" is absent and the map returns null. Example: "apiProvidedBy" yields
     * ("providesAPI", true), so its source and target are swapped to form the same edge that
     * "providesApi" states directly.
     */
    val CANONICAL_RELATIONS = mapOf(
        "ownedBy" to CanonicalRelation("ownedBy", false),
        "ownerOf" to CanonicalRelation("ownedBy", true),
        "providesApi" to CanonicalRelation("providesAPI", false),
        "apiProvidedBy" to CanonicalRelation("providesAPI", true),
        "consumesApi" to CanonicalRelation("consumesAPI", false),
        "apiConsumedBy" to CanonicalRelation("consumesAPI", true),
        "dependsOn" to CanonicalRelation("dependsOn", false),
        "dependencyOf" to CanonicalRelation("dependsOn", true),
        "childOf" to CanonicalRelation("childOf", false),
        "parentOf" to CanonicalRelation("childOf", true),
        "memberOf" to CanonicalRelation("memberOf", false),
        "hasMember" to CanonicalRelation("memberOf", true),
        // partOf/hasPart are the generic containment pair; the source/target kinds
        // are needed to choose the concrete containment subproperty (or nothing).
        "partOf" to CanonicalRelation(null, false),
        "hasPart" to CanonicalRelation(null, true),
    )

    /**
     * The containment subproperty for a partOf/hasPart edge, or `null` when no
     * concrete one exists for that kind combination. Resolved from the edge's
     * source and target Backstage kinds (lowercased).
     */
    fun partOfRelation(sourceKind: String, targetKind: String): String? = when (sourceKind.lowercase() to targetKind.lowercase()) {
        /**
         * The match uses `Pair` equality on the lowercased kinds, so case is ignored but argument
         * order is not: ("Component", "System") gives "partOfSystem", while ("system",
         * "component") falls to `else` and gives null.
         */
        Pair("component", "system"), Pair("api", "system"), Pair("resource", "system") -> "partOfSystem"
        /**
         * Same-kind containment gets a subproperty only for components and domains; a system
         * inside a system, for example, returns null.
         */
        Pair("component", "component") -> "subcomponentOf"
        Pair("system", "domain") -> "belongsToDomain"
        /**
         * Any kind pair not listed here, including user, group or location kinds, yields null,
         * meaning no concrete containment relation exists for that edge.
         */
        Pair("domain", "domain") -> "subdomainOf"
        else -> null
    }
}

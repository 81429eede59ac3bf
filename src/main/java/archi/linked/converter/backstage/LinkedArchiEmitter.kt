/*
 * Turns a parsed Backstage catalog model into an RDF4J Model of quads in the linked-archi
 * vocabularies. emit does all the work. It clears the per-call gap sets and writes the model node
 * and folders. It then makes one pass over the entities and a second over the declared and
 * spec-derived relations. After that it writes architecture state, extension assertions and
 * provenance, and finally hands the collected gap messages to the report callback. Lookup helpers
 * choose each class, predicate or individual IRI from the type mapping, the built-in bs: tables or
 * --ns-vocab in a fixed order, and record the name in an instance set when none applies. Those
 * sets are instance fields, so one emitter serves one emit call at a time.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.BaseLinkedArchiEmitter
import archi.linked.converter.core.ConversionOptions as CoreConversionOptions
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ConversionProvenance.SourceRef
import archi.linked.converter.core.GitProvenance
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.IriSegment
import archi.linked.converter.core.LinkedArchiVocab
import archi.linked.converter.core.PartIri
import archi.linked.converter.core.Succession
import archi.linked.converter.core.extension.AnnotationSubjects
import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import archi.linked.converter.core.extension.ExtensionValue
import archi.linked.converter.core.extension.Resolution
import archi.linked.converter.core.extension.ValueResolver

import java.io.File

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Translation from a Backstage Model to linked-archi RDF.
 *
 * Vocabulary used:
 *  - `arch:` core (arch:Model, arch:Element, arch:QualifiedRelationship, …)
 *  - `bs:` backstage vocabulary (bs:Component, bs:Ownership, …)
 *
 * Every relationship with a class becomes a qualified relationship node,
 * linked from its source by a qualified predicate; optionally the direct
 * predicate between the two ends is written too, together with an
 * rdf:reifies triple term on the node.
 *
 * Backstage-specific features handled here:
 *  - well-known annotations (`backstage.io/...`) map to typed bs: datatype properties
 *  - other annotations and labels map to literals under a declared namespace
 *  - lifecycle / type / visibility / presence values → bs: individuals where the
 *    ontology names them, SKOS-notated individuals under --ns-vocab otherwise,
 *    and skipped (reported once) when no namespace is given
 *  - links → nested bs:Link nodes
 *  - spec.profile (user) → bs:displayName / bs:email / bs:picture
 *  - spec.definition (template) → bs:definition
 *  - location targets / presence → bs:locationTarget, bs:locationPresence
 *  - declared custom spec and metadata fields → relations or literals
 */
class LinkedArchiEmitter(
    private val report: (String) -> Unit = {}
) : BaseLinkedArchiEmitter("backstage") {

    // Logs the warnings that are also handed to report, and the extension-triple count in
    // emitExtensionData.
    private val log: Logger = LoggerFactory.getLogger(LinkedArchiEmitter::class.java)

    // Backstage entity kind → bs:<Kind> class IRI.
    private val KIND_TO_CLASS = mapOf(
        "Component" to "${BS_NS}Component",
        "System" to "${BS_NS}System",
        "API" to "${BS_NS}API",
        "Resource" to "${BS_NS}Resource",
        "Domain" to "${BS_NS}Domain",
        "Group" to "${BS_NS}Group",
        "User" to "${BS_NS}User",
        "Template" to "${BS_NS}Template",
        "Location" to "${BS_NS}Location",
    )

    // Relation type → bs:<RelClass> class IRI on a qualified relationship node.
    private val REL_TYPE_TO_CLASS = mapOf(
        "ownedBy" to "${BS_NS}Ownership",
        "partOfSystem" to "${BS_NS}SystemMembership",
        "providesAPI" to "${BS_NS}APIProvision",
        "consumesAPI" to "${BS_NS}APIConsumption",
        "dependsOn" to "${BS_NS}Dependency",
        "usesResource" to "${BS_NS}ResourceUsage",
        "belongsToDomain" to "${BS_NS}DomainMembership",
        "memberOf" to "${BS_NS}GroupMembership",
        "childOf" to "${BS_NS}GroupParentage",
        "subcomponentOf" to "${BS_NS}ComponentComposition",
        "subdomainOf" to "${BS_NS}DomainHierarchy",
        "techdocsDelegatedTo" to "${BS_NS}TechDocsDelegation",
    )

    // Relation type → local name of its direct bs: predicate.
    private val REL_TYPE_TO_PREDICATE = mapOf(
        "ownedBy" to "ownedBy",
        "partOfSystem" to "partOfSystem",
        "providesAPI" to "providesAPI",
        "consumesAPI" to "consumesAPI",
        "dependsOn" to "dependsOn",
        "usesResource" to "usesResource",
        "belongsToDomain" to "belongsToDomain",
        "memberOf" to "memberOf",
        "childOf" to "childOf",
        "subcomponentOf" to "subcomponentOf",
        "subdomainOf" to "subdomainOf",
        "techdocsDelegatedTo" to "techdocsDelegatedTo",
    )

    // Relation type → local name of the bs: predicate by which a source points at its qualified
    // relationship node; consulted only when the type mapping gives no qualified predicate for the
    // type.
    private val REL_TYPE_TO_QUALIFIED_PREDICATE = mapOf(
        "ownedBy" to "qualifiedOwnership",
        "partOfSystem" to "qualifiedSystemMembership",
        "providesAPI" to "qualifiedAPIProvision",
        "consumesAPI" to "qualifiedAPIConsumption",
        "dependsOn" to "qualifiedDependency",
        "usesResource" to "qualifiedResourceUsage",
        "belongsToDomain" to "qualifiedDomainMembership",
        "memberOf" to "qualifiedGroupMembership",
        "childOf" to "qualifiedGroupParentage",
        "subcomponentOf" to "qualifiedComponentComposition",
        "subdomainOf" to "qualifiedDomainHierarchy",
        "techdocsDelegatedTo" to "qualifiedTechDocsDelegation",
    )

    // A name that may be used as-is as the local name of a minted IRI.
    private val MINTABLE_LOCAL_NAME = Regex("""^[A-Za-z_][A-Za-z0-9_-]*$""")

    /*
     * Everything that has no predicate is gathered here and reported once,
     * after emission, instead of at every place that discovers the gap.
     * Each field below is a small set of the values responsible.
     */
    private val unreachableAnnotations =
        linkedMapOf<AnnotationGap, MutableSet<String>>()
    // Custom spec fields that neither spec-relations: nor spec-literals: declares; filled by
    // customSpecRelations and reported by reportSpecFieldGaps.
    private val undeclaredSpecFields      = linkedSetOf<String>()
    // Declared spec fields whose value list was empty, recorded by customSpecRelations for
    // relation and literal fields alike.
    private val unusableSpecFields        = linkedSetOf<String>()
    // Fields declared both as relation and as literal; neither customSpecRelations nor
    // emitCustomSpecLiterals writes anything for them.
    private val ambiguousSpecFields       = linkedSetOf<String>()
    // Relation types and literal spec fields for which directPredicateIri found no predicate while
    // asked to report the miss.
    private val unreachableSpecFields     = linkedSetOf<String>()
    // Label keys that fail the local-name check or whose prefix has no namespace; both causes
    // share this one set and one message.
    private val unreachableLabels         = linkedSetOf<String>()
    // Custom metadata fields not declared under metadata-literals:, recorded even when their
    // values are empty.
    private val undeclaredMetadataFields  = linkedSetOf<String>()
    // Declared metadata fields with an empty value list.
    private val unusableMetadataFields    = linkedSetOf<String>()
    // Declared metadata fields for which metadataPredicateIri found no predicate.
    private val unreachableMetadataFields = linkedSetOf<String>()
    // Kinds for which classIriOf found no class, so their entities carry only the core types.
    private val unclassifiedKinds         = linkedSetOf<String>()  // Kind
    // Values wellKnown could neither map to a bs: individual nor mint; reported in insertion
    // order, not sorted.
    private val unnamedTokens             = linkedSetOf<String>()  // "class 'value'"
    // Number of status items dropped for want of --ns-vocab, summed over all entities.
    private var statusWithoutNamespace    = 0  // items

    /*
     * Relationships written with the core's types because an end has no
     * Backstage class, counted per relation type, and the kinds found at
     * such ends.
     */
    private val acrossLanguages = linkedMapOf<String, Int>()
    // Kinds found at the ends that made a relationship fall back to the core types; sorted in
    // reportAcrossLanguages.
    private val kindsOutsideBackstage = linkedSetOf<String>()

    // The IRI a concept was minted for is recorded with the file it came
    // from; the facts that name the file are written after the loops.
    fun emit(model: BackstageModel, opts: ConversionOptions): Model {
        // resetState receives the model id, and every gap set and counter below is emptied too, so
        // the reports describe this call only; graphIdentities is not among them.
        resetState(opts.modelId)
        unreachableAnnotations.clear()
        undeclaredSpecFields.clear()
        unusableSpecFields.clear()
        unreachableSpecFields.clear()
        ambiguousSpecFields.clear()
        unreachableLabels.clear()
        undeclaredMetadataFields.clear()
        unusableMetadataFields.clear()
        unreachableMetadataFields.clear()
        unclassifiedKinds.clear()
        unnamedTokens.clear()
        statusWithoutNamespace = 0
        acrossLanguages.clear()
        kindsOutsideBackstage.clear()
        unmappedSources.clear()

        // One minter for the whole call; every IRI below that names the model, an element, a
        // relationship or a graph comes from it.
        val mint = IriMinting(vf, opts.baseIri, notationSlug, opts.modelId)
        val vocab = LinkedArchiVocab(vf, opts.nsCore, opts.nsCoreVis)

        // Three graphs: semantic facts, the model's own structure (model node, folders, folder
        // membership) and provenance. With partitioning, gSemantic is only the fallback for facts
        // with no source file.
        val gSemantic   = mint.semanticGraphIri()
        val gModel   = mint.modelGraphIri()
        val gProv   = mint.provenanceGraphIri()

        // All statements accumulate in this builder. Helpers that call mb.add without namedGraph
        // write into whichever graph was selected last, which is why several calls below depend on
        // their position.
        val mb = ModelBuilder()
        // The core options are rebuilt field by field from the Backstage options, so
        // registerNamespaces sees the same input file, IRIs, model id, namespaces and type
        // mapping.
        registerNamespaces(
            mb,
            CoreConversionOptions(opts.inputFile, opts.baseIri, opts.modelId, opts.nsCore, opts.nsCoreVis, opts.typeMapping)
        )
        mb.setNamespace("bs", BS_NS)

        // --- arch:Model + optional metadata (in the model graph) ---
        mb.namedGraph(gModel).subject(mint.modelIri())
            .add(RDF.TYPE, vocab.model)
        // Both statements on the model node around this call select gModel themselves, so whatever
        // graph this call leaves selected does not affect them.
        emitModelIdentity(mb, mint, gModel, gProv)
        mb.namedGraph(gModel).subject(mint.modelIri())
            .add(vocab.modelConformsToMetamodel,
                vf.createIRI("https://meta.linked.archi/backstage/metamodel#BackstageCatalog"))

        // Standard folder skeleton.
        val folders = emitStandardFolders(mb, gModel, vocab, mint, opts.modelId)

        // --- elements ---
        // With more than one input, each file's facts go to a semantic graph
        // of their own.
        val semanticGraphByFile = LinkedHashMap<File, IRI>()
        // Files come from relationships as well as entities, so a relationship read from a file of
        // its own still counts towards partitioning.
        val sourceFiles = model.entities.mapNotNull { it.sourceFile } +
            model.relationships.mapNotNull { it.sourceFile }
        // Partitioning is on when the caller says there are several inputs, or when the facts came
        // from more than one distinct absolute file. For example, entities from a.yaml and b.yaml
        // switch it on even without severalInputs, while facts with no source file never do.
        val partitioned = opts.severalInputs || sourceFiles.map { it.absoluteFile }.distinct().size > 1
        // SourceRef per absolute file, filled lazily by refOf and shared by graph naming and
        // bundle writing.
        val refByFile = LinkedHashMap<File, SourceRef>()

        // The graph that architecture state and extension assertions go to: the graph named after
        // the run's index source when partitioned and the run has one, otherwise the single
        // semantic graph.
        val gRelations = opts.runProvenance?.index
            ?.takeIf { partitioned }?.let { graphFor(mint, opts, it) } ?: gSemantic

        // Entity-ref key → element IRI, used to resolve relation ends; a ref missing here is an
        // entity this model does not declare.
        val elementIriByRef = LinkedHashMap<String, IRI>()
        // Each element with the names extension assertions may use for it; see entityAliases.
        val elementAnnotationAliases = ArrayList<Pair<IRI, List<String>>>()
        // Which file each minted concept came from, recorded so the file's
        // descriptor can be attached to it once all concepts are written.
        val elementOrigin = ArrayList<Pair<IRI, File>>()
        // The class each element was typed with. Used to decide, for every
        // relationship, whether an end has a Backstage class.
        val classIriByElement = LinkedHashMap<IRI, IRI?>()
        // Kind per element IRI, read only to list the kinds at the ends that forced a core
        // relationship.
        val kindByElement = LinkedHashMap<IRI, String>()

        // The entity pass must finish before any relation is resolved: resolve treats a ref
        // missing from elementIriByRef as undeclared and warns about it.
        for (entity in model.entities) {
            val ref = BackstageEntityRef.of(entity)
            // elementPath is the IRI slug and, with slashes turned into dashes, part of every
            // relationship notation that names this entity.
            val slug = ref.elementPath
            val elementIri = mint.elementIri(slug)
            // Keyed by ref.key; a later entity with the same key replaces the earlier one in this
            // map.
            elementIriByRef[ref.key] = elementIri
            elementAnnotationAliases.add(elementIri to entityAliases(entity, slug, ref.ref))
            // Only entities with a source file are recorded; the rest get no derivation in
            // emitConceptOrigins.
            entity.sourceFile?.let { elementOrigin.add(elementIri to it.absoluteFile) }

            // Null when neither the type mapping, the built-in table nor --ns-vocab yields a
            // class; the element then carries only the core types written below.
            val classIri = classIriOf(entity.kind, opts)
            classIriByElement[elementIri] = classIri
            kindByElement[elementIri] = entity.kind
            // gSemantic without partitioning or without a source file; otherwise the graph of the
            // entity's file, created on first use.
            val elementGraph = semanticGraphOf(
                partitioned, gSemantic, semanticGraphByFile, opts, refByFile, mint, entity.sourceFile
            )
            // Every element gets the core element and model-concept types and its model link,
            // whatever its kind.
            mb.namedGraph(elementGraph)
                .subject(elementIri)
                .add(RDF.TYPE, vocab.element)
                .add(RDF.TYPE, vocab.modelConcept)
                .add(vocab.inModel, mint.modelIri())
            classIri?.let { mb.namedGraph(elementGraph).subject(elementIri).add(RDF.TYPE, it) }
            // The preferred label uses the title and falls back to metadata.name.
            if (opts.emitSkosLabels) {
                mb.namedGraph(elementGraph).subject(elementIri)
                    .add(SKOS.PREF_LABEL, labelLiteral(entity.title ?: entity.name, opts.labelLanguage))
            }
            // The entity's metadata.name as its identifier.
            if (opts.emitIdentifiers) {
                mb.namedGraph(elementGraph).subject(elementIri)
                    .add(DCTERMS.IDENTIFIER, vf.createLiteral(entity.name))
            }
            // metadata.description is free prose, so it lands on skos:definition.
            entity.description?.let {
                mb.namedGraph(elementGraph).subject(elementIri).add(SKOS.DEFINITION, vf.createLiteral(it))
            }
            // Name, namespace, kind and the whole entity ref —
            // kind:namespace/name — as literals.
            mb.namedGraph(elementGraph).subject(elementIri)
                .add(vf.createIRI(BS_NS, "name"), vf.createLiteral(entity.name))
                .add(vf.createIRI(BS_NS, "namespace"), vf.createLiteral(entity.namespace))
                .add(vf.createIRI(BS_NS, "kind"), vf.createLiteral(entity.kind))
                .add(vf.createIRI(BS_NS, "entityRef"), vf.createLiteral(ref.ref))
            // Optional metadata, each written only when present, as a plain string literal.
            entity.title?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "title"), vf.createLiteral(it)) }
            entity.uid?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "uid"), vf.createLiteral(it)) }
            entity.etag?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "etag"), vf.createLiteral(it)) }
            // One bs:tag literal per tag; an empty tag list writes none.
            for (tag in entity.tags) {
                mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "tag"), vf.createLiteral(tag))
            }
            // wellKnown writes through mb.add, so it relies on elementGraph being the last graph
            // selected, which the statements above guarantee.
            entity.lifecycle?.let { literal ->
                wellKnown(mb, elementIri, "lifecycleState", literal,
                    BackstageWellKnown.lifecycleState(literal), opts)
            }
            // The predicate and resolver depend on the kind. A Template's type shares Component's
            // componentType, and a type on any other kind, such as User or a house kind, is
            // dropped with no report.
            entity.type?.let { literal ->
                val (local, resolver) = when (entity.kind) {
                    "Component" -> "componentType" to BackstageWellKnown::componentType
                    "System" -> "systemType" to BackstageWellKnown::systemType
                    "Domain" -> "domainType" to BackstageWellKnown::domainType
                    "Resource" -> "resourceType" to BackstageWellKnown::resourceType
                    "Location" -> "locationType" to BackstageWellKnown::locationType
                    "Group" -> "groupType" to BackstageWellKnown::groupType
                    "API" -> "apiType" to BackstageWellKnown::apiType
                    "Template" -> "componentType" to BackstageWellKnown::componentType
                    else -> null to null
                }
                if (local != null && resolver != null) {
                    // The resolver returns the pair wellKnown expects: a local name, and the class
                    // to type a minted individual with when the ontology names none for this
                    // value.
                    val resolved = resolver(literal)
                    wellKnown(mb, elementIri, local, literal, resolved, opts)
                }
            }
            entity.visibility?.let { literal ->
                wellKnown(mb, elementIri, "apiVisibility", literal,
                    BackstageWellKnown.apiVisibility(literal), opts)
            }
            for (t in entity.locationTargets) {
                mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "locationTarget"), vf.createLiteral(t))
            }
            entity.presence?.let { literal ->
                wellKnown(mb, elementIri, "locationPresence", literal,
                    BackstageWellKnown.locationPresence(literal), opts)
            }
            entity.definition?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "definition"), vf.createLiteral(it)) }
            // Each profile part is written only when present; a profile with none of them writes
            // nothing.
            entity.profile?.let { p ->
                p.displayName?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "displayName"), vf.createLiteral(it)) }
                p.email?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "email"), vf.createLiteral(it)) }
                // The picture is typed xsd:anyURI; the other profile values stay plain strings.
                p.picture?.let { mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "picture"), vf.createLiteral(it, XSD.ANYURI)) }
            }
            // Each link becomes a node of its own, attached by bs:hasLink and typed bs:Link. Only
            // the URL is always written; title, icon and type are written when present.
            for (link in entity.links) {
                val linkIri = PartIri.part(elementIri, "link", link.url, link.title, link.icon, link.type)
                mb.namedGraph(elementGraph).subject(elementIri).add(vf.createIRI(BS_NS, "hasLink"), linkIri)
                mb.namedGraph(elementGraph).subject(linkIri).add(RDF.TYPE, vf.createIRI(BS_NS, "Link"))
                // linkUrl is typed xsd:anyURI; the optional link fields stay plain strings.
                mb.namedGraph(elementGraph).subject(linkIri).add(vf.createIRI(BS_NS, "linkUrl"), vf.createLiteral(link.url, XSD.ANYURI))
                link.title?.let { mb.namedGraph(elementGraph).subject(linkIri).add(vf.createIRI(BS_NS, "linkTitle"), vf.createLiteral(it)) }
                link.icon?.let { mb.namedGraph(elementGraph).subject(linkIri).add(vf.createIRI(BS_NS, "linkIcon"), vf.createLiteral(it)) }
                link.type?.let { mb.namedGraph(elementGraph).subject(linkIri).add(vf.createIRI(BS_NS, "linkType"), vf.createLiteral(it)) }
            }
            // These five helpers write with mb.add, so they land in the graph last selected, which
            // is still elementGraph at this point.
            emitAnnotations(mb, elementIri, entity.annotations, opts)
            emitLabels(mb, elementIri, entity.labels, opts)
            emitCustomSpecLiterals(mb, elementIri, entity, opts)
            emitCustomMetadataLiterals(mb, elementIri, entity, opts)
            emitStatusItems(mb, elementIri, entity, opts)

            // Folder membership (rendering aid)
            emitFolderMember(mb, gModel, vocab, folders.elements, elementIri)
        }

        // --- relations: typed relation + qualified sidecar + optional direct predicate ---
        val unresolved = LinkedHashSet<String>()
        // Declared relationships first, then those read from custom spec fields.
        // customSpecRelations also fills the spec-field gap sets as a side effect, so it must run
        // once per emit, after those sets are cleared.
        val relations = model.relationships + customSpecRelations(model, opts)
        for (e in relations) {
            // Unknown refs are warned about once each through the shared unresolved set and still
            // get the IRI they would have had; external targets become their IRI as written.
            val sourceIri = resolve(e.source, e, elementIriByRef, mint, unresolved, opts)
            val targetIri = resolveTarget(e, elementIriByRef, mint, unresolved, opts)
            // A relationship class registered in the type mapping for this type wins over
            // everything else, including the core fallback below.
            val registered = opts.typeMapping.relationshipClassIriOrNull(e.type)
                ?.let { vf.createIRI(it) }
            // The type mapping's qualified predicate first, then the built-in bs: one; null for a
            // custom type neither knows.
            val qualPred = opts.typeMapping.qualifiedPredicateIri(e.type)
                ?.let { vf.createIRI(it) }
                ?: REL_TYPE_TO_QUALIFIED_PREDICATE[e.type]?.let { vf.createIRI(BS_NS, it) }
            // A bs: relationship class relates the kinds the ontology
            // publishes. When no class is registered for the type and an end
            // has a class outside bs:, the relation is written with the
            // core's own relationship instead.
            val coreTerms =
                if (registered == null && e.type in REL_TYPE_TO_CLASS &&
                    (outsideBackstage(sourceIri, classIriByElement) || outsideBackstage(targetIri, classIriByElement))) {
                    // The fallback applies only to the twelve built-in types and only when an end
                    // is an element of this model whose class is not in bs:, or has no class. For
                    // example, dependsOn from a Component to a house kind with no class becomes
                    // arch:DependsOn, and memberOf from such an entity an arch:Association.
                    // Undeclared and external ends never trigger it.
                    coreRelationship(e.type, vocab).also {
                        acrossLanguages.merge(e.type, 1, Int::plus)
                        listOf(sourceIri, targetIri)
                            .filter { iri -> outsideBackstage(iri, classIriByElement) }
                            .mapNotNull { iri -> kindByElement[iri] }
                            .forEach { kind -> kindsOutsideBackstage.add(kind) }
                    }
                } else null
            // Class precedence: registered class, then the core fallback's type, then the built-in
            // bs: class; null means a custom type with nothing registered.
            val typedRelClassIri = registered ?: coreTerms?.type ?: REL_TYPE_TO_CLASS[e.type]?.let { vf.createIRI(it) }
            if (typedRelClassIri == null) {
                // Relationship type with no class: at most a direct predicate
                // is written between the two ends.
                mb.namedGraph(
                    semanticGraphOf(partitioned, gSemantic, semanticGraphByFile, opts, refByFile, mint, e.sourceFile)
                ).apply {
                    // reportWhenMissing is true, so a type that yields no predicate at all is
                    // listed in unreachableSpecFields and leaves nothing in the graph.
                    directPredicateIri(e.type, opts, reportWhenMissing = true)?.let { p -> subject(sourceIri).add(p, targetIri) }
                }
                // Such a relation gets no node, no origin record and no folder membership.
                continue
            }

            // Example: ownedBy from an entity whose element path is a/b to one whose path is c/d
            // gives ownedBy--a-b--c-d. Two relations with the same type and ends share this
            // notation.
            val notation = relationshipNotation(e)
            // The notation is used as the segment as it is when IriSegment.fits accepts it,
            // otherwise in its bounded form.
            val relIri = mint.relationshipIri(relationshipSegment(notation))
            // Origins are recorded only for relationships that reached a class; the
            // direct-predicate-only ones above carry none.
            e.sourceFile?.let { elementOrigin.add(relIri to it.absoluteFile) }

            val relGraph = semanticGraphOf(
                partitioned, gSemantic, semanticGraphByFile, opts, refByFile, mint, e.sourceFile
            )
            mb.namedGraph(relGraph)
                .subject(relIri)
                .add(RDF.TYPE, vocab.qualifiedRelationship)
                .add(RDF.TYPE, vocab.modelConcept)
                .add(vocab.inModel, mint.modelIri())
                .add(RDF.TYPE, typedRelClassIri)
                .add(vocab.source, sourceIri)
                .add(vocab.target, targetIri)
            // A dependsOn on a Resource is also a bs:ResourceUsage.
            if (coreTerms == null && e.type == "dependsOn" &&
                kindOfElementIri(targetIri, elementIriByRef, model) == "Resource") {
                // Only for bs: relationships, since the core fallback means the target has no
                // Backstage class. kindOfElementIri gives null for external or undeclared targets,
                // so those never qualify.
                mb.namedGraph(relGraph).subject(relIri)
                    .add(RDF.TYPE, vf.createIRI(BS_NS, "ResourceUsage"))
            }
            if (opts.emitIdentifiers) {
                // The notation literal is the full string from relationshipNotation, even when the
                // IRI segment was bounded.
                mb.namedGraph(relGraph).subject(relIri).add(SKOS.NOTATION, vf.createLiteral(notation))
            }
            e.attributes["techdocsEntityPath"]?.let { path ->
                mb.namedGraph(relGraph).subject(relIri).add(vf.createIRI(BS_NS, "techdocsEntityPath"), vf.createLiteral(path))
            }

            // Qualified predicate precedence: the core fallback's, then qualPred, then the generic
            // hasQualifiedRelationship, so every classed relation is reachable from its source.
            val qualIri = coreTerms?.qualified ?: qualPred ?: vocab.hasQualifiedRelationship
            // The source points at its qualified relationship.
            mb.namedGraph(relGraph).subject(sourceIri).add(qualIri, relIri)

            // The direct triple and its rdf:reifies triple term are written together or not at
            // all. Without any bs:, mapped or --ns-vocab predicate only the node remains, and that
            // gap is not reported here.
            if (opts.emitDirectRelTriples) {
                val direct = coreTerms?.direct
                    ?: directPredicateIri(e.type, opts, reportWhenMissing = false)
                if (direct != null) {
                    mb.namedGraph(relGraph).subject(sourceIri).add(direct, targetIri)
                    mb.namedGraph(relGraph).subject(relIri)
                        .add(vocab.rdfReifies, vf.createTriple(sourceIri, direct, targetIri))
                }
            }
            // Relationship folder membership goes to gModel, like the elements'.
            emitFolderMember(mb, gModel, vocab, folders.relationships, relIri)
        }

        // --- architecture state ---
        emitArchitectureState(
            mb,
            gRelations,
            vocab,
            mint.modelIri(),
            state = opts.metadata?.architectureState,
            modelState = opts.metadata?.modelArchitectureState
        )

        // --- descriptor-originating extension triples ---
        if (opts.emitExtensionData) {
            // Runs after the entity pass, since element assertions are resolved against the alias
            // lists built there.
            emitExtensionData(opts, elementAnnotationAliases, gRelations, mint.modelIri(), mb)
        }

        // --- generated-from provenance ---
        //
        // Every IRI is minted from `kind:namespace/name`, so nothing in the
        // graph names a file. Each file's descriptor is therefore attached to
        // every concept minted from it.
        val conceptOriginFiles = elementOrigin.map { it.second }.distinct()
        // Without partitioning the one semantic graph is passed here; with it the per-file graphs
        // are described by emitSemanticBundles instead, so the list is empty.
        emitProvenance(
            mb, gProv,
            opts.baseIri, mint.modelIri(), vocab, opts.inputFile,
            opts.metadata, { refOf(refByFile, opts, it) },
            conceptOriginFiles, succession = Succession.successorIri(opts.metadata, opts.baseIri, notationSlug),
            runProvenance = opts.runProvenance,
            semanticGraphs = if (partitioned) emptyList() else listOf(gSemantic),
            indexModelGraphs = listOf(gModel)
        )
        if (partitioned) {
            // Must run after every semantic statement is written, because it reads the populated
            // graphs from a build of the builder.
            emitSemanticBundles(mb, gProv, gRelations, semanticGraphByFile, { refOf(refByFile, opts, it) }, opts)
        }
        // Links each recorded concept to its file's source; writes nothing without run provenance.
        emitConceptOrigins(mb, gProv, elementOrigin, opts)

        // Everything that had no predicate is reported once.
        reportUnreachableAnnotations(opts)
        // The reports run after everything is written, so each gap set is complete; the order of
        // these calls is the order of the messages.
        reportSpecFieldGaps(opts)
        reportMetadataGaps(opts)
        reportAcrossLanguages(opts)
        reportUnmappedSources()

        return mb.build()
    }

    /*
     * How a relation is told apart from every other relation: its type and
     * both of its ends.
     */
    private fun relationshipNotation(relation: BackstageRelation): String =
        "${relation.type}--${endpointSlug(relation.source)}--${endpointSlug(relation.target)}"

    // Example: an element path a/b becomes a-b.
    private fun endpointSlug(ref: BackstageEntityRef): String =
        ref.elementPath.replace('/', '-')

    /*
     * An external end has an IRI but no entity ref, so its address has to
     * identify it.
     */
    private fun endpointSlug(endpoint: RelationEndpoint): String = when (endpoint) {
        is RelationEndpoint.Entity -> endpointSlug(endpoint.ref)
        is RelationEndpoint.External -> externalSlug(endpoint.iri)
    }

    private fun externalSlug(iri: String): String {
        val afterScheme = iri.substringAfter("://").lowercase()
        val slug = afterScheme
            .replace(Regex("""[^a-z0-9._-]+"""), "-")
            .trim('-')
        return slug.ifEmpty { "external" }
    }

    // A long notation is replaced by its bounded form only when IriSegment.fits rejects it.
    private fun relationshipSegment(notation: String): String =
        if (IriSegment.fits(notation)) notation else IriSegment.bounded(notation)

    /*
     * Attaches each concept to the source descriptor of the file it was
     * minted from, one derivation set per file.
     */
    private fun emitConceptOrigins(mb: ModelBuilder, graph: IRI, originOf: List<Pair<IRI, File>>, opts: ConversionOptions) {
        // Without run provenance no derivations are written, so concepts are tied to no file.
        val run = opts.runProvenance ?: return
        if (originOf.isEmpty()) return
        // Grouping by file means each file's source is located once and gets one derivation set
        // listing all its concepts.
        val byFile = originOf.groupBy({ it.second }, { it.first })
        for ((file, derived) in byFile) {
            // Not refOf: the result is not cached in refByFile, and an unmapped file is added to
            // unmappedSources again, which the set absorbs.
            val source = locateSource(file, opts)
            for (entry in ConversionProvenance.emitDerivations(graph, opts.baseIri, derived, source, run)) {
                mb.namedGraph(graph).subject(entry.subject).add(entry.predicate, entry.`object`)
            }
        }
    }

    // Only graphs that actually received statements get a bundle, so the set
    // is taken from what was written.
    private fun emitSemanticBundles(
        mb: ModelBuilder,
        graph: IRI,
        indexGraph: IRI,
        graphByFile: Map<File, IRI>,
        refOf: (File) -> SourceRef,
        opts: ConversionOptions
    ) {
        val run = opts.runProvenance ?: return
        // A build of everything written so far; its contexts are the graphs that actually received
        // statements.
        val populated = mb.build().contexts().toSet()
        val bundles = LinkedHashMap<IRI, ConversionProvenance.Content>()
        for ((file, semanticGraph) in graphByFile) {
            if (semanticGraph in populated) {
                bundles[semanticGraph] = ConversionProvenance.Content.Lifted(listOf(refOf(file)))
            }
        }
        // The index graph gets a bundle only when something was written to it, such as
        // architecture state or extension triples.
        run.index
            ?.takeIf { indexGraph in populated }
            ?.let { bundles[indexGraph] = ConversionProvenance.Content.Lifted(listOf(it)) }
        for (entry in ConversionProvenance.emitBundles(graph, opts.baseIri, bundles, run)) {
            mb.namedGraph(graph).subject(entry.subject).add(entry.predicate, entry.`object`)
        }
    }

    // Special-cases a few well-known keys, gives other keys with a bs: term a plain literal and
    // hands the rest to emitUnmappedAnnotation. It writes with mb.add, so the caller must have
    // selected the element's graph.
    private fun emitAnnotations(mb: ModelBuilder, subject: IRI, annotations: Map<String, String>, opts: ConversionOptions) {
        for ((key, value) in annotations) {
            when (key) {
                "backstage.io/view-url", "backstage.io/edit-url" -> {
                    // View and edit URLs are typed xsd:anyURI. If the table has no entry for them,
                    // nothing is written and nothing is reported.
                    val local = BackstageWellKnown.SIMPLE_ANNOTATION_PROPERTIES[key]
                    if (local != null) {
                        mb.add(subject, vf.createIRI(BS_NS, local), vf.createLiteral(value, XSD.ANYURI))
                    }
                }
                BackstageWellKnown.ORPHAN_ANNOTATION -> {
                    // Only the exact string true writes bs:orphan; false, True or anything else
                    // writes nothing.
                    if (value == "true") {
                        mb.add(subject, vf.createIRI(BS_NS, "orphan"), vf.createLiteral(true))
                    }
                }
                BackstageWellKnown.TECHDOCS_ENTITY_ANNOTATION -> { /* not emitted as a literal */ }
                BackstageWellKnown.TECHDOCS_ENTITY_PATH_ANNOTATION -> { /* not emitted as a literal */ }
                BackstageWellKnown.GOCD_PIPELINES_ANNOTATION -> {
                    // One bs:gocdPipeline literal per comma-separated pipeline name.
                    value.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { pipeline ->
                        mb.add(subject, vf.createIRI(BS_NS, "gocdPipeline"), vf.createLiteral(pipeline))
                    }
                }
                else -> {
                    val local = BackstageWellKnown.SIMPLE_ANNOTATION_PROPERTIES[key]
                    if (local != null) {
                        mb.add(subject, vf.createIRI(BS_NS, local), vf.createLiteral(value))
                    } else {
                        // Keys without a bs: term are tried as literals under a declared namespace
                        // or --ns-vocab.
                        emitUnmappedAnnotation(mb, subject, key, value, opts)
                    }
                }
            }
        }
    }

    /*
     * An annotation with no bs: term becomes a literal under the namespace
     * declared for its prefix, or under --ns-vocab when it has none.
     * Otherwise it is remembered, with the reason, for the report.
     */
    private fun emitUnmappedAnnotation(
        mb: ModelBuilder,
        subject: IRI,
        key: String,
        value: String,
        opts: ConversionOptions
    ) {
        // The empty default gives an empty prefix for a key without a slash. Examples: team has no
        // prefix and local name team; vendor.test/project-slug has prefix vendor.test and local
        // name project-slug; a/b/c has local name b/c, which fails the check below.
        val namespaceMapKey = key.substringBefore('/', "")
        val localName = if (namespaceMapKey.isEmpty()) key else key.substringAfter('/')
        // Checked before the namespace, so a key like a/b/c is reported as not a local name even
        // when its prefix is declared.
        if (!isMintableLocalName(localName)) {
            unreachableAnnotations.getOrPut(AnnotationGap.NOT_A_LOCAL_NAME) { linkedSetOf() }.add(key)
            return
        }
        // A bare key uses --ns-vocab; a prefixed key uses only the namespace declared for that
        // exact prefix, never --ns-vocab.
        val ns = if (namespaceMapKey.isEmpty()) opts.nsVocab
                 else opts.typeMapping.namespaces[namespaceMapKey]
        if (ns == null) {
            // Remembered rather than reported: a file full of these would
            // otherwise say the same thing once per annotation. The reason is
            // kept: a missing namespace asks the user for --ns-vocab, and an
            // undeclared prefix cannot be answered with one.
            val gap = if (namespaceMapKey.isEmpty()) AnnotationGap.NO_VOCAB_NAMESPACE
                      else AnnotationGap.UNDECLARED_PREFIX
            unreachableAnnotations.getOrPut(gap) { linkedSetOf() }.add(key)
            return
        }
        // Written as a plain literal under the chosen namespace, with the key's tail as local
        // name.
        mb.add(subject, vf.createIRI(ns, localName), vf.createLiteral(value))
    }

    // A letter or underscore first, then letters, digits, underscores and dashes; dots, slashes,
    // spaces and the empty string all fail.
    private fun isMintableLocalName(name: String): Boolean = MINTABLE_LOCAL_NAME.matches(name)

    /*
     * Why an annotation reached no predicate. The remedy for an unpublished
     * bs: term is --ns-vocab, but a prefix that no mapping declares cannot be
     * remedied that way: pointing its tail at --ns-vocab would put every
     * vendor's `project-slug` onto one predicate.
     */
    private enum class AnnotationGap { NO_VOCAB_NAMESPACE, UNDECLARED_PREFIX, NOT_A_LOCAL_NAME }

    // One message per gap kind that has keys, in the order the kinds were first met, with the keys
    // sorted within each.
    private fun reportUnreachableAnnotations(opts: ConversionOptions) {
        val file = opts.inputFile.name
        for ((gap, keys) in unreachableAnnotations) {
            if (keys.isEmpty()) continue
            val list = keys.sorted().joinToString(", ")
            val message = when (gap) {
                AnnotationGap.NO_VOCAB_NAMESPACE ->
                    "$file: ${keys.size} annotation(s) have no published bs: term " +
                    "and reached no predicate: $list. Pass --ns-vocab <your " +
                    "namespace> to publish them under a namespace you own."
                AnnotationGap.UNDECLARED_PREFIX ->
                    "$file: ${keys.size} annotation(s) are prefixed with a vendor " +
                    "nothing declares a namespace for, so they reached no predicate: " +
                    "$list. Declare the prefix under 'namespaces:' in --type-mapping " +
                    "— e.g. 'gitlab.com: https://vocab.example.org/gitlab#'. The " +
                    "prefix is not dropped and the tail minted onto --ns-vocab " +
                    "instead, because that would put every vendor's 'project-slug' " +
                    "on one predicate."
                AnnotationGap.NOT_A_LOCAL_NAME ->
                    "$file: ${keys.size} annotation(s) have a name that cannot be " +
                    "a local name in an IRI — a dot, a space or a second slash — " +
                    "so no namespace can reach them: $list."
            }
            // These messages go only to report; nothing is logged for them.
            report(message)
        }
    }

    /*
     * Semantic graphs are named by path. Two files whose paths read the same
     * share one graph, so a concept in both can no longer be attributed to
     * one of them. Reported once, when the second file joins a graph.
     */
    private fun noteGraphIdentity(modelId: String, graph: IRI, file: File) {
        // Keyed by model id and then by graph, so the same graph under different model ids is
        // tracked separately.
        val byGraph = graphIdentities.getOrPut(modelId) { LinkedHashMap() }
        val paths = byGraph.getOrPut(graph) { LinkedHashSet() }
        // wasSingle is read before the add, so the report fires once, when a second distinct path
        // joins. The first file finds an empty set, a third finds two, and re-adding a known path
        // adds nothing and reports nothing.
        val wasSingle = paths.size == 1
        if (paths.add(file.absolutePath) && wasSingle) {
            report(
                "${paths.joinToString(", ")} share one semantic graph, because " +
                "nothing distinguishes them but their file name: $graph. Their " +
                "facts are still attributed to both files together, but not to " +
                "one or the other. Re-run with --git-provenance auto, or with " +
                "--source-map for descriptors pulled from elsewhere, so each " +
                "file's repository path names its graph."
            )
        }
    }

    // An input the source map does not know falls back to describing the
    // repository that holds it; when a map was given, that is reported.
    private val unmappedSources = linkedSetOf<String>()

    // Files seen per semantic graph, per model id.
    private val graphIdentities = linkedMapOf<String, MutableMap<IRI, MutableSet<String>>>()

    private fun locateSource(file: File, opts: ConversionOptions): SourceRef {
        // A source-map entry for the file wins; otherwise the git fallback describes the file's
        // repository at the run's commit, if there is one.
        val pinned = opts.sourceMap.entryFor(file)?.sourceRef(file.name)
        if (pinned != null) return pinned
        // Recorded only when a source map was given at all; without one the git fallback is the
        // expected path.
        if (!opts.sourceMap.isEmpty()) unmappedSources.add(file.name)
        return GitProvenance.locate(file, opts.runProvenance?.commit)
    }

    // One message with the sorted file names, sent only when something was recorded.
    private fun reportUnmappedSources() {
        if (unmappedSources.isEmpty()) return
        report(
            "${unmappedSources.size} input file(s) are not in the source map, so " +
            "their provenance describes this repository rather than the one they " +
            "came from: ${unmappedSources.sorted().joinToString(", ")}. Re-run the " +
            "pull that writes the map, or drop --source-map if these files are " +
            "committed here."
        )
    }

    /*
     * The kind an element IRI was minted for, recovered from the model's own
     * entities rather than from the graph.
     */
    private fun kindOfElementIri(
        iri: IRI,
        elementIriByRef: Map<String, IRI>,
        model: BackstageModel
    ): String? {
        // A reverse lookup by value, then a scan of the entities by key, done for each dependsOn
        // relation that is not a core fallback. Gives null for an IRI minted for an undeclared ref
        // or an external target.
        val refKey = elementIriByRef.entries.firstOrNull { it.value == iri }?.key ?: return null
        // If two entities share a key, the first in model order supplies the kind.
        return model.entities.firstOrNull { BackstageEntityRef.of(it).key == refKey }?.kind
    }

    /*
     * The names an extension assertion may use to address this entity: its
     * name, its entity ref (as written and lowercased) and its element path.
     */
    private fun entityAliases(entity: BackstageEntity, slug: String, ref: String): List<String> =
        listOf(entity.name, ref, ref.lowercase(), slug)

    /*
     * Index assertions become triples: element assertions on the entities
     * they resolve to, view and model assertions on the model.
     */
    private fun emitExtensionData(
        opts: ConversionOptions,
        elementAliases: List<Pair<IRI, List<String>>>,
        gRelations: IRI,
        modelIri: IRI,
        mb: ModelBuilder
    ) {
        // A missing metadata block and empty lists are treated alike; with nothing to assert,
        // nothing is written or logged.
        val assertions = opts.metadata?.assertions ?: emptyList()
        val viewAssertions = opts.metadata?.viewAssertions ?: emptyList()
        val modelAssertions = opts.metadata?.modelAssertions ?: emptyList()
        if (assertions.isEmpty() && viewAssertions.isEmpty() && modelAssertions.isEmpty()) return

        // Every warning is prefixed with the input file name and goes both to the log and to
        // report.
        val warn: (String) -> Unit = { message ->
            val located = "${opts.inputFile.name}: $message"
            log.warn(located)
            report(located)
        }
        val mapper = ExtensionAssertionEmitter(opts.metadata?.prefixes ?: emptyMap(), opts.nsGlobalId, warn, vf)
        var data = 0
        if (assertions.isNotEmpty()) {
            // Built from the alias lists collected in the entity pass; a name shared by several
            // elements triggers the ambiguity callback below instead of an attachment.
            val anchors = AnnotationSubjects.of(elementAliases)
            // A name matching several entities is not attached; the
            // ambiguity is reported instead.
            data += mapper.emit(assertions, gRelations, { candidate ->
                anchors.resolve(candidate) { name, matches ->
                    warn("'$name' matches ${matches.size} entities " +
                        "(${matches.joinToString { it.localName }}), so the " +
                        "annotation was not attached. Use the entity ref — " +
                        "kind:namespace/name — which is unique.")
                }
            }, mb)
        }
        // View and model assertions are attached to the model IRI, and they are emitted even when
        // there are no element assertions.
        data += mapper.emitAbout(viewAssertions + modelAssertions, gRelations, modelIri, mb)
        log.info("{}: mapped {} extension triple(s) from {} index assertion(s)",
            opts.inputFile.name, data,
            assertions.size + viewAssertions.size + modelAssertions.size)
    }


    // Looks a ref up among the declared entities. On a miss it warns once per ref key for the
    // whole call, naming the relation type and its source.
    private fun resolve(
        ref: BackstageEntityRef,
        rel: BackstageRelation,
        elementIriByRef: Map<String, IRI>,
        mint: IriMinting,
        alreadyWarned: MutableSet<String>,
        opts: ConversionOptions
    ): IRI {
        val existing = elementIriByRef[ref.key]
        if (existing != null) return existing
        // add returns false for a key already warned about, so later relations to the same missing
        // entity stay silent.
        if (alreadyWarned.add(ref.key)) {
            val message = buildString {
                append(opts.inputFile.name).append(": '").append(rel.type).append("' on ")
                append(rel.source.ref).append(" names ").append(ref.ref)
                append(", which model '").append(opts.modelId).append("' does not declare. ")
                append("The relationship points at element/").append(ref.elementPath)
                append(", a node nothing in this model describes. If that entity lives in ")
                append("another catalog file, convert the files into one model.")
            }
            log.warn(message)
            report(message)
        }
        // The IRI the entity would have been minted as, so the edge keeps its end.
        return mint.elementIri(ref.elementPath)
    }

    // External targets are not checked against the model and never warn; only entity targets go
    // through resolve.
    private fun resolveTarget(
        rel: BackstageRelation,
        elementIriByRef: Map<String, IRI>,
        mint: IriMinting,
        alreadyWarned: MutableSet<String>,
        opts: ConversionOptions
    ): IRI = when (val target = rel.target) {
        is RelationEndpoint.Entity -> resolve(target.ref, rel, elementIriByRef, mint, alreadyWarned, opts)
        is RelationEndpoint.External -> vf.createIRI(target.iri)
    }

    /*
     * Relationships read from custom spec fields declared under
     * 'spec-relations:' in the type mapping, a bare reference defaulting to
     * the kind declared there. Undeclared, ambiguous and empty fields are
     * remembered for the report.
     */
    private fun customSpecRelations(
        model: BackstageModel,
        opts: ConversionOptions
    ): List<BackstageRelation> {
        val results = mutableListOf<BackstageRelation>()
        for (entity in model.entities) {
            // The entity's own ref: the source of every derived relation, and the namespace a bare
            // reference defaults to.
            val sourceRef = BackstageEntityRef.of(entity)
            for ((field, values) in entity.customSpecFields) {
                // The checks run in this order: ambiguity, declaration, emptiness. An ambiguous
                // field is therefore reported only as ambiguous, even when it is also empty.
                if (opts.typeMapping.isAmbiguousSpecField(field)) {
                    ambiguousSpecFields.add(field)
                    continue
                }
                val literal = opts.typeMapping.isSpecLiteral(field)
                val defaultKind = opts.typeMapping.specRelationKind(field)
                // A field counts as declared when it is a literal field or has a default kind
                // under spec-relations:.
                if (!literal && defaultKind == null) {
                    undeclaredSpecFields.add(field)
                    continue
                }
                // Empty lists are recorded here for literal fields too, since
                // emitCustomSpecLiterals skips them without a word.
                if (values.isEmpty()) {
                    unusableSpecFields.add(field)
                    continue
                }
                // Literal fields are written per entity by emitCustomSpecLiterals, so only
                // relation fields go on. Past the checks above, defaultKind is null only for
                // literal fields.
                if (literal || defaultKind == null) continue
                for (rawValue in values) {
                    // Scalars are read through toString, so a number such as 42 is tried as the
                    // reference '42'.
                    val raw = rawValue.toString()
                    val target = specTarget(raw, defaultKind, sourceRef.namespace, opts)
                    // An unreadable value is warned about at once and per value, unlike the gap
                    // sets, which are reported once at the end.
                    if (target == null) {
                        val message = "${opts.inputFile.name}: ${sourceRef.ref} has a " +
                            "'spec.$field' value that is not a readable reference: " +
                            "'$raw'. Ignored."
                        log.warn(message)
                        report(message)
                        continue
                    }
                    // The relation's type is the field name, so emit looks up its class, qualified
                    // predicate and direct predicate under that name.
                    results.add(
                        BackstageRelation(
                            type = field,
                            source = sourceRef,
                            target = target,
                            sourceFile = entity.sourceFile
                        )
                    )
                }
            }
        }
        return results
    }

    // Writes one entity's declared literal spec fields, one literal per value, through mb.add into
    // the current graph. The only gap it records is a missing predicate; customSpecRelations
    // already records undeclared, ambiguous and empty fields for every entity.
    private fun emitCustomSpecLiterals(
        mb: ModelBuilder, subject: IRI, entity: BackstageEntity, opts: ConversionOptions
    ) {
        for ((field, values) in entity.customSpecFields) {
            if (!opts.typeMapping.isSpecLiteral(field)) continue
            if (opts.typeMapping.isAmbiguousSpecField(field)) continue
            if (values.isEmpty()) continue
            // A field with no predicate goes to unreachableSpecFields. The built-in relation names
            // are checked first, so a literal field named like one of them, for example ownedBy,
            // gets that bs: predicate.
            val predicate = directPredicateIri(field, opts, reportWhenMissing = true) ?: continue
            // literalOf, not .toString() of the whole list: a value is a
            // value, and a list is several of them.
            for (value in values) {
                // literalOf keeps the YAML scalar's type: true becomes xsd:boolean, 3 xsd:integer,
                // a Double 2.5 xsd:double, and a Date an xsd:dateTime from its instant. Anything
                // else becomes its string form.
                mb.add(subject, predicate, literalOf(value))
            }
        }
    }

    /*
     * Labels are free key/value pairs: `labels: {team: platform}`. A key
     * becomes a predicate the way an annotation key does; labels without a
     * usable prefix or namespace are reported once. The ontology's own
     * bs:label is abstract and is never emitted.
     */
    private fun emitLabels(
        mb: ModelBuilder, subject: IRI, labels: Map<String, String>, opts: ConversionOptions
    ) {
        // Uses the same key rules as emitUnmappedAnnotation, but both failure causes land in one
        // set, and values are always plain string literals.
        for ((key, value) in labels) {
            val prefix = key.substringBefore('/', "")
            val localName = if (prefix.isEmpty()) key else key.substringAfter('/')
            if (!isMintableLocalName(localName)) {
                unreachableLabels.add(key)
                continue
            }
            // A bare key uses --ns-vocab; a prefixed one uses only its declared namespace.
            val namespace = if (prefix.isEmpty()) opts.nsVocab else opts.typeMapping.namespaces[prefix]
            if (namespace == null) {
                unreachableLabels.add(key)
                continue
            }
            mb.add(subject, vf.createIRI(namespace, localName), vf.createLiteral(value))
        }
    }

    /*
     * Fields of an entity's metadata object that are not read above are an
     * organisation's own. Each is read only once declared under
     * 'metadata-literals:' in the type mapping.
     */
    private fun emitCustomMetadataLiterals(
        mb: ModelBuilder, subject: IRI, entity: BackstageEntity, opts: ConversionOptions
    ) {
        // Undeclared fields are recorded even when their values are empty; emptiness is checked
        // only for declared ones.
        for ((field, values) in entity.customMetadataFields) {
            if (!opts.typeMapping.isMetadataLiteral(field)) {
                undeclaredMetadataFields.add(field)
                continue
            }
            if (values.isEmpty()) {
                unusableMetadataFields.add(field)
                continue
            }
            // A declared field without a predicate is recorded inside metadataPredicateIri and
            // skipped here.
            val predicate = metadataPredicateIri(field, opts) ?: continue
            for (value in values) {
                // Typed by literalOf in the same way as custom spec literals.
                mb.add(subject, predicate, literalOf(value))
            }
        }
    }

    /*
     * `status.items` has no terms in the published ontology, so the nodes are
     * minted where --ns-vocab points, and without that flag they are counted
     * for the report rather than written into bs:.
     */
    private fun emitStatusItems(
        mb: ModelBuilder, subject: IRI, entity: BackstageEntity, opts: ConversionOptions
    ) {
        if (entity.statusItems.isEmpty()) return
        val ns = opts.nsVocab
        if (ns == null) {
            // Counts items, not entities: two entities with three items each add six.
            statusWithoutNamespace += entity.statusItems.size
            return
        }
        for (item in entity.statusItems) {
            val node = PartIri.part(subject, "status", item.type, item.level, item.message)
            // hasStatusItem and the item properties are minted under --ns-vocab, never bs:; each
            // item property is written only when present.
            mb.add(subject, vf.createIRI(ns, "hasStatusItem"), node)
            item.type?.let { mb.add(node, vf.createIRI(ns, "statusType"), vf.createLiteral(it)) }
            item.level?.let { mb.add(node, vf.createIRI(ns, "statusLevel"), vf.createLiteral(it)) }
            item.message?.let { mb.add(node, vf.createIRI(ns, "statusMessage"), vf.createLiteral(it)) }
        }
    }

    // Precedence: an IRI under predicates: in the type mapping, then --ns-vocab plus the field
    // name when that name is a mintable local name. Otherwise the field is recorded and null
    // returned. Example: costCenter with --ns-vocab set and no mapping gives <ns>costCenter.
    private fun metadataPredicateIri(field: String, opts: ConversionOptions): IRI? {
        opts.typeMapping.predicateIri(field)?.let { return vf.createIRI(it) }
        val ns = opts.nsVocab
        if (ns != null && isMintableLocalName(field)) return vf.createIRI(ns, field)
        unreachableMetadataFields.add(field)
        return null
    }

    /*
     * A YAML scalar carries its kind; the literal should too. Integers,
     * decimals, booleans and dates are typed; everything else stays plain.
     */
    private fun literalOf(value: Any): Literal = when (value) {
        is Boolean -> vf.createLiteral(value)
        is Int -> vf.createLiteral(java.math.BigInteger.valueOf(value.toLong()))
        is Long -> vf.createLiteral(java.math.BigInteger.valueOf(value))
        is java.math.BigInteger -> vf.createLiteral(value)
        is java.math.BigDecimal -> vf.createLiteral(value)
        is Double -> vf.createLiteral(value)
        is Float -> vf.createLiteral(value.toDouble())
        is java.util.Date -> vf.createLiteral(value.toInstant().toString(), XSD.DATETIME)
        else -> vf.createLiteral(value.toString())
    }

    /*
     * The end a declared relation field's value names: an IRI when it
     * resolves to one through the type mapping's namespaces, otherwise an
     * entity reference defaulting to the declared kind and the entity's
     * namespace, or null when it is neither.
     */
    private fun specTarget(
        raw: String,
        defaultKind: String,
        defaultNamespace: String,
        opts: ConversionOptions
    ): RelationEndpoint? = when (
        val resolved = ValueResolver.resolve(
            ExtensionValue.of(raw) { prefix -> opts.typeMapping.namespaces[prefix] },
            null,
            "--ns-global-id"
        )
    ) {
        is Resolution.AsIri -> RelationEndpoint.External(resolved.iri)
        is Resolution.Unresolvable ->
            BackstageEntityRef.parse(raw, defaultKind, defaultNamespace)?.let(RelationEndpoint::Entity)
    }

    // Precedence: the built-in bs: predicate for the twelve Backstage relation types, then the
    // type mapping, then --ns-vocab plus the type when mintable. The built-in table comes first,
    // so a mapping cannot replace a bs: predicate.
    private fun directPredicateIri(
        type: String,
        opts: ConversionOptions,
        reportWhenMissing: Boolean
    ): IRI? {
        REL_TYPE_TO_PREDICATE[type]?.let { return vf.createIRI(BS_NS, it) }
        opts.typeMapping.predicateIri(type)?.let { return vf.createIRI(it) }
        val ns = opts.nsVocab
        // Example: a custom type deployedTo with --ns-vocab set and no mapping gives
        // <ns>deployedTo; a type with a dot gets nothing.
        if (ns != null && isMintableLocalName(type)) return vf.createIRI(ns, type)
        if (reportWhenMissing) {
            // Listed rather than warned, so the advice for all of them can be
            // given once, after the whole file has been read.
            unreachableSpecFields.add(type)
        }
        return null
    }

    /*
     * The core relationship used when no Backstage class applies to the edge:
     * dependsOn and usesResource become arch:DependsOn, every other relation
     * type an arch:Association.
     */
    private data class CoreRelationship(val type: IRI, val qualified: IRI, val direct: IRI)

    // The three IRIs become, in order, the node's class, the source's qualified predicate and the
    // predicate of the direct triple.
    private fun coreRelationship(type: String, vocab: LinkedArchiVocab): CoreRelationship =
        if (type == "dependsOn" || type == "usesResource")
            CoreRelationship(vocab.dependsOnType, vocab.qualifiedDependsOn, vocab.dependsOn)
        else
            CoreRelationship(vocab.association, vocab.qualifiedAssociation, vocab.associatedWith)

    // Precedence: the type mapping's class for the lowercased kind, the built-in bs: class for the
    // exact kind, a class minted as --ns-vocab plus the kind, then null. Example: Component with
    // no mapping gives bs:Component, but component in lower case misses the case-sensitive
    // built-in table and needs a mapping or --ns-vocab.
    private fun classIriOf(kind: String, opts: ConversionOptions): IRI? {
        // The type mapping's 'elements:' is keyed on the lowercased kind.
        opts.typeMapping.elementClassIriOrNull(kind.lowercase())?.let { return vf.createIRI(it) }
        KIND_TO_CLASS[kind]?.let { return vf.createIRI(it) }
        val ns = opts.nsVocab
        if (ns != null && isMintableLocalName(kind)) return vf.createIRI(ns, kind)
        // There is no bs: class for a house kind and the converter will not
        // invent one there, so the entity is emitted as a plain arch:Element
        // and the kind is remembered for the report.
        unclassifiedKinds.add(kind)
        return null
    }

    /*
     * Whether an end is an element of this model whose class lies outside
     * the bs: namespace (or that has no class at all).
     */
    private fun outsideBackstage(iri: IRI, classIriByElement: Map<IRI, IRI?>): Boolean =
        classIriByElement.containsKey(iri) &&
            classIriByElement[iri]?.namespace != BS_NS

    /**
     * Links [subject] through bs:[predicate] to the individual for [token].
     * A value the ontology names is its bs: individual; any other value is
     * minted as a SKOS-notated individual under --ns-vocab. Without a
     * namespace to mint into nothing is written, the value is remembered for
     * the report, and null is returned.
     */
    private fun wellKnown(
        mb: ModelBuilder,
        subject: IRI,
        predicate: String,
        token: String,
        resolved: Pair<String, String?>,
        opts: ConversionOptions
    ): IRI? {
        // local names the individual. term, when present, is the bs: class a minted individual is
        // typed with. A value the ontology names comes with a null term and links straight to
        // bs:<local>. Any other value is minted as <ns-vocab><local>, typed bs:<term>, with the
        // trimmed value as skos:notation.
        val (local, term) = resolved
        val individual = if (term == null) {
            vf.createIRI(BS_NS, local)
        } else {
            // Both a namespace and a mintable local name are needed. If either is missing, the
            // entry <term> '<value>' is listed and nothing is written, not even the subject's
            // link.
            val ns = opts.nsVocab?.takeIf { isMintableLocalName(local) } ?: run {
                unnamedTokens.add("$term '${token.trim()}'")
                return null
            }
            // Type and notation are written again each time the value recurs; the identical
            // statements collapse in the built model.
            vf.createIRI(ns, local).also {
                mb.add(it, RDF.TYPE, vf.createIRI(BS_NS, term))
                mb.add(it, SKOS.NOTATION, vf.createLiteral(token.trim()))
            }
        }
        // Written through mb.add, so the link lands in the graph the caller selected last.
        mb.add(subject, vf.createIRI(BS_NS, predicate), individual)
        return individual
    }

    /*
     * Relationships written with the core's types because an end has no
     * Backstage class, reported once with the kinds found at those ends.
     */
    private fun reportAcrossLanguages(opts: ConversionOptions) {
        // The total sums the per-type counts: dependsOn (2) and memberOf (1) give 3.
        if (acrossLanguages.isEmpty()) return
        val total = acrossLanguages.values.sum()
        val byType = acrossLanguages.entries
            .joinToString(", ") { "${it.key} (${it.value})" }
        val message = buildString {
            append(opts.inputFile.name).append(": ").append(total)
            append(" relationship(s) have an end with no Backstage class: ").append(byType).append(". ")
            append("The bs: relationship classes relate the kinds the ontology publishes, ")
            append("and their shapes say so, so these were written as the core's ")
            append("arch:DependsOn (dependsOn) or arch:Association (any other relation). ")
            // Kinds are sorted; relation types keep the order in which they were first met.
            append("The kinds at those ends: ").append(kindsOutsideBackstage.sorted().joinToString(", ")).append(". ")
            append("Give such a kind a bs: class under 'elements:' in --type-mapping ")
            append("if it is one, or name a class under 'relationships:' for the ")
            append("relation type, which then decides for every relationship of that type.")
        }
        log.warn(message)
        report(message)
    }

    /*
     * The metadata Backstage leaves open, reported once. Each cause asks
     * something different of the user, so they are not merged into one
     * message.
     */
    private fun reportMetadataGaps(opts: ConversionOptions) {
        // Each non-empty set yields one message, logged and reported, in the fixed order below.
        val file = opts.inputFile.name

        if (unreachableLabels.isNotEmpty()) {
            val list = unreachableLabels.sorted().joinToString(", ")
            val message = "$file: ${unreachableLabels.size} metadata label(s) " +
                "reached no predicate: $list. A label key becomes a predicate the " +
                "same way an annotation key does — declare its prefix under " +
                "'namespaces:' in --type-mapping for a key like " +
                "'deployments.example.net/register-srv', or pass --ns-vocab <your " +
                "namespace> for a bare key. The ontology's bs:label is an abstract " +
                "super-property and is not emitted."
            log.warn(message)
            report(message)
        }

        if (undeclaredMetadataFields.isNotEmpty()) {
            val list = undeclaredMetadataFields.sorted().joinToString(", ")
            val message = "$file: ${undeclaredMetadataFields.size} metadata " +
                "field(s) reached no predicate and were not read: $list. " +
                "Backstage leaves the metadata object open for extension but " +
                "publishes no term for a house key, so each is read once declared " +
                "under 'metadata-literals:' in --type-mapping, with a predicate " +
                "under 'predicates:' or a namespace via --ns-vocab. A key/value " +
                "classifier usually belongs in metadata.labels instead, which " +
                "needs no declaration."
            log.warn(message)
            report(message)
        }

        if (unusableMetadataFields.isNotEmpty()) {
            val list = unusableMetadataFields.sorted().joinToString(", ")
            val message = "$file: ${unusableMetadataFields.size} declared " +
                "metadata field(s) held no readable value — an empty value, " +
                "or a nested mapping: $list. Write a scalar or a list of " +
                "scalars."
            log.warn(message)
            report(message)
        }

        if (unreachableMetadataFields.isNotEmpty()) {
            val list = unreachableMetadataFields.sorted().joinToString(", ")
            val message = "$file: ${unreachableMetadataFields.size} declared " +
                "metadata field(s) reached no predicate, so nothing was written " +
                "for them: $list. Give each an IRI under 'predicates:' in " +
                "--type-mapping, or pass --ns-vocab <your namespace>."
            log.warn(message)
            report(message)
        }

        if (statusWithoutNamespace > 0) {
            val message = "$file: $statusWithoutNamespace status item(s) were " +
                "not emitted. The published ontology has no term for 'status', " +
                "so this converter has nothing to map them onto and will not " +
                "invent one in bs:. Pass --ns-vocab <your namespace> to publish " +
                "them as hasStatusItem / statusType / statusLevel / statusMessage " +
                "under a namespace you own."
            log.warn(message)
            report(message)
        }

        if (unclassifiedKinds.isNotEmpty()) {
            val list = unclassifiedKinds.sorted().joinToString(", ")
            val message = "$file: ${unclassifiedKinds.size} entity kind(s) " +
                "carry no notation class: $list. The ontology publishes a class " +
                "for each kind Backstage documents — Component, System, API, " +
                "Resource, Domain, Group, User, Template and Location — and none " +
                "for a house kind. Nothing is invented in bs: for them. These " +
                "entities are still emitted as arch:Element with their labels, " +
                "identity and relations, a documented relation as one of the " +
                "core's types — to type them, name a class under 'elements:' in " +
                "--type-mapping (keyed on the lowercased kind) or pass " +
                "--ns-vocab <your namespace>."
            log.warn(message)
            report(message)
        }

        if (unnamedTokens.isNotEmpty()) {
            // Not sorted, unlike the other lists; each entry already names the class its value
            // belongs to.
            val list = unnamedTokens.joinToString(", ")
            val message = "$file: ${unnamedTokens.size} spec.type, lifecycle " +
                "or visibility value(s) are not ones the Backstage ontology " +
                "names: $list. Each of these vocabularies is open, so a value " +
                "of your own is legitimate, but it is your organisation's term " +
                "and nothing is invented in bs: for it, so it was left out. " +
                "Pass --ns-vocab <your namespace> to have an individual minted " +
                "for each there."
            log.warn(message)
            report(message)
        }
    }

    /*
     * A custom spec field with no declared predicate would otherwise vanish
     * without a word. Report once per class of cause, listing the affected
     * field names so the user knows exactly what to add.
     */
    private fun reportSpecFieldGaps(opts: ConversionOptions) {
        // Follows the same pattern as reportMetadataGaps: one logged and reported message per
        // non-empty set.
        val file = opts.inputFile.name

        if (undeclaredSpecFields.isNotEmpty()) {
            val list = undeclaredSpecFields.sorted().joinToString(", ")
            val message = "$file: ${undeclaredSpecFields.size} spec field(s) " +
                "reached no predicate and were not read: $list. This converter " +
                "reads the documented fields the ontology names terms for; " +
                "anything else — a field your organisation added, or a " +
                "Template's execution detail — has no published term, and " +
                "this converter does not invent one. To publish it, declare " +
                "the key in --type-mapping: 'spec-relations:' with the kind a " +
                "bare reference defaults to (e.g. 'deployedTo: Resource') if " +
                "its value names another entity, or 'spec-literals:' if its " +
                "value is a value, together with a predicate under " +
                "'predicates:' or a namespace via --ns-vocab."
            log.warn(message)
            report(message)
        }

        if (unusableSpecFields.isNotEmpty()) {
            val list = unusableSpecFields.sorted().joinToString(", ")
            val message = "$file: ${unusableSpecFields.size} declared custom " +
                "spec field(s) held no readable value — an empty value, or a " +
                "nested mapping: $list. Write a scalar or a list of scalars."
            log.warn(message)
            report(message)
        }

        if (ambiguousSpecFields.isNotEmpty()) {
            val list = ambiguousSpecFields.sorted().joinToString(", ")
            val message = "$file: ${ambiguousSpecFields.size} custom spec " +
                "field(s) are declared both under 'spec-relations:' and " +
                "'spec-literals:', so nothing was emitted for them: $list. A " +
                "field's value is either a reference or a literal — remove " +
                "whichever declaration is wrong."
            log.warn(message)
            report(message)
        }

        if (unreachableSpecFields.isNotEmpty()) {
            val list = unreachableSpecFields.sorted().joinToString(", ")
            val message = "$file: ${unreachableSpecFields.size} declared " +
                "custom spec field(s) reached no predicate, so nothing was " +
                "written for them: $list. Give each one an IRI under " +
                "'predicates:' in --type-mapping, or pass --ns-vocab <your " +
                "namespace> to mint them under a namespace you own."
            log.warn(message)
            report(message)
        }
    }

    // --- attribution ---
    //
    // Without partitioning everything lands in the one semantic graph; with
    // it, each input file's facts go to a graph named after its source.

    internal fun refOf(refByFile: MutableMap<File, SourceRef>, opts: ConversionOptions, file: File): SourceRef =
        refByFile.getOrPut(file.absoluteFile) { locateSource(file, opts) }

    // Names the graph after the path of the located source rather than after the local file.
    private fun graphFor(mint: IriMinting, opts: ConversionOptions, ref: SourceRef): IRI =
        mint.semanticGraphIri(ConversionProvenance.Nodes(opts.baseIri).sourcePath(ref))

    private fun semanticGraphOf(
        partitioned: Boolean,
        gSemantic: IRI,
        graphByFile: MutableMap<File, IRI>,
        opts: ConversionOptions,
        refByFile: MutableMap<File, SourceRef>,
        mint: IriMinting,
        file: File?
    ): IRI {
        // A null file, such as a relation derived from an entity with no source file, goes to
        // gSemantic even when partitioning is on.
        if (partitioned && file != null) {
            // Keyed by absolute file, so each file's source is located and its graph named once.
            // noteGraphIdentity still runs on every call, but it reports only when a new path
            // joins a graph.
            val graph = graphByFile.getOrPut(file.absoluteFile) {
                graphFor(mint, opts, refOf(refByFile, opts, file))
            }
            noteGraphIdentity(opts.modelId, graph, file)
            return graph
        }
        return gSemantic
    }

    companion object {
        /**
         * outsideBackstage compares class namespaces against exactly this string.
         */
        const val BS_NS = "https://meta.linked.archi/backstage/onto#"
    }
}

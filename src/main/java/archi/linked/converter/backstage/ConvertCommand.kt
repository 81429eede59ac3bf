/*
 * Turns Backstage catalog YAML into one merged RDF graph and writes that graph to every requested
 * output. Picocli fills the annotated fields, then run resolves which inputs take part, fixes a
 * model id for each, and parses and emits each input with its own ConversionOptions. All emitted
 * statements and namespaces go into a single LinkedHashModel. That model is checked by
 * ConversionVerifier and then written once per output spec. Warnings raised along the way go to
 * both the logger and stderr, except the emitter's, which go to stderr only.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.SourceMap
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.cli.ProvenanceOptions

import java.io.File

import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.slf4j.LoggerFactory

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Convert command: Backstage YAML → RDF (Backstage ontology).
 *
 * Uses the converter-core module for all shared infrastructure.
 * Only the conversion logic (parser + emitter) is Backstage-specific.
 */
@Command(
    name = "convert",
    mixinStandardHelpOptions = true,
    description = [
        "Convert Backstage catalog YAML to Linked.Archi RDF (Backstage ontology).",
        "",
        "Supports three input modes:",
        "  1. Explicit file list:    convert file1.yaml file2.yaml ...",
        "  2. Directory walk:         convert catalog/  (recursively finds all .yaml/.yml)",
        "  3. Index-driven:           convert *.yaml --diagrams-index index.yaml --diagrams-root ./",
        "",
        "The index-driven mode is recommended for multi-repo setups where catalog",
        "files are collected from multiple sources into a single directory."
    ]
)
/**
 * Picocli sets the fields below from the command line before it calls run, so run reads them as
 * already validated for arity and required flags.
 */
class ConvertCommand : Runnable {

    private val log = LoggerFactory.getLogger(ConvertCommand::class.java)

    @Parameters(
        description = ["Input Backstage catalog YAML file(s) or directory."],
        arity = "1..*"
    )
    /**
     * Holds at least one entry, because arity is 1..*. An entry may be a file or a directory.
     * Directories are walked here only when an index is given; otherwise they are handed whole to
     * the parser.
     */
    lateinit var inputs: List<File>

    @Option(
        names = ["-o", "--output"], required = true,
        description = [
            "Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times " +
                "to write several artifacts from one conversion. FORMAT is TRIG, TURTLE, JSONLD, " +
                "RDFXML, NTRIPLES or NQUADS, defaulting to the file extension or --format. " +
                "PROFILE is full, no-geometry, no-views or no-diagrams (default: full): full is " +
                "everything; no-geometry keeps the diagrams and what is on them but drops " +
                "coordinates and styling; no-views says which diagrams exist without their " +
                "contents; no-diagrams is the architecture alone. Example: -o out/m.trig " +
                "-o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"
        ]
    )
    /**
     * Raw path[:FORMAT[:PROFILE]] strings. They are parsed once, before any input is read, and
     * every resulting spec receives the same merged graph.
     */
    lateinit var outputs: List<String>

    @Option(
        names = ["--format"],
        description = [
            "Default output format for any --output that does not name one: TRIG | TURTLE | " +
                "JSONLD | RDFXML | NTRIPLES | NQUADS. Optional — the file extension is used " +
                "when neither is given."
        ]
    )
    /**
     * Null means each output without a named format falls back to its file extension.
     */
    var format: String? = null

    @Option(
        names = ["--base-iri"], required = true,
        description = ["Base IRI for minting resource IRIs."]
    )
    lateinit var baseIri: String

    @Option(
        names = ["--require-id"],
        description = ["Fail instead of deriving a model id from the input filename."],
        defaultValue = "false"
    )
    /**
     * Passed on to DeclaredIdentity.modelId for every input, together with that input's candidate
     * id.
     */
    var requireId: Boolean = false

    @Option(
        names = ["--model-id"],
        description = ["Model identifier. Derived from filename if omitted."]
    )
    /**
     * Checked by ModelIdOption.resolve against the number of active inputs and the indexed flag.
     * An index entry's own modelId still takes precedence for the file it describes.
     */
    var modelId: String? = null

    @Option(
        names = ["--type-mapping"],
        description = ["Optional YAML type-mapping override."]
    )
    var typeMappingFile: File? = null

    @Option(
        names = ["--diagrams-index"],
        description = [
            "YAML index file mapping catalog filenames to model IDs and publish status.",
            "When provided, only indexed files are processed — every lifecycle state,",
            "unless --exclude-states says otherwise."
        ]
    )
    var diagramsIndex: File? = null

    @Option(
        names = ["--diagrams-root"],
        description = ["Root directory for resolving relative file paths in the diagrams index."]
    )
    var diagramsRoot: File? = null

    @Option(
        names = ["--exclude-states"],
        description = [
            "Leave index entries in these lifecycle states out of the run. Every state is " +
                "processed by default, so this is the only option that withholds one, and it " +
                "cannot name all of them. Accepted: draft, in-review, publish, deprecated, archived."
        ],
        split = ","
    )
    /**
     * Turned into a lifecycle selection with LifecycleState.selection and applied only through the
     * diagrams index.
     */
    var excludeStates: List<String> = emptyList()

    // Deprecated and ignored: every state is processed by default.
    @Deprecated("Every state is processed by default, so there is nothing left to include.")
    @Option(
        names = ["--include-states"], hidden = true, split = ",",
        description = ["Deprecated and ignored: every state is processed by default."]
    )
    /**
     * Read only to decide whether to print a redundancy notice. It never changes which inputs are
     * processed.
     */
    var includeStates: List<String> = emptyList()

    @Deprecated("Every state is processed by default, so there is nothing left to include.")
    @Option(names = ["--include-drafts"], hidden = true,
        description = ["Deprecated and ignored: drafts are processed by default."],
        defaultValue = "false")
    /**
     * Like includeStates, this only feeds LifecycleState.redundantSelectionNotice.
     */
    var includeDrafts: Boolean = false

    @Option(
        names = ["--emit-direct-rel-triples"],
        description = ["Emit {src} bs:ownedBy {tgt} shortcut triples (default). --no-emit-direct-rel-triples leaves them out."],
        defaultValue = "true",
        negatable = true,
        fallbackValue = "true"
    )
    /**
     * Copied unchanged into the ConversionOptions of every input.
     */
    var emitDirectRelTriples: Boolean = true

    @Option(
        names = ["--emit-extension-data"],
        description = [
            "Map the diagram index's 'elements:', 'links:' and 'data:' entries onto " +
                "the entities, the view and the model they annotate. A catalog file " +
                "has no extension point of its own, so the index is the only route here."
        ],
        defaultValue = "false"
    )
    var emitExtensionData: Boolean = false

    @Option(
        names = ["--ns-global-id"],
        description = [
            "Base IRI for link targets written without a prefix, so a bare id resolves " +
                "into the cross-model graph. Requires --emit-extension-data."
        ]
    )
    /**
     * Normalised with a namespace terminator before use. When emitExtensionData is false, run
     * warns and the value has no effect.
     */
    var nsGlobalId: String? = null

    @Option(
        names = ["--ns-vocab"],
        description = [
            "Base IRI for metadata.annotations keys the published Backstage ontology " +
                "has no term for. Backstage states that the annotation vocabulary is " +
                "open-ended, so a catalog carries house keys no ontology will declare; " +
                "without a namespace someone owns, they reach the graph as nothing.",
            "A prefixed key such as 'gitlab.com/project-slug' also needs its prefix " +
                "declared under 'namespaces:' in --type-mapping: minting only the tail " +
                "would put every vendor's 'project-slug' on one predicate.",
            "Also where a spec.type, spec.lifecycle or API visibility value the " +
                "ontology does not name is minted, typed with its vocabulary's class " +
                "(bs:ResourceType, …). Without it such a value is left out and reported."
        ]
    )
    /**
     * Also normalised with ensureNamespaceTerminator, so a value given without a trailing
     * separator still yields a usable namespace.
     */
    var nsVocab: String? = null

    @Option(names = ["--emit-skos-labels"], defaultValue = "true",
        negatable = true, fallbackValue = "true")
    /**
     * Negatable, so --no-emit-skos-labels turns it off. The value is passed per input together
     * with labelLanguage.
     */
    var emitSkosLabels: Boolean = true

    @Option(
        names = ["--label-language"],
        description = ["BCP-47 language tag for skos:prefLabel literals (default: \${DEFAULT-VALUE})."],
        defaultValue = "en"
    )
    var labelLanguage: String = "en"

    @Option(
        names = ["--emit-identifiers", "--emit-skos-notation"],
        description = [
            "Write the identifier a source gives a thing as dcterms:identifier, and " +
                "the name composed for a thing it gives none as skos:notation. " +
                "--emit-skos-notation, this option's name up to 1.3.0, is still accepted."
        ],
        defaultValue = "true",
        negatable = true,
        fallbackValue = "true"
    )
    var emitIdentifiers: Boolean = true

    @Option(
        names = ["--source-map"],
        description = [
            "Where each input file came from, written by 'backstage-pull pull'. " +
                "Use it whenever the descriptors were fetched from other repositories: " +
                "--git-provenance describes the repository doing the converting, which " +
                "for a pulled catalog is not where any descriptor came from, so the " +
                "paths and forge URLs it records name files this repository has never held.",
            "An entry wins over --git-provenance for the file it names. A file the map " +
                "does not mention falls back to it, with a warning."
        ]
    )
    /**
     * Loaded once in run and shared by every input's ConversionOptions.
     */
    var sourceMapFile: File? = null

    @Mixin
    var provenanceOptions = ProvenanceOptions()

    /**
     * The steps run in a fixed order. Options are validated first, then the input set and model
     * ids are resolved before any parsing, so a missing input aborts the run before anything is
     * written. Conversion into the merged model comes next, then verification, then writing.
     */
    override fun run() {
        val parser = BackstageParser()
        // Warnings raised during emission are printed to stderr only and do not pass through the
        // logger.
        val emitter = LinkedArchiEmitter {
            System.err.println("[WARN] $it")
        }
        // Purely advisory: the run continues and nsGlobalId is still copied into the options.
        if (!emitExtensionData && nsGlobalId != null) {
            val msg =
                "--ns-global-id is ignored without --emit-extension-data: nothing else reads it."
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }
        // With no --type-mapping file this yields an empty mapping, so the null case needs no
        // branch here.
        val typeMapping = TypeMapping.loadOrEmpty(typeMappingFile)
        val outputSpecs = OutputSpec.fromOptions(outputs, format) { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }
        // A set-backed model, so a statement emitted by several inputs is stored once.
        val merged = LinkedHashModel()

        LifecycleState.redundantSelectionNotice(includeStates, includeDrafts)?.let { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // ── Resolve the file set ──────────────────────────────────────────
        // With an index, only the inputs it selects go through, and directories
        // are walked for .yaml/.yml files. Without an index, everything given
        // is processed.

        val selection = DiagramsIndex.select(
            diagramsIndex, diagramsRoot, LifecycleState.selection(excludeStates))

        // Example: inputs catalog/ holding a.yaml, sub/b.yml and c.json, with an index that lists
        // only a.yaml. The walk finds a.yaml and b.yml, and the index keeps only a.yaml. Without
        // an index, catalog/ itself stays in the list.
        val activeInputs: List<File> = if (selection.isIndexed) {
            inputs.flatMap { input ->
                if (input.isDirectory) {
                    // The walk recurses into subdirectories. The extension test is case-sensitive,
                    // so a file named X.YAML is skipped.
                    input.walkTopDown()
                        .filter { it.isFile && (it.extension == "yaml" || it.extension == "yml") }
                        .filter { selection.includes(it) }
                        .toList()
                } else if (selection.includes(input)) {
                    // A plain file named on the command line still has to be selected by the index
                    // to be kept.
                    listOf(input)
                } else {
                    emptyList()
                }
            }
        } else {
            // No filtering at all: every given path, directory or not, is converted.
            inputs
        }

        // Resolved after filtering, so the count reflects the inputs that will actually be
        // converted.
        val explicitId = ModelIdOption.resolve(modelId, activeInputs.size, selection.isIndexed) { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // Provenance is resolved once, from the first active input, and reused for all inputs. It
        // is null when no input is active.
        val runProvenance = activeInputs.firstOrNull()?.let {
            provenanceOptions.resolve(it, "backstage2linkedarchi", diagramsIndex = diagramsIndex)
        }

        // Loaded even when sourceMapFile is null, so every input receives a map object.
        val sourceMap = SourceMap.load(sourceMapFile)
        // A map that names nothing is treated as a likely stale pull rather than as an error, so
        // conversion carries on.
        if (sourceMapFile != null && sourceMap.isEmpty()) {
            val msg = "${sourceMapFile!!.name} describes no sources, so every input falls back " +
                "to this repository's git for its provenance. Re-run the pull that writes it."
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // Every id is settled before conversion starts, which is what lets inputsPerModel count
        // shared ids. A missing path makes require throw here, before any output is written.
        val modelIdOf = activeInputs.associateWith { input ->
            require(input.exists()) { "Input not found: ${input.absolutePath}" }
            DeclaredIdentity.modelId(
                selection.metadataFor(input)?.modelId ?: explicitId, input, requireId)
        }
        // Several inputs may share one model id; the emitter needs to know.
        val inputsPerModel = modelIdOf.values.groupingBy { it }.eachCount()

        // ── Convert ────────────────────────────────────────────────────────
        for (input in activeInputs) {
            // Null when no index entry describes this input.
            val meta = selection.metadataFor(input)
            // Never fails, because modelIdOf has a key for every active input.
            val mid = modelIdOf.getValue(input)
            // Only reachable for a directory when no index is given, because the indexed branch
            // has already expanded directories into files.
            val model = if (input.isDirectory) parser.parseDirectory(input, mid) else parser.parse(input, mid)
            // Example for severalInputs: if a.yaml and b.yaml both resolve to shop and c.yaml to
            // crm, the counts are shop=2 and crm=1. The flag is then true for a and b and false
            // for c.
            val opts = ConversionOptions(
                input,
                baseIri,
                mid,
                typeMapping = typeMapping,
                emitDirectRelTriples = emitDirectRelTriples,
                emitSkosLabels = emitSkosLabels,
                emitIdentifiers = emitIdentifiers,
                labelLanguage = labelLanguage,
                metadata = meta,
                emitExtensionData = emitExtensionData,
                nsGlobalId = nsGlobalId?.let { UriUtil.ensureNamespaceTerminator(it) },
                nsVocab = nsVocab?.let { UriUtil.ensureNamespaceTerminator(it) },
                runProvenance = runProvenance,
                sourceMap = sourceMap,
                severalInputs = (inputsPerModel[mid] ?: 1) > 1
            )
            // Each input yields its own graph, which is then folded into merged.
            val rdf = emitter.emit(model, opts)
            // Namespaces are copied separately because addAll carries only statements.
            rdf.namespaces.forEach { merged.setNamespace(it) }
            merged.addAll(rdf)
            log.info("Converted: {} ({} entities, {} relationships)",
                input.name, model.entities.size, model.relationships.size)
        }

        // Checked after the loop, and the run does not stop here: the (empty) merged model is
        // still verified and written.
        if (activeInputs.isEmpty() && selection.isIndexed) {
            val msg =
                "No input file matched the diagram index. Check --diagrams-root and the file: paths."
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // Runs over the whole merged model, not per input. The input names are joined into one
        // string for its messages.
        ConversionVerifier.reportOwnContract(
            merged, activeInputs.joinToString(", ") { it.name }) { msg ->
            log.warn(msg)
            System.err.println("[WARN] $msg")
        }

        // ── Write outputs ─────────────────────────────────────────────────
        RdfIo.writeAll(merged, outputSpecs) { spec, triples ->
            log.info("Done. {} triples → {}", triples, spec.file.absolutePath)
            // The profile id is appended only for a filtering profile. A full export therefore
            // prints no bracketed suffix.
            System.err.println(
                "Converted OK — $triples triples (${activeInputs.size} file(s)) → ${spec.file.absolutePath}" +
                    if (spec.profile.isFiltering) " [${spec.profile.id}]" else ""
            )
        }
    }
}

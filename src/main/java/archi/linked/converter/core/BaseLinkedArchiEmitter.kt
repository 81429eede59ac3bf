/*
 * What every converter's emitter writes the same way: namespaces, the model's identity, the
 * standard folders, labels, architecture states and the provenance of the run.
 */
package archi.linked.converter.core

import java.io.File

import archi.linked.converter.core.ConversionProvenance.SourceRef
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS

/** Base of the converters' emitters; [notationSlug] names the notation in minted IRIs. */
open class BaseLinkedArchiEmitter(protected val notationSlug: String) {

    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    private var modelId: String = ""

    /** The two folders every model has. */
    data class StandardFolders(val elements: IRI, val relationships: IRI)

    /** Starts one emit call for [modelId]. */
    protected fun resetState(modelId: String) {
        this.modelId = modelId
    }

    /** The core prefixes, and the type mapping's namespaces whose key is a valid prefix. */
    protected fun registerNamespaces(mb: ModelBuilder, coreOpts: ConversionOptions) {
        mb.setNamespace("arch", coreOpts.nsCore)
        mb.setNamespace("arch-vis", coreOpts.nsCoreVis)
        mb.setNamespace(RDF.NS)
        mb.setNamespace(SKOS.NS)
        mb.setNamespace(DCTERMS.NS)
        mb.setNamespace(PROV.NS)
        coreOpts.typeMapping.namespaces
            .filterKeys { PREFIX.matches(it) }
            .forEach { (prefix, namespace) -> mb.setNamespace(prefix, namespace) }
    }

    /** The model's id on the model node, and the model as a provenance entity. */
    protected fun emitModelIdentity(mb: ModelBuilder, mint: IriMinting, gModel: IRI, gProv: IRI) {
        mb.namedGraph(gModel).subject(mint.modelIri()).add(DCTERMS.IDENTIFIER, vf.createLiteral(modelId))
        mb.namedGraph(gProv).subject(mint.modelIri()).add(RDF.TYPE, PROV.ENTITY)
    }

    protected fun emitStandardFolders(
        mb: ModelBuilder,
        gModel: IRI,
        vocab: LinkedArchiVocab,
        mint: IriMinting,
        modelId: String
    ): StandardFolders {
        val modelIri = mint.modelIri()
        val folders = StandardFolders(
            vf.createIRI("$modelIri/folder/elements"),
            vf.createIRI("$modelIri/folder/relationships")
        )
        for ((folder, name) in listOf(folders.elements to "elements", folders.relationships to "relationships")) {
            mb.namedGraph(gModel).subject(modelIri).add(vocab.hasFolder, folder)
            mb.namedGraph(gModel).subject(folder)
                .add(RDF.TYPE, vocab.folder)
                .add(SKOS.PREF_LABEL, vf.createLiteral(name.replaceFirstChar { it.uppercase() }))
                .add(SKOS.NOTATION, vf.createLiteral("$modelId/$name"))
        }
        return folders
    }

    protected fun emitFolderMember(mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, folder: IRI, member: IRI) {
        mb.namedGraph(gModel).subject(folder).add(vocab.folderMember, member)
    }

    /** A literal in [lang], or a plain one when [lang] is blank. */
    protected fun labelLiteral(text: String, lang: String): Literal =
        if (lang.isBlank()) vf.createLiteral(text) else vf.createLiteral(text, lang)

    /** Each state that is not null, on the model. */
    protected fun emitArchitectureState(
        mb: ModelBuilder,
        graph: IRI,
        vocab: LinkedArchiVocab,
        modelIri: IRI,
        state: String? = null,
        modelState: String? = null
    ) {
        state?.let { mb.namedGraph(graph).subject(modelIri).add(vocab.architectureState, vf.createLiteral(it)) }
        modelState?.let { mb.namedGraph(graph).subject(modelIri).add(vocab.modelArchitectureState, vf.createLiteral(it)) }
    }

    /**
     * The run, the model it generated, and each graph in [semanticGraphs] and [indexModelGraphs]
     * as a bundle of the run, derived from its sources: the files concepts came from (or the
     * input) for the semantic graphs; the input, and the index when the model is indexed, for the
     * model graphs. With [succession], the model is replaced by that model.
     */
    protected fun emitProvenance(
        mb: ModelBuilder,
        gProv: IRI,
        baseIri: String,
        modelIri: IRI,
        vocab: LinkedArchiVocab,
        inputFile: File,
        metadata: ModelMetadata?,
        refOf: (File) -> SourceRef,
        conceptOriginFiles: List<File>,
        succession: IRI? = null,
        runProvenance: ConversionProvenance.Run? = null,
        semanticGraphs: List<IRI> = emptyList(),
        indexModelGraphs: List<IRI> = emptyList()
    ) {
        val run = runProvenance ?: ConversionProvenance.Run("${notationSlug}2linkedarchi")
        val bundles = LinkedHashMap<IRI, ConversionProvenance.Content>()
        val semanticSources = conceptOriginFiles.ifEmpty { listOf(inputFile) }.map(refOf)
        semanticGraphs.forEach { bundles[it] = ConversionProvenance.Content.Lifted(semanticSources) }
        val modelSources = listOf(refOf(inputFile)) + listOfNotNull(run.index?.takeIf { metadata != null })
        indexModelGraphs.forEach { bundles[it] = ConversionProvenance.Content.Lifted(modelSources) }
        for (st in ConversionProvenance.emitBundles(gProv, baseIri, bundles, run)) {
            mb.namedGraph(gProv).subject(st.subject).add(st.predicate, st.`object`)
        }
        val runIri = ConversionProvenance.Nodes(baseIri).run(run)
        mb.namedGraph(gProv).subject(modelIri).add(PROV.WAS_GENERATED_BY, runIri)
        succession?.let { mb.namedGraph(gProv).subject(modelIri).add(DCTERMS.IS_REPLACED_BY, it) }
    }

    private companion object {
        val PREFIX = Regex("[A-Za-z][A-Za-z0-9_-]*")
    }
}

/*
 * The validate subcommand that every converter shares: reads RDF files, loads the published
 * ontologies beside them and checks them against SHACL shapes. The converter supplies its assets
 * and aliases by overriding the abstract members.
 */
package archi.linked.converter.core.cli

import java.io.File
import java.util.concurrent.Callable

import archi.linked.converter.core.validation.PublishedAssets
import org.eclipse.rdf4j.common.exception.ValidationException
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/** Returns 0 when the data conforms, 1 when it does not. */
abstract class BaseValidateCommand : Callable<Int> {
    /**
     * Prefixes, in brackets, the summary line that call prints for both a conforming and a
     * non-conforming run.
     */
    abstract val converterId: String

    /**
     * Supplies the tokens when --shapes expands to nothing, and its names are listed in the error
     * for a token that is neither an asset nor a file.
     */
    abstract fun defaultShapeAssets(): List<PublishedAssets>

    /**
     * Merged into the data model on every run, whatever --shapes and --only say, so the shapes are
     * checked against the data and these ontologies together.
     */
    abstract fun defaultOntologyAssets(): List<PublishedAssets>

    /** The shape tokens with the converter's aliases (such as `all`) expanded. */
    abstract fun expandShapeAliases(tokens: List<String>): List<String>

    /** `--only` alias → shape IRIs. */
    abstract fun shapeAliases(): Map<String, List<String>>

    /**
     * The arity makes at least one file required; each goes through parse, so its extension picks
     * the format and a missing file fails there.
     */
    @Parameters(arity = "1..*", description = ["RDF file(s) to validate; the format follows the extension."])
    lateinit var files: List<File>

    /**
     * Each token is passed through expandShapeAliases first, and an empty result falls back to
     * defaultShapeAssets.
     */
    @Option(
        names = ["--shapes"], split = ",",
        description = ["Shapes: a published asset's name, all, or a path to a shapes file (default: the converter's published shapes)."]
    )
    var shapes: List<String> = emptyList()

    /**
     * Turned into IRIs by selectedShapes; left empty, no shape is restricted.
     */
    @Option(
        names = ["--only"], split = ",",
        description = ["Check only these shapes: an alias or a shape IRI."]
    )
    var only: List<String> = emptyList()

    /**
     * Builds one shape model from the tokens, strips targets from unselected shapes, merges every
     * data file and the default ontologies, then runs the SHACL check. A token is tried as a
     * published asset name before it is tried as a path, so a file named like an asset is never
     * read.
     */
    override fun call(): Int {
        // When no --shapes are given, the default asset names become the tokens, and they are also
        // what the success message lists.
        val tokens = expandShapeAliases(shapes).ifEmpty { defaultShapeAssets().map { it.name } }
        val shapeModel = LinkedHashModel()
        for (token in tokens) {
            val asset = PublishedAssets.byName(token)
            shapeModel.addAll(
                when {
                    asset != null -> asset.load()
                    File(token).isFile -> parse(File(token))
                    else -> throw IllegalArgumentException(
                        "--shapes '$token' is neither a published asset " +
                            "(${(defaultShapeAssets().map { it.name } + "all").joinToString(", ")}) nor a file.")
                }
            )
        }
        // Runs only after every token is loaded, because restrictTo checks the --only IRIs against
        // the targets of the complete shape model.
        restrictTo(shapeModel, selectedShapes())

        val vf = SimpleValueFactory.getInstance()
        // The shapes see the data of every named graph as one graph, beside the ontologies.
        val data = LinkedHashModel()
        // Each statement is rebuilt without its context, so a TriG file's named graphs are checked
        // as one default graph, and identical triples from different files collapse into one.
        files.forEach { file -> parse(file).forEach { data.add(vf.createStatement(it.subject, it.predicate, it.`object`)) } }
        defaultOntologyAssets().forEach { data.addAll(it.load()) }

        // A null report means the commit passed validation.
        val report = check(shapeModel, data)
        val names = files.joinToString(", ") { it.name }
        if (report == null) {
            println("[$converterId] $names conforms to ${tokens.joinToString(", ")}.")
            return 0
        }
        // Each sh:result object of the report is printed as one violation; objects that are not
        // resources are skipped.
        val results = report.filter(null, SHACL.RESULT, null).objects().filterIsInstance<Resource>()
        for (result in results) {
            // A missing value prints as "-", and when several values are present only the first
            // one is used.
            fun value(p: IRI) = report.filter(result, p, null).objects().firstOrNull()?.stringValue() ?: "-"
            println("[VIOLATION] focus node: ${value(SHACL.FOCUS_NODE)}")
            println("  path:    ${value(SHACL.RESULT_PATH)}")
            println("  shape:   ${value(SHACL.SOURCE_SHAPE)}")
            // When a result has no message, the constraint component IRI is printed in its place.
            println("  message: ${value(SHACL.RESULT_MESSAGE).takeIf { it != "-" } ?: value(SHACL.SOURCE_CONSTRAINT_COMPONENT)}")
        }
        println("[$converterId] $names does not conform: ${results.size} result(s).")
        return 1
    }

    // Null means every shape; an unknown alias, or a shape IRI the shapes do not hold, is an error.
    private fun selectedShapes(): Set<String>? {
        // Without --only this returns null, and restrictTo then leaves every shape active.
        if (only.isEmpty()) return null
        val aliases = shapeAliases()
        return only.flatMap { token ->
            aliases[token] ?: if (':' in token) listOf(token) else throw IllegalArgumentException(
                "--only '$token' is no shape alias (${aliases.keys.joinToString(", ")}) and no shape IRI.")
        }.toSet()
    }

    // Shapes that are not selected lose their targets, so they check nothing.
    private fun restrictTo(shapeModel: Model, selected: Set<String>?) {
        if (selected == null) return
        val targets = listOf(SHACL.TARGET_CLASS, SHACL.TARGET_NODE, SHACL.TARGET_SUBJECTS_OF, SHACL.TARGET_OBJECTS_OF)
        // Only shapes that have at least one target triple count, and a selected IRI missing from
        // this set is rejected before anything is removed.
        val targeted = targets.flatMap { shapeModel.filter(null, it, null).subjects() }.map { it.stringValue() }.toSet()
        selected.firstOrNull { it !in targeted }?.let {
            throw IllegalArgumentException("--only '$it' names no shape of the selected shapes.")
        }
        // Only the target triples are removed, so an unselected shape keeps its constraints but
        // gets no focus nodes. Each filtered view is copied to a list first, so the model is not
        // changed while it is being iterated.
        targets.forEach { p ->
            shapeModel.filter(null, p, null).filter { it.subject.stringValue() !in selected }.toList()
                .forEach { shapeModel.remove(it) }
        }
    }

    // The validation report, or null when the data conforms.
    private fun check(shapeModel: Model, data: Model): Model? {
        // A fresh in-memory SHACL repository is used for each call, and it is shut down in finally
        // however the method exits.
        val repository = SailRepository(ShaclSail(MemoryStore()))
        try {
            repository.connection.use { conn ->
                conn.begin()
                // The shapes go into RDF4J's shape graph and are committed in their own
                // transaction, so the following data commit is validated against them.
                conn.add(shapeModel, RDF4J.SHACL_SHAPE_GRAPH)
                conn.commit()
                conn.begin()
                conn.add(data)
                try {
                    conn.commit()
                } catch (e: RepositoryException) {
                    // Only a commit failure caused by a ValidationException becomes a report; any
                    // other repository error propagates.
                    val cause = e.cause as? ValidationException ?: throw e
                    // The rollback ends the failed transaction before the connection is closed.
                    conn.rollback()
                    return cause.validationReportAsModel()
                }
            }
            return null
        } finally {
            repository.shutDown()
        }
    }

    private fun parse(file: File): Model {
        // The IllegalArgumentException raised here reaches CliRunner's execution handler, which
        // turns it into an [ERROR] line and exit code 2.
        require(file.isFile) { "File not found: ${file.path}" }
        // For trig and ttl the RDF-star variants are used, so quoted triples parse. Other
        // extensions go through Rio's registry, so for example "a.rdf" is read as RDF/XML.
        val format = when (file.extension.lowercase()) {
            "trig" -> RDFFormat.TRIGSTAR
            "ttl" -> RDFFormat.TURTLESTAR
            else -> Rio.getParserFormatForFileName(file.name).orElseThrow {
                IllegalArgumentException("${file.name}: the extension names no RDF format.")
            }
        }
        // The file's URI is the base for any relative IRIs inside it.
        return file.inputStream().buffered().use { Rio.parse(it, file.toURI().toString(), format) }
    }
}

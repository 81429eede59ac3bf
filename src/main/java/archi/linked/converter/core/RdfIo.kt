/*
 * Writes a model to each requested artifact, filtered by the artifact's profile.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.Rio

/** RDF output. */
object RdfIo {
    /** The diagram terms, which the profiles act on. */
    private const val NS_CORE_VIS = "https://meta.linked.archi/core-vis#"
    /**
     * Must match the whole local name of a core-vis type, e.g. "NodeView" or "Diagram", not
     * "ViewRef".
     */
    private val VIEW_CLASS = Regex(".*(View|Diagram)")
    /**
     * Case-insensitive and matched against the whole local name: "fillColour" and "x" match,
     * "xref" does not.
     */
    private val GEOMETRY = Regex("(?i)(x|y|width|height|bounds|.*bendpoint.*|.*points?|.*position|.*colou?r|.*font.*|.*style.*|.*geometry.*|.*alpha|.*opacity|line.*|.*size)")

    /** Writes [model] to every spec, creating parent folders, and reports each file's statement count. */
    fun writeAll(model: Model, specs: List<OutputSpec>, onWritten: (OutputSpec, Int) -> Unit) {
        for (spec in specs) {
            // Each spec gets its own filtered copy that keeps the model's namespaces, so one
            // profile never affects another artifact.
            val filtered = LinkedHashModel(model.namespaces, filter(model, spec.profile))
            // Taking the absolute file gives a bare file name a parent folder too.
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { Rio.write(filtered, it, spec.format) }
            // Formats without named graphs merge the same triple from several graphs. One triple
            // in two graphs counts 2 for TriG but 1 for N-Triples.
            val count = if (spec.format.supportsContexts()) filtered.size
                else filtered.map { Triple(it.subject, it.predicate, it.`object`) }.distinct().size
            onWritten(spec, count)
        }
    }

    private fun filter(model: Model, profile: OutputSpec.Profile): List<Statement> {
        // Every subject typed with a core-vis class.
        val visNodes = model.filter(null, RDF.TYPE, null)
            .filter { isVis(it.`object`) }.map { it.subject }.toSet()
        // The subset of those nodes whose type names a view or diagram.
        val views = model.filter(null, RDF.TYPE, null)
            .filter { isVis(it.`object`) && VIEW_CLASS.matches((it.`object` as IRI).localName) }
            .map { it.subject }.toSet()
        val isVisPredicate = { st: Statement -> st.predicate.namespace == NS_CORE_VIS }
        return when (profile) {
            OutputSpec.Profile.FULL -> model.toList()
            // Only core-vis predicates with a geometry-like local name are dropped; every node is
            // kept.
            OutputSpec.Profile.NO_GEOMETRY -> model.filterNot { isVisPredicate(it) && GEOMETRY.matches(it.predicate.localName) }
            // A view stays with what it says of itself; what it contains goes.
            OutputSpec.Profile.NO_VIEWS -> model.filter { st ->
                if (st.subject in views) !isVisPredicate(st) || st.predicate == RDF.TYPE
                else !isVisPredicate(st) && st.subject !in visNodes && st.`object` !in visNodes.minus(views)
            }
            // This also drops any statement whose object is a core-vis term, such as a type
            // pointing at a core-vis class.
            OutputSpec.Profile.NO_DIAGRAMS -> model.filter { st ->
                !isVisPredicate(st) && st.subject !in visNodes && st.`object` !in visNodes && !isVis(st.`object`)
            }
        }
    }

    /**
     * Literals and blank nodes never count as core-vis.
     */
    private fun isVis(value: Value): Boolean =
        value is IRI && value.namespace == NS_CORE_VIS
}

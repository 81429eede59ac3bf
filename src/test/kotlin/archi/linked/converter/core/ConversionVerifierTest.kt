/*
 * Calls ConversionVerifier.reportOwnContract on a hand-built model that breaks the converter's
 * output contract in four ways. It expects one warning per breach, each prefixed with the source
 * name, in a fixed order.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConversionVerifierTest {
    @Test
    fun `each breach of the converter's contract is one warning`() {
        val vf = SimpleValueFactory.getInstance()
        fun arch(local: String) = vf.createIRI("https://meta.linked.archi/core#$local")
        val g = vf.createIRI("https://example.org/g")
        val rel = vf.createIRI("https://example.org/rel")
        val element = vf.createIRI("https://example.org/e")
        // rel has two sources and no target. element has no arch:inModel, and its type statement
        // is added without a context, so it lies in no named graph.
        val model = LinkedHashModel().apply {
            add(rel, RDF.TYPE, arch("QualifiedRelationship"), g)
            add(rel, arch("source"), element, g)
            add(rel, arch("source"), vf.createIRI("https://example.org/other"), g)
            add(element, RDF.TYPE, arch("Element"))
        }
        val warnings = ArrayList<String>()
        ConversionVerifier.reportOwnContract(model, "a.yaml") { warnings.add(it) }
        // Relationship counts come first, then elements without a model, then the count of
        // statements outside named graphs.
        assertEquals(listOf(
            "a.yaml: $rel has 2 arch:source value(s); a qualified relationship has exactly one.",
            "a.yaml: $rel has 0 arch:target value(s); a qualified relationship has exactly one.",
            "a.yaml: element $element is in no model (no arch:inModel).",
            "a.yaml: 1 statement(s) are in no named graph."
        ), warnings)
    }
}

/*
 * Checks a merged conversion result against what the converter itself promises, before it is
 * written.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

/** The converter's own contract. */
object ConversionVerifier {
    private const val NS_CORE = "https://meta.linked.archi/core#"

    /**
     * Every qualified relationship has exactly one arch:source and one arch:target, every element
     * is arch:inModel a model, and every statement is in a named graph. Each breach is one warning
     * prefixed with [names].
     */
    fun reportOwnContract(model: Model, names: String, warn: (String) -> Unit) {
        val vf = SimpleValueFactory.getInstance()
        val ends = listOf(vf.createIRI(NS_CORE, "source"), vf.createIRI(NS_CORE, "target"))
        for (rel in model.filter(null, RDF.TYPE, vf.createIRI(NS_CORE, "QualifiedRelationship")).subjects()) {
            for (end in ends) {
                val count = model.filter(rel, end, null).objects().size
                if (count != 1) {
                    warn("$names: $rel has $count arch:${end.localName} value(s); a qualified relationship has exactly one.")
                }
            }
        }
        val inModel: IRI = vf.createIRI(NS_CORE, "inModel")
        for (element in model.filter(null, RDF.TYPE, vf.createIRI(NS_CORE, "Element")).subjects()) {
            if (model.filter(element, inModel, null).isEmpty()) {
                warn("$names: element $element is in no model (no arch:inModel).")
            }
        }
        val outsideGraphs = model.count { it.context == null }
        if (outsideGraphs > 0) {
            warn("$names: $outsideGraphs statement(s) are in no named graph.")
        }
    }
}

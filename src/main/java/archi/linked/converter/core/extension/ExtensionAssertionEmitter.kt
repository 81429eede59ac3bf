/*
 * Writes a diagrams index entry's extension assertions as triples.
 */
package archi.linked.converter.core.extension

import archi.linked.converter.core.ModelMetadata.Assertion

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

/**
 * Properties are prefixed names (through [prefixes]) or IRIs. A link value resolves like a
 * property, a bare id under [nsDefault]; one that does not resolve is reported and skipped. Any
 * other value is an IRI when it resolves to one and a literal otherwise.
 */
class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsDefault: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory
) {
    /** Each assertion on the entity its subject names; returns the number of triples written. */
    fun emit(assertions: List<Assertion>, graph: IRI, resolveSubject: (String) -> IRI?, mb: ModelBuilder): Int {
        var written = 0
        for ((name, about) in assertions.groupBy { it.subject.orEmpty() }) {
            val subject = resolveSubject(name)
            if (subject == null) {
                warn("'$name' names no single entity of this model, so its ${about.size} assertion(s) were not attached.")
                continue
            }
            written += emitAbout(about, graph, subject, mb)
        }
        return written
    }

    /** Every assertion on [subject]; returns the number of triples written. */
    fun emitAbout(assertions: List<Assertion>, graph: IRI, subject: IRI, mb: ModelBuilder): Int {
        var written = 0
        for (assertion in assertions) {
            val property = when (val p = ValueResolver.resolve(read(assertion.property), null, "a declared prefix")) {
                is Resolution.AsIri -> vf.createIRI(p.iri)
                is Resolution.Unresolvable -> {
                    warn("Property ${p.message}")
                    continue
                }
            }
            val value = valueOf(assertion) ?: continue
            mb.namedGraph(graph).subject(subject).add(property, value)
            written++
        }
        return written
    }

    private fun valueOf(assertion: Assertion): Value? {
        val value = read(assertion.value)
        if (assertion.isLink) {
            return when (val r = ValueResolver.resolve(value, nsDefault, "--ns-global-id")) {
                is Resolution.AsIri -> vf.createIRI(r.iri)
                is Resolution.Unresolvable -> {
                    warn("Link ${assertion.property}: ${r.message}")
                    null
                }
            }
        }
        return when (val r = ValueResolver.resolve(value, null, "")) {
            is Resolution.AsIri -> vf.createIRI(r.iri)
            is Resolution.Unresolvable -> vf.createLiteral(assertion.value)
        }
    }

    private fun read(raw: String): ExtensionValue = ExtensionValue.of(raw) { prefixes[it] }
}

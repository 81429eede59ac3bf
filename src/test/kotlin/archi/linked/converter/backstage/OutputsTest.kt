/*
 * Checks the output side of conversion. OutputSpec.fromOptions turns each -o value of the form
 * path[:FORMAT[:PROFILE]] into a file, an RDF format and a profile, and RdfIo.writeAll writes one
 * model to every spec. The first test goes through the CLI and reads both files back. The third
 * builds a small diagram model by hand and compares what each filtering profile keeps.
 */
package archi.linked.converter.backstage

import archi.linked.converter.backstage.Catalog.BASE
import archi.linked.converter.backstage.Catalog.iri
import archi.linked.converter.backstage.Catalog.read
import archi.linked.converter.backstage.Catalog.run
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo

import java.io.File

import org.eclipse.rdf4j.model.Triple
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.rio.RDFFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OutputsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `one conversion writes every output and the triple terms read back`() {
        val shop = Catalog.write(dir, "shop.yaml", Catalog.SHOP)
        val trig = File(dir, "a/m.trig")
        val ttl = File(dir, "b/m.ttl")
        // The second -o names its format explicitly after the path; the first takes its format
        // from the .trig extension.
        val (code, err) = run("convert", shop.path, "--base-iri", BASE, "-o", trig.path, "-o", "${ttl.path}:TURTLE")
        assertEquals(0, code, err)
        val quads = read(trig)
        // Read as Turtle-star because the output holds RDF triple terms.
        val triples = read(ttl, RDFFormat.TURTLESTAR)
        assertTrue("Converted OK — ${quads.size} triples (1 file(s)) → ${trig.absolutePath}" in err, err)
        // Turtle has no graphs, so every statement must land in the default graph with a null
        // context.
        assertTrue(triples.contexts().all { it == null } && triples.isNotEmpty())
        for (m in listOf(quads, triples)) {
            // rdf:reifies objects must read back as triple terms in both the quad output and the
            // triple output.
            val reified = m.filter(null, iri(RDF.NAMESPACE + "reifies"), null).objects()
            assertTrue(reified.isNotEmpty() && reified.all { it is Triple })
        }
    }

    @Test
    fun `output values name a path, a format and a profile`() {
        val warnings = ArrayList<String>()
        // An empty format field, as in '::no-geometry', falls back to the extension, and a missing
        // profile becomes full. The null argument is the default format; the second call sets it
        // to NTRIPLES, which then wins over the .trig extension.
        val specs = OutputSpec.fromOptions(
            listOf("out/m.jsonld::no-geometry", "out/m.data:NQUADS:no-views", "out/m.ttl"), null) {
            warnings.add(it)
        } + OutputSpec.fromOptions(listOf("out/m.trig"), "NTRIPLES") { warnings.add(it) }
        assertEquals(listOf(RDFFormat.JSONLD, RDFFormat.NQUADS, RDFFormat.TURTLESTAR, RDFFormat.NTRIPLES), specs.map { it.format })
        assertEquals(listOf("no-geometry", "no-views", "full", "full"), specs.map { it.profile.id })
        assertEquals(File("out/m.data"), specs[1].file)
        // Two of these values produce warnings through the callback; only their count is checked.
        assertEquals(2, warnings.size)
        // Each malformed value throws IllegalArgumentException whose message contains the listed
        // text; four colon-separated parts exceed the allowed form.
        for ((raw, message) in listOf(
            "m.foo" to "'.foo' names no format",
            "m.trig:BAD" to "unknown format 'BAD'",
            "m.trig:TRIG:nope" to "unknown profile 'nope'",
            "a:b:c:d" to "is not path[:FORMAT[:PROFILE]]"
        )) {
            val error = runCatching { OutputSpec.fromOptions(listOf(raw), null) {} }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException && message in error.message!!, "$raw: $error")
        }
    }

    @Test
    fun `filtering profiles drop the diagram statements they name`() {
        val vis = "https://meta.linked.archi/core-vis#"
        val view = iri("https://example.org/view")
        val node = iri("https://example.org/view/node")
        val element = iri("https://example.org/element")
        val g = iri("https://example.org/g")
        // Seven statements in one graph: the view's type, label and contains link, the node's
        // type, represented element and x coordinate, and the element's type.
        val model = LinkedHashModel().apply {
            add(view, RDF.TYPE, iri("${vis}View"), g)
            add(view, SKOS.PREF_LABEL, Catalog.iri("https://example.org/label"), g)
            add(view, iri("${vis}contains"), node, g)
            add(node, RDF.TYPE, iri("${vis}DiagramNode"), g)
            add(node, iri("${vis}represents"), element, g)
            add(node, iri("${vis}x"), iri("https://example.org/1"), g)
            add(element, RDF.TYPE, iri("https://meta.linked.archi/core#Element"), g)
        }
        fun written(profile: String): Set<Pair<String, String>> {
            val file = File(dir, "$profile.nq")
            // One spec per profile writes N-Quads; the callback passed to writeAll ignores both
            // its arguments.
            RdfIo.writeAll(model, OutputSpec.fromOptions(listOf("${file.path}:NQUADS:$profile"), null) {}) { _, _ -> }
            return read(file, RDFFormat.NQUADS).map { it.subject.stringValue().substringAfterLast('/') to it.predicate.localName }.toSet()
        }
        assertEquals(7, written("full").size)
        assertEquals(6, written("no-geometry").size)
        // Pairs are the subject's last path segment and the predicate's local name. no-views keeps
        // the view's type and label and the element, dropping the node and the contains link.
        assertEquals(setOf("view" to "type", "view" to "prefLabel", "element" to "type"), written("no-views"))
        // no-diagrams keeps the element alone.
        assertEquals(setOf("element" to "type"), written("no-diagrams"))
    }
}

/*
 * Drives the convert command from a diagrams index YAML and checks the TriG it writes. The index
 * lists catalog files, each with a model id, a state, a successor, prefixes and extension data.
 * The lazy index property writes the catalog and the index into the JUnit temp directory on first
 * use. convert then passes that index with --diagrams-root set to the same directory, so the
 * relative file paths in the index resolve. The last test also calls LifecycleState directly to
 * pin how --exclude-states values are parsed and rejected.
 */
package archi.linked.converter.backstage

import archi.linked.converter.backstage.Catalog.ARCH
import archi.linked.converter.backstage.Catalog.BASE
import archi.linked.converter.backstage.Catalog.element
import archi.linked.converter.backstage.Catalog.iri
import archi.linked.converter.backstage.Catalog.read
import archi.linked.converter.backstage.Catalog.run
import archi.linked.converter.core.LifecycleState

import java.io.File

import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiagramsIndexTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy so it runs after JUnit has injected dir. The two entries point at catalog/shop.yaml and
     * catalog/platform.yaml relative to the diagrams root, and only the second carries
     * lifecycle-state draft, which the exclusion test relies on.
     */
    private val index by lazy {
        Catalog.files(File(dir, "catalog"))
        Catalog.write(dir, "index.yaml", """
            diagrams:
              - file: catalog/shop.yaml
                model-id: webshop
                architecture-state: as-is
                successor: webshop-v2
                prefixes:
                  ex: "https://example.org/ns#"
                elements:
                  checkout:
                    ex:tier: gold
                    ex:docs: https://docs.example.org/checkout
                  nobody:
                    ex:tier: silver
                links:
                  ex:relatedTo: [ "ex:billing", "payments" ]
                data:
                  ex:reviewedBy: Architecture board
              - file: catalog/platform.yaml
                model-id: platform
                lifecycle-state: draft
        """.trimIndent())
    }

    /**
     * Any non-zero exit fails the test with stderr as the message. The extra arguments go before
     * -o, so every call writes the same out.trig and a later call in one test overwrites it.
     */
    private fun convert(vararg extra: String): Pair<org.eclipse.rdf4j.model.Model, String> {
        val out = File(dir, "out.trig")
        val (code, err) = run("convert", File(dir, "catalog").path, "--diagrams-index", index.path,
            "--diagrams-root", dir.path, "--base-iri", BASE, *extra, "-o", out.path)
        assertEquals(0, code, err)
        return read(out) to err
    }

    @Test
    fun `an index-driven run converts the selected entries under their ids`() {
        // Excluding draft drops the platform entry, so its model IRI must be absent, while webshop
        // is present under its index model-id.
        val (m, _) = convert("--exclude-states", "draft")
        val model = iri("${BASE}backstage/webshop/model")
        assertTrue(m.contains(model, RDF.TYPE, iri("${ARCH}Model")))
        assertTrue(m.contains(model, iri("${ARCH}architectureState"), null))
        // successor: webshop-v2 becomes dcterms:isReplacedBy pointing at the model IRI minted for
        // that id.
        assertTrue(m.contains(model, DCTERMS.IS_REPLACED_BY, iri("${BASE}backstage/webshop-v2/model")))
        assertFalse(m.contains(iri("${BASE}backstage/platform/model"), null, null))
        // Without --exclude-states the draft entry is converted too.
        assertTrue(convert().first.contains(iri("${BASE}backstage/platform/model"), RDF.TYPE, iri("${ARCH}Model")))
    }

    @Test
    fun `extension data lands on the entities, the view and the model`() {
        val (m, err) = convert("--emit-extension-data")
        val vf = SimpleValueFactory.getInstance()
        val checkout = element("webshop", "component/default/checkout")
        val model = iri("${BASE}backstage/webshop/model")
        // Prefixed keys expand through the entry's prefixes map; a plain string stays a literal,
        // while a value that is an absolute IRI becomes an IRI.
        assertTrue(m.contains(checkout, iri("https://example.org/ns#tier"), vf.createLiteral("gold")))
        assertTrue(m.contains(checkout, iri("https://example.org/ns#docs"), iri("https://docs.example.org/checkout")))
        assertTrue(m.contains(model, iri("https://example.org/ns#relatedTo"), iri("https://example.org/ns#billing")))
        assertTrue(m.contains(model, iri("https://example.org/ns#reviewedBy"), vf.createLiteral("Architecture board")))
        // 'nobody' matches no entity and the bare link target 'payments' has no namespace, so both
        // are reported on stderr while the run still exits with 0.
        assertTrue("'nobody' names no single entity of this model" in err, err)
        assertTrue("'payments' is a bare id and no namespace is set for it; pass --ns-global-id." in err, err)

        // With --ns-global-id the bare id is joined to that namespace with a '#'.
        val (withIds, _) = convert("--emit-extension-data", "--ns-global-id", "https://ids.example.org")
        assertTrue(withIds.contains(model, iri("https://example.org/ns#relatedTo"), iri("https://ids.example.org#payments")))
    }

    @Test
    fun `the lifecycle selection excludes known states and never all of them`() {
        // selection returns the states that are kept, which is the complement of those named, and
        // it matches ids regardless of case, as 'In-Review' shows.
        assertEquals(LifecycleState.entries.toSet() - LifecycleState.DRAFT - LifecycleState.IN_REVIEW,
            LifecycleState.selection(listOf("draft", "In-Review")))
        assertEquals("Unknown lifecycle state 'bogus'. Accepted: draft, in-review, publish, deprecated, archived.",
            runCatching { LifecycleState.selection(listOf("bogus")) }.exceptionOrNull()?.message)
        // Excluding every state is refused.
        assertTrue(runCatching { LifecycleState.selection(LifecycleState.entries.map { it.id }) }.isFailure)
        // An empty list gives no notice; a non-empty one with the flag false yields a deprecation
        // notice.
        assertNull(LifecycleState.redundantSelectionNotice(emptyList(), false))
        assertTrue(LifecycleState.redundantSelectionNotice(listOf("draft"), false)!!.contains("deprecated and ignored"))
        // One unknown value among known ones makes the CLI exit with 2 and name only that value in
        // the error.
        val (code, err) = run("convert", "x", "--diagrams-index", index.path, "--exclude-states", "draft,zzz", "--base-iri", BASE, "-o", "o.trig")
        assertEquals(2 to "[ERROR] Unknown lifecycle state 'zzz'.", code to err.trim().substringBefore(" Accepted"))
    }
}

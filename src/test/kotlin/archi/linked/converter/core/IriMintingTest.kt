/*
 * Checks the IRI helpers and the type mapping. IriMinting builds IRIs from a base, a namespace
 * segment and a model id, and IriSegment bounds segments that are too long or not plain. PartIri
 * names parts of an element. TypeMapping.loadOrEmpty reads a YAML mapping file whose keys drive
 * the lookups.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IriMintingTest {
    private val vf = SimpleValueFactory.getInstance()

    @Test
    fun `minted IRIs are encoded, stable and distinct per model id`() {
        val a = IriMinting(vf, "https://example.org", "backstage", "shop a")
        // The space in the model id and the colon in the key are percent-encoded, while the key's
        // slashes stay path separators.
        assertEquals("https://example.org/backstage/shop%20a/element/component/default/x%3Ay",
            a.elementIri("component/default/x:y").stringValue())
        // A trailing slash on the base makes no difference, but a different model id does.
        assertEquals(a.modelIri(), IriMinting(vf, "https://example.org/", "backstage", "shop a").modelIri())
        assertNotEquals(a.modelIri(), IriMinting(vf, "https://example.org/", "backstage", "shop b").modelIri())
    }

    @Test
    fun `long or unplain segments are bounded by a prefix and a hash`() {
        // Letters, digits and hyphens fit; a space does not, nor do 121 characters.
        assertTrue(IriSegment.fits("ownedBy--component-default-a--group-default-b"))
        assertFalse(IriSegment.fits("a b"))
        assertFalse(IriSegment.fits("x".repeat(121)))
        val long = "dependsOn--" + "x".repeat(200)
        // bounded gives a string under 70 characters that fits. It is deterministic: the same
        // input gives the same output, and one extra character gives a different one.
        val bounded = IriSegment.bounded(long)
        assertTrue(IriSegment.fits(bounded) && bounded.length < 70, bounded)
        assertEquals(bounded, IriSegment.bounded(long))
        assertNotEquals(bounded, IriSegment.bounded(long + "y"))
    }

    @Test
    fun `part IRIs tell a missing part from an empty one`() {
        val element = vf.createIRI("https://example.org/e")
        // A null last part and an empty one must mint different IRIs, while equal inputs give
        // equal IRIs.
        assertNotEquals(PartIri.part(element, "link", "u", null), PartIri.part(element, "link", "u", ""))
        assertEquals(PartIri.part(element, "link", "u", "t"), PartIri.part(element, "link", "u", "t"))
    }

    @Test
    fun `type mapping keys are read from the YAML file`() {
        val file = kotlin.io.path.createTempFile(suffix = ".yaml").toFile()
        file.writeText("""
            elements: { Widget: "https://x/W" }
            spec-relations: { feeds: component, both: api }
            spec-literals: [ both, tier ]
            metadata-literals: [ costCentre ]
            qualified-predicates: { feeds: "https://x/qf" }
            namespaces: { x: "https://x/" }
        """.trimIndent())
        val m = TypeMapping.loadOrEmpty(file)
        // Element lookup matches WIDGET against the key Widget regardless of case.
        assertEquals("https://x/W", m.elementClassIriOrNull("WIDGET"))
        assertEquals("component", m.specRelationKind("feeds"))
        // both appears under spec-relations and spec-literals, so it is ambiguous; tier is only a
        // literal.
        assertTrue(m.isAmbiguousSpecField("both") && !m.isAmbiguousSpecField("tier") && m.isSpecLiteral("tier"))
        assertTrue(m.isMetadataLiteral("costCentre"))
        assertEquals("https://x/qf", m.qualifiedPredicateIri("feeds"))
        assertEquals(mapOf("x" to "https://x/"), m.namespaces)
        // A list where a map is expected makes loading throw.
        file.writeText("elements: [ a ]")
        assertEquals("Type mapping: 'elements:' must be a map.",
            runCatching { TypeMapping.loadOrEmpty(file) }.exceptionOrNull()?.message)
    }
}

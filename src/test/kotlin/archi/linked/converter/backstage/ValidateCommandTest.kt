/*
 * Runs the validate command against a converted TriG file and a damaged copy of it, checking exit
 * codes and the SHACL report text. converted and broken are lazy, so any test that uses broken
 * converts first and then writes the copy. Exit 0 means the file conforms, 1 means results were
 * found, and 2 marks a user error in the options.
 */
package archi.linked.converter.backstage

import archi.linked.converter.backstage.Catalog.BASE
import archi.linked.converter.backstage.Catalog.run

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ValidateCommandTest {
    @TempDir
    lateinit var dir: File

    /**
     * Converted once per test instance into m.trig; a failed conversion fails the test here.
     */
    private val converted by lazy {
        val (shop, platform) = Catalog.files(dir)
        File(dir, "m.trig").also {
            assertEquals(0, run("convert", shop.path, platform.path, "--model-id", "shop", "--base-iri", BASE, "-o", it.path).first)
        }
    }

    // A copy without the checkout's label and one relationship's target.
    private val broken by lazy {
        val lines = converted.readLines()
        // If no line holds that target, indexOfFirst gives -1 and only the label lines are
        // removed.
        val target = lines.indexOfFirst { "arch:target <${BASE}backstage/shop/element/api/default/orders-api>" in it }
        File(dir, "broken.trig").also { out ->
            out.writeText(lines.filterIndexed { i, line -> i != target && "\"Checkout service\"@en" !in line }.joinToString("\n"))
        }
    }

    @Test
    fun `the output of a conversion conforms`() {
        val (code, out) = run("validate", converted.path)
        assertEquals(0, code, out)
        assertTrue("conforms to backstage-shapes, core-shapes" in out, out)
    }

    @Test
    fun `a broken copy does not conform and each result is reported`() {
        val (code, out) = run("validate", broken.path)
        // The missing label and the missing target give one result each, two in total.
        assertEquals(1, code, out)
        assertTrue("focus node: ${BASE}backstage/shop/element/component/default/checkout" in out, out)
        assertTrue("shape:   https://meta.linked.archi/backstage/shapes#BackstageElementLabelShape" in out, out)
        assertTrue("shape:   https://meta.linked.archi/core/shapes#RelationshipTargetShape" in out, out)
        assertTrue("does not conform: 2 result(s)." in out, out)
    }

    @Test
    fun `only and shapes restrict the check, and unknown names are user errors`() {
        // --only labels keeps just the label result.
        val (labels, out) = run("validate", broken.path, "--only", "labels")
        assertEquals(1, labels)
        assertTrue("does not conform: 1 result(s)." in out && "BackstageElementLabelShape" in out, out)
        val (core, coreOut) = run("validate", broken.path, "--shapes", "core-shapes")
        assertTrue(core == 1 && "RelationshipTargetShape" in coreOut && "LabelShape" !in coreOut, coreOut)
        assertEquals(2, run("validate", broken.path, "--only", "nope").first)
        assertEquals(2, run("validate", broken.path, "--shapes", "nope").first)
        // Unknown names for either option, or --shapes combined with --only, exit with 2.
        assertEquals(2, run("validate", broken.path, "--shapes", "core-shapes", "--only", "labels").first)
    }
}

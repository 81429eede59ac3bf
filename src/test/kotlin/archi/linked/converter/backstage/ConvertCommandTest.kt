/*
 * Runs the convert command end to end through Catalog.run, the same CliRunner path that main uses.
 * The tests check exit codes, the diagnostics in the combined output, and the triples read back
 * from the TriG files written. Each test writes its inputs into a fresh temporary directory and
 * compares the output with IRIs built from BASE, following the model, element and relationship
 * path patterns. The cases cover parse errors, help and version, namespace options, several files
 * and directory inputs, undeclared references, odd YAML keys, the type mapping with the emission
 * switches, and the choice of model id.
 */
package archi.linked.converter.backstage

import archi.linked.converter.backstage.Catalog.ARCH
import archi.linked.converter.backstage.Catalog.BASE
import archi.linked.converter.backstage.Catalog.BS
import archi.linked.converter.backstage.Catalog.element
import archi.linked.converter.backstage.Catalog.iri
import archi.linked.converter.backstage.Catalog.read
import archi.linked.converter.backstage.Catalog.run

import java.io.File

import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConvertCommandTest {
    /**
     * JUnit injects a new empty directory for each test.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a user error is one ERROR line and a non-zero code`() {
        // The required --base-iri is missing, so picocli fails while parsing, x.yaml is never
        // opened, and the parameter handler returns 2.
        val (code, err) = run("convert", "x.yaml", "-o", "out.trig")
        assertEquals(2, code)
        // Blank lines are dropped, so the assertion allows exactly one non-blank line across
        // stdout and stderr.
        assertEquals(listOf("[ERROR] Missing required option: '--base-iri=<baseIri>'"), err.lines().filter { it.isNotBlank() })
    }

    @Test
    fun `help and version print and exit 0`() {
        val (code, out) = run("--help")
        assertEquals(0, code)
        assertTrue("convert" in out && "validate" in out, out)
        val (convertCode, convertOut) = run("convert", "--help")
        assertTrue(convertCode == 0 && "--diagrams-index" in convertOut, convertOut)
        // Outside the built jar the version provider prints a non-blank fallback line, so the test
        // only checks that the output is not blank.
        val (versionCode, version) = run("--version")
        assertTrue(versionCode == 0 && version.isNotBlank())
    }

    @Test
    fun `ns-vocab gives unknown annotation keys and type values a namespace`() {
        // Swaps the title for an annotation key and the component type for a value that has no
        // built-in class.
        val file = Catalog.write(dir, "nv.yaml", Catalog.SHOP.replace("  title: Checkout service", "  annotations:\n    costcentre: \"42\"")
            .replace("type: service", "type: gizmo"))
        val out = File(dir, "nv.trig")
        // The vocabulary namespace is given without a terminator, and the IRIs expected below
        // contain "#" after it.
        assertEquals(0, run("convert", file.path, "--base-iri", BASE, "--ns-vocab", "https://example.org/vocab", "-o", out.path).first)
        val m = read(out)
        val checkout = element("nv", "component/default/checkout")
        assertTrue(m.contains(checkout, iri("https://example.org/vocab#costcentre"), null))
        // The type value "gizmo" comes out as GizmoComponentType, capitalised and with a suffix.
        assertTrue(m.contains(checkout, iri("${BS}componentType"), iri("https://example.org/vocab#GizmoComponentType")))
    }

    @Test
    fun `several files become one model with typed elements and qualified relationships`() {
        val (a, b) = Catalog.files(dir)
        val out = File(dir, "out/m.trig")
        // --model-id shop sets the model segment of every IRI checked below.
        val (code, err) = run("convert", a.path, b.path, "--base-iri", BASE, "--model-id", "shop", "-o", out.path)
        assertEquals(0, code, err)
        val m = read(out)
        val checkout = element("shop", "component/default/checkout")
        val model = iri("${BASE}backstage/shop/model")
        assertTrue(m.contains(checkout, RDF.TYPE, iri("${BS}Component")))
        assertTrue(m.contains(checkout, iri("${ARCH}inModel"), model))
        assertTrue(m.contains(checkout, SKOS.PREF_LABEL, null))
        // A relationship IRI joins the relation type with each end's kind, namespace and name,
        // with the slashes turned into dashes.
        val owned = iri("${BASE}backstage/shop/relationship/ownedBy--component-default-checkout--group-default-team-shop")
        assertTrue(m.contains(owned, RDF.TYPE, iri("${BS}Ownership")))
        assertTrue(m.contains(owned, iri("${ARCH}source"), checkout))
        assertTrue(m.contains(owned, iri("${ARCH}target"), element("shop", "group/default/team-shop")))
        assertTrue(m.contains(model, iri("${ARCH}hasFolder"), iri("$model/folder/elements")))
        // No statement sits in the default graph; every triple is written into some named graph.
        assertTrue(m.contexts().all { it != null })
    }

    @Test
    fun `a directory is converted as one model named after it`() {
        // The files are written under dir/catalog, and the directory name "catalog" becomes the
        // model id.
        Catalog.files(File(dir, "catalog"))
        val out = File(dir, "dir.trig")
        assertEquals(0, run("convert", File(dir, "catalog").path, "--base-iri", BASE, "-o", out.path).first)
        val m = read(out)
        assertTrue(m.contains(element("catalog", "api/default/orders-api"), RDF.TYPE, iri("${BS}API")))
        // A dependsOn on a Resource of the same model is also a resource usage.
        val usage = iri("${BASE}backstage/catalog/relationship/dependsOn--component-default-checkout--resource-default-orders-db")
        assertTrue(m.contains(usage, RDF.TYPE, iri("${BS}ResourceUsage")))
    }

    @Test
    fun `an entity that no input declares is reported`() {
        // team-shop is declared only in PLATFORM, so converting SHOP alone still exits 0 but
        // reports the reference.
        val shop = Catalog.write(dir, "shop.yaml", Catalog.SHOP)
        val (code, err) = run("convert", shop.path, "--base-iri", BASE, "-o", File(dir, "o.trig").path)
        assertEquals(0, code)
        assertTrue("names Group:default/team-shop, which model 'shop' does not declare" in err, err)
    }

    @Test
    fun `keys the YAML loader reads as numbers or booleans are kept as custom fields`() {
        // "2024" and "8080" are integer keys and "on" is a YAML 1.1 boolean, so the loader yields
        // keys that are not strings.
        val file = Catalog.write(dir, "keys.yaml", Catalog.SHOP.replace("  title: Checkout service", "  2024: audited")
            .replace("  type: service", "  type: service\n  on: true\n  8080: http"))
        val (code, err) = run("convert", file.path, "--base-iri", BASE, "-o", File(dir, "k.trig").path)
        assertEquals(0, code, err)
        // The unread keys are reported in their string forms, with "on" appearing as "true".
        assertTrue("not read: 8080, true." in err && "not read: 2024." in err, err)
    }

    @Test
    fun `options change the output the way their help says`() {
        // Adds a cart Component whose custom spec field "feeds" names checkout.
        val shop = Catalog.write(dir, "shop.yaml", Catalog.SHOP + "\n---\n" + """
            apiVersion: backstage.io/v1alpha1
            kind: Component
            metadata:
              name: cart
            spec:
              feeds: checkout
        """.trimIndent())
        // Element keys are lowercased on load, so "Component" matches the component kind; "feeds"
        // is declared as a spec relation to a component, with its own predicate.
        val mapping = Catalog.write(dir, "tm.yaml", """
            elements:
              Component: https://example.org/vocab#Service
            relationships:
              dependsOn: https://example.org/vocab#Needs
            spec-relations:
              feeds: component
            predicates:
              feeds: https://example.org/vocab#feeds
        """.trimIndent())
        val out = File(dir, "o.trig")
        assertEquals(0, run("convert", shop.path, "--base-iri", BASE, "--type-mapping", mapping.path,
            "--label-language", "de", "--no-emit-identifiers", "--no-emit-direct-rel-triples", "-o", out.path).first)
        val m = read(out)
        val checkout = element("shop", "component/default/checkout")
        assertTrue(m.contains(checkout, RDF.TYPE, iri("https://example.org/vocab#Service")))
        assertTrue(m.filter(null, RDF.TYPE, iri("https://example.org/vocab#Needs")).isNotEmpty())
        assertTrue(m.contains(element("shop", "component/default/cart"), iri("https://example.org/vocab#feeds"), checkout))
        // --label-language de is checked on checkout's single prefLabel.
        assertEquals("de", m.filter(checkout, SKOS.PREF_LABEL, null).objects().single().let { (it as Literal).language.get() })
        // With --no-emit-identifiers, relationship resources get no skos:notation.
        assertTrue(m.filter(null, SKOS.NOTATION, null).filter { it.subject.stringValue().contains("/relationship/") }.isEmpty())
        // With --no-emit-direct-rel-triples, the ownedBy shortcut from checkout to its owner is
        // absent.
        assertTrue(m.filter(checkout, iri("${BS}ownedBy"), null).isEmpty())

        // With direct triples, an end outside bs: makes the relation the core's association.
        assertEquals(0, run("convert", shop.path, "--base-iri", BASE, "--type-mapping", mapping.path,
            "--no-emit-skos-labels", "-o", out.path).first)
        val withDirect = read(out)
        // Checkout's class is now vocab#Service, outside bs:, so its link to the shop System is
        // written as arch:associatedWith.
        assertTrue(withDirect.contains(checkout, iri("${ARCH}associatedWith"), element("shop", "system/default/shop")))
        assertTrue(withDirect.filter(checkout, SKOS.PREF_LABEL, null).isEmpty())
    }

    @Test
    fun `model ids come from the option, else the file name, unless an id is required`() {
        val shop = Catalog.write(dir, "Shop Catalog.yaml", Catalog.SHOP)
        val out = File(dir, "o.trig")
        assertEquals(0, run("convert", shop.path, "--base-iri", BASE, "-o", out.path).first)
        // "Shop Catalog.yaml" yields the id shop-catalog: the extension is dropped, the name is
        // lowercased and the space becomes a dash.
        assertTrue(read(out).contains(iri("${BASE}backstage/shop-catalog/model"), RDF.TYPE, iri("${ARCH}Model")))

        // With --require-id and no --model-id, the file name is not used, and the run ends as a
        // user error with code 2.
        val (code, err) = run("convert", shop.path, "--require-id", "--base-iri", BASE, "-o", out.path)
        assertEquals(2, code)
        assertTrue(err.startsWith("[ERROR] No model id for ") && "Shop Catalog.yaml" in err, err)

        // An explicit --model-id satisfies --require-id and names the model m1.
        assertEquals(0, run("convert", shop.path, "--require-id", "--model-id", "m1", "--base-iri", BASE, "-o", out.path).first)
        assertTrue(read(out).contains(iri("${BASE}backstage/m1/model"), RDF.TYPE, iri("${ARCH}Model")))
    }
}

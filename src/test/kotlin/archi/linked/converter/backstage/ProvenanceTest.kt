/*
 * Checks the provenance graph that convert writes alongside the model. It holds a prov:Activity
 * for the run and prov:Entity sources with dcterms:identifier. With --git-provenance or a source
 * map, it also records the commit and the repository location of each source. convert returns only
 * the statements in the provenance named graph, and identifiers collects the source identifiers
 * from them. git runs the git CLI inside the temp directory to build a real repository for the git
 * test.
 */
package archi.linked.converter.backstage

import archi.linked.converter.backstage.Catalog.BASE
import archi.linked.converter.backstage.Catalog.PROV
import archi.linked.converter.backstage.Catalog.iri
import archi.linked.converter.backstage.Catalog.read
import archi.linked.converter.backstage.Catalog.run
import archi.linked.converter.core.SourceMap

import java.io.File

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProvenanceTest {
    @TempDir
    lateinit var dir: File

    /**
     * Named graph holding provenance for model id shop; convert filters the output down to it.
     */
    private val provGraph = iri("${BASE}backstage/shop/graph/provenance")

    /**
     * Extra arguments come first so file paths precede the options; a non-zero exit fails the test
     * with stderr as the message.
     */
    private fun convert(vararg extra: String): Model {
        val out = File(dir, "out.trig")
        val (code, err) = run("convert", *extra, "--base-iri", BASE, "-o", out.path)
        assertEquals(0, code, err)
        return read(out).filter(null, null, null, provGraph)
    }

    /**
     * Collects the dcterms:identifier strings of every prov:Entity into one set, so duplicates
     * collapse.
     */
    private fun identifiers(prov: Model): Set<String> =
        prov.filter(null, RDF.TYPE, iri("${PROV}Entity")).subjects()
            .flatMap { prov.filter(it, DCTERMS.IDENTIFIER, null).objects() }.map { it.stringValue() }.toSet()

    /**
     * User identity is given per call with -c, so commit works without a global git config. stderr
     * is merged into stdout so a failure message shows git's output.
     */
    private fun git(vararg args: String) {
        val p = ProcessBuilder(listOf("git", "-c", "user.email=t@example.org", "-c", "user.name=t") + args)
            .directory(dir).redirectErrorStream(true).start()
        assertEquals(0, p.waitFor(), p.inputStream.bufferedReader().readText())
    }

    @Test
    fun `every conversion describes its run and the sources of its graphs`() {
        val prov = convert(Catalog.write(dir, "shop.yaml", Catalog.SHOP).path)
        // single() asserts exactly one run activity per conversion.
        val run = prov.filter(null, RDF.TYPE, iri("${PROV}Activity")).subjects().single()
        val semantic = iri("${BASE}backstage/shop/graph/semantic")
        assertTrue(prov.contains(semantic, iri("${PROV}wasGeneratedBy"), run))
        assertTrue(prov.contains(iri("${BASE}backstage/shop/model"), iri("${PROV}wasGeneratedBy"), run))
        // The semantic graph derives from exactly one source entity, identified by the file name
        // shop.yaml.
        val source = prov.filter(semantic, iri("${PROV}wasDerivedFrom"), null).objects().single()
        assertEquals("shop.yaml", prov.filter(source as org.eclipse.rdf4j.model.Resource, DCTERMS.IDENTIFIER, null).objects().single().stringValue())
        // Without --git-provenance the run has no dcterms:hasVersion.
        assertTrue(prov.filter(run, DCTERMS.HAS_VERSION, null).isEmpty())
    }

    @Test
    fun `git provenance records the commit and the path in the repository`() {
        Catalog.write(dir, "catalog/shop.yaml", Catalog.SHOP)
        git("init", "-q")
        git("remote", "add", "origin", "https://git.example.org/team/shop.git")
        git("add", ".")
        git("commit", "-qm", "catalog")
        // The commit hash the run must record as its version.
        val head = ProcessBuilder("git", "rev-parse", "HEAD").directory(dir).start().inputStream.bufferedReader().readText().trim()
        val prov = convert(File(dir, "catalog/shop.yaml").path, "--git-provenance", "auto")
        val run = prov.filter(null, RDF.TYPE, iri("${PROV}Activity")).subjects().single()
        assertEquals(head, prov.filter(run, DCTERMS.HAS_VERSION, null).objects().single().stringValue())
        // The identifier is the path relative to the repository root, not the bare file name.
        assertTrue("catalog/shop.yaml" in identifiers(prov))
        // The location joins the origin URL without .git, then /blob/, the commit and the
        // repository path.
        assertTrue(prov.contains(null, iri("${PROV}atLocation"), iri("https://git.example.org/team/shop/blob/$head/catalog/shop.yaml")))
    }

    @Test
    fun `outside a repository git provenance records no commit and does not fail`() {
        val prov = convert(Catalog.write(dir, "shop.yaml", Catalog.SHOP).path, "--git-provenance", "auto")
        // auto outside a repository adds no version and keeps the plain file name.
        assertTrue(prov.filter(null, DCTERMS.HAS_VERSION, null).isEmpty())
        assertEquals(setOf("shop.yaml"), identifiers(prov))
        // always is not an accepted value, so the CLI exits with 2.
        val (code, err) = run("convert", File(dir, "shop.yaml").path, "--git-provenance", "always", "--base-iri", BASE, "-o", File(dir, "o.trig").path)
        assertEquals(2, code)
        assertTrue(err.startsWith("[ERROR] --git-provenance is auto or off"), err)
    }

    @Test
    fun `a source map names where a listed file came from`() {
        val (shop, platform) = Catalog.files(dir)
        val map = Catalog.write(dir, "sources.yaml", """
            sources:
              shop.yaml:
                repository: https://git.example.org/other/remote-shop.git
                path: descriptors/catalog-info.yaml
                commit: abc1234
        """.trimIndent())
        // Only shop.yaml has a map entry. Its identifier becomes the mapped path and its version
        // the mapped commit, while platform.yaml keeps its file name.
        val prov = convert(shop.path, platform.path, "--model-id", "shop", "--source-map", map.path, "--git-provenance", "auto")
        assertEquals(setOf("descriptors/catalog-info.yaml", "platform.yaml"), identifiers(prov))
        assertTrue(prov.contains(null, DCTERMS.HAS_VERSION, org.eclipse.rdf4j.model.impl.SimpleValueFactory.getInstance().createLiteral("abc1234")))
        // The bundle IRI for the mapped source is the semantic graph IRI, then the repository's
        // last path segment without .git, then the mapped path.
        assertTrue(prov.contains(iri("${BASE}backstage/shop/graph/semantic/remote-shop/descriptors/catalog-info.yaml"), RDF.TYPE, iri("${PROV}Bundle")))
    }

    @Test
    fun `source map entries need a repository and default their path to the file name`() {
        // The entry has only a repository. entryFor finds it for x/a.yaml, so the directory is
        // ignored, and sourceRef fills the path with the name it is given.
        val map = Catalog.write(dir, "m.yaml", "sources:\n  a.yaml:\n    repository: r\n")
        val ref = SourceMap.load(map).entryFor(File("x/a.yaml"))?.sourceRef("a.yaml")
        assertEquals("a.yaml" to "r", ref?.path to ref?.repository)
        // A file with no entry gives null.
        assertNull(SourceMap.load(map).entryFor(File("b.yaml")))
        // Both a null file and a file without a sources key give an empty map.
        assertTrue(SourceMap.load(null).isEmpty() && SourceMap.load(Catalog.write(dir, "e.yaml", "other: 1")).isEmpty())
        // An entry without a repository makes load throw, and the message names the file and the
        // key.
        Catalog.write(dir, "bad.yaml", "sources:\n  a.yaml:\n    path: p\n")
        assertEquals("bad.yaml: the entry for 'a.yaml' has no repository.",
            runCatching { SourceMap.load(File(dir, "bad.yaml")) }.exceptionOrNull()?.message)
    }
}

/*
 * Test helpers: a small catalog, the command line as main runs it, and reading outputs back.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.cli.CliRunner

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

object Catalog {
    /**
     * The --base-iri that the tests pass, and the prefix of every IRI that element builds.
     */
    const val BASE = "https://example.org/"
    const val BS = "https://meta.linked.archi/backstage/onto#"
    const val ARCH = "https://meta.linked.archi/core#"
    const val PROV = "http://www.w3.org/ns/prov#"

    /**
     * The checkout Component refers to team-shop, orders-api and resource:orders-db, and only
     * PLATFORM declares them, so converting SHOP alone leaves these references undeclared.
     */
    val SHOP = """
        apiVersion: backstage.io/v1alpha1
        kind: System
        metadata:
          name: shop
        spec:
          owner: team-shop
        ---
        apiVersion: backstage.io/v1alpha1
        kind: Component
        metadata:
          name: checkout
          title: Checkout service
          links:
            - url: https://dash.example.org/checkout
        spec:
          type: service
          lifecycle: production
          owner: team-shop
          system: shop
          providesApis: [orders-api]
          dependsOn: [resource:orders-db]
    """.trimIndent()

    /**
     * Declares the API, Resource and Group that SHOP refers to.
     */
    val PLATFORM = """
        apiVersion: backstage.io/v1alpha1
        kind: API
        metadata:
          name: orders-api
        spec:
          type: openapi
          lifecycle: production
          owner: team-shop
          definition: "openapi: 3.0.0"
        ---
        apiVersion: backstage.io/v1alpha1
        kind: Resource
        metadata:
          name: orders-db
        spec:
          type: database
          owner: team-shop
        ---
        apiVersion: backstage.io/v1alpha1
        kind: Group
        metadata:
          name: team-shop
        spec:
          type: team
          children: []
    """.trimIndent()

    /**
     * Creates any missing parent directories, so a name may sit under a subdirectory, and
     * overwrites an existing file.
     */
    fun write(dir: File, name: String, text: String): File =
        File(dir, name).also { it.parentFile.mkdirs(); it.writeText(text) }

    /** The shop and platform files in [dir]. */
    fun files(dir: File): List<File> = listOf(write(dir, "shop.yaml", SHOP), write(dir, "platform.yaml", PLATFORM))

    /** Runs the command line as main does; returns the exit code and what went to stderr and stdout. */
    fun run(vararg args: String): Pair<Int, String> {
        // stdout and stderr share one autoflushing buffer, so the returned text holds both streams
        // in the order they were written.
        val buffer = ByteArrayOutputStream()
        val (err, out) = System.err to System.out
        val capture = PrintStream(buffer, true)
        System.setErr(capture)
        System.setOut(capture)
        try {
            // The buffer is read after the command returns, and the original streams are restored
            // in finally even when the command throws.
            return CliRunner.run(App(), arrayOf(*args)) to buffer.toString()
        } finally {
            System.setErr(err)
            System.setOut(out)
        }
    }

    /**
     * Reads TriG-star by default, with an empty base IRI.
     */
    fun read(file: File, format: RDFFormat = RDFFormat.TRIGSTAR): Model = file.inputStream().use { Rio.parse(it, "", format) }

    fun iri(s: String): IRI = SimpleValueFactory.getInstance().createIRI(s)

    fun element(model: String, path: String): IRI = iri("${BASE}backstage/$model/element/$path")
}

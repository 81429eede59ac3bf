/*
 * Reads the version that the build writes into the jar's manifest.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/** `--version` from the manifest's Implementation-Title and Implementation-Version. */
class ManifestVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val pkg = ManifestVersionProvider::class.java.`package`
        val version = pkg?.implementationVersion ?: return arrayOf("version unknown (not run from the built jar)")
        return arrayOf(listOfNotNull(pkg.implementationTitle, version).joinToString(" "))
    }
}

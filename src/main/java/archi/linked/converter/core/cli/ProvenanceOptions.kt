/*
 * The --git-provenance option, shared by the converters' convert commands.
 */
package archi.linked.converter.core.cli

import java.io.File

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import picocli.CommandLine.Option

/** Whether the run is described as seen from git. */
class ProvenanceOptions {
    @Option(
        names = ["--git-provenance"],
        description = [
            "auto: record the HEAD commit of the git repository holding the input, and each " +
                "source's path in it; off: record neither (default: \${DEFAULT-VALUE})."
        ],
        defaultValue = "off"
    )
    var gitProvenance: String = "off"

    /**
     * Null when off. With auto, the run at the HEAD commit of the repository holding [input]
     * (none outside a repository), with the located [diagramsIndex] when one is given.
     */
    fun resolve(input: File, tool: String, diagramsIndex: File? = null): ConversionProvenance.Run? {
        require(gitProvenance == "auto" || gitProvenance == "off") {
            "--git-provenance is auto or off, not '$gitProvenance'."
        }
        if (gitProvenance == "off") return null
        val file = input.absoluteFile
        val commit = GitProvenance.git(if (file.isDirectory) file else file.parentFile, "rev-parse", "HEAD")
        return ConversionProvenance.Run(tool, commit, diagramsIndex?.let { GitProvenance.locate(it, commit) })
    }
}

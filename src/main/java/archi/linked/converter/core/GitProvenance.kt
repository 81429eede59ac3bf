/*
 * Locates a file in the git repository that holds it, by asking the git command line.
 */
package archi.linked.converter.core

import java.io.File
import java.io.IOException

import archi.linked.converter.core.ConversionProvenance.SourceRef

/** Git facts about input files. */
object GitProvenance {
    /**
     * With a [commit], the file's path inside its repository, that repository's origin remote and,
     * for an http(s) remote, the file's URL on the forge at that commit. Without a commit, or
     * outside a repository, the file name alone.
     */
    fun locate(file: File, commit: String?): SourceRef {
        val canonical = file.canonicalFile
        val dir = if (canonical.isDirectory) canonical else canonical.parentFile
        val top = commit?.let { git(dir, "rev-parse", "--show-toplevel") }
            ?: return SourceRef(file.name)
        val path = File(top).canonicalFile.toPath().relativize(canonical.toPath()).toString().replace('\\', '/')
        val remote = git(dir, "config", "--get", "remote.origin.url")
        val url = remote?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?.removeSuffix(".git")?.let { "$it/blob/$commit/$path" }
        return SourceRef(path, remote, commit, url)
    }

    /** The trimmed output of `git args` run in [dir], or null when git fails or is missing. */
    internal fun git(dir: File, vararg args: String): String? = try {
        val process = ProcessBuilder(listOf("git") + args)
            .directory(dir)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        if (process.waitFor() == 0 && output.isNotEmpty()) output else null
    } catch (e: IOException) {
        null
    }
}

/*
 * Parses the -o/--output values: path[:FORMAT[:PROFILE]].
 */
package archi.linked.converter.core

import java.io.File

import org.eclipse.rdf4j.rio.RDFFormat

/** One artifact to write: where, in what format, with what profile. */
class OutputSpec(val file: File, val format: RDFFormat, val profile: Profile) {

    /** What of the diagrams an artifact keeps. */
    enum class Profile(val id: String) {
        FULL("full"),
        NO_GEOMETRY("no-geometry"),
        NO_VIEWS("no-views"),
        NO_DIAGRAMS("no-diagrams");

        /** True for every profile that leaves something out. */
        val isFiltering: Boolean get() = this != FULL
    }

    companion object {
        // TriG and Turtle are written in their RDF-star form, so triple terms survive.
        private val FORMATS = linkedMapOf(
            "TRIG" to RDFFormat.TRIGSTAR,
            "TURTLE" to RDFFormat.TURTLESTAR,
            "JSONLD" to RDFFormat.JSONLD,
            "RDFXML" to RDFFormat.RDFXML,
            "NTRIPLES" to RDFFormat.NTRIPLES,
            "NQUADS" to RDFFormat.NQUADS
        )
        private val EXTENSIONS = mapOf(
            "trig" to "TRIG", "ttl" to "TURTLE", "jsonld" to "JSONLD", "rdf" to "RDFXML",
            "owl" to "RDFXML", "xml" to "RDFXML", "nt" to "NTRIPLES", "nq" to "NQUADS"
        )

        /**
         * One spec per raw value. The format is the value's own, else [format], else the file
         * extension's; the profile defaults to full. Unknown values are user errors; a format
         * without named graphs gets a warning.
         */
        fun fromOptions(outputs: List<String>, format: String?, warn: (String) -> Unit): List<OutputSpec> =
            outputs.map { raw ->
                val parts = raw.split(':')
                require(parts.size <= 3 && parts[0].isNotBlank()) {
                    "--output '$raw' is not path[:FORMAT[:PROFILE]]."
                }
                val file = File(parts[0])
                val formatName = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: format
                    ?: EXTENSIONS[file.extension.lowercase()]
                    ?: throw IllegalArgumentException(
                        "--output '$raw': '.${file.extension}' names no format; add :FORMAT or --format.")
                val rdfFormat = FORMATS[formatName.uppercase()] ?: throw IllegalArgumentException(
                    "--output '$raw': unknown format '$formatName'. Accepted: ${FORMATS.keys.joinToString(", ")}.")
                val profileId = parts.getOrNull(2)?.takeIf { it.isNotBlank() } ?: Profile.FULL.id
                val profile = Profile.entries.firstOrNull { it.id == profileId.lowercase() }
                    ?: throw IllegalArgumentException("--output '$raw': unknown profile '$profileId'. " +
                        "Accepted: ${Profile.entries.joinToString(", ") { it.id }}.")
                if (!rdfFormat.supportsContexts()) {
                    warn("${file.name}: ${formatName.uppercase()} has no named graphs, so the graphs are merged.")
                }
                OutputSpec(file, rdfFormat, profile)
            }
    }
}

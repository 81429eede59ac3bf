/*
 * Settles the model id of one input: the id given for it, or one derived from its file name.
 */
package archi.linked.converter.core

import java.io.File

/** The model id an input is converted under. */
object DeclaredIdentity {
    private val NOT_ID = Regex("[^a-z0-9._-]+")

    /**
     * [candidate] when given; else, with [requireId], an error naming [file]; else the file name
     * without its extension, lowercased, with every run of other characters turned into a dash.
     */
    fun modelId(candidate: String?, file: File, requireId: Boolean): String {
        if (!candidate.isNullOrBlank()) return candidate
        require(!requireId) {
            "No model id for ${file.path}: --require-id is set, so give --model-id or a " +
                "model-id in its diagrams index entry."
        }
        return file.nameWithoutExtension.lowercase().replace(NOT_ID, "-").trim('-').ifEmpty { "model" }
    }
}

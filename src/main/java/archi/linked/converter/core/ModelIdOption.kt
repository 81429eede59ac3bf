/*
 * Checks the --model-id option against the run it is given to.
 */
package archi.linked.converter.core

/** The explicit model id of a run. */
object ModelIdOption {
    /**
     * Returns [modelId] unchanged. Warns when several inputs will share it, and when an index is
     * in use, whose entries' own ids win for the files they describe.
     */
    fun resolve(modelId: String?, activeCount: Int, indexed: Boolean, warn: (String) -> Unit): String? {
        if (modelId == null) return null
        if (activeCount > 1) {
            warn("--model-id '$modelId' is given to $activeCount inputs, so they are merged into one model.")
        }
        if (indexed) {
            warn("--model-id '$modelId' applies only to inputs whose diagrams index entry gives no model-id.")
        }
        return modelId
    }
}

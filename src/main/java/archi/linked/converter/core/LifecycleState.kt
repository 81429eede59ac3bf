/*
 * The lifecycle states a diagrams index entry can be in, and the selection of states a run
 * converts.
 */
package archi.linked.converter.core

/** Lifecycle state of an indexed model. */
enum class LifecycleState(val id: String) {
    DRAFT("draft"),
    IN_REVIEW("in-review"),
    PUBLISH("publish"),
    DEPRECATED("deprecated"),
    ARCHIVED("archived");

    companion object {
        private val ACCEPTED = entries.joinToString(", ") { it.id }

        /** The state written as [id]; an unknown one is a user error. */
        fun of(id: String): LifecycleState =
            entries.firstOrNull { it.id == id.trim().lowercase() }
                ?: throw IllegalArgumentException("Unknown lifecycle state '$id'. Accepted: $ACCEPTED.")

        /** Every state but [excludeStates]; leaving none is a user error. */
        fun selection(excludeStates: List<String>): Set<LifecycleState> {
            val selected = entries.toSet() - excludeStates.filter { it.isNotBlank() }.map(::of).toSet()
            require(selected.isNotEmpty()) {
                "--exclude-states names every lifecycle state, so nothing would be converted."
            }
            return selected
        }

        /** A notice when a deprecated include option was given, else null. */
        fun redundantSelectionNotice(includeStates: List<String>, includeDrafts: Boolean): String? =
            if (includeStates.isEmpty() && !includeDrafts) null
            else "--include-states and --include-drafts are deprecated and ignored: every lifecycle " +
                "state is processed by default. Use --exclude-states to leave states out."
    }
}

/*
 * What a diagrams index entry says about the model of one file.
 */
package archi.linked.converter.core

/** Index metadata of one model. */
data class ModelMetadata(
    val modelId: String?,
    val lifecycleState: LifecycleState = LifecycleState.PUBLISH,
    val architectureState: String? = null,
    val modelArchitectureState: String? = null,
    /** Model id of the model that replaces this one. */
    val successor: String? = null,
    /** Prefix → namespace, for the prefixed names in the assertions. */
    val prefixes: Map<String, String> = emptyMap(),
    /** From `elements:`, each with the name of the entity it is about. */
    val assertions: List<Assertion> = emptyList(),
    /** From `links:`, about the view; their values are link targets. */
    val viewAssertions: List<Assertion> = emptyList(),
    /** From `data:`, about the model. */
    val modelAssertions: List<Assertion> = emptyList()
) {
    /** One property value; [subject] names an entity for element assertions, else null. */
    data class Assertion(
        val subject: String?,
        val property: String,
        val value: String,
        val isLink: Boolean = false
    )
}

/*
 * One status entry whose type, level and message may each be null.
 */
package archi.linked.converter.backstage

data class BackstageStatusItem(
    val type: String?,
    val level: String?,
    val message: String?
)

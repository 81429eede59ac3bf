/*
 * Optional display name, email and picture; each may be null.
 */
package archi.linked.converter.backstage

data class BackstageProfile(
    val displayName: String? = null,
    val email: String? = null,
    val picture: String? = null
)

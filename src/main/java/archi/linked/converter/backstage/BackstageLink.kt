/*
 * Holds one link's URL plus optional title, icon and type.
 */
package archi.linked.converter.backstage

data class BackstageLink(
    val url: String,
    val title: String? = null,
    val icon: String? = null,
    val type: String? = null
)

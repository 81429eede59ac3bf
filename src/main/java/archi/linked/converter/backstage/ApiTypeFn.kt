/*
 * Exposes BackstageWellKnown.apiType as a function; the pair's second element is nullable.
 */
package archi.linked.converter.backstage

internal class ApiTypeFn(private val wellKnown: BackstageWellKnown) : (String) -> Pair<String, String?> {
    override fun invoke(value: String): Pair<String, String?> = wellKnown.apiType(value)
}

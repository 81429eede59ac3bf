/*
 * Exposes BackstageWellKnown.systemType as a function; the pair's second element is nullable.
 */
package archi.linked.converter.backstage

internal class SystemTypeFn(private val wellKnown: BackstageWellKnown) : (String) -> Pair<String, String?> {
    override fun invoke(value: String): Pair<String, String?> = wellKnown.systemType(value)
}

/*
 * Exposes BackstageWellKnown.locationType as a function; the pair's second element is nullable.
 */
package archi.linked.converter.backstage

internal class LocationTypeFn(private val wellKnown: BackstageWellKnown) : (String) -> Pair<String, String?> {
    override fun invoke(value: String): Pair<String, String?> = wellKnown.locationType(value)
}

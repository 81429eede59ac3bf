/*
 * Makes the same componentType lookup as ComponentTypeFn, as a separate function class.
 */
package archi.linked.converter.backstage

internal class ComponentTypeFn2(private val wellKnown: BackstageWellKnown) : (String) -> Pair<String, String?> {
    override fun invoke(value: String): Pair<String, String?> = wellKnown.componentType(value)
}

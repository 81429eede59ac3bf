/*
 * Exposes BackstageWellKnown.componentType as a function value; the pair's second element may be
 * null.
 */
package archi.linked.converter.backstage

/** Looks up a value in [BackstageWellKnown] for [LinkedArchiEmitter]. */
internal class ComponentTypeFn(private val wellKnown: BackstageWellKnown) : (String) -> Pair<String, String?> {
    override fun invoke(value: String): Pair<String, String?> = wellKnown.componentType(value)
}

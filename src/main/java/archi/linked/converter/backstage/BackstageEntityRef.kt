/*
 * Identifies a catalog entity by kind, namespace and name, and derives a display ref, a lowercase
 * lookup key and a slash path from it.
 */
package archi.linked.converter.backstage

data class BackstageEntityRef(
    val kind: String,
    val namespace: String,
    val name: String
) {
    val ref: String
        get() = "$kind:$namespace/$name"

    /**
     * Lowercased so refs differing only in case share a key, e.g. "Component:Default/Api" gives
     * "component:default/api".
     */
    val key: String
        get() = ref.lowercase()

    /**
     * Every colon becomes a slash, e.g. "component:default/api" becomes "component/default/api".
     */
    val elementPath: String
        get() = key.replace(':', '/')

    companion object {
        const val DEFAULT_NAMESPACE: String = "default"

        fun of(entity: BackstageEntity): BackstageEntityRef =
            BackstageEntityRef(entity.kind, entity.namespace, entity.name)

        // Parses "[kind:][namespace/]name", falling back to the given defaults for missing parts.
        fun parse(
            raw: String,
            defaultKind: String,
            defaultNamespace: String = DEFAULT_NAMESPACE
        ): BackstageEntityRef? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            // Splits at the first colon, then at the first slash, so "api:team/x/y" yields
            // namespace "team" and name "x/y".
            val colon = trimmed.indexOf(':')
            val kind = if (colon >= 0) trimmed.substring(0, colon).trim() else defaultKind
            val refPart = if (colon >= 0) trimmed.substring(colon + 1).trim() else trimmed
            val slash = refPart.indexOf('/')
            val namespace = if (slash >= 0) refPart.substring(0, slash).trim() else defaultNamespace
            val nameValue = if (slash >= 0) refPart.substring(slash + 1).trim() else refPart
            // An explicit part that trims to empty gives null, e.g. ":foo" or "team/".
            if (kind.isEmpty() || namespace.isEmpty() || nameValue.isEmpty()) return null
            return BackstageEntityRef(kind, namespace, nameValue)
        }
    }
}

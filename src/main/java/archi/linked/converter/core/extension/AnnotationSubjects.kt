/*
 * Finds the entity an extension assertion names, among the names each entity may be called by.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI

/** Entities by the names that address them. */
class AnnotationSubjects private constructor(private val byName: Map<String, List<IRI>>) {

    /**
     * The one entity that [candidate] names, or null. A name shared by several entities is
     * handed to [onAmbiguous] with them, and also gives null.
     */
    fun resolve(candidate: String, onAmbiguous: (String, List<IRI>) -> Unit): IRI? {
        val matches = byName[candidate].orEmpty()
        if (matches.size > 1) onAmbiguous(candidate, matches)
        return matches.singleOrNull()
    }

    companion object {
        fun of(aliases: List<Pair<IRI, List<String>>>): AnnotationSubjects {
            val byName = LinkedHashMap<String, MutableList<IRI>>()
            for ((iri, names) in aliases) {
                for (name in names.distinct()) {
                    val list = byName.getOrPut(name) { ArrayList() }
                    if (iri !in list) list.add(iri)
                }
            }
            return AnnotationSubjects(byName)
        }
    }
}

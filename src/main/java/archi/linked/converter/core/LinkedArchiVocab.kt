/*
 * The arch: (core) terms that the emitters write.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

/** Core vocabulary terms under [nsCore]; this converter writes no diagram terms of [nsCoreVis]. */
@Suppress("UNUSED_PARAMETER")
class LinkedArchiVocab(vf: ValueFactory, nsCore: String, nsCoreVis: String) {
    /**
     * Every term but rdfReifies is minted once per instance from nsCore. The IRIs therefore follow
     * whatever namespace the options give, while ConversionVerifier matches its own fixed core
     * namespace.
     */
    val model: IRI = vf.createIRI(nsCore, "Model")
    val element: IRI = vf.createIRI(nsCore, "Element")
    val modelConcept: IRI = vf.createIRI(nsCore, "ModelConcept")
    val inModel: IRI = vf.createIRI(nsCore, "inModel")
    val modelConformsToMetamodel: IRI = vf.createIRI(nsCore, "modelConformsToMetamodel")
    val qualifiedRelationship: IRI = vf.createIRI(nsCore, "QualifiedRelationship")
    val source: IRI = vf.createIRI(nsCore, "source")
    val target: IRI = vf.createIRI(nsCore, "target")
    val hasQualifiedRelationship: IRI = vf.createIRI(nsCore, "hasQualifiedRelationship")
    /**
     * rdfReifies lies in the RDF namespace, so it stays the same whatever nsCore is.
     */
    val rdfReifies: IRI = vf.createIRI(RDF.NAMESPACE, "reifies")
    /**
     * dependsOnType and dependsOn differ only in the case of the local name's first letter, as do
     * association and associatedWith's class, so mixing them up still yields a valid IRI.
     */
    val dependsOnType: IRI = vf.createIRI(nsCore, "DependsOn")
    val qualifiedDependsOn: IRI = vf.createIRI(nsCore, "qualifiedDependsOn")
    val dependsOn: IRI = vf.createIRI(nsCore, "dependsOn")
    val association: IRI = vf.createIRI(nsCore, "Association")
    val qualifiedAssociation: IRI = vf.createIRI(nsCore, "qualifiedAssociation")
    val associatedWith: IRI = vf.createIRI(nsCore, "associatedWith")
    /**
     * folder, hasFolder and folderMember are the terms the base emitter writes for the standard
     * folders and their members.
     */
    val folder: IRI = vf.createIRI(nsCore, "Folder")
    val hasFolder: IRI = vf.createIRI(nsCore, "hasFolder")
    val folderMember: IRI = vf.createIRI(nsCore, "folderMember")
    /**
     * Both state terms take plain literals from emitArchitectureState, which skips either one when
     * its value is null.
     */
    val architectureState: IRI = vf.createIRI(nsCore, "architectureState")
    val modelArchitectureState: IRI = vf.createIRI(nsCore, "modelArchitectureState")
}

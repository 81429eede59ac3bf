package archi.linked.converter.backstage

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.SourceMap
import archi.linked.converter.core.TypeMapping
import java.io.File

/**
 * Run options for the Backstage conversion.
 */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String = "https://meta.linked.archi/core#",
    val nsCoreVis: String = "https://meta.linked.archi/core-vis#",
    val typeMapping: TypeMapping = TypeMapping.EMPTY,
    val emitSkosLabels: Boolean = true,
    val labelLanguage: String = "en",
    val emitIdentifiers: Boolean = true,
    val emitDirectRelTriples: Boolean = true,
    val metadata: ModelMetadata? = null,
    val emitExtensionData: Boolean = false,
    val nsGlobalId: String? = null,
    val nsVocab: String? = null,
    val runProvenance: ConversionProvenance.Run? = null,
    val sourceMap: SourceMap = SourceMap.empty(),
    /** True when the run has more than one input. */
    val severalInputs: Boolean = false,
)

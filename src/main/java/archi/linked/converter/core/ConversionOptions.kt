/*
 * The options every converter shares, as the base emitter reads them.
 */
package archi.linked.converter.core

import java.io.File

/** Core conversion options. */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String,
    val nsCoreVis: String,
    val typeMapping: TypeMapping
)

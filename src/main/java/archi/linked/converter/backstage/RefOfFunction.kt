/*
 * Exposes LinkedArchiEmitter.refOf as a (File) -> SourceRef function. The map, emitter and options
 * are fixed at construction, so each call only supplies the file and gets that file's source
 * reference.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.ConversionProvenance

import java.io.File

/** Resolves the source reference of a file for [LinkedArchiEmitter]. */
internal class RefOfFunction(
        private val refByFile: MutableMap<File, ConversionProvenance.SourceRef>,
        private val emitter: LinkedArchiEmitter,
        private val options: ConversionOptions
) : (File) -> ConversionProvenance.SourceRef {
    override fun invoke(file: File): ConversionProvenance.SourceRef =
            emitter.refOf(refByFile, options, file)
}

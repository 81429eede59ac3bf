/*
 * Passes a fresh App and the raw arguments to CliRunner; exitProcess then ends the JVM.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.cli.CliRunner

import kotlin.system.exitProcess

/**
 * Runtime entry point.
 *
 * Delegates to [CliRunner] and exits with its exit code.
 */
fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}

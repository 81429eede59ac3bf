/*
 * Runs a picocli command line and turns user errors into one [ERROR] line and an exit code.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/** Entry point shared by the converters' main functions. */
object CliRunner {
    /** Exit code of a user error: a bad option, a failed check or a missing file. */
    const val USER_ERROR = 2

    /** Runs [command] with [args]; returns the command's exit code, or [USER_ERROR]. */
    fun run(command: Any, args: Array<String>): Int =
        CommandLine(command)
            .setParameterExceptionHandler { ex, _ -> fail(ex) }
            .setExecutionExceptionHandler { ex, _, _ -> fail(ex) }
            .execute(*args)

    private fun fail(ex: Exception): Int {
        System.err.println("[ERROR] ${ex.message ?: ex.javaClass.simpleName}")
        return USER_ERROR
    }
}

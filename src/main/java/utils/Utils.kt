package utils

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Returns the command's standard output; null only if starting or reading the process throws
 * IOException.
 */
fun runCommand(command: List<String>): String? {
    try {
        val process = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start();
        process.waitFor(60, TimeUnit.SECONDS);
        return process.inputStream.bufferedReader().readText()
    } catch (e: IOException) {
        e.printStackTrace();
        return null
    }
}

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
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        process.outputStream.close()
        // Output is read before the wait, so a reply larger than the pipe buffer cannot stall it.
        val out = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy()
        return out
    } catch (e: IOException) {
        e.printStackTrace();
        return null
    }
}

package com.valrenia.infra

import java.io.IOException
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect.PIPE
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import mu.KotlinLogging

val space = Regex("\\s+")

val logger = KotlinLogging.logger {}

/**
 * Arguments are split on runs of whitespace, so no single argument can contain a space; the array
 * overload takes them as given.
 */
fun String.runCommand(input: InputStream, waitForSeconds: Long): InputStream =
    space.split(this).toTypedArray().runCommand(input, waitForSeconds)

fun Array<String>.runCommand(input: InputStream, waitForSeconds: Long): InputStream {
    val process =
        ProcessBuilder(*this)
            .redirectInput(PIPE)
            .redirectError(PIPE)
            .redirectOutput(PIPE)
            .start()

    // stdout and stderr are read while the process runs, so a command that writes more than a pipe
    // holds is not blocked.
    val output = process.inputStream.readInBackground()
    val errors = process.errorStream.readInBackground()

    // only send input to stdin if there *is actually* something to send.
    if (input.available() > 0) {
        // Closing stdin signals end of input to the child. When nothing is available it is left
        // open.
        process.outputStream.use { outputStream ->
            input.transferTo(outputStream)
        }
    }

    // exitValue() below is only reached once the process has exited within the limit.
    if (!process.waitFor(waitForSeconds, TimeUnit.SECONDS)) {
        process.destroy()

        try {
            // stderr is read only after destroy(), so it holds whatever the process wrote before
            // it was stopped.
            val errorsAsString = process.errorStream.bufferedReader().use { it.readText() }
            throw TimeoutException(
                "execution timed out after ${waitForSeconds}s: ${joinToString(" ")}\n$errorsAsString",
            )
        } catch (_: IOException) {
            // Still reported as a timeout even when stderr cannot be read.
            throw TimeoutException("execution timed out after ${waitForSeconds}s: no error output from script")
        }
    }

    if (process.exitValue() != 0) {
        throw CommandFailure(
            joinToString(" "),
            process.exitValue(),
            output.get(waitForSeconds, TimeUnit.SECONDS).readStream(),
            errors.get(waitForSeconds, TimeUnit.SECONDS).readStream(),
        )
    }

    // The caller receives the whole of stdout and is responsible for closing it.
    return output.get(waitForSeconds, TimeUnit.SECONDS)
}

private fun InputStream.readInBackground() =
    FutureTask<InputStream> { readBytes().inputStream() }.also { thread(isDaemon = true, block = it::run) }

/**
 * A read failure is logged and yields "", so the failure can still be reported.
 */
private fun InputStream.readStream() =
    bufferedReader().use {
        try {
            it.readText()
        } catch (e: IOException) {
            logger.warn { "Unexpected exception reading stream ${e.message}" }
            ""
        }
    }

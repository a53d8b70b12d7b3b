/*
 * Tests the runCommand extension on String and on Array. It feeds the given stream to a process
 * and returns its stdout as a stream. A non-zero exit raises CommandFailure, and running past the
 * limit in the last argument raises TimeoutException.
 */
package com.valrenia.infra

import java.io.InputStream
import java.time.Duration
import java.util.concurrent.TimeoutException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively

class CmdRunnerTest {
    private fun InputStream.text() = bufferedReader().use { it.readText() }

    @Test
    fun `feeds input to the command and returns its stdout`() {
        assertEquals("HELLO", "tr a-z A-Z".runCommand("hello".byteInputStream(), 5).text())
    }

    @Test
    fun `input and output larger than a pipe holds`() {
        // That is 600,000 bytes each way, well above a typical 64 KiB pipe buffer. runCommand
        // would hang if it wrote all input before draining stdout, and the preemptive timeout
        // turns such a hang into a failure.
        val text = "hello\n".repeat(100_000)
        val output = assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            "tr a-z A-Z".runCommand(text.byteInputStream(), 5).text()
        }
        assertEquals(text.uppercase(), output)
    }

    @Test
    fun `array overload keeps an argument holding a space`() {
        // printf gets "[%s]" and "a b" as two arguments and prints "[a b]". Had "a b" been split,
        // printf would print "[a][b]".
        assertEquals("[a b]", arrayOf("printf", "[%s]", "a b").runCommand(InputStream.nullInputStream(), 5).text())
    }

    @Test
    fun `non-zero exit gives CommandFailure with exit code and stderr`() {
        val failure = assertThrows<CommandFailure> {
            // sh -c lets one command write to both streams and pick exit code 3. stdout lands in
            // outputAsString and stderr in response.
            arrayOf("sh", "-c", "echo out; echo oops >&2; exit 3").runCommand(InputStream.nullInputStream(), 5)
        }
        assertEquals(3, failure.exitCode)
        assertEquals("out\n", failure.outputAsString)
        assertEquals("oops\n", failure.response)
    }

    @Test
    fun `command past its limit gives TimeoutException`() {
        assertThrows<TimeoutException> { "sleep 10".runCommand(InputStream.nullInputStream(), 1) }
    }
}

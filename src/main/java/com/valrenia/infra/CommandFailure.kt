/*
 * Carries a failed command, its exit code and captured output; toString returns the composed
 * message.
 */
package com.valrenia.infra

data class CommandFailure(
    val cmd: String,
    val exitCode: Int,
    val outputAsString: String,
    val response: String,
) : RuntimeException("execution of $cmd failed with code $exitCode:\n$outputAsString, $response") {
    override fun toString(): String {
        return message!!
    }
}

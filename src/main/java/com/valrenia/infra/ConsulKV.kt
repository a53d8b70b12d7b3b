/*
 * Stores and reads string values in a Consul key-value store over its HTTP API; every failure
 * except a missing key becomes ConsulKVException.
 */
package com.valrenia.infra

import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class ConsulKV(private val consulAddr: String = System.getenv("CONSUL_HTTP_ADDR") ?: "http://localhost:8500") {
    @Throws(ConsulKVException::class)
    fun setValue(key: String, value: String) {
        try {
            val url = URL("$consulAddr/v1/kv/$key")
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "PUT"
                doOutput = true
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(value) }
            }
            // Any status other than 200 fails this check, and the catch below wraps it.
            check(connection.responseCode == 200) { "Failed to write key; PUT $url returned ${connection.responseCode}" }
        } catch (e: Exception) {
            throw ConsulKVException(consulAddr, key, e)
        }
    }

    @Throws(ConsulKVException::class)
    fun getValue(key: String): String? {
        return try {
            // With raw=true the body is the stored value itself, not JSON.
            URL("$consulAddr/v1/kv/$key?raw=true").readBytes().toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            null
        } catch (e: Exception) {
            throw ConsulKVException(consulAddr, key, e)
        }
    }
}

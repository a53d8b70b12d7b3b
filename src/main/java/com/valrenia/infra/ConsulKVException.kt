/*
 * Wraps a Consul access failure, naming the key and address in its message.
 */
package com.valrenia.infra

class ConsulKVException(private val consulAddr: String, private val key: String, override val cause: Throwable) :
    Exception("Failed to access key $key on $consulAddr: ${cause.message}", cause)

/*
 * Tests ConsulKV against an in-memory ConsulStub on a loopback port. It covers a round trip of a
 * non-ASCII value, null for an unset key, and ConsulKVException when nothing listens or a write
 * gets no 200.
 */
package com.valrenia.infra

import ConsulStub
import java.net.ServerSocket
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConsulKVTest {
    private val stub = ConsulStub()
    private val consul = ConsulKV(stub.address)

    @AfterAll
    fun stop() = stub.stop()

    @Test
    fun `a value set is read back`() {
        // Umlauts and CJK characters check that the value's encoding survives both the write and
        // the read.
        consul.setValue("app/name", "Grüße, 世界")
        assertEquals("Grüße, 世界", consul.getValue("app/name"))
    }

    @Test
    fun `a key never set reads as null`() {
        assertNull(consul.getValue("never/set"))
    }

    @Test
    fun `getValue where nothing listens gives ConsulKVException naming key and address`() {
        // Binding port 0 and closing the socket at once yields a port that is very likely free, so
        // the connection is refused.
        val address = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val e = assertThrows<ConsulKVException> { ConsulKV(address).getValue("some/key") }
        assertTrue(e.message!!.contains("some/key") && e.message!!.contains(address), e.message)
    }

    @Test
    fun `setValue not answered 200 gives ConsulKVException`() {
        // The /prefix base puts the request outside the stub's /v1/kv/ context, so HttpServer
        // answers 404.
        assertThrows<ConsulKVException> { ConsulKV("${stub.address}/prefix").setValue("app/colour", "red") }
    }
}

/*
 * Tests ServiceDiscovery against a real dnsmasq on a free loopback UDP port, plus a small
 * HttpServer. DNS is pointed at dnsmasq before any lookup. discover must return each SRV record
 * with its host's A address. convertServiceURL must swap a service+http URL for an instance's http
 * URL, and after initialize such URLs open directly. The tests need /usr/sbin/dnsmasq and
 * permission for --user=root.
 */
package com.valrenia.infra

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServiceDiscoveryTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
        // The length of 5 matches the "hello" body that the last test reads back.
        createContext("/hello") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
        start()
    }
    /**
     * The port comes from a UDP socket closed at once, which dnsmasq then binds.
     */
    private val dns = "127.0.0.1:${DatagramSocket(0, loopback).use { it.localPort }}"
    /**
     * Foreground mode lets destroy stop it. With no resolv, hosts or config file, only the listed
     * records answer. Each SRV entry is name, target, port, priority, weight; the _hello entry
     * targets the HttpServer's port.
     */
    private val dnsmasq = ProcessBuilder(
        "/usr/sbin/dnsmasq", "--keep-in-foreground", "--port=${dns.substringAfter(':')}", "--listen-address=127.0.0.1",
        "--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--user=root",
        "--srv-host=_web._tcp.example.test,web1.example.test,8081,1,1",
        "--srv-host=_web._tcp.example.test,web2.example.test,8082,1,1",
        "--srv-host=_hello._tcp.example.test,web1.example.test,${http.address.port}",
        "--host-record=web1.example.test,127.0.0.1",
        "--host-record=web2.example.test,127.0.0.2",
    ).inheritIO().start()

    @BeforeAll
    fun waitForDnsmasq() {
        // DNS is a "host:port" string and must be set before the first lookup.
        ServiceDiscovery.DNS = dns
        // Polls up to 50 times, 100 ms apart (about 5 s), until dnsmasq answers. If it never does,
        // the loop ends quietly and the tests fail instead.
        repeat(50) {
            try {
                ServiceDiscovery.discover("_web._tcp.example.test")
                return
            } catch (_: ServiceDiscoveryException) {
                Thread.sleep(100)
            }
        }
    }

    @AfterAll
    fun stop() {
        dnsmasq.destroy()
        dnsmasq.waitFor()
        http.stop(0)
    }

    @Test
    fun `discover gives every SRV record with the address of its host`() {
        val found = ServiceDiscovery.discover("_web._tcp.example.test").map { "${it.hostString}:${it.port}" }
        // Compared as sets, since the SRV answer order is not fixed.
        assertEquals(setOf("127.0.0.1:8081", "127.0.0.2:8082"), found.toSet())
    }

    @Test
    fun `discover of a name without records gives ServiceDiscoveryException naming the DNS server`() {
        val e = assertThrows<ServiceDiscoveryException> { ServiceDiscovery.discover("_none._tcp.example.test") }
        assertTrue(e.message!!.contains(dns), e.message)
    }

    @Test
    fun `convertServiceURL gives the URL of an instance and leaves plain URLs alone`() {
        val converted = ServiceDiscovery.convertServiceURL(URL("service+http://_web._tcp.example.test/path?q=1")).toString()
        // Either instance is acceptable. The scheme becomes http while the path and query carry
        // over.
        assertTrue(converted in setOf("http://127.0.0.1:8081/path?q=1", "http://127.0.0.2:8082/path?q=1"), converted)
        val plain = URL("http://example.test/path")
        // assertSame checks that a non-service URL is returned as the very same object.
        assertSame(plain, ServiceDiscovery.convertServiceURL(plain))
    }

    @Test
    fun `a service+http URL reads from the discovered instance`() {
        // Called twice on purpose: a repeated call must not throw.
        ServiceDiscovery.initialize()
        ServiceDiscovery.initialize()
        assertEquals("hello", URL("service+http://_hello._tcp.example.test/hello").readText())
        // A service with no records fails when the connection is opened, as an IOException.
        assertThrows<IOException> { URL("service+http://_none._tcp.example.test/").openConnection() }
    }
}

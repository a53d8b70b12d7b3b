package com.valrenia.infra

import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.URLStreamHandlerFactory
import java.util.Properties
import javax.naming.Context
import javax.naming.NamingException
import javax.naming.directory.InitialDirContext

object ServiceDiscovery {
    const val PROTOCOL_PREFIX = "service+"

    /**
     * Defaults to localhost:53 when DNS_SERVER is unset; internal and mutable so code in this
     * module can point lookups elsewhere.
     */
    internal var DNS = System.getenv("DNS_SERVER") ?: "localhost:53"

    /**
     * Resolves service discovery strings of the form "_svc._tcp.service.name"
     * to a list of addresses and ports.
     * A service may be reachable at multiple addresses, so a list is returned.
     */
    fun discover(address: String): List<InetSocketAddress> {
        // Passed to the JNDI DNS provider as strings: the initial timeout in milliseconds and the
        // retry count.
        val timeout = System.getenv("DNS_TIMEOUT") ?: "100"
        val retries = System.getenv("DNS_RETRIES") ?: "2"
        try {
            val env = mapOf(
                Context.INITIAL_CONTEXT_FACTORY to "com.sun.jndi.dns.DnsContextFactory",
                Context.PROVIDER_URL to "dns://$DNS",
                "com.sun.jndi.dns.timeout.initial" to timeout,
                "com.sun.jndi.dns.timeout.retries" to retries,
            )
            // InitialDirContext takes a Hashtable, which Properties is.
            val prop = Properties()
            prop.putAll(env)
            val lookup = InitialDirContext(prop)

            // Attributes may be multi-valued, containing multiple SRV records
            // ("_svc._tcp.service.name 300 IN SRV 1 1 8080 service.name" for example).
            //
            // Each SRV record consists of 4 fields, as a string.
            // 1. Priority
            // 2. Weight
            // 3. Port number
            // 4. Hostname which resolves to A records.
            val attr = lookup.getAttributes(address, arrayOf("SRV")).get("srv")
            val records = attr.all.toList().map { it.toString() }

            // "1 1 8080 service.name" splits into four fields, giving ("service.name", "8080").
            val entries = records
                .map { it.split(" ") }
                .map { l -> l[3] to l[2] }

            // Each distinct host is queried once, and only its first A record is kept.
            val ips = entries
                .map { it.first }
                .toSet()
                .associateWith {
                    // it: e.g. "service.name"
                    val addressAttr = lookup.getAttributes(it, arrayOf("A")).get("a")
                    addressAttr.get(0).toString()
                }

            // createUnresolved skips a second lookup, since the host string is already the address
            // from the A record.
            return entries.map { (name, port) -> InetSocketAddress.createUnresolved(ips[name], port.toInt()) }
        } catch (e: NamingException) {
            throw ServiceDiscoveryException(address, DNS).initCause(e)
        }
    }

    fun convertServiceURL(u: URL): URL {
        if (!u.protocol.startsWith(PROTOCOL_PREFIX)) {
            return u
        }
        val matches = discover(u.host)
        return URL(u.protocol.removePrefix(PROTOCOL_PREFIX), matches.first().hostString, matches.first().port, u.file)
    }

    fun initialize() {
        // When this method is called twice,
        // URL.setURLStreamHandlerFactory method throws Error "factory already defined".
        // As a workaround, we check whether URLStreamHandlerFactory is installed,
        // and skip it if it is not necessary.
        if (protocolRegistered()) {
            return
        }
        val provider = ServiceDiscoveryProvider()
        // This can succeed only once per JVM, hence the check above.
        URL.setURLStreamHandlerFactory(object : URLStreamHandlerFactory {
            override fun createURLStreamHandler(protocol: String?) =
                provider.createURLStreamHandler(protocol)
        })
        if (!protocolRegistered()) {
            throw IllegalStateException("Failed to initialize service discovery.")
        }
    }

    private fun protocolRegistered() =
        // Is `service+http` protocol registered?
        try {
            // If `service+http` protocol is already registered, this will succeed.
            URL("service+http://my-service/")
            true
        } catch (e: MalformedURLException) {
            // Otherwise it throws MalformedURLException.
            false
        }
}

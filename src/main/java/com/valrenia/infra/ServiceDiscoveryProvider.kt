/*
 * Returns a Handler for protocols starting with the service+ prefix, and null for any other or
 * null protocol; ServiceDiscovery.initialize wraps it as the URL stream handler factory.
 */
package com.valrenia.infra

import java.net.URLStreamHandler
import java.net.spi.URLStreamHandlerProvider

class ServiceDiscoveryProvider : URLStreamHandlerProvider() {
    override fun createURLStreamHandler(protocol: String?): URLStreamHandler? =
        if (protocol?.startsWith(ServiceDiscovery.PROTOCOL_PREFIX) == true) {
            Handler()
        } else {
            null
        }
}

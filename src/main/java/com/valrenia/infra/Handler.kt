/*
 * Opens a URL by rewriting it through ServiceDiscovery.convertServiceURL and connecting to the
 * result; discovery failures surface as IOException, the type openConnection declares.
 */
package com.valrenia.infra

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class Handler : URLStreamHandler() {
    override fun openConnection(u: URL?): URLConnection {
        return try {
            ServiceDiscovery.convertServiceURL(u!!).openConnection()
        } catch (e: ServiceDiscoveryException) {
            throw IOException("Failed to open connection to $u", e)
        }
    }
}

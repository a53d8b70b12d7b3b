/*
 * Unchecked error naming the address and DNS server of a failed lookup.
 */
package com.valrenia.infra

class ServiceDiscoveryException(address: String, dns: String) : RuntimeException(
    "Failed to resolve $address using DNS $dns",
)

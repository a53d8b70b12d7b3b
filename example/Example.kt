// The library's example: a caller's part for every job. VERB ARGS..., see README.md.
import com.valrenia.infra.CommandFailure
import com.valrenia.infra.ConsulKV
import com.valrenia.infra.ConsulKVException
import com.valrenia.infra.ServiceDiscovery
import com.valrenia.infra.ServiceDiscoveryException
import com.valrenia.infra.runCommand
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeoutException
import kotlin.system.exitProcess

/**
 * Dispatches on the first argument; with no arguments firstOrNull gives null, which falls through
 * to the usage branch.
 */
fun main(args: Array<String>) {
    try {
        when (args.firstOrNull()) {
            "run" -> print(args.drop(1).joinToString(" ").runCommand(System.`in`, 10).bufferedReader().use { it.readText() })
            "set" -> ConsulKV().setValue(args[1], args[2])
            "get" -> println(ConsulKV().getValue(args[1]) ?: "${args[1]} is not set")
            "discover" -> ServiceDiscovery.discover(args[1]).forEach { println("${it.hostString}:${it.port}") }
            "fetch" -> {
                // Called before either URL is built, so a service+http address given here can be
                // opened through discovery, as ServiceDiscoveryTest shows.
                ServiceDiscovery.initialize()
                // Prints the instance URL that discovery resolves to; a plain http URL comes back
                // as the same object, unchanged.
                println(ServiceDiscovery.convertServiceURL(URL(args[1])))
                println(URL(args[1]).readText())
            }
            else -> {
                // Exit code 2 marks bad usage, kept apart from the 1 used for failures below.
                System.err.println("usage: run COMMAND... | set KEY VALUE | get KEY | discover NAME | fetch URL")
                exitProcess(2)
            }
        }
    } catch (e: Exception) {
        // Only these library and I/O failures become a one-line message and exit code 1. A
        // malformed URL is also covered, being an IOException. Anything else is rethrown with its
        // stack trace.
        if (e !is CommandFailure && e !is TimeoutException && e !is ConsulKVException &&
            e !is ServiceDiscoveryException && e !is IOException
        ) {
            throw e
        }
        System.err.println(e.message)
        exitProcess(1)
    }
}

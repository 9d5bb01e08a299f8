package com.pelvevex.app

import java.io.File
import java.net.Socket

/**
 * Starts stubs/GameServer.java once per test JVM on the port of the api.base.url setting
 * (surefire sets it to this machine) and stops it when the JVM exits.
 */
object StandInServer {
    val baseUrl: String get() = System.getProperty("api.base.url")
    private val port get() = Regex(":(\\d+)").find(baseUrl.substringAfter("//"))!!.groupValues[1].toInt()

    @Synchronized
    fun ensureStarted() {
        if (listening()) return
        val nightSeconds = System.getProperty("stub.night.seconds", "900")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/GameServer.java",
            "--port", port.toString(), "--night-seconds", nightSeconds,
        ).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(300) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("stand-in server did not start on port $port")
    }

    private fun listening() = try {
        Socket("127.0.0.1", port).use { true }
    } catch (_: Exception) {
        false
    }
}

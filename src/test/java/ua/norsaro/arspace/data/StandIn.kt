package ua.norsaro.arspace.data

/**
 * The stand-in server (stubs/server/server.py): the one .ci/run started (ARSPACE_SERVER_PORT), else
 * one started here for this JVM. [use] points the public services (Net's arspace.web) at it.
 */
object StandIn {
    val base: String by lazy {
        val port = System.getenv("ARSPACE_SERVER_PORT") ?: run {
            val p = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            p.inputStream.bufferedReader().readLine().substringAfterLast(':')
        }
        "http://127.0.0.1:$port"
    }

    fun use(): String = base.also { System.setProperty("arspace.web", "$it/") }
}

// Stands in for an NTRIP caster (the server NtripClient.connect and NtripClient.fetchMountPoints
// talk to): answers "GET /" with a sourcetable of its mounts and "GET /<mount>" with that mount's
// RTCM bytes after checking Basic credentials, and takes the NMEA lines the client sends up.
// Listens on 127.0.0.1 only.
package stubs

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NtripCasterStandIn(port: Int, private val mounts: List<Mount>) {

    class Mount(val name: String, val user: String, val password: String, val rtcm: ByteArray)

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = CopyOnWriteArrayList<Socket>()
    private var acceptor: Thread? = null

    /** The bound port (the free one chosen when started with port 0). */
    val port: Int get() = server.localPort

    /** Every NMEA line the clients sent up, in arrival order. */
    val nmeaLines: MutableList<String> = CopyOnWriteArrayList()

    fun start(): NtripCasterStandIn {
        acceptor = thread(isDaemon = true, name = "caster-accept") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                clients += socket
                thread(isDaemon = true, name = "caster-client") { serve(socket) }
            }
        }
        return this
    }

    fun stop() {
        server.close()
        clients.forEach { try { it.close() } catch (_: IOException) {} }
    }

    fun join() { acceptor?.join() }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val out = socket.getOutputStream()
                val requestLine = reader.readLine() ?: return
                val headers = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }
                    .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }.toMap()
                val parts = requestLine.split(" ")
                if (parts.size < 2 || parts[0] != "GET") return reply(out, "400 Bad Request")
                val path = parts[1].removePrefix("/")
                if (path.isEmpty()) return sendSourcetable(out)
                val mount = mounts.find { it.name == path } ?: return reply(out, "404 Not Found")
                val auth = headers["authorization"].orEmpty()
                val given = if (auth.startsWith("Basic ")) {
                    try { String(Base64.getDecoder().decode(auth.removePrefix("Basic ").trim())) } catch (e: IllegalArgumentException) { "" }
                } else ""
                if (given != "${mount.user}:${mount.password}") return reply(out, "401 Unauthorized")
                // The reply is always the NTRIP 1 "ICY 200 OK" line, even for a request sending
                // Ntrip-Version: Ntrip/2.0, to which a version 2 caster answers "HTTP/1.1 200 OK".
                out.write("ICY 200 OK\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                out.flush()
                // The mount's RTCM bytes go out once and the stream then stays quiet, whereas a
                // real caster keeps forwarding corrections while the client is connected.
                out.write(mount.rtcm)
                out.flush()
                // The connection stays open for the NMEA the client sends up, until it or stop() closes it.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) continue
                    println(line)
                    nmeaLines += line
                }
            }
        } catch (_: IOException) {
        } finally {
            clients -= socket
        }
    }

    private fun sendSourcetable(out: OutputStream) {
        val body = mounts.joinToString("") {
            "STR;${it.name};${it.name};RTCM 3.2;1005(10),1033(10),1074(1);2;GPS;StandIn;KOR;37.50;127.00;0;0;StandIn;none;B;N;0;\r\n"
        } + "ENDSOURCETABLE\r\n"
        out.write(("HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n" +
                "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body").toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun reply(out: OutputStream, status: String) {
        val extra = if (status.startsWith("401")) "WWW-Authenticate: Basic realm=\"NTRIP\"\r\n" else ""
        out.write("HTTP/1.1 $status\r\n${extra}Connection: close\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }
}

/** Usage: <port> <mount>:<user>:<password>:<rtcm file> ... (port 0 = any free port). */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: <port> <mount>:<user>:<password>:<rtcm file> ..." }
    val mounts = args.drop(1).map { spec ->
        val fields = spec.split(":", limit = 4)
        require(fields.size == 4) { "mount must be <mount>:<user>:<password>:<rtcm file>: $spec" }
        NtripCasterStandIn.Mount(fields[0], fields[1], fields[2], File(fields[3]).readBytes())
    }
    val caster = NtripCasterStandIn(args[0].toInt(), mounts).start()
    println("NTRIP caster stand-in on 127.0.0.1:${caster.port}, mounts: ${mounts.joinToString { it.name }}")
    caster.join()
}

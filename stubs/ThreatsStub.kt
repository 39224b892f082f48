/*
 * Stand-in for the threat status server that the large widget reads (unnamed.WidgetRefreshTask):
 * GET https://status.threats.example/v1/threats answers the threat status document, the entries of
 * the data file stubs/threats.json (a JSON array of {"type", "name", "status"}; an empty file lists
 * none) stamped with the file's last change as "updated_at" (Unix seconds).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object ThreatsStub {
    /** The data file; a test may point it at one of its own. */
    var file = File(StubServer.dir, "threats.json")

    fun document(exchange: HttpExchange) {
        val entries = file.readText().trim().ifEmpty { "[]" }
        StubServer.reply(exchange, 200, """{"updated_at":${file.lastModified() / 1000},"entries":$entries}""")
    }
}

/*
 * Runs SupabaseApi against a JDK HttpServer on a free local port. The server records each request
 * as one line of method, path with query, apikey header, Authorization header and body, and
 * replies with the status and body currently held in the fields. Each test sets the answer, makes
 * the call, then compares the recorded lines or the mapped result. failure() turns an error answer
 * into the ApiException the call throws, and stopping the server shows how a refused connection is
 * reported.
 */
package my.com.valvilin.mobile.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

/** SupabaseApi against a local HTTP server: what it sends, and how answers and failures map. */
class SupabaseApiTest {
    /**
     * Status and body for the next answer; tests change them between calls.
     */
    private var status = 200
    private var answer = ""
    /**
     * One line is appended per request, in arrival order, for the final comparison.
     */
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the system choose a free port, which is read back below to build the API's base
     * url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            seen += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("apikey")} " +
                "${ex.requestHeaders.getFirst("Authorization")} $body"
            val bytes = answer.toByteArray()
            // A length of -1 tells HttpServer there is no body, so an empty answer such as the 204
            // case goes out with no content; otherwise the exact byte length is sent.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    /**
     * "anon" is the key that every recorded line shows as the apikey header.
     */
    private val api = SupabaseApi("http://127.0.0.1:${server.address.port}/", "anon")

    @After fun stop() = server.stop(0)

    /**
     * Sets status and body, calls rpc and returns the ApiException; if none is thrown, fail ends
     * the test, and the trailing throw only satisfies the return type.
     */
    private fun failure(status: Int, body: String): ApiException {
        this.status = status
        answer = body
        try {
            runBlocking { api.rpc("f", buildJsonObject { }, "tok") }
        } catch (e: ApiException) {
            return e
        }
        fail("no ApiException")
        throw AssertionError()
    }

    @Test fun sendsKeysAndReadsAnswers() = runBlocking {
        answer = """{"access_token":"a","token_type":"bearer","expires_in":3600,"refresh_token":"r","user":{"id":"u"},"x":1}"""
        // Extra fields such as token_type and x are ignored when decoding.
        assertEquals(AuthResponse("a", 3600, "r", AuthUser("u")), api.signIn("ali@ex.test", "pw"))
        answer = """{"ok":true}"""
        assertEquals(JsonPrimitive(true), api.rpc("mobile_session", buildJsonObject { put("p", 1) }, "tok")?.jsonObject?.get("ok"))
        // A JSON null body and an empty 204 answer both come back as null.
        answer = "null"
        assertNull(api.rpc("mobile_call_ended", buildJsonObject { }, "tok"))
        answer = ""
        status = 204
        assertNull(api.rpc("agent_clock_in", buildJsonObject { }, "tok"))
        api.updatePassword("tok", "new")
        assertEquals(
            listOf(
                """POST /auth/v1/token?grant_type=password anon null {"email":"ali@ex.test","password":"pw"}""",
                """POST /rest/v1/rpc/mobile_session anon Bearer tok {"p":1}""",
                """POST /rest/v1/rpc/mobile_call_ended anon Bearer tok {}""",
                """POST /rest/v1/rpc/agent_clock_in anon Bearer tok {}""",
                """PUT /auth/v1/user anon Bearer tok {"password":"new"}""",
            ),
            seen,
        )
    }

    @Test fun errorShapesBecomeApiException() {
        // A database error's message becomes the message, and the hint temp_password sets
        // isTempPassword.
        failure(400, """{"code":"P0001","message":"Change your password","hint":"temp_password","details":null}""").let {
            assertEquals(listOf("Change your password", "400", "true"), listOf(it.message, "${it.status}", "${it.isTempPassword}"))
        }
        // An auth error's error_description is used as the message.
        failure(400, """{"error":"invalid_grant","error_description":"Invalid login credentials"}""").let {
            assertEquals("Invalid login credentials", it.message)
        }
        // Here msg becomes the message and error_code becomes the hint.
        failure(422, """{"code":422,"msg":"Password too weak","error_code":"weak_password"}""").let {
            assertEquals(listOf("Password too weak", "weak_password"), listOf(it.message, it.hint))
        }
        // A body that isn't JSON gives a general message naming the status.
        failure(502, "<html>Bad gateway</html>").let {
            assertEquals(listOf("The server answered 502. Try again.", "502"), listOf(it.message, "${it.status}"))
        }
    }

    @Test fun noConnectionIsNetworkException() {
        // With the server stopped the connection fails, and refresh must throw NetworkException
        // rather than ApiException.
        server.stop(0)
        try {
            runBlocking { api.refresh("r") }
            fail("no NetworkException")
        } catch (_: NetworkException) {
        }
    }
}

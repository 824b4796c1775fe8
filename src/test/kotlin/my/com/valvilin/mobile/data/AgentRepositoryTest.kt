package my.com.valvilin.mobile.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.TeamServer

/** AgentRepository's session rules against the team server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentRepositoryTest {
    private val server = TeamServer().start()

    @After fun stop() = server.stop()

    @Test fun retriesAfter401AndSignsOutWhenRefreshIsRefused() = runBlocking {
        val store = Store(ApplicationProvider.getApplicationContext())
        val repo = AgentRepository(SupabaseApi(server.url, ""), store, Graph.EMAIL_DOMAIN)
        repo.signIn("example.aina", "aina-calls-2024")
        // The server drops the access token the repository still holds as fresh: a 401, a refresh, the call again.
        server.expireAccessTokens()
        assertEquals("Aina Rahman", repo.session().agent.name)
        server.expireAccessTokens()
        repo.saveOwnPassword("a brand new one")
        // The refresh token is refused too: signed out, and the stored login is gone.
        server.endSessions()
        assertThrows(NotSignedInException::class.java) { runBlocking { repo.session() } }
        assertFalse(repo.hasStoredLogin)
    }
}

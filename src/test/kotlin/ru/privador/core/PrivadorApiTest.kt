package ru.privador.core

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.AckStatus
import ru.privador.core.models.CommandAck
import ru.privador.host.Backend

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PrivadorApiTest {
    private fun api(token: String? = Backend.DEVICE_TOKEN) = PrivadorApi(Backend.URL, { token }, "PrivadorDpc/test Android")

    @Before fun backend() { Backend.start(); Backend.reset() }

    @Test fun policiesAndInventoryWithTheDeviceBearer() = runBlocking {
        Backend.policiesJson = """{"policies":[{"id":"p1","name":"Base","version":3,"kiosk_apps":["ru.a"],"extra":1}]}"""
        val api = api()
        val policies = api.policies()
        assertEquals(listOf("p1" to 3), policies.map { it.id to it.version })
        assertEquals(listOf("ru.a"), policies[0].kioskApps)

        val apps = listOf(mapOf("package_name" to "ru.a", "version_name" to "1.0", "version_code" to 7L))
        assertEquals(HttpStatusCode.NoContent, api.inventoryApps(mapOf("apps" to apps)))
        val posted = Json.parseToJsonElement(Backend.posted("/inventory/apps").single()).jsonObject
        val app = posted["apps"]!!.jsonArray.single().jsonObject
        assertEquals("ru.a", app["package_name"]!!.jsonPrimitive.content)
        assertEquals(7L, app["version_code"]!!.jsonPrimitive.content.toLong())
        assertTrue(Backend.requests.all { it.authorization == "Bearer devtok-1" })
    }

    @Test fun errorStatusesReachTheCaller() = runBlocking {
        assertEquals(HttpStatusCode.Unauthorized, api("stale").ack("c1", CommandAck(AckStatus.DONE)))
        assertEquals(HttpStatusCode.NoContent, api().ack("c1", CommandAck(AckStatus.DONE)))
        val api = api()
        assertEquals(404, api.verifyAdminPin("1234"))
        Backend.adminPin = "1234"
        assertEquals(401, api.verifyAdminPin("0000"))
        assertEquals(204, api.verifyAdminPin("1234"))
    }

    @Test fun remoteAssistSignalsAfterTheLastSeenId() = runBlocking {
        Backend.addSignal("s1", "offer", "sdp-1")
        Backend.addSignal("s2", "offer", "other")
        Backend.addSignal("s1", "ice", "cand-1")
        val all = api().remoteAssistSignals("s1", 0)
        assertEquals(listOf("offer", "ice"), all.map { it.kind })
        assertEquals(listOf("cand-1"), api().remoteAssistSignals("s1", all[0].id).map { it.body })
    }
}

/*
 * Checks what Unity's event-tracking calls on BridgeCoreServiceImpl send, by reading back every
 * event StubServer received at its track endpoint. Each test re-inits with region 0 and no common
 * properties, then polls until the events it expects arrive. The server's list holds events from
 * all tests, so every filter keys on this test's random name, a session id or a user id.
 */
package com.taptap.sdk.core.unity

import com.taptap.sdk.GameTest
import com.taptap.sdk.server.StubServer
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Unity's event calls, as the server stand-in receives them. */
class EventTest : GameTest() {
    private val core = BridgeCoreServiceImpl()
    /**
     * Unique per test instance so that filters pick only this test's events.
     */
    private val name = "event-" + UUID.randomUUID()

    @Before
    fun unityInit() {
        core.init(activity, """{"clientId":"unity-client","clientToken":"unity-token","region":0}""", null)
        core.clearAllCommonProperties()
    }

    /**
     * Reads the server's whole event list from data.events and turns it into a list of objects.
     */
    private fun events() = JSONObject(URL("${StubServer.baseUrl}/event/v1/track").readText())
        .getJSONObject("data").getJSONArray("events").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    /** Waits for the events that match, in the order the server got them. */
    private fun awaitEvents(count: Int, match: (JSONObject) -> Boolean): List<JSONObject> {
        // await sees the filter result only through this captured variable; the returned list can
        // hold more than count events when more matched.
        var found = emptyList<JSONObject>()
        await { found = events().filter(match); found.size >= count }
        return found
    }

    private fun JSONObject.properties() = getJSONObject("properties")

    @Test
    fun logEventCarriesPredefinedCommonAndOwnProperties() {
        core.addCommonProperty("level", "5")
        core.addCommonProperties("""{"vip":true,"stage":"a"}""")
        // stage is added and then cleared, so only level and vip stay as common properties and the
        // first event must lack stage.
        core.clearCommonProperty("stage")
        core.logEvent(name, """{"score":3}""")
        // A null property string still sends the event.
        core.logEvent(name, null)
        val (first, second) = awaitEvents(2) { it.optString("name") == name }
        with(first.properties()) {
            assertEquals("Android", getString("os"))
            assertEquals("4.6.3", getString("sdk_version"))
            assertEquals("5", getString("level"))
            assertEquals(true, getBoolean("vip"))
            assertFalse(has("stage"))
            assertEquals(3, getInt("score"))
            assertFalse(has("is_automatically_log"))
            // event_index counts up by one per event, so the second call's index is one above the
            // first's.
            assertEquals(second.properties().getLong("event_index"), getLong("event_index") + 1)
        }
        assertEquals("unity-client", first.getString("client_id"))
        assertEquals(core.getDeviceId(), first.getString("device_id"))

        core.logDeviceLoginEvent()
        // device_login has no unique name, so it is matched by the first event's session_uuid;
        // unlike logEvent it is marked as automatically logged.
        val login = awaitEvents(1) { it.optString("name") == "device_login" && it.properties().getString("session_uuid") == first.properties().getString("session_uuid") }
        assertTrue(login.single().properties().getBoolean("is_automatically_log"))
    }

    @Test
    fun oaidForCnAndDeviceId2ForGlobal() {
        core.setOAID("oaid-$name")
        core.logEvent(name, null)
        val cn = awaitEvents(1) { it.optString("name") == name }.single().properties()
        assertEquals("oaid-$name", cn.getString("oaid"))
        assertFalse(cn.has("device_id2"))

        // Re-init with region 1 switches how the device is identified: region 0 events carry the
        // set OAID and no device_id2, region 1 events the reverse.
        core.init(activity, """{"clientId":"unity-client","clientToken":"unity-token","region":1}""", null)
        core.logEvent("$name-global", null)
        val global = awaitEvents(1) { it.optString("name") == "$name-global" }.single().properties()
        assertFalse(global.has("oaid"))
        assertTrue(global.has("device_id2"))
    }

    @Test
    fun purchaseArrivesWithItsFields() {
        // The first argument becomes order_id of an event named charge, which is how the filter
        // finds this purchase.
        core.logPurchasedEvent(name, "gems", 600, "CNY", "card", """{"pack":"big"}""")
        val purchase = awaitEvents(1) { it.optString("name") == "charge" && it.properties().optString("order_id") == name }
        with(purchase.single().properties()) {
            assertEquals("gems", getString("product"))
            assertEquals(600, getLong("amount"))
            assertEquals("CNY", getString("currency_type"))
            assertEquals("card", getString("payment"))
            assertEquals("big", getString("pack"))
        }
    }

    @Test
    fun userCallsCarryTheUserIdUntilCleared() {
        core.setUserID(name, """{"from":"unity"}""")
        core.userUpdate("""{"coins":1}""")
        core.deviceAdd("""{"launches":1}""")
        // Each user call sends its own event with the user id: user_login with the given
        // properties, an update on target user and an add on target device; after clearUser a
        // plain event has a null user_id.
        core.clearUser()
        core.logEvent(name, null)
        val login = awaitEvents(1) { it.optString("name") == "user_login" && it.optString("user_id") == name }.single()
        assertEquals("unity", login.properties().getString("from"))
        val update = awaitEvents(1) { it.getString("type") == "update" && it.optString("user_id") == name }.single()
        assertEquals("user", update.getString("target"))
        assertEquals(1, update.properties().getInt("coins"))
        val add = awaitEvents(1) { it.getString("type") == "add" && it.optString("user_id") == name }.single()
        assertEquals("device", add.getString("target"))
        val later = awaitEvents(1) { it.optString("name") == name }.single()
        assertTrue(later.isNull("user_id"))
    }
}

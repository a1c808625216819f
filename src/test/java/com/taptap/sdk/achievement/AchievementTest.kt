/*
 * Tests the achievement calls end to end against StubServer, as a game sees them. Results and
 * failures come from the RecordingCallback of GameTest, toasts from the window manager, and unsent
 * records from AchievementDataStore. As the assertions expect, first_blood and collector are
 * normal achievements and collector has a goal of 10 steps. completionist is the platinum one and
 * unlocks when both others are unlocked.
 */
package com.taptap.sdk.achievement

import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.GameTest
import com.taptap.sdk.achievement.internal.AchievementDataStore
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.getSPName
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.LoginStandIn
import com.taptap.sdk.server.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AchievementTest : GameTest() {

    private val normal = TapTapAchievementType.NORMAL

    /**
     * Ids of unlocks stored locally and not yet sent; the list is empty when no data is stored.
     */
    private fun pendingUnlocks() = AchievementDataStore.getLocalUnlockData()?.keys()?.asSequence()?.toList() ?: emptyList()

    @Test
    fun initTakesOptionsAndSendsPendingRecords() {
        assertTrue(TapSdkChecker.checkInitialize())
        assertEquals(CLIENT_ID, TapAchievementInternal.clientId)
        assertEquals("test-token", TapAchievementInternal.clientToken)
        assertEquals(RegionType.CN, TapAchievementInternal.regionType)
        assertTrue(TapAchievementInternal.isToastEnable)
        await { ShadowLog.getLogsForTag("TapOpenlog").any { "action=init" in it.msg } }

        // An unlock made while offline is kept locally. A second init with the same options sends
        // it, and its result then arrives with code 70001.
        setOnline(false)
        TapTapAchievement.unlock("first_blood")
        assertEquals(listOf("first_blood"), pendingUnlocks())
        setOnline(true)
        TapTapSdk.init(activity, TapSdkChecker.sdkOptions!!)
        await { pendingUnlocks().isEmpty() && callback.successes.isNotEmpty() }
        assertEquals(listOf(70001 to TapTapAchievementResult("first_blood", "First Blood", normal, 1)), callback.successes)
    }

    @Test
    fun callsBeforeInitAreSilent() {
        val options = TapSdkChecker.sdkOptions
        TapSdkChecker.sdkOptions = null
        TapTapAchievement.unlock("first_blood")
        TapTapAchievement.increment("collector", 1)
        TapSdkChecker.sdkOptions = options
        idle()
        assertTrue(callback.successes.isEmpty() && callback.failures.isEmpty())
    }

    @Test
    fun unlockGivesResultOnMainThreadAndToast() {
        TapTapAchievement.unlock("first_blood")
        idle()
        assertEquals(listOf(70001 to TapTapAchievementResult("first_blood", "First Blood", normal, 1)), callback.successes)
        assertFalse(callback.offMainThread)
        assertEquals("First Blood", toastText())

        // Already unlocked: nothing more.
        TapTapAchievement.unlock("first_blood")
        idle()
        assertEquals(1, callback.successes.size)
    }

    @Test
    fun unlockingTheLastOneAlsoUnlocksPlatinum() {
        // Unlocking the last normal achievement brings the platinum one as a third result, after
        // the two normal ones.
        TapTapAchievement.unlock("first_blood")
        TapTapAchievement.unlock("collector")
        idle()
        assertEquals(
            listOf(
                70001 to TapTapAchievementResult("first_blood", "First Blood", normal, 1),
                70001 to TapTapAchievementResult("collector", "Collector", normal, 10),
                70001 to TapTapAchievementResult("completionist", "Completionist", TapTapAchievementType.PLATINUM, 1),
            ),
            callback.successes
        )
    }

    @Test
    fun incrementGivesStepsAndUnlocksAtGoal() {
        // An increment short of the goal reports the new step count with code 70002 and shows no
        // toast. Then 4 + 7 = 11 passes the goal of 10, so an increment result and an unlock
        // result with code 70001 follow, both reporting 10 steps, and the toast appears.
        TapTapAchievement.increment("collector", 4)
        idle()
        assertEquals(listOf(70002 to TapTapAchievementResult("collector", "Collector", normal, 4)), callback.successes)
        assertNull(toastView())

        callback.successes.clear()
        TapTapAchievement.increment("collector", 7)
        idle()
        val reached = TapTapAchievementResult("collector", "Collector", normal, 10)
        assertEquals(listOf(70002 to reached, 70001 to reached), callback.successes)
        assertEquals("Collector", toastText())
    }

    @Test
    fun failuresGiveTheirCodes() {
        // Each failing call below adds one (id, code) pair, in call order, to the expected list at
        // the end. For example, the call made with isInitialized false expects 80000, and the call
        // made while signed out expects 80002.
        TapAchievementInternal.isInitialized = false
        TapTapAchievement.unlock("first_blood")
        TapAchievementInternal.isInitialized = true

        LoginStandIn.signOut()
        TapTapAchievement.unlock("first_blood")
        LoginStandIn.signIn(openId, AccessToken(""))
        TapTapAchievement.unlock("first_blood")
        LoginStandIn.signIn(openId)

        TapTapAchievement.increment("no_such", 1)
        TapTapAchievement.unlock("no_such")
        assertFalse("a server error drops the record", "no_such" in pendingUnlocks())

        // Binding port 0 and closing the socket gives a local port that nothing listens on, so the
        // request cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(TapHttp.BASE_URL_PROPERTY, "http://localhost:$closedPort")
        TapTapAchievement.unlock("collector")
        assertTrue("an unreachable server keeps the record", "collector" in pendingUnlocks())
        System.setProperty(TapHttp.BASE_URL_PROPERTY, StubServer.baseUrl)

        setOnline(false)
        TapTapAchievement.unlock("first_blood")
        setOnline(true)

        start(RegionType.GLOBAL)
        TapTapAchievement.unlock("first_blood")
        // The new init replays the offline record.
        await { "first_blood" !in pendingUnlocks() }

        assertEquals(
            listOf(
                "first_blood" to 80000, "first_blood" to 80002, "first_blood" to 80010, "no_such" to 80020,
                "no_such" to 80020, "collector" to 80100, "first_blood" to 80030, "first_blood" to 80001,
            ),
            callback.failures
        )
    }

    @Test
    fun unparsableReplyIsOnlyTrackedAndKept() {
        // A server on a free loopback port answers every path with success but an empty data
        // object, which the SDK does not take as a result. The test expects no callback at all, a
        // fail log under TapOpenlog naming first_blood, and the unlock still pending.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            val reply = """{"success":true,"data":{}}""".toByteArray()
            it.sendResponseHeaders(200, reply.size.toLong())
            it.responseBody.use { body -> body.write(reply) }
        }
        server.start()
        System.setProperty(TapHttp.BASE_URL_PROPERTY, "http://${server.address.hostString}:${server.address.port}")
        try {
            TapTapAchievement.unlock("first_blood")
        } finally {
            // Stopped even if unlock throws, so the port is not left open.
            server.stop(0)
        }
        await { ShadowLog.getLogsForTag("TapOpenlog").any { "action=fail" in it.msg && "first_blood" in it.msg } }
        assertTrue(callback.successes.isEmpty() && callback.failures.isEmpty())
        assertEquals(listOf("first_blood"), pendingUnlocks())
    }

    @Test
    fun offlineRecordIsKeptPerPlayerAndSentByTheNextCall() {
        setOnline(false)
        TapTapAchievement.unlock("first_blood")
        // The offline record is kept under achv_unlock in the store that getSPName names for this
        // player.
        assertTrue(KVUtil.getString("achv_unlock", getSPName(openId))!!.contains("first_blood"))
        setOnline(true)

        // The next call, here an increment, first sends the stored unlock. So the unlock result
        // comes before the increment's, and both local stores end empty.
        TapTapAchievement.increment("collector", 1)
        idle()
        assertEquals(
            listOf(
                70001 to TapTapAchievementResult("first_blood", "First Blood", normal, 1),
                70002 to TapTapAchievementResult("collector", "Collector", normal, 1),
            ),
            callback.successes
        )
        assertEquals(emptyList<String>(), pendingUnlocks())
        assertEquals(0, AchievementDataStore.getLocalIncrementData()!!.length())
    }

    @Test
    fun aCallbackIsRegisteredOnceAndHearsNothingAfterUnregister() {
        // GameTest has already registered this callback, so registering it again must not make it
        // hear each result twice.
        TapTapAchievement.registerCallback(callback)
        TapTapAchievement.unlock("first_blood")
        idle()
        assertEquals(1, callback.successes.size)

        TapTapAchievement.unregisterCallback(callback)
        // After unregistering, neither a success nor a failure reaches the callback.
        TapTapAchievement.increment("collector", 1)
        TapTapAchievement.unlock("no_such")
        idle()
        assertEquals(1, callback.successes.size)
        assertTrue(callback.failures.isEmpty())
    }

    @Test
    fun toastSwitch() {
        // setToastEnable switches toasts while the game runs: there is no toast while they are
        // off, and collector reaching its goal shows one once they are back on.
        TapTapAchievement.setToastEnable(false)
        TapTapAchievement.unlock("first_blood")
        idle()
        assertNull(toastView())

        TapTapAchievement.setToastEnable(true)
        TapTapAchievement.increment("collector", 10)
        idle()
        assertEquals("Collector", toastText())

        // The options' toString is the JSON whose enableToast TapTapSdk.init reads, so a new init
        // with it turns toasts off.
        val options = TapTapAchievementOptions(enableToast = false).toString()
        assertEquals("""{"enableToast":false}""", options)
        start(RegionType.CN, options)
        assertFalse(TapAchievementInternal.isToastEnable)
    }
}

/*
 * Robolectric tests of MainActivity. Each test launches the activity, with or without a share
 * intent, and then checks four things: the texts on its Compose screen as read through Ui, the
 * AppState values it leaves behind, the services it starts on the shadow application, and the
 * drawable BrandIcons picks for a peer. AppState outlives a single activity, so reset clears it
 * before every test. The Start flow only starts the service after grant has given the two runtime
 * permissions it asks for.
 */
package com.example.widrop

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The shadow of this application records started services, started activities and granted
     * permissions, so the tests read results from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Peers, the listening flag and both pending shares live in AppState, not in the activity, so
     * values left by an earlier test would change what the next screen shows.
     */
    @Before fun reset() {
        AppState.peers.value = emptyList(); AppState.listening.value = false
        AppState.pendingLink.value = null; AppState.pendingFiles.value = null
    }

    /**
     * setup drives the activity through its lifecycle up to visible. An intent, when given,
     * becomes the activity's launch intent, which is how a share reaches it.
     */
    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /**
     * These are the two permissions whose request the Start button is expected to trigger.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES)

    /**
     * A fresh screen with no peers shows "Старт", the "○ выключен" status and the device heading,
     * and no label begins with "Wi-Fi".
     */
    @Test fun showsMainScreenWithStartAndNoPeers() {
        val t = Ui.texts(launch())
        assertTrue(t.toString(), "Старт" in t && "○ выключен" in t && "УСТРОЙСТВА НА СЕТИ" in t)
        assertTrue(t.none { it.startsWith("Wi-Fi") })
    }

    /**
     * When a share carries both text and a stream, the text is kept as pendingLink and the stream
     * is dropped. Listening is false here, so the launch is also expected to start WidropService,
     * checked by the class name of the started intent.
     */
    @Test fun sharedLinkIsPendingAndStartsService() {
        val stream = Uri.parse("content://x/1")
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.org").putExtra(Intent.EXTRA_STREAM, stream))
        assertEquals("https://example.org", AppState.pendingLink.value)
        assertNull("text wins over the stream", AppState.pendingFiles.value)
        assertEquals(WidropService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Listening is set first, so the share only fills pendingFiles and no service start is queued.
     * nextStartedService returns null when nothing was started.
     */
    @Test fun sharedStreamsArePendingAndAskForAPeer() {
        AppState.listening.value = true
        val uris = arrayListOf(Uri.parse("content://x/1"), Uri.parse("content://x/2"))
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        assertEquals(uris, AppState.pendingFiles.value)
        assertNull("no start while listening", shadowOf(app).nextStartedService)
        // A single stream with no text becomes a one-item list.
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]))
        // The second launch overwrites pendingFiles with the one-item list.
        assertEquals(listOf(uris[0]), AppState.pendingFiles.value)
    }

    /**
     * The Peer arguments are id, name, host and port. The card label is expected as name, "Wi-Fi
     * ·", then host:port. Joining with newlines makes the three action labels check that they
     * appear as consecutive nodes in that order.
     */
    @Test fun peerShowsItsCard() {
        AppState.peers.value = listOf(AppState.Peer("ab12cd", "Galaxy S24", "192.168.1.7", 40123))
        val t = Ui.texts(launch()).joinToString("\n")
        assertTrue(t, "Galaxy S24 Wi-Fi · 192.168.1.7:40123" in t)
        assertTrue("Send file\nSend folder\nSend link" in t)
        assertEquals(R.drawable.brand_samsung, BrandIcons.drawableFor(AppState.peers.value[0]))
    }

    /**
     * Without permissions, the first tap only requests two of them and starts nothing. After
     * grant, the tap sends ACTION_START. No service runs here, so the test sets listening itself
     * to turn the button into "Стоп".
     */
    @Test fun startAndStopSendTheServiceTheirActions() {
        val a = launch()
        Ui.click(a, "Старт")
        assertEquals("permissions asked first", 2, shadowOf(a).lastRequestedPermission.requestedPermissions.size)
        assertNull(shadowOf(app).nextStartedService)
        grant()
        Ui.click(a, "Старт")
        assertEquals(WidropService.ACTION_START, shadowOf(app).nextStartedService.action)
        AppState.listening.value = true
        Ui.click(a, "Стоп")
        assertEquals(WidropService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    /**
     * brand fills id, host and port with placeholders and takes the name plus an optional fifth os
     * field. The asserts fix the rules: an os value can choose the icon, a ".local" name with an
     * "android-" prefix still maps to the generic drawable, and an unknown name falls back to it.
     */
    @Test fun brandsFollowTheNameRules() {
        fun brand(name: String, os: String = "") = BrandIcons.drawableFor(AppState.Peer("i", name, "h", 1, os))
        assertEquals(R.drawable.brand_xiaomi, brand("Redmi Note 12"))
        assertEquals(R.drawable.brand_apple, brand("office.local"))
        assertEquals(R.drawable.brand_android_generic, brand("android-1.local"))
        assertEquals(R.drawable.brand_apple, brand("x", "mac"))
        assertEquals(R.drawable.brand_android_generic, brand("Unknown"))
    }
}

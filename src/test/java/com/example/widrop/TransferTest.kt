/*
 * End-to-end tests that run Sender against a WidropService started in-process on loopback, with
 * the test providers standing in for documents and Downloads. Before each test, start clears
 * AppState, registers the providers and starts the service. It then waits until the service
 * publishes serverPort and builds a peer at that port. Transfers run on other threads, so each
 * test polls AppState with waitFor until the expected transfers, status, notifications or peers
 * appear. client and fakeReceiver speak the handshake by hand: they trade "key" lines carrying
 * Base64 raw public keys, derive the shared secret with opposite initiator roles, then exchange a
 * hello and a one-word reply.
 */
package com.example.widrop

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.MediaStore
import android.util.Base64
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode

/**
 * Transfers between Sender and a real WidropService on loopback. Conscrypt is off: under the JVM it
 * serves the X25519 key pair generator but not the XDH key factory, so keys from two providers met.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TransferTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are set again in start before every test.
     */
    private lateinit var media: TestMedia
    private lateinit var docs: TestDocs
    private lateinit var service: ServiceController<WidropService>
    private lateinit var peer: AppState.Peer

    /**
     * waitFor polls every 50 ms until ok returns true. Once the deadline passes it throws, with
     * the current status and transfers in the message, so a timeout shows where the transfer
     * stopped.
     */
    private fun waitFor(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what; ${AppState.status.value}; ${AppState.transfers.value}" }; Thread.sleep(50) }
    }

    /**
     * serverPort is reset to 0 so the wait below only ends once this test's service has bound its
     * socket. Both providers are registered before anything opens a uri.
     */
    @Before fun start() {
        AppState.peers.value = emptyList(); AppState.transfers.value = emptyList(); AppState.listening.value = false
        AppState.serverPort = 0; AppState.status.value = null
        media = Robolectric.setupContentProvider(TestMedia::class.java, MediaStore.AUTHORITY)
        docs = Robolectric.setupContentProvider(TestDocs::class.java, TestDocs.AUTHORITY)
        // create, then startCommand with flags 0 and start id 1, delivers ACTION_START the way the
        // platform would.
        service = Robolectric.buildService(WidropService::class.java, Intent().setAction(WidropService.ACTION_START)).create().startCommand(0, 1)
        waitFor("server") { AppState.serverPort != 0 }
        peer = AppState.Peer("peer01", "Tester", "127.0.0.1", AppState.serverPort)
    }

    /**
     * Destroying the service after each test stops it before the next test starts another.
     */
    @After fun stop() { service.destroy() }

    /**
     * Parent folders are created first, so nested ids like "Docs/sub/b.txt" work.
     */
    private fun doc(id: String, text: String) = docs.file(id).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Completed transfers for one direction: true for the receiving side, false for the sending
     * side.
     */
    private fun finished(incoming: Boolean) = AppState.transfers.value.filter { it.incoming == incoming && it.done }

    /**
     * Two files sent in one call show up as one transfer on each side. The byte count is 5 for
     * "alpha" plus 200 000, giving 200 005, and both sides end at 100 percent.
     */
    @Test fun twoFilesAreSavedUnderDownloadsWidrop() {
        doc("a.txt", "alpha"); doc("b.bin", "x".repeat(200_000))
        Sender.sendFiles(app, peer, listOf(docs.uri("a.txt"), docs.uri("b.bin")))
        waitFor("both sides done") { finished(true).size == 1 && finished(false).size == 1 }
        assertEquals(mapOf("Download/WiDrop/a.txt" to "alpha", "Download/WiDrop/b.bin" to "x".repeat(200_000)), media.saved())
        val (got, sent) = finished(true)[0] to finished(false)[0]
        assertEquals(listOf(200_005L, 200_005L), listOf(got.bytes, sent.bytes))
        assertEquals(listOf(100, 100), listOf(got.pct, sent.pct))
        assertEquals("готово", got.msg)
    }

    /**
     * The tree's own folder name and its subfolders carry over into the saved paths, and ".hidden"
     * never reaches the media store.
     */
    @Test fun folderKeepsRelativePathsAndSkipsHiddenFiles() {
        doc("Docs/a.txt", "A"); doc("Docs/sub/b.txt", "B"); doc("Docs/.hidden", "H")
        Sender.sendFolder(app, peer, docs.tree("Docs"))
        waitFor("received") { finished(true).isNotEmpty() }
        assertEquals(mapOf("Download/WiDrop/Docs/a.txt" to "A", "Download/WiDrop/Docs/sub/b.txt" to "B"), media.saved())
    }

    /**
     * A folder holding only a hidden file counts as empty. The status is checked without waiting,
     * so it is expected to be set before sendFolder returns, and no transfer is recorded.
     */
    @Test fun emptyFolderSendsNothing() {
        docs.file("Empty").mkdirs(); doc("Empty/.x", "")
        Sender.sendFolder(app, peer, docs.tree("Empty"))
        assertEquals("Папка «Empty» пуста", AppState.status.value)
        assertTrue(AppState.transfers.value.isEmpty())
    }

    @Test fun linkIsCopiedOpenedAndNotified() {
        Sender.sendLink(app, peer, " example.org/x ")
        val cb = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        waitFor("clipboard") { cb.primaryClip?.getItemAt(0)?.text == "example.org/x" }
        waitFor("browser") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://example.org/x", shadowOf(app).nextStartedActivity.dataString)
        waitFor("notified") { notes().any { it == "WiDrop: Ссылка от ${AppState.myName}" } }
    }

    /**
     * Notification titles are read from the "android.title" extra.
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManagerClass)).allNotifications
        .map { it.extras.getString("android.title") }

    /** A client that speaks the protocol itself, as a sender of a kind Sender has no entry for. */
    private fun client(port: Int, hello: JSONObject): Pair<Protocol.Conn, String> {
        // The key exchange runs over the raw connection: the client sends its key first, then
        // reads the server's. Encryption is turned on only after that, with this end as initiator.
        val c = Protocol.Conn(Socket(InetAddress.getLoopbackAddress(), port))
        val eph = Crypto.ephemeral()
        c.sendLine(JSONObject().put("t", "key").put("k", Base64.encodeToString(eph.publicRaw, Base64.NO_WRAP)))
        val k = Base64.decode(JSONObject(c.readLine()).getString("k"), Base64.NO_WRAP)
        c.enableCrypto(Crypto.shared(eph, k), initiator = true)
        c.sendLine(hello)
        return c to JSONObject(c.readLine()).getString("t")
    }

    @Test fun receivedTextIsNotified() {
        // A "text" hello is answered with "ack", and the notification names the sender from the
        // hello's name field.
        val (_, reply) = client(AppState.serverPort, JSONObject().put("t", "hello").put("name", "Bob").put("kind", "text").put("text", "hi there"))
        assertEquals("ack", reply)
        waitFor("notified") { "WiDrop: Текст от Bob" in notes() }
    }

    /** A receiver that answers the hello with [reply], then keeps the connection open and silent. */
    private fun fakeReceiver(reply: String): Int {
        // Port 0 lets the system pick a free port. The daemon thread cannot keep the JVM alive,
        // and it accepts one connection only.
        val ss = ServerSocket(0)
        thread(isDaemon = true) {
            ss.accept().use { s ->
                val c = Protocol.Conn(s)
                // Here the order is the reverse of client: it reads the sender's key before
                // sending its own, and it is not the initiator.
                val k = Base64.decode(JSONObject(c.readLine()).getString("k"), Base64.NO_WRAP)
                val eph = Crypto.ephemeral()
                c.sendLine(JSONObject().put("t", "key").put("k", Base64.encodeToString(eph.publicRaw, Base64.NO_WRAP)))
                c.enableCrypto(Crypto.shared(eph, k), initiator = false)
                // The hello is read and discarded, and only its type reply is sent back.
                c.readLine(); c.sendLine(JSONObject().put("t", reply))
                // Reading until end of stream or an error keeps the socket open and drains
                // whatever the sender writes, so a send stays in progress until the sender closes
                // it.
                try { while (s.getInputStream().read() >= 0) {} } catch (_: Exception) {}
            }
        }
        return ss.localPort
    }

    /**
     * A "reject" reply ends the transfer with an error and the reject message, but the peer stays
     * in the list.
     */
    @Test fun rejectIsAnError() {
        val p = peer.copy(port = fakeReceiver("reject"))
        AppState.peers.value = listOf(p)
        doc("r.txt", "r")
        Sender.sendFiles(app, p, listOf(docs.uri("r.txt")))
        waitFor("error") { AppState.transfers.value.any { it.error != null } }
        assertEquals("Получатель отклонил передачу", AppState.transfers.value[0].msg)
        assertEquals("a reject keeps the peer", listOf(p), AppState.peers.value)
    }

    @Test fun droppedPeerIsAnErrorAndLeavesTheList() {
        // The port is bound, then closed, so nothing listens there and the connect fails. Only the
        // failing peer is expected to drop out of the list.
        val dead = ServerSocket(0).run { close(); localPort }
        val p = peer.copy(id = "gone", port = dead)
        AppState.peers.value = listOf(peer, p)
        Sender.sendLink(app, p, "example.org")
        waitFor("error") { AppState.transfers.value.any { it.error != null } }
        assertEquals(listOf(peer), AppState.peers.value)
    }

    /**
     * The fake receiver acks and then swallows data, so the send keeps running. The test waits
     * until bytes have gone out or a connection is registered, then gives it 300 ms more.
     * Cancelling by transfer id should set the cancelled status and message and empty
     * connRegistry.
     */
    @Test fun cancelStopsASendAndMarksItCancelled() {
        doc("c.bin", "c".repeat(100_000))
        Sender.sendFiles(app, peer.copy(port = fakeReceiver("ack")), listOf(docs.uri("c.bin")))
        waitFor("sending") { AppState.transfers.value.any { it.sent > 0 } || AppState.connRegistry.isNotEmpty() }
        Thread.sleep(300)
        val t = AppState.transfers.value.single()
        AppState.cancel(t.id)
        waitFor("cancelled status") { AppState.status.value == "Отправка отменена" }
        assertEquals("отменено", AppState.transfers.value.single().msg)
        assertTrue(AppState.connRegistry.isEmpty())
    }

    /**
     * The service registers under "myId|myName". Finding its own name triggers no resolve. A
     * "id|name|os" name, once resolved, becomes a Peer with that os. The resolved port is the live
     * server, so the reprobe below keeps this peer.
     */
    @Test fun nsdRegistersAndResolvedServicesBecomePeers() {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val mine = NsdServiceInfo().apply { serviceName = "${AppState.myId}|${AppState.myName}"; serviceType = "_widrop._tcp" }
        assertNotNull("registered as id|name", nsd.getRegistrationListener(mine))
        val disc = nsd.getDiscoveryListeners("_widrop._tcp")!!.single()
        val other = NsdServiceInfo().apply { serviceName = "ff00aa|Pixel 9|android"; serviceType = "_widrop._tcp" }
        disc.onServiceFound(mine)
        assertTrue("own service ignored", nsd.getResolveListeners(mine).isNullOrEmpty())
        disc.onServiceFound(other)
        val resolved = NsdServiceInfo().apply { serviceName = other.serviceName; host = InetAddress.getLoopbackAddress(); port = AppState.serverPort }
        nsd.getResolveListeners(other)!!.single().onServiceResolved(resolved)
        assertEquals(listOf(AppState.Peer("ff00aa", "Pixel 9", "127.0.0.1", AppState.serverPort, "android")), AppState.peers.value)
        // The reprobe every 8 s drops a peer that stopped listening and keeps a live one.
        val dead = ServerSocket(0).run { close(); localPort }
        // This peer points at a closed port, so the reprobe should remove it and leave only the
        // live one. The wait is longer than one reprobe period.
        AppState.peers.value += AppState.Peer("dead01", "Old", "127.0.0.1", dead)
        waitFor("reprobe", 15_000) { AppState.peers.value.map { it.id } == listOf("ff00aa") }
        // Losing the service removes its peer even though it was still reachable.
        disc.onServiceLost(other)
        assertTrue(AppState.peers.value.isEmpty())
    }

    /**
     * The class handed to getSystemService when reading notifications.
     */
    companion object { private val NotificationManagerClass = android.app.NotificationManager::class.java }
}

/*
 * Runs the receiving side of the app as a foreground service. Once started, it holds a multicast
 * lock and a partial wake lock, browses and advertises a DNS-SD service, and accepts TCP
 * connections on a system-chosen port. The port must exist before it is advertised, so runServer
 * opens the socket first and only then calls startNsdRegister. Each accepted socket gets its own
 * coroutine in handleIncoming, which exchanges keys, reads an encrypted hello and either handles a
 * link or text at once or hands off to receiveFiles. The listening flag, peers, transfers, status
 * and connection registry live in AppState and are rewritten by several coroutines and callbacks;
 * stopAll tears down what startListening set up.
 */
package com.example.widrop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Foreground-service, который собирает всю приёмную сторону WiDrop:
 *   • рекламирует устройство через Bonjour (NsdManager → _widrop._tcp),
 *   • перебирает появляющиеся окрестные устройства,
 *   • держит TCP-сервер и встречает входящие соединения,
 *   • принимает файлы из запросов `hello` в Downloads/WiDrop.
 */
class WidropService : Service() {

    companion object {
        const val ACTION_START = "com.example.widrop.START"
        const val ACTION_STOP = "com.example.widrop.STOP"
        /**
         * Incoming notifications all share one id, so each new one replaces the previous one
         * instead of stacking.
         */
        private const val NOTIF_SERVICE = 1
        private const val NOTIF_INCOMING = 2
        private const val CH_SERVICE = "widrop_service"
        private const val CH_INCOMING = "widrop_incoming"
    }

    /**
     * SupervisorJob keeps a failing connection handler from cancelling the server loop, the probe
     * loop or other handlers. The IO dispatcher is used because accept, connect and socket reads
     * block their thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These handles are filled by the start methods and nulled by stopAll, so a later start
     * creates them afresh.
     */
    private var nsd: NsdManager? = null
    private var regListener: NsdManager.RegistrationListener? = null
    private var discListener: NsdManager.DiscoveryListener? = null
    private var server: ServerSocket? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * The channels must exist before startListening posts the foreground notification to
     * CH_SERVICE; onCreate runs before the first onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        AppState.initName(this)
        createChannels()
    }

    /**
     * Any intent other than ACTION_STOP starts listening, including the null intent delivered when
     * the system recreates a sticky service. A stop returns START_NOT_STICKY so the stopped
     * service is not recreated.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopAll()
            stopSelf()
            return START_NOT_STICKY
        }
        startListening()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ──────────── lifecycle ────────────

    private fun createChannels() {
        // Creating a channel whose id already exists does not duplicate it, so repeating this on
        // every onCreate is harmless.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_INCOMING, "Входящие передачи", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun startListening() {
        // Repeated start intents return here while already listening, so no second server, lock
        // set or probe loop is created.
        if (AppState.listening.value) return
        AppState.listening.value = true

        startForeground(NOTIF_SERVICE, buildServiceNotification(),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

        // The multicast lock lets the app receive the multicast packets that DNS-SD discovery
        // relies on. It is taken before browsing begins.
        acquireLocks()
        startNsdBrowse()
        // Service registration is not started here: runServer starts it once the server port is
        // known.
        scope.launch { runServer() }
        // Автоматически убираем «зомби»-пиров, из которых ничего не прорвалось:
        // видно только тех, до кого достало TCP-соединение прямо сейчас.
        scope.launch { reprobePeers() }
    }

    /**
     * Каждые ~8с коннектится к каждому обнаруженному пиру. Не отлетел — остался
     * в списке (и список перерасчитан). Не отвечает — пир снесён.
     */
    private suspend fun reprobePeers() {
        // The loop stops once stopAll clears listening or the scope is cancelled. The check comes
        // before the delay, so one more pass can run after a stop.
        while (scope.isActive && AppState.listening.value) {
            delay(8_000)
            // Probes run one after another, each taking up to 1.2 s. With five unreachable peers,
            // a pass therefore lasts about 8 s plus 6 s.
            val snapshot = AppState.peers.value
            if (snapshot.isEmpty()) continue
            val dead = snapshot.filterNot { probe(it.host, it.port) }
            // Filtering the current list, not the snapshot, keeps peers that discovery added while
            // probing ran. Only entries equal to a dead one are removed.
            AppState.peers.value = AppState.peers.value.filterNot { it in dead }
        }
    }

    /**
     * A peer counts as alive only if a TCP connect completes within 1200 ms. The socket is closed
     * at once by use, and any exception, such as a timeout or a refused connection, yields false.
     */
    private fun probe(host: String, port: Int): Boolean {
        return try {
            Socket().use { s -> s.connect(InetSocketAddress(host, port), 1_200) }
            true
        } catch (_: Exception) { false }
    }

    private fun stopAll() {
        // Listening is cleared first, so discovery callbacks and reprobePeers ignore events during
        // teardown. Each later step has its own try, so one failure does not skip the rest.
        AppState.listening.value = false
        try { regListener?.let { nsd?.unregisterService(it) } } catch (_: Exception) {}
        regListener = null
        try { discListener?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        discListener = null
        // Closing the server socket makes the blocked accept throw, which breaks the runServer
        // loop.
        try { server?.close() } catch (_: Exception) {}
        server = null
        // Закрываем каждое активное соединение приёма.
        try {
            // Closing a registered connection aborts the read in receiveFiles. handleIncoming's
            // catch then marks that transfer cancelled.
            for ((_, conn) in AppState.connRegistry) {
                conn.close()
            }
        } catch (_: Exception) {}
        AppState.connRegistry.clear()
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        AppState.peers.value = emptyList()
    }

    private fun acquireLocks() {
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ml = wm.createMulticastLock("widrop")
            // Without reference counting, the single release in stopAll frees the lock however
            // many times acquire ran.
            ml.setReferenceCounted(false); ml.acquire()
            multicastLock = ml
        } catch (_: Exception) {}
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WiDrop::listen")
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. After it, the lock releases
            // itself while the server keeps running. If any acquire fails, its field stays null,
            // which stopAll's safe calls handle.
            wl.setReferenceCounted(false); wl.acquire(4 * 60 * 60 * 1000L) // максимум 4 ч
            wakeLock = wl
        } catch (_: Exception) {}
    }

    private fun buildServiceNotification(): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents apart. The stop action comes
        // back through onStartCommand as ACTION_STOP.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, WidropService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CH_SERVICE)
            .setContentTitle("")
            .setContentText("" + AppState.myName)
            .setSmallIcon(R.drawable.ic_stat_widrop)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(0, "", stopIntent)
            .build()
    }

    // ──────────── TCP-сервер (приём) ────────────

    private suspend fun runServer() {
        try {
            // Port 0 lets the system pick a free port. It is stored in AppState.serverPort before
            // startNsdRegister reads it for the advertisement.
            val s = ServerSocket(0) // ephemeral port
            server = s
            AppState.serverPort = s.localPort
            startNsdRegister()
            while (scope.isActive && !s.isClosed) {
                // accept throws once stopAll closes the socket; that is the normal way this loop
                // ends.
                val sock = try { s.accept() } catch (_: Exception) { break }
                // Each connection runs in its own child coroutine, so a slow transfer does not
                // delay the next accept.
                scope.launch { handleIncoming(sock) }
            }
        } catch (e: Exception) {
            // Exceptions caused by a deliberate stop stay silent, because listening is already
            // false by then.
            if (AppState.listening.value) AppState.status.value = "Ошибка сервера: ${e.message}"
        }
    }

    /**
     * The connection sequence is: plaintext key line in, own key line out, then the encrypted
     * hello in and an ack out. After that comes either an immediate done or the per-file exchange
     * in receiveFiles.
     */
    private suspend fun handleIncoming(sock: Socket) {
        var tidLocal: String? = null
        try {
            sock.tcpNoDelay = true
            // The 15 s read timeout covers only the handshake: a client that stays silent that
            // long gets an exception and a closed socket.
            sock.soTimeout = 15_000
            val conn = Protocol.Conn(sock)

            // Handshake (plain): key → hello.
            val keyMsg = JSONObject(conn.readLine())
            // A first line of any type other than key closes the connection without a reply.
            if (keyMsg.optString("t") != "key") { sock.close(); return }
            // A fresh ephemeral key pair is made per connection. Our public key is sent before the
            // peer's is decoded, and the shared key is derived from both, with this side as the
            // non-initiator.
            val eph = Crypto.ephemeral()
            conn.sendLine(JSONObject().put("t", "key").put("k", Base64.encodeToString(eph.publicRaw, Base64.NO_WRAP)))
            val peerKey = Base64.decode(keyMsg.optString("k"), Base64.NO_WRAP)
            conn.enableCrypto(Crypto.shared(eph, peerKey), initiator = false)

            val hello = JSONObject(conn.readLine())   // encrypted with new key
            if (hello.optString("t") != "hello") { sock.close(); return }
            // With the timeout off, reads can block indefinitely. stopAll closing the connection
            // through connRegistry is what unblocks them.
            sock.soTimeout = 0 // на время приёма отключаем, т.к. файлы могут идти долго

            val fromName = hello.optString("name", "")
            val kind = hello.optString("kind", "files")
            val linkUrl = hello.optString("url")
            val text = hello.optString("text")
            val itemsArr = hello.optJSONArray("items")
            val items = mutableListOf<AppState.FileMeta>()
            var total = 0L
            // A missing "s" counts as size 0, a missing "n" becomes "file", and a missing "p"
            // falls back to the name. For example, sizes 100, 200 and 0 give a total of 300.
            if (itemsArr != null) for (i in 0 until itemsArr.length()) {
                val o = itemsArr.getJSONObject(i)
                val size = o.optLong("s")
                val name = o.optString("n", "file")
                val rel = o.optString("p", name)
                items.add(AppState.FileMeta(name, size, rel))
                total += size
            }

            // The ack is sent for every kind before branching, so the sender learns the hello was
            // accepted.
            conn.sendLine(JSONObject().put("t", "ack"))

            // Only "link" gets special handling. Every other kind except "files" is treated as
            // text, and done is sent before any local handling.
            if (kind != "files") {
                try { conn.sendLine(JSONObject().put("t", "done")) } catch (_: Exception) {}
                if (kind == "link") {
                    copyToClipboard(linkUrl)
                    openInBrowser(linkUrl)
                    notifyIncoming("Ссылка от $fromName", "${linkUrl.take(120)} — открыта в браузере")
                    AppState.status.value = "Ссылка от $fromName — открыта в браузере"
                } else {
                    notifyIncoming("Текст от $fromName", text.take(120))
                    AppState.status.value = "Текст от $fromName: ${text.take(80)}"
                }
                sock.close()
                return
            }

            notifyIncoming("Получение от $fromName", "${items.size} файл(ов) · ${fmtBytes(total)}")
            // tidLocal is set before receiving starts, so the catch below can find this transfer's
            // record if the connection breaks.
            val tid = UUID.randomUUID().toString()
            tidLocal = tid
            receiveFiles(conn, tid, items, total, fromName)
            sock.close()
        } catch (_: Exception) {
            try { sock.close() } catch (_: Exception) {}

            // Соединение оборвалось во время приёма: помечаем текущую запись
            // как отменённую, если она ещё не завершена и без ошибки.
            try {
                // A failure before tid was assigned, or a record already finished or failed, is
                // left untouched.
                val cur = AppState.transfers.value.firstOrNull { it.id == tidLocal }
                if (cur != null && !cur.done && cur.error == null) {
                    AppState.upsertTransfer(cur.copy(cancelled = true))
                    AppState.status.value = "Приём отменён"
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * The per-file exchange is: a size read from the stream, exactly that many raw bytes, a
     * file_done line, and a file_ok reply carrying the item index. The connection is registered
     * under tid for the whole loop and removed in finally on every outcome.
     */
    private fun receiveFiles(
        conn: Protocol.Conn, tid: String, items: List<AppState.FileMeta>,
        total: Long, fromName: String
    ) {
        val label = "$fromName: ${items.size} файл(ов)"
        AppState.connRegistry[tid] = conn
        try {
            var done = 0L
            val savedItems = mutableListOf<Pair<String, Uri?>>()
            var savedSubdirs: List<String> = emptyList()
            for ((i, f) in items.withIndex()) {
                // Cancellation is checked only between files. The thrown exception reaches
                // handleIncoming's catch, which marks the record cancelled.
                if (AppState.isCancelled(tid)) throw Exception("cancelled")
                // Progress and the byte count use the size read here, while total comes from the
                // sizes declared in hello.
                val fileSize = conn.readSize()
                // Фиксируем первый непустой путь, чтобы по нему открыть папку для
                // ВСЕЙ отправки. Берём из rel (а не из f.name), потому что для
                // папок rel содержит относительный путь.
                if (savedSubdirs.isEmpty()) {
                    // For example, rel "Photos/trip/a.jpg" gives [Photos, trip]. A bare "a.jpg",
                    // or a path made only of "." and "..", gives an empty list, so the next file
                    // is tried.
                    savedSubdirs = f.rel.split('/').dropLast(1)
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && it != "." && it != ".." }
                }
                // Each sink's uri, possibly null, is kept with the file name for
                // openReceivedPendingIntent. closeQuietly runs in finally, so the sink is closed
                // even when a read fails.
                Saver.create(this, f.rel).let { sink ->
                    savedItems.add(f.name to sink.uri)
                    try {
                        // got is the byte count of the current file only. For example, with 300
                        // bytes done before and 50 received now, progress shows 350 of total.
                        conn.readTo(sink.stream, fileSize) { got ->
                            AppState.upsertTransfer(
                                AppState.Transfer(tid, true, label, done + got, total, false, null, false)
                            )
                        }
                    } finally {
                        sink.closeQuietly()
                    }
                }
                val fd = JSONObject(conn.readLine())
                if (fd.optString("t") != "file_done") throw Exception("ожидался file_done")
                conn.sendLine(JSONObject().put("t", "file_ok").put("i", i))
                done += fileSize
            }
            // Завершаем сессию: читаем финальное сообщение отправителя и отвечаем.
            // Ошибки здесь не фатальны: файлы уже сохранены.
            try { conn.readLine() } catch (_: Exception) {}
            try { conn.sendLine(JSONObject().put("t", "done")) } catch (_: Exception) {}

            // This record replaces the last progress update, carrying the final byte count.
            AppState.upsertTransfer(
                AppState.Transfer(tid, true, label, done, total, true, null, false)
            )
            notifyIncoming(
                "Принято от $fromName",
                "${items.size} файл(ов) сохранены в Загрузки/WiDrop",
                openReceivedPendingIntent(savedItems, savedSubdirs)
            )
            AppState.status.value = "Принято от $fromName: ${items.size} файл(ов) → Загрузки/WiDrop"
        } finally {
            AppState.connRegistry.remove(tid)
        }
    }

    /**
     * Строит PendingIntent, открывающий полученное: первый подходящий
     * медиафайл — в системном просмотрщике (`ACTION_VIEW` с MIME), иначе —
     * папку «Загрузки/WiDrop/<подпапки>» в системном проводнике.
     */
    private fun openReceivedPendingIntent(
        saved: List<Pair<String, Uri?>>,
        subdirs: List<String>
    ): PendingIntent {
        val imageExts = setOf(
            "jpg", "jpeg", "png", "gif", "", "heic", "heif", "bmp",
            "", "", "mkv", "", "", "avi", ""
        )
        // Only entries with a non-null uri and a lowercased extension in imageExts qualify:
        // "IMG.JPG" is checked as "jpg".
        val single = saved.firstOrNull { (name, uri) ->
            uri != null && name.substringAfterLast('.', "").lowercase() in imageExts
        }
        val targetIntent: Intent = try {
            if (single != null) {
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(single.first.substringAfterLast('.', "").lowercase())
                    ?: "image/*"
                Intent(Intent.ACTION_VIEW).setDataAndType(single.second, mime)
            } else {
                // Открываем сразу папку (или корень WiDrop, если subdirs пустой).
                val parts = listOf(Environment.DIRECTORY_DOWNLOADS, "WiDrop") + subdirs
                // For example, subdirs [Photos, trip] give "primary:Download/WiDrop/Photos/trip",
                // a document id in the external storage documents provider.
                val docId = "primary:${parts.joinToString("/")}"
                val folderUri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", docId
                )
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
            }
        } catch (_: Exception) {
            // При ошибке просто открываем нашу MainActivity.
            Intent(this, MainActivity::class.java)
        }
        // The read grant lets the chosen viewer open the content uri. NEW_TASK is set because the
        // activity is started from outside an activity.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The request code grows with the file count, so 3 files give 103. This keeps it off code
        // 0, which the plain app-opening intents use.
        return PendingIntent.getActivity(
            this, 100 + saved.size, targetIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Уведомление о входящих файлах, ссылках и тексте. Без контентного
     * интента тап по нему просто вернёт в приложение; с интентом — открывает
     * просмотрщик/проводник.
     */
    private fun notifyIncoming(title: String, body: String, contentPi: PendingIntent? = null) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // When no content intent is given, a tap opens MainActivity through request code 0.
        val pi = contentPi ?: PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CH_INCOMING)
            .setContentTitle("WiDrop: $title")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_widrop)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Since the id is fixed, this call replaces any earlier incoming notification. A failed
        // notify is dropped without affecting the transfer.
        try { nm.notify(NOTIF_INCOMING, n) } catch (_: Exception) {}
    }

    private fun openInBrowser(raw: String) {
        try {
            val s = raw.trim()
            if (s.isEmpty()) return
            val url = if (s.contains("://")) s else "https://$s"
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase() ?: return
            if (scheme != "http" && scheme != "https") return
            val i = Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } catch (_: Exception) {}
    }

    private fun copyToClipboard(text: String) {
        try {
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("WiDrop", text))
        } catch (_: Exception) {}
    }

    // ──────────── Bonjour / NsdManager ────────────

    private fun startNsdRegister() {
        try {
            // The NsdManager is shared by registration and discovery; whichever runs first fetches
            // it.
            nsd = nsd ?: (getSystemService(Context.NSD_SERVICE) as NsdManager)
            val mgr = nsd ?: return
            val serviceInfo = NsdServiceInfo().apply {
                // Имя сервиса: device-id|имя устройства.
                serviceName = "${AppState.myId}|${AppState.myName}"
                serviceType = Protocol.SERVICE_TYPE
                port = AppState.serverPort
            }
            // Only a registration failure reaches the status line; the other callbacks do nothing.
            val l = object : NsdManager.RegistrationListener {
                override fun onRegistrationFailed(s: NsdServiceInfo, code: Int) {
                    AppState.status.value = "Bonjour-регистрация не удалась (код $code)"
                }
                override fun onUnregistrationFailed(s: NsdServiceInfo, code: Int) {}
                override fun onServiceRegistered(s: NsdServiceInfo) {}
                override fun onServiceUnregistered(s: NsdServiceInfo) {}
            }
            regListener = l
            // The same listener object is kept in regListener, because stopAll must pass it to
            // unregisterService.
            mgr.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {}
    }

    private fun startNsdBrowse() {
        try {
            nsd = nsd ?: (getSystemService(Context.NSD_SERVICE) as NsdManager)
            val mgr = nsd ?: return
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, code: Int) {
                    AppState.status.value = "Поиск устройств недоступен (код $code)"
                }
                override fun onStopDiscoveryFailed(serviceType: String, code: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(info: NsdServiceInfo) {
                    if (!AppState.listening.value) return
                    val raw = info.serviceName ?: return
                    // For example, "abc|Pixel|android" gives id abc, name Pixel and os android.
                    // With no pipe, the name falls back to the id. Our own id is skipped so the
                    // device never lists itself.
                    val id = raw.substringBefore('|')
                    if (id == AppState.myId) return
                    val name = raw.substringAfter('|', id).substringBefore('|').trim()
                    // OS-токен — третья часть имени, после device-id и device-name.
                    val parts = raw.split('|')
                    val os = (parts.getOrNull(2) ?: "").lowercase()
                    val manager = nsd ?: return
                    @Suppress("DEPRECATION")
                    manager.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(s: NsdServiceInfo, code: Int) {}
                        override fun onServiceResolved(s: NsdServiceInfo) {
                            if (!AppState.listening.value) return
                            // probe blocks this callback for up to 1.2 s, so a peer is added only
                            // once its advertised port actually accepts a connection.
                            val host = s.host?.hostAddress ?: return
                            val port = s.port
                            // Добавляем пира, только если по (host, port)
                            // действительно кто-то слушает.
                            if (!probe(host, port)) return
                            // An existing entry with the same id is replaced rather than
                            // duplicated, so a re-resolved peer gets its new host and port.
                            AppState.peers.value =
                                AppState.peers.value.filterNot { it.id == id } +
                                AppState.Peer(id, name, host, port, os)
                        }
                    })
                }
                override fun onServiceLost(info: NsdServiceInfo) {
                    // Removal is by id alone and happens even after listening has stopped.
                    val id = info.serviceName?.substringBefore('|') ?: return
                    AppState.peers.value = AppState.peers.value.filterNot { it.id == id }
                }
            }
            discListener = l
            mgr.discoverServices(Protocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // stopAll runs before the scope is cancelled, because cancellation does not interrupt
        // blocking socket calls; closing the sockets is what unblocks them.
        stopAll()
        scope.cancel()
        super.onDestroy()
    }
}

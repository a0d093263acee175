/*
 * Sends files, a folder's contents or a link to a peer over TCP and reports progress through
 * AppState. The public entry points turn their input into a list of Meta records and pass it to
 * the private launch. launch registers a transfer under a random id and runs the whole exchange on
 * a background coroutine. The exchange goes in a fixed order: key exchange, encrypted hello
 * describing the payload, the receiver's ack, then each file streamed and confirmed one at a time.
 * Cancellation and errors all end in one catch block, which closes the connection and records the
 * outcome.
 */
package com.example.widrop

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Sender {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or other running transfers.
     * The IO dispatcher suits the blocking socket and stream calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * rel defaults to the bare name. Folder sends set it to the path under the folder root
     * instead, for example "Docs/sub/a.txt".
     */
    data class Meta(val uri: Uri, val name: String, val size: Long, val rel: String = name)

    /**
     * Missing cursor, absent columns or a thrown query all leave the fallbacks in place: the name
     * "file" and size 0.
     */
    fun metaFor(context: Context, uri: Uri): Meta {
        var name = "file"
        var size = 0L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni) ?: "file"
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    // The SIZE column may be null when the provider does not know the size, so
                    // that case keeps 0.
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                }
            }
        } catch (_: Exception) {}
        return Meta(uri, name, size)
    }

    /** Отправить один или несколько файлов. */
    fun sendFiles(context: Context, peer: AppState.Peer, uris: List<Uri>) {
        // An empty list creates no transfer entry at all.
        if (uris.isEmpty()) return
        val metas = uris.map { metaFor(context, it) }
        // The total is the sum of the known sizes and serves as the progress denominator. Files
        // with an unknown size add 0 to it.
        launch(context.applicationContext, peer, metas, metas.sumOf { it.size }, "files", "", "")
    }

    /** Отправить папку (tree URI). */
    fun sendFolder(context: Context, peer: AppState.Peer, treeUri: Uri) {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return
        val folderName = root.name ?: "Папка"
        val metas = mutableListOf<Meta>()
        // The walk recurses with rel growing one segment per level, starting from the folder name.
        // It skips children with no name or a leading dot, and ignores entries that are neither a
        // file nor a directory.
        fun walk(node: DocumentFile, rel: String) {
            for (child in node.listFiles()) {
                val n = child.name ?: continue
                if (n.startsWith(".")) continue
                if (child.isDirectory) walk(child, "$rel/$n")
                else if (child.isFile) metas.add(Meta(child.uri, n, child.length(), "$rel/$n"))
            }
        }
        walk(root, folderName)
        // This branch also covers a folder that holds only hidden entries.
        if (metas.isEmpty()) {
            AppState.status.value = "Папка «$folderName» пуста"
            return
        }
        launch(context.applicationContext, peer, metas, metas.sumOf { it.size }, "files", "", "")
    }

    /** Отправить ссылку. */
    fun sendLink(context: Context, peer: AppState.Peer, url: String) {
        // A link carries no metas and a total of 0, so the file loop in launch does nothing.
        if (url.isBlank()) return
        launch(context.applicationContext, peer, emptyList(), 0L, "link", url.trim(), "")
    }

    /** The link dialog's send: the same as sendLink. */
    fun sendViaLink(context: Context, peer: AppState.Peer, url: String) = sendLink(context, peer, url)

    // ===================== ядро =====================

    private fun launch(
        appCtx: Context,
        peer: AppState.Peer,
        metas: List<Meta>,
        total: Long,
        kind: String,
        url: String,
        text: String,
    ) {
        // tid keys the transfer entry, connRegistry and the cancellation checks.
        val tid = UUID.randomUUID().toString()
        val label = when (kind) {
            "files" -> "\u2192 ${peer.name}: ${metas.size} файл(ов)"
            "link" -> "\u2192 ${peer.name}: ссылка"
            else -> "\u2192 ${peer.name}: текст"
        }
        // The entry is published before connecting, so it shows right away with 0 sent.
        AppState.upsertTransfer(AppState.Transfer(tid, false, label, 0, total, false, null))

        scope.launch {
            var conn: Protocol.Conn? = null
            var sent = 0L
            var lastUi = 0L
            try {
                val sock = Socket()
                // Connecting times out after 5000 ms. A refused connection or a timeout reaches
                // the catch, which drops the peer from the list.
                sock.connect(InetSocketAddress(peer.host, peer.port), 5000)
                sock.tcpNoDelay = true
                val c = Protocol.Conn(sock); conn = c
                // The connection is registered by tid, and both the success and failure paths
                // remove it.
                AppState.connRegistry[tid] = c

                // Обмен ключами
                val eph = Crypto.ephemeral()
                // The key exchange travels unencrypted; every line after enableCrypto goes through
                // the shared key. initiator = true marks this side as the one that connected.
                c.sendLine(JSONObject().put("t", "key").put("k", Base64.encodeToString(eph.publicRaw, Base64.NO_WRAP)))
                val rk = JSONObject(c.readLine())
                if (rk.optString("t") != "key") throw IllegalStateException("Peer не поддерживает шифрование (старая версия приложения)")
                val theirRaw = Base64.decode(rk.optString("k"), Base64.NO_WRAP)
                c.enableCrypto(Crypto.shared(eph, theirRaw), initiator = true)

                // hello
                val hello = JSONObject().put("t", "hello").put("id", AppState.myId).put("name", AppState.myName).put("kind", kind)
                // Each item sends n = name, s = size and p = relative path. The order matters,
                // because file_done later refers to items by index.
                if (kind == "files") {
                    val items = JSONArray()
                    metas.forEach { items.put(JSONObject().put("n", it.name).put("s", it.size).put("p", it.rel)) }
                    hello.put("items", items)
                } else if (kind == "link") hello.put("url", url) else hello.put("text", text)
                c.sendLine(hello)

                val ack = JSONObject(c.readLine())
                when (ack.optString("t")) {
                    "reject" -> throw IllegalStateException("Получатель отклонил передачу")
                    "ack" -> { /* ok */ }
                    else -> throw IllegalStateException("Неожиданный ответ получателя")
                }

                // For each file the loop writes the size, then the chunks, then file_done with its
                // index. It waits for file_ok before starting the next file.
                for ((i, m) in metas.withIndex()) {
                    if (AppState.isCancelled(tid)) throw IllegalStateException("cancelled")
                    c.writeSize(m.size)
                    val input = appCtx.contentResolver.openInputStream(m.uri)
                        ?: throw IllegalStateException("Не удалось открыть файл ${m.name}")
                    input.use { ins ->
                        val buf = ByteArray(65536)
                        var n: Int
                        while (ins.read(buf).also { n = it } > 0) {
                            // Cancellation is checked once per 64 KiB chunk. The exception it
                            // throws lands in the catch, where isCancelled picks the cancelled
                            // outcome.
                            if (AppState.isCancelled(tid)) throw IllegalStateException("cancelled")
                            c.writeChunk(buf, 0, n)
                            sent += n
                            val now = System.currentTimeMillis()
                            // Progress updates come at most once every 250 ms. The exact final
                            // count is published on completion.
                            if (now - lastUi > 250) {
                                lastUi = now
                                AppState.upsertTransfer(AppState.Transfer(tid, false, label, sent, total, false, null))
                            }
                        }
                    }
                    c.sendLine(JSONObject().put("t", "file_done").put("i", i))
                    val rd = JSONObject(c.readLine())
                    if (rd.optString("t") != "file_ok") throw IllegalStateException("Сбой приёма файла ${i + 1}")
                }
                c.sendLine(JSONObject().put("t", "all_done"))
                // A failed or missing final reply does not fail the transfer.
                try { c.readLine() } catch (_: Exception) {} // done (не обязателен)

                c.close(); AppState.connRegistry.remove(tid)
                AppState.upsertTransfer(AppState.Transfer(tid, false, label, sent, total, true, null))
                AppState.status.value = "Отправлено: ${peer.name}"
            } catch (e: Exception) {
                try { conn?.close() } catch (_: Exception) {}
                AppState.connRegistry.remove(tid)
                if (AppState.isCancelled(tid)) {
                    AppState.upsertTransfer(AppState.Transfer(tid, false, label, sent, total, false, null, cancelled = true))
                    AppState.status.value = "Отправка отменена"
                } else {
                    // The peer is removed from AppState.peers by id only for connection failures.
                    // Protocol errors just set a status message.
                    if (e is ConnectException || e is SocketTimeoutException) {
                        AppState.peers.value = AppState.peers.value.filter { it.id != peer.id }
                        AppState.status.value = "${peer.name} недоступен — обновляю список устройств"
                    } else AppState.status.value = "Отправка не удалась: ${e.message}"
                    // When the exception has no message, the error text is "ошибка".
                    AppState.upsertTransfer(AppState.Transfer(tid, false, label, sent, total, false, e.message ?: "ошибка"))
                }
            }
        }
    }
}

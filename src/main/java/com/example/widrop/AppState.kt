/*
 * Keeps process-wide app state in a singleton: this device's name and short ID, the server port,
 * and observable flows for peers, status, pending links and files, and transfers. Until initName
 * succeeds, myId and myName return fallbacks. upsertTransfer replaces entries by id and removes
 * finished ones after six seconds, on a main-thread scope that outlives any Activity. cancel adds
 * the id to a concurrent set that isCancelled reads, then closes the registered Conn.
 */
package com.example.widrop

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object AppState {
    data class Transfer(
        val id: String,
        val incoming: Boolean,
        val label: String,
        val sent: Long,
        val total: Long,
        val done: Boolean,
        val error: String?,
        val cancelled: Boolean = false
    ) {
        val dir: String get() = if (incoming) "in" else "out"
        val name: String get() = label
        val bytes: Long get() = sent
        val pct: Int get() = if (total > 0) (sent * 100 / total).toInt().coerceIn(0, 100) else if (done) 100 else 0
        val msg: String get() = error ?: if (cancelled) "отменено" else if (done) "готово" else ""
    }

    data class Peer(
        val id: String,
        val name: String,
        val host: String,
        val port: Int,
        val os: String = ""
    ) {
        val stableId: String get() = id
        val addr: String get() = "$host:$port"
        val ip: String get() = host
        /** Every peer here is found over NSD on Wi-Fi, none is a link-only one. */
        val net: String? get() = null
        /** Every WiDrop receiver takes folders (relative paths under Downloads/WiDrop). */
        val acceptsMount: Boolean get() = true
    }

    data class FileMeta(
        val name: String,
        val size: Long,
        val rel: String = name  // 기본값: 파일 이름
    )

    @Volatile var serverPort: Int = 0

    @Volatile private var _myId: String? = null
    @Volatile private var _myName: String? = null
    /** _myId가 없을 때 쓰는 임의의 6자리 16진 ID */
    private val fallbackId: String =
        "%06x".format(SecureRandom().nextInt(0x1000000))
    /**
     * The fallback is computed once when the object loads, so it stays the same for the whole
     * process but changes on each launch.
     */
    val myId: String get() = _myId ?: fallbackId
    val myName: String get() = _myName ?: sanitize(Build.MODEL)

    /** device_name(없으면 Build.MODEL)으로 이름을, android_id SHA-256 앞 3바이트로 ID를 정한다. */
    fun initName(context: Context) {
        // A non-null _myName marks that the lookup already ran, so _myId is never retried, even if
        // the ANDROID_ID step failed before.
        if (_myName != null) return
        val devName = try {
            Settings.Global.getString(context.contentResolver, "device_name")
        } catch (_: Exception) { null }
        // device_name  → Build.MODEL fallback
        _myName = sanitize(devName?.takeIf { it.isNotBlank() } ?: Build.MODEL)
        // android_id의 SHA-256 앞 3바이트 → 6자리 16진 ID
        try {
            val anId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!anId.isNullOrBlank()) {
                val hash = MessageDigest.getInstance("SHA-256")
                    .digest(anId.toByteArray())
                // Formatting a negative Byte with %02x gives its unsigned value, for example -1
                // becomes ff, so the ID is always six hex digits.
                _myId = "%02x%02x%02x".format(hash[0], hash[1], hash[2])
            }
        } catch (_: Exception) { }
    }
    /** '|'와 제어 문자를 공백으로 바꾸고 다듬어 30자로 자른다. 비면 "Android". */
    private fun sanitize(raw: String?): String {
        // Example: "Pixel|7\n" becomes "Pixel 7 " and is then trimmed to "Pixel 7"; a null input
        // ends up as "".
        val s = raw
            ?.replace('|', ' ')
            ?.replace(Regex("[\\r\\n\\t]"), " ")
            ?.trim()
            ?.take(30) ?: ""
        return s.ifEmpty { "Android" }
    }

    val peers = MutableStateFlow<List<Peer>>(emptyList())
    val listening = MutableStateFlow(false)
    val transfers = MutableStateFlow<List<Transfer>>(emptyList())
    val status = MutableStateFlow<String?>(null)
    /** 처리 대기 중인 페어링 링크 */
    val pendingLink = MutableStateFlow<String?>(null)
    /** 프로세스 소유 스코프 — Activity 수명과 분리. */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** 처리 대기 중인 공유 파일 URI 목록 */
    val pendingFiles = MutableStateFlow<List<Uri>?>(null)

    // ── Transfer cancellation ──────────────────────────────────────────────────
    /** 취소 요청된 transfer ID 집합 — 스레드 안전 */
    private val _cancelledIds: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /** 현재 진행 중인 전송의 Conn을 보관 — cancel() 시 강제 닫기용 */
    val connRegistry = ConcurrentHashMap<String, Protocol.Conn>()

    fun isCancelled(tid: String): Boolean = _cancelledIds.contains(tid)

    /**
     * 진행 중인 전송 취소 — ID를 취소 집합에 등록하고 상태를 갱신한 뒤,
     * 등록된 Conn이 있으면 강제로 닫는다.
     */
    fun cancel(tid: String) {
        // Unknown ids and transfers already done, failed or cancelled return here, so a repeated
        // cancel changes nothing.
        val t = transfers.value.find { it.id == tid } ?: return
        if (t.done || t.error != null || t.cancelled) return
        _cancelledIds.add(tid)
        upsertTransfer(t.copy(cancelled = true))
        // 소켓 강제 종료
        try { connRegistry[tid]?.close() } catch (_: Exception) {}
    }

    fun upsertTransfer(t: Transfer) {
        val list = transfers.value
        val i = list.indexOfFirst { it.id == t.id }
        // An existing id is replaced in place and keeps its position. A new id is appended, and
        // takeLast(30) keeps the newest 30 entries.
        transfers.value = if (i >= 0) list.toMutableList().also { it[i] = t } else (list + t).takeLast(30)
        if (t.done || t.error != null || t.cancelled) {
            // The filter checks the final state again after the delay, so an entry with the same
            // id that is active again is kept. A second removal for the same id changes nothing.
            uiScope.launch { delay(6000); transfers.value = transfers.value.filterNot { it.id == t.id && (it.done || it.error != null || it.cancelled) } }
        }
    }
}

/*
 * Main Compose screen that shows the state held in AppState and turns taps into work for
 * WidropService and Sender. The peers, listening flag, transfers, status message, pending link and
 * pending files flows all feed the UI, so any change to them recomposes it. Starting the service
 * and any tap on a peer card first checks runtime permissions, and falls back to the permission
 * launcher when some are missing. Each picker launcher gets its target peer from a remembered
 * variable that is set just before launch and cleared in the result callback. Status messages
 * appear once as a snackbar and are then reset to null.
 */
package com.example.widrop

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale

/** Permissions that the app needs, depending on Android version. */
fun neededPermissions(): List<String> = buildList {
    // From API 33 (TIRAMISU) on, the list holds the notification and nearby Wi-Fi permissions. On
    // older versions it stays empty, so missingPermissions is empty too and starting never asks
    // the user for anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }
}

/**
 * Returns only the needed permissions that are not granted yet. An empty result is what the
 * callers treat as "ready to start or send".
 */
fun missingPermissions(context: Context): List<String> =
    neededPermissions().filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }

fun sendServiceAction(context: Context, action: String) {
    // The action string becomes the intent action that WidropService receives.
    // startForegroundService is used because the service is started while in the foreground role.
    ContextCompat.startForegroundService(
        context,
        Intent(context, WidropService::class.java).setAction(action)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {
    val context = LocalContext.current
    // Each collectAsState subscribes to an AppState flow, so a new value from the service or
    // sender recomposes this screen.
    val peers by AppState.peers.collectAsState()
    val listening by AppState.listening.collectAsState()
    val transfers by AppState.transfers.collectAsState()
    val status by AppState.status.collectAsState()
    val pendingLinkState = AppState.pendingLink.collectAsState()
    val pendingLink by pendingLinkState
    val pendingFiles by AppState.pendingFiles.collectAsState()

    // The picker result callbacks get only URIs, not the peer. The target peer is parked here
    // before launch, then read and cleared in the callback so that a later result cannot reuse it.
    val filesPeerState = remember { mutableStateOf<AppState.Peer?>(null) }
    var filesPeer by filesPeerState
    val folderPeerState = remember { mutableStateOf<AppState.Peer?>(null) }
    var folderPeer by folderPeerState
    val linkPeerState = remember { mutableStateOf<AppState.Peer?>(null) }
    var linkPeer by linkPeerState
    val linkTextState = remember { mutableStateOf("") }
    var linkText by linkTextState
    val snackbar = remember { SnackbarHostState() }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val denied = neededPermissions().any { results[it] == false }
        // A permission counts as denied only when the result map holds false for it. Needed
        // permissions missing from the map give null, not false, and do not block the start.
        if (denied) {
            AppState.status.value = "Нет разрешений — включите их в Настройках приложения"
        } else {
            // On a full grant the service is started with an empty action string, while the Start
            // and Refresh buttons pass ACTION_START.
            sendServiceAction(context, "")
        }
    }

    // A cancelled picker returns an empty list and sends nothing. The peer is cleared either way.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val peer = filesPeer; filesPeer = null
        if (uris.isNotEmpty() && peer != null) Sender.sendFiles(context, peer, uris)
    }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        val peer = folderPeer; folderPeer = null
        // Nothing happens when the folder picker is cancelled (null uri) or the peer is already
        // cleared.
        if (uri != null && peer != null) {
            // take persistable read permission to keep access after the picker closes
            try {
                // Any exception from taking the persistable grant is swallowed, and the folder
                // send still goes ahead.
                context.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {}
            Sender.sendFolder(context, peer, uri)
        }
    }

    // The effect restarts on each new status value. showSnackbar suspends until the snackbar goes
    // away, then the status is reset to null so the same text can be shown again later. The null
    // run that follows does nothing.
    LaunchedEffect(status) {
        status?.let { snackbar.showSnackbar(it); AppState.status.value = null }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Widrop") })
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (listening) "● слушает · видно другим" else "○ выключен",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (listening) Color(0xFF7CFF7C) else Color(0xFFFF8A80),
                    modifier = Modifier.weight(1f)
                )
                // While listening only Stop is offered; otherwise Start runs the same permission
                // check as the card taps.
                if (listening) {
                    TextButton(onClick = { sendServiceAction(context, WidropService.ACTION_STOP) }) {
                        Text("Стоп")
                    }
                } else {
                    TextButton(onClick = {
                        val missing = missingPermissions(context)
                        if (missing.isEmpty()) sendServiceAction(context, WidropService.ACTION_START)
                        else permLauncher.launch(missing.toTypedArray())
                    }) { Text("Старт") }
                }
                // Refresh is shown in both states and always sends ACTION_START (after the
                // permission check), even when the service is already listening.
                TextButton(onClick = {
                    val missing = missingPermissions(context)
                    if (missing.isEmpty()) sendServiceAction(context, WidropService.ACTION_START)
                    else permLauncher.launch(missing.toTypedArray())
                }) { Text("Обновить") }
            }
            Text(
                "УСТРОЙСТВА НА СЕТИ",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp)
            )
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The stableId keys must be unique across peers, because LazyColumn rejects
                // duplicate keys.
                items(peers, key = { it.stableId }) { p ->
                    val link = p.net != null
                    // Permissions are checked before every card action. Peers with a non-null net
                    // open the link dialog, pre-filled with any pending link. All other peers open
                    // a file picker for any MIME type.
                    ElevatedCard(onClick = {
                        val missing = missingPermissions(context)
                        if (missing.isNotEmpty()) {
                            permLauncher.launch(missing.toTypedArray())
                        } else if (link) { linkPeer = p; linkText = pendingLink ?: "" }
                        else { filesPeer = p; pickFiles.launch(arrayOf("*/*")) }
                    }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            // Wi-Fi peers get the brand icon and the file, folder and link buttons.
                            if (link) Text(p.name, style = MaterialTheme.typography.titleMedium)
                            else PeerCardContent(p, pickFiles, pickFolder, pendingLinkState,
                                filesPeerState, folderPeerState, linkPeerState, linkTextState)
                            Text(
                                when {
                                    link -> p.addr
                                    // For non-link peers with a known OS, the OS is upper-cased in
                                    // front of the address, e.g. os "linux" shows "LINUX · "
                                    // followed by addr.
                                    p.os != null -> "${p.os.uppercase()} · ${p.addr}"
                                    else -> p.addr
                                },
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            Text(if (link) " Ссылка/QR" else " Нажмите — отправить файл?",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary)
                            if (!link) {
                                // Passing null opens the tree picker with no starting location.
                                // Folders are offered only to non-link peers.
                                TextButton(onClick = { folderPeer = p; pickFolder.launch(null) }) {
                                    Text("Папка")
                                }
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
            }

            Text(
                "ПЕРЕДАЧИ",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 16.dp, top = 4.dp)
            )
            // After the fixed header texts, the remaining height is split by weight 1 : 0.4 : 0.1
            // between peers, transfers and the bottom spacer. The peer list therefore gets two
            // thirds of it, e.g. 600 of 900 px.
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp).weight(0.4f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The key joins direction and id, so an incoming and an outgoing transfer with the
                // same id stay separate, e.g. "out" + "7" gives "out7".
                items(transfers, key = { it.dir + it.id }) { t ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Only dir "out" shows an up arrow. Any other value is drawn as
                                // incoming.
                                Text("${if (t.dir == "out") "↑" else "↓"} ", style = MaterialTheme.typography.bodySmall)
                                Text(t.name, style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f))
                                Text("${t.pct}%", style = MaterialTheme.typography.bodySmall)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    fmtBytes(t.bytes) + " / " + fmtBytes(t.total),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Only the exact message "готово" is shown in green; every other
                                // message uses the muted surface color.
                                Text(
                                    t.msg,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (t.msg == "готово") Color(0xFF7CFF7C)
                                    else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // pct is a whole percentage, so 50 becomes progress 0.5.
                            LinearProgressIndicator(progress = { t.pct / 100f }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }

            Spacer(Modifier.weight(0.1f))
        }
    }

    // Link dialog
    linkPeer?.let { p ->
        AlertDialog(
            onDismissRequest = { linkPeer = null },
            confirmButton = {
                TextButton(onClick = {
                    Sender.sendViaLink(context, p, linkText)
                    linkPeer = null
                }) { Text("Отправить") }
            },
            dismissButton = { TextButton(onClick = { linkPeer = null }) { Text("Отмена") } },
            title = { Text("Ссылка для " + p.name) },
            text = {
                OutlinedTextField(
                    value = linkText, onValueChange = { linkText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Укажите ссылку") }
                )
            }
        )
    }

    // Target peer picker for pending files
    pendingFiles?.let { uris ->
        AlertDialog(
            onDismissRequest = { AppState.pendingFiles.value = null },
            confirmButton = { Text("Отправить") },
            title = { Text("Куда отправить (" + uris.size + " файл(ов))?") },
            text = {
                if (peers.isEmpty()) Text("Устройства не найдены. Включите «Приём файлов» и повторите.")
                else Column {
                    // Each peer becomes its own send button. A tap sends all pending URIs to that
                    // peer and clears pendingFiles, which closes the dialog. The confirm slot only
                    // holds a label, and dismissing also clears the pending files.
                    for (p in peers) {
                        TextButton(onClick = {
                            Sender.sendFiles(context, p, uris)
                            AppState.pendingFiles.value = null
                        }) { Text(p.name + " (" + p.addr + ")") }
                    }
                }
            }
        )
    }
}

/**
 * Uses decimal (1000-based) units. Locale.US keeps a dot as the decimal separator, e.g. 1_500_000
 * gives "1.5 МБ", 1_234_567_890 gives "1.23 ГБ" and 999 gives "999 Б".
 */
fun fmtBytes(n: Long): String = when {
    n >= 1_000_000_000 -> "%.2f ГБ".format(Locale.US, n / 1e9)
    n >= 1_000_000 -> "%.1f МБ".format(Locale.US, n / 1e6)
    // The kilobyte branch rounds to whole numbers half-up, so 1_500 gives "2 КБ". 999_999 gives
    // "1000 КБ", since it is still below the megabyte threshold.
    n >= 1_000 -> "%.0f КБ".format(Locale.US, n / 1e3)
    else -> "$n Б"
}

/*
 * Builds the app's main Compose screen. A card toggles receiving through FileService. Each
 * discovered peer gets a card with actions to send files, send a link, or mount a folder. A list
 * shows transfers with progress and cancel buttons. FileService.listening, FileService.peers,
 * AppState.transfers and AppState.pendingLink are collected as Compose state, so any change to
 * them recomposes the screen. Each peer action first stores the chosen peer in a remembered target
 * variable, then opens a system picker or the link dialog. The picker callback reads that target
 * to know where the result goes.
 */
package com.example.widrop

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreenContent() {
    val ctx = LocalContext.current

    // Launching this is fire-and-forget: the start button calls FileService.start right after
    // launch, without waiting for the user's answer.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { /* результат обработает сам FileService при старте */ }

    val listening by FileService.listening.collectAsState()
    val peers by FileService.peers.collectAsState()
    val transfers by AppState.transfers.collectAsState()

    // Кому уйдёт следующий выбор файлов.
    var sendTarget by remember { mutableStateOf<AppState.Peer?>(null) }
    // Устройство, которому просим захватить папку (File Access).
    var folderTarget by remember { mutableStateOf<AppState.Peer?>(null) }
    // Диалог вставки ссылки: цель и текст.
    var linkTarget by remember { mutableStateOf<AppState.Peer?>(null) }
    var linkText by remember { mutableStateOf("") }

    val pendingLink by AppState.pendingLink.collectAsState()

    // The target is read and cleared in one step, so a cancelled picker leaves no stale recipient
    // behind. If the user picks nothing, uris is empty and nothing is sent.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        val target = sendTarget; sendTarget = null
        if (target != null && uris.isNotEmpty()) FileService.sendToPeer(target.id, uris)
    }
    // The result is a single tree URI, or null when the user backs out. Launched with null, so no
    // initial folder is suggested.
    val treePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val target = folderTarget; folderTarget = null
        // Access is persisted before registering the folder, so the read/write grant outlives this
        // picker result.
        if (target != null && uri != null) {
            // Сохраняем постоянный доступ к дереву и регистрируем устройство.
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            FileService.registerMountedFolder(target.id, uri)
        }
    }

    // The dialog is shown whenever a link target is set. Both dismiss paths clear the target and
    // the text, so the next opening starts from the pending link or an empty field.
    if (linkTarget != null) {
        // Confirm stays disabled for blank text. On send, the text is trimmed and
        // AppState.pendingLink is reset to null, so a link shared into the app is prefilled only
        // once.
        AlertDialog(
            onDismissRequest = { linkTarget = null; linkText = "" },
            title = { Text("Вставить ссылку") },
            text = {
                Column {
                    Text("Ссылка попадёт в буфер на устройстве ${linkTarget?.name}. " +
                        "На Windows/Linux вставьте её хоткеем Ctrl+B.")
                    androidx.compose.material3.OutlinedTextField(
                        value = linkText,
                        onValueChange = { linkText = it },
                        singleLine = false,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = linkText.isNotBlank(), onClick = {
                    val t = linkTarget; if (t != null) FileService.sendLinkToPeer(t.id, linkText.trim())
                    AppState.pendingLink.value = null
                    linkTarget = null; linkText = ""
                }) { Text("Отправить") }
            },
            dismissButton = {
                TextButton(onClick = { linkTarget = null; linkText = "" }) { Text("Отмена") }
            },
        )
    }

    // The Scaffold's inner padding is applied before the 16dp content padding and the scroll. This
    // keeps the scrolling column below the top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("WiDrop") }) },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The single button flips with listening: Stop while receiving, Start
                    // otherwise.
                    if (listening) {
                        Button(onClick = { FileService.stop(ctx) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Остановить приём файлов")
                        }
                    } else {
                        OutlinedButton(
                            onClick = {
                                val need = buildList {
                                    // POST_NOTIFICATIONS is a runtime permission only from API 33.
                                    // Below that, the list stays empty. The filter also drops
                                    // permissions already granted. For example, on API 34 with
                                    // notifications granted, need is empty and start runs with no
                                    // prompt.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                                }.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
                                if (need.isNotEmpty()) permLauncher.launch(need.toTypedArray())
                                FileService.start(ctx)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Принимать файлы") }
                    }
                }
            }

            Text("Устройства рядом", style = MaterialTheme.typography.titleSmall)
            // The hint changes with the listening state: it says it is searching while receiving,
            // or asks the user to enable receiving.
            if (peers.isEmpty()) {
                Text(
                    if (listening) "Ищем устройства в этой Wi-Fi сети…"
                    else "Включите «Приём файлов», чтобы видеть устройства рядом",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // One card per peer, in the order FileService.peers provides them.
            peers.forEach { p ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(p.name, style = MaterialTheme.typography.titleMedium)
                        Text(p.ip, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(modifier = Modifier.weight(1f), onClick = {
                                sendTarget = p
                                picker.launch(arrayOf("*/*"))
                            }) { Text("Файлы") }
                            // Ссылка, пришедшая через «Поделиться», подставляется в диалог.
                            OutlinedButton(modifier = Modifier.weight(1f), onClick = {
                                linkText = pendingLink ?: ""
                                linkTarget = p
                            }) {
                                Text("Ссылка")
                            }
                        }
                        // The folder action appears only for peers that advertise acceptsMount.
                        // The tree picker callback then registers the chosen folder for this peer.
                        if (p.acceptsMount) {
                            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
                                folderTarget = p
                                treePicker.launch(null)
                            }) { Text("Папка (File Access)") }
                        }
                    }
                }
            }

            // The whole transfers section, heading included, is hidden while the list is empty.
            if (transfers.isNotEmpty()) {
                Text("Передачи", style = MaterialTheme.typography.titleSmall)
                transfers.forEach { t ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row {
                            Text(t.label, style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f))
                            // Статус / отмена
                            Text(
                                when {
                                    // The order of checks sets priority: error beats cancelled,
                                    // which beats done. A transfer that is both done and failed
                                    // shows the error. Only an active transfer shows sent / total
                                    // through fmtBytes.
                                    t.error != null -> "Ошибка: ${t.error}"
                                    t.cancelled -> "Отменено"
                                    t.done -> "Готово"
                                    else -> "${fmtBytes(t.sent)} / ${fmtBytes(t.total)}"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The cancel icon appears only while a transfer is active: not done,
                            // no error, not cancelled. Tapping it hands the id to AppState.cancel.
                            if (!t.done && t.error == null && !t.cancelled) {
                                IconButton(onClick = { AppState.cancel(t.id) }, modifier = Modifier.size(32.dp)) {
                                    Icon(Icons.Filled.Close, contentDescription = "Отменить")
                                }
                            }
                        }
                        // Besides being active, the bar needs total > 0. This avoids dividing by
                        // zero when the size is not yet known.
                        if (!t.done && t.error == null && !t.cancelled && t.total > 0) {
                            // The fraction is clamped to 0..1. For example, sent 1500 of total
                            // 1000 draws a full bar, not an overflow.
                            LinearProgressIndicator(
                                progress = { (t.sent.toFloat() / t.total).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Receives the system share sheet's send intents, both on launch and when the activity is already
 * running. It stores the shared link or file URIs in AppState for the Compose UI and asks the
 * service to start if it is not already listening.
 */
package com.example.widrop

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the intent is handled and before the UI is set, so AppState's name is ready
        // for both.
        AppState.initName(this)
        handleShareIntent(intent)
        setContent { WiDropApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // приложение уже открыто — просто перехватываем новое "Поделиться"
        handleShareIntent(intent)
    }

    // Android передаёт ссылку через ACTION_SEND + EXTRA_TEXT, файлы — через EXTRA_STREAM
    private fun handleShareIntent(intent: Intent?) {
        // A null intent, or one with no action, is ignored.
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // Text wins: if a send intent carries both non-blank text and a stream, only the
                // text is kept.
                if (!text.isNullOrBlank()) {
                    AppState.pendingLink.value = text   // ссылка
                } else {
                    // With blank or absent text, a single stream URI becomes a one-item list; if
                    // there is no URI, pendingFiles is left unchanged.
                    streamExtra(intent)?.let { uri ->
                        AppState.pendingFiles.value = listOf(uri)   // файл
                    }
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = streamsExtra(intent)
                // A null or empty list leaves any earlier pending files in place.
                if (!uris.isNullOrEmpty()) {
                    AppState.pendingFiles.value = uris
                }
            }
            else -> return
        }
        // если сервис ещё не запущен — поднимаем
        if (!AppState.listening.value) {
            // Reached only for the two send actions, and only while AppState.listening is false.
            sendServiceAction(this, "")
        }
    }

    /**
     * API 33 added the typed getter; older versions use the deprecated untyped one, and
     * streamsExtra below follows the same split.
     */
    private fun streamExtra(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }

    private fun streamsExtra(intent: Intent): List<Uri>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }
}

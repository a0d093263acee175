/*
 * Writes an incoming file into the shared Downloads collection under a WiDrop folder through
 * MediaStore, rebuilding the sender's subfolders from the relative path. create cleans the path,
 * inserts a Downloads row with the name, the relative path and, when there is an extension, a MIME
 * type. It then opens an output stream on that row and returns the stream and URI together in a
 * Sink.
 */
package com.example.widrop

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.IOException

// Сохранение входящих файлов в общую папку Downloads/WiDrop/ через MediaStore.
//
// Папки (относительный путь вида "dir1/dir2/file.ext") воссоздаём под WiDrop/.
object Saver {

    // Безопасный разбор пути "dir/dir/file": отбрасываем пустые/точки, чтобы не ушло за корень
    // (защита от "../" и абсолютных путей).
    private fun parts(relPath: String): List<String> =
        relPath.split('/', '\\')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." && it != ".." }

    // Создаёт запись в MediaStore.Downloads и возвращает поток записи вместе с Uri записи.
    fun create(context: Context, relPath: String): Sink {
        // For "a/../b\\c.txt" the parts are a, b and c.txt; ".." is dropped, not resolved against
        // the previous part.
        val parts = parts(relPath)
        if (parts.isEmpty()) throw IOException("Пустое имя файла")
        val fileName = parts.last()
        val subDirs = parts.dropLast(1)

        // "x.tar.gz" gives "gz", and a name with no dot gives "".
        val ext = fileName.substringAfterLast('.', "")

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            // Подкаталоги исходного пути сохраняем под Downloads/WiDrop/.
            val path = (listOf(Environment.DIRECTORY_DOWNLOADS, "WiDrop") + subDirs).joinToString("/")
            // With subDirs a and b, the stored path ends in WiDrop/a/b.
            put(MediaStore.Downloads.RELATIVE_PATH, path)
            // Without an extension no MIME type is put into the values.
            if (ext.isNotEmpty()) {
                put(
                    MediaStore.Downloads.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: "application/octet-stream"
                )
            }
        }
        val resolver = context.contentResolver
        // A null result from insert is turned into an IOException, as is a null stream on the next
        // line.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore: не удалось создать запись")
        val os = resolver.openOutputStream(uri) ?: throw IOException("MediaStore: не удалось открыть поток записи")
        return Sink(os, uri)
    }
}

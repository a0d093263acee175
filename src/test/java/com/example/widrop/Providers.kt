/*
 * Two ContentProviders backed by temporary folders, which the tests register with Robolectric in
 * place of the MediaStore and a documents provider. TestMedia plays the Downloads store: insert
 * records the row's values under a new numeric id, openFile writes the bytes to a file named by
 * that id, and saved joins each row's relative path and display name with those bytes. TestDocs
 * maps a document id to a path under its root. Its query answers for one document or for a
 * folder's children, and its openFile hands out read-only descriptors.
 */
package com.example.widrop

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

/** Test MediaStore: Downloads rows kept in memory, their bytes in a temporary folder. */
class TestMedia : ContentProvider() {
    /**
     * Ids are the row count plus one, so the first insert gets 1 and the second 2. Rows are never
     * deleted, so ids stay distinct.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    /**
     * Each provider instance gets its own temporary folder, so files from separate tests never
     * mix.
     */
    private val dir: File = Files.createTempDirectory("media").toFile()
    override fun onCreate() = true
    /**
     * The returned uri ends in the id, and openFile later uses that last segment as the file name.
     * The first row's bytes therefore land in dir/1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return Uri.withAppendedPath(uri, "$id")
    }
    /**
     * parseMode turns the caller's mode string into flags, so a write mode creates the file that
     * saved later reads.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    /** Saved files as "relative path/name" to their bytes. */
    fun saved(): Map<String, String> = rows.map { (id, v) ->
        v.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.Downloads.DISPLAY_NAME) to
            File(dir, "$id").readText()
    }.toMap()
    /**
     * Queries, types, deletes and updates do nothing; only insert and openFile carry data.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Test documents provider over a temporary folder: document ids are paths under it. */
class TestDocs : ContentProvider() {
    /**
     * Document ids are paths relative to this root, such as "Docs/sub/b.txt".
     */
    val root: File = Files.createTempDirectory("docs").toFile()
    override fun onCreate() = true
    fun file(id: String) = File(root, id)
    /**
     * uri addresses a single document, and tree builds the tree uri that a folder send is handed.
     */
    fun uri(id: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, id)
    fun tree(id: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
    /**
     * One method serves both a single document and a folder listing: a uri whose last segment is
     * "children" lists the folder named by its id.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        val id = DocumentsContract.getDocumentId(u)
        // With no projection, the query falls back to the four columns filled below.
        val cols = p ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE)
        val c = MatrixCursor(cols)
        // Children are sorted by name and get ids of the form parent/name. For "Docs" this gives
        // "Docs/.hidden", "Docs/a.txt" and "Docs/sub". Hidden files are listed here, so skipping
        // them is left to the reader of the cursor. list() is null for a non-folder, so the !!
        // throws.
        val ids = if (u.lastPathSegment == "children") file(id).list()!!.sorted().map { "$id/$it" } else listOf(id)
        for (d in ids) {
            val f = file(d)
            c.addRow(cols.map {
                when (it) {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID -> d
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME -> f.name
                    // Folders get the directory MIME type, and every other file is reported as
                    // text/plain.
                    DocumentsContract.Document.COLUMN_MIME_TYPE -> if (f.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "text/plain"
                    DocumentsContract.Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
        return c
    }
    /**
     * The requested mode is ignored; documents are only ever opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * This authority must match the one the tests pass to setupContentProvider, or document uris
     * would not reach this provider.
     */
    companion object { const val AUTHORITY = "test.docs" }
}

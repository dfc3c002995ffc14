/*
 * Read-only content provider that serves exported config files from a config-share folder under
 * the app cache. Every URI resolves through file(), which checks the name, keeps the result inside
 * that folder and hides files older than the share lifetime. openFile and query both depend on it,
 * and insert, update and delete always throw.
 */
package ru.ixnorio.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

class ConfigShareProvider : ContentProvider() {
    /**
     * The URI must have exactly one path segment. Both paths are made canonical and the parent is
     * compared, so the file must sit directly in the folder; missing or expired files raise
     * FileNotFoundException.
     */
    private fun file(uri: Uri): File {
        val name = uri.pathSegments.singleOrNull() ?: throw SecurityException("Invalid file")
        require(name.matches(Regex("[A-Za-z0-9_-]+\\.conf"))) { throw SecurityException("Invalid name") }
        val directory = File(requireNotNull(context).cacheDir, "config-share").canonicalFile
        val file = File(directory, name).canonicalFile
        if (file.parentFile != directory || !file.isFile || !ConfigExportRules.shareReadable(file.lastModified(), System.currentTimeMillis())) throw FileNotFoundException()
        return file
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than "r", such as "rw" or "w", is refused.
        if (mode != "r") throw SecurityException("Read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val target = file(uri)
        // Requested columns other than display name and size are dropped; with no projection, both
        // columns are returned in a single row.
        val columns = (projection?.toList() ?: listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray()).apply { addRow(columns.map {
            if (it == OpenableColumns.DISPLAY_NAME) target.name else target.length()
        }.toTypedArray()) }
    }

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
}

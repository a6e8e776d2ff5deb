/*
 * Implements the page storage on the file system: a folder per page id and a file per key inside
 * it, created on demand.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario
import java.io.File
import java.util.UUID

/**
 * Pages as folders under a folder, each value of a page as a file named by its key.
 */
class DefaultPageStorage(path: String) : MultiPageImageCaptureScenario.PageStorage {

    /** Pages in the application's files folder. */
    constructor(context: Context) : this(File(context.filesDir, "mitavik_pages").path)

    private val folder = File(path)

    /**
     * A missing or unreadable folder yields no pages. The ids come in name order, not capture
     * order.
     */
    override fun getPages(): List<String> =
        folder.listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted() ?: emptyList()

    override fun create(): String {
        val pageId = UUID.randomUUID().toString()
        File(folder, pageId).mkdirs()
        return pageId
    }

    override fun delete(pageId: String) {
        File(folder, pageId).deleteRecursively()
    }

    override fun store(pageId: String, key: String, data: ByteArray?) {
        val file = File(File(folder, pageId), key)
        // Null data removes the key's file; otherwise the page folder is created if needed and the
        // file is overwritten.
        if (data == null) {
            file.delete()
        } else {
            file.parentFile?.mkdirs()
            file.writeBytes(data)
        }
    }

    override fun load(pageId: String, key: String): ByteArray? =
        File(File(folder, pageId), key).takeIf { it.isFile }?.readBytes()

    /**
     * Removes every page but keeps the folder itself.
     */
    override fun clear() {
        folder.listFiles()?.forEach { it.deleteRecursively() }
    }
}

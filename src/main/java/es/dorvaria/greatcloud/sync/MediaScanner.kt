/*
 * Builds lists of MediaItem from three sources: the MediaStore image collection, the MediaStore
 * video collection, and document trees picked through the Storage Access Framework. scanImages and
 * scanVideos each run one query sorted newest-added first and turn every cursor row into an item
 * whose uri is the collection URI with the row id appended. scanFolders opens each tree URI and
 * hands its root to walk, which recurses into subfolders and appends every file to one shared
 * list. The object holds no state, so the scans can run in any order, and each call returns a
 * fresh list that is empty when nothing is found.
 */
package es.dorvaria.greatcloud.sync

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile

/** Lee fotos, vídeos y —opcionalmente— archivos de carpetas elegidas con SAF. */
object MediaScanner {

    fun scanImages(context: Context): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        val proj = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
        )
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The sort puts the most recently added rows first, so the list keeps that order; a null
        // cursor skips the block entirely and the method returns an empty list.
        context.contentResolver.query(collection, proj, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")
            ?.use { c ->
                val idC = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                // Column indices are looked up once, outside the loop; getColumnIndexOrThrow
                // throws if a projected column is missing from the cursor.
                val nameC = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val mimeC = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                val sizeC = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val dateTakenC = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                val dateAddedC = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                while (c.moveToNext()) {
                    val id = c.getLong(idC)
                    // DATE_TAKEN is already in milliseconds, but DATE_ADDED is in seconds, so the
                    // fallback multiplies by 1000: a DATE_ADDED of 1500 becomes 1500000 ms.
                    val taken = if (!c.isNull(dateTakenC)) c.getLong(dateTakenC) else c.getLong(dateAddedC) * 1000
                    // The clientId is a fixed prefix plus the row id, so the same row yields the
                    // same key on every scan; a null DISPLAY_NAME falls back to img_<id>.jpg.
                    out += MediaItem(
                        uri = Uri.withAppendedPath(collection, id.toString()),
                        clientId = "and:img:$id",
                        name = c.getString(nameC) ?: "img_$id.jpg",
                        mimeType = c.getString(mimeC),
                        size = c.getLong(sizeC),
                        dateTakenMillis = taken,
                        isVideo = false,
                    )
                }
            }
        return out
    }

    fun scanVideos(context: Context): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_ADDED,
        )
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(collection, proj, null, null, "${MediaStore.Video.Media.DATE_ADDED} DESC")
            ?.use { c ->
                val idC = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameC = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val mimeC = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val sizeC = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val dateTakenC = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                val dateAddedC = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                while (c.moveToNext()) {
                    val id = c.getLong(idC)
                    // Same seconds-to-milliseconds fallback as for images when DATE_TAKEN is null.
                    val taken = if (!c.isNull(dateTakenC)) c.getLong(dateTakenC) else c.getLong(dateAddedC) * 1000
                    // Videos use the and:vid: prefix and a vid_<id>.mp4 fallback name, and they
                    // are marked isVideo.
                    out += MediaItem(
                        uri = Uri.withAppendedPath(collection, id.toString()),
                        clientId = "and:vid:$id",
                        name = c.getString(nameC) ?: "vid_$id.mp4",
                        mimeType = c.getString(mimeC),
                        size = c.getLong(sizeC),
                        dateTakenMillis = taken,
                        isVideo = true,
                    )
                }
            }
        return out
    }

    /** Recorre recursivamente las carpetas SAF elegidas (por sus URIs de árbol). */
    fun scanFolders(context: Context, treeUris: Set<String>): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        for (u in treeUris) {
            // A URI that fails to parse or open, or that yields a null root, is skipped, so one
            // bad entry does not stop the remaining folders.
            val root = try {
                DocumentFile.fromTreeUri(context, Uri.parse(u))
            } catch (_: Exception) {
                null
            } ?: continue
            walk(root, out)
        }
        return out
    }

    private fun walk(dir: DocumentFile, out: MutableList<MediaItem>) {
        // If listing fails, only this folder is abandoned; items already appended from other
        // folders stay in the list.
        val children = try {
            dir.listFiles()
        } catch (_: Exception) {
            return
        }
        for (f in children) {
            when {
                // Subfolders are walked depth-first as they are met, so their files land in the
                // list before the files of later siblings.
                f.isDirectory -> walk(f, out)
                f.isFile -> {
                    val mime = f.type
                    // A null MIME type counts as not a video, and every file is appended whatever
                    // its type, not only images and videos.
                    val isVideo = mime != null && mime.startsWith("video/")
                    val isImage = mime != null && mime.startsWith("image/")
                    // The document's last-modified time stands in for the capture time, and the
                    // fallback name uses the same value.
                    out += MediaItem(
                        uri = f.uri,
                        // Estable por URI del documento.
                        clientId = "and:folder:${f.uri}",
                        name = f.name ?: "archivo_${f.lastModified()}",
                        mimeType = mime,
                        size = f.length(),
                        dateTakenMillis = f.lastModified(),
                        isVideo = isVideo,
                    )
                }
            }
        }
    }
}

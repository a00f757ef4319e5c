package com.norlazo.audiodich.foldersave

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.FileNotFoundException
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Lets a user pick one folder on this device and write files into it.
 *
 * Every byte goes through the plain document-tree URI the user granted.
 */
class FolderSaveModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, LifecycleEventListener {

  private val io = Executors.newSingleThreadExecutor()
  private var pendingPick: Promise? = null

  /** `treeUri|path` → DocumentFile, so we never re-walk the tree per file. */
  private val dirCache = HashMap<String, DocumentFile>()

  /** Listing of the most recently listed directory, reused across its files. */
  private var childrenKey: String? = null
  private val children = HashMap<String, DocumentFile>()

  init {
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "FolderSave"

  /**
   * Open the system folder picker. Resolves `{ uri, name }` once the user grants
   * access, or `null` if they cancel. The grant is persisted, so it survives an
   * app restart.
   */
  @ReactMethod
  fun pickFolder(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("", "No foreground activity")
      return
    }
    if (pendingPick != null) {
      // Two awaits racing each other would leave one of them dangling.
      promise.reject("", "A folder picker is already open")
      return
    }
    pendingPick = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
    )
    try {
      activity.startActivityForResult(intent, REQUEST_PICK_FOLDER)
    } catch (e: Exception) {
      pendingPick = null
      promise.reject("", e.message, e)
    }
  }

  /**
   * Cheap health check: does the granted tree still exist, is it still
   * writable, and can we still reach it? Resolves `{ name }`.
   */
  @ReactMethod
  fun inspectFolder(treeUri: String, promise: Promise) {
    io.execute {
      try {
        dropCaches()
        val root = openRoot(treeUri)
        promise.resolve(
          Arguments.createMap().apply {
            putString("name", root.name ?: folderName(Uri.parse(treeUri)))
          },
        )
      } catch (error: FolderSaveException) {
        promise.reject(error.code, error.message)
      } catch (error: Exception) {
        promise.reject("", error.message, error)
      }
    }
  }

  /**
   * Create or overwrite `fileName` in `relativeDir` (slash-separated, relative
   * to the granted folder) and write `text` as UTF-8. Parent folders are
   * created on demand.
   */
  @ReactMethod
  fun writeText(
    treeUri: String,
    relativeDir: String,
    fileName: String,
    mimeType: String,
    text: String,
    promise: Promise,
  ) {
    io.execute {
      try {
        val bytes = text.toByteArray(Charsets.UTF_8)
        openTarget(treeUri, relativeDir, fileName, mimeType).use { stream ->
          stream.write(bytes)
        }
        promise.resolve(bytes.size.toDouble())
      } catch (error: FolderSaveException) {
        // A failed write may mean the cached tree node is stale — start over.
        dropCaches()
        promise.reject(error.code, error.message)
      } catch (error: Exception) {
        dropCaches()
        promise.reject("", error.message, error)
      }
    }
  }

  /**
   * Copy a readable file into the granted folder by a stream copy, so it never
   * has to be held in memory through JS. Resolves the number of bytes copied.
   */
  @ReactMethod
  fun copyFile(
    treeUri: String,
    relativeDir: String,
    fileName: String,
    mimeType: String,
    sourceUri: String,
    promise: Promise,
  ) {
    io.execute {
      try {
        val source = try {
          reactContext.contentResolver.openInputStream(Uri.parse(sourceUri))
        } catch (error: FileNotFoundException) {
          null
        } ?: throw FolderSaveException("SOURCE_MISSING", "Source file is gone")

        source.use { input ->
          var copied = 0L
          openTarget(treeUri, relativeDir, fileName, mimeType).use { output ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
              copied += read
            }
          }
          promise.resolve(copied.toDouble())
        }
      } catch (error: FolderSaveException) {
        // A failed write may mean the cached tree node is stale — start over.
        dropCaches()
        promise.reject(error.code, error.message)
      } catch (error: Exception) {
        dropCaches()
        promise.reject("", error.message, error)
      }
    }
  }

  /**
   * Read one file's text, or `null` if it does not exist.
   */
  @ReactMethod
  fun readText(treeUri: String, relativeDir: String, fileName: String, promise: Promise) {
    io.execute {
      try {
        val dir = existingDir(treeUri, relativeDir)
        val file = dir?.let { listed(treeUri, relativeDir, it)[fileName] }
        if (file == null || !file.isFile) {
          promise.resolve(null)
          return@execute
        }
        val text = reactContext.contentResolver.openInputStream(file.uri)?.use { stream ->
          stream.readBytes().toString(Charsets.UTF_8)
        }
        promise.resolve(text)
      } catch (error: FolderSaveException) {
        dropCaches()
        promise.reject(error.code, error.message)
      } catch (error: Exception) {
        dropCaches()
        promise.reject("", error.message, error)
      }
    }
  }

  /**
   * Release this app's persisted grant on `treeUri`. The folder's contents are
   * untouched.
   */
  @ReactMethod
  fun releaseFolder(treeUri: String, promise: Promise) {
    io.execute { dropCaches() }
    try {
      reactContext.contentResolver.releasePersistableUriPermission(
        Uri.parse(treeUri),
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
      )
    } catch (error: Exception) {
      // Already gone or never held — releasing is idempotent from our side.
    }
    promise.resolve(null)
  }

  // ─── internals ────────────────────────────────────────────────────────────

  private fun folderName(treeUri: Uri): String {
    val docId = try {
      DocumentsContract.getTreeDocumentId(treeUri)
    } catch (error: Exception) {
      ""
    }
    // Prefer the provider's own display name for the tree root document.
    DocumentFile.fromTreeUri(reactContext, treeUri)?.name?.let { return it }
    return docId.substringAfterLast(':').substringAfterLast('/').ifEmpty { "AudioDich" }
  }

  /**
   * Resolve the tree root and prove it is still there and writable — one query,
   * and the one place that distinguishes "the user deleted the folder"
   * (`FOLDER_GONE`) from "the provider is unreachable" (`UNREACHABLE`) from
   * "the persisted grant is gone" (`PERMISSION_LOST`).
   */
  private fun openRoot(treeUri: String): DocumentFile {
    val uri = Uri.parse(treeUri)
    val granted = reactContext.contentResolver.persistedUriPermissions.any {
      it.uri == uri && it.isWritePermission
    }
    if (!granted) throw FolderSaveException("PERMISSION_LOST", "The folder permission is no longer granted")

    val rootDocumentId = try {
      DocumentsContract.getTreeDocumentId(uri)
    } catch (error: Exception) {
      throw FolderSaveException("FOLDER_GONE", "Not a folder tree")
    }

    val rootUri = try {
      DocumentsContract.buildDocumentUriUsingTree(uri, rootDocumentId)
    } catch (error: Exception) {
      throw FolderSaveException("FOLDER_GONE", "Not a folder tree")
    }

    val flags = try {
      reactContext.contentResolver.query(rootUri, arrayOf("flags"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else -1
      }
    } catch (error: SecurityException) {
      throw FolderSaveException("PERMISSION_LOST", "The folder permission is no longer granted")
    } catch (error: Exception) {
      null
    }

    when {
      flags == null ->
        throw FolderSaveException("UNREACHABLE", "The storage provider did not answer")
      flags == -1 ->
        throw FolderSaveException("FOLDER_GONE", "The folder no longer exists")
      flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE == 0 ->
        throw FolderSaveException("PERMISSION_LOST", "The folder is not writable")
    }

    return DocumentFile.fromTreeUri(reactContext, uri)
      ?: throw FolderSaveException("UNREACHABLE", "The storage provider did not answer")
  }

  /**
   * Children of `relativeDir`, fetched with one query and cached while it is
   * the most recently used directory.
   */
  private fun listed(treeUri: String, relativeDir: String, dir: DocumentFile): HashMap<String, DocumentFile> {
    val key = "$treeUri|$relativeDir"
    if (childrenKey != key) {
      children.clear()
      dir.listFiles().forEach { file -> file.name?.let { children[it] = file } }
      childrenKey = key
    }
    return children
  }

  /** Follow `relativeDir` without creating anything; `null` if it is missing. */
  private fun existingDir(treeUri: String, relativeDir: String): DocumentFile? {
    var dir = dirCache.getOrPut("$treeUri|") { openRoot(treeUri) }
    var walked = ""
    for (segment in relativeDir.split('/').filter { it.isNotEmpty() }) {
      walked = if (walked.isEmpty()) segment else "$walked/$segment"
      val cacheKey = "$treeUri|$walked"
      val cached = dirCache[cacheKey]
      if (cached != null) {
        dir = cached
        continue
      }
      val found = dir.findFile(segment) ?: return null
      if (!found.isDirectory) return null
      dirCache[cacheKey] = found
      dir = found
    }
    return dir
  }

  /** Walk (creating as needed) the folder at `relativeDir`. */
  private fun ensureDir(treeUri: String, relativeDir: String): DocumentFile {
    var dir = dirCache.getOrPut("$treeUri|") { openRoot(treeUri) }
    var walked = ""
    for (segment in relativeDir.split('/').filter { it.isNotEmpty() }) {
      walked = if (walked.isEmpty()) segment else "$walked/$segment"
      val cacheKey = "$treeUri|$walked"
      val cached = dirCache[cacheKey]
      if (cached != null) {
        dir = cached
        continue
      }
      // `findFile` is a full listing of `dir`.
      val next = dir.findFile(segment)?.takeIf { it.isDirectory } ?: dir.createDirectory(segment)
        ?: throw FolderSaveException("UNREACHABLE", "Cannot create the folder $segment")
      dirCache[cacheKey] = next
      dir = next
    }
    // Keep the cache bounded; only the entry for `relativeDir` survives a trim.
    if (dirCache.size > 64) {
      val current = dirCache["$treeUri|$relativeDir"]
      dirCache.clear()
      if (current != null) dirCache["$treeUri|$relativeDir"] = current
    }
    return dir
  }

  private fun openTarget(
    treeUri: String,
    relativeDir: String,
    fileName: String,
    mimeType: String,
  ): OutputStream {
    val parent = ensureDir(treeUri, relativeDir)
    val siblings = listed(treeUri, relativeDir, parent)
    val resolver = reactContext.contentResolver

    // Reuse the existing file when it is there: re-running an export must
    // overwrite it, not litter "name(1).mp3" copies. Only a file we cannot
    // open is replaced.
    val existing = siblings[fileName]?.takeIf { it.isFile }
    if (existing != null) {
      try {
        resolver.openOutputStream(existing.uri, "wt")?.let { return it }
      } catch (error: Exception) {
        // Fall through and recreate it.
      }
      existing.delete()
      siblings.remove(fileName)
    }

    val created = parent.createFile(mimeType, fileName)
      ?: throw FolderSaveException("UNREACHABLE", "Cannot create $fileName")
    siblings[created.name ?: fileName] = created
    return resolver.openOutputStream(created.uri, "w")
      ?: throw FolderSaveException("UNREACHABLE", "Cannot open $fileName")
  }

  private fun dropCaches() {
    dirCache.clear()
    childrenKey = null
    children.clear()
  }

  // ─── ActivityEventListener ────────────────────────────────────────────────

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_PICK_FOLDER) return
    val pending = pendingPick ?: return
    pendingPick = null

    val treeUri = data?.data
    if (resultCode != Activity.RESULT_OK || treeUri == null) {
      pending.resolve(null)
      return
    }

    try {
      reactContext.contentResolver.takePersistableUriPermission(
        treeUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
      )
      pending.resolve(
        Arguments.createMap().apply {
          putString("uri", treeUri.toString())
          putString("name", folderName(treeUri))
        },
      )
    } catch (error: Exception) {
      pending.reject("PERMISSION_LOST", error.message, error)
    }
  }

  override fun onNewIntent(intent: Intent) {
    // Not used — the picker result arrives through onActivityResult.
  }

  /**
   * If the Activity finishes while the system picker is open, reject the
   * pending pick so it does not block every future one.
   */
  override fun onHostDestroy() {
    if (reactContext.currentActivity?.isFinishing == true) {
      failPendingPick()
    }
  }

  override fun onHostPause() = Unit

  override fun onHostResume() = Unit

  /**
   * Called when the module is torn down: fails any open pick, stops the worker
   * and unregisters the listeners.
   */
  override fun invalidate() {
    failPendingPick()
    io.shutdown()
    reactContext.removeActivityEventListener(this)
    reactContext.removeLifecycleEventListener(this)
    super.invalidate()
  }

  private fun failPendingPick() {
    val pending = pendingPick ?: return
    pendingPick = null
    pending.reject("", "The folder picker was closed")
  }

  private class FolderSaveException(val code: String, message: String) : Exception(message)

  companion object {
    private const val REQUEST_PICK_FOLDER = 4417
    private const val BUFFER_SIZE = 64 * 1024
  }
}

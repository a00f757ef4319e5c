/*
 * Exercises the FolderSave module against a real directory that is served as a document tree,
 * calling it the way JavaScript would through JsSide. Setup creates a "Music" folder under a
 * temporary root, serves it as a tree URI and takes a persisted read/write grant on it, so each
 * test starts with a granted folder. The tests cover the folder-picker round trip through an
 * activity result, and text writes, reads and file copies that land on disk. They also check the
 * error code returned as the folder, and then its permission, disappears.
 */
package com.norlazo.audiodich.foldersave

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FolderProvider
import stubs.JsSide
import stubs.Rejection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [stubs.ShadowDocumentsProvider::class])
class FolderSaveTest {
  /**
   * TemporaryFolder gives each test a fresh root, so files written by one test are not seen by the
   * next.
   */
  @get:Rule val temp = TemporaryFolder()
  private lateinit var js: JsSide
  private lateinit var module: FolderSaveModule
  private lateinit var folder: File
  private lateinit var tree: String
  /**
   * Built lazily, so only the tests that need a foreground activity create one;
   * pickFolderWithoutActivityRejects never resumes any.
   */
  private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

  @Before
  fun setUp() {
    js = JsSide(RuntimeEnvironment.getApplication())
    module = js.module("FolderSave")
    folder = File(temp.root, "Music")
    // Kept as a string because the module's methods take URIs as strings.
    tree = FolderProvider.serve(folder).toString()
    // The persisted grant matches what a completed folder pick leaves behind; errorCodes later
    // releases it to reach PERMISSION_LOST.
    RuntimeEnvironment.getApplication().contentResolver.takePersistableUriPermission(Uri.parse(tree),
      Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
  }

  /**
   * Resolves to the number of bytes written, as a double.
   */
  private fun write(dir: String, name: String, text: String) = js.call { module.writeText(tree, dir, name, "text/plain", text, it) }

  @Test
  fun pickFolderResolvesTheGrantedTree() {
    js.onHostResume(activity)
    // The first pick stays pending until the activity result arrives, so a second pickFolder in
    // the meantime is rejected.
    val picked = js.Answer().also { module.pickFolder(it) }
    assertEquals("A folder picker is already open", (js.call { module.pickFolder(it) } as Rejection).message)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
    // Returning the tree URI with RESULT_OK resolves the pending pick with that URI and the
    // folder's display name, and leaves exactly one persisted grant for it.
    js.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
    val result = picked.await() as ReadableMap
    assertEquals(listOf(tree, "Music"), listOf(result.getString("uri"), result.getString("name")))
    assertEquals(Uri.parse(tree), RuntimeEnvironment.getApplication().contentResolver.persistedUriPermissions.single().uri)

    // A cancelled picker resolves null rather than rejecting.
    val cancelled = js.Answer().also { module.pickFolder(it) }
    js.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await())
  }

  @Test
  fun pickFolderWithoutActivityRejects() {
    assertEquals("No foreground activity", (js.call { module.pickFolder(it) } as Rejection).message)
  }

  @Test
  fun writeReadAndCopy() {
    // 11.0 is the byte length of "hello world"; the missing directories a and b are created on the
    // way.
    assertEquals(11.0, write("a/b", "notes.txt", "hello world"))
    assertEquals("hello world", File(folder, "a/b/notes.txt").readText())
    // Writing again to the same path replaces the content, so "hi" yields 2.0, not 13.
    assertEquals(2.0, write("a/b", "notes.txt", "hi"))
    assertEquals("hi", js.call { module.readText(tree, "a/b", "notes.txt", it) })
    // Reading a file that does not exist resolves null instead of rejecting.
    assertNull(js.call { module.readText(tree, "a/b", "missing.txt", it) })

    // 200,000 bytes whose values vary with position, so the byte-for-byte comparison below catches
    // truncation or misordered data.
    val source = temp.newFile("clip.mp3").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    assertEquals(200_000.0, js.call { module.copyFile(tree, "audio", "clip.mp3", "audio/mpeg", Uri.fromFile(source).toString(), it) })
    assertEquals(source.readBytes().toList(), File(folder, "audio/clip.mp3").readBytes().toList())
  }

  @Test
  fun errorCodes() {
    assertEquals("Music", (js.call { module.inspectFolder(tree, it) } as ReadableMap).getString("name"))
    val missing = Uri.fromFile(File(temp.root, "gone.mp3")).toString()
    // The source file was never created, so the copy rejects with SOURCE_MISSING.
    assertEquals("SOURCE_MISSING", (js.call { module.copyFile(tree, "", "x.mp3", "audio/mpeg", missing, it) } as Rejection).code)

    // Order matters here. With the grant still held, a deleted folder reports FOLDER_GONE; only
    // after releaseFolder drops the grant does the same call report PERMISSION_LOST.
    folder.deleteRecursively()
    assertEquals("FOLDER_GONE", (js.call { module.inspectFolder(tree, it) } as Rejection).code)
    js.call { module.releaseFolder(tree, it) }
    assertEquals("PERMISSION_LOST", (js.call { module.inspectFolder(tree, it) } as Rejection).code)

    // A granted tree whose authority no provider serves reports UNREACHABLE, which is distinct
    // from the lost-permission case.
    val elsewhere = "content://nowhere.documents/tree/Music"
    RuntimeEnvironment.getApplication().contentResolver.takePersistableUriPermission(Uri.parse(elsewhere),
      Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    assertEquals("UNREACHABLE", (js.call { module.inspectFolder(elsewhere, it) } as Rejection).code)
  }
}

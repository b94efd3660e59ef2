/*
 * Drives the AlmeDex module through a running app. Each test attaches the module to an EditText
 * with id 7, feeds content or Enter presses into that field, and reads the events the module sends
 * to JavaScript from RunningApp's recorded calls. The media comes from files served by the
 * HostFiles provider. That provider is registered before the app starts, so the URIs the helpers
 * build resolve through the app's content resolver.
 */
package almedex

import android.content.ClipData
import android.net.Uri
import android.view.ContentInfo
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.rift.RunningApp
import example.HostFiles
import example.commit
import example.pressEnter
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlmeDexTest {
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var r: RunningApp
  private lateinit var field: EditText

  @Before
  fun render() {
    Robolectric.setupContentProvider(HostFiles::class.java, HostFiles.AUTHORITY)
    r = RunningApp()
    // The id doubles as the view tag the module calls use. It is passed as 7.0 because numbers
    // reach the module as doubles.
    field = EditText(r.activity.get()).apply { id = 7 }
    root().addView(field)
  }

  /**
   * The activity's content frame holds one root view. Adding views under it puts them where the
   * module's tag lookup can find them.
   */
  private fun root() = r.activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

  /**
   * Each call writes a new temporary file, so every call yields a distinct URI. The default body
   * is two bytes.
   */
  private fun served(mime: String, bytes: ByteArray = byteArrayOf(1, 2)) = HostFiles.serve(tmp.newFile().apply { writeBytes(bytes) }, mime)

  private fun clip(uri: Uri) = ClipData.newUri(r.app.contentResolver, "media", uri)

  /**
   * Each onMediaCommit call carries its event map as its first argument.
   */
  private fun media() = r.sent("AlmeDex.onMediaCommit").map { it[0] as Map<*, *> }

  private fun enter(soft: Boolean = false, shift: Boolean = false) = pressEnter(field, soft, shift)

  /** Job 1: a keyboard's web link is sent as is; a GIF without link only as metadata. */
  @Test
  fun imeLinkAndGifMetadata() {
    r.call("AlmeDex", "attach", 7.0)
    commit(field, "ime", served("image/gif"), "https://media.example/cat.gif")
    // Without a link, the event carries only the view tag and the source, with no URI or MIME
    // type.
    commit(field, "ime", served("image/gif"), null)
    assertEquals(listOf(
      mapOf("viewTag" to 7, "source" to "ime", "linkUri" to "https://media.example/cat.gif", "mimeType" to "image/gif"),
      mapOf("viewTag" to 7, "source" to "ime"),
    ), media())
  }

  /** Job 1: pasted, dropped and keyboard PNGs are copied into cache/keyboard-media; text in the clip goes to the EditText. */
  @Test
  fun imagesCopiedIntoCache() {
    r.call("AlmeDex", "attach", 7.0)
    val bytes = "png bytes".toByteArray()
    val png = served("image/png", bytes)
    commit(field, "paste", png, null)
    // A drag-and-drop clip with an extra text item. The image becomes an event and the text is
    // expected to land in the field.
    field.performReceiveContent(ContentInfo.Builder(clip(png).apply { addItem(ClipData.Item("hi")) }, ContentInfo.SOURCE_DRAG_AND_DROP).build())
    commit(field, "ime", png, null)
    // The empty file produces no event, so these four deliveries yield three events and three
    // cached files.
    commit(field, "drop", served("image/png", ByteArray(0)), null)
    val events = media()
    // Expected sources in order: clipboard for the paste, drag for performReceiveContent, and ime
    // for the keyboard. The empty drop adds none.
    assertEquals(listOf("clipboard", "drag", "ime"), events.map { it["source"] })
    for (e in events) {
      val file = File(Uri.parse(e["uri"] as String).path!!)
      assertEquals(File(r.app.cacheDir, "keyboard-media"), file.parentFile)
      // Size arrives as a Double, so the 9 bytes of "png bytes" compare as 9.0.
      assertEquals(listOf(7, "image/png", file.name, bytes.size.toDouble(), "png"),
        listOf(e["viewTag"], e["mimeType"], e["fileName"], e["size"], file.extension))
      assertArrayEquals(bytes, file.readBytes())
    }
    // The same png URI delivered three times gives three separate copies, not one shared file.
    assertEquals(3, File(r.app.cacheDir, "keyboard-media").list()!!.size)
    assertEquals("hi", field.text.toString())
  }

  /** Job 1: attach rejects a tag that is no EditText, or no view. */
  @Test
  fun attachRejectsOtherViews() {
    root().addView(View(r.activity.get()).apply { id = 8 })
    assertEquals("View with tag 8 is not an EditText", r.rejection("AlmeDex", "attach", 8.0))
    assertEquals("No view found for tag 9", r.rejection("AlmeDex", "attach", 9.0))
  }

  /** Job 2: each hardware Enter press sends one onHardwareEnter, also on an even (Fabric) tag; soft, Shift, composing or disabled do not. */
  @Test
  fun hardwareEnter() {
    r.call("AlmeDex", "setHardwareEnterEnabled", 7.0, true)
    enter()
    enter()
    enter(soft = true)
    enter(shift = true)
    // Enter pressed while "ab" is still composing must send nothing. finishComposingText closes
    // the composition before the next step.
    val input = field.onCreateInputConnection(EditorInfo())
    input.setComposingText("ab", 1)
    enter()
    input.finishComposingText()
    // After disabling, Enter on tag 7 sends nothing, so only two events come from the first field.
    r.call("AlmeDex", "setHardwareEnterEnabled", 7.0, false)
    enter()
    val fabric = EditText(r.activity.get()).apply { id = 10 }.also { root().addView(it) }
    r.call("AlmeDex", "setHardwareEnterEnabled", 10.0, true)
    pressEnter(fabric, false, false)
    // Expected: two events for tag 7 and one for tag 10. Each call's arguments are a one-element
    // list holding a tag map.
    assertEquals(listOf(7, 7, 10).map { listOf(mapOf("viewTag" to it)) }, r.sent("AlmeDex.onHardwareEnter"))
  }
}

/*
 * Exposes a native store to JavaScript through an Expo module, offering a per-process launch id, a
 * mailbox scheduling toggle, the store root URL and an atomic file write. Each write is checked
 * against size limits and kept inside the app's files or cache directory. It then replaces the
 * target by writing a synced .tmp sibling and renaming it over the destination. Leftover .tmp and
 * .bak siblings are restored or removed before each write, and directory fsyncs follow new folders
 * and renames so the new names are durable.
 */
package chat.rift.constellation

import android.net.Uri
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class ConstellationStoreModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("RiftConstellationStore")

      // The id lives in the companion object, so every call and module instance in this process
      // sees the same value, and a new process gets a new one.
      Function("nativeLaunchId") { launchId }

      AsyncFunction("scheduleMailboxChecks") { did: String, enabled: Boolean ->
        val context = appContext.reactContext ?: throw IOException("Mailbox scheduler has no app context")
        ConstellationMailboxJob.setMailboxScheduled(context, did, enabled)
      }

      AsyncFunction("durableRoot") {
        // Reading storeDirectory creates the folder under filesDir if needed, and the trailing
        // slash lets callers append file names directly.
        Uri.fromFile(storeDirectory).toString() + "/"
      }

      // Nothing is excluded here; the call always reports false.
      AsyncFunction("excludeFromBackup") { path: String ->
        false
      }

      AsyncFunction("writeAtomic") { destination: String, encoded: String ->
        atomicWrite(destination, encoded)
      }
    }

  private val storeDirectory: File
    get() {
      val context = appContext.reactContext ?: throw IOException("Constellation store has no app context")
      val directory = File(context.filesDir, "rift-constellation")
      ensureDirectory(directory)
      return directory
    }

  private fun ensureDirectory(directory: File) {
    val context = appContext.reactContext ?: throw IOException("Constellation store has no app context")
    val allowed = listOf(context.filesDir.canonicalFile, context.cacheDir.canonicalFile)
    val canonical = directory.canonicalFile
    val root =
      allowed.firstOrNull { canonical == it || canonical.path.startsWith(it.path + File.separator) }
        ?: throw IOException("Constellation directory is outside the app container")
    // Collects each component between the allowed root and the target, deepest first; for
    // filesDir/rift-constellation this is just that folder.
    val missing = mutableListOf<File>()
    var cursor = canonical
    while (cursor != root) {
      missing.add(cursor)
      cursor = cursor.parentFile ?: throw IOException("Constellation directory has no parent")
    }
    for (next in missing.reversed()) {
      // Re-checking isDirectory after a failed mkdir accepts a folder that appeared concurrently.
      if (!next.isDirectory && !next.mkdir() && !next.isDirectory) {
        throw IOException("Constellation directory was not created")
      }
      // Syncing the parent after each step makes the new entry durable before the next level is
      // created.
      syncDirectory(next.parentFile ?: throw IOException("Constellation directory has no parent"))
    }
  }

  private fun resolveAppPath(path: String): File {
    val context = appContext.reactContext ?: throw IOException("Constellation store has no app context")
    val absolutePath = if (path.startsWith("file:")) {
      Uri.parse(path).path ?: throw IllegalArgumentException("Constellation path is not a file URL")
    } else {
      path
    }
    val file = File(absolutePath)
    val canonical = file.canonicalPath
    val roots = listOf(context.filesDir.canonicalPath, context.cacheDir.canonicalPath)
    // The check uses the canonical path, so .. segments and symlinks cannot leave the roots, but
    // the original File is returned.
    if (roots.any { canonical == it || canonical.startsWith(it + File.separator) }) return file
    throw IllegalArgumentException("Constellation path is outside the app container")
  }

  private fun syncDirectory(directory: File) {
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    var failure: IOException? = null
    try {
      Os.fsync(descriptor)
    } catch (error: ErrnoException) {
      failure = IOException("Constellation directory sync failed", error)
    }
    // Close runs even when fsync failed, and only the first error is thrown.
    try {
      Os.close(descriptor)
    } catch (error: ErrnoException) {
      if (failure == null) failure = IOException("Constellation directory sync failed", error)
    }
    failure?.let { throw it }
  }

  private fun atomicWrite(destination: String, encoded: String) {
    // 33,554,432 bytes encode to 44,739,244 Base64 characters (11,184,811 groups of four), so
    // longer input is refused before decoding.
    if (encoded.length > 44_739_244) throw IllegalArgumentException("Constellation write is too large")
    val bytes = Base64.decode(encoded, Base64.DEFAULT)
    if (bytes.isEmpty() || bytes.size > 33_554_432) {
      throw IllegalArgumentException("Constellation write is empty or too large")
    }

    val file = resolveAppPath(destination)
    val parent = file.parentFile ?: throw IOException("Constellation path has no parent")
    val temporary = File(parent, file.name + ".tmp")
    val backup = File(parent, file.name + ".bak")
    ensureDirectory(parent)
    // Runs before the new temporary file is written, so a .tmp from an interrupted write is
    // removed and any .bak is restored or discarded.
    recoverBackup(file, temporary, backup)
    FileOutputStream(temporary).use { output ->
      output.write(bytes)
      // Syncing before the rename keeps the destination name from pointing at unwritten data.
      output.fd.sync()
    }

    try {
      // A rename inside one directory swaps the file in a single step, so readers see either the
      // old or the new content.
      Os.rename(temporary.absolutePath, file.absolutePath)
    } catch (error: ErrnoException) {
      throw IOException("Constellation file was not replaced", error)
    }
    syncDirectory(parent)
  }

  private fun recoverBackup(destination: File, temporary: File, backup: File) {
    // A .bak with no destination is the only copy left, so it is moved back; otherwise it is stale
    // and deleted.
    if (!destination.exists() && backup.exists()) {
      try {
        Os.rename(backup.absolutePath, destination.absolutePath)
      } catch (error: ErrnoException) {
        throw IOException("Constellation file was not restored", error)
      }
    } else if (backup.exists() && !backup.delete()) {
      throw IOException("Constellation backup file was not removed")
    }
    if (temporary.exists() && !temporary.delete()) {
      throw IOException("Constellation temporary file was not removed")
    }
  }

  companion object {
    private val launchId = UUID.randomUUID().toString()
  }
}

/*
 * Drives the app under Robolectric from a calls file: run substitutes ${name} and ${name+N} from
 * earlier results, then step either plays a user or system action or hands the line to call, which
 * invokes an Expo module function by name. Results from call and exit go into one shared map that
 * later lines read through value. After every line the main looper is drained, finished jobs are
 * ended and any change to the recents screenshot is printed. HostFiles serves the host's files as
 * content URIs for the commit line.
 */
package example

import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PersistableBundle
import android.view.ViewGroup
import android.widget.EditText
import app.rift.MainActivity
import app.rift.MainApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.gardalor.WebRTCModule.ScreenCaptureController
import com.gardalor.WebRTCModule.WebRTCModule
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.processing.AudioProcessorInterface
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import headless.HeadlessTaskContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/**
 * The host: Android and JavaScript around the app, under Robolectric. It launches MainApplication
 * and MainActivity, runs the calls file named by -Dcalls line by line, and prints every result
 * and everything the app sends to JavaScript. The README lists the lines it understands.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val manager = app.reactNativeHost.reactInstanceManager
  private val notifications = app.getSystemService(NotificationManager::class.java)
  private lateinit var activity: ActivityController<MainActivity>
  private lateinit var folder: File
  /**
   * Keyed "Module.function" or "exit.reason"; only value reads it, so a placeholder fails until
   * its key has been stored.
   */
  private val results = HashMap<String, String>()
  /**
   * Built on first use, so React must be running by the first screen-audio line.
   */
  private val webrtc by lazy { WebRTCModule(context() as ReactApplicationContext) }
  private var screenTrack: String? = null
  /**
   * Starts true to match ShadowHostActivity's default, so only a change is printed.
   */
  private var recentsShown = true
  /**
   * The processor last initialized; a different instance from the controller gets initialized
   * again.
   */
  private var captureProcessor: AudioProcessorInterface? = null
  /**
   * Job id to its running service and parameters; entries leave on a stop acknowledgement, a start
   * answered with nothing to do, or jobFinished.
   */
  private val jobs = HashMap<Int, Pair<ServiceController<out Service>, JobParameters>>()

  @Test
  fun run() {
    // Lines naming files (commit, microphone, exit traces) resolve against this file's folder.
    val calls = File(System.getProperty("calls") ?: "example/calls.txt")
    folder = calls.absoluteFile.parentFile
    // Set before the activity starts React, so what the app sends during startup is printed too.
    manager.javaScript = { module, method, args -> println("JS <- $module.$method ${json(args)}") }
    // Registered before any commit line, whose URIs resolve through this authority.
    Robolectric.setupContentProvider(HostFiles::class.java, HostFiles.AUTHORITY)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Lets the work that startup posted to the main looper run before the first line.
    idle()
    // Lines are trimmed first, so an indented "#" line is still skipped.
    calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      println("> $line")
      try {
        // Example: with results["exit.anr"] = "1000", "${exit.anr+30}" becomes "1030"; the missing
        // second group arrives as "", which value treats as no offset.
        step(line.replace(Regex("""\$\{([\w.]+)(?:\+(\d+))?}""")) { value(it.groupValues[1], it.groupValues[2]) })
      } catch (e: Exception) {
        // Any failing line is printed and the run goes on with the next one.
        println("error: ${e.message ?: e}")
      }
      idle()
      endFinishedJobs()
      printRecents()
    }
  }

  private fun value(name: String, plus: String): String {
    val value = if (name == "now") System.currentTimeMillis().toString() else results[name] ?: error("no result for $name yet")
    // A non-numeric result with an offset throws NumberFormatException, which run reports for the
    // line.
    return if (plus.isEmpty()) value else (value.toLong() + plus.toLong()).toString()
  }

  private fun step(line: String) {
    val words = line.split(Regex("\\s+"))
    // words[1] onward are the keyword's arguments; a first word matching no keyword goes whole to
    // call.
    when (words[0]) {
      "background" -> activity.pause().stop()
      "foreground" -> activity.restart().resume()
      "textinput" -> (activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .addView(EditText(activity.get()).apply { id = words[1].toInt() })
      "commit" -> commit(editText(words[1]), words[2], HostFiles.serve(File(folder, words[3]), words[4]), words.getOrNull(5))
      "key" -> pressEnter(editText(words[1]), words[3] == "soft", "shift" in words)
      "biometric" -> if (words[1] == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(words[2].toInt(), "error ${words[2]}")
      "notifications" -> printNotifications()
      "shortcuts" -> app.getSystemService(ShortcutManager::class.java)
        .getShortcuts(ShortcutManager.FLAG_MATCH_DYNAMIC or ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_CACHED)
        .forEach { println("shortcut ${it.id} ${json(mapOf("label" to it.longLabel?.toString(), "enabled" to it.isEnabled, "people" to it.persons?.map { p -> p.name?.toString() }))}") }
      "action" -> tapAction(
        notifications.activeNotifications.firstOrNull { it.tag == words[1] }?.notification ?: error("no notification ${words[1]}"),
        words[2], line.substringAfter(" reply ", "").trim().removeSurrounding("\""),
      )
      "job" -> if (words[1] == "start") startJobs() else stopJobs()
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(words[1].toLong()))
      "task-finish" -> HeadlessTaskContext.getInstance(context()).finishTask(words[1].toInt())
      "capture" -> capture(words[1].toInt())
      "screen-audio" -> if (words[1] == "start") startScreenAudio() else webrtc.mediaStreamTrackStop(screenTrack ?: error("no screen audio track")).also { Thread.sleep(100) }
      "exit" -> exit(words[1], words.getOrNull(2))
      "microphone" -> ShadowHostRecorder.heard = File(folder, words[1]).also { check(it.isFile) { "no file ${words[1]}" } }
      else -> call(line)
    }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** What the recents screen shows of the activity, when the app changed it. */
  private fun printRecents() {
    val enabled = Shadow.extract<ShadowHostActivity>(activity.get()).recentsScreenshotEnabled
    // Prints only on a change, then records the new state.
    if (enabled != recentsShown) println("recents: activity screenshot ${if (enabled) "shown" else "hidden"}").also { recentsShown = enabled }
  }

  private fun context(): ReactContext = manager.currentReactContext ?: error("React is not running")

  private fun editText(tag: String): EditText = activity.get().findViewById(tag.toInt()) ?: error("no text input $tag")

  /** A JavaScript call: Module.function [json arguments], through the Expo modules by name. */
  private fun call(line: String) {
    // Matches "Module.function" with an optional JSON array after it; anything else is an error.
    val match = Regex("""(\w+)\.(\w+)\s*(\[.*])?""").matchEntire(line) ?: error("not a call or host line: $line")
    val (module, function, args) = match.destructured
    // Arguments pass through fromJson, so every JSON number arrives as a Double.
    val values = if (args.isEmpty()) emptyList<Any?>() else fromJson(JSONArray(args)) as List<*>
    val expo = context().getNativeModule(ExpoModulesPackage.NAME) as AppContext
    expo.call(module, function, values, object : Promise {
      override fun resolve(value: Any?) {
        // Strings are stored unquoted so substituting them puts the bare text into a later line.
        results["$module.$function"] = value as? String ?: json(value)
        println("$module.$function -> ${json(value)}")
      }

      override fun reject(code: String, message: String?, cause: Throwable?) = println("$module.$function -> rejected $code: $message")
    })
  }

  private fun printNotifications() {
    for (posted in notifications.activeNotifications) {
      val notification = posted.notification
      val extras = notification.extras
      val messages = Notification.MessagingStyle.Message.getMessagesFromBundleArray(extras.getParcelableArray(Notification.EXTRA_MESSAGES))
      println("notification ${posted.tag} ${json(mapOf(
        "title" to extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        "text" to extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        "messages" to messages.map { mapOf("text" to it.text.toString(), "from" to it.senderPerson?.name?.toString(), "icon" to (it.senderPerson?.icon != null)) },
        "actions" to (notification.actions ?: emptyArray()).map { it.title.toString() },
        "shortcutId" to notification.shortcutId,
        "largeIcon" to (notification.getLargeIcon() != null),
      ))}")
    }
  }

  /** The scheduler runs each pending job through its service's binder, as JobScheduler does. */
  private fun startJobs() {
    val pending = app.getSystemService(JobScheduler::class.java).allPendingJobs
    if (pending.isEmpty()) println("job: none scheduled")
    for (job in pending) {
      @Suppress("UNCHECKED_CAST")
      val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create()
      val callback = systemBinder(IJobCallback::class.java) { method, args ->
        val id = args!![0] as Int
        when (method) {
          "acknowledgeStartMessage" -> println("job $id started: ${if (args[1] == true) "working" else "nothing to do"}")
          "acknowledgeStopMessage" -> println("job $id stopped: reschedule ${args[1]}")
        }
        // The service is destroyed on a stop acknowledgement or when start reports nothing to do;
        // a working job stays until endFinishedJobs or stopJobs.
        if (method != "acknowledgeStartMessage" || args[1] == false) jobs.remove(id)?.first?.destroy()
      }
      // A job without extras gets an empty PersistableBundle.
      val params = JobParameters(callback, null, job.id, job.extras ?: PersistableBundle(), null, null, 0, false, false, false, null, null, null)
      jobs[job.id] = service to params
      // The job starts through the binder returned by onBind, the same path the scheduler uses.
      IJobService.Stub.asInterface(service.get().onBind(Intent())).startJob(params)
    }
  }

  /** Robolectric keeps jobFinished to itself: the scheduler reads it there and ends the job. */
  private fun endFinishedJobs() {
    // Each entry whose service called jobFinished is printed, destroyed and removed.
    jobs.entries.removeIf { (id, job) ->
      val finished = shadowOf(job.first.get() as JobService)
      if (finished.isJobFinished) println("job $id finished: reschedule ${finished.isRescheduleNeeded}").also { job.first.destroy() }
      finished.isJobFinished
    }
  }

  private fun stopJobs() {
    if (jobs.isEmpty()) println("job: none running")
    // Copied first because the stop acknowledgement removes entries from jobs while this loop
    // runs.
    jobs.values.toList().forEach { (service, params) -> IJobService.Stub.asInterface(service.get().onBind(Intent())).stopJob(params) }
  }

  /** LiveKit's capture: N 10 ms frames of a tone with noise at 48 kHz mono through the processor. */
  private fun capture(frames: Int) {
    val processor = LiveKitReactNative.audioProcessingController.capturePostProcessor ?: error("no capture processor")
    if (processor !== captureProcessor) processor.initializeAudioProcessing(48_000, 1).also { captureProcessor = processor }
    // Fixed seed, so every run feeds the same noise and prints the same energies.
    val random = Random(7)
    var before = 0.0
    var after = 0.0
    repeat(frames) { frame ->
      val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
      val samples = buffer.asFloatBuffer()
      // A 440 Hz tone of amplitude 0.3 plus Gaussian noise of deviation 0.02; frame * 480 + i
      // keeps the phase continuous across frames.
      for (i in 0 until 480) samples.put(i, (0.3 * sin(2 * PI * 440 * (frame * 480 + i) / 48_000) + random.nextGaussian() * 0.02).toFloat())
      // Sums of squares before and after processing in place; one frame of the tone alone is about
      // 0.3² / 2 × 480 = 21.6, and the noise adds about 0.0004 × 480 = 0.19.
      for (i in 0 until 480) before += samples.get(i) * samples.get(i)
      processor.processAudio(1, 480, buffer)
      for (i in 0 until 480) after += samples.get(i) * samples.get(i)
    }
    println("capture $frames frames: energy %.4f -> %.4f".format(before, after))
  }

  /** The user shares the screen with audio. */
  private fun startScreenAudio() {
    val settled = CountDownLatch(1)
    webrtc.getDisplayMediaAudio(ScreenCaptureController(app, screenShareGrant(), 1280, 720), object : com.facebook.react.bridge.Promise {
      override fun resolve(value: Any?) {
        // The track id is read from the result's track.id and later used to stop the track.
        screenTrack = ((value as ReadableMap).toHashMap()["track"] as Map<*, *>)["id"] as String
        println("screen-audio -> ${json(value)}")
        settled.countDown()
      }

      override fun reject(code: String, message: String) {
        println("screen-audio -> rejected $code: $message")
        settled.countDown()
      }
    })
    // Waits at most five seconds; on a timeout the line ends without an error.
    settled.await(5, TimeUnit.SECONDS)
  }

  /** A past exit of this app's process, as ActivityManager records it; anr may carry a trace. */
  private fun exit(reason: String, trace: String?) {
    // Example: "low-memory" reads ApplicationExitInfo.REASON_LOW_MEMORY; an unknown reason throws
    // NoSuchFieldException.
    val code = ApplicationExitInfo::class.java.getField("REASON_" + reason.uppercase().replace('-', '_')).getInt(null)
    val now = System.currentTimeMillis()
    // The pid is derived from the reason code, 1000 + code.
    val record = ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(code).setTimestamp(now).setPid(1000 + code)
    trace?.let { record.setTraceInputStream(File(folder, it).inputStream()) }
    shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).addApplicationExitInfo(record.build())
    // Stored so later lines can use ${exit.<reason>} as the recorded timestamp.
    results["exit.$reason"] = now.toString()
    println("exit $reason at $now")
  }

  private fun json(value: Any?): String = when (val plain = plain(value)) {
    null -> "null"
    is String -> JSONObject.quote(plain)
    else -> plain.toString()
  }.replace("\\/", "/")

  @Suppress("DEPRECATION")
  private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> plain(value.toHashMap())
    is Bundle -> plain(value.keySet().associateWith { value.get(it) })
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), plain(v) ?: JSONObject.NULL) } }
    is Iterable<*> -> JSONArray().apply { value.forEach { put(plain(it) ?: JSONObject.NULL) } }
    is Array<*> -> plain(value.toList())
    else -> value
  }

  private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }
}

/** The host's files, served as content: URIs with the MIME type they were given. */
class HostFiles : ContentProvider() {
  override fun onCreate() = true

  /**
   * The type given to serve for this URI, or null for any URI it never produced.
   */
  override fun getType(uri: Uri): String? = types[uri]

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "host.files"
    /**
     * Shared by every instance; serve fills it and getType reads it.
     */
    private val types = HashMap<Uri, String>()

    fun serve(file: File, mimeType: String): Uri =
      Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build().also { types[it] = mimeType }
  }
}

/*
 * Runs the RiftConversationNotifications display path end to end against a local HTTPS server that
 * serves a generated avatar PNG. The test swaps the process-wide HttpsURLConnection socket factory
 * and hostname verifier for ones built from a test keystore, then starts the app. It displays
 * notifications on different routes and checks the posted notification, its conversation shortcut
 * and the inlined avatar. The defaults are restored at the end.
 */
package app.rift.push

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import app.rift.RunningApp
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ConversationNotificationTest {
  /** Job 8: display makes the conversation shortcut, inlines an https avatar and posts via Notifee; bad routes post nothing; clearShortcuts removes. */
  @Test
  fun conversationNotification() {
    // The same keystore supplies both the server key and the trusted certificates, so the client
    // accepts the server it talks to.
    val keys = KeyStore.getInstance("PKCS12").apply { ConversationNotificationTest::class.java.getResourceAsStream("loopback.p12").use { load(it, "rifttest".toCharArray()) } }
    val tls = SSLContext.getInstance("TLS").apply {
      init(
        KeyManagerFactory.getInstance("PKIX").apply { init(keys, "rifttest".toCharArray()) }.keyManagers,
        TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null,
      )
    }
    // A 30 by 20 RGB image, encoded once and served for every request.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    // Port 0 lets the system pick a free port, which is read back later from server.address.
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
      start()
    }
    // The defaults are saved because the replacements below apply to the whole JVM; they are put
    // back in finally.
    val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
    val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    // Only the loopback host passes hostname verification.
    HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
    try {
      val r = RunningApp()
      val nm = r.app.getSystemService(NotificationManager::class.java)
      val shortcuts = r.app.getSystemService(ShortcutManager::class.java)
      fun show(id: String, route: String) = r.call(
        "RiftConversationNotifications", "display",
        mapOf(
          "id" to id, "title" to "Bea",
          "android" to mapOf(
            "channelId" to "dm",
            "style" to mapOf(
              "messages" to listOf(
                mapOf("text" to "yo", "timestamp" to 1e12, "person" to mapOf("name" to "Bea", "id" to "did:b", "icon" to "https://127.0.0.1:${server.address.port}/a.png")),
              ),
            ),
          ),
        ),
        route,
      )

      assertEquals(true, show("n1", "/dm/abc"))
      val shortcut = shortcuts.dynamicShortcuts.single()
      assertEquals("rift.push.n1", shortcut.id)
      // The shortcut carries the message sender as its person.
      assertEquals("Bea", shortcut.persons!!.single().name)
      val posted = nm.activeNotifications.single()
      assertEquals("n1", posted.tag)
      assertEquals("rift.push.n1", posted.notification.shortcutId)
      val icon = Notification.MessagingStyle.Message.getMessagesFromBundleArray(posted.notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES))
        .single().senderPerson!!.icon!!
      // The avatar is stored inside the notification as bitmap bytes. Its width is 64 although the
      // served image is 30 wide, so the module is expected to scale it.
      assertEquals(64, BitmapFactory.decodeByteArray(icon.dataBytes, icon.dataOffset, icon.dataLength).width)

      // An extra route segment makes display return false, leaving one notification and one
      // shortcut.
      assertEquals(false, show("n2", "/dm/abc/x"))
      assertEquals(1, nm.activeNotifications.size)
      assertEquals(1, shortcuts.dynamicShortcuts.size)

      r.call("RiftConversationNotifications", "clearShortcuts")
      // Dynamic, pinned and cached shortcuts are all counted, so none may survive clearShortcuts.
      assertEquals(0, shortcuts.getShortcuts(ShortcutManager.FLAG_MATCH_DYNAMIC or ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_CACHED).size)
      // Displaying works again after the clear.
      assertEquals(true, show("n1", "/dm/abc"))
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(factory)
      HttpsURLConnection.setDefaultHostnameVerifier(verifier)
      server.stop(0)
    }
  }
}

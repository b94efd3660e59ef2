/*
 * Shows direct-message notifications from incoming data bundles, but only for the stored owner and
 * consent token. Stored preferences tie this together: resetOwner saves a new owner and a fresh
 * random consent, so bundles carrying an older token are refused. Each notification uses the tag
 * "rift.auto.dm:" plus the bundle id and notification id 0. The update and cancel calls find
 * notifications by that same key. Reply and mark-as-read actions go to AutoMessageActionService
 * with the bundle (minus title and text). Those actions are limited by an actionExpiresAt time.
 */
package app.rift.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import chat.rift.notifications.AutoMessageActionService
import java.util.UUID

object AutoMessageNotifier {
    private fun getNotificationManager(context: Context): NotificationManager =
        context.getSystemService(NotificationManager::class.java)

    private const val PREFERENCES_NAME = "rift-auto-messaging"
    private const val OWNER_KEY = "owner"
    private const val CONSENT_KEY = "consent"

    /**
     * Uses commit rather than apply so the write is finished before returning; check throws
     * IllegalStateException if it fails. A new consent is made even when the owner is unchanged.
     */
    @Synchronized
    fun resetOwner(context: Context, owner: String?) {
        check(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(OWNER_KEY, owner)
                .putString(CONSENT_KEY, UUID.randomUUID().toString())
                .commit()
        )
        // Cancels every active notification whose tag has the prefix, whatever its id.
        getNotificationManager(context).run {
            activeNotifications.filter { notification ->
                val tag = notification.tag
                tag != null && tag.startsWith("rift.auto.dm:")
            }.forEach { notification ->
                cancel(notification.tag, notification.id)
            }
        }
    }

    /**
     * Null until resetOwner has been called.
     */
    fun getConsent(context: Context): String? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(CONSENT_KEY, null)

    fun getOwner(context: Context): String? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(OWNER_KEY, null)

    /**
     * Returns false when the bundle is refused or incomplete. Returns true when it posts, or when
     * the same message is already shown.
     */
    @Synchronized
    fun postMessageNotification(context: Context, data: Bundle): Boolean {
        val owner = data.getString("owner") ?: return false
        // A missing deadline reads as 0.0, which is always in the past, so the bundle is refused.
        if (!(getOwner(context) == owner && getConsent(context) == data.getString("consent")) ||
            System.currentTimeMillis() >= data.getDouble("deadline").toLong()
        ) {
            return false
        }
        val id = data.getString("id") ?: return false
        val messageId = data.getString("messageId") ?: return false
        val peerId = data.getString("peerId") ?: return false
        val title = data.getString("title") ?: return false
        val message = data.getString("text") ?: return false
        // getIdentifier returns 0 when there is no such drawable; that is treated as a refusal.
        val icon = context.resources.getIdentifier(
            NOTIFICATION_ICON_RESOURCE,
            "drawable",
            context.packageName,
        ).takeUnless { it == 0 } ?: return false
        // The copy passed to the actions keeps the ids but not the message content.
        val actionData = Bundle(data).apply {
            remove("text")
            remove("title")
        }
        val expiresAt = data.getDouble("expiresAt", 0.0).toLong()
        // Example: with now = T and expiresAt = 0, actions last until T + 1 day; with expiresAt =
        // T + 1 hour, they last until T + 1 hour.
        val actionExpiresAt = minOf(
            System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS,
            if (expiresAt <= 0L) Long.MAX_VALUE else expiresAt,
        )
        // An expiresAt at or before now gives no usable action window, so nothing is posted.
        if (actionExpiresAt <= System.currentTimeMillis()) return false
        actionData.putDouble("actionExpiresAt", actionExpiresAt.toDouble())
        val previous = getNotificationManager(context)
            .activeNotifications
            .firstOrNull { it.tag == "rift.auto.dm:$id" }
        val previousMessage = previous?.notification?.extras?.getString("rift_auto_message")
        // If the same messageId is already showing, it is not reposted, so it does not alert
        // again.
        if (previousMessage == messageId) return true
        val launchIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return false
        val component = launchIntent.component ?: return false
        val activity = context.packageManager.getActivityInfo(component, 0)

        // If the launcher entry is an alias, targetActivity names the real activity. The deep link
        // opens the conversation with peerId.
        launchIntent.setClassName(context.packageName, activity.targetActivity ?: activity.name)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("rift:///dm/$peerId"))
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        val yourName = data.getString("you")
        // The missing replyLabel or readLabel checks inside the chain return false before anything
        // is posted. onlyAlertOnce is set when the bundle asks for it, or when the previous
        // notification is under 20 seconds old, e.g. posted 5 s ago.
        val builder = NotificationCompat.Builder(context, "dm_messages")
            .setSmallIcon(icon)
            .setColor(0x0EA5E9)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(
                data.getBoolean("onlyAlertOnce") ||
                    (
                        previous != null &&
                            System.currentTimeMillis() - previous.postTime < ONLY_ALERT_ONCE_MS
                        )
            )
            .setWhen(data.getDouble("timestamp").toLong())
            .setShowWhen(true)
            .setStyle(
                NotificationCompat.MessagingStyle(
                    Person.Builder().setName(yourName ?: "Rift").build()
                ).setGroupConversation(false).addMessage(
                    message,
                    data.getDouble("timestamp").toLong(),
                    Person.Builder().setName(title).setKey(peerId).build(),
                )
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .addAction(
                buildAction(
                    context,
                    owner,
                    messageId,
                    actionData,
                    "reply",
                    NotificationCompat.Action.SEMANTIC_ACTION_REPLY,
                    data.getString("replyLabel") ?: return false,
                    showsUserInterface = true,
                ),
            )
            .addAction(
                buildAction(
                    context,
                    owner,
                    messageId,
                    actionData,
                    "read",
                    NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ,
                    data.getString("readLabel") ?: return false,
                    showsUserInterface = false,
                ),
            )
            .addExtras(Bundle().apply { putString("rift_auto_message", messageId) })
            .setTimeoutAfter(actionExpiresAt - System.currentTimeMillis())
        // Posting under the same tag and id 0 replaces any earlier notification for this id.
        getNotificationManager(context).notify("rift.auto.dm:$id", 0, builder.build())
        return true
    }

    /**
     * Acts only while the shown notification still holds the given message id, so a reply to an
     * older message cannot overwrite a newer one.
     */
    @Synchronized
    fun updateNotificationReply(context: Context, id: String, message: String, reply: String?) {
        val notification = getNotificationManager(context)
            .activeNotifications
            .firstOrNull {
                it.tag == "rift.auto.dm:$id" &&
                    it.notification.extras.getString("rift_auto_message") == message
            } ?: return
        // A null reply removes the notification instead of showing text.
        if (reply == null) {
            cancelNotification(context, id)
            return
        }
        // Rebuilt from the live notification, so title, icon and intent stay. The actions are
        // cleared so the reply cannot be sent again.
        getNotificationManager(context).notify(
            "rift.auto.dm:$id",
            0,
            NotificationCompat.Builder(context, notification.notification)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reply))
                .setContentText(reply)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .clearActions()
                .build(),
        )
    }

    @Synchronized
    fun cancelNotification(context: Context, id: String) {
        getNotificationManager(context).cancel("rift.auto.dm:$id", 0)
    }

    private const val NOTIFICATION_ICON_RESOURCE = "notification_icon"
    private const val ONLY_ALERT_ONCE_MS: Long = 20_000

    /**
     * Builds one PendingIntent for AutoMessageActionService with kind as the intent action and the
     * bundle as extras.
     */
    private fun buildAction(
        context: Context,
        owner: String,
        messageId: String,
        data: Bundle,
        kind: String,
        semanticAction: Int,
        title: String,
        showsUserInterface: Boolean,
    ): NotificationCompat.Action {
        // Every request code is 0. The data URI differs by owner, message and kind, so each action
        // gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same URI
        // recurs.
        val action = PendingIntent.getService(
            context,
            0,
            Intent(context, AutoMessageActionService::class.java)
                .setAction(kind)
                .setData(
                    Uri.parse(
                        "rift-auto://action/${Uri.encode(owner)}/" +
                            "${Uri.encode(messageId)}/$kind",
                    ),
                )
                .putExtras(data),
            (
                if (showsUserInterface) {
                    // Mutable so the system can add the RemoteInput reply text to the intent.
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_IMMUTABLE
                }
                ) or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Action.Builder(
            /* icon = */ 0,
            /* title = */ title,
            /* intent = */ action,
        )
            .setSemanticAction(semanticAction)
            .setShowsUserInterface(false)
        // The typed reply arrives in the RemoteInput results under the key "reply".
        if (showsUserInterface) {
            builder.addRemoteInput(
                RemoteInput.Builder("reply").setLabel(title).build(),
            ).setAllowGeneratedReplies(true)
        }
        return builder.build()
    }
}

// Stand-in for androidx.core's notification builders: NotificationCompat (Builder, MessagingStyle,
// BigTextStyle, Action), Person and RemoteInput, each handed on to its android.app counterpart, so
// the notification built is the platform's own.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle

object NotificationCompat {
  const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE
  const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE

  class Builder private constructor(private val builder: Notification.Builder) {
    // The platform builder keeps a recovered notification's actions when its list is emptied.
    private var actionsCleared = false

    constructor(context: Context, channelId: String) : this(Notification.Builder(context, channelId))

    constructor(context: Context, notification: Notification) :
      this(Notification.Builder.recoverBuilder(context, notification))

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
    fun setColor(color: Int) = apply { builder.setColor(color) }
    fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
    fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
    fun setCategory(category: String?) = apply { builder.setCategory(category) }
    fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
    fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
    fun setWhen(time: Long) = apply { builder.setWhen(time) }
    fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
    fun setStyle(style: Style?) = apply { builder.setStyle(style?.style) }
    fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
    fun addAction(action: Action?) = apply { action?.let { builder.addAction(it.action).also { actionsCleared = false } } }
    fun addExtras(extras: Bundle?) = apply { builder.addExtras(extras) }
    fun setTimeoutAfter(durationMs: Long) = apply { builder.setTimeoutAfter(durationMs) }
    fun setLocalOnly(localOnly: Boolean) = apply { builder.setLocalOnly(localOnly) }
    fun clearActions() = apply { builder.setActions().also { actionsCleared = true } }
    fun build(): Notification = builder.build().also { if (actionsCleared) it.actions = null }
  }

  abstract class Style internal constructor(internal val style: Notification.Style)

  class MessagingStyle(user: Person) : Style(Notification.MessagingStyle(user.person)) {
    private val messaging = style as Notification.MessagingStyle

    fun setGroupConversation(isGroupConversation: Boolean) =
      apply { messaging.setGroupConversation(isGroupConversation) }

    fun addMessage(text: CharSequence?, timestamp: Long, person: Person?) =
      apply { messaging.addMessage(text, timestamp, person?.person) }
  }

  class BigTextStyle : Style(Notification.BigTextStyle()) {
    fun bigText(text: CharSequence?) = apply { (style as Notification.BigTextStyle).bigText(text) }
  }

  class Action internal constructor(internal val action: Notification.Action) {
    class Builder(icon: Int, title: CharSequence?, intent: PendingIntent?) {
      /**
       * The icon argument is ignored here, and the action is built with a null icon. The androidx
       * Action.Builder, by contrast, keeps the icon resource it is given.
       */
      private val builder = Notification.Action.Builder(null as Icon?, title, intent)

      fun setSemanticAction(semanticAction: Int) = apply { builder.setSemanticAction(semanticAction) }
      fun setShowsUserInterface(shows: Boolean) = apply { builder.extras.putBoolean("showsUserInterface", shows) }
      fun addRemoteInput(remoteInput: RemoteInput) = apply { builder.addRemoteInput(remoteInput.input) }
      fun setAllowGeneratedReplies(allow: Boolean) = apply { builder.setAllowGeneratedReplies(allow) }
      fun build() = Action(builder.build())
    }

    companion object {
      const val SEMANTIC_ACTION_REPLY = Notification.Action.SEMANTIC_ACTION_REPLY
      const val SEMANTIC_ACTION_MARK_AS_READ = Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
    }
  }
}

class Person private constructor(internal val person: android.app.Person) {
  class Builder {
    private val builder = android.app.Person.Builder()

    fun setName(name: CharSequence?) = apply { builder.setName(name) }
    fun setKey(key: String?) = apply { builder.setKey(key) }
    fun build() = Person(builder.build())
  }
}

class RemoteInput private constructor(internal val input: android.app.RemoteInput) {
  class Builder(resultKey: String) {
    private val builder = android.app.RemoteInput.Builder(resultKey)

    fun setLabel(label: CharSequence?) = apply { builder.setLabel(label) }
    fun build() = RemoteInput(builder.build())
  }
}

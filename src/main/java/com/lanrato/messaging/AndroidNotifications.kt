/*
 * Posts and tracks notifications for a single stored binding of scope and device id, kept in
 * private shared preferences. prepare creates an inactive binding, confirm activates it once
 * notifications are permitted, and clear wipes it, cancels what is shown and deletes the messaging
 * token. show builds each notification with a tap intent that carries an HMAC proof over scope,
 * device id, target and expiry, and tapFromIntent recomputes that proof before it accepts a tap.
 * Call updates pass through showTelegramCall, which keeps short-lived per-call receipts so that a
 * status is applied only when it may follow the one already recorded. Binding reads and writes are
 * synchronized on settingsLock, and the monitor is reentrant, so the locked methods can call one
 * another.
 */
package com.lanrato.messaging

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.BidiFormatter
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object AndroidNotifications {
  const val channelId = "coreflow-updates"
  private const val callChannelId = "coreflow-telegram-calls"
  private const val openAction = "com.lanrato.messaging.OPEN_NOTIFICATION"
  private const val callReceiptsKey = "telegramCallReceipts"
  /**
   * At most this many call receipts are stored: showTelegramCall keeps 63 existing receipts plus
   * the new one.
   */
  private const val callReceiptsLimit = 64
  private const val messageExtra = "coreflow_message_id"
  private const val timestampExtra = "coreflow_message_timestamp"
  private val identifier = Regex("")
  private val scopePattern = Regex("")
  /**
   * 24 hours, or 86,400,000 ms. This caps how long a notification stays up and how long its tap
   * proof remains valid.
   */
  private val maxAgeMs = 24L * 60 * 60 * 1_000
  /**
   * The only query keys that safeTarget accepts for the /inbox path.
   */
  private val inboxArgs = setOf("account", "chat", "conversation", "message", "tool", "followUp", "notificationReply")
  private val validEscapedValue = Regex("")
  private val settingsLock = Any()

  /**
   * Volatile, so a callback assigned on one thread is seen by readers on other threads.
   */
  @Volatile
  var tokenChanged: (() -> Unit)? = null

  data class Binding(val scope: String, val deviceId: String, val active: Boolean)
  /**
   * Persisted as a single string joined with '|' inside a string set, which callReceipts parses
   * back.
   */
  private data class CallReceipt(
    val id: String,
    val status: AndroidTelegramCall.Status,
    val expiresAt: Long
  )

  /**
   * The values a notification tap carries. answerCallId is set only for incoming-call
   * notifications, and it is not part of the HMAC proof.
   */
  data class Tap(
    val scope: String,
    val deviceId: String,
    val target: String,
    val expiresAt: Long,
    val answerCallId: String? = null
  )

  private fun preferences(context: Context) =
    context.getSharedPreferences("coreflow-android-push", Context.MODE_PRIVATE)

  private fun manager(context: Context) =
    context.getSystemService(NotificationManager::class.java)

  fun validScope(scope: String) = scopePattern.matches(scope)

  fun messaging(context: Context): FirebaseMessaging? {
    /**
     * Returns null unless the default Firebase app exists, so token and auto-init work is skipped
     * silently. A failing getInstance also yields null.
     */
    if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) return null
    return runCatching { FirebaseMessaging.getInstance() }.getOrNull()
  }

  // Accepts only relative in-app targets whose query arguments are known and well-formed.
  fun safeTarget(value: String?): String? {
    // A target must start with '/' and be at most 850 characters, so absolute URLs are cut off
    // before any parsing.
    if (value == null || value.length > 850 || !value.startsWith("/")) return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // Rejects anything with a scheme, authority or fragment. For example, "//host/inbox" parses
    // with an authority and returns null.
    if (uri.scheme != null || uri.rawAuthority != null || uri.rawFragment != null) return null
    val query = linkedMapOf<String, String>()
    uri.rawQuery?.let { raw ->
      raw.split(*charArrayOf()).forEach { part ->
        val pair = part.split(*charArrayOf(), limit = 2)
        // Each argument needs both a key and a value, and the still-escaped value must match
        // validEscapedValue. One bad pair rejects the whole target.
        if (pair.size != 2 || !validEscapedValue.matches(pair[1])) return null
        // Repeated arguments are rejected.
        if (query.put(pair[0], pair[1]) != null) return null
      }
    }
    when (uri.rawPath) {
      "/inbox" -> {
        if (query.keys.any { it !in inboxArgs }) return null
        // The tool argument must be the escaped form of "/pipeline", ignoring case. Every other
        // value must match identifier.
        if (query.any { (key, value) ->
            if (key == "tool") !value.equals("%2Fpipeline", true) else !identifier.matches(value)
          }) return null
        // chat and conversation cannot both be given.
        if (query.containsKey("chat") && query.containsKey("conversation")) return null
        val reply = query["notificationReply"]
        // Elvis binds tighter than !=, so a reply must equal conversation, or chat when there is
        // no conversation. For example, "/inbox?chat=a&notificationReply=a" passes, while
        // notificationReply=b returns null.
        if (reply != null && reply != query["conversation"] ?: query["chat"]) return null
      }
      "/ai-consultations" -> {
        // This path requires exactly one argument, consultationId, and nothing else.
        if (query.keys != setOf("consultationId") || !identifier.matches(query.getValue("consultationId"))) return null
      }
      else -> return null
    }
    // The input is returned unchanged rather than rebuilt, so the checked string is exactly the
    // one that is used.
    return value
  }

  /**
   * VISIBILITY_SECRET on the channel hides these notifications on a secure lock screen. show also
   * sets the same visibility on each notification.
   */
  fun createChannel(context: Context) {
    manager(context).createNotificationChannel(
      NotificationChannel(
        channelId,
        context.getString(R.string.notification_channel),
        NotificationManager.IMPORTANCE_HIGH
      ).apply { lockscreenVisibility = Notification.VISIBILITY_SECRET }
    )
  }

  /**
   * A separate high-importance channel that vibrates and uses the default ringtone, so incoming
   * calls ring instead of making a normal notification sound.
   */
  private fun createCallChannel(context: Context) {
    manager(context).createNotificationChannel(
      NotificationChannel(
        callChannelId,
        context.getString(R.string.notification_call_channel),
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        lockscreenVisibility = Notification.VISIBILITY_SECRET
        enableVibration(true)
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
      }
    )
  }

  /**
   * Below Android 13 there is no runtime permission to check. A channel that does not exist yet
   * gives a null importance, and that counts as allowed.
   */
  fun permissionAllowed(context: Context, notificationChannel: String = channelId): Boolean =
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED) &&
      manager(context).areNotificationsEnabled() &&
      manager(context).getNotificationChannel(notificationChannel)?.importance !=
        NotificationManager.IMPORTANCE_NONE

  /**
   * True only when the channel exists and its importance is NONE. A missing channel returns false.
   */
  fun channelBlocked(context: Context) =
    manager(context).getNotificationChannel(channelId)?.importance ==
      NotificationManager.IMPORTANCE_NONE

  /**
   * Returns null when either scope or deviceId is missing. A missing active flag reads as false.
   */
  fun binding(context: Context): Binding? = synchronized(settingsLock) {
    val prefs = preferences(context)
    Binding(
      prefs.getString("scope", null) ?: return null,
      prefs.getString("deviceId", null) ?: return null,
      prefs.getBoolean("active", false)
    )
  }

  /**
   * Asking again for the same scope returns the existing binding, active or not, without changing
   * it. Switching scope first clears the old binding, which cancels its notifications and token,
   * and then stores a fresh inactive one. The result is null if the commit fails.
   */
  fun prepare(context: Context, scope: String): Binding? = synchronized(settingsLock) {
    val current = binding(context)
    if (current?.scope == scope) return current
    if (current != null) clear(context)

    val deviceId = UUID.randomUUID().toString()
    val next = Binding(scope, deviceId, false)
    val stored = preferences(context).edit()
      .putString("scope", scope)
      .putString("deviceId", deviceId)
      .remove("previewKey")
      .remove("previewLocked")
      .putBoolean("active", false)
      .commit()
    next.takeIf { stored }
  }

  /**
   * Returns the stored key when it unwraps for this scope and device. If a stored value no longer
   * unwraps, notifications and message actions are cancelled before a new key is created. The
   * result is null when wrapping or committing fails.
   */
  fun previewKey(context: Context, scope: String, deviceId: String): String? = synchronized(settingsLock) {
    val binding = binding(context) ?: return null
    if (scope != binding.scope || deviceId != binding.deviceId) return null

    val prefs = preferences(context)
    prefs.getString("previewKey", null)?.let { stored ->
      AndroidPreviewKeyStore.unwrap(stored, scope, deviceId)?.let { return it }
      manager(context).cancelAll()
      AndroidMessageActions.cancel(context, deviceId)
    }

    val previewKey = AndroidMessagePayload.newKey()
    val stored = AndroidPreviewKeyStore.wrap(previewKey, scope, deviceId) ?: return null
    return previewKey.takeIf { prefs.edit().putString("previewKey", stored).commit() }
  }

  /**
   * Writes only when the lock state changes. Locking cancels all notifications and message
   * actions, and unlocking does not bring them back.
   */
  fun updatePreviewLock(context: Context, scope: String, locked: Boolean): Unit = synchronized(settingsLock) {
    val binding = binding(context) ?: return
    val prefs = preferences(context)
    if (scope == binding.scope && prefs.getBoolean("previewLocked", false) != locked) {
      prefs.edit().putBoolean("previewLocked", locked).commit()
      if (locked) {
        manager(context).cancelAll()
        AndroidMessageActions.cancel(context, binding.deviceId)
      }
    }
  }

  /**
   * Runs use with the unwrapped preview key while still holding settingsLock. It returns null when
   * the binding is inactive or mismatched, permission is missing, previews are locked, or no key
   * unwraps.
   */
  fun <T> withActionKey(
    context: Context,
    scope: String,
    deviceId: String,
    use: (String) -> T
  ): T? = synchronized(settingsLock) {
    val binding = binding(context) ?: return@synchronized null
    if (!binding.active || binding.scope != scope || binding.deviceId != deviceId ||
      !permissionAllowed(context) || preferences(context).getBoolean("previewLocked", false)) {
      return@synchronized null
    }
    preferences(context).getString("previewKey", null)?.let { stored ->
      AndroidPreviewKeyStore.unwrap(stored, scope, deviceId)?.let(use)
    }
  }

  /**
   * Returns the commit result, or false on a mismatch or missing permission. Auto-init is turned
   * on only after the active flag is stored.
   */
  fun confirm(context: Context, scope: String, deviceId: String) = synchronized(settingsLock) {
    val binding = binding(context) ?: return@synchronized false
    if (binding.scope != scope || binding.deviceId != deviceId || !permissionAllowed(context)) {
      return@synchronized false
    }
    preferences(context).edit().putBoolean("active", true).commit().also { stored ->
      if (stored) messaging(context)?.setAutoInitEnabled(true)
    }
  }

  /**
   * With a null scope, any binding is cleared. Otherwise only a matching one is cleared. The
   * cleared device id is returned, or null if nothing was cleared.
   */
  fun clear(context: Context, scope: String? = null) = synchronized(settingsLock) {
    val current = binding(context) ?: return@synchronized null
    if (scope != null && current.scope != scope) return@synchronized null
    preferences(context).edit()
      .remove("scope")
      .remove("deviceId")
      .remove("active")
      .remove("previewKey")
      .remove("previewLocked")
      .remove(callReceiptsKey)
      .putBoolean("tokenDeletionPending", true)
      .commit()
    manager(context).cancelAll()
    AndroidMessageActions.cancel(context, current.deviceId)
    messaging(context)?.let {
      // Auto-init is disabled before deletion so that the library does not fetch a new token on
      // its own.
      it.setAutoInitEnabled(false)
      deleteToken(context, it)
    }
    current.deviceId
  }

  fun dismissNotifications(context: Context) {
    manager(context).cancelAll()
  }

  /**
   * The latest token-deletion task. It is read and replaced only from within settingsLock, because
   * its callers and its success listener hold the lock.
   */
  private var deletingToken: Task<Void>? = null

  // Reuses a pending or successful deletion; a failed one is retried.
  private fun deleteToken(context: Context, messaging: FirebaseMessaging): Task<Void> {
    deletingToken?.takeIf { !it.isComplete || it.isSuccessful }?.let { return it }
    val applicationContext = context.applicationContext
    return messaging.deleteToken().also { task ->
      deletingToken = task
      task.addOnSuccessListener {
        synchronized(settingsLock) {
          // A listener for a task that has since been replaced by a newer deletion does nothing,
          // so it cannot clear the pending flag for the new attempt.
          if (deletingToken !== task) return@synchronized
          preferences(applicationContext).edit().remove("tokenDeletionPending").apply()
          deletingToken = null
        }
      }
    }
  }

  /**
   * Passing rotate forces a deletion before the next token. While a deletion is pending, the token
   * is requested only after it succeeds. A failure is passed on as the deletion's exception, or as
   * an IllegalStateException if it has none.
   */
  fun fetchToken(context: Context, rotate: Boolean = false): Task<String>? =
    synchronized(settingsLock) {
      val messaging = messaging(context) ?: return@synchronized null
      val prefs = preferences(context)
      if (rotate) prefs.edit().putBoolean("tokenDeletionPending", true).commit()
      if (prefs.getBoolean("tokenDeletionPending", false)) {
        return@synchronized deleteToken(context, messaging).continueWithTask { deletion ->
          if (deletion.isSuccessful) messaging.token else Tasks.forException(deletion.exception
            ?: IllegalStateException("Could not reset FCM token"))
        }
      }
      messaging.token
    }

  // HMAC over the tap fields, keyed with a random per-install secret.
  private fun proof(context: Context, tap: Tap): String? {
    val prefs = preferences(context)
    // The secret is read from preferences. On first use, 32 random bytes are generated, and if
    // storing them fails no proof is returned, because a secret that was not stored could never
    // verify a later tap.
    val secret = prefs.getString("", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
      ?: ByteArray(32).also {
        SecureRandom().nextBytes(it)
        if (!prefs.edit().putString("", Base64.encodeToString(it, Base64.NO_WRAP)).commit()) {
          return null
        }
      }
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret, "HmacSHA256"))
    return Base64.encodeToString(
      mac.doFinal("${tap.scope}\n${tap.deviceId}\n${tap.target}\n${tap.expiresAt}".toByteArray()),
      Base64.NO_WRAP
    )
  }

  fun tapFromIntent(context: Context, intent: Intent): Tap? = synchronized(settingsLock) {
    // Only intents carrying the private open action are considered. Then the binding must be
    // active and match the intent's scope and device id.
    if (intent.action != openAction) return@synchronized null
    val binding = binding(context)?.takeIf { it.active } ?: return@synchronized null
    if (intent.getStringExtra("scope") != binding.scope ||
      intent.getStringExtra("deviceId") != binding.deviceId) {
      return@synchronized null
    }

    val answerCallId = intent.getStringExtra("answerCallId")
    val target = intent.getStringExtra("target")
    // Call answers validate their target through AndroidTelegramCall.answerTarget. All other taps
    // go through safeTarget.
    val safeTarget = if (answerCallId == null) safeTarget(target)
      else AndroidTelegramCall.answerTarget(target, answerCallId)
    val tap = Tap(binding.scope, binding.deviceId, safeTarget ?: return@synchronized null,
      intent.getLongExtra("expiresAt", 0), answerCallId)
    if (!tapStillActive(context, tap)) return@synchronized null
    val supplied = intent.getStringExtra("proof") ?: return@synchronized null
    val expected = proof(context, tap) ?: return@synchronized null
    return@synchronized tap.takeIf {
      // The proof is compared with MessageDigest.isEqual over the Base64 bytes rather than with
      // ordinary string equality.
      MessageDigest.isEqual(expected.toByteArray(), supplied.toByteArray())
    }
  }

  fun tapStillActive(context: Context, tap: Tap) = synchronized(settingsLock) {
    val binding = binding(context) ?: return@synchronized false
    if (!binding.active || binding.scope != tap.scope || binding.deviceId != tap.deviceId) {
      return@synchronized false
    }
    val now = System.currentTimeMillis()
    if (tap.expiresAt <= now) return@synchronized false
    // An answer tap also needs an unexpired receipt for that call that is still INCOMING. Once the
    // call is marked otherwise, its answer action stops working.
    tap.answerCallId?.let { callId ->
      if (callReceipts(context, now).none { receipt ->
          receipt.id == callId && receipt.status == AndroidTelegramCall.Status.INCOMING
        }) return@synchronized false
    }
    return@synchronized true
  }

  /**
   * Expired or malformed entries are dropped when read. They are not rewritten here and disappear
   * only on the next store in showTelegramCall.
   */
  private fun callReceipts(context: Context, now: Long) =
    preferences(context).getStringSet(callReceiptsKey, emptySet()).orEmpty().mapNotNull { encoded ->
      val parts = encoded.split(*charArrayOf(), limit = 3)
      val callId = parts.getOrNull(0) ?: return@mapNotNull null
      val status = AndroidTelegramCall.Status.fromWire(parts.getOrNull(1)) ?: return@mapNotNull null
      val expiresAt = parts.getOrNull(2)?.toLongOrNull() ?: return@mapNotNull null
      if (expiresAt <= now) return@mapNotNull null
      CallReceipt(callId, status, expiresAt)
    }

  fun showTelegramCall(
    context: Context,
    scope: String,
    deviceId: String,
    call: AndroidTelegramCall,
    language: String?
  ) = synchronized(settingsLock) {
    val binding = binding(context) ?: return@synchronized
    if (!binding.active || binding.scope != scope || binding.deviceId != deviceId) return@synchronized
    val now = System.currentTimeMillis()
    if (call.expiresAt <= now) return@synchronized
    val receipts = callReceipts(context, now)
    // The new status is applied only if it may follow the recorded status for this call, which is
    // null when there is none.
    if (!call.status.canFollow(receipts.firstOrNull { it.id == call.id }?.status)) return@synchronized

    val incoming = call.status == AndroidTelegramCall.Status.INCOMING
    // Any non-incoming update cancels the ringing notification that shares the call's tag.
    if (!incoming) manager(context).cancel(call.tag, 0)
    // A non-incoming receipt lives at least two minutes. For example, a call expiring in 10 s gets
    // a receipt expiring at now + 120,000 ms.
    val expiresAt = if (incoming) call.expiresAt else maxOf(call.expiresAt, now + 120_000L)
    // Incoming and later-expiring receipts are kept first when trimming.
    val kept = receipts.filterNot { it.id == call.id }
      .sortedWith(compareByDescending<CallReceipt> {
        it.status == AndroidTelegramCall.Status.INCOMING
      }.thenByDescending { it.expiresAt })
      .take(callReceiptsLimit - 1) +
      CallReceipt(call.id, call.status, expiresAt)
    val stored = preferences(context).edit()
      .putStringSet(callReceiptsKey, kept.map {
        "${it.id}|${it.status.wireValue}|${it.expiresAt}"
      }.toSet())
      .commit()
    // A DISMISSED status is only recorded. An incoming status posts a ringing notification with an
    // answer action, and any other status posts a missed-call notice.
    if (stored && call.status != AndroidTelegramCall.Status.DISMISSED) {
      show(
        context,
        scope,
        deviceId,
        call.target,
        call.tag,
        if (incoming) R.string.notification_call else R.string.notification_missed_call,
        call.expiresAt,
        language,
        answerCallId = call.id.takeIf { incoming }
      )
    }
  }

  fun localized(context: Context, language: String?): Context =
    if (language != "" && language != "") context else
      context.createConfigurationContext(
        Configuration(context.resources.configuration).apply {
          setLocale(Locale.forLanguageTag(language))
        }
      )

  /**
   * Returns true only when a notification was actually posted. A mismatched binding, missing
   * permission, stale expiry, older message or missing proof all return false.
   */
  fun show(
    context: Context,
    scope: String,
    deviceId: String,
    target: String,
    tag: String,
    label: Int,
    expiry: Long? = null,
    language: String? = null,
    message: AndroidMessagePayload.Envelope? = null,
    answerCallId: String? = null
  ): Boolean = synchronized(settingsLock) {
    val binding = binding(context) ?: return@synchronized false
    if (!binding.active || binding.scope != scope || binding.deviceId != deviceId) return@synchronized false
    val notificationChannel = if (answerCallId == null) channelId else callChannelId
    // The call channel is used only when answerCallId is present, and the channel is created
    // before its permission is checked.
    if (answerCallId == null) createChannel(context) else createCallChannel(context)
    if (!permissionAllowed(context, notificationChannel)) return@synchronized false

    val now = System.currentTimeMillis()
    // For example, a null expiry gives now + 24 h, and an expiry five minutes away gives now + 5
    // min.
    val visibleUntil = minOf(expiry ?: Long.MAX_VALUE, now + maxAgeMs)
    if (visibleUntil <= now) return@synchronized false
    // Looks up the extras of the notification currently shown under this tag with id 0, but only
    // for message notifications.
    val previous = message?.let { manager(context).activeNotifications
      .firstOrNull { it.tag == tag && it.id == 0 }?.notification?.extras }
    // Timestamps that are zero, negative or in the future are ignored, so they neither block
    // replacement nor set the shown time.
    val messageTimestamp = message?.timestamp?.takeIf { it in 1..now }
    // An older message must not replace a newer one already shown.
    if (messageTimestamp != null && previous
      ?.getLong(timestampExtra, 0L)
      ?.let { it > messageTimestamp } == true) return@synchronized false
    // The proof covers visibleUntil, the same value that is put in the expiresAt extra, so
    // tapFromIntent can recompute it.
    val proof = proof(context, Tap(scope, deviceId, target, visibleUntil)) ?: return@synchronized false

    // The data URI is unique per tag, so the intents of different tags never match one another.
    // FLAG_UPDATE_CURRENT refreshes the extras of the same tag.
    val messageIntent = Intent(context, InboxActivity::class.java)
      .setAction(openAction)
      .setData(Uri.Builder().scheme("coreflow-notification").appendPath(tag).appendPath("open").build())
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("scope", scope)
      .putExtra("deviceId", deviceId)
      .putExtra("target", target)
      .putExtra("expiresAt", visibleUntil)
      .putExtra("proof", proof)
      .apply {
        answerCallId?.let { putExtra("answerCallId", it) }
      }
    val pending = PendingIntent.getActivity(context, tag.hashCode(), messageIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val presentationContext = localized(context, language)
    val title = presentationContext.getString(R.string.notification_title)
    val body = presentationContext.getString(label)
    val builder = Notification.Builder(context, notificationChannel)
      .setSmallIcon(R.drawable.ic_coreflow_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setVisibility(Notification.VISIBILITY_SECRET)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setTimeoutAfter(visibleUntil - now)
      .setContentIntent(pending)
      .apply {
        // A call notification is kept on this device, and its answer action reuses the same tap
        // intent.
        if (answerCallId != null) {
          setCategory(Notification.CATEGORY_CALL)
          setLocalOnly(true)
          addAction(
            Notification.Action.Builder(
              null,
              presentationContext.getString(R.string.notification_answer_call),
              pending
            ).build()
          )
        }
      }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Turns off system-suggested replies and actions on Android 10 and later.
      builder.setAllowSystemGeneratedContextualActions(false)
    }
    if (message != null) {
      // Reposting the same message id updates the notification without alerting again, while a
      // different message alerts.
      builder.setOnlyAlertOnce(previous?.getString(messageExtra) == message.messageId)
      builder.addExtras(Bundle().apply {
        putString(messageExtra, message.messageId)
        if (messageTimestamp != null) putLong(timestampExtra, messageTimestamp)
      })
      if (messageTimestamp != null) builder.setWhen(messageTimestamp)
    }
    // A decrypted preview is used only when the envelope has content and
    // AndroidMessagePayload.destination accepts its kind, id and target.
    if (message != null && message.content != null &&
      AndroidMessagePayload.destination(message.kind, message.messageId, target) != null) {
      withActionKey(context, scope, deviceId) { previewKey ->
        AndroidMessagePayload.open(
          previewKey,
          message.aad(scope, deviceId),
          message.content
        )?.let { json -> runCatching { JSONObject(json) }.getOrNull() }?.let { payload ->
          if (AndroidMessagePayload.isMetaNotification(message.kind)) {
            // Actions last until the earlier of visibleUntil and the payload's actionExpiresAt. A
            // missing value reads as 0, which adds no actions.
            val actionExpiresAt = minOf(visibleUntil, payload.optLong("actionExpiresAt", 0L))
            if (actionExpiresAt > now) {
              AndroidMessageActions.addActions(
                context, presentationContext, builder, previewKey, scope, deviceId,
                message, target, tag, actionExpiresAt, language, payload
              )
            }
          } else {
            // Each preview field is trimmed to a limit of 160 or 600 characters and falls back to
            // the generic title, body or an empty string.
            val text = AndroidMessagePayload.previewText(payload.opt("title"), 160, title)
            val preview = AndroidMessagePayload.previewText(payload.opt("body"), 600, body)
            val sender = AndroidMessagePayload.previewText(payload.opt("sender"), 160, "")
            val composedPreview =
              if (sender.isNotEmpty() && sender != text) {
                val formatter = BidiFormatter.getInstance(
                  presentationContext.resources.configuration.locales[0]
                )
                "${formatter.unicodeWrap(sender)}: ${formatter.unicodeWrap(preview)}"
              } else preview
            builder
              .setCategory(Notification.CATEGORY_MESSAGE)
              .setContentTitle(text)
              .setContentText(composedPreview)
              .setStyle(Notification.BigTextStyle().bigText(composedPreview))
            // Reply and other actions are added only when the caller gave an explicit expiry.
            if (expiry != null) {
              AndroidMessageActions.addActions(
                context, presentationContext, builder, previewKey, scope, deviceId, message,
                target, tag, visibleUntil, language, payload
              )
            }
          }
        }
      }
    }
    // Any exception from building or posting is turned into false instead of being thrown.
    return@synchronized runCatching {
      val notification = builder.build()
      // FLAG_INSISTENT makes the ringtone repeat until the notification is opened or cancelled.
      if (answerCallId != null) notification.flags = notification.flags or Notification.FLAG_INSISTENT
      manager(context).notify(tag, 0, notification)
    }.isSuccess
  }
}

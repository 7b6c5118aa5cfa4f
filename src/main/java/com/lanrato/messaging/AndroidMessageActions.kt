/*
 * Builds reply and mark-read actions for message notifications and carries a tap on one of them
 * through to a server request. addActions seals each action's data with "pending" associated data
 * and puts it into a broadcast PendingIntent. receive opens that data, checks that the
 * notification is still shown, and schedule reseals it with "queued" associated data into a
 * persisted JobScheduler job. run, called with that job's extras, opens the action and sends it
 * through actionRequest. Based on the resulting Outcome, it then dismisses the notification,
 * rewrites its text with feedback, or asks for a retry. The card id kept in the notification's
 * extras ties all three stages to one shown notification.
 */
package com.lanrato.messaging

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

object AndroidMessageActions {
    private const val broadcastAction = "com.lanrato.messaging.NOTIFICATION_MESSAGE_ACTION"
    private const val replyInput = "coreflow_inline_reply"
    private const val cardExtra = "coreflow_action_card"
    /**
     * Caps the unexpired jobs of the action service, counted across every device id, because
     * schedule filters jobs only by component.
     */
    private const val maxPending = 16
    /**
     * With matches(), the whole token must be a non-empty URL-safe run, a dot, then exactly 43
     * more such characters.
     */
    private val tokenPattern = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{43}")
    /**
     * Only lowercase hex matches, so an uppercase actionId turns off the reply action.
     */
    private val uuidPattern =
        Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    /**
     * Adds nothing when the token is missing, too long or malformed, or when neither action is
     * allowed. Labels come from the strings context, while intents and icons use context.
     */
    fun addActions(
        context: Context,
        strings: Context,
        builder: Notification.Builder,
        key: String,
        scope: String,
        deviceId: String,
        message: AndroidMessagePayload.Envelope,
        target: String,
        tag: String,
        expiresAt: Long,
        language: String?,
        preview: JSONObject,
    ) {
        val token = preview.optString("actionToken", "")
        // A missing token reads as "", which fails the pattern. The length check runs before the
        // regex.
        if (token.length > 2_048 || !tokenPattern.matches(token)) return
        val actionId = preview.optString("actionId", "")
        // A reply needs a UUID actionId because actionRequest sends it as the client id of the new
        // message.
        val canReply =
            preview.optBoolean("canReply") && uuidPattern.matches(actionId)
        val canMarkRead = preview.optBoolean("canMarkRead")
        if (!canReply && !canMarkRead) return
        // name is left empty here and is set per action through copy.
        val action = Action(
            name = "",
            kind = message.kind,
            target = target,
            messageId = message.messageId,
            tag = tag,
            expiresAt = expiresAt,
            language = language.orEmpty(),
            token = token,
            actionId = actionId,
        )
        // active() later finds this notification by this card id, together with its tag and id 0.
        builder.addExtras(Bundle().apply { putString(cardExtra, action.cardId) })
        if (canReply) {
            val label = strings.getString(R.string.notification_reply)
            val input = RemoteInput.Builder(replyInput).setLabel(label).build()
            addAction(context, builder, key, scope, deviceId, action.copy(name = "reply"), label, input)
        }
        if (canMarkRead) {
            val label = strings.getString(R.string.notification_mark_read)
            addAction(context, builder, key, scope, deviceId, action.copy(name = "mark_read"), label, null)
        }
    }

    fun receive(context: Context, intent: Intent) {
        if (intent.action != broadcastAction) return
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        // If either check reports a lock, the tap is dropped with no feedback.
        if (keyguardManager.isDeviceLocked || keyguardManager.isKeyguardLocked) return
        val scope = intent.getStringExtra("scope") ?: return
        val deviceId = intent.getStringExtra("deviceId") ?: return
        val sealed = intent.getStringExtra("sealed") ?: return
        // Oversized payloads are rejected before any decryption is tried.
        if (sealed.length > 6_000) return
        AndroidNotifications.withActionKey(context, scope, deviceId) { key ->
            val action = decode(key, aad("pending", scope, deviceId), sealed) ?: return@withActionKey
            val pending = intent.data?.pathSegments
            // The URI path must repeat the device id, card id and name that addAction put there,
            // so a sealed extra cannot be paired with another action's URI. The matching
            // notification must also still be shown.
            if (pending != listOf(deviceId, action.cardId, action.name) || active(context, action) == null)
                return@withActionKey
            // replyText yields null for absent or unusable input, and that case is reported as an
            // invalid reply.
            val reply = if (action.isReply) AndroidMessagePayload.replyText(
                RemoteInput.getResultsFromIntent(intent)?.getCharSequence(replyInput),
            )
            else
                null
            if (action.isReply && reply == null) {
                failed(context, action, R.string.notification_reply_invalid)
                return@withActionKey
            }
            // The reply text is added only at this stage, so the pending payload sealed into the
            // notification never carries it.
            if (!schedule(context, scope, deviceId, key, action.copy(text = reply))) {
                failed(context, action, Outcome.REJECTED.feedback(action.isReply))
            }
        }
    }

    /**
     * If sealing fails, the notification simply gets no button for this action.
     */
    private fun addAction(
        context: Context,
        builder: Notification.Builder,
        key: String,
        scope: String,
        deviceId: String,
        action: Action,
        label: String,
        input: RemoteInput?,
    ) {
        val sealed = AndroidMessagePayload.seal(
            key,
            aad("pending", scope, deviceId),
            action.json(),
        ) ?: return
        // Request code 0 is shared, so the unique data URI keeps the reply and mark-read
        // PendingIntents distinct. FLAG_UPDATE_CURRENT then refreshes the sealed extra of an
        // existing match.
        val intent = Intent(context, AndroidMessageActionReceiver::class.java)
            .setAction(broadcastAction)
            .setData(
                Uri.Builder()
                    .scheme("coreflow-notification-action")
                    .appendPath(deviceId)
                    .appendPath(action.cardId)
                    .appendPath(action.name)
                    .build(),
            )
            .putExtra("scope", scope)
            .putExtra("deviceId", deviceId)
            .putExtra("sealed", sealed)
        // A reply intent is not made immutable so that the system can attach the RemoteInput
        // results to it. The mark-read intent is immutable.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (input == null) PendingIntent.FLAG_IMMUTABLE
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        val actionBuilder = Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_coreflow_notification),
            label,
            pending,
        ).setAllowGeneratedReplies(false)
        input?.let(actionBuilder::addRemoteInput)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            actionBuilder.setSemanticAction(
                if (input == null) Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
                else Notification.Action.SEMANTIC_ACTION_REPLY,
            )
        // From API 31, the action runs only after the user unlocks the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            actionBuilder.setAuthenticationRequired(true)
        builder.addAction(actionBuilder.build())
    }

    /**
     * Returns true when the action is queued or already queued. Returns false when the cap is
     * reached, no job id is free, sealing fails, or scheduling fails.
     */
    private fun schedule(
        context: Context,
        scope: String,
        deviceId: String,
        key: String,
        action: Action,
    ): Boolean {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val component = ComponentName(context, AndroidMessageActionService::class.java)
        val now = System.currentTimeMillis()
        val pendingJobs = scheduler.allPendingJobs
        val deviceJobs = pendingJobs.filter { it.service == component }
        // Expired jobs are cancelled here as a side effect and are not counted toward the cap.
        val jobs = deviceJobs.filter { job ->
            if (job.extras.getLong("expiresAt") > now) true
            else {
                scheduler.cancel(job.id)
                false
            }
        }
        // Matching on device and queueId (card and name) means a repeated tap, even a second reply
        // with different text, reports success without queuing again.
        if (jobs.any {
                it.extras.getString("deviceId") == deviceId &&
                    it.extras.getString("queueId") == action.queueId
            }) return true
        if (jobs.size >= maxPending) return false
        // Ids of every pending job of the app are excluded, not only those of the action service.
        val used = pendingJobs.mapTo(HashSet()) { it.id }
        // First free id in the range reserved for message action jobs
        val jobId = (1_128_660_992..1_128_661_247).firstOrNull { it !in used } ?: return false
        // Sealed under "queued" associated data, so this payload cannot be replayed through
        // receive.
        val sealed = AndroidMessagePayload.seal(
            key,
            aad("queued", scope, deviceId),
            action.json(),
        ) ?: return false
        val extras = PersistableBundle().apply {
            putString("scope", scope)
            putString("deviceId", deviceId)
            putString("queueId", action.queueId)
            putString("sealed", sealed)
            // expiresAt is also stored in the clear so that pruning in schedule needs no
            // decryption.
            putLong("expiresAt", action.expiresAt)
        }
        val job = JobInfo.Builder(jobId, component)
            .setExtras(extras)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        // On API 31+ an expedited job is tried first. If that throws or fails, the same builder is
        // scheduled again without expedited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val status = runCatching {
                scheduler.schedule(job.setExpedited(true).build())
            }.getOrNull()
            if (status == JobScheduler.RESULT_SUCCESS) return true
            job.setExpedited(false)
        }
        return runCatching { scheduler.schedule(job.build()) == JobScheduler.RESULT_SUCCESS }
            .getOrDefault(false)
    }

    /**
     * Cancels every job of the action service for the device, whether expired or not.
     */
    fun cancel(context: Context, deviceId: String) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val component = ComponentName(context, AndroidMessageActionService::class.java)
        for (job in scheduler.allPendingJobs) {
            if (
                job.service == component &&
                    job.extras.getString("deviceId") == deviceId
            )
                scheduler.cancel(job.id)
        }
    }

    /**
     * Returns null if opening fails, a required field is missing, the action has expired, or the
     * name is neither "reply" nor "mark_read".
     */
    private fun decode(key: String, aad: String, sealed: String): Action? {
        val json = AndroidMessagePayload.open(key, aad, sealed) ?: return null
        val action = runCatching {
            val obj = JSONObject(json)
            Action(
                name = obj.getString("name"),
                kind = obj.getString("kind"),
                target = obj.getString("target"),
                messageId = obj.getString("messageId"),
                tag = obj.getString("tag"),
                expiresAt = obj.getLong("expiresAt"),
                language = obj.getString("language"),
                token = obj.getString("token"),
                actionId = obj.getString("actionId"),
                text = obj.optString("text", "").ifEmpty { null },
            )
        }.getOrNull()
        return action?.takeIf {
            it.expiresAt > System.currentTimeMillis() &&
                (it.name == "reply" || it.name == "mark_read")
        }
    }

    /**
     * Returns true only for RETRY with more than 10 s left. Every other path, including a changed
     * key, returns false.
     */
    fun run(
        context: Context,
        extras: PersistableBundle,
        request: AndroidMessageActionService.Request,
    ): Boolean {
        val scope = extras.getString("scope") ?: return false
        val deviceId = extras.getString("deviceId") ?: return false
        val sealed = extras.getString("sealed") ?: return false
        // The key is kept beside the action so that later checks can detect that the device's key
        // changed.
        val (action, key) = AndroidNotifications.withActionKey(context, scope, deviceId) { key ->
            decode(key, aad("queued", scope, deviceId), sealed)
                ?.let { it to key }
        } ?: return false
        val destination = AndroidMessagePayload.destination(
            action.kind,
            action.messageId,
            action.target,
        ) ?: return false
        // This is checked again just before the body is written. It fails once the key is replaced
        // or the action expires.
        val live = {
            AndroidNotifications.withActionKey(context, scope, deviceId) { it == key } == true &&
                action.expiresAt > System.currentTimeMillis()
        }
        val outcome = actionRequest(context, action, destination, request, live)
        // The outcome is applied only if the job was not stopped and the key is unchanged.
        // Otherwise the notification is left as it is.
        return AndroidNotifications.withActionKey(context, scope, deviceId) { currentKey ->
            if (!request.stopped && currentKey == key) {
                when (outcome) {
                    Outcome.ACCEPTED -> {
                        // Only a notification still showing this card is dismissed, not a newer
                        // one that reuses the tag.
                        if (active(context, action) != null)
                            context.getSystemService(NotificationManager::class.java)
                                .cancel(action.tag, 0)
                        false
                    }
                    Outcome.UNAVAILABLE,
                    Outcome.REJECTED -> {
                        failed(context, action, outcome.feedback(action.isReply))
                        false
                    }
                    Outcome.RETRY -> {
                        // For example, with 12 s left the job retries. With 8 s left it stops and
                        // shows the "unconfirmed" text.
                        val retry = action.expiresAt > System.currentTimeMillis() + 10_000
                        if (!retry) failed(context, action, outcome.feedback(action.isReply))
                        retry
                    }
                    Outcome.CANCELLED -> false
                }
            } else false
        } ?: false
    }

    /**
     * Chooses the path and JSON body from the kind and the action name, then posts the body with
     * the token header.
     */
    private fun actionRequest(
        context: Context,
        action: Action,
        destination: AndroidMessagePayload.Destination,
        request: AndroidMessageActionService.Request,
        live: () -> Boolean,
    ): Outcome {
        val body = JSONObject()
        // This kind uses account and chat ids with its own send and chat-action endpoints. All
        // other kinds use channel-conversation paths.
        val path = if (action.kind == AndroidMessagePayload.whatsapp) {
            if (action.isReply) {
                body
                    .put("accountId", destination.accountId)
                    .put("chatId", destination.conversationId)
                    .put("clientMessageId", action.actionId)
                    .put("quotedMessageId", destination.messageId)
                    .put("text", action.text)
                "/api/v1/messages/send-text"
            } else {
                body
                    .put("action", "mark_read")
                    .put("lastSeenMessageId", destination.messageId)
                    .put("sendReceipt", true)
                "/api/v1/chats/${destination.conversationId}/actions"
            }
        } else if (action.isReply) {
            body
                .put("clientActionId", action.actionId)
                .put(
                    "content",
                    JSONObject()
                        .put("kind", "text")
                        .put("text", action.text)
                        .put("replyToMessageId", destination.messageId),
                )
            "/api/v1/channel-conversations/${destination.conversationId}/messages"
        } else {
            body.put("messageId", destination.messageId)
            "/api/v1/channel-conversations/${destination.conversationId}/read"
        }
        // The text is validated again after decoding. An unusable reply is rejected without any
        // network call.
        if (action.isReply && AndroidMessagePayload.replyText(action.text) == null)
            return Outcome.REJECTED
        val connection = try {
            URL(context.getString(R.string.notification_action_api_origin) + path)
                .openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return if (request.stopped) Outcome.CANCELLED else Outcome.RETRY
        }
        // If attach returns false, nothing is sent.
        if (!request.attach(connection)) return Outcome.CANCELLED
        return try {
            // Redirects are not followed, so a 3xx status falls through to REJECTED in
            // responseOutcome.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("x-coreflow-android-action", action.token)
            val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
            connection.setFixedLengthStreamingMode(bytes.size)
            // This is the last cancellation point. Once the body is written, the request is
            // treated as sent and its status decides the outcome.
            if (request.stopped || !live()) Outcome.CANCELLED else {
                connection.outputStream.use { it.write(bytes) }
                responseOutcome(connection.responseCode)
            }
        } catch (_: IOException) {
            if (request.stopped) Outcome.CANCELLED else Outcome.RETRY
        } finally {
            // Runs on every path after a successful attach, including cancellation.
            request.detach(connection)
        }
    }

    data class Action(
        val name: String,
        val kind: String,
        val target: String,
        val messageId: String,
        val tag: String,
        val expiresAt: Long,
        val language: String,
        val token: String,
        val actionId: String,
        val text: String? = null,
    ) {
        val isReply get() = name == "reply"
        /**
         * Reply and mark-read share this id because it uses only tag, kind and messageId. SHA-256
         * encoded as unpadded base64url is always 43 characters.
         */
        val cardId get() = digest("$tag\n$kind\n$messageId")
        /**
         * For example, "<cardId>:reply" and "<cardId>:mark_read" queue as separate jobs.
         */
        val queueId get() = "$cardId:$name"

        /**
         * org.json drops a key whose value is null, so an action without text serializes with no
         * "text" key.
         */
        fun json() = JSONObject()
            .put("name", name)
            .put("kind", kind)
            .put("target", target)
            .put("messageId", messageId)
            .put("tag", tag)
            .put("expiresAt", expiresAt)
            .put("language", language)
            .put("token", token)
            .put("actionId", actionId)
            .put("text", text)
            .toString()
    }

    enum class Outcome {
        ACCEPTED,
        RETRY,
        UNAVAILABLE,
        REJECTED,
        CANCELLED,
        ;

        /**
         * Null means the notification is left unchanged.
         */
        fun feedback(reply: Boolean): Int? = when (this) {
            ACCEPTED, CANCELLED -> null
            RETRY ->
                if (reply) R.string.notification_reply_unconfirmed
                else R.string.notification_read_unconfirmed
            UNAVAILABLE -> R.string.notification_action_unavailable
            REJECTED ->
                if (reply) R.string.notification_reply_failed
                else R.string.notification_read_failed
        }
    }

    /**
     * For example, 429 gives RETRY, 404 gives UNAVAILABLE, and 302 or 400 gives REJECTED.
     */
    fun responseOutcome(status: Int) = when (status) {
        in 200..299 -> Outcome.ACCEPTED
        408,
        429,
        in 500..599 -> Outcome.RETRY
        401,
        403,
        404,
        410 -> Outcome.UNAVAILABLE
        else -> Outcome.REJECTED
    }

    /**
     * Matches on id 0, the tag and the stored card id, so a notification replaced under the same
     * tag for another message does not match.
     */
    private fun active(context: Context, action: Action) = context
        .getSystemService(NotificationManager::class.java)
        .activeNotifications
        .firstOrNull {
            it.id == 0 &&
                it.tag == action.tag &&
                it.notification.extras.getString(cardExtra) == action.cardId
        }
        ?.notification

    /**
     * Only rewrites a notification that is still shown and not yet expired. Its timeout is set to
     * the time left, so it still disappears at expiry.
     */
    private fun failed(context: Context, action: Action, message: Int?) {
        message ?: return
        val notification = active(context, action) ?: return
        val remaining = action.expiresAt - System.currentTimeMillis()
        if (remaining <= 0) return
        // Uses the action's saved language rather than the current one.
        val text = AndroidNotifications.localized(context, action.language).getString(message)
        val updated = Notification.Builder.recoverBuilder(context, notification)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(remaining)
            .setRemoteInputHistory(emptyArray<CharSequence>())
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .build()
        // A SecurityException from notify is ignored, so the failure goes unreported.
        try {
            context.getSystemService(NotificationManager::class.java)
                .notify(action.tag, 0, updated)
        } catch (_: SecurityException) {
        }
    }

    /**
     * The purpose line keeps "pending" and "queued" payloads apart, and scope and device id bind
     * each payload to one key holder.
     */
    private fun aad(purpose: String, scope: String, deviceId: String) =
        "coreflow-android-action-v1\n$purpose\n$scope\n$deviceId"

    private fun digest(value: String) = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8)),
        )
}

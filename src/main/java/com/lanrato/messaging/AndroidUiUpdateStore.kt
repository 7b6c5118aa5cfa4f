/*
 * Keeps a small persisted state machine for downloadable UI archives. check fetches a signed
 * announcement, then downloads and stages the archive. activate promotes the staged release into a
 * trial, openSession starts that trial, and confirm or rollBack ends it. All state lives in one
 * JSON file written through AtomicFile and is loaded once by restore, so activate, confirm and
 * rollBack see only what an earlier openSession or check loaded. Every archive is re-checked for
 * signature and compatibility each time it is opened, and prune deletes any zip that is not named
 * by the active, previous or staged release.
 */
package com.lanrato.messaging

import android.content.Context
import android.util.AtomicFile
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

// Verifies, stages and activates signed Android UI releases fetched from the configured origin.
internal class AndroidUiUpdateStore(
    private val context: Context,
) {
    /**
     * Version code of the running app, passed to supports together with bundledSequence.
     */
    private val installed by lazy {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
    }
    private val key by lazy {
        context.resources.openRawResource(R.raw.coreflow_update_key).use { stream ->
            KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(stream.readBytes()),
            )
        }
    }
    /**
     * Reading this throws if the bundled manifest is missing or its protocol is not the host's,
     * and that error reaches whichever call first needs it.
     */
    private val bundledSequence by lazy {
        context.assets.open("coreflow-ui/manifest.json").bufferedReader().use { reader ->
            JSONObject(reader.readText()).run {
                // Only this host's protocol version is supported.
                require(getInt("androidHostProtocol") == ANDROID_UI_HOST_PROTOCOL)
                getLong("builtAt")
            }
        }
    }
    private val directory = File(context.noBackupFilesDir, DIRECTORY)
    private val stateFile = AtomicFile(File(directory, "state.json"))
    /**
     * Set only at the end of restore, so a restore that throws is retried on the next call.
     */
    private var loaded = false
    private var state = State()

    /**
     * The staged release whose archive last verified; activate accepts only this release and
     * clears it.
     */
    var ready: AndroidUiRelease? = null
        private set

    fun openSession(): AndroidUiSession? {
        restore()
        // A trial still STARTED at this point was never confirmed by the last session, so the
        // previous release is reinstated first.
        if (state.trial == Trial.STARTED) revert()

        val active = state.active ?: return null
        val archive = open(active)
        // The active archive no longer opens or verifies, so revert falls back to previous if that
        // one opens; the fallback session never adopts.
        if (archive == null) {
            revert()
            return state.active?.let { release ->
                open(release)?.let { AndroidUiSession(it, trial = false) }
            }
        }
        // READY means activate ran but no session has used the release yet. Saving STARTED before
        // returning means a crash before confirm reverts on the next openSession. If that save
        // fails, the archive is closed so its handle is not leaked.
        val adopt = state.trial == Trial.READY
        if (adopt) {
            try {
                save(state.copy(trial = Trial.STARTED))
            } catch (error: Exception) {
                archive.close()
                throw error
            }
        }
        return AndroidUiSession(archive, adopt)
    }

    fun check() {
        restore()
        // No new release is fetched while a trial is pending.
        if (state.trial != Trial.NONE) return
        val release = request(ANNOUNCEMENT) { connection ->
            when (connection.responseCode) {
                200 -> connection.inputStream.use { stream ->
                    AndroidUiRelease.parse(
                        JSONObject(stream.readBounded(4096).decodeToString()),
                    )
                }
                // No release is announced, so check returns with nothing changed.
                404 -> null
                else -> throw IOException("Android UI release unavailable")
            }
        } ?: return
        // A bad signature throws instead of returning quietly.
        if (!release.isSignedBy(key)) throw InvalidAndroidUpdate()
        if (!release.supports(installed, bundledSequence)) return
        if (release == ready) return
        // Only a newer release, or the one already staged, is accepted.
        if (release.sequence <= state.highest && release != state.staged) return

        val file = archiveFile(release)
        // An archive already on disk that still verifies is reused; otherwise open yields null and
        // the elvis branch downloads it.
        open(release)?.close() ?: download(release, file)
        // highest never decreases: with highest 7 and sequence 9 it becomes 9; with highest 9 and
        // the staged release re-announced at 9 it stays 9.
        save(state.copy(
            highest = maxOf(state.highest, release.sequence),
            staged = release,
        ))
        ready = release
        // Removes the zip of any release this one replaced as staged.
        prune()
    }

    fun activate(release: AndroidUiRelease): Boolean {
        // Only the exact release that check staged may be activated, and only when no trial is
        // running.
        if (release != ready || release != state.staged || state.trial != Trial.NONE) return false
        // Re-verify the staged archive before activating it.
        open(release)?.close() ?: run {
            ready = null
            return false
        }
        // The old active release becomes previous so rollBack and revert can return to it.
        save(state.copy(
            active = release,
            previous = state.active,
            staged = null,
            trial = Trial.READY,
        ))
        ready = null
        return true
    }

    fun confirm(release: AndroidUiRelease): Boolean {
        // Succeeds only after openSession has moved the trial to STARTED.
        if (state.active != release || state.trial != Trial.STARTED) return false
        save(state.copy(trial = Trial.NONE))
        return true
    }

    fun rollBack(release: AndroidUiRelease): Boolean {
        if (state.active != release) return false
        revert()
        return true
    }

    private fun revert() {
        // previous is kept only if its archive still opens; otherwise active becomes null and
        // openSession returns null.
        val previous = state.previous?.takeIf { open(it)?.close() != null }
        save(state.copy(
            active = previous,
            previous = null,
            trial = Trial.NONE,
        ))
        prune()
    }

    /**
     * Any failure, whether a bad signature, an unsupported release or an unreadable archive,
     * becomes null.
     */
    private fun open(release: AndroidUiRelease): AndroidUiArchive? = runCatching {
        if (!release.supports(installed, bundledSequence) ||
            !release.isSignedBy(key)
        ) throw InvalidAndroidUpdate()
        AndroidUiArchive.open(archiveFile(release), release)
    }.getOrNull()

    private fun download(
        release: AndroidUiRelease,
        file: File,
    ) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot stage Android UI")
        val partial = File(directory, DOWNLOAD)
        try {
            request(release.filename) { connection ->
                if (connection.responseCode != 200) throw IOException("Android UI archive unavailable")
                val declared = connection.contentLengthLong
                val encoding = connection.contentEncoding
                // An unknown length (-1) is allowed, but a declared length must equal
                // release.bytes exactly. Any content encoding other than identity is rejected.
                if ((declared >= 0 && declared != release.bytes) || encoding != null && encoding != "identity") {
                    throw InvalidAndroidUpdate()
                }
                connection.inputStream.use { network ->
                    partial.outputStream().use { output ->
                        network.copyUpdateBody(output, release.bytes)
                        // Flushes the data to disk before the rename, so the moved file is
                        // complete.
                        output.fd.sync()
                    }
                }
            }
            // The partial file is verified before it is moved into its final name.
            AndroidUiArchive.open(partial, release).close()
            Files.move(
                partial.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the partial file no longer exists, so this only cleans up
            // after a failure.
            partial.delete()
        }
    }

    private fun restore() {
        if (loaded) return
        // A missing or malformed state file starts from an empty state.
        state = try {
            stateFile.openRead().use { stream ->
                val json = JSONObject(stream.readBounded(16384).decodeToString())
                val active = json.optJSONObject("active")?.let(AndroidUiRelease::parse)
                val previous = json.optJSONObject("previous")?.let(AndroidUiRelease::parse)
                val staged = json.optJSONObject("staged")?.let(AndroidUiRelease::parse)
                // highest is raised to at least every recorded sequence; for example, a stored 5
                // with staged 8 becomes 8.
                State(
                    highest = maxOf(
                        json.getLong("highest"),
                        active?.sequence ?: 0,
                        previous?.sequence ?: 0,
                        staged?.sequence ?: 0,
                    ),
                    active = active,
                    previous = previous,
                    staged = staged,
                    trial = Trial.valueOf(json.getString("trial")),
                )
            }
        } catch (error: FileNotFoundException) {
            State()
        } catch (error: JSONException) {
            State()
        } catch (error: IllegalArgumentException) {
            State()
        } catch (error: InvalidAndroidUpdate) {
            State()
        }
        // ready is restored only if the staged archive still verifies.
        ready = state.staged?.takeIf { open(it)?.close() != null }
        // Removes a partial file left by an interrupted download.
        File(directory, DOWNLOAD).delete()
        prune()
        loaded = true
    }

    private fun save(next: State) {
        val json = JSONObject()
            .put("highest", next.highest)
            .put("trial", next.trial.name)
            .put("active", next.active?.toJson())
            .put("previous", next.previous?.toJson())
            .put("staged", next.staged?.toJson())
        // If writing fails, failWrite keeps the old file; state changes in memory only after
        // finishWrite succeeds.
        val output = stateFile.startWrite()
        try {
            output.write(json.toString().toByteArray())
            stateFile.finishWrite(output)
        } catch (error: Exception) {
            stateFile.failWrite(output)
            throw error
        }
        state = next
    }

    private fun prune() {
        // Only .zip files are deleted; state.json and any other files stay.
        val named = listOfNotNull(state.active, state.previous, state.staged)
            .mapTo(mutableSetOf(), AndroidUiRelease::filename)
        directory.listFiles()
            ?.filter { it.extension == "zip" && it.name !in named }
            ?.forEach(File::delete)
    }

    private fun archiveFile(release: AndroidUiRelease) = File(directory, release.filename)

    private fun <T> request(
        asset: String,
        read: (HttpsURLConnection) -> T,
    ): T {
        // Trailing slashes are trimmed, so the URL is always base + /downloads/ + asset.
        val base = context.getString(R.string.android_update_origin).trimEnd('/')
        val connection = URL("$base$DOWNLOADS$asset").openConnection() as HttpsURLConnection
        return try {
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            // Redirect responses are not followed; they reach read as non-200 codes, and both
            // callers throw on them.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Asks for an unencoded body so the byte count can be compared with release.bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * highest is the largest sequence ever recorded; active, previous and staged name the archive
     * files that prune keeps.
     */
    private data class State(
        val highest: Long = 0,
        val active: AndroidUiRelease? = null,
        val previous: AndroidUiRelease? = null,
        val staged: AndroidUiRelease? = null,
        val trial: Trial = Trial.NONE,
    )

    /**
     * NONE becomes READY on activate, READY becomes STARTED in openSession, and STARTED returns to
     * NONE on confirm or revert.
     */
    private enum class Trial { NONE, READY, STARTED }

    private companion object {
        const val DIRECTORY = "coreflow-android-ui"
        const val DOWNLOAD = "download.part"
        const val ANNOUNCEMENT = "android-ui.json"
        const val DOWNLOADS = "/downloads/"
    }
}

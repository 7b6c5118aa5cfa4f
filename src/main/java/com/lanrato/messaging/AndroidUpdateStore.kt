/*
 * Fetches, checks and stages an update APK for the running app under a private files directory.
 * Release metadata is read as size-capped JSON and accepted only when its signature checks against
 * an RSA key bundled as a raw resource. The installed app must be signed by that same key, or
 * every operation reports nothing. The APK downloads into a hash-named .part file, resuming with a
 * Range request where it can, and moves atomically into the apk directory. It is accepted only
 * when the package manager reads a matching package name, version and signer from it; its metadata
 * is then saved through AtomicFile so restore can find it on a later start.
 */
package com.lanrato.messaging

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.AtomicFile
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class AndroidUpdateStore(private val context: Context) {

    private val pm: PackageManager = context.packageManager
    private val directory = File(context.filesDir, "coreflow-android-update")
    private val apkDirectory = File(directory, "apk")
    /**
     * Holds the metadata of the last accepted release, written only after its APK has passed
     * verifiedApk in check.
     */
    private val staged = AtomicFile(File(directory, "staged.json"))
    /**
     * Parsed once from X.509 SubjectPublicKeyInfo bytes and used both to check metadata signatures
     * and to match the installed signer.
     */
    private val pinnedKey by lazy {
        val bytes = context.resources.openRawResource(R.raw.coreflow_update_key).use { it.readBytes() }
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))
    }

    // Installed version code and signer, only when the installed app is signed with the pinned key.
    private val installed by lazy {
        val info = pm.getPackageInfo(context.packageName, signingFlags())
        // signer yields null unless there is exactly one signer, so unsigned or multi-signer
        // installs count as unsupported.
        val signer = signer(info) ?: return@lazy null
        val certificate = ByteArrayInputStream(signer.toByteArray()).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        // Compares encoded public-key bytes, not whole certificates, so a reissued certificate for
        // the same key still matches.
        if (!Arrays.equals(certificate.publicKey.encoded, pinnedKey.encoded)) return@lazy null
        PackageInfoCompat.getLongVersionCode(info) to signer
    }

    val isSupported: Boolean get() = installed != null

    /**
     * Once the app has been updated to the staged version, its versionCode is no longer above the
     * installed one, so verifiedApk fails and the staged file and all APKs are cleared.
     */
    fun restore(): AndroidUpdateRelease? {
        if (installed == null) return null
        // A missing, unreadable or badly signed staged.json is treated as nothing staged.
        val release = runCatching { staged.openRead().use(::readMetadata) }.getOrNull()
        if (release != null && verifiedApk(release) != null) return release
        staged.delete()
        pruneApks(keep = null)
        return null
    }

    fun check(current: AndroidUpdateRelease?): AndroidUpdateRelease? {
        val installedCode = installed?.first ?: return null
        val release = request("android.json") { connection ->
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Android release unavailable")
            connection.inputStream.use(::readMetadata)
        }
        // With installed 40 and current 42, a server release of 42 returns current untouched,
        // while 43 continues to download.
        if (release.versionCode <= maxOf(installedCode, current?.versionCode ?: 0L)) return current
        if (!apkDirectory.isDirectory && !apkDirectory.mkdirs()) throw IOException("Cannot stage Android update")
        val apk = apkFile(release)
        // An APK already on disk with this hash and size is reused instead of downloaded again.
        if (!release.matchesFile(apk)) download(release, apk)
        if (verifiedApk(release) == null) {
            // The rejected file is deleted so the next check downloads it afresh.
            apk.delete()
            throw InvalidAndroidUpdate()
        }
        // finishWrite replaces staged.json atomically, and failWrite discards the attempt, leaving
        // the previous contents in place.
        val transaction = staged.startWrite()
        try {
            transaction.write(JSONObject().apply {
                put("versionCode", release.versionCode)
                put("versionName", release.versionName)
                put("bytes", release.bytes)
                put("sha256", release.sha256)
                put("signature", release.signature)
            }.toString().toByteArray())
            staged.finishWrite(transaction)
        } catch (error: Exception) {
            staged.failWrite(transaction)
            throw error
        }
        // Pruning runs only after staging succeeds, leaving just the APK for the newly staged
        // release.
        pruneApks(keep = apk)
        return release
    }

    fun verifiedApk(release: AndroidUpdateRelease): File? {
        val (installedCode, installedSigner) = installed ?: return null
        // Rejects any release that is not newer than the installed version or whose metadata
        // signature fails.
        if (release.versionCode <= installedCode || !release.isSignedBy(pinnedKey)) return null
        val apk = apkFile(release)
        if (!release.matchesFile(apk)) return null
        val candidate = pm.getPackageArchiveInfo(apk.path, signingFlags()) ?: return null
        if (
            candidate.packageName != context.packageName ||
            PackageInfoCompat.getLongVersionCode(candidate) != release.versionCode ||
            candidate.versionName != release.versionName ||
            signer(candidate) != installedSigner
        ) return null
        return apk
    }

    fun remove(release: AndroidUpdateRelease) {
        staged.delete()
        apkFile(release).delete()
    }

    private fun download(release: AndroidUpdateRelease, apk: File) {
        // The part file is named by the expected hash, so a resume only continues bytes of the
        // same release; other part files are removed.
        val partial = File(directory, "${release.sha256}.part")
        directory.listFiles()
            ?.filter { it.extension == "part" && it != partial }
            ?.forEach { it.delete() }
        // A part file longer than the release cannot be resumed and is started over.
        if (partial.length() > release.bytes) partial.delete()
        var offset = partial.length()
        try {
            // Resumes a partial download with a range request when possible.
            if (offset < release.bytes) request("CoreFlow-Android.apk", offset) { connection ->
                when (connection.responseCode) {
                    // A 200 means the server ignored Range and sends the whole body, so offset
                    // resets and the file is overwritten instead of appended.
                    HttpsURLConnection.HTTP_OK -> offset = 0
                    HttpsURLConnection.HTTP_PARTIAL -> {
                        // For bytes 1000 and offset 400 this is "bytes 400-999/1000".
                        val expected = "bytes $offset-${release.bytes - 1}/${release.bytes}"
                        // A 206 at offset 0 is rejected because no Range header was sent.
                        if (offset == 0L || connection.getHeaderField("Content-Range") != expected) {
                            throw InvalidAndroidUpdate()
                        }
                    }
                    else -> throw IOException("Android package unavailable")
                }
                val expectedBytes = release.bytes - offset
                // A Content-Length of -1, meaning unknown, is allowed; any other value must equal
                // the remaining byte count.
                val advertised = connection.contentLengthLong
                val encoding = connection.contentEncoding
                if (
                    advertised >= 0 && advertised != expectedBytes ||
                    encoding != null && encoding != "identity"
                ) throw InvalidAndroidUpdate()
                connection.inputStream.use { input ->
                    FileOutputStream(partial, offset > 0).use { output ->
                        input.copyUpdateBody(output, expectedBytes)
                        // Syncs the bytes to disk before the hash check and the move.
                        output.fd.sync()
                    }
                }
            }
            if (!release.matchesFile(partial)) throw InvalidAndroidUpdate()
        } catch (error: InvalidAndroidUpdate) {
            // Only InvalidAndroidUpdate discards the part file; an IOException leaves it so a
            // later call can resume.
            partial.delete()
            throw error
        }
        Files.move(
            partial.toPath(),
            apk.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /**
     * Stops once the body would pass MAX_METADATA_BYTES, then parses the JSON and requires a valid
     * signature over the fields.
     */
    private fun readMetadata(input: InputStream): AndroidUpdateRelease {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1_024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > MAX_METADATA_BYTES) throw InvalidAndroidUpdate()
            output.write(buffer, 0, read)
        }
        val metadata = JSONObject(output.toString(Charsets.UTF_8.name()))

        // Accepts JSON numbers parsed as Int or Long and rejects decimals, strings and nulls.
        fun Any?.integer(): Long = when (this) {
            is Int -> toLong()
            is Long -> this
            else -> throw InvalidAndroidUpdate()
        }

        return AndroidUpdateRelease(
            versionCode = metadata.get("versionCode").integer(),
            versionName = metadata.get("versionName") as? String ?: throw InvalidAndroidUpdate(),
            bytes = metadata.get("bytes").integer(),
            sha256 = metadata.get("sha256") as? String ?: throw InvalidAndroidUpdate(),
            signature = metadata.get("signature") as? String ?: throw InvalidAndroidUpdate()
        ).also { if (!it.isSignedBy(pinnedKey)) throw InvalidAndroidUpdate() }
    }

    /**
     * The connection is disconnected as soon as read returns, so read must consume the response
     * inside the lambda.
     */
    private fun <T> request(path: String, offset: Long = 0, read: (HttpsURLConnection) -> T): T {
        // Trimming a trailing slash keeps the joined URL from containing a double slash.
        val origin = context.getString(R.string.android_update_origin).trimEnd('/')
        val connection = URL("$origin/downloads/$path").openConnection() as HttpsURLConnection
        return try {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                // Asks for an uncompressed body so the byte count and hash apply to the raw
                // stream, matching the encoding check in download.
                setRequestProperty("Accept-Encoding", "identity")
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * APK files are named by hash, so a different release never overwrites another's file.
     */
    private fun apkFile(release: AndroidUpdateRelease) = File(apkDirectory, "${release.sha256}.apk")

    private fun pruneApks(keep: File?) {
        apkDirectory.listFiles()
            ?.filter { it.extension == "apk" && it != keep }
            ?.forEach { it.delete() }
    }

    private fun signingFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }

    /**
     * On API 28 and newer, apkContentsSigners lists the current signer; older releases read the
     * deprecated signatures array.
     */
    @Suppress("DEPRECATION")
    private fun signer(info: PackageInfo): Signature? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners?.singleOrNull()
    } else {
        info.signatures?.singleOrNull()
    }

    companion object {
        /**
         * 4096 bytes, the ceiling for a metadata response read by readMetadata.
         */
        private const val MAX_METADATA_BYTES = 4 * 1_024
    }
}

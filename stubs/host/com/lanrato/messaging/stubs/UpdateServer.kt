/*
 * Stands in for the update server behind the app's android_update_origin and for the release side
 * that publishes to it. start runs an HTTPS server on this machine (okhttp's MockWebServer, with a
 * self-signed certificate for the origin's host) that serves the files of `downloads` at
 * /downloads/<name>: whole, or from a Range as 206 Partial Content with its Content-Range. It points
 * this JVM at the server by settings, not by app code: a ProxySelector tunnels connections for the
 * origin's host through the server (CONNECT), and the default SSLSocketFactory trusts its
 * certificate besides the platform's, in this JVM only. start also gives the device a network with
 * internet and the installed app the release signer, as a device with a release build has.
 * publishUi and publishApk write release JSON signed with the private half of
 * raw/coreflow_update_key (stubs/update-key); publishApk builds the APK with aapt and apksigner.
 */
package com.lanrato.messaging.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lanrato.messaging.R
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object UpdateServer {
    private val keys = File("stubs/update-key")
    val certificate = File(keys, "coreflow-update-cert.pem").inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it)
    } as X509Certificate
    private val key = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(File(keys, "coreflow-update-key.pk8").readBytes()))
    val downloads: File = Files.createTempDirectory("update-server").resolve("downloads").toFile().apply { mkdirs() }
    /** Each answer for a file: its status and path, and for a range its Content-Range. */
    val served = CopyOnWriteArrayList<String>()
    @Volatile
    private var host = ""

    private val server by lazy {
        val held = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), true)
            dispatcher = Downloads
            start()
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(hostName, port))
            val system = ProxySelector.getDefault()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = if (uri.host == host) listOf(proxy) else system.select(uri)
                override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) =
                    system.connectFailed(uri, address, error)
            })
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(held.certificate)
                    .addPlatformTrustedCertificates().build().sslSocketFactory(),
            )
        }
    }

    /** Starts the server once per JVM, with nothing published, and puts this device on its network. */
    fun start(context: Context) {
        host = URI(context.getString(R.string.android_update_origin)).host
        server
        downloads.listFiles()?.forEach(File::delete)
        served.clear()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        signInstalledApp(context, certificate)
    }

    /** Gives the installed app this signer certificate. */
    fun signInstalledApp(context: Context, signer: X509Certificate) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            ShadowPackageArchive.signingInfo(listOf(signer))
    }

    /** Publishes a UI archive: android-ui.json signed as AndroidUiRelease checks, and the archive by its name. */
    fun publishUi(archive: ByteArray, sequence: Long, protocol: Int = 1, minVersionCode: Long = 1) {
        val sha256 = sha256(archive)
        File(downloads, "android-ui-$sequence-$sha256.zip").writeBytes(archive)
        File(downloads, "android-ui.json").writeText(
            JSONObject().put("androidHostProtocol", protocol).put("sequence", sequence)
                .put("minVersionCode", minVersionCode).put("bytes", archive.size).put("sha256", sha256)
                .put("signature", sign("CoreFlow Android UI v1\n$protocol\n$sequence\n$minVersionCode\n${archive.size}\n$sha256\n"))
                .toString(),
        )
    }

    /** Builds an APK of the app's package at this version, signed with the update key, and publishes it with android.json. */
    fun publishApk(context: Context, versionCode: Long, versionName: String): File {
        val manifest = File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${context.packageName}">""" +
                """<application android:hasCode="false" /></manifest>""",
        )
        val apk = File(downloads, "CoreFlow-Android.apk")
        run(
            "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--min-sdk-version", "26", "--version-code", "$versionCode", "--version-name", versionName, "-F", apk.path,
        )
        run(
            "apksigner", "sign", "--v4-signing-enabled", "false", "--key", File(keys, "coreflow-update-key.pk8").path,
            "--cert", File(keys, "coreflow-update-cert.pem").path, apk.path,
        )
        val bytes = apk.length()
        val sha256 = sha256(apk.readBytes())
        File(downloads, "android.json").writeText(
            JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("bytes", bytes)
                .put("sha256", sha256).put("signature", sign("CoreFlow Android v1\n$versionCode\n$versionName\n$bytes\n$sha256\n"))
                .toString(),
        )
        return apk
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun sign(text: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withRSA").run {
            initSign(key)
            update(text.toByteArray())
            sign()
        },
    )

    private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) {
        command.joinToString(" ")
    }

    /** Answers CONNECT by opening the tunnel (peek asks for TLS after it) and GET with a file of downloads. */
    private object Downloads : Dispatcher() {
        override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse()
            val path = request.path.orEmpty()
            val file = File(downloads, path.removePrefix("/downloads/"))
            if (request.method != "GET" || !path.startsWith("/downloads/") || file.parentFile != downloads || !file.isFile) {
                served += "404 $path"
                return MockResponse().setResponseCode(404)
            }
            val bytes = file.readBytes()
            val from = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toInt()
            if (from == null) {
                served += "200 $path"
                return MockResponse().setBody(Buffer().write(bytes))
            }
            if (from >= bytes.size) {
                served += "416 $path"
                return MockResponse().setStatus("HTTP/1.1 416 Range Not Satisfiable").setHeader("Content-Range", "bytes */${bytes.size}")
            }
            val range = "bytes $from-${bytes.size - 1}/${bytes.size}"
            served += "206 $path $range"
            return MockResponse().setStatus("HTTP/1.1 206 Partial Content").setHeader("Content-Range", range)
                .setBody(Buffer().write(bytes, from, bytes.size - from))
        }
    }
}

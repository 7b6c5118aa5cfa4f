/*
 * Opens a downloaded UI update as a zip and refuses it unless the zip matches its manifest
 * exactly. The companion open checks the file against the release, parses manifest.json under a
 * size cap and ties it to the release's protocol and sequence. validateEntries then cross-checks
 * resource records, zip entries and route references. The resulting instance owns the ZipFile,
 * serves blob streams by revision and must be closed.
 */
package com.lanrato.messaging

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import org.json.JSONObject

class AndroidUiArchive private constructor(
    val release: AndroidUiRelease,
    val manifest: JSONObject,
    private val zip: ZipFile
) : Closeable {
    companion object {
        private const val MAX_MANIFEST_BYTES = 2 * 1024 * 1024
        private const val MAX_RESOURCE_BYTES = 32L * 1024 * 1024
        private const val MAX_RESOURCE_FILES = 10_000
        private const val MAX_ARCHIVE_BYTES = 256L * 1024 * 1024
        /**
         * Accepts only paths that start with "/" and use these characters; the "//" and "/../"
         * checks below narrow this further.
         */
        private val RESOURCE_PATH = Regex("/[a-zA-Z0-9_./~%+()!\\-]+")
        private val RESOURCE_TYPES = setOf("asset", "html", "rsc", "segment")
        private val HEADER_NAME = Regex("[A-Za-z0-9-]+")

        fun open(file: File, release: AndroidUiRelease): AndroidUiArchive {
            if (!matchesUpdateFile(file, release.bytes, release.sha256)) {
                throw InvalidAndroidUpdate()
            }
            val archive = ZipFile(file)
            try {
                val manifest = archive.getEntry("manifest.json") ?: throw InvalidAndroidUpdate()
                // A zero or unknown size fails here, as does one over 2 MiB.
                if (manifest.size !in 1..MAX_MANIFEST_BYTES.toLong()) {
                    throw InvalidAndroidUpdate()
                }
                val json = archive.getInputStream(manifest).use { input ->
                    val bytes = input.readBounded(MAX_MANIFEST_BYTES)
                    // The bytes read must equal the declared entry size, so truncated or
                    // mislabelled content is rejected.
                    if (bytes.size.toLong() != manifest.size) {
                        throw InvalidAndroidUpdate()
                    }
                    JSONObject(String(bytes, Charsets.UTF_8))
                }
                // Both manifest numbers must equal the release's own fields, so an archive cannot
                // be swapped under another release's metadata.
                if (
                    json.get("androidHostProtocol").uiInteger() != release.androidHostProtocol.toLong() ||
                    json.get("builtAt").uiInteger() != release.sequence
                ) {
                    throw InvalidAndroidUpdate()
                }
                validateEntries(json, archive)
                return AndroidUiArchive(release, json, archive)
            } catch (exception: Exception) {
                archive.close()
                throw exception
            }
        }

        private fun validateEntries(manifest: JSONObject, archive: ZipFile) {
            val dashboard = DashboardManifest(manifest)
            // The parsed file map must hold 1 to 10,000 entries and match the raw resources array
            // length. For example, 3 resources yielding 2 files is rejected.
            if (
                dashboard.files.size !in 1..MAX_RESOURCE_FILES ||
                dashboard.files.size != manifest.getJSONArray("resources").length()
            ) {
                throw InvalidAndroidUpdate()
            }
            // Expected size of every zip entry, keyed by entry name.
            val expected = hashMapOf("manifest.json" to archive.getEntry("manifest.json").size)
            dashboard.files.forEach { (url, record) ->
                val revision = record.getString("revision")
                val bytes = record.get("bytes").uiInteger()
                if (
                    !url.matches(RESOURCE_PATH) ||
                    url.startsWith("//") ||
                    "/../" in url ||
                    !revision.matches(SHA256) ||
                    bytes !in 0..MAX_RESOURCE_BYTES ||
                    record.getString("type") !in RESOURCE_TYPES
                ) {
                    throw InvalidAndroidUpdate()
                }
                // Several URLs may share one blob. The same revision must then declare the same
                // size, so 10 followed by 12 is rejected.
                val previous = expected.put("blobs/$revision", bytes)
                if (previous != null && previous != bytes) {
                    throw InvalidAndroidUpdate()
                }
            }
            // The declared sizes, manifest included, may total at most 256 MiB. The entry count
            // must equal the number of distinct expected names.
            if (
                expected.values.sum() > MAX_ARCHIVE_BYTES ||
                archive.size() != expected.size
            ) {
                throw InvalidAndroidUpdate()
            }
            val names = HashSet<String>()
            for (entry in archive.entries()) {
                // A repeated name, a directory, or a name absent from the expected map is
                // rejected. An absent name yields null, which never equals the entry size.
                if (
                    !names.add(entry.name) ||
                    entry.size != expected[entry.name] ||
                    entry.isDirectory
                ) {
                    throw InvalidAndroidUpdate()
                }
            }
            // Every route's html, rsc and segment URLs must point at a declared resource of a
            // permitted type.
            dashboard.routes.keys().forEach { route ->
                val record = dashboard.routes.getJSONObject(route)
                dashboard.requireType(record.getString("html"), setOf("html"))
                dashboard.requireType(record.getString("rsc"), setOf("rsc", "segment"))
                record.getJSONObject("segments").let { segments ->
                    segments.keys().forEach { id ->
                        dashboard.requireType(segments.getString(id), setOf("rsc", "segment"))
                    }
                }
                record.optJSONObject("headers")?.validateHeaders()
            }
            dashboard.headers.validateHeaders()
        }

        /**
         * Returns only when the URL is a known file whose type is in the given set. A missing
         * file, missing type or wrong type all throw.
         */
        private fun DashboardManifest.requireType(url: String, types: Set<String>) {
            files[url]?.getString("type")?.let { if (it in types) return }
            throw InvalidAndroidUpdate()
        }

        /**
         * Header names may use only letters, digits and hyphens. Values containing CR, LF or NUL
         * are rejected.
         */
        private fun JSONObject.validateHeaders() {
            keys().forEach { name ->
                if (!name.matches(HEADER_NAME) || getString(name).filter { it == '\r' || it == '\n' || it == '\u0000' }.isNotEmpty()) {
                    throw InvalidAndroidUpdate()
                }
            }
        }
    }

    fun open(revision: String): InputStream {
        // An unknown revision throws rather than returning null. The stream reads from the shared
        // zip, so it is usable only until close.
        val entry = zip.getEntry("blobs/$revision") ?: throw InvalidAndroidUpdate()
        return zip.getInputStream(entry)
    }

    override fun close() = zip.close()
}

/*
 * Writes scanned JPEG files into one PDF, one image per page, by streaming each JPEG unchanged
 * inside an image object. The Writer emits the catalog, the page tree and the per-page objects in
 * order while counting every byte it sends. It uses those counts to record each object's offset
 * and build the cross-reference table at the end. A byte cap and thread interruption both abort
 * the write with an IOException, and the caller then deletes the partial file.
 */
package com.lanrato.messaging

import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/** Minimal JPEG-backed PDF writer. */
object ScanPdf {
    const val maxPages = 12
    const val maxBytes = 12L * 1024 * 1024

    /**
     * Any failure, including the size cap or cancellation, deletes the partly written file before
     * rethrowing, so no truncated PDF is left behind.
     */
    fun write(file: File, pages: List<Page>, maxBytes: Long = ScanPdf.maxBytes) {
        require(pages.size in 1..maxPages)
        try {
            file.outputStream().buffered().use { Writer(it, maxBytes, pages.size).write(pages) }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    data class Page(val file: File, val width: Int, val height: Int)

    private class Writer(
        private val output: OutputStream,
        private val limit: Long,
        pageCount: Int
    ) {
        private var position = 0L
        /**
         * Index 0 stays zero for the free entry, objects 1 and 2 are the catalog and page tree,
         * and each page uses three ids starting at 3; two pages use ids up to 8 and so need nine
         * slots.
         */
        private val offsets = LongArray(3 + pageCount * 3)

        fun write(pages: List<Page>) {
            line("%PDF-1.4")
            write(byteArrayOf('%'.code.toByte(), 0xe2.toByte(), 0xe3.toByte(), 0xcf.toByte(), 0xd3.toByte(), '\n'.code.toByte()))
            startObject(1); line("<< /Type /Catalog /Pages 2 0 R >>\nendobj")
            val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
            startObject(2); line("<< /Type /Pages /Count ${pages.size} /Kids [$kids] >>\nendobj")
            pages.forEachIndexed { i, page -> writePage(3 + i * 3, page) }
            // The start offset is taken before the table is written because startxref must point
            // at the table's first byte.
            val start = position
            line("xref\n0 ${offsets.size}\n0000000000 65535 f ")
            offsets.drop(1).forEach { line(it.toString().padStart(10, '0') + " 00000 n ") }
            line("trailer\n<< /Size ${offsets.size} /Root 1 0 R >>\nstartxref\n$start\n%%EOF")
        }

        private fun writePage(id: Int, page: Page) {
            require(page.width > 0 && page.height > 0 && page.file.length() > 0)
            val landscape = page.width > page.height
            val pageWidth = if (landscape) 842 else 595
            val pageHeight = if (landscape) 595 else 842
            val margin = 8.0
            // Fits the image inside an 8-point margin, keeping its aspect ratio, then centers it;
            // for a 1000x2000 image the portrait box gives scale min(579/1000, 826/2000) = 0.413,
            // drawing 413x826 at (91, 8).
            val scale = min((pageWidth - margin * 2) / page.width, (pageHeight - margin * 2) / page.height)
            val width = (page.width * scale).roundToInt().coerceAtLeast(1)
            val height = (page.height * scale).roundToInt().coerceAtLeast(1)
            val x = (pageWidth - width) / 2; val y = (pageHeight - height) / 2
            val imageId = id + 1; val contentId = id + 2
            startObject(id)
            line("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWidth $pageHeight]")
            line("/Resources << /XObject << /PageImage $imageId 0 R >> >> /Contents $contentId 0 R >>\nendobj")
            startObject(imageId)
            line("<< /Type /XObject /Subtype /Image /Width ${page.width} /Height ${page.height} /ColorSpace /DeviceRGB")
            line("/BitsPerComponent 8 /Filter /DCTDecode /Length ${page.file.length()} >>\nstream")
            page.file.inputStream().use { stream ->
                val buffer = ByteArray(32 * 1024)
                while (true) { val read = stream.read(buffer); if (read == -1) break; write(buffer, read) }
            }
            line("\nendstream\nendobj")
            // Maps the unit image square to the scaled size and offset, and q and Q keep this
            // transform local to the drawing.
            val content = "q\n$width 0 0 $height $x $y cm\n/PageImage Do\nQ\n"
            startObject(contentId)
            line("<< /Length ${content.length} >>\nstream\n${content}endstream\nendobj")
        }

        private fun startObject(id: Int) {
            offsets[id] = position
            line("$id 0 obj")
        }

        /**
         * ISO-8859-1 encodes one byte per character, which keeps position equal to the bytes
         * actually sent; the xref offsets rely on this.
         */
        private fun line(text: String) = write((text + "\n").toByteArray(Charsets.ISO_8859_1))
        private fun write(bytes: ByteArray, size: Int = bytes.size) {
            // Runs before every chunk, so cancellation and the size cap can stop the copy partway
            // through an image.
            if (Thread.currentThread().isInterrupted) throw IOException("Scan cancelled")
            if (position + size > limit) throw IOException("Scan is too large")
            output.write(bytes, 0, size); position += size
        }
    }
}

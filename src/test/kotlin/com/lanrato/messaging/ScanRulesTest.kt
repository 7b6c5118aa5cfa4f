/*
 * Checks the scan helpers on the plain JVM: finding a bright sheet in a synthetic frame, the
 * timing rule for capturing a steady sheet, corner edits on a crop, and the PDF writer's
 * cross-reference table and size cap. Each test builds its own inputs.
 */
package com.lanrato.messaging

import com.lanrato.messaging.StablePaperCapture.State.CAPTURE
import com.lanrato.messaging.StablePaperCapture.State.NEXT
import com.lanrato.messaging.StablePaperCapture.State.STEADY
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The scan parts' own rules; plain JVM code, so no Android host. */
class ScanRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun boundaryFindsTheSheetInAFrameAndTheFullImageInABlankOne() {
        val (width, height) = 160 to 120
        // Columns 40..119 of rows 30..94 are bright (215) on a dark (60) ground, an 80 by 65 pixel
        // sheet.
        val frame = IntArray(width * height) { if (it % width in 40..119 && it / width in 30..94) 215 else 60 }
        val found = PaperBoundary(width, height, frame).find()
        val sheet = listOf(40 to 30, 119 to 30, 119 to 94, 40 to 94)
        // Corners come back normalised by width - 1 and height - 1, so column 119 gives 119 / 159
        // ≈ 0.748; the 0.015 tolerance allows about two pixels.
        found.corners.zip(sheet).forEach { (corner, pixel) ->
            assertEquals(pixel.first / 159f, corner.x, 0.015f)
            assertEquals(pixel.second / 119f, corner.y, 0.015f)
        }
        assertEquals(ScanCrop.fullImage, PaperBoundary(width, height, IntArray(width * height) { 128 }).find())
    }

    @Test
    fun captureWaitsForFourSteadyFramesOver850MsRestartsAfterA420MsGapAndLatches() {
        val page = PaperObservation(ScanCrop(listOf(ScanPoint(0.2f, 0.2f), ScanPoint(0.8f, 0.2f), ScanPoint(0.8f, 0.8f), ScanPoint(0.2f, 0.8f))), IntArray(144))
        // Each run feeds one fresh tracker, so no case sees another's frames; in the first case
        // 849 ms after the first frame is still short, while 850 ms, on the fifth frame, captures.
        fun run(vararg times: Long) = StablePaperCapture().let { tracker -> times.map { tracker.observe(page, it) } }
        // Four frames short of 850 ms are not yet steady enough.
        assertEquals(listOf(STEADY, STEADY, STEADY, STEADY, CAPTURE), run(0, 300, 600, 849, 850))
        // A gap over 420 ms starts the evidence again at 721.
        assertEquals(listOf(STEADY, STEADY, STEADY, STEADY, STEADY, CAPTURE), run(0, 300, 721, 1000, 1300, 1571))
        // Four frames over 900 ms capture; the sheet, still in view, is not taken again.
        assertEquals(listOf(STEADY, STEADY, STEADY, CAPTURE, NEXT, NEXT), run(0, 300, 600, 900, 1200, 1500))
    }

    @Test
    fun cropRefusesAFoldAndClampsADrag() {
        val crop = ScanCrop(listOf(ScanPoint(0.2f, 0.2f), ScanPoint(0.8f, 0.2f), ScanPoint(0.8f, 0.8f), ScanPoint(0.2f, 0.8f)))
        // (0.9, 0.9) lies beyond the opposite corner at (0.8, 0.8) and would fold the quad, so
        // moveCorner hands back the very same instance.
        assertSame(crop, crop.moveCorner(0, ScanPoint(0.9f, 0.9f)))
        assertEquals(ScanPoint(1f, 1f), crop.moveCorner(2, ScanPoint(1.4f, 1.3f)).corners[2])
    }

    @Test
    fun pdfCrossReferencePointsAtItsObjectsAndTheByteCapAbortsAndDeletes() {
        val pages = listOf(800 to 1000, 1200 to 900).mapIndexed { index, (width, height) ->
            ScanPdf.Page(folder.newFile().apply { writeBytes(ByteArray(5_000) { (it * (index + 3)).toByte() }) }, width, height)
        }
        val file = folder.root.resolve("scan.pdf")
        ScanPdf.write(file, pages)
        // ISO-8859-1 maps each byte to one character, so string indexes here equal byte offsets in
        // the file.
        val text = file.readText(Charsets.ISO_8859_1)
        val table = text.substringAfterLast("startxref\n").substringBefore("\n").toInt()
        assertTrue(text.startsWith("xref\n0 9\n", table))
        // Skips the two header lines and the free entry of object 0; the first ten characters of
        // each entry hold its object's offset.
        val entries = text.substring(table).lines().drop(3).take(8)
        entries.forEachIndexed { index, entry -> assertTrue(text.startsWith("${index + 1} 0 obj\n", entry.take(10).toInt())) }

        // Two 5,000-byte images cannot fit under 8,000 bytes, so the write fails, and the scan.pdf
        // left by the first write is gone as well.
        assertThrows(IOException::class.java) { ScanPdf.write(file, pages, maxBytes = 8_000) }
        assertFalse(file.exists())
    }
}

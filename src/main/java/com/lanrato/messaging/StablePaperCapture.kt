/*
 * Turns a stream of per-frame page observations into a capture decision: a page must keep the same
 * position and content for at least four frames spanning 850 ms before observe returns CAPTURE.
 * After a capture the tracker latches and reports NEXT while that page stays in view, so one sheet
 * is not captured twice. The caller then reports the result through captureAccepted or
 * captureRejected. Frames more than 420 ms apart restart the evidence.
 */
package com.lanrato.messaging

/** Decides when an observed page has stayed steady long enough to capture. */
class StablePaperCapture {
    enum class State { SEARCHING, STEADY, CAPTURE, NEXT }

    private var anchor: PaperObservation? = null
    private var since = 0L
    private var frames = 0
    private var missingSince: Long? = null
    private var captured: PaperObservation? = null
    private var failedPage: PaperObservation? = null
    private var latched = false
    private var lastFrame = -1L

    /** Forget detector history. */
    fun interrupted() {
        anchor = null
        missingSince = null
        frames = 0
    }

    /** Remember the captured page; while it stays in view, observe reports NEXT. */
    fun markCaptured(page: PaperObservation?) {
        captured = page
        latched = true
        interrupted()
    }

    fun captureAccepted() {
        failedPage = null
    }

    /** Unlatch a rejected capture so it can be retried; a repeated failure of the same page stays latched. */
    fun captureRejected() {
        val page = captured ?: return
        // A page that has already failed once stays latched, so it is not retried a second time.
        if (failedPage?.samePage(page) == true) return
        failedPage = page
        latched = false
        captured = null
        interrupted()
    }

    fun observe(page: PaperObservation?, now: Long): State {
        // A gap of more than 420 ms between callbacks (or a clock going backwards)
        // invalidates all stability evidence gathered so far.
        if (lastFrame < 0L || now - lastFrame !in 0L..420L) interrupted()
        lastFrame = now
        if (page == null) {
            // The first missing frame records its own time, so the gap starts at zero.
            val lastSeen = missingSince ?: now.also { missingSince = now }
            val gap = now - lastSeen
            if (gap > 180L || anchor == null) {
                anchor = null
                frames = 0
                // Only an absence of 950 ms or more releases the latch, treating the page as
                // removed.
                if (gap >= 950L) {
                    latched = false
                    captured = null
                    failedPage = null
                }
                return State.SEARCHING
            }
            // Preserve the in-progress evidence during a short gap, but don't
            // count the missing frames as seen.
            return State.STEADY
        }
        missingSince?.let {
            // After a longer absence, start fresh evidence for this page.
            if (now - it > 320L) { anchor = null; frames = 0 }
        }
        missingSince = null

        val previousCapture = captured
        if (latched && (previousCapture == null || previousCapture.samePage(page))) {
            // Tracks the latest view of the latched page so that gradual drift still matches on
            // the next frame.
            previousCapture?.let { captured = page }
            anchor = null
            return State.NEXT
        }

        val current = anchor
        if (current == null || !current.samePosition(page) || !current.sameContent(page)) {
            anchor = page
            since = now
            frames = 1
        } else {
            frames++
        }
        // For example, matching frames at 0, 300, 600 and 900 ms give four frames over 900 ms, so
        // the fourth one captures.
        if (frames >= 4 && now - since >= 850L) {
            markCaptured(page)
            return State.CAPTURE
        }
        return State.STEADY
    }
}

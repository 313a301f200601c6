/*
 * Holds a Float set at construction, and every call returns that same value.
 */
package com.fenrivia.app.ui.components

/** Liefert den festen Fortschrittswert. */
internal class HistoryRowProgress(private val progress: Float) : Function0<Float> {
    override fun invoke(): Float {
        return progress
    }
}

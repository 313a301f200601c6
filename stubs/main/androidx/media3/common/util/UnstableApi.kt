// Stand-in for androidx.media3's opt-in marker (see common/Player.kt).
package androidx.media3.common.util

/**
 * Warning here; media3 makes a missing opt-in an error.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class UnstableApi

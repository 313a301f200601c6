/*
 * Update metadata decoded with kotlinx.serialization; each field has a default, so a payload
 * missing keys still decodes.
 */
package com.fenrivia.app.data.repo

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val apkUrl: String = "",
    val force: Boolean = false,
    val forceUpdate: Boolean = false,
    val changelog: String = "",
) {
    // Falls back to apkUrl when downloadUrl is blank.
    val resolvedDownloadUrl: String
        get() = downloadUrl.ifBlank(::apkUrl).trim()

    /**
     * Either flag forces the update; since both default to false, an update is optional unless the
     * payload sets one.
     */
    val isForce: Boolean
        get() = force || forceUpdate
}

package com.jallador.dialogeon.update

/** The update manifest the server publishes: latest and minimum versions, notes and the APK. */
data class UpdateManifest(
    val appId: String,
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minSupportedVersionCode: Long,
    val releaseNotes: String,
    val apk: ApkBlock,
) {
    data class ApkBlock(
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
    )
}

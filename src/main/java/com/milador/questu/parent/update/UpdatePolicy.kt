package com.milador.questu.parent.update

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The update server's formats and the checks on what it hands out.
 *
 * current.json: {"release": "<https URL of the release document>"}
 * release document: {"code", "name", "applicationId", "url", "size", "sha256", "certificate",
 * "minSdk", "notes"}, where sha256 is the APK's SHA-256 and certificate the signer certificate's
 * SHA-256, both lowercase hex as hex() writes them; notes may be missing or null.
 */
object UpdatePolicy {
    private const val HOST = "www.updates.example"

    fun current(text: String): String = JSONObject(text).getString("release")

    fun release(json: String, packageName: String, sdk: Int): AndroidRelease {
        val data = JSONObject(json)
        val release = AndroidRelease(
            code = data.getLong("code"),
            name = data.getString("name"),
            applicationId = data.getString("applicationId"),
            url = data.getString("url"),
            size = data.getLong("size"),
            sha256 = data.getString("sha256"),
            certificate = data.getString("certificate"),
            minSdk = data.getInt("minSdk"),
            notes = data.opt("notes") as? String,
            json = json,
        )
        require(release.applicationId == packageName && release.minSdk <= sdk)
        return release
    }

    // Text and APK hops follow the same rule: https on the update host only.
    fun trustedUrl(url: String, apk: Boolean): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return "https".equals(uri.scheme, ignoreCase = true) && HOST.equals(uri.host, ignoreCase = true)
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Throws unless the archive is the announced release (package, code, name), newer than the
     * installed one, signed with the announced certificate and by the same signers as the
     * installed app.
     */
    fun verifyArchive(
        release: AndroidRelease,
        installedCode: Long,
        archivePackage: String,
        archiveCode: Long,
        archiveVersionName: String?,
        archiveSigners: Set<String>,
        installedSigners: Set<String>,
    ) {
        check(archivePackage == release.applicationId && archiveCode == release.code && archiveVersionName == release.name)
        check(archiveCode > installedCode)
        check(release.certificate in archiveSigners && archiveSigners == installedSigners)
    }
}

/*
 * Keeps a per-identity disk cache of images, each stored as a hashed-name .bin payload beside a
 * .json record of id, purpose and lastUsed. activate makes one identity current, wipes every other
 * identity's folder, bumps a generation counter and drops tombstoned and unlisted avatar entries.
 * bytes serves a valid cached copy or fetches a new one, then re-checks generation, scope and
 * authorization under the shared guard before writing, so a switch or clear during a fetch throws
 * instead of storing. All writes go through a temp file and rename, and prune then evicts reward
 * images by lastUsed until they fit the budget.
 */
package com.milador.questu.parent.data

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * The default budget is 20 × 1,048,576 = 20,971,520 bytes, and only unprotected reward images
 * count toward it.
 */
internal class FamilyImageCache(
    private val root: File,
    private val valid: (ByteArray) -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
    private val budget: Long = 20L * 1_048_576L,
) {
    /**
     * bytes records this before fetching, and a later mismatch means activate switched identity or
     * clear ran meanwhile.
     */
    private var generation = 0L
    private var scope: String? = null
    private val guard = Any()
    private val locks = Array(32) { Mutex() }
    private val permits = Semaphore(3)
    /**
     * Protected ids are skipped by prune; tombstoned ids make bytes fail its checks and have their
     * files removed in activate.
     */
    private var protectedIds = emptySet<String>(); private var deleted = emptySet<String>()

    /**
     * Gives 64 lowercase hex characters, so raw ids and identities never appear in file or
     * directory names.
     */
    private fun hash(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private fun directory(identity: String) = File(root, hash(identity))

    fun activate(identity: String, protection: Set<String>, tombstones: Set<String>, avatars: Set<String>? = null) = synchronized(guard) {
        if (scope != identity) {
            generation++; scope = identity
            root.listFiles()?.filterNot { it.name == hash(identity) }?.forEach(File::deleteRecursively)
        }
        protectedIds = protection; deleted = tombstones
        val dir = directory(identity).apply { mkdirs() }
        tombstones.forEach { File(dir, "${hash(it)}.bin").delete(); File(dir, "${hash(it)}.json").delete() }
        // A null set skips avatar cleanup, and metadata that fails to parse is left in place.
        if (avatars != null) dir.listFiles()?.filter { it.extension == "json" }?.forEach { meta ->
            val metadata = runCatching { JSONObject(meta.readText()) }.getOrNull() ?: return@forEach
            if (metadata.str("purpose") == "CHILD_AVATAR" && metadata.str("id") !in avatars) {
                File(dir, "${meta.nameWithoutExtension}.bin").delete(); meta.delete()
            }
        }
        prune(dir)
    }

    fun clear() = synchronized(guard) {
        generation++; scope = null; protectedIds = emptySet(); deleted = emptySet(); root.deleteRecursively()
    }

    suspend fun bytes(
        identity: String, id: String, purpose: String, stillAuthorized: () -> Boolean,
        fetch: suspend () -> ByteArray,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Striped locks serialize work on the same identity/id pair.
        val key = "$identity:$id"; val lock = locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]
        lock.withLock {
            val origin = synchronized(guard) { generation.also { check(scope == identity && id !in deleted && stillAuthorized()) } }
            val dir = directory(identity); val image = File(dir, "${hash(id)}.bin")
            synchronized(guard) {
                // A read that throws or fails validation yields null and falls through to a fresh
                // fetch, while a hit refreshes lastUsed.
                runCatching { if (image.isFile) image.readBytes().takeIf(valid) else null }.getOrNull()
                    ?.also { touch(dir, id, purpose) }
            }?.let { cached ->
                synchronized(guard) { check(generation == origin && scope == identity && stillAuthorized()) }
                return@withContext cached
            }
            // Removes an invalid or unreadable copy before refetching.
            synchronized(guard) { image.delete() }
            // Fetches for any key share three permits, and the guard is not held while fetch runs.
            permits.withPermit { fetch() }.also { data ->
                require(valid(data)) { "MEDIA_IMAGE_INVALID" }
                synchronized(guard) {
                    // A failed check throws IllegalStateException and the fetched data is
                    // discarded unwritten.
                    check(generation == origin && scope == identity && id !in deleted && stillAuthorized()) { "IDENTITY_CHANGED" }
                    write(dir, id, purpose, data); prune(dir)
                }
            }
        }
    }

    /**
     * Checks only the active identity and authorization, then stores caller-supplied bytes the
     * same way a fetch result is stored.
     */
    suspend fun register(identity: String, id: String, purpose: String, bytes: ByteArray, stillAuthorized: () -> Boolean) =
        withContext(Dispatchers.IO) {
            require(valid(bytes))
            synchronized(guard) {
                check(scope == identity && stillAuthorized())
                write(directory(identity), id, purpose, bytes)
                prune(directory(identity))
            }
        }

    private fun write(dir: File, id: String, purpose: String, bytes: ByteArray) {
        dir.mkdirs(); val image = File(dir, "${hash(id)}.bin"); val temp = File(dir, "${hash(id)}.tmp")
        // Syncing before the rename means the final name only ever points at fully written data.
        temp.outputStream().use { it.write(bytes); it.fd.sync() }
        check(temp.renameTo(image)) { "IMAGE_CACHE_WRITE_FAILED" }; touch(dir, id, purpose)
    }

    private fun touch(dir: File, id: String, purpose: String) {
        val meta = File(dir, "${hash(id)}.json"); val temp = File(dir, "${hash(id)}.meta.tmp")
        temp.writeText(json("id" to id, "purpose" to purpose, "lastUsed" to clock()).toString())
        check(temp.renameTo(meta))
    }

    // Evicts least recently used, unprotected reward images until the total size fits the budget.
    private fun prune(dir: File) {
        val candidates = dir.listFiles()?.filter { it.extension == "json" }?.mapNotNull {
            runCatching { JSONObject(it.readText()) to it }.getOrNull()
        }.orEmpty().filter { it.first.str("purpose") == "REWARD_IMAGE" && it.first.str("id") !in protectedIds }
            .sortedBy { it.first.optLong("lastUsed") }
        // Example: with 22 MiB of candidates and the two oldest at 1.5 MiB and 1 MiB, both are
        // evicted, leaving 19.5 MiB.
        var total = candidates.sumOf { File(dir, "${it.second.nameWithoutExtension}.bin").length() }
        candidates.forEach { (_, meta) ->
            if (total <= budget) return@forEach
            val image = File(dir, "${meta.nameWithoutExtension}.bin"); total -= image.length()
            image.delete(); meta.delete()
        }
    }
}

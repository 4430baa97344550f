/*
 * Queries each update endpoint in order with a GET for latest.json, and the first one returning a
 * parsable successful body decides the result. That result is UpToDate when the android release is
 * missing, blank or not newer, otherwise Available with its link resolved against that endpoint.
 * Non-2xx responses and exceptions only record a message before trying the next endpoint, and
 * Failed carries the last one.
 */
package ai.evvavel.android.agent

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 依次向各更新端点的 `/api/latest.json` 发起 GET，
 * 解析 Android 版本号与下载链接（相对路径拼接到端点地址之后）。
 */
object UpdateChecker {

    /** 主通道 */
    const val PRIMARY_WEBSITE = "https://updates.example"

    /** 备用通道（主通道失败时尝试） */
    const val FALLBACK_WEBSITE = "https://203.0.113.10/mirror"

    // The system property "evvavel.update.endpoints" (comma-separated) points the checker elsewhere,
    // such as a local update server; it is read on each check.
    private val endpoints: List<String>
        get() = System.getProperty("evvavel.update.endpoints")?.split(',')
            ?: listOf(PRIMARY_WEBSITE, FALLBACK_WEBSITE)

    /**
     * Shared by every check, so each unreachable endpoint costs bounded time before the next is
     * tried.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 版本号拆分：去掉 `-` 之后的 pre-release 后缀，逐段转为数字，无法解析的段记为 0。 */
    private fun String.asParts(): List<Int> = this
        .trim()
        .removePrefix("").removePrefix("")
        .substringBefore("-")          // 去掉 pre-release 后缀
        .split(".")
        .map { it.toIntOrNull() ?: 0 }

    fun isNewer(remote: String, current: String): Boolean {
        val r = remote.asParts()
        val c = current.asParts()
        // Example: remote 2.0.1 against current 2.0 gives n = 3; 2=2 and 0=0 tie, then 1 > 0
        // returns true.
        val n = maxOf(r.size, c.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        // Equal versions, including ones differing only by a pre-release suffix, never count as
        // newer.
        return false
    }

    /**
     * `/api/latest.json` 返回的 downloadUrl 可能是相对路径（以 `/` 开头）：
     *   `/downloads/灵控.apk`
     * 拼接到 [baseOrigin] 之后，并对各路径段做百分号编码。
     */
    fun resolveDownloadUrl(raw: String, baseOrigin: String): String {
        val trimmed = raw.trim()
        // Blank input yields an empty string rather than the bare base.
        if (trimmed.isEmpty()) return ""
        // Absolute links are returned as is, without encoding.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        val normalizedBase = baseOrigin.trimEnd('/')
        // Trimming both sides leaves exactly one slash between base and path.
        val normalizedPath = trimmed.trimStart('/')
        // 对非 ASCII 文件名做 UTF-8 percent-encoding（保留 '/'）
        val encodedPath = normalizedPath.split("/").joinToString("/") {
            // URLEncoder turns spaces into +, so + becomes %20 for a path; a literal + was already
            // encoded as %2B and survives.
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        return "$normalizedBase/$encodedPath"
    }

    /**
     * Runs on the IO dispatcher because execute() blocks; returning to withContext from inside use
     * closes the response and stops the loop.
     */
    suspend fun check(currentVersion: String): UpdateCheckState = withContext(Dispatchers.IO) {
        // Kept only if every endpoint fails with an exception that has no message.
        var lastError: String = "暂时无法连接灵控更新服务器，请检查网络后重试。"
        for (endpoint in endpoints) {
            try {
                val req = Request.Builder()
                    .url("$endpoint/api/latest.json")
                    .header("User-Agent", "EvvaVel-Android/$currentVersion")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        lastError = "" + resp.code + ""
                        // This leaves only the current response, so the loop moves on to the next
                        // endpoint.
                        return@use
                    }
                    // A missing body becomes an empty string, which JSONObject rejects with an
                    // exception caught below.
                    val body = resp.body?.string().orEmpty()
                    val obj = JSONObject(body)
                    // A valid body without release data ends the search as up to date, not as
                    // failure.
                    val releases = obj.optJSONObject("releases") ?: return@withContext UpdateCheckState.UpToDate
                    val android = releases.optJSONObject("android") ?: return@withContext UpdateCheckState.UpToDate
                    val version = android.optString("version", "")
                    if (version.isBlank() || !isNewer(version, currentVersion)) {
                        return@withContext UpdateCheckState.UpToDate
                    }
                    // The default is relative, so it resolves against whichever endpoint answered.
                    val rawDownload = android.optString("download_url", "/downloads/灵控.apk")
                    val download = resolveDownloadUrl(rawDownload, endpoint)
                    val notes = android.optString("notes", "")
                    val available = android.optBoolean("available", true)
                    return@withContext UpdateCheckState.Available(
                        UpdateOffer(
                            version = version,
                            notes = notes,
                            downloadUrl = download,
                            available = available,
                        )
                    )
                }
            } catch (e: Exception) {
                // Parse errors land here too and fall through to the next endpoint.
                lastError = e.message ?: lastError
            }
        }
        // Reached only when no endpoint produced a usable response.
        UpdateCheckState.Failed(lastError)
    }
}

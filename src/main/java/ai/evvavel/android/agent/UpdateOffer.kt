package ai.evvavel.android.agent

/** 统一表达“发现了新版本”信息。 */
data class UpdateOffer(
    val version: String,
    val notes: String,
    val downloadUrl: String,
    /** 服务器返回的 available 标记，缺省为 true。 */
    val available: Boolean,
)

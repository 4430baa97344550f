/*
 * A sealed set of version-check states: only Available carries an UpdateOffer and only Failed
 * carries a message, so an exhaustive `when` covers them all.
 */
package ai.evvavel.android.agent

/** 检查版本的状态机。 */
sealed class UpdateCheckState {
    /** 尚未检查 */
    data object Idle : UpdateCheckState()

    /** 正在检查 */
    data object Checking : UpdateCheckState()

    /** 已是最新版本 */
    data object UpToDate : UpdateCheckState() {
        override fun toString(): String = ""
    }

    /** 发现新版本 */
    data class Available(val offer: UpdateOffer) : UpdateCheckState()

    /** 检查失败（网络 / 解析 / 服务端错误） */
    data class Failed(val message: String) : UpdateCheckState()
}

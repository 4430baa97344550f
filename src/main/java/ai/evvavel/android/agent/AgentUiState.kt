package ai.evvavel.android.agent

/** What the home screen shows of the agent: whether a task runs, a pending confirmation, the answer, an error. */
data class AgentUiState(
    val running: Boolean = false,
    val pendingConfirm: PendingConfirmation? = null,
    val answerText: String? = null,
    val error: String? = null,
    val steps: Int = 0,
)

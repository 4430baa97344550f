package ai.evvavel.android.data

/** A saved workflow: its trigger phrases and the steps a run hands to the agent. */
data class MobileWorkflow(
    val id: String,
    val name: String,
    val triggers: List<String>,
    val steps: List<String>,
)

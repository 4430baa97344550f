package ai.evvavel.android.agent

/** An action awaiting confirmation, with its summary. */
data class PendingConfirmation(val summary: String, val action: MobileAction)

/*
 * A singleton function that returns null for any item.
 */
package ai.evvavel.android.ui

/** Default content type: every item has none. */
object WorkflowItemNoContentType : Function1<Any?, Nothing?> {

    override fun invoke(p0: Any?) = null
}

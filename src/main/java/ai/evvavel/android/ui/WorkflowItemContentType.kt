/*
 * Wraps a per-item content-type function so it can be called with a list index instead.
 */
package ai.evvavel.android.ui

/** Maps an item index to the content type of the item at that position. */
class WorkflowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(p0: Int) = contentType(items[p0])
}

/*
 * Wraps a per-item key function so it can be called with a list index instead.
 */
package ai.evvavel.android.ui

/** Maps an item index to the key of the item at that position. */
class WorkflowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {

    override fun invoke(p0: Int) = key(items[p0])
}

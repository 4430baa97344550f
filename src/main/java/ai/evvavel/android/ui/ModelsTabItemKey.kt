/*
 * Turns a per-item key function into an index-based one over items; out-of-range indices throw.
 */
package ai.evvavel.android.ui

internal class ModelsTabItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

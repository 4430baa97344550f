/*
 * Turns a per-item content-type function into an index-based one by first looking up items at that
 * index.
 */
package ai.evvavel.android.ui

internal class ModelsTabItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Maps any list item to a null content type, ignoring its input.
 */
package ai.evvavel.android.ui

internal object ModelsTabDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}

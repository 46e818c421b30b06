/*
 * Shows list rows through ArrayAdapter's usual text binding and ticks each row's checkbox when its
 * item is in a selection set supplied by the caller. A click on the row or on the checkbox flips
 * that item's membership. getView gives both views one click listener tied to the row position,
 * then passes the row to the subclass's bindView. toggleSelection changes the shared set in place
 * and then runs the optional callback.
 */
package app.branding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton

/*
    ArrayAdapter with each line showing a checkbox to toggle that item as being selected.

    A set of the currently-selected items is provided, along with an optional callback to be
    notified when the selection changes.
 */
abstract class SelectableArrayAdapter : ArrayAdapter<Any> {

    /**
     * The caller's own set is stored, so every toggle here changes it directly.
     */
    private val selection: MutableSet<Any>
    private val onSelectionChanged: Runnable?
    private val checkBoxId: Int

    constructor(context: Context, resource: Int,
                textViewResourceId: Int, checkboxId: Int, objects: MutableList<Any>,
                selection: MutableSet<Any>, onSelectionChanged: Runnable?)
            : super(context, resource, textViewResourceId, objects) {

        this.checkBoxId = checkboxId
        this.selection = selection
        this.onSelectionChanged = onSelectionChanged
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result = super.getView(position, convertView, parent)
        val item = getItem(position)

        val checkBox = result.findViewById<View>(checkBoxId) as CheckBox
        // Recycled rows get a fresh listener on each bind, so clicks always act on this row's
        // current position.
        val listener = RowClickListener(position)
        checkBox.setOnClickListener(listener)
        // Set explicitly because a recycled row keeps its previous checked state.
        checkBox.isChecked = selection.contains(item)

        result.setOnClickListener(listener)

        bindView(result, item)

        return result
    }

    protected abstract fun bindView(view: View, item: Any?)

    private fun toggleSelection(v: View, position: Int) {
        // The click may come from the checkbox itself or from the whole row; for a row, the
        // checkbox is found inside it.
        var checkBox: CompoundButton? = if (v is CheckBox) v else null
        if (checkBox == null) {
            checkBox = v.findViewById<View>(checkBoxId) as CheckBox
        }
        val item = getItem(position)
        if (selection.contains(item)) {
            selection.remove(item)
            checkBox!!.isChecked = false
        } else {
            // A null item is never added, so clicking its row leaves the set unchanged but still
            // runs the callback.
            if (item != null) {
                selection.add(item)
                checkBox!!.isChecked = true
                notifyDataSetChanged()
            }
        }
        if (onSelectionChanged != null) {
            onSelectionChanged.run()
        }
    }

    private inner class RowClickListener(private val position: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            toggleSelection(v, position)
        }
    }
}

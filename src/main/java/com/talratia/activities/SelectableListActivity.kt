package com.talratia.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import app.branding.SelectableArrayAdapter
import com.talratia.R

/**
 * Base class for activities that display a list of check boxes for selectable items.
 *
 * Derived classes must implement createResourceIds(), initViews(), loadItems(), loadSelectedItems() and
 * saveSelection(Set), and may override {@link #onItemBound(View, Object)} to adjust each bound row.
 * The selection is saved when the activity is paused.
 */
abstract class SelectableListActivity : AbstractCheckInActivity() {
    private lateinit var resourceIds: ResourceIds
 
    private var lastListHeight = 0

    private var items = mutableListOf<Any>()
    private var selectedItems: MutableSet<Any> = HashSet()

    /**
     * Resource ids needed by {@link SelectableListActivity}, supplied by {@link #createResourceIds()}.
     */
    protected interface ResourceIds {
        fun getLayoutResId(): Int

        fun getItemLayoutResId(): Int

        fun getCheckBoxResId(): Int

        fun getTextViewResId(): Int

        fun getListViewResId(): Int
    }

    protected abstract fun createResourceIds(): ResourceIds

    protected abstract fun loadItems(): MutableList<Any>

    protected abstract fun loadSelectedItems(): MutableSet<Any>

    protected abstract fun saveSelection(selection: Set<Any>)

    protected abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The resource ids must exist before anything reads them, and initViews() runs only after
        // the layout is inflated so its views can be found.
        resourceIds = createResourceIds()
        setContentView(resourceIds.getLayoutResId())
        initViews()

        items = loadItems()
        selectedItems = loadSelectedItems()

        // clear items that might not be in the list anymore (those might be chosen in the past)
        if (selectedItems.retainAll(items.toSet())) {
            saveSelection(selectedItems)
        }

        val listView = findViewById<ListView>(resourceIds.getListViewResId())
        watchListLayout(listView)

        val itemResId = resourceIds.getItemLayoutResId()
        val textResId = resourceIds.getTextViewResId()
        val checkResId = resourceIds.getCheckBoxResId()
        // The adapter gets the same item list and selection set this activity reads, and its
        // callback refreshes the views after each change.
        adapter = object :
            SelectableArrayAdapter(this, itemResId, textResId, checkResId, items, selectedItems, Runnable {
                refreshViews()
            }) {
            override fun bindView(list: View, item: Any?) {
                val checkBox: View? = list?.findViewById<View>(resourceIds.getCheckBoxResId())
                val checkBoxView = if (checkBox is CheckBox) checkBox else null
                val background = checkBoxView?.background
                if (background != null) {
                    val brand = branding.statusBranding
                    val color = brand?.primaryOrCheckIn ?: Color.BLUE
                    // MULTIPLY tints the check box background with the brand colour, or blue when
                    // there is no status branding.
                    background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
                }

                this@SelectableListActivity.onItemBound(list, item)
            }
        }
        listView.adapter = adapter
        actionButton.visibility = View.VISIBLE
        refreshViews()
    }

    override fun onPause() {
        // The selection is saved before the superclass pause.
        saveSelection(selectedItems)
        super.onPause()
    }

    /**
     * Used to track changes in list dimensions.
     */
    protected fun watchListLayout(listview: ListView) {
        // This runs after every layout pass. resizeListViews changes heights only when the list
        // height differs, so the pass settles.
        listview.getViewTreeObserver().addOnGlobalLayoutListener { resizeListViews(listview) }
    }

    protected fun getItems(): List<Any> {
        return items
    }

    protected fun getSelectedItems(): Set<Any> {
        return selectedItems
    }

    protected fun refreshSelection() {
        // clear discontinued items that might have been chosen in the past
        selectedItems.retainAll(items.toSet())
        adapter?.notifyDataSetChanged()
        refreshViews()
    }

    override fun validateCheckIn(required: Boolean): Boolean {
        // A check-in is valid only with at least one selected item, whatever the value of
        // required.
        return !selectedItems.isEmpty()
    }

    protected open fun onItemBound(list: View?, item: Any?) {
        // intentionally empty, derived classes should make specific changes to list.
    }

    /**
     * Sets the weight of the footer.
     *
     * @param weightless true to set the footer weight to zero, false to set it to one.
     */
    protected fun setFooterWeight(weightless: Boolean) {
        val footerView = findViewById<View>(R.id.footer)
        val layout = footerView.layoutParams as LinearLayout.LayoutParams
        layout.weight = if (weightless) 0f else 1f
        footerView.layoutParams = layout
    }

    /**
     * Null until onCreate builds the list, so an earlier refreshSelection skips the notify.
     */
    private var adapter: ArrayAdapter<*>? = null

    protected fun resizeListViews(listview: ListView) {
        val contentView = findViewById<View>(R.id.content)
        val rowHeight = getResources().getDimension(R.dimen.list_check_height).toInt()
        val rowMargin = getResources().getDimension(R.dimen.list_check_inner_margin).toInt()
        val maxHeight = contentView.height
        val prevMaxHeight = lastListHeight
        // Example: 5 rows of 48 px plus an 8 px margin give 280. With content 400 and nothing seen
        // before, the list gets 280 and the content 120.
        val expectedHeight = items.size * (rowMargin + rowHeight)
        val listHeight = Math.min(expectedHeight, Math.max(maxHeight, prevMaxHeight))
        val activeHeight = listview.height

        if (listHeight != activeHeight) {
            setViewHeight(listview, listHeight, true)
            // The content view takes what the list leaves, so together they fill the largest
            // height seen so far.
            setViewHeight(contentView, (Math.max(maxHeight, prevMaxHeight) - listHeight), false)
        }
        // The maximum is kept because the content view was just shrunk. A later pass reading 120
        // still uses 400.
        lastListHeight = Math.max(maxHeight, prevMaxHeight)
    }

    protected fun setViewHeight(v: View, height: Int, retainLayout: Boolean) {
        var layout = v.layoutParams
        if (!retainLayout) {
            // The view gets LinearLayout params copied from its current ones before its height is
            // set.
            layout = LinearLayout.LayoutParams(layout)
        }
        layout.height = height
        v.layoutParams = layout
    }
}

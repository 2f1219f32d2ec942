/*
 * Shows a vertical grid of items inside a leanback browse screen, using a VerticalGridPresenter
 * whose view is placed into a dock in this fragment's layout. setPresenter must be called before
 * the view is created, because onViewCreated builds the grid's view holder from it. The adapter
 * may be set before or after that point, and bindAdapter binds it once both exist. Each selection
 * change records the grid position and asks the browse host to show the title only when the
 * selected item starts its row.
 */
package com.synedor.leanback.fragment

import android.annotation.SuppressLint
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.app.BrowseFragment
import androidx.leanback.transition.TransitionHelper
import androidx.leanback.widget.OnChildLaidOutListener
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.ObjectAdapter

import app.sbox.leanback.trezorx.R

open class GridFragment : Fragment(), BrowseFragment.MainFragmentAdapterProvider {
    
    companion object {
        private const val DEFAULT_POSITION = 0
    }
    
    /**
     * Kept private-set so the selection listener is always attached through setPresenter.
     */
    var presenter: VerticalGridPresenter? = null
        private set
    
    var adapter: ObjectAdapter? = null
        private set
    /**
     * Null until onViewCreated and again after onDestroyView, so bindAdapter only binds while the
     * grid view exists.
     */
    var viewHolder: VerticalGridPresenter.ViewHolder? = null
    var onItemViewSelectedListener: OnItemViewSelectedListener? = null
    var onItemViewClickedListener: OnItemViewClickedListener? = null
    /**
     * A value of -1 means nothing has been selected yet. bindAdapter restores the selection only
     * when the value is not -1.
     */
    var selectedPosition = -1
    private var transition: Any? = null
    
    /**
     * Given to the browse host as this fragment's adapter. The host's entrance transition reaches
     * the grid through setEntranceTransitionState.
     */
    private val transitionListener: BrowseFragment.MainFragmentAdapter<*> = object : BrowseFragment.MainFragmentAdapter<GridFragment>(this) {
        override fun setEntranceTransitionState(visible: Boolean) {
            this@GridFragment.setChildrenVisibility(visible)
        }
    }
    
    private val selectionHandler = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
        onRowSelected(itemViewHolder, item, rowViewHolder, row)
    }
    
    /**
     * The title update needs the selected item's view to be laid out. Laying out position 0 gives
     * it another try, which covers the first layout after binding.
     */
    private val childLaidOutListener = OnChildLaidOutListener { _, _, position, _ ->
        if (position == DEFAULT_POSITION) {
            updateEntranceState()
        }
    }
    
    /**
     * Handles every item selection from the presenter. It updates the title only when the grid
     * position really changes, but always forwards the event to the outside listener.
     */
    fun onRowSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val newSelectedPosition = viewHolder!!.gridView.getSelectedPosition()
        if (newSelectedPosition != selectedPosition) {
            selectedPosition = newSelectedPosition
            updateEntranceState()
        }
        if (onItemViewSelectedListener != null) {
            onItemViewSelectedListener!!.onItemSelected(itemViewHolder, item, rowViewHolder, row)
        }
    }
    
    private fun updateEntranceState() {
        // If the selected item has no view yet, such as before layout, nothing is done.
        // childLaidOutListener runs this again later.
        if (viewHolder!!.gridView.findViewHolderForAdapterPosition(selectedPosition) == null) {
            return
        }
        if (transitionListener.fragmentHost != null) {
            // The title is shown only when no item is to the left in the same row. For example, in
            // a 4-column grid, position 4 shows it and position 5 hides it.
            transitionListener.fragmentHost.showTitleView(
                !viewHolder!!.gridView.hasPreviousViewInSameRow(selectedPosition)
            )
        }
    }
    
    private fun bindAdapter() {
        if (viewHolder != null) {
            presenter!!.onBindViewHolder(viewHolder!!, adapter)
            if (selectedPosition != -1) {
                // Restores the saved selection after the view is rebuilt or the adapter is
                // swapped.
                viewHolder!!.gridView.setSelectedPosition(selectedPosition)
            }
        }
    }
    
    fun setAdapter(adapter: ObjectAdapter?) {
        this.adapter = adapter
        bindAdapter()
    }
    
    fun setChildrenVisibility(visible: Boolean) {
        // A presenter must have been set before the grid can be shown or hidden
        presenter!!
        viewHolder!!.gridView.setChildrenVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }
    
    fun setSelectionListener(listener: OnItemViewSelectedListener) {
        onItemViewSelectedListener = listener
    }
    
    fun setPresenter(presenter: VerticalGridPresenter) {
        this.presenter = presenter
        // The internal handler replaces any selection listener on the presenter. Outside listeners
        // go through onItemViewSelectedListener instead.
        presenter.onItemViewSelectedListener = selectionHandler
        // Clicks reach the presenter only if the listener is already assigned when this runs.
        // Assigning the property later does not pass it on.
        if (onItemViewClickedListener != null) {
            presenter.onItemViewClickedListener = onItemViewClickedListener
        }
    }
    
    override fun getMainFragmentAdapter(): BrowseFragment.MainFragmentAdapter<*> {
        return transitionListener
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.grid_fragment, container, false)
    }
    
    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val gridDock = view.findViewById<View>(R.id.browse_grid_dock) as ViewGroup
        // Needs the presenter to be set already.
        viewHolder = presenter!!.onCreateViewHolder(gridDock)
        gridDock.addView(viewHolder!!.view)
        
        viewHolder!!.gridView.setOnChildLaidOutListener(childLaidOutListener)
        // The scene runnable shows the grid's children when the transition scene is entered.
        transition = TransitionHelper.createScene(
            gridDock,
            Runnable { setChildrenVisibility(true) }
        )
        if (transitionListener.fragmentHost != null) {
            // Tells the host the view exists so it can go on with its entrance transition.
            transitionListener.fragmentHost.notifyViewCreated(transitionListener)
        }
        bindAdapter()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter and selectedPosition are kept, so a recreated view is rebound with the same
        // data and selection.
        viewHolder = null
    }
}

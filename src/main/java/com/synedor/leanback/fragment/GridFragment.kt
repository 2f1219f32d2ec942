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
import androidx.leanback.widget.k0_2

import app.sbox.leanback.trezorx.R

/**
 * Works only once setPresenter has run; onViewCreated and setChildrenVisibility throw otherwise.
 */
class GridFragment : Fragment(), BrowseFragment.MainFragmentAdapterProvider {
    
    companion object {
        private const val DEFAULT_POSITION = 0
    }
    
    private var presenter: VerticalGridPresenter? = null
    
    private var adapter: k0_2? = null
    private var viewHolder: VerticalGridPresenter.ViewHolder? = null
    private var selectionListener: OnItemViewSelectedListener? = null
    private var presenterSelector: OnItemViewClickedListener? = null
    /**
     * -1 means no position is recorded, so bindAdapter leaves the grid's selection alone.
     */
    private var selectedPosition = -1
    private var transition: Any? = null
    
    private val transitionListener: BrowseFragment.MainFragmentAdapter<*> = object : BrowseFragment.MainFragmentAdapter<GridFragment>(this) {
        override fun f(visible: Boolean) {
            this@GridFragment.setChildrenVisibility(visible)
        }
    }
    
    private val selectionHandler = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
        onRowSelected(itemViewHolder, item, rowViewHolder, row)
    }
    
    /**
     * Only the layout of the child at position 0 refreshes the state.
     */
    private val childLaidOutListener = OnChildLaidOutListener { _, _, position, _ ->
        if (position == DEFAULT_POSITION) {
            updateEntranceState()
        }
    }
    
    fun onRowSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // The state is refreshed only when the selected position changes, but the external
        // listener is told of every selection.
        val newSelectedPosition = viewHolder!!.h.getSelectedPosition()
        if (newSelectedPosition != selectedPosition) {
            selectedPosition = newSelectedPosition
            updateEntranceState()
        }
        if (selectionListener != null) {
            selectionListener!!.onItemSelected(itemViewHolder, item, rowViewHolder, row)
        }
    }
    
    private fun updateEntranceState() {
        if (viewHolder!!.h.G(selectedPosition) == null) {
            return
        }
        if (transitionListener.c != null) {
            transitionListener.c.b(
                !viewHolder!!.h.y0(selectedPosition)
            )
        }
    }
    
    /**
     * Does nothing until the view exists, so an adapter set earlier is kept and bound in
     * onViewCreated.
     */
    private fun bindAdapter() {
        if (viewHolder != null) {
            presenter!!.c(viewHolder!!, adapter)
            // Restores the last selection after a rebind or a recreated view.
            if (selectedPosition != -1) {
                viewHolder!!.h.setSelectedPosition(selectedPosition)
            }
        }
    }
    
    fun setAdapter(adapter: k0_2?) {
        this.adapter = adapter
        bindAdapter()
    }
    
    fun setChildrenVisibility(visible: Boolean) {
        // A presenter must have been set before the grid can be shown or hidden
        presenter!!
        viewHolder!!.h.setChildrenVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }
    
    fun setSelectionListener(listener: OnItemViewSelectedListener) {
        selectionListener = listener
    }
    
    /**
     * Must be called before the view is created, since onViewCreated builds the grid from it.
     */
    fun setPresenter(presenter: VerticalGridPresenter) {
        this.presenter = presenter
        presenter.l = selectionHandler
        // A click listener is applied only if one was already stored when the presenter is set.
        if (presenterSelector != null) {
            presenter.m = presenterSelector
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
        viewHolder = presenter!!.d(gridDock)
        gridDock.addView(viewHolder!!.f)
        
        viewHolder!!.h.setOnChildLaidOutListener(childLaidOutListener)
        transition = TransitionHelper.createScene(
            gridDock,
            androidx.appcompat.widget.p0_2(this)
        )
        if (transitionListener.c != null) {
            transitionListener.c.a(transitionListener)
        }
        // Runs last so an adapter set before the view existed is bound to the new grid.
        bindAdapter()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Afterwards bindAdapter is a no-op and setChildrenVisibility throws until the view is
        // recreated.
        viewHolder = null
    }
}

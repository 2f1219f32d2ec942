package search

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.SearchBar
import app.sbox.leanback.trezorx.R

/**
 * Leanback's SearchSupportFragment with the parts its subclass reaches for: the rows fragment,
 * the search bar and opening the keyboard on the text editor.
 */
open class BaseSearchFragment : SearchSupportFragment() {

    /** The results provider (SearchSupportFragment.SearchResultProvider). */
    interface ResultProvider : SearchSupportFragment.SearchResultProvider

    val rowsFragment: RowsSupportFragment?
        get() = rowsSupportFragment

    val searchTextLayout: SearchBar?
        get() = view?.findViewById(R.id.lb_search_bar)

    /** Opens the soft keyboard on the focused search text editor. */
    fun onSearchClicked() {
        val editor = searchTextLayout?.findViewById<View>(R.id.lb_search_text_editor) ?: return
        val imm = editor.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }
}

package rows

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter

/**
 * Row presenter of the card rows (CardListRow): a ListRowPresenter with small zoom on focus and
 * no shadows.
 */
class CardListRowPresenter : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_SMALL) {
    init {
        shadowEnabled = false
    }
}

package rows

/** Row presenter of the search screen's result rows: the card rows' presenter. */
typealias SearchRowPresenter = CardListRowPresenter

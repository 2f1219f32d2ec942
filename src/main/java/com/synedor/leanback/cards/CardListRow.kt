package com.synedor.leanback.cards

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import org.json.JSONObject

/**
 * A ListRow that keeps the JSON of its row (url, type, paging state) in [contents].
 */
class CardListRow(header: HeaderItem?, adapter: ObjectAdapter, @JvmField var contents: JSONObject) :
    ListRow(header, adapter)

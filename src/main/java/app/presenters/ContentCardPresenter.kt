package app.presenters

import android.content.Context
import android.view.View
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.synedor.leanback.cards.presenters.SboxDvrCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter
import com.synedor.leanback.cards.presenters.SboxNBannerCardPresenter
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.cards.presenters.SboxProfileCardPresenter
import org.json.JSONObject
import java.util.Locale

/**
 * Picks the card presenter for an item by its "type" (and "cardType"); the owner, when given,
 * receives the cards' key events.
 */
class ContentCardPresenter(private val context: Context, private val keyListener: View.OnKeyListener?) :
    PresenterSelector() {
    private val presenters = HashMap<String, Presenter>()

    override fun getPresenter(item: Any?): Presenter {
        val card = item as? JSONObject
        val type = card?.optString("type", "")?.lowercase(Locale.ROOT) ?: ""
        val cardType = card?.optString("cardType", "")?.lowercase(Locale.ROOT) ?: ""
        val key = when {
            type == "profile" -> "profile"
            type == "tv_archive" || type == "dvr" -> "dvr"
            type == "event" -> "event"
            cardType == "nbanner" || cardType == "banner" || cardType == "long_banner" -> "nbanner"
            cardType == "action" || type == "action" || type == "loading" || type == "keyword" ||
                type.endsWith("folder") -> "icon"
            else -> "poster"
        }
        return presenters.getOrPut(key) {
            when (key) {
                "profile" -> SboxProfileCardPresenter(context, keyListener)
                "dvr" -> SboxDvrCardPresenter(context, keyListener)
                "event" -> SboxEventBCardPresenter(context, keyListener)
                "nbanner" -> SboxNBannerCardPresenter(context, keyListener)
                "icon" -> SboxIconCardPresenter(context, keyListener)
                else -> SboxPosterCardPresenter(context, keyListener)
            }
        }
    }
}

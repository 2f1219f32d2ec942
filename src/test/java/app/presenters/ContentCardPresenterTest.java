package app.presenters;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.synedor.leanback.cards.presenters.SboxDvrCardPresenter;
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter;
import com.synedor.leanback.cards.presenters.SboxNBannerCardPresenter;
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter;
import com.synedor.leanback.cards.presenters.SboxProfileCardPresenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selector picks the card presenter by the item's type and cardType, one instance per kind. */
@RunWith(RobolectricTestRunner.class)
public class ContentCardPresenterTest {
    private static JSONObject card(String type, String cardType) throws Exception {
        JSONObject o = new JSONObject().put("type", type);
        return cardType == null ? o : o.put("cardType", cardType);
    }

    @Test
    public void picksByType() throws Exception {
        ContentCardPresenter selector = new ContentCardPresenter(ApplicationProvider.getApplicationContext(), null);
        assertTrue(selector.getPresenter(card("profile", null)) instanceof SboxProfileCardPresenter);
        assertTrue(selector.getPresenter(card("tv_archive", null)) instanceof SboxDvrCardPresenter);
        assertTrue(selector.getPresenter(card("xtFolder", null)) instanceof SboxIconCardPresenter);
        assertTrue(selector.getPresenter(card("youtube", "nbanner")) instanceof SboxNBannerCardPresenter);
        assertTrue(selector.getPresenter(card("xtMovie", null)) instanceof SboxPosterCardPresenter);
        assertSame(selector.getPresenter(card("xtMovie", null)), selector.getPresenter(card("xtSeries", null)));
    }
}

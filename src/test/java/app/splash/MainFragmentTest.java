package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;

import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.ui.RowBrowseFragment;

import com.synedor.leanback.cards.CardListRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** The main screen after the data load: the left menu and the rows a menu entry opens. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private final MainScreenFixture app = new MainScreenFixture();

    @After
    public void stop() {
        app.stop();
    }

    static RowBrowseFragment.ContentRowsFragment shownRows(MainActivity activity) {
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.mainViewLay);
        if (!(pane instanceof RowBrowseFragment)) return null;
        Object child = ((RowBrowseFragment) pane).getCurrentFragment();
        return child instanceof RowBrowseFragment.ContentRowsFragment ? (RowBrowseFragment.ContentRowsFragment) child : null;
    }

    static List<String> rowTitles(RowBrowseFragment.ContentRowsFragment rows) {
        List<String> titles = new ArrayList<>();
        ArrayObjectAdapter adapter = rows.getRowsAdapter();
        for (int i = 0; i < adapter.size(); i++) titles.add(((CardListRow) adapter.get(i)).getHeaderItem().getName());
        return titles;
    }

    @Test
    public void theConnectorsQrCodeIsDrawnWithItsLabel() throws Exception {
        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", ""))
                .put("qr_data", "http://pair.sbox.test/p1").put("qr_label", "Pair this box");
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            MainFragment main = load.load().stepFragment;
            MainScreenFixture.await(() -> main.qrCodeImg.getDrawable() != null);
            assertEquals("Pair this box", main.qrCodeMsg.getText().toString());
            assertEquals(View.VISIBLE, main.qrCodeView.getVisibility());
        }
    }

    @Test
    public void aConnectorWithoutMenuEntriesShowsAnEmptyMenu() throws Exception {
        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", ""))
                .put("mainMenu", new JSONArray());
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            MainActivity activity = load.load();
            MainScreenFixture.idle();
            assertEquals(0, activity.stepFragment.mainList.getAdapter().getCount());
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainViewLay));
        }
    }

    @Test
    public void menuListsTheConnectorsEntriesAndAnEntryOpensItsRows() throws Exception {
        MainActivity activity = app.start();
        ListAdapter menus = activity.stepFragment.mainList.getAdapter();
        assertEquals(3, menus.getCount());
        assertEquals("Live TV", ((JSONObject) menus.getItem(0)).getString("title"));
        assertEquals("Home", ((JSONObject) menus.getItem(1)).getString("title"));
        assertEquals("Movies", ((JSONObject) menus.getItem(2)).getString("title"));

        app.openMenu(MainScreenFixture.MOVIES);
        MainScreenFixture.await(() -> {
            RowBrowseFragment.ContentRowsFragment rows = shownRows(activity);
            return rows != null && rows.getContents().optString("title").equals("Movies") && rows.getRowsAdapter().size() >= 3;
        }, () -> activity.getSupportFragmentManager().findFragmentById(R.id.mainViewLay) + " " + shownRows(activity)
                + (shownRows(activity) == null ? "" : shownRows(activity).getContents() + " " + rowTitles(shownRows(activity))));
        RowBrowseFragment.ContentRowsFragment rows = shownRows(activity);
        // The category folders first, then one row per category of the Xtream replacement, filled by the server.
        assertEquals(List.of("Categories", "Drama", "Comedy"), rowTitles(rows));
        ArrayObjectAdapter drama = (ArrayObjectAdapter) ((CardListRow) rows.getRowsAdapter().get(1)).getAdapter();
        MainScreenFixture.await(() -> drama.size() == 7);
        // Newest first (by the server's "added").
        assertEquals("Seven Bridges", ((JSONObject) drama.get(0)).getString("name"));
    }
}

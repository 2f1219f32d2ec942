package presenter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import org.json.JSONObject;

/**
 * Base of the card presenters: keeps the context, creates the card view through createCardView
 * and binds each JSONObject item through bindCard.
 */
public abstract class BaseCardPresenter<T extends BaseCardView> extends Presenter {
    private final Context mContext;

    public BaseCardPresenter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(createCardView());
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object item) {
        bindCard((JSONObject) item, (T) viewHolder.view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public abstract T createCardView();

    public abstract void bindCard(JSONObject card, T cardView);
}

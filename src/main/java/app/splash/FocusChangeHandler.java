/*
 * Focus listener shared by two fragments, with the constructor choosing which one. For a
 * LiveChannelFragment it styles the search bar by focus. On gain it sets full opacity, posts an
 * idle task and hides the EPG view. On loss it sets 0.4 opacity and closes the soft keyboard. For
 * a MainFragment it schedules a DeferredAction about 50 ms later carrying the new focus state and,
 * on gain, shows the content at once.
 */
package app.splash;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import dispatch.RunnableDispatcher;

public final class FocusChangeHandler implements View.OnFocusChangeListener {

    /**
     * 0 means owner is a LiveChannelFragment and 1 a MainFragment; onFocusChange casts owner by
     * this value, so the two must stay paired as the constructors set them.
     */
    public final int mode;
    public final Object owner;

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                LiveChannelFragment liveChannelFragment = (LiveChannelFragment) this.owner;
                int i = LiveChannelFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(liveChannelFragment, "this$0");
                if (hasFocus) {
                    ViewGroup viewGroup = liveChannelFragment.mSearchBar;
                    if (viewGroup != null) {
                        viewGroup.setAlpha(1.0f);
                        liveChannelFragment.getIdleHandler().post(new RunnableDispatcher(liveChannelFragment));
                        ViewGroup viewGroup2 = liveChannelFragment.mEpgView;
                        if (viewGroup2 != null) {
                            // 8 is View.GONE, so the EPG view takes no space while the search bar
                            // has focus.
                            viewGroup2.setVisibility(8);
                        } else {
                            // A null lateinit view means the fragment's views are not set up yet;
                            // Kotlin's uninitialized-property exception is thrown, and the throw
                            // null after it is never reached.
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEpgView");
                            throw null;
                        }
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                        throw null;
                    }
                } else {
                    ViewGroup viewGroup3 = liveChannelFragment.mSearchBar;
                    if (viewGroup3 != null) {
                        viewGroup3.setAlpha(0.4f);
                        InputMethodManager inputMethodManager = liveChannelFragment.inputMethodManager;
                        kotlin.jvm.internal.Intrinsics.checkNotNull(inputMethodManager);
                        // The search edit field's window token names the window whose keyboard is
                        // closed; flags 0 asks for no special hide behaviour.
                        inputMethodManager.hideSoftInputFromWindow(liveChannelFragment.getSearchEdit().getWindowToken(), 0);
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                        throw null;
                    }
                }
                return;
            default:
                MainFragment mainFragment = (MainFragment) this.owner;
                int i2 = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment, "this$0");
                // new Handler() binds to the looper of the thread delivering focus events. The
                // action is posted before showContent runs, yet it executes only after this
                // callback returns, about 50 ms later.
                new Handler().postDelayed(new DeferredAction(mainFragment, hasFocus, 0), 50L);
                if (hasFocus) {
                    mainFragment.showContent();
                    return;
                }
                return;
        }
    }

    public FocusChangeHandler(LiveChannelFragment liveChannelFragment) {
        this.mode = 0;
        this.owner = liveChannelFragment;
    }

    public FocusChangeHandler(MainFragment mainFragment) {
        this.mode = 1;
        this.owner = mainFragment;
    }
}

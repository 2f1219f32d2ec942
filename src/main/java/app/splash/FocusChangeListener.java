/*
 * Focus listener for three MainFragment views, chosen by type. On every focus change it posts a
 * task on a new Handler to run 50 ms later. If focus was gained, it also calls showContent right
 * away. Type 0 posts DeferredAction kind 1, which targets the profile view, and type 1 posts kind
 * 2, which targets the settings view; both pass hasFocus on. Any other type posts a
 * RunnableDispatcher built from the fragment, which receives no focus flag.
 */
package app.splash;

import android.os.Handler;
import android.view.View;

import dispatch.RunnableDispatcher;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final MainFragment fragment;
    public final int type;

    public FocusChangeListener(MainFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (this.type) {
            case 0:
                MainFragment mainFragment = this.fragment;
                int i = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment, "this$0");
                // The task is posted before showContent runs but executes after it, so on gaining
                // focus the view flag changes only after showContent has already run.
                new Handler().postDelayed(new DeferredAction(mainFragment, hasFocus, 1), 50L);
                if (hasFocus) {
                    mainFragment.showContent();
                    return;
                }
                return;
            case 1:
                MainFragment mainFragment2 = this.fragment;
                int i2 = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment2, "this$0");
                new Handler().postDelayed(new DeferredAction(mainFragment2, hasFocus, 2), 50L);
                if (hasFocus) {
                    mainFragment2.showContent();
                    return;
                }
                return;
            default:
                MainFragment mainFragment3 = this.fragment;
                int i3 = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment3, "this$0");
                new Handler().postDelayed(new RunnableDispatcher(mainFragment3), 50L);
                if (hasFocus) {
                    mainFragment3.showContent();
                    return;
                }
                return;
        }
    }
}

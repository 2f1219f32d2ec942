/*
 * Runnable that carries a target, a boolean and a kind code, and on run hands the boolean to one
 * view of a MainFragment or to an audio event dispatcher. The MainFragment constructor takes kind
 * from the caller. FocusChangeListener posts it with kind 1 or 2 after a 50 ms delay, so the focus
 * flag reaches the profile or settings view after the focus event has returned. The dispatcher
 * constructor fixes kind to 3, which falls into the default branch.
 */
package app.splash;

/**
 * kind 0, 1 and 2 pass flag to the search, profile or settings view of a MainFragment. Any other
 * kind treats target as an audio renderer EventDispatcher.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    /**
     * Only kinds 0 to 2 work with this constructor, because any other kind makes run cast target
     * to EventDispatcher.
     */
    public DeferredAction(MainFragment target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    public DeferredAction(com.google.android.exoplayer2.audio.AudioRendererEventListener.EventDispatcher target, boolean flag) {
        this.kind = 3;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // kind is final, so a given instance always takes the same branch each time it runs.
        switch (this.kind) {
            case 0:
                MainFragment mainFragment = (MainFragment) this.target;
                boolean z = this.flag;
                int i = MainFragment.defaultIndex;
                // Throws if target is null, before any view is touched.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment, "this$0");
                mainFragment.getSearchView().setChangedFocus(z);
                return;
            case 1:
                MainFragment mainFragment2 = (MainFragment) this.target;
                boolean z2 = this.flag;
                int i2 = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment2, "this$0");
                mainFragment2.getProfileView().setChangedFocus(z2);
                return;
            case 2:
                MainFragment mainFragment3 = (MainFragment) this.target;
                boolean z3 = this.flag;
                int i3 = MainFragment.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainFragment3, "this$0");
                mainFragment3.getSettingsView().setChangedFocus(z3);
                return;
            default:
                com.google.android.exoplayer2.audio.AudioRendererEventListener.EventDispatcher source = (com.google.android.exoplayer2.audio.AudioRendererEventListener.EventDispatcher) this.target;
                boolean z4 = this.flag;
                // Forwards flag to the source's listener (skip-silence change).
                source.skipSilenceEnabledChanged(z4);
                return;
        }
    }
}

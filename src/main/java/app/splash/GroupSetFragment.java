/*
 * A dialog fragment that inflates the group-settings layout, binds a RecyclerView and three
 * buttons, and gives an adapter built with this fragment to the list. Select-all and submit share
 * GroupFilterClickListener with modes 0 and 1, and unselect-all uses DispatchClickListener; each
 * listener receives this fragment. The listener field is set only through the second constructor
 * and stays null after the no-argument one.
 */
package app.splash;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.trezorx.R;

import kotlin.jvm.internal.Intrinsics;
import app.channels2.GroupAdapter;

public final class GroupSetFragment extends androidx.fragment.app.DialogFragment {
    /**
     * The view fields are assigned in onCreateView and are null until it has run.
     */
    public Button selectAllButton;

    public DialogInterface.OnClickListener listener = null;
    public Button unselectAllButton;
    public Button submitButton;
    public RecyclerView recyclerView;

    @Override // androidx.fragment.app.DialogFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.ch_group_set_fragment, container);
        View findViewById = view.findViewById(R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById<RecyclerView>(R.id.recyclerView)");
        this.recyclerView = (RecyclerView) findViewById;
        View findViewById2 = view.findViewById(R.id.selAllBtn);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<Button>(R.id.selAllBtn)");
        this.selectAllButton = (Button) findViewById2;
        View findViewById3 = view.findViewById(R.id.unSelAllBtn);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById<Button>(R.id.unSelAllBtn)");
        this.unselectAllButton = (Button) findViewById3;
        View findViewById4 = view.findViewById(R.id.submitBtn);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById<Button>(R.id.submitBtn)");
        this.submitButton = (Button) findViewById4;
        // Each button is checked before use; if one were null, a Kotlin
        // UninitializedPropertyAccessException naming the field would be thrown, so the view is
        // returned only when all three are wired.
        Button button = this.selectAllButton;
        if (button != null) {
            button.setOnClickListener(new GroupFilterClickListener(this, 0));
            Button button2 = this.unselectAllButton;
            if (button2 != null) {
                button2.setOnClickListener(new DispatchClickListener(this));
                Button button3 = this.submitButton;
                if (button3 != null) {
                    button3.setOnClickListener(new GroupFilterClickListener(this, 1));
                    RecyclerView recyclerView = getRecyclerView();
                    // The adapter gets the context and this fragment, so the fragment must be
                    // attached, because requireContext throws otherwise.
                    recyclerView.setAdapter(new GroupAdapter(requireContext(), this));
                    requireContext();
                    // A LinearLayoutManager in the given orientation, not reversed.
                    recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), 1, false));
                    return view;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mSubmitBtn");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mUnselAllBtn");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mSelAllBtn");
        throw null;
    }

    /**
     * The Android framework needs a public no-argument constructor to re-create the fragment;
     * after that the listener stays null.
     */
    public GroupSetFragment() {
    }

    public GroupSetFragment(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Throws if called before onCreateView has assigned the list.
     */
    public final RecyclerView getRecyclerView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            return recyclerView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        throw null;
    }
}

/*
 * Click listener for the odd digit keys and the cancel button of PinCodeDialogFragment, the
 * counterpart of PinDigitListener. Keys 0, 1, 3 and 4 append 7, 9, 1 and 3, key 2 cancels, and any
 * other key appends 5. Every digit goes straight to checkPin, which checks at four digits and
 * redraws the dots.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public final class PinKeyListener implements View.OnClickListener {
    /**
     * Set by the fragment's onViewCreated. The same number means different things here and in
     * PinDigitListener: key 0 appends 7 here but deletes there.
     */
    public final int key;
    public final PinCodeDialogFragment pinDialog;

    public PinKeyListener(PinCodeDialogFragment pinCodeDialogFragment, int i) {
        this.key = i;
        this.pinDialog = pinCodeDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (key) {
            case 0:
                PinCodeDialogFragment pinCodeDialogFragment = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment, "this$0");
                // Example: with "12" entered this makes "127", and checkPin then only redraws
                // three dots because the entry is not yet four long.
                pinCodeDialogFragment.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment.enteredPin, "7");
                pinCodeDialogFragment.checkPin();
                return;
            case 1:
                PinCodeDialogFragment pinCodeDialogFragment2 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment2, "this$0");
                pinCodeDialogFragment2.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment2.enteredPin, "9");
                pinCodeDialogFragment2.checkPin();
                return;
            case 2:
                DialogFragment dialogFragment = pinDialog;
                Intrinsics.checkNotNullParameter(dialogFragment, "this$0");
                // Cancel dismisses without clearing the PIN. The onDestroy override then reports false
                // unless the digits typed so far equal the stored PIN.
                dialogFragment.dismiss();
                return;
            case 3:
                PinCodeDialogFragment pinCodeDialogFragment3 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment3, "this$0");
                pinCodeDialogFragment3.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment3.enteredPin, "1");
                pinCodeDialogFragment3.checkPin();
                return;
            case 4:
                PinCodeDialogFragment pinCodeDialogFragment4 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment4, "this$0");
                pinCodeDialogFragment4.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment4.enteredPin, "3");
                pinCodeDialogFragment4.checkPin();
                return;
            // Key 5 is the only value the fragment uses here, for btn5.
            default:
                PinCodeDialogFragment pinCodeDialogFragment5 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment5, "this$0");
                pinCodeDialogFragment5.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment5.enteredPin, "5");
                pinCodeDialogFragment5.checkPin();
                return;
        }
    }
}

package app.dialog;

import android.view.View;

import androidx.fragment.app.k_2;

/**
 * The other half of the keypad. Key 0 adds "7", 1 adds "9", 2 cancels, 3 adds "1", 4 adds "3", and
 * any other value adds "5".
 */
public final class PinKeyListener implements View.OnClickListener {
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
                fb.c_2.g(pinCodeDialogFragment, "this$0");
                pinCodeDialogFragment.enteredPin = fb.c_2.l(pinCodeDialogFragment.enteredPin, "7");
                pinCodeDialogFragment.checkPin();
                return;
            case 1:
                PinCodeDialogFragment pinCodeDialogFragment2 = pinDialog;
                fb.c_2.g(pinCodeDialogFragment2, "this$0");
                pinCodeDialogFragment2.enteredPin = fb.c_2.l(pinCodeDialogFragment2.enteredPin, "9");
                pinCodeDialogFragment2.checkPin();
                return;
            case 2:
                k_2 dialogFragment = pinDialog;
                fb.c_2.g(dialogFragment, "this$0");
                // Cancel dismisses without clearing the PIN. The Z override then reports false
                // unless the digits typed so far equal the stored PIN.
                dialogFragment.t0(false, false);
                return;
            case 3:
                PinCodeDialogFragment pinCodeDialogFragment3 = pinDialog;
                fb.c_2.g(pinCodeDialogFragment3, "this$0");
                pinCodeDialogFragment3.enteredPin = fb.c_2.l(pinCodeDialogFragment3.enteredPin, "1");
                pinCodeDialogFragment3.checkPin();
                return;
            case 4:
                PinCodeDialogFragment pinCodeDialogFragment4 = pinDialog;
                fb.c_2.g(pinCodeDialogFragment4, "this$0");
                pinCodeDialogFragment4.enteredPin = fb.c_2.l(pinCodeDialogFragment4.enteredPin, "3");
                pinCodeDialogFragment4.checkPin();
                return;
            default:
                PinCodeDialogFragment pinCodeDialogFragment5 = pinDialog;
                fb.c_2.g(pinCodeDialogFragment5, "this$0");
                pinCodeDialogFragment5.enteredPin = fb.c_2.l(pinCodeDialogFragment5.enteredPin, "5");
                pinCodeDialogFragment5.checkPin();
                return;
        }
    }
}

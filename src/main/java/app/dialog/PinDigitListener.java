/*
 * Click listener for the delete buttons and the even digit keys of PinCodeDialogFragment. It edits
 * the dialog's enteredPin directly, then either redraws the four PIN dots itself or hands over to
 * checkPin. It shares enteredPin, pinDots and checkPin with PinKeyListener, which covers the odd
 * digits and cancel.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;
import android.widget.ImageView;

/**
 * Shared click handler for half of the PIN keypad, where key selects the action. Keys 0 and 2
 * delete, 1 adds "8", 3 adds "0", 4 adds "2", 5 adds "4", and any other value adds "6". Which
 * button gets which key is set in PinCodeDialogFragment.onViewCreated.
 */
public final class PinDigitListener implements View.OnClickListener {
    /**
     * Chosen by the fragment when wiring buttons, so one class serves several buttons with
     * different keys.
     */
    public final int key;
    public final PinCodeDialogFragment pinDialog;

    public PinDigitListener(PinCodeDialogFragment pinCodeDialogFragment, int i) {
        this.key = i;
        this.pinDialog = pinCodeDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (key) {
            case 0:
                PinCodeDialogFragment pinCodeDialogFragment = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment, "this$0");
                // Example: "123" becomes "12". An empty entry has no match and stays empty.
                String str0 = pinCodeDialogFragment.enteredPin;
                // remove the last entered digit
                pinCodeDialogFragment.enteredPin = new kotlin.text.Regex(".$").replace(str0, "");
                // Deletion skips checkPin, since a shorter entry never reaches four digits, so the
                // dots are redrawn here instead. pinDots must already be filled by onViewCreated.
                for (int i = 0; i < 4; i++) {
                    if (i < pinCodeDialogFragment.enteredPin.length()) {
                        ImageView[] imageViewArr = pinCodeDialogFragment.pinDots;
                        Intrinsics.checkNotNull(imageViewArr);
                        imageViewArr[i].setVisibility(View.VISIBLE);
                    } else {
                        ImageView[] imageViewArr2 = pinCodeDialogFragment.pinDots;
                        Intrinsics.checkNotNull(imageViewArr2);
                        imageViewArr2[i].setVisibility(View.INVISIBLE);
                    }
                }
                return;
            case 1:
                PinCodeDialogFragment pinCodeDialogFragment2 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment2, "this$0");
                // Appending and then calling checkPin means the fourth digit triggers the check at
                // once; checkPin also redraws the dots.
                pinCodeDialogFragment2.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment2.enteredPin, "8");
                pinCodeDialogFragment2.checkPin();
                return;
            // Same deletion as key 0. delBtn uses this key, while dialog_button_delete uses key 0.
            case 2:
                PinCodeDialogFragment pinCodeDialogFragment3 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment3, "this$0");
                String str = pinCodeDialogFragment3.enteredPin;
                // remove the last entered digit
                pinCodeDialogFragment3.enteredPin = new kotlin.text.Regex(".$").replace(str, "");
                for (int i = 0; i < 4; i++) {
                    if (i < pinCodeDialogFragment3.enteredPin.length()) {
                        ImageView[] imageViewArr = pinCodeDialogFragment3.pinDots;
                        Intrinsics.checkNotNull(imageViewArr);
                        imageViewArr[i].setVisibility(View.VISIBLE);
                    } else {
                        ImageView[] imageViewArr2 = pinCodeDialogFragment3.pinDots;
                        Intrinsics.checkNotNull(imageViewArr2);
                        imageViewArr2[i].setVisibility(View.INVISIBLE);
                    }
                }
                return;
            case 3:
                PinCodeDialogFragment pinCodeDialogFragment4 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment4, "this$0");
                pinCodeDialogFragment4.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment4.enteredPin, "0");
                pinCodeDialogFragment4.checkPin();
                return;
            case 4:
                PinCodeDialogFragment pinCodeDialogFragment5 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment5, "this$0");
                pinCodeDialogFragment5.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment5.enteredPin, "2");
                pinCodeDialogFragment5.checkPin();
                return;
            case 5:
                PinCodeDialogFragment pinCodeDialogFragment6 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment6, "this$0");
                pinCodeDialogFragment6.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment6.enteredPin, "4");
                pinCodeDialogFragment6.checkPin();
                return;
            // Any key above 5 lands here; the fragment uses 6 for btn6.
            default:
                PinCodeDialogFragment pinCodeDialogFragment8 = pinDialog;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment8, "this$0");
                pinCodeDialogFragment8.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment8.enteredPin, "6");
                pinCodeDialogFragment8.checkPin();
                return;
        }
    }
}

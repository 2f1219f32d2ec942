/*
 * Parental-control PIN dialog. A four-digit keypad feeds enteredPin, through PinDigitListener and
 * PinKeyListener clicks or hardware digit keys via onKey, and checkPin runs after each digit. In
 * check mode, a match with the stored PIN reports true, sets pinVerified and dismisses. In change
 * mode, three steps read the old PIN, the new PIN and a repeat, then save it. onDestroy reports
 * false whenever the dialog closes without enteredPin matching the stored PIN, and the nested
 * PinCodeGate decides from preferences and content flags whether the dialog is needed.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;

import app.channels.ContentsManager;

import handlers.PlaybackStarter;

import org.json.JSONObject;

public final class PinCodeDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
    /**
     * Static entry points. Each one either shows a new dialog carrying the callback or answers
     * true at once.
     */
    public static final class PinCodeGate {
        /**
         * Content that is neither locked by ContentsManager nor flagged adult plays straight away.
         * A missing or non-boolean isAdult makes getBoolean throw, which is caught and treated as
         * not adult. Locked or adult content asks for the PIN only when isPinRequired says so. On
         * the paths that skip the dialog the callback is cast to PlaybackStarter, so it must be
         * one.
         */
        public static final void requestForContents(FragmentManager fragmentManager, PinResultCallback pinResultCallback, JSONObject contents) {
            Intrinsics.checkNotNullParameter(contents, "contents");
            if (!ContentsManager.getInstance().isLocked(contents)) {
                boolean isAdult = false;
                try {
                    isAdult = contents.getBoolean("isAdult");
                } catch (Exception unused) {
                }
                if (!isAdult) {
                    ((PlaybackStarter) pinResultCallback).onResult(true);
                    return;
                }
            }
            if (PinCodeGate.isPinRequired()) {
                PinCodeDialogFragment pinCodeDialogFragment = new PinCodeDialogFragment();
                pinCodeDialogFragment.callback = pinResultCallback;
                pinCodeDialogFragment.show(fragmentManager, null);
                return;
            }
            ((PlaybackStarter) pinResultCallback).onResult(true);
        }

        /**
         * An unset preference counts as everyone, which always asks; none never asks.
         */
        public static final boolean isPinRequired() {
            String string = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext())
                    .getString("prefs_parental_control_check_pin", "everyone");
            if ("everyone".equals(string)) {
                return true;
            }
            if ("none".equals(string)) {
                return false;
            }
            // otherwise ask only until the PIN was entered once
            return !PinCodeDialogFragment.pinVerified;
        }

        /**
         * Setting z shows the dialog even when isPinRequired is false, for instance after
         * pinVerified was already set.
         */
        public static final void request(FragmentManager fragmentManager, PinResultCallback pinResultCallback, boolean z) {
            if (z || PinCodeGate.isPinRequired()) {
                PinCodeDialogFragment pinCodeDialogFragment = new PinCodeDialogFragment();
                pinCodeDialogFragment.callback = pinResultCallback;
                pinCodeDialogFragment.show(fragmentManager, null);
                return;
            }
            pinResultCallback.onResult(true);
        }
    }

    /**
     * Gets true after a correct entry or a saved PIN change, and false from onDestroy when the
     * dialog closes any other way. A success is not followed by a false, because onDestroy then
     * sees a matching PIN.
     */
    public interface PinResultCallback {
        void onResult(boolean z);
    }

    /**
     * Static, so one correct entry in check mode counts for every later isPinRequired call while
     * the class stays loaded. Change mode never sets it.
     */
    public static boolean pinVerified;
    public TextView titleLabel;
    public PinResultCallback callback;
    public int themeRes = R.style.TransparentDialogAnim;
    public String title = "";
    public String description = "";
    public Drawable icon;
    public boolean allowHtml = true;
    /**
     * Must be set before the view is created. onViewCreated then shows the old-PIN prompt and
     * ignores title, description and icon.
     */
    public boolean changingPin;
    /**
     * The digits typed so far. checkPin acts once it reaches four, and onDestroy compares it with
     * the stored PIN.
     */
    public String enteredPin = "";
    public ImageView[] pinDots;
    public TextView errorLabel;
    /**
     * In change mode, holds the first new PIN typed until the repeat matches it.
     */
    public String newPin = "";
    /**
     * Change-mode step, 0 to 2, advanced only by checkPin.
     */
    public int pinStep;

    /**
     * Acts only at exactly 4 digits, then redraws the dots. onViewCreated must have run first, because
     * titleLabel, errorLabel and pinDots are set there and a null label throws. The stored PIN
     * defaults to "0000" when unset.
     */
    public final void checkPin() {
        if (this.enteredPin.length() == 4) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext());
            String string = preferences.getString("prefs_parental_control_pincode", "0000");
            if (this.changingPin) {
                // steps: 0 = old PIN, 1 = new PIN, 2 = new PIN again
                int step = this.pinStep;
                // Example with a stored 1234: typing 1234 at step 0 moves to step 1. Typing 9999
                // instead falls through to the error branch below, which clears the entry and
                // stays at step 0.
                if (step == 0 && this.enteredPin.equals(string)) {
                    this.enteredPin = "";
                    TextView textView = this.titleLabel;
                    if (textView != null) {
                        textView.setText(this.requireContext().getString(R.string.new_pin));
                        TextView textView2 = this.errorLabel;
                        if (textView2 != null) {
                            textView2.setVisibility(View.INVISIBLE);
                            this.pinStep = this.pinStep + 1;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("errMsgLbl");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("titleLbl");
                        throw null;
                    }
                } else if (this.pinStep != 1) {
                    if (this.pinStep == 2 && this.enteredPin.equals(this.newPin)) {
                        this.newPin = this.enteredPin;
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("prefs_parental_control_pincode", this.newPin);
                        // commit writes synchronously, so the new PIN is stored before onDestroy
                        // reads it back.
                        edit.commit();
                        if (this.callback != null) {
                            PinResultCallback pinResultCallback = this.callback;
                            Intrinsics.checkNotNull(pinResultCallback);
                            pinResultCallback.onResult(true);
                        }
                        // enteredPin still holds the new PIN here, so the onDestroy override matches the
                        // just-saved value and sends no false.
                        dismiss();
                    } else {
                        // A wrong old PIN or a mismatched repeat clears the entry. At step 2
                        // newPin is kept, so only the repeat has to be typed again.
                        this.enteredPin = "";
                        TextView textView4 = this.errorLabel;
                        if (textView4 != null) {
                            textView4.setVisibility(View.VISIBLE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("errMsgLbl");
                            throw null;
                        }
                    }
                } else {
                    // Step 1 accepts any four digits as the new PIN.
                    this.newPin = this.enteredPin;
                    this.enteredPin = "";
                    TextView textView5 = this.titleLabel;
                    if (textView5 != null) {
                        textView5.setText(this.requireContext().getString(R.string.reenter_pin));
                        this.pinStep = this.pinStep + 1;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("titleLbl");
                        throw null;
                    }
                }
            } else if (!this.enteredPin.equals(string)) {
                this.enteredPin = "";
                TextView textView6 = this.errorLabel;
                if (textView6 != null) {
                    textView6.setVisibility(View.VISIBLE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("errMsgLbl");
                    throw null;
                }
            } else {
                // Success leaves enteredPin equal to the stored PIN so the onDestroy override does not
                // also send false. The callback runs before dismissal.
                if (this.callback != null) {
                    PinResultCallback pinResultCallback2 = this.callback;
                    Intrinsics.checkNotNull(pinResultCallback2);
                    pinResultCallback2.onResult(true);
                }
                // Set after the callback runs, so a callback that calls isPinRequired still sees
                // the earlier value.
                pinVerified = true;
                dismiss();
            }
        }
        // show one dot per entered digit
        for (int i = 0; i < 4; i++) {
            if (i < this.enteredPin.length()) {
                ImageView[] imageViewArr = this.pinDots;
                Intrinsics.checkNotNull(imageViewArr);
                imageViewArr[i].setVisibility(View.VISIBLE);
            } else {
                ImageView[] imageViewArr2 = this.pinDots;
                Intrinsics.checkNotNull(imageViewArr2);
                imageViewArr2[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // checkNotNull requires the dialog to exist before the view is inflated. The key listener
        // set here routes hardware keys to onKey.
        Dialog dialog = getDialog();
        Intrinsics.checkNotNull(dialog);
        dialog.setOnKeyListener(this);
        return layoutInflater.inflate(R.layout.pincode_dialog_fragment, viewGroup);
    }

    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        Dialog dialog = getDialog();
        Intrinsics.checkNotNull(dialog);
        Window window = dialog.getWindow();
        Intrinsics.checkNotNull(window);
        window.setSoftInputMode(2);
        View findViewById = view.findViewById(R.id.dialog_container);
        // The theme is built on the application instance rather than the fragment's context, with
        // themeRes applied over it.
        Resources.Theme theme = new androidx.appcompat.view.ContextThemeWrapper(SboxApplication.instance, this.themeRes).getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "ContextThemeWrapper(Sbox…instance, styleRes).theme");
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(16842801, typedValue, true);
        findViewById.setBackgroundColor(typedValue.data);
        View findViewById2 = view.findViewById(R.id.dialog_title);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<TextView>(R.id.dialog_title)");
        // titleLabel, pinDots and errorLabel are kept for checkPin and must be found, so a layout
        // missing any of them fails here. The description and icon views may be absent.
        this.titleLabel = (TextView) findViewById2;
        TextView textView = (TextView) view.findViewById(R.id.dialog_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_icon);
        ImageView[] imageViewArr = new ImageView[4];
        View findViewById3 = view.findViewById(R.id.inputImg1);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById<ImageView>(R.id.inputImg1)");
        imageViewArr[0] = (ImageView) findViewById3;
        View findViewById4 = view.findViewById(R.id.inputImg2);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById<ImageView>(R.id.inputImg2)");
        imageViewArr[1] = (ImageView) findViewById4;
        View findViewById5 = view.findViewById(R.id.inputImg3);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById<ImageView>(R.id.inputImg3)");
        imageViewArr[2] = (ImageView) findViewById5;
        View findViewById6 = view.findViewById(R.id.inputImg4);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById<ImageView>(R.id.inputImg4)");
        imageViewArr[3] = (ImageView) findViewById6;
        this.pinDots = imageViewArr;
        View findViewById7 = view.findViewById(R.id.dialog_err_pn);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById<TextView>(R.id.dialog_err_pn)");
        TextView textView2 = (TextView) findViewById7;
        this.errorLabel = textView2;
        // The error text starts hidden and is shown only after a wrong entry.
        textView2.setVisibility(View.INVISIBLE);
        TextView textView3 = (TextView) view.findViewById(R.id.dialog_button_delete);
        textView3.requestFocus();
        // Each btnN ends up appending digit N. Even digits go through PinDigitListener and odd
        // ones through PinKeyListener, with the key number choosing the digit; for example, btn7
        // uses PinKeyListener key 0, which appends 7. Both delete buttons remove the last digit,
        // and cancel dismisses.
        textView3.setOnClickListener(new PinDigitListener(this, 0));
        ((TextView) view.findViewById(R.id.delBtn)).setOnClickListener(new PinDigitListener(this, 2));
        ((TextView) view.findViewById(R.id.dialog_button_cancel)).setOnClickListener(new PinKeyListener(this, 2));
        ((TextView) view.findViewById(R.id.btn0)).setOnClickListener(new PinDigitListener(this, 3));
        ((TextView) view.findViewById(R.id.btn1)).setOnClickListener(new PinKeyListener(this, 3));
        ((TextView) view.findViewById(R.id.btn2)).setOnClickListener(new PinDigitListener(this, 4));
        ((TextView) view.findViewById(R.id.btn3)).setOnClickListener(new PinKeyListener(this, 4));
        ((TextView) view.findViewById(R.id.btn4)).setOnClickListener(new PinDigitListener(this, 5));
        ((TextView) view.findViewById(R.id.btn5)).setOnClickListener(new PinKeyListener(this, 5));
        ((TextView) view.findViewById(R.id.btn6)).setOnClickListener(new PinDigitListener(this, 6));
        ((TextView) view.findViewById(R.id.btn7)).setOnClickListener(new PinKeyListener(this, 0));
        ((TextView) view.findViewById(R.id.btn8)).setOnClickListener(new PinDigitListener(this, 1));
        ((TextView) view.findViewById(R.id.btn9)).setOnClickListener(new PinKeyListener(this, 1));
        // Change mode always restarts at step 0 with the old-PIN prompt.
        if (this.changingPin) {
            this.pinStep = 0;
            TextView textView4 = this.titleLabel;
            if (textView4 != null) {
                textView4.setText(this.requireContext().getString(R.string.old_pin));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("titleLbl");
                throw null;
            }
        } else {
            String str = this.title;
            // An empty title or description leaves the layout's own text in place rather than
            // clearing it.
            if (str != null && !str.isEmpty()) {
                TextView textView5 = this.titleLabel;
                if (textView5 != null) {
                    textView5.setText(formatHtml(this.title));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("titleLbl");
                    throw null;
                }
            }
            String str2 = this.description;
            if (str2 != null && !str2.isEmpty() && textView != null) {
                textView.setText(formatHtml(this.description));
            }
            Drawable drawable = this.icon;
            if (drawable != null && imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Whenever enteredPin differs from the stored PIN, as after a cancel, a partial entry or a
     * wrong attempt, the callback gets false before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        String string = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext())
                .getString("prefs_parental_control_pincode", "0000");
        if (!this.enteredPin.equals(string)) {
            PinResultCallback pinResultCallback = this.callback;
            if (pinResultCallback != null) {
                Intrinsics.checkNotNull(pinResultCallback);
                pinResultCallback.onResult(false);
            }
        }
        // onDestroy runs for any destruction, not only a dismiss, so the same false is sent in
        // those cases too.
        super.onDestroy();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        Intrinsics.checkNotNull(keyEvent);
        // digit keys KEYCODE_0..KEYCODE_9
        if (keyEvent.getAction() != 0 || i < 7 || i > 16) {
            return false;
        }
        // Example: keycode 12 gives 12 - 7 = 5, so "5" is appended before checkPin runs.
        this.enteredPin = Intrinsics.stringPlus(this.enteredPin, Integer.valueOf(i - 7));
        checkPin();
        return true;
    }

    @Override
    public int getTheme() {
        return this.themeRes;
    }

    /**
     * Same HTML handling as MessageDialogFragment.toSpanned, switched by allowHtml instead of
     * useHtml.
     */
    public final Spanned formatHtml(String str) {
        if (this.allowHtml) {
            if (Build.VERSION.SDK_INT >= 24) {
                Spanned fromHtml = Html.fromHtml(str, 63);
                Intrinsics.checkNotNullExpressionValue(fromHtml, "{\n            if (androi…)\n            }\n        }");
                return fromHtml;
            } else {
                Spanned a = androidx.core.text.HtmlCompat.fromHtml(str, 0);
                Intrinsics.checkNotNullExpressionValue(a, "{\n            if (androi…)\n            }\n        }");
                return a;
            }
        } else {
            return new SpannableString(str);
        }
    }

    /**
     * callback and changingPin must be set before this call, because they are read once the view
     * exists.
     */
    public final void showIn(FragmentManager fragmentManager) {
        show(fragmentManager, null);

    }
}

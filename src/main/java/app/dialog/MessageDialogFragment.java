/*
 * Message dialog for a TV layout with a title, an optional description and icon, and up to as many
 * text buttons as the layout's button container holds. A caller builds it with one of two
 * constructors, fills the button list with addButton and calls showDialog. onViewCreated then
 * binds the fields into the inflated view and wires each button to a DialogButtonListener. Title,
 * description, icon and buttons are read only when the view is created, so changes made after that
 * are not shown.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import app.sbox.leanback.trezorx.R;

import java.util.ArrayList;

import app.splash.ClickDispatcher;

public final class MessageDialogFragment extends DialogFragment {
    public static final int NO_STYLE = 0;
    public Context context;
    public Drawable icon;
    /**
     * Immutable pair of label and click listener; the listener may be null.
     */
    public static final class DialogButton {
        public final String text;
        public final DialogInterface.OnClickListener listener;

        public DialogButton(String str, DialogInterface.OnClickListener onClickListener) {
            this.text = str;
            this.listener = onClickListener;
        }
    }

    /**
     * Used twice: getTheme hands it to DialogFragment for the dialog window, and onViewCreated
     * reads an attribute from it for the container background.
     */
    public int themeRes = R.style.TransparentDialogAnim;
    public String title = "";
    public String description = "";
    /**
     * Kept in insertion order; entry x binds to child x of the button container.
     */
    public final ArrayList<DialogButton> buttons = new ArrayList<>();
    public boolean dismissOnClick = true;
    public boolean useHtml = true;

    /**
     * Resource ids. A null id leaves the title or description empty and the icon null. context
     * must be non-null whenever any id is passed, because the first lookup dereferences it
     * directly and the later ones assert it.
     */
    public MessageDialogFragment(Context context, Integer num, Integer num2, Integer num3) {
        this.context = context;
        if (num != null) {
            String string = context.getString(num.intValue());
            Intrinsics.checkNotNullExpressionValue(string, "mContext!!.getString(titleRes)");
            this.title = string;
        } else {
            this.title = "";
        }
        if (num2 != null) {
            Context context2 = this.context;
            Intrinsics.checkNotNull(context2);
            String string2 = context2.getString(num2.intValue());
            Intrinsics.checkNotNullExpressionValue(string2, "mContext!!.getString(descRes)");
            this.description = string2;
        } else {
            this.description = "";
        }
        if (num3 != null) {
            Context context3 = this.context;
            Intrinsics.checkNotNull(context3);
            this.icon = androidx.core.content.ContextCompat.getDrawable(context3, num3.intValue());
        }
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
        Context context2 = this.context;
        Intrinsics.checkNotNull(context2);
        Resources.Theme theme = new androidx.appcompat.view.ContextThemeWrapper(context2, this.themeRes).getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "ContextThemeWrapper(mContext!!, styleRes).theme");
        TypedValue typedValue = new TypedValue();
        // References are followed while resolving, so typedValue.data can be used directly as the
        // background colour.
        theme.resolveAttribute(16842801, typedValue, true);
        findViewById.setBackgroundColor(typedValue.data);
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        TextView textView2 = (TextView) view.findViewById(R.id.dialog_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_icon);
        // This view gets initial focus and a ClickDispatcher bound to this fragment; both steps
        // are skipped if the layout lacks it.
        TextView textView3 = (TextView) view.findViewById(R.id.dialog_button_first);
        if (textView3 != null) {
            textView3.requestFocus();
        }
        if (textView3 != null) {
            textView3.setOnClickListener(new ClickDispatcher(this));
        }
        if (textView != null) {
            // The title view is never hidden, even when the title is empty.
            textView.setText(toSpanned(this.title));
        }
        if (textView2 != null) {
            textView2.setText(toSpanned(this.description));
        }
        if (imageView != null) {
            imageView.setImageDrawable(this.icon);
        }
        if (textView2 != null) {
            // An empty description hides its view with GONE so it takes no space, and a null icon
            // does the same for the image.
            textView2.setVisibility(this.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (imageView != null) {
            imageView.setVisibility(this.icon != null ? View.VISIBLE : View.GONE);
        }
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.dialog_button_container);
        if (viewGroup != null) {
            // only as many buttons as the layout has button views
            int count = this.buttons.size();
            int childCount = viewGroup.getChildCount();
            if (count > childCount) {
                count = childCount;
            }
            // Example: with three buttons added and a container of two children, only the first
            // two are bound and the third is ignored. Children past the count keep the visibility
            // set in the layout. Each bound child is cast to TextView.
            for (int x = 0; x < count; x++) {
                Object obj = this.buttons.get(x);
                Intrinsics.checkNotNullExpressionValue(obj, "buttonList[x]");
                final DialogButton button = (DialogButton) obj;
                View u = viewGroup.getChildAt(x);
                TextView textView4 = (TextView) u;
                textView4.setText(button.text);
                textView4.setVisibility(View.VISIBLE);
                textView4.setOnClickListener(new DialogButtonListener(button, this));
            }
        }
    }

    /**
     * Must run before the view is created, since buttons added later are not shown. Like the id
     * constructor, it needs a non-null context.
     */
    public final void addButton(int textId, DialogInterface.OnClickListener listener) {
        Context context2 = this.context;
        Intrinsics.checkNotNull(context2);
        String string = context2.getString(textId);
        Intrinsics.checkNotNullExpressionValue(string, "mContext!!.getString(textId)");
        this.buttons.add(new DialogButton(string, listener));
    }

    /**
     * A null description throws at once; title and icon are stored as given, with no null check.
     */
    public MessageDialogFragment(Context context, String str, String str2, Drawable drawable) {
        Intrinsics.checkNotNullParameter(str2, "desc");

        this.context = context;
        this.title = str;
        this.description = str2;
        this.icon = drawable;
    }

    /**
     * Shows with a null tag, so the fragment cannot be looked up later by tag.
     */
    public final void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, null);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.leanback_dialog_fragment, viewGroup);
    }

    @Override
    public int getTheme() {
        return this.themeRes;
    }

    /**
     * Example: "<b>Hi</b>" becomes a bold Hi when useHtml is set, but stays literal text with its
     * tags when useHtml is cleared. API 24 and later use the framework parser, and older versions
     * go through HtmlCompat.
     */
    public final Spanned toSpanned(String str) {
        if (this.useHtml) {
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
}

/*
 * An AppCompatEditText that sets a fixed typeface, turns off keyboard suggestions, tints the left
 * icon declared in the layout, and shows a clear cross on the right while focused and non-empty; a
 * tap on the cross clears the text. init runs only from the two attribute constructors, so the
 * one-argument constructor gets none of this. The text watcher, focus listener and touch listener
 * all rewrite the same compound drawables, and idDrawable lets each rewrite keep the left icon.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

public class SSEditText extends androidx.appcompat.widget.AppCompatEditText {

    private Context context;
    /**
     * -1 means no left icon; otherwise it holds the resource id parsed from the layout attribute.
     */
    private int idDrawable = -1;

    public static final String XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final int WIDTH = 75;

    public SSEditText(Context context) {
        super(context);
    }

    public SSEditText (Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init(attrs);
    }

    public SSEditText (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setTypeface(SSFonts.getHelveticaneue(context));

        int type = getInputType();

        // For non-password types, the no-suggestions flag is added to the input type.
        // Fields with sentence capitalisation then get the text class and that flag back.
        if (type != InputType.TYPE_CLASS_NUMBER) {
            // The exact plain number type is the only one skipped, so a number type with flags
            // such as signed enters this branch. A plain text field becomes TYPE_CLASS_TEXT with
            // NO_SUGGESTIONS added, while a text password keeps its type.
            if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) <= 0) {
                setInputType(type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // This tests the original type and replaces it outright, so any variation the field
            // had, for example an email address, is lost when cap sentences is set.
            if ((type & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) > 0) {
                setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            }
        }

        // Values are read raw from the layout. A resource reference reads as "@" followed by the
        // numeric id, so removing "@" leaves the id. The icon is used only when both drawableLeft
        // and drawableStart are present.
        String idDrawableLeft = attrs.getAttributeValue(XML_NAMESPACE_ANDROID, "drawableLeft");
        String idDrawableStart = attrs.getAttributeValue(XML_NAMESPACE_ANDROID, "drawableStart");

        if (idDrawableLeft != null && idDrawableStart != null) {
            String idStr = idDrawableLeft.replace("@", "");
            idDrawable = Integer.parseInt(idStr);

            Drawable drawable = getResources().getDrawable(idDrawable);

            if (drawable != null) {
                drawable.setTint(getResources().getColor(R.color.ss_light_gray));

                setCompoundDrawablesWithIntrinsicBounds(idDrawable, 0 , 0 , 0);

                int widthDrawable = drawable.getMinimumWidth();

                if (WIDTH - widthDrawable > 0) {
                    setCompoundDrawablePadding(SSUtils.getValueInDP(context, 10));
                }
                else {
                    setCompoundDrawablePadding(SSUtils.getValueInDP(context, 10));
                }
            }
        }
        else {
            // With neither attribute, or only one of them, every compound drawable is cleared.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made while unfocused, such as setText from code, leave the drawables
                // alone.
                if (hasFocus()) {
                    // The left icon is kept, and the cross shows only while the text is non-empty.
                    setCompoundDrawablesWithIntrinsicBounds(idDrawable != -1 ? idDrawable : 0, 0, s.length() > 0 ? R.drawable.ic_cross : 0, 0);
                }
            }
        });

        // Show the clear cross only while focused and not empty
        setOnFocusChangeListener((v, hasFocus) -> {
            // The cross is added when focus arrives while text is present; the TextWatcher
            // above updates it as text changes.
            if (!hasFocus) {
                if (idDrawable != -1) {
                    setCompoundDrawablesWithIntrinsicBounds(idDrawable, 0 , 0 , 0);
                }
                else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            else {
                if (length() > 0) {
                    if (idDrawable != -1) {
                        setCompoundDrawablesWithIntrinsicBounds(idDrawable, 0, R.drawable.ic_cross, 0);
                    }
                    else {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cross, 0);
                    }
                }
            }
        });

        // A tap on the right drawable clears the text
        setOnTouchListener((v, event) -> {
            // Only the release is checked. Other events return false so the EditText still handles
            // focus and cursor placement.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of the compound drawables is the right one, which is where the cross is
                // placed.
                if (getCompoundDrawables() != null && getCompoundDrawables()[2] != null) {
                    // The release counts as a tap on the cross when X within the view is at least
                    // its width minus the cross width.
                    if (event.getX() >= (getWidth() - getCompoundDrawables()[2].getBounds().width())) {
                        // For a 300 px wide field with a 48 px cross, a release at x 260 clears
                        // the text and x 240 does not; Y and padding are ignored. Clearing fires
                        // afterTextChanged, which removes the cross while focused.
                        setText("");
                        // Consuming the release keeps the default handling from also acting on
                        // this tap.
                        return true;
                    }
                }
            }

            return false;
        });
    }
}

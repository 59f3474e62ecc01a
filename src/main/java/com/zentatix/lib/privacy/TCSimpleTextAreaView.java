/*
 * Builds a vertical block with an optional title, a text and one clickable link, hiding each part
 * that has no text. The public constructor passes no title; the package constructor also takes
 * one. When the customisation has content colours, they override the layout's colours for the
 * texts and the link.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.lib.privacy.models.json.privacy.Customisation;

/**
 * A text of the privacy center home screen, followed by a link (the partners link) that runs
 * linkSpan. The content colours of the customisation are applied.
 */
public class TCSimpleTextAreaView extends LinearLayout {

    public TCSimpleTextAreaView(Context context, String text, String linkText, ClickableSpan linkSpan, Customisation customisation) {
        this(context, null, text, linkText, linkSpan, customisation);
    }

    /**
     * A null or empty title hides the title view.
     */
    TCSimpleTextAreaView(Context context, String title, String text, String linkText, ClickableSpan linkSpan, Customisation customisation) {
        super(context);
        setOrientation(VERTICAL);
        // Inflating with this as root attaches the layout's views to this LinearLayout, so the
        // lookups below find them.
        inflate(context, R.layout.tc_pc_text_area, this);
        TextView titleView = findViewById(R.id.tc_text_area_title);
        TextView textView = findViewById(R.id.tc_text_area_text);
        TextView linkView = findViewById(R.id.tc_text_area_link);

        setTextOrHide(titleView, title);
        setTextOrHide(textView, text);
        if (linkText != null && !linkText.isEmpty()) {
            SpannableString link = new SpannableString(linkText);
            // The span covers the whole link text; for a text of length 8 it spans 0 to 8.
            link.setSpan(linkSpan, 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkView.setText(link);
            // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan.
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            linkView.setVisibility(GONE);
        }

        if (customisation != null && customisation.getContent() != null) {
            if (customisation.getContent().getFontcolor() != null) {
                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException otherwise, which fails the constructor.
                int fontColor = Color.parseColor(customisation.getContent().getFontcolor());
                titleView.setTextColor(fontColor);
                textView.setTextColor(fontColor);
            }
            if (customisation.getContent().getLinkcolor() != null) {
                // The font colour is not applied to the link view; only this link colour is.
                linkView.setLinkTextColor(Color.parseColor(customisation.getContent().getLinkcolor()));
            }
        }
    }

    /**
     * Null and empty text are treated alike: the view is set to GONE so it takes no space.
     */
    private static void setTextOrHide(TextView view, String text) {
        if (text != null && !text.isEmpty()) {
            view.setText(text);
        } else {
            view.setVisibility(GONE);
        }
    }
}

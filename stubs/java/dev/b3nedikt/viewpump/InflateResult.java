package dev.b3nedikt.viewpump;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for dev.b3nedikt.viewpump.InflateResult (see ViewPump): the created view, null when
 * the tag is left to the inflater (a <fragment> tag, an unknown class).
 */
public final class InflateResult {
    private final View view;
    private final Context context;
    private final AttributeSet attrs;

    InflateResult(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        this.attrs = attrs;
    }

    public View getView() {
        return view;
    }

    /**
     * The context set with ViewPump.setOverwriteContext, or else the one the view was created with.
     */
    public Context getContext() {
        return context;
    }

    public AttributeSet getAttrs() {
        return attrs;
    }
}

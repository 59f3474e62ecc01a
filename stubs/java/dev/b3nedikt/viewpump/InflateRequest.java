/*
 * Unlike the library's request, its fields are package-private with no public accessors, so only
 * this package can read them.
 */
package dev.b3nedikt.viewpump;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for dev.b3nedikt.viewpump.InflateRequest (see ViewPump): the tag to inflate.
 */
public final class InflateRequest {
    final String name;
    final Context context;
    final AttributeSet attrs;
    final View parent;

    InflateRequest(String name, Context context, AttributeSet attrs, View parent) {
        this.name = name;
        this.context = context;
        this.attrs = attrs;
        this.parent = parent;
    }
}

package dev.b3nedikt.reword;

import android.util.AttributeSet;
import android.widget.TextView;

import dev.b3nedikt.viewpump.InflateResult;
import dev.b3nedikt.viewpump.Interceptor;

/*
 * Stand-in for dev.b3nedikt.reword.RewordInterceptor (not served by any registry here): a ViewPump
 * interceptor that sets the android:text of each inflated TextView again from its string resource,
 * read through the resources of the inflation context, so that Restring overrides replace the text
 * the layout gave.
 */
public final class RewordInterceptor implements Interceptor {

    public static final RewordInterceptor INSTANCE = new RewordInterceptor();

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private RewordInterceptor() {
    }

    @Override
    public InflateResult intercept(Chain chain) {
        InflateResult result = chain.proceed(chain.request());
        AttributeSet attrs = result.getAttrs();
        if (result.getView() instanceof TextView && attrs != null) {
            int id = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "text", 0);
            if (id != 0) {
                ((TextView) result.getView()).setText(result.getContext().getResources().getText(id));
            }
        }
        return result;
    }
}

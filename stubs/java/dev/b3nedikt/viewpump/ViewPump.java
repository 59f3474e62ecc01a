package dev.b3nedikt.viewpump;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for dev.b3nedikt.viewpump.ViewPump (not served by any registry here in the form the
 * app calls: the only served version, 4.0.7, has neither builder() nor setOverwriteContext()).
 * Holds the interceptors that every view inflated through a ViewPumpContextWrapper goes through.
 */
public final class ViewPump {

    private static ViewPump instance = new ViewPump(Collections.<Interceptor>emptyList());

    /**
     * Weak, so that a context set by a fragment does not keep its activity alive.
     */
    private static WeakReference<Context> overwriteContext;

    final List<Interceptor> interceptors;

    private ViewPump(List<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public static void init(ViewPump viewPump) {
        instance = viewPump;
    }

    static ViewPump get() {
        return instance;
    }

    /**
     * The context handed to the interceptors (in the InflateResult) from now on, in place of the
     * context the view was created with, as long as its activity is not finishing.
     */
    public static void setOverwriteContext(Context context) {
        overwriteContext = new WeakReference<>(context);
    }

    static Context interceptorContext(Context viewContext) {
        Context context = overwriteContext != null ? overwriteContext.get() : null;
        return context != null && !finishing(context) ? context : viewContext;
    }

    private static boolean finishing(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).isFinishing() || ((Activity) context).isDestroyed();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public ViewPump build() {
            return new ViewPump(new ArrayList<>(interceptors));
        }
    }
}

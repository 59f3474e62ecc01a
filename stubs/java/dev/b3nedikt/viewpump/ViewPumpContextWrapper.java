package dev.b3nedikt.viewpump;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/*
 * Stand-in for dev.b3nedikt.viewpump.ViewPumpContextWrapper (the served viewpump 4.0.7 has no such
 * class). Its LayoutInflater, and every clone of it (an activity's inflater when the wrapper is its
 * base context), creates each view through a factory that runs the ViewPump interceptors. Views keep
 * the context of the wrapped context's inflater (a fragment's views: the activity's).
 */
public final class ViewPumpContextWrapper extends ContextWrapper {

    private LayoutInflater inflater;

    private ViewPumpContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new ViewPumpContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                LayoutInflater original = LayoutInflater.from(getBaseContext());
                inflater = new PumpInflater(original, original.getContext());
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    private static final class PumpInflater extends LayoutInflater {
        /**
         * Where a tag without a package is looked up, as the platform's own inflater does.
         */
        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

        PumpInflater(LayoutInflater original, Context newContext) {
            // A clone keeps the factories of the inflater it comes from, the pump one included. Any
            // other factory found there is asked first by the pump one.
            super(original, newContext);
            Factory2 factory = getFactory2();
            if (!(factory instanceof PumpFactory)) {
                super.setFactory2(new PumpFactory(factory));
            }
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new PumpInflater(this, newContext);
        }

        /**
         * A factory set later (on a clone) is asked first, and its views go through the interceptors
         * too.
         */
        @Override
        public void setFactory2(Factory2 factory) {
            super.setFactory2(new PumpFactory(factory));
        }

        private View create(String name, Context context, AttributeSet attrs) {
            if (name.indexOf('.') >= 0) {
                return create(name, null, context, attrs);
            }
            for (String prefix : PREFIXES) {
                View view = create(name, prefix, context, attrs);
                if (view != null) {
                    return view;
                }
            }
            return null;
        }

        private View create(String name, String prefix, Context context, AttributeSet attrs) {
            try {
                return createView(context, name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        private final class PumpFactory implements Factory2 {
            private final Factory2 first;

            PumpFactory(Factory2 first) {
                this.first = first;
            }

            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return new Chain(0, first, new InflateRequest(name, context, attrs, parent)).proceed().getView();
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        }

        private final class Chain implements Interceptor.Chain {
            private final int index;
            private final Factory2 first;
            private final InflateRequest request;

            Chain(int index, Factory2 first, InflateRequest request) {
                this.index = index;
                this.first = first;
                this.request = request;
            }

            InflateResult proceed() {
                return proceed(request);
            }

            @Override
            public InflateRequest request() {
                return request;
            }

            @Override
            public InflateResult proceed(InflateRequest request) {
                List<Interceptor> interceptors = ViewPump.get().interceptors;
                if (index < interceptors.size()) {
                    return interceptors.get(index).intercept(new Chain(index + 1, first, request));
                }
                View view = first != null ? first.onCreateView(request.parent, request.name, request.context, request.attrs) : null;
                if (view == null) {
                    view = create(request.name, request.context, request.attrs);
                }
                return new InflateResult(view, ViewPump.interceptorContext(request.context), request.attrs);
            }
        }
    }
}

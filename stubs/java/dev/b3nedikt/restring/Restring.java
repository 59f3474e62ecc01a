package dev.b3nedikt.restring;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for dev.b3nedikt.restring.Restring (not served by any registry here): keeps string
 * overrides per language, keyed by string resource name, and wraps a Context so that getString and
 * getText, on the context and on its getResources(), give the override of the current language
 * (Locale.getDefault()) when there is one.
 */
public final class Restring {

    /**
     * Language -> resource entry name -> text.
     */
    private static final Map<String, Map<String, CharSequence>> strings = new ConcurrentHashMap<>();

    /**
     * One overriding Resources per wrapped Resources, so that repeated wrapping stays cheap.
     */
    private static final Map<Resources, Resources> resources = Collections.synchronizedMap(new WeakHashMap<>());

    private static Context context;

    private Restring() {
    }

    public static void init(Context context) {
        Restring.context = context.getApplicationContext();
    }

    /**
     * The application context given to init.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Replaces all the overrides of language (a language code such as "fr").
     */
    public static void putStrings(String language, Map<String, CharSequence> values) {
        strings.put(language, values);
    }

    public static Context wrapContext(Context base) {
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return wrap(super.getResources());
            }
        };
    }

    private static Resources wrap(Resources base) {
        if (base instanceof RestringResources) {
            return base;
        }
        synchronized (resources) {
            Resources wrapped = resources.get(base);
            if (wrapped == null) {
                wrapped = new RestringResources(base);
                resources.put(base, wrapped);
            }
            return wrapped;
        }
    }

    private static final class RestringResources extends Resources {

        RestringResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            // Drawables are inflated through the class loader of the resources: take the wrapped one's,
            // not the system one this constructor gives.
            try {
                java.lang.reflect.Field classLoader = Resources.class.getDeclaredField("mClassLoader");
                classLoader.setAccessible(true);
                classLoader.set(this, classLoader.get(base));
            } catch (ReflectiveOperationException e) {
                // Kept as constructed.
            }
        }

        private CharSequence override(int id) {
            Map<String, CharSequence> values = strings.get(Locale.getDefault().getLanguage());
            return values != null ? values.get(getResourceEntryName(id)) : null;
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            CharSequence text = override(id);
            return text != null ? text : super.getText(id);
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            CharSequence text = override(id);
            return text != null ? text : super.getText(id, def);
        }

        @Override
        public String getString(int id) throws NotFoundException {
            return getText(id).toString();
        }
    }
}

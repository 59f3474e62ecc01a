package dev.b3nedikt.viewpump;

/*
 * Stand-in for dev.b3nedikt.viewpump.Interceptor (see ViewPump: the served artifact does not
 * match the calls of the app). Sees each inflation: proceed creates the view.
 */
public interface Interceptor {

    InflateResult intercept(Chain chain);

    interface Chain {
        InflateRequest request();

        InflateResult proceed(InflateRequest request);
    }
}

/*
 * Turns touches on a view into page changes and taps for the one fragment it was built with.
 * onTouch hands every event to a GestureDetector. Its inner listener turns a horizontal scroll
 * step larger than 15 dp into onSwipeRight or onSwipeLeft, which ask that fragment for the page
 * before or after currentPosition, and turns a confirmed single tap into a click call carrying the
 * tap coordinates. Each constructor sets exactly one fragment field and leaves the others null, so
 * the if/else chains reach only that one. Nothing here advances currentPosition, so callers keep
 * it in step through setCurrentPosition, and they set parentView before taps that need it.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.panier.SSAccompagnementFragment;
import com.ixdavan.common.fragments.carte.panier.SSProduitOffertFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.menu.SSInstanceFragment;
import com.ixdavan.common.utils.SSUtils;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final String TAG = getClass().getName();

    private Context context;
    /**
     * Null until setParentView is called. It is passed as the view argument to the produit and
     * accompagnement tap handlers.
     */
    private View parentView;

    private final GestureDetector gestureDetector;

    /**
     * Only the field matching the constructor used is non-null. The order of the if/else chains
     * below decides which fragment is checked first.
     */
    private SSActualitesFragment actualitesFragment;
    private SSActualitesTableFragment actualitesTableFragment;
    private SSProduitFragment produitFragment;
    private SSAccompagnementFragment accompagnementFragment;
    private SSProduitOffertFragment produitOffertFragment;
    private SSComeInFragment comeInFragment;
    private SSInstanceFragment instanceFragment;

    private boolean isSwipeDetected = false;
    /**
     * Page index that swipes are relative to. It is passed on without clamping, so at 0 a right
     * swipe asks for page -1.
     */
    private int currentPosition = 0;

    /**
     * Each constructor binds a fragment type and a starting page. The detector is built with the
     * inner listener so its callbacks can reach this instance's fields.
     */
    public OnSwipeTouchListener(Context ctx, SSActualitesFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        actualitesFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSActualitesTableFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        actualitesTableFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSProduitFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        produitFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSAccompagnementFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        accompagnementFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSProduitOffertFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        produitOffertFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSComeInFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        comeInFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public OnSwipeTouchListener(Context ctx, SSInstanceFragment mFragment, int currentPosition) {
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        instanceFragment = mFragment;

        this.currentPosition = currentPosition;
    }

    public View getParentView() {
        return parentView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * Swipes compute their target from this value and this class never updates it, so call this
     * whenever the shown page changes.
     */
    public void setCurrentPosition(int current) {
        currentPosition = current;
    }

    /**
     * The class is non-static so its callbacks can read the fragment fields and call the outer
     * swipe methods.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * With both values at zero, onFling accepts any horizontal fling with nonzero distance and
         * velocity.
         */
        private static final int HORIZONTAL_SWIPE_THRESHOLD = 0;
        private static final int HORIZONTAL_SWIPE_VELOCITY_THRESHOLD = 0;

        private static final int VERTICAL_SWIPE_THRESHOLD = 100;
        private static final int VERTICAL_SWIPE_VELOCITY_THRESHOLD = 100;


        /**
         * Returning true makes onTouch consume ACTION_DOWN, so the view keeps receiving the rest
         * of the gesture and scroll, fling and tap callbacks can fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * distanceX is the previous X minus the current X for this step, so a finger moving right
         * gives a negative value. If the threshold were 30, a step of -40 swipes right, +40 swipes
         * left, and -20 falls through.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (distanceX < -SSUtils.getValueInDP(context, 15)) {

                // Only the first qualifying step fires. isSwiping then blocks both directions for
                // 400 ms, so one quick drag turns one page, but a drag lasting longer can turn
                // another.
                if (!isSwiping) {
                    onSwipeRight();

                    isSwiping = true;

                    // Ignore further scroll events for a short moment after a page change
                    Handler handler = new Handler();
                    // Handler() binds to the current thread's looper, and touch callbacks run on
                    // the main thread, so the reset runs on the same thread that reads the flag.
                    handler.postDelayed(() -> {
                        isSwiping = false;
                    }, 400);
                }

                return false;

            } else if (distanceX > SSUtils.getValueInDP(context, 15)) {

                if (!isSwiping) {
                    onSwipeLeft();

                    isSwiping = true;

                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        isSwiping = false;
                    }, 400);
                }

                return false;

            }

            // Steps within the threshold get the default handling, which returns false.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Shared by both onScroll branches, so a right swipe also blocks a left one during the 400
         * ms window.
         */
        private boolean isSwiping = false;

        /**
         * Only records a horizontal fling and reports it as handled; page changes come from
         * onScroll. For example, diffX 120 and diffY 30 sets the flag and returns true, while
         * diffX 20 and diffY 50 returns false. The catch also covers a null e1, which the platform
         * can pass; it logs and returns false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {


            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > HORIZONTAL_SWIPE_THRESHOLD
                            && Math.abs(velocityX) > HORIZONTAL_SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {


                            isSwipeDetected = true;
                        } else {
                            isSwipeDetected = true;
                        }
                    }
                    result = true;
                }
            } catch (Exception exception) {
                Log.d(TAG, "onFling error : " + exception.getMessage());
            }
            return result;
        }

        /**
         * Fires only after the detector has ruled out a double tap. Coordinates are truncated to
         * int and are relative to the touched view. The actualites handler gets none, the index
         * and swipe handlers get X, and the header handlers get parentView, X and Y. It returns
         * true even when no fragment is set.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (actualitesFragment != null) {
                actualitesFragment.showDetailActualiteFragment();
            } else if (instanceFragment != null) {
                instanceFragment.clickedOnIndex((int) e.getX());
            } else if (produitFragment != null) {
                produitFragment.clickedOnHeader(parentView, (int) e.getX(), (int) e.getY());
            } else if (accompagnementFragment != null) {

                accompagnementFragment.clickedOnCrossHeader(parentView, (int) e.getX(), (int) e.getY());
            } else if (comeInFragment != null) {
                comeInFragment.clickedOnSwipe((int) e.getX());
            } else if (actualitesTableFragment != null) {

                actualitesTableFragment.clickedOnSwipe((int) e.getX());
            } else if (produitOffertFragment != null) {

                produitOffertFragment.clickedOnSwipe((int) e.getX());
            }

            return true;
        }
    }

    /**
     * Finger moved right, so the previous page is requested. The accompagnement fragment has its
     * own setter, which takes an extra true argument.
     */
    private void onSwipeRight() {

        if (actualitesFragment != null) {
            actualitesFragment.setSelectedPage(currentPosition - 1);
        } else if (instanceFragment != null) {
            instanceFragment.setSelectedPage(currentPosition - 1);
        } else if (produitFragment != null) {
            produitFragment.setSelectedPage(currentPosition - 1);
        } else if (accompagnementFragment != null) {
            accompagnementFragment.setCrossSelectedPage(currentPosition - 1, true);
        } else if (comeInFragment != null) {
            comeInFragment.setSelectedPage(currentPosition - 1);
        } else if (actualitesTableFragment != null) {
            actualitesTableFragment.setSelectedPage(currentPosition - 1);
        } else if (produitOffertFragment != null) {
            produitOffertFragment.setSelectedPage(currentPosition - 1);
        }
    }

    /**
     * Mirror of onSwipeRight: finger moved left, so the next page is requested.
     */
    private void onSwipeLeft() {

        if (actualitesFragment != null) {
            actualitesFragment.setSelectedPage(currentPosition + 1);
        } else if (instanceFragment != null) {
            instanceFragment.setSelectedPage(currentPosition + 1);
        } else if (produitFragment != null) {
            produitFragment.setSelectedPage(currentPosition + 1);
        } else if (accompagnementFragment != null) {
            accompagnementFragment.setCrossSelectedPage(currentPosition + 1, true);
        } else if (comeInFragment != null) {
            comeInFragment.setSelectedPage(currentPosition + 1);
        } else if (actualitesTableFragment != null) {
            actualitesTableFragment.setSelectedPage(currentPosition + 1);
        } else if (produitOffertFragment != null) {
            produitOffertFragment.setSelectedPage(currentPosition + 1);
        }
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {

    }

    /**
     * The detector's return value decides whether the view consumes each event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}

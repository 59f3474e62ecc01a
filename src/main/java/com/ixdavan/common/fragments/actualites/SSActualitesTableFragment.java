/*
 * Shows the news items of every flag in one ListView under a horizontal bar of flag names, and
 * keeps the two in step. reloadDatas loads the flags from SSCmsDAO and builds the bar from the
 * flag list repeated ten times. It also flattens each flag's news, in flag order, into the shared
 * actualites list that the adapter reads. Scrolling the list selects the flag of the top visible
 * item, while a tap on the bar goes through setSelectedPage, which moves the bar and scrolls the
 * list to that flag's first item. The isScrolling and isSwiping flags, cleared by delayed Handler
 * posts, stop each side from reacting to movement the other started.
 */
package com.ixdavan.common.fragments.actualites;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSActualiteAdapter;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSFlag;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSActualitesTableFragment extends SSFragmentParent {

    /**
     * Actualites flags scroll view
     */
    private HorizontalScrollView actualitesFlagsScrollView;

    /**
     * Actualites flags content layout
     */
    private LinearLayout actualitesFlagsContentLayout;

    /**
     * Actualites ListView
     */
    private ListView actualitesTableListView;

    /**
     * Actualites empty footer view
     */
    private View emptyFooterView;

    /**
     * Actualites flags
     */
    private final List<SSFlag> flags = new ArrayList<>();

    /**
     * Actualites
     */
    private final List<SSActualite> actualites = new ArrayList<>();

    /**
     * Flags layouts list
     */
    private final List<RelativeLayout> flagLayouts = new ArrayList<>();

    /**
     * Flags text views list
     */
    private final List<TextView> flagTextViews = new ArrayList<>();

    /**
     * Actualite adapter
     */
    private SSActualiteAdapter actualiteAdapter;

    /**
     * Indicates that the list is scrolling
     */
    private boolean isScrolling = false;

    /**
     * Indicates that the flags are on swipe
     */
    private boolean isSwiping = false;

    /**
     * Indicates the selectd flag position
     */
    private int flagSelectedIndex = 0;

    /**
     * On swipe touch listener
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    @Override
    protected String getNavigationBarTitle() {
        return activity.getResources().getString(R.string.actualites);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualites_table;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actualites_table, container, false);
    }

    @Override
    public void construct(Bundle savedState) {

        // construct reads every widget from getView(), so it returns without doing anything before
        // the view exists.
        if (getView() == null) {
            return;
        }

        actualitesFlagsScrollView = (HorizontalScrollView) getView().findViewById(R.id.actualitesFlagsScrollView);
        actualitesFlagsContentLayout = (LinearLayout) getView().findViewById(R.id.actualitesFlagsContentLayout);
        final View actualitesFlagsOverlayView = getView().findViewById(R.id.actualitesFlagsOverlayView);
        actualitesTableListView = (ListView) getView().findViewById(R.id.actualitesTableListView);

        // The swipe listener starts at index 0 here, and reloadDatas then moves it to the middle
        // copy of the flags through setCurrentPosition, so it must be created before reloadDatas
        // runs.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, flagSelectedIndex);

        // Touches on the flags overlay are handled by the swipe listener
        actualitesFlagsOverlayView.setOnTouchListener(onSwipeTouchListener);

        actualitesTableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // If updating the flag
                if (isSwiping) {
                    return;
                }

                // Acts only once the list settles, and only when the top row is a news item rather
                // than the footer; a non-empty actualites list also means at least one flag
                // exists, so the modulo below never divides by zero.
                if (scrollState == SCROLL_STATE_IDLE && actualitesTableListView.getFirstVisiblePosition() < actualites.size()) {

                    // Raised before selecting so onScroll ignores the list from here on; the post
                    // below clears it 400 ms later.
                    isScrolling = true;

                    // Getting top visible actualite
                    SSActualite actualite = SSActualitesTableFragment.this.actualites.get(actualitesTableListView.getFirstVisiblePosition());

                    // Initializing flag index
                    int flagIndex = 0;

                    // Matches by identity, and the break leaves only the inner loop, so the scan
                    // goes on through the remaining flags; an item found in no flag leaves the
                    // index at 0.
                    for (SSFlag currentFlag : SSActualitesTableFragment.this.flags) {

                        for (SSActualite currentActualite : currentFlag.getActualites()) {

                            if (currentActualite == actualite) {
                                flagIndex = SSActualitesTableFragment.this.flags.indexOf(currentFlag);
                                break;
                            }
                        }
                    }

                    // If the flag is different than current flag selected
                    if (flagIndex != flagSelectedIndex % SSActualitesTableFragment.this.flags.size()) {

                        int diff = flagIndex - flagSelectedIndex % SSActualitesTableFragment.this.flags.size();
                        // Forced so it goes through although isScrolling was just raised, and
                        // without scrolling the list, which is already where the user left it.
                        setSelectedPage(flagSelectedIndex + diff, false, true);
                    }

                    new Handler().postDelayed(() -> {

                        // Skips the reset once the fragment's view is gone.
                        if (getView() == null) {
                            return;
                        }

                        isScrolling = false;

                    }, 400);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // If updating the flag
                if (isSwiping || isScrolling) {
                    return;
                }

                // If no actualite
                if (firstVisibleItem >= actualites.size()) {
                    return;
                }

                // Getting top visible actualite
                SSActualite actualite = actualites.get(firstVisibleItem);

                // Initializing flag index
                int flagIndex = 0;

                for (SSFlag currentFlag : SSActualitesTableFragment.this.flags) {

                    for (SSActualite currentActualite : currentFlag.getActualites()) {

                        if (currentActualite == actualite) {
                            flagIndex = SSActualitesTableFragment.this.flags.indexOf(currentFlag);
                            break;
                        }
                    }
                }

                // If the flag is different than current flag selected
                if (flagIndex != flagSelectedIndex % SSActualitesTableFragment.this.flags.size()) {

                    // Same reduction as in the idle handler; because force is true and the list is
                    // not scrolled, the bar follows the list continuously without moving it back.
                    int diff = flagIndex - flagSelectedIndex % SSActualitesTableFragment.this.flags.size();
                    setSelectedPage(flagSelectedIndex + diff, false, true);
                }
            }
        });

        actualitesTableListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Drops taps that fall past the news items, such as on the footer.
            if (i < actualites.size()) {

                SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                actualiteDetailFragment.setCurrentActualite(actualites.get(i));
                actualiteDetailFragment.setShowFooter(true);
                activity.addFragmentToBackStack(actualiteDetailFragment, true);
            }
        });

        // The footer pads the end of the list so the first item of the last flags can still be
        // scrolled to the top.
        emptyFooterView = activity.getLayoutInflater().inflate(R.layout.view_footer_empty, actualitesTableListView, false);
        actualitesTableListView.addFooterView(emptyFooterView, null, false);

        // Posted because the list height is zero until layout; the footer then takes the list
        // height minus the value SSUtils.getValueInDP gives for 120.
        actualitesTableListView.post(() -> emptyFooterView.getLayoutParams().height = actualitesTableListView.getHeight() - SSUtils.getValueInDP(activity, 120));

        // Initializing actualites adapter
        actualiteAdapter = new SSActualiteAdapter(activity, actualites);
        actualitesTableListView.setAdapter(actualiteAdapter);

        // reloadDatas needs the adapter and the swipe listener created above.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen is resumed, the navigation bar and footer are shown again and the
        // screen view is tracked.
        activity.showNavigationBar(true);
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "actualités", "liste");
    }

    private void reloadDatas() {

        flags.clear();
        flags.addAll(SSCmsDAO.flags(activity));

        // Starts on the first flag of the sixth copy, leaving five copies of the bar on each side
        // for taps to move through; with 4 flags the bar has 40 entries and the selection starts
        // at 20, and with no flags both are 0 and nothing is added.
        flagSelectedIndex = flags.size() * 5;
        onSwipeTouchListener.setCurrentPosition(flagSelectedIndex);

        // Clears the parallel lists and the child views so a reload does not append a second bar;
        // index i in flagLayouts, flagTextViews and the bar names the same entry.
        flagLayouts.clear();
        flagTextViews.clear();
        actualitesFlagsContentLayout.removeAllViews();

        // Adding the flags, repeated ten times
        for (int i = 0; i < flags.size() * 10; i++) {

            // Getting the flag
            SSFlag flag = flags.get(i % flags.size());

            // Adding flag layout
            RelativeLayout flagLayout = new RelativeLayout(activity);
            LinearLayout.LayoutParams flagLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            flagLayout.setTag(i);
            flagLayout.setLayoutParams(flagLayoutParams);

            actualitesFlagsContentLayout.addView(flagLayout);
            flagLayouts.add(flagLayout);

            // Adding flag name
            SSHelveticaNeueMediumTextView flagTextView = new SSHelveticaNeueMediumTextView(activity);
            RelativeLayout.LayoutParams flagTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(activity, 20));
            flagTextViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            flagTextView.setLayoutParams(flagTextViewLayoutParams);
            flagTextView.setTextColor(Color.WHITE);
            flagTextView.setGravity(Gravity.CENTER);
            flagTextView.setPadding(SSUtils.getValueInDP(activity, 20), 0, SSUtils.getValueInDP(activity, 20), 0);
            flagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            // Only the entry at the exact selected position is highlighted, not every copy of the
            // same flag; updateFlagsDisplay applies the same rule later.
            flagTextView.setAlpha(i == flagSelectedIndex ? 1 : 0.2f);
            flagTextView.setAllCaps(true);
            flagTextView.setText(flag.getNom());

            GradientDrawable flagTextViewBackgroundDrawable = new GradientDrawable();
            flagTextViewBackgroundDrawable.setColor(i == flagSelectedIndex ? ContextCompat.getColor(activity, R.color.ss_color_dark_gray_alpha_50) : Color.TRANSPARENT);
            flagTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
            flagTextView.setBackgroundDrawable(flagTextViewBackgroundDrawable);

            flagLayout.addView(flagTextView);

            // Adding the flag to the list
            flagTextViews.add(flagTextView);
        }

        // Scrolling to the position of the current flag selected
        actualitesFlagsScrollView.post(() -> {

            // Posted so entry positions are laid out first; the offset centres the entry, so with
            // x 500, width 100 and a 400-pixel bar it scrolls to 350, putting the entry's centre
            // 550 in mid-bar. The size check skips this when there are no flags.
            if (flagSelectedIndex < flagLayouts.size()) {

                RelativeLayout layout = flagLayouts.get(flagSelectedIndex);
                actualitesFlagsScrollView.scrollTo((int) layout.getX() - (actualitesFlagsScrollView.getWidth() - layout.getWidth()) / 2, 0);
            }
        });

        // Rebuilt in flag order, so each flag's items are contiguous, which setSelectedPage relies
        // on to jump to a flag's first item.
        actualites.clear();

        for (SSFlag flag : flags) {

            for (SSActualite actualite : flag.getActualites()) {

                // Each item is tagged with its flag's name on the model object itself.
                actualite.setFlag(flag.getNom());
                actualites.add(actualite);
            }
        }

        // Updating adapter
        actualiteAdapter.notifyDataSetChanged();
    }

    /**
     * Selects the previous or next flag depending on the touched position
     *
     * @param x x point touched
     */
    public void clickedOnSwipe(int x) {

        // Getting sizes
        int width = actualitesFlagsScrollView.getWidth();
        // Taps within getValueInDP(activity, 40) of the bar's centre on either side fall in a dead
        // zone and change nothing; only taps outside it step one entry left or right.
        int left = width / 2 - SSUtils.getValueInDP(activity, 40);
        int right = width / 2 + SSUtils.getValueInDP(activity, 40);

        // If is on the left
        if (x < left) {
            // The one-argument overload rejects steps past either end of the bar.
            setSelectedPage(flagSelectedIndex - 1);

        }
        // Else if on the right
        else if (x > right) {
            setSelectedPage(flagSelectedIndex + 1);
        }
    }

    /**
     * Sets the selected flag page
     *
     * @param position position
     */
    public void setSelectedPage(final int position, final boolean scrollListVIew, final boolean force) {

        // Unforced calls, such as taps, are dropped while a previous selection or the list's idle
        // handler is still settling.
        if (!force && isScrolling) {
            return;
        }

        isScrolling = true;

        // position indexes the repeated bar, not flags, and must lie within flagLayouts since it
        // is used below without a bounds check.
        flagSelectedIndex = position;

        // Scrolling to the position of the current flag selected
        RelativeLayout layout = flagLayouts.get(position);
        // Same centring offset as in reloadDatas, but animated.
        actualitesFlagsScrollView.smoothScrollTo((int) layout.getX() - (actualitesFlagsScrollView.getWidth() - layout.getWidth()) / 2, 0);

        onSwipeTouchListener.setCurrentPosition(position);

        // Updating “flags” display
        updateFlagsDisplay();

        // Getting the flag
        SSFlag flag = flags.get(position % flags.size());

        // Initializing the first actualite scrolling
        SSActualite actualite = null;

        // A flag with no news leaves actualitePosition at 0, so the list goes to its top.
        if (flag.getActualites().size() > 0) {
            actualite = flag.getActualites().get(0);
        }

        // Initializing position
        int actualitePosition = 0;

        if (actualite != null) {

            // Compares by identity; indexOf then gives the item's place in the flattened list.
            for (SSActualite currentActualite : actualites) {

                if (actualite == currentActualite) {
                    actualitePosition = actualites.indexOf(currentActualite);
                }
            }
        }

        if (scrollListVIew) {

            // When the target is far below, the list first jumps to five rows above it so the 300
            // ms smooth scroll covers only a short distance; with target 40 and first visible row
            // 10, it jumps to 35 then glides to 40.
            if (actualitePosition >= 5 && actualitesTableListView.getFirstVisiblePosition() < actualitePosition - 5) {
                actualitesTableListView.setSelection(actualitePosition - 5);
            }

            actualitesTableListView.smoothScrollToPositionFromTop(actualitePosition, 0, 300);
        }

        // isScrolling stays raised for 500 ms, longer than the 300 ms list animation, so scroll
        // events it causes do not reselect a flag.
        new Handler().postDelayed(() -> {

            if (getView() == null) {
                return;
            }

            isScrolling = false;

        }, 500);
    }

    /**
     * Touched on flag
     *
     * @param position position
     */
    public void setSelectedPage(final int position) {

        // Entry point for bar taps: ignored while a previous tap is still in progress or when the
        // position is outside the bar's entries.
        if (this.isSwiping || position < 0 || position >= flagLayouts.size()) {
            return;
        }

        // isSwiping also silences both list scroll callbacks, so the list scroll started below
        // cannot feed back into the selection.
        this.isSwiping = true;

        setSelectedPage(position, true, false);

        new Handler().postDelayed(() -> {

            if (getView() == null) {
                return;
            }

            this.isSwiping = false;

        }, 500);
    }

    /**
     * Updates the flags display
     */
    private void updateFlagsDisplay() {

        // Restyles every entry from flagSelectedIndex, which clears the previous highlight without
        // tracking which entry had it.
        for (int i = 0; i < flagTextViews.size(); i++) {

            TextView textView = flagTextViews.get(i);
            textView.setAlpha(i == flagSelectedIndex ? 1 : 0.2f);

            GradientDrawable flagTextViewBackgroundDrawable = new GradientDrawable();
            flagTextViewBackgroundDrawable.setColor(i == flagSelectedIndex ? ContextCompat.getColor(activity, R.color.ss_color_dark_gray_alpha_50) : Color.TRANSPARENT);
            flagTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
            textView.setBackground(flagTextViewBackgroundDrawable);
        }
    }
}

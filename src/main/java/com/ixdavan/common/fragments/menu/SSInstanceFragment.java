/*
 * Shows a list of instances, loaded on a background thread, as one HTML page in a web view, with a
 * horizontal pager of numbered index pages kept in step with it. Selecting a page scrolls the web
 * view to that instance's anchor span. Scrolling the web view finds the anchor in view and selects
 * the matching page. The searchingIndex flag is shared by both directions so that movement on one
 * side does not start the other. Subclasses supply the data through getInstanceList, and pager
 * positions are absolute values that wrap by the number of instances.
 */
package com.ixdavan.common.fragments.menu;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.menu.SSWebViewPagerAdapter;
import com.ixdavan.common.custom.ObservableWebView;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.models.commons.SSWebViewIndex;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public abstract class SSInstanceFragment extends SSFragmentParent {

    /**
     * Replaced by the getInstanceList result in loadDatas; its indexes match the instanceN span
     * ids built into the page.
     */
    protected List<SSInstance> instanceList = new ArrayList<>();
    private CustomViewPager viewPager;
    private ObservableWebView webviewInstance;
    private SSWebViewPagerAdapter pagerAdapter;
    private final List<SSWebViewIndex> items = new ArrayList<>();
    /**
     * Absolute pager position, not wrapped; the selected instance is currentPosition modulo the
     * instance count.
     */
    private int currentPosition = 0;
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Pages per cycle, equal to the instance count once data has loaded; used as the modulus in
     * onPageSelected.
     */
    private int numberIndex;
    /**
     * True while a scroll-driven anchor search runs, or for 400 ms after a page-driven scroll
     * animation starts; each direction checks it so that the web view and the pager do not keep
     * driving each other.
     */
    private boolean searchingIndex = false;

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_instance;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instance, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        SSNavigationBarView navigationBarModale = getView().findViewById(R.id.navigationBarModale);
        navigationBarModale.showClose();
        navigationBarModale.hideMenu();
        navigationBarModale.setTitle(getNavigationBarTitle());
        activity.showNavigationBar(false);
        activity.showFooter(false);

        webviewInstance = (ObservableWebView) getView().findViewById(R.id.webviewInstance);
        // Color 0 is fully transparent, so whatever is behind the web view shows through.
        webviewInstance.setBackgroundColor(0);

        viewPager = (CustomViewPager) getView().findViewById(R.id.viewpagerInstance);
        // The loaded data reaches setupViewPager, which uses onSwipeTouchListener, so that
        // listener must be assigned by then.
        loadDatas();

        LinearLayout viewPagerOverlayLayout = (LinearLayout) getView().findViewById(R.id.viewPagerOverlayLayout);
        // The listener is created with the initial position 0; setupViewPager and setSelectedPage
        // later push the real position into it.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentPosition);
        viewPagerOverlayLayout.setOnTouchListener(onSwipeTouchListener);

        // The scroll offset t is passed to a search that starts at the last instance and walks
        // down; a search already running, or the pause after a page animation, makes this event do
        // nothing.
        webviewInstance.setOnScrollChangedCallback((l, t, oldl, oldt) -> {
            if (!searchingIndex) {
                searchingIndex = true;
                searchIndex(instanceList.size() - 1, t);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                if (searchingIndex) {
                    return;
                }
                // Positions repeat every numberIndex pages: with 5 instances, position 507 scrolls
                // to the span instance2.
                int pos = position % numberIndex;
                webviewInstance.evaluateJavascript("document.getElementById('instance" + pos + "').offsetTop", value -> {
                    if (value != null && !value.equals("null")) {
                        // offsetTop is in CSS pixels, and multiplying by the display density gives
                        // scrollY units; for example, 200 at density 3 gives 600.
                        int valueInt = (int) (getResources().getDisplayMetrics().density * Double.parseDouble(value));
                        ObjectAnimator animation = ObjectAnimator.ofInt(webviewInstance, "scrollY", webviewInstance.getScrollY(), valueInt);
                        animation.setDuration(300);
                        animation.start();

                        // The 300 ms animation fires scroll events, and holding the flag for 400
                        // ms stops them from starting a search that would select a page again.
                        searchingIndex = true;
                        new Handler().postDelayed(() -> searchingIndex = false, 400);
                    }
                });
            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the navigation bar again each time the fragment resumes, not only on first
        // construction.
        activity.showNavigationBar(false);
    }

    /**
     * Checks anchors from instanceIndex down to 0 and selects the first one whose top lies above
     * the scroll offset, which is the last instance header scrolled past. Each JavaScript result
     * arrives asynchronously, so the next lower index is queried from inside the callback.
     */
    private void searchIndex(int instanceIndex, int webviewScrollOffset) {
        webviewInstance.evaluateJavascript("document.getElementById('instance" + instanceIndex + "').offsetTop", value -> {
            if (value == null || value.equals("null")) {
                return;
            }
            int valueInt = (int) (getResources().getDisplayMetrics().density * Double.parseDouble(value));

            if (valueInt < webviewScrollOffset) {
                // Moves by the difference between the found index and the current wrapped index,
                // staying in the current cycle: with 5 items, currentPosition 502 and
                // instanceIndex 4 give 502 + (4 - 2) = 504.
                setSelectedPage(currentPosition + (instanceIndex - (currentPosition % items.size())));
                searchingIndex = false;
                return;
            }

            if (instanceIndex > 0) {
                searchIndex(instanceIndex - 1, webviewScrollOffset);
            } else {
                searchingIndex = false;
            }
        });
    }

    /**
     * getInstanceList runs off the UI thread, and the pager and page are built afterwards in the
     * UI callback; a null list hides the loader and builds nothing.
     */
    private void loadDatas() {
        activity.showLoader(true);
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                instanceList = getInstanceList();
                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean value) {
                activity.showLoader(false);
                if (instanceList != null) {
                    loadWithNumberOfIndexes(instanceList.size());
                    loadInstance();
                }
            }
        });
    }

    private void loadInstance() {
        // Masking with 0x00ffffff drops the alpha byte, so only the RGB part becomes the CSS hex
        // color.
        String valHexaMidgray = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.ss_mid_gray) & 0x00ffffff);

        String htmlString = "<html><meta charset=\"utf-8\">";
        htmlString += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">";
        htmlString += "<style>*{-webkit-touch-callout:none;-webkit-user-select:none;-webkit-text-size-adjust:none;} a{color:" + valHexaMidgray + "}</style>";
        htmlString += "<body style=\"color:" + valHexaMidgray + ";margin:20px;\">";

        String valHexaColorLight = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.ss_color_light) & 0x00ffffff);
        int i = 0;
        for (SSInstance instance: instanceList) {
            // The id instanceN uses the zero-based list index, the same number the JavaScript
            // lookups build, while the article_x label gets i + 1 in place of {{0}}, so instance0
            // is labelled with 1.
            htmlString += "<span id=\"instance" + i + "\" style=\"color:" + valHexaColorLight +";";
            htmlString += "font-weight:medium;font-size:12px;\">";
            htmlString += activity.getResources().getString(R.string.article_x).replace("{{0}}", "" + (i + 1));
            htmlString += "</span><br/>";
            htmlString += "<span style=\"color:white;";
            htmlString += " font-weight:bold;font-size:12px;\">";
            // The name is upper-cased, and the content is appended as raw HTML.
            htmlString += instance.getNom().toUpperCase();
            htmlString += "</span><br/>";
            htmlString += instance.getContent();
            i++;
        }
        htmlString += "</body></html>";

        // JavaScript is enabled before loading so that the evaluateJavascript offsetTop lookups
        // can run on this page.
        webviewInstance.getSettings().setJavaScriptEnabled(true);
        webviewInstance.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");
    }

    /**
     * Builds one index item per instance, titled with its two-digit number (1 becomes 01, 12 stays
     * 12), with only the first selected.
     */
    private void setupViewPager(ViewPager viewPager) {
        items.clear();

        for (int i = 0; i < numberIndex; i++) {
            String valueString;
            valueString = String.valueOf((i + 1));
            if (valueString.length() < 2) {
                valueString = "0" + valueString;
            }

            SSWebViewIndex webViewIndex = new SSWebViewIndex();
            webViewIndex.setTitle(valueString);
            webViewIndex.setSelected(i == 0);
            items.add(webViewIndex);
        }

        // initialize ViewPagerAdapter
        pagerAdapter = new SSWebViewPagerAdapter(activity, items);
        viewPager.setAdapter(pagerAdapter);
        // Starting 100 cycles in keeps the position a multiple of numberIndex, so it maps to item
        // 0 and leaves room to move left; with 5 instances it is 500.
        currentPosition = 100 * numberIndex;
        viewPager.setCurrentItem(currentPosition);
        onSwipeTouchListener.setCurrentPosition(currentPosition);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Padding each side by half the width minus 40 dp leaves a centered page band 80 dp wide,
        // and clipToPadding false lets neighbouring pages show in the padding; clickedOnIndex
        // computes the same bounds.
        final int margin = size.x / 2 - SSUtils.getValueInDP(activity, 40);
        viewPager.setPadding(margin, 0, margin, 0);
        viewPager.setClipToPadding(false);
        // Keeps every other index page attached instead of recreating them while swiping.
        viewPager.setOffscreenPageLimit(items.size() - 1);
    }

    public void loadWithNumberOfIndexes(int number) {
        this.numberIndex = number;
        setupViewPager(viewPager);
    }

    /**
     * Highlights the item whose index equals position modulo the item count, refreshes the adapter
     * so the highlight redraws, then smooth-scrolls the pager; the swipe listener gets the same
     * position so later swipes start from it.
     */
    public void setSelectedPage(int position) {
        currentPosition = position;
        onSwipeTouchListener.setCurrentPosition(currentPosition);

        for (SSWebViewIndex item: items) {
            item.setSelected(((position % items.size()) == items.indexOf(item)));
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(position, true);
    }

    /**
     * x is a horizontal tap coordinate: taps left of the central band step back one page, taps
     * right of it step forward one, and taps inside it do nothing. With a 1080 px wide display and
     * getValueInDP returning 120, the band runs from 420 to 660.
     */
    public void clickedOnIndex(int x) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int leftMargin = size.x / 2 - SSUtils.getValueInDP(activity, 40) ;
        final int rightMargin = size.x / 2 + SSUtils.getValueInDP(activity, 40) ;

        if (x < leftMargin) {
            setSelectedPage(currentPosition - 1);
        } else if (x > rightMargin) {
            setSelectedPage(currentPosition + 1);
        }
    }

    /**
     * Called on a background thread from loadDatas; returning null leaves the pager and page
     * unbuilt.
     */
    public abstract List<SSInstance> getInstanceList();
}

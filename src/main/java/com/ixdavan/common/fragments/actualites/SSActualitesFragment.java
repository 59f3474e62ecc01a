/*
 * Builds the home news screen with two tabs switched by a segmented control: a paged carousel of
 * news items over a blurred background picture, and a grid of Instagram posts. construct binds the
 * views and builds the grid at once, but waits until the pager is laid out before initActualites
 * fills the carousel. initActualites reads blurred backgrounds cached on disk, or runs
 * DownloadImagesTask to create them first. currentPosition is shared by the pager, the page
 * indicator, the background and the swipe listener, and setSelectedPage keeps all four in step.
 * LoadCustomerTask fills the greeting, balance and status labels from the customer web service.
 */
package com.ixdavan.common.fragments.actualites;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSActualitePagerAdapter;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;
import com.ixdavan.common.view.SSSegmentedView;
import com.ixdavan.common.view.actualite.SSInstagramButton;
import com.ixdavan.common.webservices.SSWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SSActualitesFragment extends SSFragmentParent implements Serializable {

    // Layouts
    private SSSegmentedView actualitesSegmentedView;
    private LinearLayout actualitesActualitesLayout;
    private LinearLayout actualitesInstagramsContentLayout;
    private ScrollView actualitesInstagramsScrollView;
    // Views
    private ImageView actualitesBackground0ImageView;
    private TextView actualitesAccountTextView;
    private TextView actualitesCagnotteTextView;
    private TextView actualitesStatutTextView;
    private TextView actualitesActualitesTextView;
    /**
     * Frame laid over the pager that receives the touches through onSwipeTouchListener in
     * construct.
     */
    private FrameLayout actualitesOverlayViewPager;
    private ViewPager actualitesViewPaper;
    private SSPagerControlView actualitesPagerControlView;
    private SSActualitePagerAdapter actualitePagerAdapter;
    // Data
    private final List<SSActualite> actualites = new ArrayList<>();
    /**
     * Refilled by every initInstagrams call; the grid's click listener filters this list to build
     * the detail screen's list.
     */
    private final List<SSInstagram> instagrams = new ArrayList<>();
    /**
     * Created in construct with the starting position; setSelectedPage pushes every later position
     * to it, so it must exist before any page change.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Kept so onDestroyView can cancel the repeating offscreen-limit runnable posted in
     * initActualites.
     */
    private Handler offscreenLimitHandler;

    // Datas
    private int currentPosition = 0;
    /**
     * Set from outside before the screen appears; onResume then skips the screen-tracking call
     * once and clears the flag.
     */
    private boolean fromMenu = false;

    public void setFromMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NAVIGATION IN HIERARCHY
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isChildren() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AUTOMATIC VIEW MANAGMENT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualites;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.actualites);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MAIN METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout reports, without attaching it, because the
        // container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_actualites, container, false);
    }

    @Override
    public void construct(Bundle savedState) {
        // Every lookup below needs the inflated view, so nothing is bound when it is missing.
        if (getView() == null) return;

        actualitesBackground0ImageView = (ImageView) getView().findViewById(R.id.actualitesBackground0ImageView);
        actualitesActualitesLayout = (LinearLayout) getView().findViewById(R.id.actualitesActualitesLayout);
        actualitesAccountTextView = (TextView) getView().findViewById(R.id.actualitesAccountTextView);
        actualitesCagnotteTextView = (TextView) getView().findViewById(R.id.actualitesCagnotteTextView);
        actualitesStatutTextView = (TextView) getView().findViewById(R.id.actualitesStatutTextView);
        actualitesViewPaper = (ViewPager) getView().findViewById(R.id.actualitesViewPaper);
        actualitesOverlayViewPager = (FrameLayout) getView().findViewById(R.id.actualitesOverlayViewPager);
        actualitesPagerControlView = (SSPagerControlView) getView().findViewById(R.id.actualitesPagerControlView);
        actualitesActualitesTextView = (TextView) getView().findViewById(R.id.actualitesActualitesTextView);
        actualitesInstagramsScrollView = (ScrollView) getView().findViewById(R.id.actualitesInstagramsScrollView);
        actualitesInstagramsContentLayout = (LinearLayout) getView().findViewById(R.id.actualitesInstagramsContentLayout);
        ImageButton actualitesMenuButton = (ImageButton) getView().findViewById(R.id.actualitesMenuButton);
        actualitesSegmentedView = (SSSegmentedView) getView().findViewById(R.id.actualitesSegmentedView);

        // Segment 0 is the news tab and segment 1 the Instagram tab; reloadSegmentedDisplay relies
        // on this order.
        actualitesSegmentedView.loadWithSegments(getString(R.string.actualites).toUpperCase(), getString(R.string.instagram).toUpperCase());
        actualitesSegmentedView.setOnSegmentedViewListener((segmentedView, item) -> reloadSegmentedDisplay());

        // The listener gets this fragment and the current position so a swipe on the overlay can
        // be turned into a page change.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentPosition);
        actualitesOverlayViewPager.setOnTouchListener(onSwipeTouchListener);

        // Side padding of 60 with clipToPadding off lets the neighbouring pages show at both
        // edges, separated by a 40 page margin.
        actualitesViewPaper.setPadding(SSUtils.getValueInDP(activity, 60), 0, SSUtils.getValueInDP(activity, 60), 0);
        actualitesViewPaper.setClipToPadding(false);
        actualitesViewPaper.setPageMargin(SSUtils.getValueInDP(activity, 40));

        // Posted so it runs after the pager has been measured, when getWidth and getHeight are no
        // longer 0. The page width is the pager width minus both side paddings, and the same value
        // is passed as the image height, so pictures are square.
        actualitesViewPaper.post(() -> {
            int width = actualitesViewPaper.getWidth() - SSUtils.getValueInDP(activity, 60 * 2);
            int height = actualitesViewPaper.getHeight() - SSUtils.getValueInDP(activity, 105);
            int imageSize = width;
            initActualites(width, imageSize, false);
        });
        actualitesMenuButton.setOnClickListener(v -> menuAction());

        // The grid depends only on the display width, so it is built right away and not inside the
        // posted block.
        initInstagrams();
    }

    /**
     * Fills the pager with pages sized width by height. The news list is read from SSCmsDAO only
     * while it is empty; if it already holds items, for example when the view is rebuilt while the
     * fragment is kept, only the adapter and indicator are rebuilt. The background always comes
     * from the blurred file of the first item, then setSelectedPage moves to currentPosition.
     */
    private void initActualites(int width, int height, boolean repopulate) {

        // Actualites
        if (actualites.size() == 0) {
            actualites.addAll(SSCmsDAO.actualitesInHome(activity));

            actualitePagerAdapter = new SSActualitePagerAdapter(activity, actualites, width, height, repopulate);

            actualitesViewPaper.setAdapter(actualitePagerAdapter);

            actualitesPagerControlView.setNbItem(actualites.size());

            // With no news items the pager stays empty and no background or download is started.
            if (actualites.size() > 0) {
                // File written by DownloadImagesTask, named by item id; decodeFile gives null when
                // the file is missing, and that null is what triggers the download.
                File actualiteBlurImageFile = new File(activity.getCacheDir(), "actualite_blur_image_" + actualites.get(0).getIdActualite() + ".jpg");
                Bitmap bitmap = BitmapFactory.decodeFile(actualiteBlurImageFile.getAbsolutePath(), new BitmapFactory.Options());
                if (bitmap != null) {
                    // Already loaded
                    actualitesBackground0ImageView.setImageBitmap(bitmap);
                    // Moving to currentPosition also swaps in that page's own blurred image when
                    // it is cached.
                    setSelectedPage(currentPosition);

                    actualitesPagerControlView.setSelected(currentPosition);
                    actualitesPagerControlView.update();
                    actualitesPagerControlView.create();
                } else {
                    // We must load it
                    activity.showLoader(true);
                    // The loader shown above is hidden in the task's onPostExecute, which then
                    // does the page selection done in the branch above.
                    new DownloadImagesTask().startTask();
                }
            }
        } else {

            // This branch runs only with a non-empty list, so reading the first item below cannot
            // go out of range.
            actualitePagerAdapter = new SSActualitePagerAdapter(activity, actualites, width, height, repopulate);

            actualitesViewPaper.setAdapter(actualitePagerAdapter);

            actualitesPagerControlView.setNbItem(actualites.size());

            File actualiteBlurImageFile = new File(activity.getCacheDir(), "actualite_blur_image_" + actualites.get(0).getIdActualite() + ".jpg");
            Bitmap bitmap = BitmapFactory.decodeFile(actualiteBlurImageFile.getAbsolutePath(), new BitmapFactory.Options());

            if (bitmap != null)
                actualitesBackground0ImageView.setImageBitmap(bitmap);

            setSelectedPage(currentPosition);

            actualitesPagerControlView.setSelected(currentPosition);
            actualitesPagerControlView.update();
            actualitesPagerControlView.create();
        }

        // Every second the offscreen limit is reset to the item count minus one, so all pages stay
        // created; for example 5 items give a limit of 4. The runnable reposts itself and keeps
        // running until onDestroyView removes the handler's callbacks.
        Handler handler = new Handler();
        offscreenLimitHandler = handler;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                actualitesViewPaper.setOffscreenPageLimit(actualites.size() - 1);
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(r, 1000);

        // Actualites Label
        SpannableString actualitesSpannableString = new SpannableString(actualitesActualitesTextView.getText().toString());
        // The span covers the whole label text, from 0 to its length, so the full label is
        // underlined.
        actualitesSpannableString.setSpan(new UnderlineSpan(), 0, actualitesSpannableString.length(), 0);
        actualitesActualitesTextView.setText(actualitesSpannableString);
        // Tapping the label opens the full news list through actualitesAction.
        actualitesActualitesTextView.setOnClickListener(v -> actualitesAction());

        // The customer labels are refreshed on every initActualites call.
        new LoadCustomerTask().startTask();

        actualitesViewPaper.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
    }

    /**
     * Builds the Instagram grid from the posts stored in SSCmsDAO, replacing any views built
     * before.
     */
    private void initInstagrams() {
        instagrams.clear();

        instagrams.addAll(SSCmsDAO.instagrams(activity, 0));
        // The tab control is hidden when there are no posts.
        actualitesSegmentedView.setVisibility(instagrams.size() > 0 ? View.VISIBLE : View.GONE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;

        // Three squares per row with two small gaps. Example: a 1080 wide display where
        // getValueInDP(activity, 2) gives 6 yields floor(1074 / 3) = 358.
        int squareWidth = (int) Math.floor((displayWidth - SSUtils.getValueInDP(activity, 2)) / 3.0);

        actualitesInstagramsContentLayout.removeAllViews();

        // Shared by every tile; the post is read back from the tile's tag.
        SSInstagramButton.OnInstagramButtonListener onInstagramButtonListener = instagramButton -> {
            SSInstagram instagram = (SSInstagram) instagramButton.getTag();


            // Tapping a post without products does nothing.
            if (instagram.getProduits().length() > 0) {
                List<SSInstagram> instagramsWithProducts = new ArrayList<>();
                for (SSInstagram insta : instagrams) {
                    if (insta.getProduits().length() > 0)
                        instagramsWithProducts.add(insta);
                }

                SSInstagramFragment instagramFragment = new SSInstagramFragment();
                instagramFragment.setInstagrams(instagramsWithProducts);
                // The index is the post's place in the filtered list. For example, if the tapped
                // post is the third one that has products, the index is 2, whatever its place in
                // the full list.
                instagramFragment.setIndex(instagramsWithProducts.indexOf(instagram));
                activity.addFragmentToBackStack(instagramFragment, true, true);
                activity.hideMessage();
            }
        };

        // Index 0 always starts a row, so this is set before the first tile is added.
        RelativeLayout instagramButtonsLayout = null;
        for (int index = 0; index < instagrams.size(); index++) {
            SSInstagram instagram = instagrams.get(index);

            // Posts come in cycles of 18, split into six rows of three, and a new row starts at
            // every third index. Inside a row, children sit at the top-left corner and are placed
            // only by their margins.
            if (index % 18 == 0 || index % 18 == 3 || index % 18 == 6 || index % 18 == 9 || index % 18 == 12 || index % 18 == 15) {
                instagramButtonsLayout = new RelativeLayout(activity);
                LinearLayout.LayoutParams instagramButtonsLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                instagramButtonsLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 1), 0, 0);
                instagramButtonsLayout.setLayoutParams(instagramButtonsLayoutParams);
                actualitesInstagramsContentLayout.addView(instagramButtonsLayout);
            }

            // The first row of a cycle has a small square at the left, a 2x2 tile to its right and
            // a second small square under the first, so the row is two squares tall.
            if (index % 18 == 0 || index % 18 == 1 || index % 18 == 2) {
                SSInstagramButton instagramButton = new SSInstagramButton(activity);

                LinearLayout.LayoutParams instagramButtonLayoutParams;

                if (index % 18 == 1) {
                    instagramButtonLayoutParams = new LinearLayout.LayoutParams(squareWidth * 2, squareWidth * 2);
                    // Left margin of one square plus one small gap places the big tile beside the
                    // first square.
                    instagramButtonLayoutParams.setMargins(squareWidth + SSUtils.getValueInDP(activity, 1), 0, 0, 0);
                    instagramButton.loadInstagram(instagram, true, true);
                } else {
                    instagramButtonLayoutParams = new LinearLayout.LayoutParams(squareWidth, squareWidth);
                    if (index % 18 == 2) {
                        // Top margin of one square puts this tile directly under the first one.
                        instagramButtonLayoutParams.setMargins(0, squareWidth, 0, 0);
                    }
                    instagramButton.loadInstagram(instagram, false, false);
                }
                instagramButton.setLayoutParams(instagramButtonLayoutParams);
                instagramButton.setTag(instagram);
                instagramButton.setOnInstagramButtonListener(onInstagramButtonListener);
                instagramButtonsLayout.addView(instagramButton);
            } else if (index % 18 == 9 || index % 18 == 10 || index % 18 == 11) {
                SSInstagramButton instagramButton = new SSInstagramButton(activity);

                LinearLayout.LayoutParams instagramButtonLayoutParams;

                if (index % 18 == 9) {
                    instagramButtonLayoutParams = new LinearLayout.LayoutParams(squareWidth * 2, squareWidth * 2);
                    instagramButton.loadInstagram(instagram, true, true);
                } else {
                    instagramButtonLayoutParams = new LinearLayout.LayoutParams(squareWidth, squareWidth);
                    if (index % 18 == 11) {
                        // Right column, one square down, under the tile at index 10.
                        instagramButtonLayoutParams.setMargins(squareWidth * 2 + SSUtils.getValueInDP(activity, 1), squareWidth, 0, 0);
                    } else {
                        instagramButtonLayoutParams.setMargins(squareWidth * 2 + SSUtils.getValueInDP(activity, 1), 0, 0, 0);
                    }
                    instagramButton.loadInstagram(instagram, false, false);
                }
                instagramButton.setLayoutParams(instagramButtonLayoutParams);
                instagramButton.setTag(instagram);
                instagramButton.setOnInstagramButtonListener(onInstagramButtonListener);
                instagramButtonsLayout.addView(instagramButton);
            } else {

                // All other rows hold three equal squares in a line.
                SSInstagramButton instagramButton = new SSInstagramButton(activity);

                LinearLayout.LayoutParams instagramButtonLayoutParams = new LinearLayout.LayoutParams(squareWidth, squareWidth);
                // Left margins of 0, one square plus 1 and two squares plus 2 leave a one-unit gap
                // between tiles; with the 358 example and a unit of 3 they start at 0, 361 and
                // 722.
                if (index % 18 == 3 || index % 18 == 6 || index % 18 == 12 || index % 18 == 15) {
                    instagramButtonLayoutParams.setMargins(0, 0, 0, 0);
                } else if (index % 18 == 4 || index % 18 == 7 || index % 18 == 13 || index % 18 == 16) {
                    instagramButtonLayoutParams.setMargins(squareWidth + SSUtils.getValueInDP(activity, 1), 0, 0, 0);
                } else {
                    instagramButtonLayoutParams.setMargins(squareWidth * 2 + SSUtils.getValueInDP(activity, 2), 0, 0, 0);
                }
                instagramButton.setLayoutParams(instagramButtonLayoutParams);
                // The last flag is true only for indexes 7 and 16, the middle squares of the rows
                // starting at 6 and 15.
                instagramButton.loadInstagram(instagram, false, (index % 18 == 7 || index % 18 == 16));
                instagramButton.setTag(instagram);
                instagramButton.setOnInstagramButtonListener(onInstagramButtonListener);
                instagramButtonsLayout.addView(instagramButton);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(false);
        // The navigation bar stays hidden on this screen while the footer is shown.
        activity.showFooter(true, true);

        // A screen view is tracked on each resume unless the flag was set, and the flag only
        // suppresses one resume.
        if (!fromMenu) {
            SSTracking.trackScreen(activity, "actualités", "accueil");
        } else {
            fromMenu = false;
        }

        // Load the home top banner message
        activity.loadMessage(Collections.singletonList(SSMessage.SSMessageLocationHomeTopBanner));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The banner loaded in onResume is hidden when leaving, as before each new screen pushed
        // from here.
        activity.hideMessage();
    }

    @Override
    public void onDestroyView() {
        // Stops the repeating runnable so it no longer touches the pager once the view is gone.
        if (offscreenLimitHandler != null) {
            offscreenLimitHandler.removeCallbacksAndMessages(null);
            offscreenLimitHandler = null;
        }
        super.onDestroyView();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // INTERNAL METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Background blured images
    private class DownloadImagesTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread for every news item, downloading its background picture,
            // blurring it and writing it to the cache file that initActualites and setSelectedPage
            // read.
            for (SSActualite actualite : actualites) {

                String url = actualite.picture2URL(activity, SSPictureType.actualiteBackground);

                // A null blurred bitmap skips saving for that item, so its page simply keeps the
                // previous background.
                Bitmap bitmapBlured = SSUtils.fastblur(SSUtils.getBitmapFromURL(url), 1, 5);
                // Save in cache dir
                if (bitmapBlured != null) {
                    try {
                        File actualiteBlurImageFile = new File(activity.getCacheDir(), "actualite_blur_image_" + actualite.getIdActualite() + ".jpg");
                        FileOutputStream out = new FileOutputStream(actualiteBlurImageFile);
                        // JPEG at quality 80, replacing any older file for the same id.
                        bitmapBlured.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.close();
                    } catch (Exception e) {
                        // A failed write is only logged, and the loop goes on with the next item.
                        SSUtils.log("SSActualitesFragment", "Error DownloadImagesTask : " + e.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the loader shown in initActualites before the task was started.
            activity.showLoader(false);

            // The first background is first taken from the memory cache keyed by the first item's
            // picture; setSelectedPage then loads the file for the current page.
            Bitmap bitmap = SSUtils.getBitmapFromMemCache(String.valueOf(actualites.get(0).getPicture2()));
            if (bitmap != null) {
                actualitesBackground0ImageView.setImageBitmap(bitmap);
            }
            setSelectedPage(currentPosition);

            actualitesPagerControlView.setSelected(currentPosition);
            actualitesPagerControlView.update();
            actualitesPagerControlView.create();
        }
    }

    /**
     * Shows the news layout for segment 0 and the Instagram scroll view for any other segment,
     * always keeping exactly one of the two visible.
     */
    private void reloadSegmentedDisplay() {
        if (actualitesSegmentedView.getSelectedItem() == 0) {
            actualitesActualitesLayout.setVisibility(View.VISIBLE);
            actualitesInstagramsScrollView.setVisibility(View.GONE);
        } else {
            actualitesActualitesLayout.setVisibility(View.GONE);
            actualitesInstagramsScrollView.setVisibility(View.VISIBLE);
        }
    }

    // Update view pager picture with position
    public void setSelectedPage(int position) {
        // The adapter is read back from the pager, so nothing happens before initActualites has
        // set one.
        SSActualitePagerAdapter actualitePagerAdapter = (SSActualitePagerAdapter) actualitesViewPaper.getAdapter();
        // An out-of-range position is ignored entirely: the pager, indicator, background and
        // stored position stay as they were.
        if (position >= 0 && actualites.size() > position && actualitePagerAdapter != null) {
            File actualiteBlurImageFile = new File(activity.getCacheDir(), "actualite_blur_image_" + actualites.get(position).getIdActualite() + ".jpg");
            Bitmap bitmap = BitmapFactory.decodeFile(actualiteBlurImageFile.getAbsolutePath(), new BitmapFactory.Options());

            // The pager moves before the indicator is redrawn, and the background changes only if
            // that page's blurred file exists.
            actualitesViewPaper.setCurrentItem(position);

            actualitesPagerControlView.setSelected(position);
            actualitesPagerControlView.update();
            actualitesPagerControlView.create();

            if (bitmap != null)
                actualitesBackground0ImageView.setImageBitmap(bitmap);

            currentPosition = position;
            // The swipe listener gets the new position so its next swipe starts from here.
            onSwipeTouchListener.setCurrentPosition(currentPosition);
        }
    }

    // Go to actualite detail for specific position
    public void showDetailActualiteFragment() {
        // Opens the detail screen for the item at currentPosition, so setSelectedPage must have
        // run for the intended page first.
        SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
        actualiteDetailFragment.setCurrentActualite(actualites.get(currentPosition));
        actualiteDetailFragment.setShowFooter(true);
        activity.addFragmentToBackStack(actualiteDetailFragment, true);
        activity.hideMessage();

        // Click tracked with the news home screen as its source.
        SSTracking.trackEvent(activity, "actualité", "click", "actualité", "actualités/accueil");
    }

    // Menu Action
    private void menuAction() {
        activity.showMenu(true, true);
    }

    // Voir les actualites Action
    public void actualitesAction() {
        // The table screen receives this fragment as its parent.
        SSActualitesTableFragment actualitesTableFragment = new SSActualitesTableFragment();
        actualitesTableFragment.setParent(this);
        activity.addFragmentToBackStack(actualitesTableFragment, true);
        activity.hideMessage();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // INTERNAL CLASSES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class LoadCustomerTask extends SSAsyncTask {
        /**
         * Stays null when the web service call throws.
         */
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                // Both paths return the parent class result; a failure only leaves customer null.
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The labels are not touched if the view was destroyed while the request ran.
            if (getView() == null) return;

            // Defaults: a welcome greeting with empty balance and status, kept when no customer
            // data arrives.
            String account = getString(R.string.bienvenue);
            String cagnotte = "";
            String statut = "";

            if (customer != null) {
                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                // Personalised text is built only when id_customer is non-empty.
                if (idCustomer.length() > 0) {
                    String firstname = SSJSONUtils.getStringValue(customer, "firstname");
                    if (firstname.length() > 0) {
                        account = getString(R.string.bonjour_prenom).replace("{{0}}", firstname);
                    }

                    String cagnotteStr = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
                    if (cagnotteStr.length() > 0) {
                        // An unparsable balance falls back to 0.0, so a balance line is still
                        // shown. For example "12.5" is formatted by SSFormatters.prix and placed
                        // where the {{0}} marker stands.
                        double cagnotteDouble = 0.0d;
                        try {
                            cagnotteDouble = Double.parseDouble(cagnotteStr);
                        } catch (Exception ignored) {
                        }
                        String prix = SSFormatters.prix(cagnotteDouble);
                        cagnotte = getString(R.string.il_vous_reste_x_sur_votre_cagnotte).replace("{{0}}", prix);
                    }

                    // Status text is set only when the customer has a NeolaneParams object;
                    // SSComeInStatus is initialised before the status is looked up.
                    JSONObject NeolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                    if (NeolaneParams != null) {
                        SSComeInStatus.initialize(activity);
                        SSComeInStatus status = SSComeInStatus.getSSComeInStatus(customer);
                        statut = status.next();
                    }
                }
            }

            actualitesAccountTextView.setText(account);
            actualitesCagnotteTextView.setText(cagnotte);
            actualitesStatutTextView.setText(statut);
        }
    }

    /**
     * Calls the cart update service off the main thread, and its failures are swallowed.
     */
    private class CartBouchonTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSWebServices.cartUpdateBouchon(activity);
            } catch (Exception e) {
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}

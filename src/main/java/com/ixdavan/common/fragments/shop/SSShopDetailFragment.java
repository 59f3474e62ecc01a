/*
 * Shows the detail screen for one shop: its name, type, address and phone, its opening hours or
 * upcoming closures, its store messages, a map with the shop marker, and tabs for hours, services
 * and delivery zones. A caller must set the shop before construct runs, and may set a location.
 * construct loads the shop's prestations from the local database and starts LoadDatasTask. That
 * task fetches closures, draws them, fills joursFermes, and only then builds the tab pager, so the
 * hours tab receives the closed days. onResume refills the header, sets up the map and starts
 * GetStoreMessageTask, and the select button runs SelectTask to point the cart at this shop. Tab
 * positions shift with whether prestations is empty, and the tracking listener, instantiateItem
 * and destroyItem each recompute that layout.
 */
package com.ixdavan.common.fragments.shop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.CustomTypefaceSpan;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.shop.SSPrestation;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.view.shop.SSHoraireView;
import com.ixdavan.common.view.shop.SSServicesView;
import com.ixdavan.common.view.shop.SSZoneView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSShopDetailFragment extends SSFragmentParent {

    /**
     * Outer scroll container; the map's touch listener asks it to stop intercepting touches so the
     * map can be dragged inside the scrolling page.
     */
    private ScrollView shopDetailsScrollView;
    /**
     * Regular opening-hours label; LoadDatasTask hides it whenever the closure response contains a
     * "next" array.
     */
    private TextView shopDetailsHoraireLabel;
    private TextView shopDetailsTypeTextView;
    private TextView shopDetailsLabelTextView;
    private TextView shopDetailsAdresseTextView;
    /**
     * Holds the closure rows that LoadDatasTask builds at runtime; it is emptied and hidden before
     * each rebuild.
     */
    private LinearLayout shopDetailsFermeturesLayout;
    private Button shopDetailsTelephoneButton;
    /**
     * Filled by GetStoreMessageTask with one text view per qualifying message; it stays hidden
     * when none qualify.
     */
    private LinearLayout shopDetailsMessagesLayout;

    private TabLayout shopDetailsTabLayout;
    private CustomViewPager shopDetailsTabViewPager;

    public SSShopDetailFragment() {
    }

    /**
     * Must be called before the view is constructed: construct, reloadDatas and the background
     * tasks dereference shop without a null check.
     */
    public void setShop(SSShop shop) {
        this.shop = shop;
    }

    /**
     * Optional. When it stays null, the map is only centred on the shop and zoomToClosest is never
     * reached.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Falls back to an empty title when there is no shop or the shop has no name.
     */
    @Override
    protected String getNavigationBarTitle() {
        if (this.shop != null && this.shop.getNom() != null) {
            return this.shop.getNom();
        }
        return "";
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_detail_shop;
    }

    /**
     * Inflates the same layout that getViewLayout reports, without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_shop, container, false);
    }

    /**
     * Returns early when there is no view. Prestations are loaded before the page listener and
     * LoadDatasTask are set up, because both read that list to decide whether a Services tab
     * exists.
     */
    @Override
    public void construct(Bundle saveInstanceState) {
        if (getView() == null) {
            return;
        }
        // Layouts
        this.shopDetailsScrollView          = getView().findViewById(R.id.shopDetailsScrollView);
        this.shopDetailsHoraireLabel        = getView().findViewById(R.id.shopDetailsHoraireLabel);
        this.shopDetailsTypeTextView        = getView().findViewById(R.id.shopDetailsTypeTextView);
        this.shopDetailsLabelTextView       = getView().findViewById(R.id.shopDetailsLabelTextView);
        this.shopDetailsAdresseTextView     = getView().findViewById(R.id.shopDetailsAdresseTextView);
        this.shopDetailsFermeturesLayout    = getView().findViewById(R.id.shopDetailsFermeturesLayout);
        this.shopDetailsTelephoneButton     = getView().findViewById(R.id.shopDetailsTelephoneButton);
        this.shopDetailsMessagesLayout      = getView().findViewById(R.id.shopDetailsMessagesLayout);
        this.shopDetailsTabLayout           = getView().findViewById(R.id.shopDetailsTabLayout);
        this.shopDetailsTabViewPager        = getView().findViewById(R.id.shopDetailsTabViewPager);
        Button shopDetailsSelectButton      = getView().findViewById(R.id.shopDetailsSelectButton);
        // Data
        this.prestations.clear();
        this.prestations.addAll(SSShopDAO.prestations(this.activity, this.shop.getIdShop()));
        // View
        this.shopDetailsTabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // For example, with no prestations but delivery zones, the tabs are [hours, zones], so
            // position 1 is tracked as delivery. With prestations, position 1 is services and
            // position 2 is delivery.
            @Override
            public void onPageSelected(int position) {
                // Screens are tracked by the tab shown at that index; Services exists only with
                // prestations.
                if (position == 0) {
                    SSTracking.trackScreen(activity, "shops", "fiche/horaires");
                } else if (position == 1 && prestations.size() > 0) {
                    SSTracking.trackScreen(activity, "shops", "fiche/services");
                } else if (position == 1 || position == 2) {
                    SSTracking.trackScreen(activity, "shops", "fiche/livraison");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        shopDetailsSelectButton.setOnClickListener(v -> selectAction());
        // The loader shown here is hidden in LoadDatasTask.onPostExecute, on both success and
        // failure.
        this.activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    /**
     * Runs on every resume, so the header text is refreshed each time. The map block runs only
     * while the details map fragment is still registered, and onPause removes that fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        activity.showNavigationBar(true);
        reloadDatas();

        final SSSupportMapFragment supportMapFragment = (SSSupportMapFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.shopsDetailsMapFragment);
        if (supportMapFragment != null) {
            // Called when the map is touched, so vertical drags on the map move the map rather
            // than scroll the page.
            supportMapFragment.setListener(() -> this.shopDetailsScrollView.requestDisallowInterceptTouchEvent(true));
            supportMapFragment.getMapAsync(googleMap -> {
                this.googleMap = googleMap;
                this.googleMap.getUiSettings().setCompassEnabled(false);
                this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
                // Centring and placing the marker happen before the permission check, so the shop
                // still appears when location permission is denied.
                centerOnShop();

                // Neither fine nor coarse permission granted: the method stops here, leaving the
                // my-location layer off and never fitting the camera to the user.
                if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                this.googleMap.setMyLocationEnabled(true);
                // Waits for the map-loaded callback because the bounds-based camera update in
                // zoomToClosest needs the map to have its final size.
                this.googleMap.setOnMapLoadedCallback(() -> {
                    if (this.location != null) {
                        zoomToClosest();
                    }
                });
            });
        }
        // A second loader request alongside the one from construct; whichever task finishes first
        // calls showLoader(false).
        this.activity.showLoader(true);
        new GetStoreMessageTask().startTask();
    }

    /**
     * zoneView is created only when the delivery tab was added, so it may be null here.
     */
    @Override
    public void onDestroy() {
        if (this.zoneView != null) {
            this.zoneView.removeMap();
        }
        super.onDestroy();
    }

    // Private
    private void reloadDatas() {
        this.shopDetailsHoraireLabel.setText(this.shop.horaireText(this.activity));

        Typeface typefaceBlack = SSFonts.getGothamBlack(this.activity);
        Typeface typefaceMedium = SSFonts.getGothamMedium(this.activity);

        String typeString = this.shop.typeText(this.activity);
        SpannableStringBuilder typeSpannableString = new SpannableStringBuilder(typeString);
        // The character count of this resource string sets where the medium-weight span ends and
        // the black-weight span starts.
        String defaultBlack = this.activity.getResources().getString(R.string.ixdavan_black);
        int length = defaultBlack.length();

        // Span ends are exclusive. For example, with length 8 this covers characters 0–7, or the
        // whole text when it is shorter.
        typeSpannableString.setSpan(new CustomTypefaceSpan("", typefaceMedium), 0, Math.min(length, typeString.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The black span is added only when the type text is longer than that split point; shorter
        // text is all medium weight.
        if (typeString.length() > length) {
            typeSpannableString.setSpan(new CustomTypefaceSpan("", typefaceBlack), length, typeString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        this.shopDetailsTypeTextView.setText(typeSpannableString);

        this.shopDetailsLabelTextView.setText(this.shop.getNom());
        this.shopDetailsAdresseTextView.setText(this.shop.getAdresseComplete());
        // Telephone
        if (this.shop.getTelephone().length() > 0) {
            this.shopDetailsTelephoneButton.setText(this.shop.getTelephone());
            this.shopDetailsTelephoneButton.setVisibility(View.VISIBLE);
        } else {
            this.shopDetailsTelephoneButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden; it only matters once the button
        // is visible.
        this.shopDetailsTelephoneButton.setOnClickListener(v -> telephoneAction());
    }

    /**
     * Builds bounds that hold the shop and, when known, the user. It then moves the camera so both
     * fit inside a 150 px margin. With no location, the bounds hold a single point.
     */
    private void zoomToClosest() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(new LatLng(this.shop.getLatitude(), this.shop.getLongitude()));
        if (this.location != null) {
            builder.include(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
        }
        LatLngBounds bounds = builder.build();
        int padding = 150; // offset from edges of the map in pixels
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Shows the loader; SelectTask.onPostExecute hides it again, whatever the outcome.
     */
    private void selectAction() {
        this.activity.showLoader(true);
        new SelectTask().startTask();
    }

    /**
     * Removes both map fragments from the activity's fragment manager, each in its own
     * transaction. commit() applies the removal asynchronously, not before onPause returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        Fragment zoneMapFragment = this.activity.getSupportFragmentManager().findFragmentById(R.id.shopsZoneMapFragment);
        if (zoneMapFragment != null) {
            FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
            ft.remove(zoneMapFragment);
            ft.commit();
        }

        Fragment detailsMapFragment = this.activity.getSupportFragmentManager().findFragmentById(R.id.shopsDetailsMapFragment);
        if (detailsMapFragment != null) {
            FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
            ft.remove(detailsMapFragment);
            ft.commit();
        }
    }

    /**
     * Skips the shop when either coordinate is exactly 0.0. Otherwise it moves the camera to zoom
     * level 14 on the shop and adds a marker whose icon is MarkerShopView drawn to a bitmap.
     */
    private void centerOnShop() {
        if (this.shop != null && this.shop.getLongitude() != 0.0 && this.shop.getLatitude() != 0.0) {
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(this.shop.getLatitude(), this.shop.getLongitude()), 14.0f);
            googleMap.moveCamera(center);

            MarkerShopView markerShopView = new MarkerShopView(this.activity, this.shop);
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(this.shop.getLatitude(), this.shop.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerShopView))));
        }
    }

    /**
     * Tab order is fixed: hours always at 0, services at 1 only with prestations, delivery last
     * only when the setup flag equals "1" and the shop has polygons. For example, no prestations
     * plus zones gives [hours, zones], and prestations with no zones gives [hours, services].
     */
    private void setupViewPager(ViewPager viewPager) {
        CustomPagerAdapter adapter = new CustomPagerAdapter();

        // Horaire
        adapter.addView(new SSHoraireView(this.activity), this.activity.getResources().getString(R.string.horaires));

        // Services
        if (this.prestations.size() > 0) {
            adapter.addView(new SSServicesView(this.activity), this.activity.getResources().getString(R.string.services));
        }

        // Livraison
        if (SSSetupDAO.configuration(this.activity, "_MAPBOX_DISPLAY_DELIVERY_ZONE_ENABLED_").contentEquals("1")) {
            List<List<LatLng>> polygons = SSShopDAO.polygons(this.activity, this.shop.getIdShop());
            if (polygons.size() > 0) {
                // Kept in a field so onDestroy can call removeMap on it.
                this.zoneView = new SSZoneView(this.activity, this.shop);
                adapter.addView(this.zoneView, this.activity.getResources().getString(R.string.zones_de_livraison));
            }
        }

        viewPager.setAdapter(adapter);
        // Selects index 0, then 1, then returns to 0, so the pager visits its second page once
        // before showing the first. ViewPager clamps the index when there is only one page.
        for(int i=0; i<=1; i++) {
            viewPager.setCurrentItem(i);
        }
        viewPager.setCurrentItem(0);
        // An offscreen limit of 1 keeps the neighbour of the visible tab attached rather than
        // destroyed.
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Keeps page views and their titles in two parallel lists whose index is the tab position.
     * Pages are the views themselves rather than separate keys.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private final List<View> liste = new ArrayList<>();
        private final List<String> TitleList = new ArrayList<>();

        public void addView(View view, String title) {
            liste.add(view);
            TitleList.add(title);
        }

        /**
         * Recomputes the delivery tab's index the same way setupViewPager lays tabs out: 2 with
         * prestations, 1 without. When that page is destroyed, the zone map fragment is removed
         * before the view is detached.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            int livraisonPosition = 2;
            if (prestations.size() == 0) {
                livraisonPosition = 1;
            }

            if (position == livraisonPosition) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.shopsZoneMapFragment);
                if (fragment != null) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
            }
            ((ViewPager) collection).removeView((View)view);
        }

        /**
         * Position 0 reloads the hours view with the shop id and current joursFermes, and the
         * services page reloads its data each time it is created. The delivery page is returned as
         * stored.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Object res = null;

            if (position == 0) {
                SSHoraireView horaireView = (SSHoraireView)liste.get(0);
                horaireView.load(shop.getIdShop(), joursFermes);
                res = horaireView;
            } else if (prestations.size() > 0 && position == 1) {
                SSServicesView servicesView = (SSServicesView)liste.get(1);
                servicesView.reloadDatas(shop.getIdShop());
                res = servicesView;
            } else if (prestations.size() == 0 && position == 1 || position == 2) {
                res = liste.get(position);
            } else {
                SSHoraireView horaireView = (SSHoraireView)liste.get(0);
                horaireView.load(shop.getIdShop(), joursFermes);
                res = horaireView;
            }

            // A view can have only one parent and addView throws otherwise, so a page still
            // attached elsewhere is detached first.
            View  view = liste.get(position);
            if (view != null) {
                if (view.getParent() != null) {
                    ViewGroup parentViewGroup = (ViewGroup) view.getParent();
                    parentViewGroup.removeView(view);
                }
            }
            collection.addView(view);
            return res;
        }

        /**
         * Overload taking a ViewGroup; unlike the overload above, it only detaches the view.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return liste.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches page objects by identity, which holds because instantiateItem returns the
            // page view itself.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown by the TabLayout after setupWithViewPager links it to this adapter.
            return TitleList.get(position);
        }
    }

    // Phonecall
    public void phoneAction() {
        // Define the Intent for making a call
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.shop.getTelephone().replace(" ", "")));
        // Perform the call
        startActivity(callIntent);
    }

    /**
     * Goes through the permissions dispatcher instead of calling phoneAction directly, because the
     * ACTION_CALL intent in phoneAction starts the call without the dialer and needs the
     * CALL_PHONE permission.
     */
    public void telephoneAction() {
        SSShopDetailFragmentPermissionsDispatcher.phoneActionWithPermissionCheck(this);
    }

    /**
     * Forwards the grant results to the same dispatcher so it can act on the request started in
     * telephoneAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SSShopDetailFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // Class
    private class LoadDatasTask extends SSAsyncTask {
        /**
         * Stays null when the request fails; onPostExecute then leaves only the regular hours
         * label showing.
         */
        private JSONObject storesClosure;

        /**
         * Any exception from the web service is swallowed, and both paths return the parent's
         * result.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.storesClosure = SSWebServices.storesClosure(activity, shop.getIdShop());
            } catch (Exception e) {
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        /**
         * Hides the loader before the view check so it never stays on screen. The state is then
         * reset: hours label shown, closure layout hidden and emptied, joursFermes cleared. A
         * second run therefore does not stack duplicate rows or days.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            // Fermeture
            SSShopDetailFragment.this.shopDetailsHoraireLabel.setVisibility(View.VISIBLE);
            SSShopDetailFragment.this.shopDetailsFermeturesLayout.setVisibility(View.GONE);
            SSShopDetailFragment.this.shopDetailsFermeturesLayout.removeAllViews();

            SSShopDetailFragment.this.joursFermes.clear();
            // A "next" array, even an empty one, switches the screen from the hours label to the
            // closure layout.
            if (this.storesClosure != null) {
                JSONArray fermetures = SSJSONUtils.getJSONArray(this.storesClosure, "next");
                if (fermetures != null) {
                    SSShopDetailFragment.this.shopDetailsHoraireLabel.setVisibility(View.GONE);
                    SSShopDetailFragment.this.shopDetailsFermeturesLayout.setVisibility(View.VISIBLE);
                    // Close exceptionnel
                    if (SSJSONUtils.getBooleanValue(this.storesClosure, "closed")) {
                        SSHelveticaNeueMediumTextView fermetureTextView = new SSHelveticaNeueMediumTextView(activity);
                        LinearLayout.LayoutParams fermetureTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        fermetureTextViewLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 10), 0, 0);
                        fermetureTextView.setLayoutParams(fermetureTextViewLayoutParams);
                        fermetureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        fermetureTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_red));
                        fermetureTextView.setText(R.string.exceptionnellement_ferme);

                        SSShopDetailFragment.this.shopDetailsFermeturesLayout.addView(fermetureTextView);
                    }
                    // Fermeture
                    for(int i=0; i<fermetures.length(); i++) {
                        JSONObject fermeture = SSJSONUtils.getJSONObject(fermetures, i);
                        String timeMode = SSJSONUtils.getStringValue(fermeture, "timemode");

                        LinearLayout periodLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams periodLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        periodLayoutLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 20), 0, 0);
                        periodLayout.setLayoutParams(periodLayoutLayoutParams);
                        periodLayout.setOrientation(LinearLayout.HORIZONTAL);
                        periodLayout.setBaselineAligned(false);
                        periodLayout.setGravity(Gravity.CENTER_VERTICAL);
                        SSShopDetailFragment.this.shopDetailsFermeturesLayout.addView(periodLayout);

                        ImageView periodImageView = new ImageView(activity);
                        LinearLayout.LayoutParams periodImageViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 18), SSUtils.getValueInDP(activity, 18));
                        periodImageView.setLayoutParams(periodImageViewLayoutParams);
                        periodImageView.setImageResource(R.drawable.ss_comein_info);
                        periodImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_red));


                        periodLayout.addView(periodImageView);

                        String periodeString = "";
                        // For "ponct" entries, the first 10 characters of from and to are taken as
                        // the date part and characters 11 to 15 as the HH:mm time.
                        if (timeMode.contentEquals("ponct")) {
                            String from = SSJSONUtils.getStringValue(fermeture, "from");
                            String to   = SSJSONUtils.getStringValue(fermeture, "to");

                            Date dateFrom = SSFormatters.date(activity, from, SSFormattersTemplate.yyyyMMddHHmmss);
                            Date dateTo = SSFormatters.date(activity, to, SSFormattersTemplate.yyyyMMddHHmmss);
                            // The substrings run only once both strings parse, and they assume
                            // each holds at least 16 characters.
                            if (dateFrom != null && dateTo != null) {
                                String fromDate = from.substring(0, 10);
                                String toDate   = to.substring(0, 10);
                                // Same day
                                if (fromDate.contentEquals(toDate)) {
                                    String fromHour = from.substring(11, 16);
                                    String toHour   = to.substring(11, 16);
                                    // 00:00 to 23:59 on the same date means the whole day, so only
                                    // the date is shown.
                                    if (fromHour.contentEquals("00:00") && toHour.contentEquals("23:59")) {
                                        // Le d MMMM yyyy
                                        periodeString = SSFormatters.string(activity, dateFrom, SSFormattersTemplate.LedMMMMyyyy);
                                    } else if (fromHour.contentEquals("00:00") && !toHour.contentEquals("23:59")) {
                                        // Jusqu'à ? d MMMM yyyy
                                        periodeString = SSFormatters.string(activity, dateTo, SSFormattersTemplate.LedMMMMyyyyjusquaHHmm);
                                    } else if (!fromHour.contentEquals("00:00") && toHour.contentEquals("23:59")) {
                                        // à partir de ?  d MMMM yyyy
                                        periodeString = SSFormatters.string(activity, dateFrom, SSFormattersTemplate.LedMMMMyyyyapartirdeHHmm);
                                    } else {
                                        // Du ? au ? le d MMMM yyyy
                                        periodeString = SSFormatters.string(activity, dateFrom, SSFormattersTemplate.LedMMMMyyyydexay);
                                        // This branch uses the formatter's output as a
                                        // string-resource name. It then substitutes the start and
                                        // end hours for {{0}} and {{1}}. An empty output leaves
                                        // periodeString empty.
                                        if (periodeString.length() > 0) {
                                            periodeString = SSUtils.getStringResourceByName(periodeString, activity);
                                            periodeString = periodeString.replace("{{0}}", fromHour).replace("{{1}}", toHour);
                                        }
                                    }
                                } else {
                                    // du ? le d MMMM yyyy au ? le d MMMM yyyy
                                    String fromDateString = SSFormatters.string(activity, dateFrom, SSFormattersTemplate.dMMMMyyyy);
                                    String toDateString = SSFormatters.string(activity, dateTo, SSFormattersTemplate.dMMMMyyyy);
                                    String fromHour = from.substring(11, 16);
                                    String toHour   = to.substring(11, 16);
                                    // Across several dates, whole-day bounds show only the two
                                    // dates; otherwise the text also carries both hours.
                                    if (fromHour.contentEquals("00:00") && toHour.contentEquals("23:59")) {
                                        String format = getString(R.string.du_x_au_y);
                                        periodeString = format.replace("{{0}}", fromDateString).replace("{{1}}", toDateString);
                                    } else {
                                        String format = getString(R.string.du_x_a_y_au_n_a_m);
                                        periodeString = format.replace("{{0}}", fromDateString).replace("{{1}}", fromHour).replace("{{2}}", toDateString).replace("{{3}}", toHour);
                                    }
                                }
                                // Définition des jours de fermetures
                                int fromDayOfWeek   = SSFormatters.dayOfWeek(dateFrom);
                                int toDayOfWeek     = SSFormatters.dayOfWeek(dateTo);
                                if (fromDayOfWeek <= toDayOfWeek) {
                                    for(int j=fromDayOfWeek; j<toDayOfWeek+1; j++) {
                                        SSShopDetailFragment.this.joursFermes.add(j);
                                    }
                                } else {
                                    for(int j=fromDayOfWeek; j<7; j++) {
                                        SSShopDetailFragment.this.joursFermes.add(j);
                                    }
                                    for(int j=0; j<toDayOfWeek+1; j++) {
                                        SSShopDetailFragment.this.joursFermes.add(j);
                                    }
                                }
                            }
                        } else if (timeMode.contentEquals("periodique")) {
                            // For "periodique" entries, each listed day adds a phrase, and phrases
                            // are joined with ", ".
                            JSONArray days = SSJSONUtils.getJSONArray(fermeture, "days");
                            if (days != null) {
                                for(int j=0; j<days.length(); j++) {
                                    JSONObject day = SSJSONUtils.getJSONObject(days, j);
                                    int dayNumber = SSJSONUtils.getIntValue(day, "day_number");
                                    boolean closedAM = SSJSONUtils.getBooleanValue(day, "is_closed_am");
                                    boolean closedPM = SSJSONUtils.getBooleanValue(day, "is_closed_pm");
                                    if (periodeString.length() > 0) {
                                        periodeString += ", ";
                                    }
                                    // Day name, week starting on monday
                                    int weekday = ((dayNumber + 6) % 7);
                                    String weekdayString = SSUtils.getStringResourceByName("jour_" + weekday, activity);
                                    // Both halves closed gives "all day", a single closed half
                                    // gives morning or evening, and when neither flag is set the
                                    // actual times decide the text.
                                    if (closedAM && closedPM) {
                                        // ex: le lundi toute la journée
                                        periodeString += getString(R.string.les_n_toute_la_journee).replace("{{0}}", weekdayString);
                                    } else if (closedAM && !closedPM) {
                                        // ex: le lundi matin
                                        periodeString += getString(R.string.les_n_le_matin).replace("{{0}}", weekdayString);
                                    } else if (!closedAM && closedPM) {
                                        // ex: le lundi soir
                                        periodeString += getString(R.string.les_n_le_soir).replace("{{0}}", weekdayString);
                                    } else {
                                        // ex: le lundi de X à Y
                                        String timeDebAM = SSJSONUtils.getStringValue(day, "time_deb_am");
                                        String timeEndAM  = SSJSONUtils.getStringValue(day, "time_end_am");
                                        String timeDebPM = SSJSONUtils.getStringValue(day, "time_deb_pm");
                                        String timeEndPM  = SSJSONUtils.getStringValue(day, "time_end_pm");
                                        // timeDeb and timeEnd take the AM value and fall back to
                                        // the PM value when it is empty; they serve when only one
                                        // time slot is filled.
                                        String timeDeb = SSJSONUtils.getStringValue(day, "time_deb_am");
                                        if (timeDeb.length() == 0) {
                                            timeDeb = SSJSONUtils.getStringValue(day, "time_deb_pm");
                                        }
                                        String timeEnd = SSJSONUtils.getStringValue(day, "time_end_am");
                                        if (timeEnd.length() == 0) {
                                            timeEnd = SSJSONUtils.getStringValue(day, "time_end_pm");
                                        }

                                        // The two-slot wording needs all four times to be
                                        // non-empty and not the literal text "false".
                                        if (timeDebAM.length() > 0 && !timeDebAM.contentEquals("false") && timeEndAM.length() > 0 && !timeEndAM.contentEquals("false") && timeDebPM.length() > 0 && !timeDebPM.contentEquals("false") && timeEndPM.length() > 0 && !timeEndPM.contentEquals("false")) {
                                            // A slot starting at 00:00 is worded as "until X"
                                            // rather than "from X to Y", which gives four
                                            // combinations for the two slots.
                                            if (timeDebAM.contentEquals("00:00") && timeDebPM.contentEquals("00:00")) {
                                                // jusqu'à X et jusqu'à Y
                                                String format = getString(R.string.les_n_jusqu_a_x_et_jusqu_a_y);
                                                periodeString += format.replace("{{0}}", weekdayString).replace("{{1}}", timeEndAM).replace("{{2}}", timeEndPM);
                                            } else if (timeDebAM.contentEquals("00:00") && !timeDebPM.contentEquals("00:00")) {
                                                // jusqu'à X et de Y à Z
                                                String format = getString(R.string.les_n_de_jusqu_a_x_et_de_y_a_z);
                                                periodeString += format.replace("{{0}}", weekdayString).replace("{{1}}", timeEndAM).replace("{{2}}", timeDebPM).replace("{{3}}", timeEndPM);
                                            } else if (!timeDebAM.contentEquals("00:00") && timeDebPM.contentEquals("00:00")) {
                                                // de X à Y et jusqu'à Z
                                                String format = getString(R.string.les_n_de_x_a_y_et_jusqu_a_z);
                                                periodeString += format.replace("{{0}}", weekdayString).replace("{{1}}", timeDebAM).replace("{{2}}", timeEndAM).replace("{{3}}", timeEndPM);
                                            } else {
                                                // de U à V et de X à Y
                                                String format = getString(R.string.les_n_de_u_a_v_et_de_x_a_y);
                                                periodeString += format.replace("{{0}}", weekdayString).replace("{{1}}", timeDebAM).replace("{{2}}", timeEndAM).replace("{{3}}", timeDebPM).replace("{{4}}", timeEndPM);
                                            }
                                        } else if (!timeDeb.isEmpty() && !timeEnd.isEmpty()) {
                                            if (timeDeb.contentEquals("00:00")) {
                                                periodeString += getString(R.string.les_x_jusqu_a_y).replace("{{0}}", weekdayString).replace("{{1}}", timeEnd);
                                            } else {
                                                // de X à Y
                                                periodeString += getString(R.string.les_n_de_x_a_y).replace("{{0}}", weekdayString).replace("{{1}}", timeDeb).replace("{{2}}", timeEnd);
                                            }
                                        }
                                    }

                                    // Each listed day is recorded as closed, whether it is closed
                                    // all day or only part of it.
                                    SSShopDetailFragment.this.joursFermes.add(weekday);
                                }
                            }
                        }
                        // Capitalises the first character; the emptiness check matters because
                        // substring(0,1) would throw on an empty string.
                        if (!periodeString.isEmpty()) {
                            periodeString = periodeString.substring(0,1).toUpperCase() + periodeString.substring(1);
                        }

                        SSHelveticaNeueMediumTextView periodTextView = new SSHelveticaNeueMediumTextView(activity);
                        LinearLayout.LayoutParams periodTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        periodTextViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 7), 0, 0, 0);
                        periodTextView.setLayoutParams(periodTextViewLayoutParams);
                        periodTextView.setGravity(Gravity.CENTER);
                        periodTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        periodTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_red));
                        periodTextView.setText(periodeString);

                        periodLayout.addView(periodTextView);

                        // Message
                        String message = SSJSONUtils.getStringValue(fermeture, "message");
                        if (!message.isEmpty()) {
                            SSHelveticaNeueMediumTextView periodMessageTextView = new SSHelveticaNeueMediumTextView(activity);
                            LinearLayout.LayoutParams periodMessageTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            periodMessageTextViewLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 5), 0, 0);
                            periodMessageTextView.setLayoutParams(periodMessageTextViewLayoutParams);
                            periodMessageTextView.setGravity(Gravity.CENTER);
                            periodMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            periodMessageTextView.setTextColor(Color.WHITE);
                            periodMessageTextView.setText(message);
                            SSShopDetailFragment.this.shopDetailsFermeturesLayout.addView(periodMessageTextView);
                        }

                        // A 10 dp spacer after every closure entry keeps the rows apart.
                        Space space = new Space(activity);
                        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(activity, 10));
                        space.setLayoutParams(spaceLayoutParams);
                        SSShopDetailFragment.this.shopDetailsFermeturesLayout.addView(space);
                    }
                }
            }
            // The tabs are built only after joursFermes is filled, so the hours page loads with
            // the closed days. This also runs when the fetch failed, with no closures.
            setupViewPager(shopDetailsTabViewPager);
            shopDetailsTabLayout.setupWithViewPager(shopDetailsTabViewPager);
        }
    }

    /**
     * Fetches the store record in the background and keeps its "messages" array; a null store or
     * an exception leaves messages null.
     */
    private class GetStoreMessageTask extends SSAsyncTask {
        private JSONArray messages;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject store = SSWebServices.store(activity, String.valueOf(shop.getIdShop()));
                if (store != null) {
                    this.messages = SSJSONUtils.getJSONArray(store, "messages");
                }
            } catch (Exception e) {
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            // Resets the layout first; it becomes visible again only when at least one message is
            // added below.
            SSShopDetailFragment.this.shopDetailsMessagesLayout.setVisibility(View.GONE);
            SSShopDetailFragment.this.shopDetailsMessagesLayout.removeAllViews();

            if (this.messages != null) {
                for(int i=0; i<this.messages.length(); i++) {
                    JSONObject message = SSJSONUtils.getJSONObject(this.messages, i);
                    boolean activeApp = SSJSONUtils.getBooleanValue(message, "active_app");
                    String title = SSJSONUtils.getStringValue(message, "title");
                    String messageString = SSJSONUtils.getStringValue(message, "message");
                    // A message shows only when active_app is true and both title and text are
                    // non-empty. Title and text are joined by a newline and trimmed.
                    if (activeApp && title.length() > 0 && messageString.length() > 0) {
                        SSHelveticaNeueTextView messageTextView = new SSHelveticaNeueTextView(activity);
                        LinearLayout.LayoutParams messageTextViewLayoutParams = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
                        messageTextViewLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 25), 0, 0);
                        messageTextView.setLayoutParams(messageTextViewLayoutParams);
                        messageTextView.setTextColor(Color.WHITE);
                        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        String textString = title + "\n" + messageString;
                        textString = textString.trim();
                        messageTextView.setText(textString);
                        SSShopDetailFragment.this.shopDetailsMessagesLayout.addView(messageTextView);
                        SSShopDetailFragment.this.shopDetailsMessagesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Points the cart at this shop. It reads the cart's "now" type and its order date and time,
     * then calls cartSetBackground with this shop's id. A null result counts as success and clears
     * the preset-address flag, while a non-null result's "error" text becomes errorMessage.
     */
    private class SelectTask extends SSAsyncTask {
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject cart = SSWebServices.cart(activity);
                JSONArray address = SSWebServices.address(activity);
                // When cart or address is null, nothing is sent and errorMessage stays empty, so
                // onPostExecute still moves to the map screen.
                if (cart != null && address != null) {
                    int typeTransaction = SSJSONUtils.getIntValue(cart, "now");
                    String orderDate = SSJSONUtils.getStringValue(cart, "order_date");
                    String orderTime = SSJSONUtils.getStringValue(cart, "order_time");
                    String orderTimeFormat = orderDate + " " + orderTime;
                    Date datetime = SSFormatters.date(activity, orderTimeFormat, SSFormattersTemplate.yyyyMMddHHmmss);

                    JSONObject result = SSGeolocation.shared().cartSetBackground(activity, typeTransaction, datetime, true, shop.getIdShop(), true);
                    if (result == null) {
                        SSGeolocation.shared().setPresetAdresse(false);
                    } else {
                        this.errorMessage = SSJSONUtils.getStringValue(result, "error");
                    }
                }
            } catch (Exception e) {
                // An exception also leaves errorMessage empty, with the same navigation outcome as
                // success.
                return null;
            }
            return null;
        }

        /**
         * Unlike the other tasks, this does not check getView. An error text opens a dialog with a
         * single OK button; otherwise the footer switches to the map tab and SSCarteFragment
         * replaces this screen.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (!this.errorMessage.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(activity.getString(R.string.retrait_impossible));
                alertDialog.setMessage(this.errorMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.ok),
                        (dialog, which) -> {
                        });
                alertDialog.show();
            } else {
                activity.getNavigationFooterView().selectCarte();
                activity.setFragment(new SSCarteFragment(), false);
            }
        }
    }

    // Variables
    private GoogleMap googleMap;
    /**
     * Set through setLocation; when non-null, it makes the map widen its bounds to include the
     * user.
     */
    private Location location;
    /**
     * Weekday indices of closed days, rebuilt by LoadDatasTask and passed to the hours tab; it can
     * contain duplicates.
     */
    private final List<Integer> joursFermes = new ArrayList<>();
    /**
     * Filled in construct; whether it is empty decides whether the Services tab exists and shifts
     * every later tab index.
     */
    private final List<SSPrestation> prestations = new ArrayList<>();
    /**
     * Set only when the delivery tab is created; onDestroy releases its map.
     */
    private SSZoneView zoneView;

    /**
     * Required before construct; every header, map and task step reads it.
     */
    public SSShop shop;
}

/*
 * Shows shops on a Google map and in a list that share one list of SSShop rows loaded from
 * SSShopDAO. The rows are filtered by type and, unless a filter button or an address search asks
 * otherwise, by the map's visible region. construct builds the list header with three type filters
 * and an address button, then waits for the map; after that, every camera idle reloads the rows
 * and redraws the markers, and a marker tap selects and scrolls to its list row. Marker-to-shop
 * lookup goes through markerSSShopHashMap, which showMarkers rebuilds together with markers.
 * Device location drives the closest-shop zoom and the address label, and each reload starts a
 * background task that updates closed flags from a web service.
 */
package com.ixdavan.common.fragments.shop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.shop.SSShopAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.webservices.SSWebServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses activity from SSFragmentParent for context, navigation bar, message banner and back stack;
 * construct does all view wiring and needs the inflated view.
 */
public class SSShopFragment extends SSFragmentParent {

    private ListView listViewShop;
    /**
     * Single list backing both the adapter and the markers; reloadDatas clears and refills it in
     * place and never replaces it, so the adapter created in construct always sees the current
     * rows.
     */
    private final List<SSShop> shops = new ArrayList<>();
    private SSShopAdapter adapter;
    private GoogleMap googleMap;
    /**
     * Last camera state read from shared preferences in construct. When zoom, latitude and
     * longitude are all non-zero, the map jumps there once its layout loads; zoomToPosition uses
     * tilt and bearing.
     */
    private Float latitudeSaved, longitudeSaved, zoomSaved, tiltSaved, bearingSaved;
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Set once getMapAsync delivers the map; until then reloadDatas updates only the list and
     * skips markers.
     */
    private Boolean mapIsLoaded = false;
    /**
     * Visible area captured on each camera idle and passed to SSShopDAO as the region filter; it
     * is null before the first idle and is passed on as null.
     */
    private VisibleRegion region = null;
    /**
     * Lets only the first showMarkers call that has a map zoom to the closest shop.
     */
    private Boolean firstLoad = true;

    private TextView shopsButtonLabel;
    private LinearLayout shopsLayout;
    private LinearLayout cornerLayout;
    private TextView cornerButtonLabel;
    private LinearLayout retailLayout;
    private TextView retailButtonLabel;
    private Button adresseButton;
    /**
     * Last bounds built by setBoundsAndMoves; if they exist before the map layout has loaded, the
     * map-loaded callback animates to them.
     */
    private LatLngBounds bounds = null;
    /**
     * True after the map-loaded callback; the padded newLatLngBounds update is only applied after
     * this, because it needs a laid-out map.
     */
    private Boolean mapLayoutIsLoaded = false;
    /**
     * Counts per type key 0, 1 and 2 from SSShopDAO.countByType, used to label the three filter
     * buttons.
     */
    private HashMap<Integer, Integer> typesCount;
    /**
     * -1 means no filter; 0, 1 or 2 keeps a single type, matching shopsLayout, cornerLayout and
     * retailLayout.
     */
    private int typeSelected = -1;
    /**
     * Latest device position, first from getLastKnownLocation and then from location updates; it
     * stays null without permission or a fix.
     */
    private Location locationUser;
    private LocationListener locationListener;

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_shops;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.shops);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shops, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // Nothing is wired when the view is missing, since every later step needs the inflated
        // layout.
        if (getView() == null) return;

        listViewShop = getView().findViewById(R.id.listViewShop);

        // These keys are only read here, so zoomToPosition moves to whatever was last stored under
        // them.
        latitudeSaved = SSUtils.getSharedPreferenceFloatValue(activity, "latitudeShopFragment");
        longitudeSaved = SSUtils.getSharedPreferenceFloatValue(activity, "longitudeShopFragment");
        zoomSaved = SSUtils.getSharedPreferenceFloatValue(activity, "zoomShopFragment");
        tiltSaved = SSUtils.getSharedPreferenceFloatValue(activity, "tiltShopFragment");
        bearingSaved = SSUtils.getSharedPreferenceFloatValue(activity, "bearingShopFragment");

        // The header is added before setAdapter, so it occupies list position 0 and every shop row
        // is shifted down by one.
        initHeader();

        adapter = new SSShopAdapter(activity, shops);
        listViewShop.setAdapter(adapter);
        // Clears any highlight set by a marker tap before opening the detail screen.
        listViewShop.setOnItemClickListener((parent, view1, position, id) -> {
            for (SSShop shop1 : shops) shop1.setSelected(false);
            adapter.notifyDataSetChanged();
            // The item comes from the list's own adapter, which also covers the header; a header
            // tap yields no shop, and the null check skips it.
            SSShop shop = (SSShop) parent.getAdapter().getItem(position);
            if (shop != null) {
                final SSShopDetailFragment detailFragment = new SSShopDetailFragment();
                detailFragment.setParent(SSShopFragment.this);
                detailFragment.setShop(shop);
                // The detail screen gets the current device location, which may be null.
                detailFragment.setLocation(locationUser);
                activity.addFragmentToBackStack(detailFragment, true);
                activity.hideMessage();
                SSTracking.trackEvent(activity, "shops", "repère", shop.getNom(), "shops/map");
            }
        });

        // First load runs with region still null and no map yet, so only the list is filled here.
        reloadDatas(false, false);

        SSSupportMapFragment mapfragment = (SSSupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.shopsMapFragment);
        if (mapfragment != null) {
            // Whenever the map fragment's listener fires, the list is told not to intercept the
            // current touch gesture, which keeps drags on the map instead of scrolling the list.
            mapfragment.setListener(() -> listViewShop.requestDisallowInterceptTouchEvent(true));

            mapfragment.getMapAsync(gMap -> {

                googleMap = gMap;

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                // Location setup goes through the dispatcher rather than calling activeLocation
                // directly; activeLocation also checks ACCESS_FINE_LOCATION itself before enabling
                // the location layer.
                SSShopFragmentPermissionsDispatcher.activeLocationWithPermissionCheck(SSShopFragment.this);

                // Starting view before any saved position or bounds: move instantly to a fixed
                // point, then animate to zoom 5.
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(47.078926, 2.183234));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(5.0f);

                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);

                // The flag is set before showMarkers so later reloads also redraw markers; this
                // call draws the rows already loaded and triggers the one-time closest-shop zoom.
                mapIsLoaded = true;
                showMarkers(false);

                // Each pan or zoom ends here: region becomes the new visible area and the list and
                // markers reload for it. Passing false keeps the camera still, so the reload does
                // not set off another idle.
                googleMap.setOnCameraIdleListener(() -> {
                    region = googleMap.getProjection().getVisibleRegion();
                    reloadDatas(false, false);
                });

                googleMap.setOnMapLoadedCallback(() -> {
                    mapLayoutIsLoaded = true;
                    // A saved position takes priority over computed bounds; if any of the three
                    // values is zero, the bounds are used instead, when they exist.
                    if ((zoomSaved != 0) && (latitudeSaved != 0) && (longitudeSaved != 0)) {
                        zoomToPosition(latitudeSaved, longitudeSaved, zoomSaved);
                    } else if (bounds != null) {
                        // 150 px padding around the bounds, the same value setBoundsAndMoves uses.
                        int padding = 150;

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        googleMap.animateCamera(cu);
                    }
                });

                // Finds the tapped marker's shop, marks only that row selected and scrolls the
                // list to it. The target is position + 1 because the header sits at list position
                // 0; for example, the shop at index 2 scrolls to row 3. Returning true consumes
                // the click, so the map's default info window and camera move don't happen.
                googleMap.setOnMarkerClickListener(marker -> {
                    SSShop currentShop = markerSSShopHashMap.get(marker);
                    for (SSShop shop : shops) shop.setSelected(false);
                    int position = 0;
                    for (SSShop shop : shops) {
                        // Matches by shop id rather than by object, so the row is found even if
                        // shops was refilled with new objects.
                        if ((currentShop != null) && (shop.getIdShop() == currentShop.getIdShop())) {
                            shop.setSelected(true);
                            adapter.notifyDataSetChanged();
                            listViewShop.smoothScrollToPosition(position+1);
                            break;
                        }
                        position++;
                    }
                    return true;
                });
            });
        }

        // Counts cover all stored shops, not just the visible region, and are read after
        // initHeader so updateTypeCount has labels to fill.
        typesCount = SSShopDAO.countByType(activity);
        updateTypeCount();
    }

    private void initHeader() {

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        // Inflated with listViewShop as parent but not attached; addHeaderView at the end attaches
        // it.
        View header = mInflater.inflate(R.layout.view_header_list_shops, listViewShop, false);

        shopsButtonLabel = header.findViewById(R.id.shopsButtonLabel);
        shopsLayout = header.findViewById(R.id.shopsLayout);
        cornerLayout = header.findViewById(R.id.cornerLayout);
        RelativeLayout cornerBackgroundLayout = header.findViewById(R.id.cornerBackgroundLayout);
        ImageView cornerImageView = header.findViewById(R.id.cornerImageView);
        cornerButtonLabel = header.findViewById(R.id.cornerButtonLabel);
        retailLayout = header.findViewById(R.id.retailLayout);
        RelativeLayout retailBackgroundLayout = header.findViewById(R.id.retailBackgroundLayout);
        ImageView retailImageView = header.findViewById(R.id.retailImageView);
        retailButtonLabel = header.findViewById(R.id.retailButtonLabel);
        adresseButton = header.findViewById(R.id.adresseButton);

        // This local count hides the field, which construct fills only after this method returns.
        // A button is hidden when its type has zero shops and keeps its layout visibility when the
        // key is absent.
        HashMap<Integer, Integer> typesCount = SSShopDAO.countByType(activity);
        if (typesCount.get(0) != null) {
            Integer shopsCount = typesCount.get(0);
            shopsLayout.setVisibility((shopsCount != null) && (shopsCount > 0) ? View.VISIBLE : View.GONE);
        }
        if (typesCount.get(1) != null) {
            Integer cornersCount = typesCount.get(1);
            cornerLayout.setVisibility((cornersCount != null) && (cornersCount > 0) ? View.VISIBLE : View.GONE);
        }
        if (typesCount.get(2) != null) {
            Integer retailsCount = typesCount.get(2);
            retailLayout.setVisibility((retailsCount != null) && (retailsCount > 0) ? View.VISIBLE : View.GONE);
        }

        // The search screen reports a chosen place; its description becomes the button text, and
        // the camera frames that place with its nearest shop.
        adresseButton.setOnClickListener(view -> {
            final SSShopRechercheFragment shopRechercheFragment = new SSShopRechercheFragment();
            shopRechercheFragment.setOnShopRechercheFragmentListener((fragment, latitude, longitude, description) -> {
                adresseButton.setText(description);
                zoomToClosest(latitude, longitude);
            });
            activity.addFragmentToBackStack(shopRechercheFragment, true, true);
            activity.hideMessage();
        });

        // Tapping the active filter clears it; tapping another selects it and dims the other two
        // to 0.4 alpha. The corner and retail buttons follow the same pattern.
        shopsLayout.setOnClickListener(view -> {
            if (typeSelected == 0) {
                typeSelected = -1;
                shopsLayout.setAlpha(1);
                cornerLayout.setAlpha(1);
                retailLayout.setAlpha(1);
            } else {
                typeSelected = 0;
                shopsLayout.setAlpha(1);
                cornerLayout.setAlpha(0.4f);
                retailLayout.setAlpha(0.4f);
            }
            // Filter reloads ignore the visible region so every shop of the chosen types shows,
            // and they move the camera to fit all resulting markers.
            reloadDatas(true, true);
        });

        cornerLayout.setOnClickListener(view -> {
            if (typeSelected == 1) {
                typeSelected = -1;
                shopsLayout.setAlpha(1);
                cornerLayout.setAlpha(1);
                retailLayout.setAlpha(1);
            } else {
                typeSelected = 1;
                shopsLayout.setAlpha(0.4f);
                cornerLayout.setAlpha(1);
                retailLayout.setAlpha(0.4f);
            }
            reloadDatas(true, true);
        });

        // Corner button frame: 2 dp stroke in the light theme colour with 12 dp corners, and a
        // filled image background with the same radius.
        GradientDrawable cornerBackgroundLayoutBackgroundDrawable = new GradientDrawable();
        cornerBackgroundLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 2), ContextCompat.getColor(activity, R.color.ss_color_light));
        cornerBackgroundLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 12));
        cornerBackgroundLayout.setBackgroundDrawable(cornerBackgroundLayoutBackgroundDrawable);

        GradientDrawable cornerImageViewBackgroundDrawable = new GradientDrawable();
        cornerImageViewBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_light));
        cornerImageViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 12));
        cornerImageView.setBackground(cornerImageViewBackgroundDrawable);

        retailLayout.setOnClickListener(view -> {
            if (typeSelected == 2) {
                typeSelected = -1;
                shopsLayout.setAlpha(1);
                cornerLayout.setAlpha(1);
                retailLayout.setAlpha(1);
            } else {
                typeSelected = 2;
                shopsLayout.setAlpha(0.4f);
                cornerLayout.setAlpha(0.4f);
                retailLayout.setAlpha(1);
            }
            reloadDatas(true, true);
        });

        // Retail button uses the same frame in white with 10 dp corners.
        GradientDrawable retailBackgroundLayoutBackgroundDrawable = new GradientDrawable();
        retailBackgroundLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 2), Color.WHITE);
        retailBackgroundLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
        retailBackgroundLayout.setBackground(retailBackgroundLayoutBackgroundDrawable);

        GradientDrawable retailImageViewBackgroundDrawable = new GradientDrawable();
        retailImageViewBackgroundDrawable.setColor(Color.WHITE);
        retailImageViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 10));
        retailImageView.setBackground(retailImageViewBackgroundDrawable);

        // The header is sized to full screen width and half the screen height, so a 1080 x 1920
        // screen gives a 1080 x 960 header before the shop rows begin.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height/2);
        header.setLayoutParams(layoutParams);
        listViewShop.addHeaderView(header);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation bar, footer and location banner are shown on every resume; onPause hides
        // the banner again.
        activity.showNavigationBar(true);
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);
        activity.loadMessage(Collections.singletonList(SSMessage.SSMessageLocationHomeTopBanner));

        SSTracking.trackScreen(activity, "shops", "map");

    }

    @Override
    public void onPause() {
        super.onPause();

        activity.hideMessage();
    }

    /**
     * Moves instantly to the given point and zoom with the saved tilt and bearing; it is called
     * only from the map-loaded callback, after googleMap is set.
     */
    private void zoomToPosition(Float latitudeSaved, Float longitudeSaved, Float zoomSaved) {
        LatLng target = new LatLng(latitudeSaved, longitudeSaved);
        CameraPosition position = new CameraPosition(target, zoomSaved, tiltSaved, bearingSaved);
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        googleMap.moveCamera(update);
    }

    /**
     * Fills each filter label from typesCount, using the plural string when the count is above 1
     * and the singular otherwise, so 0 and 1 both use the singular form. {{0}} in the string is
     * replaced by the number; for example, 3 corners gives n_corners with 3 in place of {{0}}.
     */
    public void updateTypeCount() {
        if (typesCount.containsKey(0)) {
            int shopCount = typesCount.get(0);
            if (shopCount > 1) {
                shopsButtonLabel.setText(activity.getResources().getString(R.string.n_shops).replace("{{0}}", "" + shopCount));
            } else {
                shopsButtonLabel.setText(activity.getResources().getString(R.string.un_shop).replace("{{0}}", "" + shopCount));
            }
        }

        if (typesCount.containsKey(1)) {
            int cornerCount = typesCount.get(1);
            if (cornerCount > 1) {
                cornerButtonLabel.setText(activity.getResources().getString(R.string.n_corners).replace("{{0}}", "" + cornerCount));
            } else {
                cornerButtonLabel.setText(activity.getResources().getString(R.string.un_corner).replace("{{0}}", "" + cornerCount));
            }
        }

        if (typesCount.containsKey(2)) {
            int retailCount = typesCount.get(2);
            if (retailCount > 1) {
                retailButtonLabel.setText(activity.getResources().getString(R.string.n_travel_retails).replace("{{0}}", "" + retailCount));
            } else {
                retailButtonLabel.setText(activity.getResources().getString(R.string.un_travel_retail).replace("{{0}}", "" + retailCount));
            }
        }
    }

    /**
     * Reverse-geocodes locationUser into the address button text, using the first address line of
     * the first result. It runs on the calling thread.
     */
    public void getAdresseFromLocation() {

        // Skips a null location or one with a latitude or longitude of exactly zero.
        if ((locationUser == null) || (locationUser.getLatitude() == 0) || (locationUser.getLongitude() == 0)) {
            return;
        }

        List<Address> addresses = null;

        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

        // A geocoder IOException is only printed; addresses stays null and the button keeps its
        // text.
        try {
            addresses = geocoder.getFromLocation(locationUser.getLatitude(), locationUser.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses != null) {
            if (addresses.size() > 0) {
                try {
                    String address = addresses.get(0).getAddressLine(0);
                    adresseButton.setText(address);
                } catch (Exception e) {
                    SSUtils.log("SSShopFragment", "Error getAdresseFromLocation : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Asks the LocationManager for the best provider for fine accuracy, low power and no cost,
     * with no need for speed, altitude or bearing. Passing false for enabledOnly means a disabled
     * provider can be returned. It returns an empty string when there is no location service.
     */
    public String getProviderName() {

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return "";

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        criteria.setCostAllowed(false);

        return locationManager.getBestProvider(criteria, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters location updates so the listener stops receiving fixes once the view is
        // gone.
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) locationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        // The map fragment is removed only while it is resumed; a paused or absent one is left
        // alone.
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.shopsMapFragment);
            if (fragment != null) {
                if (fragment.isResumed()) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
            }
        }
    }

    /**
     * Refills shops from SSShopDAO for the selected types and, unless ignoreRegion is true, the
     * last visible region. It then refreshes the list, redraws markers if the map is ready, and
     * starts a closure check. For example, typeSelected 1 with ignoreRegion false queries types
     * ["1"] inside region. moveCamera goes to showMarkers to fit the camera to the result.
     */
    private void reloadDatas(boolean ignoreRegion, boolean moveCamera) {

        List<String> types = new ArrayList<>();
        if (typeSelected == -1) {
            types.add("0");
            types.add("1");
            types.add("2");
        } else {
            types.add(String.valueOf(typeSelected));
        }

        shops.clear();
        shops.addAll(SSShopDAO.shops(activity, ignoreRegion ? null : region, "", types));
        adapter.notifyDataSetChanged();
        if (mapIsLoaded) showMarkers(moveCamera);

        // A new task starts on every reload, including each camera idle; each one copies shops
        // when created and sets closed flags on those same SSShop objects.
        new LoadDatasTask().startTask();
    }

    /**
     * Removes all old markers and clears the marker-shop map, then adds one bitmap marker per shop
     * that has both coordinates; shops without them appear in the list but not on the map. It does
     * nothing until googleMap is set.
     */
    private void showMarkers(boolean moveCamera) {
        if (googleMap != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            markerSSShopHashMap.clear();

            for (SSShop shop : shops) {
                if ((shop != null) && (shop.getLatitude() != null) && (shop.getLongitude() != null)) {
                    MarkerShopView markerView = new MarkerShopView(activity, shop);
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(shop.getLatitude(), shop.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));
                    if (marker != null) {
                        markers.add(marker);
                        markerSSShopHashMap.put(marker, shop);
                    }
                }
            }

            // Only the filter buttons pass true here; idle and search reloads pass false.
            if (moveCamera) {
                if (markers.size() > 0) {
                    setBoundsAndMoves(markers, true);
                }
            }

            // Runs once per fragment instance, on the first call after the map exists. If
            // locationUser is still null then, getClosestPlace returns null, no zoom happens, and
            // it is not retried.
            if (firstLoad) {
                firstLoad = false;
                zoomToClosest();
            }
        }
    }

    /**
     * Maps each current marker to its shop for the marker click listener; it is cleared and
     * refilled together with markers.
     */
    private final HashMap<Marker,SSShop> markerSSShopHashMap = new HashMap<>();

    /**
     * Frames the marker nearest the device location together with that location, if both are
     * known.
     */
    private void zoomToClosest() {
        Marker m = getClosestPlace(markers, locationUser);
        if (m != null) {
            List<Marker> liste = new ArrayList<>();
            liste.add(m);

            setBoundsAndMoves(liste, true);
        }
    }

    /**
     * Used after an address search. It first reloads every stored shop of the selected types
     * without the region, so the nearest one may lie outside the current view. That has to come
     * first, because getClosestPlace reads markers, which reloadDatas rebuilds through showMarkers
     * when the map is loaded. The shop and the searched point are then framed without the device
     * location.
     */
    private void zoomToClosest(double latitude, double longitude) {

        reloadDatas(true, false);

        // The provider string is only a label for this hand-built Location.
        Location location = new Location("LOCATION");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        Marker m = getClosestPlace(markers, location);
        if (m != null) {
            List<Marker> liste = new ArrayList<>();
            liste.add(m);
            setBoundsAndMoves(liste, false, location);
        }
    }

    /**
     * Builds bounds from the markers plus, optionally, the device location and an extra point,
     * then animates to them with 150 px padding. An empty marker list leaves bounds and the camera
     * untouched even if other points were added. Before the map layout has loaded, bounds are only
     * stored for the map-loaded callback to use.
     */
    public void setBoundsAndMoves(List<Marker> markers, boolean includeUserLocation, Location adresseLocation) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean ok = false;
        for (Marker m : markers) {
            ok = true;
            builder.include(m.getPosition());
        }
        if (includeUserLocation) {
            if (locationUser != null) {
                builder.include(new LatLng(locationUser.getLatitude(), locationUser.getLongitude()));
            }
        }
        if (adresseLocation != null) {
            builder.include(new LatLng(adresseLocation.getLatitude(), adresseLocation.getLongitude()));
        }

        // LatLngBounds.Builder.build throws when nothing was included; ok guarantees at least one
        // marker position.
        if (ok) {
            bounds = builder.build();

            if (mapLayoutIsLoaded) {
                int padding = 150;

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                if (mapIsLoaded) googleMap.animateCamera(cu);
            }
        }
    }

    public void setBoundsAndMoves(List<Marker> markers, boolean includeUserLocation) {
        setBoundsAndMoves(markers, includeUserLocation, null);
    }

    /**
     * Linear scan for the marker with the smallest distance to the location, starting from the
     * first marker. Ties keep the earlier marker because only a strictly smaller distance replaces
     * it. Returns null for a null location and also for a null or empty marker list.
     */
    public static Marker getClosestPlace(List<Marker> markers, Location locationUser) {
        if (locationUser != null) {
            Marker m = null;
            if (markers != null) {
                if (markers.size() > 0) {
                    m = markers.get(0);
                    Double d = getDistanceDouble(locationUser.getLatitude(),locationUser.getLongitude(),m.getPosition().latitude,m.getPosition().longitude);
                    for (Marker c : markers) {
                        Double d2 = getDistanceDouble(locationUser.getLatitude(),locationUser.getLongitude(),c.getPosition().latitude,c.getPosition().longitude);
                        if (d2 < d) {
                            d = d2;
                            m = c;
                        }
                    }
                }
            }

            return m;
        }

        return null;
    }

    /**
     * Spherical law of cosines: multiplying degrees by 0.01745327 (about pi/180) gives radians,
     * and the acos arc angle times 6371 gives kilometres. For example, two equator points one
     * degree of longitude apart come out at about 111.2 km.
     */
    public static double getDistanceDouble(double pk1Latitude, double pk1Longitude, double pk2Latitude, double pk2Longitude) {
        double lat1_rad = pk1Latitude * 0.01745327;
        double lat2_rad = pk2Latitude * 0.01745327;
        double long1_rad = pk1Longitude * 0.01745327;
        double long2_rad = pk2Longitude * 0.01745327;

        return Math.acos(Math.sin(lat1_rad) * Math.sin(lat2_rad) + Math.cos(lat1_rad) * Math.cos(lat2_rad) * Math.cos(long1_rad - long2_rad)) * 6371.0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to SSShopFragmentPermissionsDispatcher, the same helper construct
        // uses to start activeLocation.
        SSShopFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Activation de la localisation.
     */
    @SuppressLint("MissingPermission")
    public void activeLocation() {
        // Proceeds only with fine location granted; googleMap must already be set, as it is when
        // called from the map-ready callback.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);

            // Acquire a reference to the system Location Manager
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return;
            // Seeds locationUser from the GPS provider's last fix, which may be null, before any
            // updates arrive.
            locationUser = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(getProviderName(), 5000, 10, locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    locationUser = location;
                    getAdresseFromLocation();
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            });

            // Fills the address button right away from the last known fix.
            getAdresseFromLocation();
        }
    }

    /**
     * Fetches store closures from SSWebServices in the background and sets the closed flag on
     * matching shops, then refreshes the list when done if the view still exists.
     */
    private class LoadDatasTask extends SSAsyncTask {

        /**
         * Snapshot taken when the task is constructed, so a later reload clearing shops doesn't
         * change this loop; the SSShop objects themselves are shared with the list.
         */
        private final List<SSShop> shopsToUpdate = new ArrayList<>(shops);

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray shopsClosure = SSWebServices.storesClosure(activity);
                if (shopsClosure != null) {
                    for (SSShop shop : shopsToUpdate) {
                        // For each shop, the first closure entry with the same id_store sets
                        // closed; shops with no entry keep their current flag.
                        for (int i = 0; i < shopsClosure.length(); i++) {
                            JSONObject closure = SSJSONUtils.getJSONObject(shopsClosure, i);
                            if (closure != null) {
                                int idStore = SSJSONUtils.getIntValue(closure, "id_store");
                                if (idStore == shop.getIdShop()) {
                                    boolean closed = SSJSONUtils.getBooleanValue(closure, "closed");
                                    shop.setClosed(closed);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop early, and shops already handled keep their new
                // flags; both paths return the parent's result.
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The fragment view may be gone by the time the task finishes; then the adapter is
            // left untouched.
            if (getView() == null) return;

            adapter.notifyDataSetChanged();
        }
    }
}

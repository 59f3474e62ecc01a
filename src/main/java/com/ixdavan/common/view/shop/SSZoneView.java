/*
 * Shows a shop's delivery zone. It inflates a layout that holds a map fragment and a label, loads
 * the shop's polygons from the local database, and draws them once the map is ready. Construction
 * runs construct, which loads the polygons before asking the fragment for its map asynchronously.
 * The map callback sets up the controls and centres on the shop, and the map-loaded callback draws
 * the polygons and refits the camera to them. Before drawing, overlapping polygons are merged with
 * JTS unions, with coordinates carried as x = latitude and y = longitude in both directions.
 */
package com.ixdavan.common.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SSZoneView extends ConstraintLayout {

	/**
	 * Each constructor casts the given context to BaseActivity, so building this view from any
	 * other context throws ClassCastException.
	 */
	private BaseActivity activity;
	private SSShop shop;
	private GoogleMap googleMap;
	/**
	 * Holds one list of vertices per zone ring, as read from SSShopDAO; it stays null when no shop
	 * was given.
	 */
	private List<List<LatLng>> polygons;
	/**
	 * Set by updatePolygons so that a repeated map-loaded callback does not add the same polygons
	 * again.
	 */
	private boolean rendered;

	/**
	 * The layout-inflation constructors leave shop null, so no polygons are loaded, the camera is
	 * never moved and the label keeps its layout text.
	 */
	public SSZoneView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.activity = (BaseActivity) context;
		this.construct();
	}

	public SSZoneView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.activity = (BaseActivity) context;
		this.construct();
	}

	public SSZoneView(Context context, SSShop shop) {

		super(context);
		this.activity = (BaseActivity) context;
		this.shop = shop;
		this.construct();
	}

	private void construct() {

		LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater != null) {

			mInflater.inflate(R.layout.view_zone, this, true);

			if (this.googleMap == null) {

				// Polygons are loaded before the map is requested so that they are in place when
				// the map-loaded callback reads them.
				this.loadDatas();

				SSSupportMapFragment mapfragment = (SSSupportMapFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.shopsZoneMapFragment);

				if (mapfragment != null) {

					mapfragment.getMapAsync(googleMap -> {

						this.googleMap = googleMap;

						this.googleMap.getUiSettings().setCompassEnabled(false);
						this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
						this.googleMap.getUiSettings().setZoomControlsEnabled(true);
						this.googleMap.getUiSettings().setMapToolbarEnabled(false);
						this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						this.googleMap.getUiSettings().setTiltGesturesEnabled(true);
						// With scrolling and rotation turned off, the camera moves only through
						// zoom and tilt gestures and the moves made below.
						this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
						this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

						// Gives a first view near the shop, which is replaced by the fit to the
						// polygons once the tiles have loaded.
						this.centerOnShop();

						this.googleMap.setOnMapLoadedCallback(() -> {

							if (this.polygons != null && !this.rendered )
								this.updatePolygons();

							this.centerOnPolygons();
						});
					});
				}
			}

			LinearLayout shopsZoneInfoLayout = findViewById(R.id.shopsZoneInfoLayout);
			GradientDrawable shopsZoneInfoLayoutBackgroundDrawable = new GradientDrawable();
			shopsZoneInfoLayoutBackgroundDrawable.setColor(Color.WHITE);
			shopsZoneInfoLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 0.5f), ContextCompat.getColor(activity, R.color.ss_color_medium));
			shopsZoneInfoLayout.setBackground(shopsZoneInfoLayoutBackgroundDrawable);

			TextView shopsZoneInfoTextView = findViewById(R.id.shopsZoneInfoTextView);

			if (shop != null) {

				String coveredDeliveryString = activity.getString(R.string.covered_delivery_of);
				coveredDeliveryString+= " ";
				coveredDeliveryString+= shop.getNom();
				shopsZoneInfoTextView.setText(coveredDeliveryString);
			}
		}
	}

	public void removeMap() {

		if (this.activity.getSupportFragmentManager() != null) {

			SSSupportMapFragment mapfragment = (SSSupportMapFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.shopsZoneMapFragment);
			if (mapfragment != null) {

				FragmentTransaction fragmentTransaction = this.activity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(mapfragment);
				fragmentTransaction.commit();
			}
		}
	}

	private void centerOnShop() {

		// A zero latitude or longitude is taken as unset, so no initial move is made for such a
		// shop. Otherwise the camera goes straight to zoom level 11.
		if (this.shop != null && shop.getLongitude() != 0 && shop.getLatitude() != 0) {

			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(this.shop.getLatitude(), this.shop.getLongitude()), 11);
			this.googleMap.moveCamera(center);
		}
	}

	private void centerOnPolygons() {

		if (this.polygons != null && this.polygons.size() > 0) {

			LatLngBounds.Builder b = new LatLngBounds.Builder();

			for (List<LatLng> polygon: this.polygons) {

				for (LatLng latLng: polygon) {
					b.include(latLng);
				}
			}

			// The bounds cover every vertex of every ring, with 100 px of padding on each side.
			final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(b.build(), 100);
			this.googleMap.moveCamera(cameraUpdate);
		}
	}

	private void loadDatas() {

		if (this.shop != null)
			this.polygons = SSShopDAO.polygons(this.activity, this.shop.getIdShop());
	}

	/**
	 * Adds polygons one at a time and re-merges the list after each addition once it holds two or
	 * more. For zones A, B and C where only A and B overlap, [A] becomes [A,B], which merges to
	 * [AB]; then [AB,C] stays as two, so two shapes are drawn.
	 */
	private void updatePolygons() {

		List<List<LatLng>> polygonsOrigin = new ArrayList<>();

		for (int i=0; i<this.polygons.size(); i++) {

			List<LatLng> polygon = this.polygons.get(i);
			polygonsOrigin.add(polygon);

			if (polygonsOrigin.size() >= 2) {

				polygonsOrigin = this.generatePolygons(polygonsOrigin);
			}
		}

		for (List<LatLng> polygon: polygonsOrigin) {

			PolygonOptions polygonOptions = new PolygonOptions();
			polygonOptions.addAll(polygon);
			// Half-opaque fill with a fully transparent, zero-width outline, so where drawn shapes
			// overlap the fill simply looks darker.
			polygonOptions.fillColor(Color.argb(128, 187, 171, 148));
			polygonOptions.strokeColor(Color.argb(0, 0, 0, 0));
			polygonOptions.strokeWidth(0.0f);
			this.googleMap.addPolygon(polygonOptions);
		}

		this.rendered = true;
	}

	// Merges overlapping polygons in place; a merged polygon replaces the first one and the other is removed
	private List<List<LatLng>> generatePolygons(List<List<LatLng>> polygons) {

		// Compares each polygon with every later one. After a merge the later entry is removed and
		// pos is not advanced, so the entry that moved into pos is tested against the merged
		// polygon.
		for (int index=0; index<(polygons.size()-1); index++) {

			int pos = index+1;
			while (pos<polygons.size()) {

				List<LatLng> polygon1 = polygons.get(index);
				List<LatLng> polygon2 = polygons.get(pos);

				// Overlap here means that at least one vertex of polygon2 lies inside polygon1.
				if (isInsidePolygon(polygon1, polygon2)) {

					List<LatLng> polygonUnion = this.mergePolygons(polygon1, polygon2);
					// A null or invalid union leaves both polygons as they were, and the scan
					// moves on to the next one.
					if (polygonUnion != null && isPolygonValid(polygonUnion)) {

						polygons.set(index, polygonUnion);
						polygons.remove(pos);
						continue;
					}
				}

				pos++;
			}
		}

		return polygons;
	}

	/**
	 * Builds a JTS polygon from the vertices and returns JTS's own validity check, which covers
	 * cases such as a ring that crosses itself.
	 */
	private boolean isPolygonValid(List<LatLng> polygon) {

		GeometryFactory fact = new GeometryFactory();
		Coordinate[] coordinates1;
		List <Coordinate> coords1 = new ArrayList<Coordinate>();

		for (int i=0; i<polygon.size(); i++) {

			coords1.add(new Coordinate(polygon.get(i).latitude, polygon.get(i).longitude));
			// Appends the first vertex to close the ring, so [A, B, C] becomes [A, B, C, A], which
			// is the minimum of four points JTS needs for a ring.
			if (i==(polygon.size()-1))
				coords1.add(new Coordinate(polygon.get(0).latitude, polygon.get(0).longitude));
		}

		Polygon poly1;
		coordinates1 = coords1.toArray(new Coordinate[coords1.size()]);
		poly1 = fact.createPolygon(coordinates1);

		return poly1.isValid();
	}

	/**
	 * Turns both vertex lists into closed JTS polygons the same way isPolygonValid does, then
	 * unions them; the result is null when the union throws.
	 */
	private List<LatLng> mergePolygons(List<LatLng> polygon1, List<LatLng> polygon2) {

		List<LatLng> result = null;

		List<Polygon> polys = new ArrayList<Polygon>();
		GeometryFactory fact = new GeometryFactory();

		Coordinate[] coordinates1;
		List <Coordinate> coords1 = new ArrayList<Coordinate>();

		for (int i=0; i<polygon1.size(); i++) {

			coords1.add(new Coordinate(polygon1.get(i).latitude, polygon1.get(i).longitude));
			if (i==(polygon1.size()-1))
				coords1.add(new Coordinate(polygon1.get(0).latitude, polygon1.get(0).longitude));
		}

		Polygon poly1;
		coordinates1 = coords1.toArray(new Coordinate[coords1.size()]);
		poly1 = fact.createPolygon(coordinates1);
		polys.add(poly1);

		Coordinate[] coordinates2;
		List <Coordinate> coords2 = new ArrayList<Coordinate>();

		for (int i=0; i<polygon2.size(); i++) {

			coords2.add(new Coordinate(polygon2.get(i).latitude, polygon2.get(i).longitude));
			if (i==(polygon2.size()-1))
				coords2.add(new Coordinate(polygon2.get(0).latitude, polygon2.get(0).longitude));
		}

		Polygon poly2;
		coordinates2 = coords2.toArray(new Coordinate[coords2.size()]);
		poly2 = fact.createPolygon(coordinates2);
		polys.add(poly2);

		if (polys.size() > 0) {
			result = combineIntoOnePolygon(polys);
		}

		return result;
	}

	/**
	 * Uses geodesic edges and stops at the first vertex of polygon2 found inside polygon1; an
	 * empty polygon2 gives false.
	 */
	static boolean isInsidePolygon(List<LatLng> polygon1, List<LatLng> polygon2) {

		boolean result = false;
		for (LatLng lng: polygon2) {

			if (PolyUtil.containsLocation(lng, polygon1, true)) {

				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Unions the geometries in order, skipping null entries, and converts the result back to
	 * LatLng points.
	 */
	static List<LatLng> combineIntoOnePolygon(Collection<Polygon> geometries) {

		Geometry all = null;

		List<LatLng> allPolygon = new ArrayList<>();
		for (Iterator<Polygon> i = geometries.iterator(); i.hasNext();) {

			Polygon geometry = i.next();

			if (geometry == null) {
				continue;
			}
			
			if (all == null) {
				all = geometry;
			}
			else {
					
				try {
						
					// If a union gives an invalid geometry, it is ignored and the previous
					// result is kept. If it throws, no merged polygon is returned.
					Geometry allTemp = all.union(geometry);
					if (allTemp != null && allTemp.isValid()) {
						all = allTemp;
					}
				}
				catch(Exception e) {
					return null;
				}
			}
		}

		// getCoordinates flattens the whole result, including any holes or separate parts, into
		// one list, and each polygon ring repeats its first point at the end.
		List<Coordinate> bufferCoordinates = Arrays.asList(all.getCoordinates());
		for (Coordinate c: bufferCoordinates) {
			// x was filled from latitude and y from longitude, so they map back in that same
			// order.
			allPolygon.add(new LatLng(c.x, c.y));
		}

		return allPolygon;
	}
}

/*
 * Shows the tracking screen for one order: a step progress bar, status and next-step text, a time
 * estimate, a small fixed map, the address, the product list with a collapse toggle, totals and
 * loyalty panels. construct binds the views, adds the map as a child fragment, posts a first
 * render of the order given through setCommande, and starts a loop that runs LoadDatasTask at once
 * and then every 60 seconds. The task fetches the customer once, fetches the order again, and adds
 * local catalog data to its product lines, storing results in the fragment's fields. Its
 * onPostExecute updates the address, map and product rows and then calls reloadDatas, which
 * redraws the rest from those shared fields.
 */
package com.ixdavan.common.fragments.commande;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSMapUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.MySushiWidget;
import com.ixdavan.common.view.carte.MySushiWidgetSuivi;
import com.ixdavan.common.view.carte.MySushiWidgetSuiviCompleted;
import com.ixdavan.common.view.commande.SSCommandeEtapeView;
import com.ixdavan.common.view.commande.SSCommandeProduitView;
import com.ixdavan.common.view.shop.MarkerShopView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSCommandeSuiviFragment extends SSFragmentParent {
	/**
	 * The order being tracked. It is set through setCommande and then replaced by LoadDatasTask
	 * with the server's copy whenever that copy has an id_order above 0. Every render reads from
	 * it.
	 */
	@Nullable
	private JSONObject commande;
	/**
	 * Resolved in reloadDatas from the order's id_store. It falls back to an empty SSShop when the
	 * id is empty or the shop is not found locally, so it is not null after reloadDatas has run
	 * past its first check.
	 */
	@Nullable
	private SSShop shop;
	/**
	 * True marks the confirmation shown right after ordering. It switches the greeting, hides
	 * footer and cart, changes the tracking labels, and is required before the loyalty panel can
	 * show.
	 */
	private boolean showCloseButton;

	private RelativeLayout commandeSuiviModeLayout;
	private ImageView commandeSuiviModeImageView;
	private TextView commandeSuiviRemerciementTextView;
	private TextView commandeSuiviCommandeTextView;
	private LinearLayout commandeSuiviCagnottageLayout;
	private TextView commandeSuiviCagnottageTextView;
	private TextView commandeSuiviCagnottageTitleTextView;
	private MySushiWidget commandeSuiviMySushiWidget;
	private MySushiWidgetSuivi commandeSuiviMySushiWidgetSuivi;
	private MySushiWidgetSuiviCompleted commandeSuiviMySushiWidgetSuiviCompleted;
	private TextView commandeTitreSuiviTextView;
	private TextView commandeEstimationTextView;
	private LinearLayout commandeEtapesLayout;
	private TextView commandeEtatTextView;
	private TextView commandeProchaineEtapeTextView;
	private LinearLayout commandeSuiviProduitsAnimationLayout;
	private LinearLayout commandeSuiviProduitsLayout;
	private LinearLayout commandeSuiviCollapseLayout;
	private Button commandeSuiviCollapseButton;
	private TextView commandeSuiviPieceTextView;
	private LinearLayout commandeSuiviTotalLayout;
	private TextView commandeSuiviTotalTitleTextView;
	private TextView commandeSuiviTotalTextView;
	private TextView commandeSuiviAdresseTextView;
	private TextView commandeSuiviCagnotteTextView;
	@Nullable
	private SupportMapFragment supportMapFragment;
	/**
	 * Stays null until the getMapAsync callback in construct runs, so every use of the map checks
	 * for null first.
	 */
	@Nullable
	private GoogleMap googleMap;

	/**
	 * Product line objects, rebuilt in onPostExecute from the order's detail array. reloadProduits
	 * turns each one into a row.
	 */
	private final List<JSONObject> produits = new ArrayList<>();
	/**
	 * Customer JSON, cached once a fetch returns a non-empty id_customer. While it is null, each
	 * refresh fetches the customer again and reports an error.
	 */
	@Nullable
	private JSONObject client;
	/**
	 * True for delivery. It is only set to false when the order's vae flag is true, and never back
	 * to true. It selects the sprite, the number of steps (4 or 3), the state thresholds, the
	 * cancel-state setting, and whether the task looks up the delivery address or the shop.
	 */
	private boolean livraison = true;
	/**
	 * Kept in the same order as produits, so collapseAction can compare each row's index against
	 * collapseLimit.
	 */
	private final List<SSCommandeProduitView> commandeProduitViews = new ArrayList<>();

	/**
	 * Rows shown while collapsed. With 6 products, rows 0 to 3 stay visible and rows 4 and 5 are
	 * hidden.
	 */
	private final int collapseLimit = 4;
	private boolean isCollapseSelected = false;
	private boolean isMySushi = false;

	/**
	 * Loyalty fields. LoadDatasTask fills them from the customer and reloadDatas reads them.
	 * countBonus and orderBonusCount both start at 4. construct replaces orderBonusCount from
	 * configuration, and a countBonus of 0 from the server is replaced by orderBonusCount.
	 */
	private SSComeInStatus comeInStatus = SSComeInStatus.none;
	private boolean comein = false;
	private int countBonus = 4;
	private int nbPoints = 0;
	private int countOrderFidBonus = 0;
	private int orderBonusCount = 4;
	/**
	 * Drives the 60-second refresh on the main looper. onDestroyView clears its pending callbacks.
	 */
	private final Handler refreshHandler = new Handler(Looper.getMainLooper());

	/**
	 * Must be called before construct; otherwise the first posted reloadDatas finds no order and
	 * draws nothing.
	 */
	public void setCommande(JSONObject commande) {
		this.commande = commande;
	}

	public void setShowCloseButton(boolean showCloseButton) {
		this.showCloseButton = showCloseButton;
	}

	@Override
	protected String getNavigationBarTitle() {
		return "";
	}

	@Override
	protected int getViewLayout() {
		return R.layout.fragment_commande_suivi;
	}

	@Override
	public boolean isChildren() {
		return true;
	}

	@Override
	public boolean isModale() {
		return false;
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the same layout that getViewLayout returns.
		return inflater.inflate(R.layout.fragment_commande_suivi, container, false);
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	@Override
	public void construct(Bundle savedInstanceState) {
		// Without a root view there is nothing to bind, and no load or refresh loop is started.
		if (getView() == null) return;

		// The loyalty flag is on only when the setting is exactly "1". It hides the wallet row and
		// opens the loyalty widget path in reloadDatas.
		isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");
		String value = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_");
		try {
			// If the setting is missing or not numeric, the default of 4 is kept.
			orderBonusCount = Integer.parseInt(value);
		} catch (Exception ignored) {}

		commandeSuiviModeLayout = (RelativeLayout) getView().findViewById(R.id.commandeSuiviModeLayout);
		commandeSuiviModeImageView = (ImageView) getView().findViewById(R.id.commandeSuiviModeImageView);
		commandeSuiviRemerciementTextView = (TextView) getView().findViewById(R.id.commandeSuiviRemerciementTextView);
		commandeSuiviCommandeTextView = (TextView) getView().findViewById(R.id.commandeSuiviCommandeTextView);
		commandeSuiviCagnottageLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviCagnottageLayout);
		commandeSuiviCagnottageTextView = (TextView) getView().findViewById(R.id.commandeSuiviCagnottageTextView);
		commandeSuiviCagnottageTitleTextView = (TextView) getView().findViewById(R.id.commandeSuiviCagnottageTitleTextView);
		commandeSuiviMySushiWidget = (MySushiWidget) getView().findViewById(R.id.commandeSuiviMySushiWidget);
		commandeSuiviMySushiWidgetSuivi = (MySushiWidgetSuivi) getView().findViewById(R.id.commandeSuiviMySushiWidgetSuivi);
		commandeSuiviMySushiWidgetSuiviCompleted = (MySushiWidgetSuiviCompleted) getView().findViewById(R.id.commandeSuiviMySushiWidgetSuiviCompleted);
		commandeTitreSuiviTextView = (TextView) getView().findViewById(R.id.commandeTitreSuiviTextView);
		commandeEstimationTextView = (TextView) getView().findViewById(R.id.commandeEstimationTextView);
		commandeEtapesLayout = (LinearLayout) getView().findViewById(R.id.commandeEtapesLayout);
		commandeEtatTextView = (TextView) getView().findViewById(R.id.commandeEtatTextView);
		commandeProchaineEtapeTextView = (TextView) getView().findViewById(R.id.commandeProchaineEtapeTextView);
		commandeSuiviProduitsAnimationLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviProduitsAnimationLayout);
		commandeSuiviProduitsLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviProduitsLayout);
		commandeSuiviCollapseLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviCollapseLayout);
		commandeSuiviCollapseButton = (Button) getView().findViewById(R.id.commandeSuiviCollapseButton);
		commandeSuiviPieceTextView = (TextView) getView().findViewById(R.id.commandeSuiviPieceTextView);
		commandeSuiviTotalLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviTotalLayout);
		commandeSuiviTotalTitleTextView = (TextView) getView().findViewById(R.id.commandeSuiviTotalTitleTextView);
		commandeSuiviTotalTextView = (TextView) getView().findViewById(R.id.commandeSuiviTotalTextView);
		commandeSuiviAdresseTextView = (TextView) getView().findViewById(R.id.commandeSuiviAdresseTextView);
		LinearLayout commandeSuiviCagnotteLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviCagnotteLayout);
		commandeSuiviCagnotteTextView = (TextView) getView().findViewById(R.id.commandeSuiviCagnotteTextView);
		LinearLayout commandeSuiviAideLayout = (LinearLayout) getView().findViewById(R.id.commandeSuiviAideLayout);
		ImageView commandeSuiviAideImageView = (ImageView) getView().findViewById(R.id.commandeSuiviAideImageView);

		//-Style Commande Suivi
		GradientDrawable commandeSuiviModeLayoutBackgroundDrawable = new GradientDrawable();
		commandeSuiviModeLayoutBackgroundDrawable.setColor(Color.TRANSPARENT);
		commandeSuiviModeLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 33));
		commandeSuiviModeLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_quarter_gray));
		commandeSuiviModeLayout.setBackground(commandeSuiviModeLayoutBackgroundDrawable);

		supportMapFragment = new SupportMapFragment();
		// The map lives in a child fragment placed in its container. onDestroyView removes it.
		getChildFragmentManager().beginTransaction().add(R.id.commandeSuiviMapContainer, supportMapFragment).commitAllowingStateLoss();
		if (supportMapFragment != null) {
			// Gestures, zoom, toolbar and compass are all turned off, so the map is a static
			// picture that only code moves. googleMap stays null until this callback runs.
			supportMapFragment.getMapAsync(googleMap -> {
				SSCommandeSuiviFragment.this.googleMap = googleMap;
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setCompassEnabled(false);
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				SSCommandeSuiviFragment.this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
				// setMyLocationEnabled needs the location permission, so the blue dot is switched
				// on only when fine location has been granted.
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					SSCommandeSuiviFragment.this.googleMap.setMyLocationEnabled(true);
				}
				// Starts at a fixed default position at zoom 12 until order data moves the camera.
				SSCommandeSuiviFragment.this.googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(48.854997, 2.347949, 12.0f));
			});
		}

		GradientDrawable commandeSuiviCagnottageTextViewBackgroundDrawable = new GradientDrawable();
		commandeSuiviCagnottageTextViewBackgroundDrawable.setColor(Color.BLACK);
		commandeSuiviCagnottageTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 35));
		commandeSuiviCagnottageTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_dark));
		commandeSuiviCagnottageTextView.setBackground(commandeSuiviCagnottageTextViewBackgroundDrawable);

		commandeSuiviCollapseButton.setOnClickListener(v -> collapseAction());

		//-Style Commande Fidelite
		GradientDrawable commandeSuiviCagnotteTextViewBackgroundDrawable = new GradientDrawable();
		commandeSuiviCagnotteTextViewBackgroundDrawable.setColor(Color.BLACK);
		commandeSuiviCagnotteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 35));
		commandeSuiviCagnotteTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_dark));
		commandeSuiviCagnotteTextView.setBackground(commandeSuiviCagnotteTextViewBackgroundDrawable);

		// Both loyalty widgets open the same SSComeInFragment screen as the wallet row.
		commandeSuiviMySushiWidgetSuivi.setOnMySushiWidgetSuiviListener(this::avantagesAction);
		commandeSuiviMySushiWidgetSuiviCompleted.setOnMySushiWidgetSuiviCompletedListener(this::avantagesAction);

		GradientDrawable commandeSuiviAideImageViewBackgroundDrawable = new GradientDrawable();
		commandeSuiviAideImageViewBackgroundDrawable.setColor(Color.BLACK);
		commandeSuiviAideImageViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 35));
		commandeSuiviAideImageViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_dark));
		commandeSuiviAideImageView.setBackground(commandeSuiviAideImageViewBackgroundDrawable);

		// The wallet row is shown only when the loyalty flag is off.
		commandeSuiviCagnotteLayout.setVisibility(isMySushi ? View.GONE : View.VISIBLE);

		//-Actions
		commandeSuiviCagnotteLayout.setOnClickListener(v -> cagnotteAction());
		commandeSuiviAideLayout.setOnClickListener(v -> aideAction());
		// View.post runs the first render on the main thread after the current message. It uses
		// the order passed in, so the screen has content while the task loads.
		commandeSuiviMySushiWidget.post(this::reloadDatas);
		// LoadDatasTask.onPostExecute hides this loader again, even when the view is gone by then.
		activity.showLoader(true);
		// Runs the first load right away and arms the 60-second repeat.
		refreshTimer();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops the pending refresh, so no further LoadDatasTask is started after the view is
		// gone.
		refreshHandler.removeCallbacksAndMessages(null);
		// Removes the map child fragment added in construct.
		getChildFragmentManager().beginTransaction().remove(supportMapFragment).commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.showNavigationBar(true);
		activity.getNavigationBar().hideMenu();

		// The title places id_order into {{0}}; an id of "42" gives the title text with 42 in
		// place.
		if (commande != null) {
			String id = SSJSONUtils.getStringValue(commande, "id_order");
			activity.getNavigationBar().setTitle(getString(R.string.commande_n_x).replace("{{0}}", id));
		} else {
			activity.getNavigationBar().setTitle("");
		}

		// Confirmation mode hides the footer and cart. Tracking from the order history keeps the
		// footer visible.
		if (showCloseButton) {
			activity.showFooter(false);
			activity.showCart(false);
		} else {
			activity.showFooter(true, true);
		}

		if (showCloseButton) {
			SSTracking.trackScreen(activity, "panier", "confirmation", true);
		} else {
			SSTracking.trackScreen(activity, "mes commandes", "suivi");
		}
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	private void refreshTimer() {
		if (getView() == null) return;

		// Loads right away, then reschedules itself every 60 seconds. The loop ends when the
		// view is destroyed.
		new LoadDatasTask().startTask();
		refreshHandler.postDelayed(this::refreshTimer, 60000);
	}

	@SuppressLint({"DefaultLocale", "SetTextI18n", "UseCompatLoadingForDrawables"})
	private void reloadDatas() {
		// Without an order there is nothing to draw.
		if (commande == null) return;

		if (SSJSONUtils.getBooleanValue(commande, "vae")) {
			livraison = false;
		}

		// A non-numeric id_store makes parseInt throw here.
		String idStore = SSJSONUtils.getStringValue(commande, "id_store");
		if (!idStore.isEmpty()) {
			shop = SSShopDAO.shop(activity, Integer.parseInt(idStore));
			if (shop == null) {
				shop = new SSShop();
			}
		} else {
			shop = new SSShop();
		}

		commandeSuiviModeLayout.setVisibility(View.VISIBLE);
		AnimationDrawable modeAnimationDrawable;
		if (livraison) {
			modeAnimationDrawable = SSUtils.getAnimationDrawable(activity, commandeSuiviModeImageView, "ss_sprite_livraison.png",24, 140, 140);
		} else {
			modeAnimationDrawable = SSUtils.getAnimationDrawable(activity, commandeSuiviModeImageView, "ss_sprite_clickcollect.png",20, 120, 120);
		}
		// A null animation leaves the image without animation.
		if (modeAnimationDrawable != null) {
			modeAnimationDrawable.start();
		}

		if (showCloseButton) {
			// The greeting on the confirmation screen puts the first name from shared preferences
			// into {{0}}.
			commandeSuiviRemerciementTextView.setText(getString(R.string.merci_n_pour_votre_commande).replace("{{0}}", SSUtils.getSharedPreferenceValue(activity, "prenom")));
		} else {
			commandeSuiviRemerciementTextView.setText(getString(R.string.suivi_de_commande));
		}
		commandeSuiviCommandeTextView.setText(getString(R.string.nous_vous_informons_que_votre_commande_a_ete_validee));

		//Cagnottage
		commandeSuiviCagnottageLayout.setVisibility(View.GONE);
		// Prefers total_paid_real and falls back to total_paid when it reads 0. The result feeds
		// the wallet credit, the loyalty points and the total row.
		double total = SSJSONUtils.getDoubleValue(commande, "total_paid_real");
		if (total == 0) {
			total = SSJSONUtils.getDoubleValue(commande, "total_paid");
		}
		// Wallet credit shows only when the loyalty flag is off, the shop is a come-in shop, the
		// total is above 0 and the configured percentage is above 0. For example, a total of 40.00
		// at 5 gives 40 × 5 / 100 = 2.00.
		if (!isMySushi && shop.isComein() && total > 0) {
			try {
				double recupValue = Double.parseDouble(SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_"));
				if (recupValue > 0) {
					commandeSuiviCagnottageLayout.setVisibility(View.VISIBLE);
					double cagnottage = total * recupValue / 100.0d;
					commandeSuiviCagnottageTextView.setText(SSFormatters.prix(cagnottage));
					if (livraison) {
						commandeSuiviCagnottageTitleTextView.setText(getString(R.string.si_vous_aviez_commande_a_emporter_vous_auriez_cagnotte_ce_montant));
					} else {
						commandeSuiviCagnottageTitleTextView.setText(getString(R.string.somme_cagnottee_sur_cette_commande));
					}
				}
			} catch (Exception e) {
				// An unparseable percentage lands here and leaves the panel hidden, since it was
				// set to GONE before the try.
				Log.d("SSCommandeSuiviFragment", "Error reloadDatas : " + e.getMessage());
			}
		}

		//Fidélite
		if (isMySushi && showCloseButton && comein) {
			// Progress position within the bonus cycle. With orderBonusCount 4, a countBonus of 4
			// gives 1 and a countBonus of 1 gives 4.
			int value = orderBonusCount - countBonus + 1;

			String tauxString = SSSetupDAO.configuration(activity, "_MY_IXDAVAN_CURRENCY_RATE_");
			double taux = 1;
			try {
				taux = Double.parseDouble(tauxString);
			} catch (Exception ignored) {}
			// Points earned by this order. A total of 23.5 at a rate of 10 gives 235. If the rate
			// setting does not parse, the rate is 1 and 23.5 rounds to 24.
			int commandePoints = (int) Math.round(total * taux);

			// The main widget gets the total and progress but stays hidden. Its last progress flag
			// is true when countOrderFidBonus is 0.
			commandeSuiviMySushiWidget.setVisibility(View.GONE);
			commandeSuiviMySushiWidget.setTotalCommande(total);
			commandeSuiviMySushiWidget.setProgress(value, false, true, countOrderFidBonus == 0);

			// none and san leave both step widgets as they are. ichi and ni read their
			// starting-point setting. Any other status keeps nextStep at 0, so nothing changes.
			switch (comeInStatus) {
				case none: {
					break;
				}

				case san: {
					break;
				}

				default: {
					int nextStep = 0;
					try {
						if (comeInStatus == SSComeInStatus.ichi) {
							nextStep = Integer.parseInt(SSSetupDAO.configuration(activity, "_MY_IXDAVAN_GOURMET_START_POINT_"));
						} else if (comeInStatus == SSComeInStatus.ni) {
							nextStep = Integer.parseInt(SSSetupDAO.configuration(activity, "_MY_IXDAVAN_EPICURIEN_START_POINT_"));
						}
					} catch (Exception ignored) {}

					if (nextStep > 0) {
						// Points still needed after this order. For example, 500 − (200 + 235) =
						// 65.
						int nbPointsLeftNextState = nextStep - (nbPoints + commandePoints);
						// The progress widget shows while points remain and countOrderFidBonus is
						// not 0. Otherwise the completed widget shows instead.
						if (nbPointsLeftNextState > 0 && countOrderFidBonus != 0) {
							commandeSuiviMySushiWidgetSuivi.setDatas(comeInStatus, commandePoints, nbPointsLeftNextState);
							commandeSuiviMySushiWidgetSuivi.setVisibility(View.VISIBLE);
							commandeSuiviMySushiWidgetSuiviCompleted.setVisibility(View.GONE);
						} else {
							commandeSuiviMySushiWidgetSuivi.setVisibility(View.GONE);
							commandeSuiviMySushiWidgetSuiviCompleted.setDatas(comeInStatus, countOrderFidBonus == 0);
							commandeSuiviMySushiWidgetSuiviCompleted.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
			}
		} else {
			commandeSuiviMySushiWidget.setVisibility(View.GONE);
			commandeSuiviMySushiWidgetSuivi.setVisibility(View.GONE);
			commandeSuiviMySushiWidgetSuiviCompleted.setVisibility(View.GONE);
		}

		//Suivi de commande
		int stateCanceled = 0;
		try {
			stateCanceled = Integer.parseInt(SSSetupDAO.configuration(activity, livraison ? "_ORDER_STATE_CANCELED_DELIVERY_" : "_ORDER_STATE_CANCELED_PICKUP_"));
		} catch (Exception ignored) {}
		int pourcent = SSJSONUtils.getIntValue(commande, "pourcent");
		int orderState = SSJSONUtils.getIntValue(commande, "id_order_state");

		//Titre
		if (orderState == stateCanceled) {
			commandeTitreSuiviTextView.setText(getString(R.string.votre_commande_a_ete_annulee));
		} else if (pourcent == 100) {
			commandeTitreSuiviTextView.setText(getString(R.string.bonne_degustation_et_a_bientot_chez_sushi_shop));
		} else {
			String idAddressDelivery = SSJSONUtils.getStringValue(commande, "id_address_delivery");
			// The delivery title is set only when the order's address id is found in the
			// customer's address list. Otherwise the title keeps its previous text. Pickup shows
			// the shop name with backslashes removed and one character pair replaced.
			if (livraison && !idAddressDelivery.isEmpty()) {
				JSONArray address = SSJSONUtils.getJSONArray(client, "address");
				if (address != null) {
					for (int i = 0; i < address.length(); i++) {
						JSONObject adresse = SSJSONUtils.getJSONObject(address, i);
						String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
						if (idAddress.contentEquals(idAddressDelivery)) {
							String adresseDescription = SSJSONUtils.getStringValue(adresse, "description");
							commandeTitreSuiviTextView.setText(getString(R.string.livraison_prevue_a_n).replace("{{0}}", adresseDescription));
							break;
						}
					}
				}
			} else {
				commandeTitreSuiviTextView.setText(getString(R.string.la_commande_sera_disponible_au_n).replace("{{0}}", shop.getNom()).replace("\\", "").replace("\uFFFD\uFFFD", "é"));
			}
		}

		//Estimation
		if (orderState != stateCanceled && pourcent < 100) {
			commandeEstimationTextView.setVisibility(View.VISIBLE);

			String deliveryDateDesiredMin = SSJSONUtils.getStringValue(commande, "delivery_date_desired_min");
			String deliveryDateDesiredMax = SSJSONUtils.getStringValue(commande, "delivery_date_desired_max");
			Date dateMin = SSFormatters.date(activity, deliveryDateDesiredMin, SSFormattersTemplate.yyyyMMddHHmmss, true);
			Date dateMax = SSFormatters.date(activity, deliveryDateDesiredMax, SSFormattersTemplate.yyyyMMddHHmmss, true);

			//Récupération des dates historiques
			String deliveryDateDesired = SSJSONUtils.getStringValue(commande, "delivery_date_desired");
			Date deliveryDate = SSFormatters.date(activity, deliveryDateDesired, SSFormattersTemplate.yyyyMMddHHmmss, true);

			// Without a min/max window, the single delivery_date_desired is used. If that does not
			// parse either, the text is left unchanged. A same-day date shows only the time, such
			// as "19:30"; another day shows "day - 19:30". The 12-hour pattern follows the device
			// setting.
			if (dateMin == null || dateMax == null) {
				if (deliveryDate != null) {
					String jour = SSFormatters.string(activity, deliveryDate, SSFormattersTemplate.ddMM);
					String aujourdhui = SSFormatters.string(activity, new Date(), SSFormattersTemplate.ddMM);
					String heure;
					if (SSFormatters.is12HoursFormat(activity)) {
						heure = SSFormatters.string(activity, deliveryDate, SSFormattersTemplate.hhmma);
					} else {
						heure = SSFormatters.string(activity, deliveryDate, SSFormattersTemplate.HH_mm);
					}
					String estimationString;
					if (jour.contentEquals(aujourdhui)) {
						estimationString = heure;
					} else {
						estimationString = jour + " - " + heure;
					}
					commandeEstimationTextView.setText(estimationString);
				}
			} else {
				String heureMin;
				String heureMax;
				if (SSFormatters.is12HoursFormat(activity)) {
					heureMin = SSFormatters.string(activity, dateMin, SSFormattersTemplate.hhmma);
					heureMax = SSFormatters.string(activity, dateMax, SSFormattersTemplate.hhmma);
				} else {
					heureMin = SSFormatters.string(activity, dateMin, SSFormattersTemplate.HH_mm);
					heureMax = SSFormatters.string(activity, dateMax, SSFormattersTemplate.HH_mm);
				}
				// A window shows both ends, for example "19:00 - 19:30".
				String estimationString = heureMin + " - " + heureMax;
				commandeEstimationTextView.setText(estimationString);
			}
		} else {
			commandeEstimationTextView.setVisibility(View.GONE);
		}

		//Etapes
		int etapes = livraison ? 4 : 3;
		int barPadding = 10;

		barPadding = SSUtils.getValueInDP(activity, barPadding);

		commandeEtapesLayout.removeAllViews();
		for (int etape = 0; etape < etapes; etape++) {
			SSCommandeEtapeView etapeLayout = new SSCommandeEtapeView(activity);
			LinearLayout.LayoutParams etapeLayoutLayoutParams = new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(activity, 4), 1f);
			etapeLayoutLayoutParams.setMargins(etape > 0 ? barPadding : 0, 0, 0, 0);
			etapeLayout.setLayoutParams(etapeLayoutLayoutParams);

			// A segment is green once its end threshold is reached, and animates while pourcent is
			// inside it. With 4 steps and pourcent 60, the thresholds 25 and 50 are green, segment
			// 2 (50 to 75) animates and segment 3 stays gray. With 3 steps, integer division gives
			// ends at 33, 66 and 100.
			if (pourcent >= (etape + 1) * 100 / etapes) {
				etapeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_green));
			} else if (pourcent >= etape * 100 / etapes) {
				etapeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
				etapeLayout.animates();
			} else {
				etapeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
			}

			commandeEtapesLayout.addView(etapeLayout);
		}

		//Etat
		String prochaineEtape = "";
		if (orderState == stateCanceled) {
			commandeEtatTextView.setText(getString(R.string.annulee));
		} else if (pourcent == 100) {
			commandeEtatTextView.setText(getString(R.string.terminee));
		} else if (livraison) {
			if (pourcent < 25) {
				commandeEtatTextView.setText(getString(R.string.commande_validee));
				prochaineEtape = getString(R.string.commande_en_preparation);
			} else if (pourcent < 50) {
				commandeEtatTextView.setText(getString(R.string.commande_en_preparation));
				prochaineEtape = getString(R.string.commande_expediee);
			} else if (pourcent < 75) {
				commandeEtatTextView.setText(getString(R.string.commande_expediee));
				prochaineEtape = getString(R.string.commande_en_cours_de_livraison);
			} else {
				commandeEtatTextView.setText(getString(R.string.commande_en_cours_de_livraison));
				prochaineEtape = getString(R.string.commande_livree);
			}
		} else {
			if (pourcent < 33) {
				commandeEtatTextView.setText(getString(R.string.commande_validee));
				prochaineEtape = getString(R.string.commande_en_preparation);
			} else if (pourcent < 66) {
				commandeEtatTextView.setText(getString(R.string.commande_en_preparation));
				prochaineEtape = getString(R.string.commande_prete);
			} else {
				commandeEtatTextView.setText(getString(R.string.commande_prete));
				prochaineEtape = getString(R.string.commande_retiree);
			}
		}

		//Prochaine étape
		if (!prochaineEtape.isEmpty()) {
			commandeProchaineEtapeTextView.setVisibility(View.VISIBLE);
			commandeProchaineEtapeTextView.setText(getString(R.string.etape_a_venir_n).replace("{{0}}", prochaineEtape));
		} else {
			commandeProchaineEtapeTextView.setVisibility(View.GONE);
		}

		//Total pièces
		String totalPiece = SSJSONUtils.getStringValue(commande, "total_piece");
		try {
			if (Integer.parseInt(totalPiece) == 1) {
				commandeSuiviPieceTextView.setText(getString(R.string.une_seule_piece));
			} else {
				commandeSuiviPieceTextView.setText(getString(R.string.x_pieces).replace("{{0}}", totalPiece));
			}
		} catch (Exception ignored) {
			commandeSuiviPieceTextView.setText("");
		}

		//Total commande
		String totalTitleString = getString(R.string.total);
		totalTitleString = totalTitleString + " : ";
		commandeSuiviTotalTitleTextView.setText(totalTitleString);
		// The total row is hidden when neither total field is above 0.
		if (total > 0) {
			commandeSuiviTotalLayout.setVisibility(View.VISIBLE);
			commandeSuiviTotalTextView.setText(SSFormatters.prix(total));
		} else {
			commandeSuiviTotalLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds every product row, keeping the current expanded or collapsed state.
	 */
	private void reloadProduits() {
		// Both lists are cleared together so their indexes stay aligned.
		commandeSuiviProduitsLayout.removeAllViews();
		commandeProduitViews.clear();
		for (int i = 0; i < produits.size(); i++) {
			JSONObject produit = produits.get(i);

			SSCommandeProduitView commandeProduitView = new SSCommandeProduitView(activity);
			LinearLayout.LayoutParams commandeProduitViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			commandeProduitView.setLayoutParams(commandeProduitViewLayoutParams);
			commandeProduitView.loadProduit(produit);
			// When expanded, every row shows. When collapsed, only indexes below collapseLimit
			// show.
			commandeProduitView.setVisibility(isCollapseSelected || i < collapseLimit ? View.VISIBLE : View.GONE);
			commandeSuiviProduitsLayout.addView(commandeProduitView);
			commandeProduitViews.add(commandeProduitView);
		}
	}

	/**
	 * Puts a single marker on the pickup shop and centers on it at zoom 14. A shop without
	 * coordinates gets no marker, and the camera goes back to the default at zoom 12. It does
	 * nothing until the map is ready.
	 */
	private void reloadShopMarkers(SSShop currentShop) {
		if (googleMap == null || currentShop == null) return;

		// Clearing first keeps each 60-second refresh from stacking markers.
		googleMap.clear();
		// A latitude or longitude of exactly 0 is treated as unknown.
		if (currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
			MarkerShopView markerView = new MarkerShopView(activity, currentShop);
			Marker shopMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(currentShop.getLatitude(), currentShop.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity,markerView))));
			// The created marker is stored on the shop object.
			currentShop.setMarker(shopMarker);
		}

		if (currentShop.getLatitude() != 0 && currentShop.getLongitude() != 0) {
			googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(currentShop.getLatitude(), currentShop.getLongitude(), 14.0f));
		} else {
			googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(48.854997, 2.347949, 12.0f));
		}
	}

	private void avantagesAction() {
		activity.addFragmentToBackStack(new SSComeInFragment(), true);
	}

	/**
	 * Toggles between showing every row and only the first collapseLimit rows, animated over 200
	 * ms.
	 */
	public void collapseAction() {
		isCollapseSelected = !isCollapseSelected;

		Transition fadeTransition = new AutoTransition();
		fadeTransition.setDuration(200);
		// The delayed transition must start before the visibility changes so that it records the
		// starting layout.
		TransitionManager.beginDelayedTransition(commandeSuiviProduitsAnimationLayout, fadeTransition);

		for (int i = 0; i < commandeProduitViews.size(); i++) {
			SSCommandeProduitView commandeProduitView = commandeProduitViews.get(i);
			if (isCollapseSelected) {
				commandeProduitView.setVisibility(View.VISIBLE);
			} else {
				commandeProduitView.setVisibility(i < collapseLimit ? View.VISIBLE : View.GONE);
			}
		}

		// The button reads "show less" when expanded and "show all" when collapsed.
		commandeSuiviCollapseButton.setText(getString(isCollapseSelected ? R.string.voir_moins : R.string.afficher_tout));
	}

	public void cagnotteAction() {
		activity.addFragmentToBackStack(new SSComeInFragment(), true);
	}

	public void aideAction() {
		activity.addFragmentToBackStack(new SSServiceClientFragment(), true);
	}

	/**
	 * A new instance runs on each refresh, so its result fields start at their defaults.
	 * doInBackground gathers data into these fields and the fragment's shared fields, and
	 * onPostExecute applies them to the views.
	 */
	private class LoadDatasTask extends SSAsyncTask {
		@Nullable
		private StringBuilder adresseString;
		@NonNull
		private String cagnotteString = "";
		/**
		 * A value of 0 means no count was computed, so onPostExecute keeps the piece text set by
		 * reloadDatas.
		 */
		private int totalPieces = 0;
		/**
		 * A 0 means no coordinates were found for the delivery address.
		 */
		private double lat = 0;
		private double lng = 0;
		@Nullable
		private SSShop currentShop = null;
		@NonNull
		private String errorMessage = "";

		@Nullable
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Stops early when the view is gone; errorMessage stays empty in that case.
				if (getView() == null) return null;

				// The customer is fetched only while client is null. The loyalty fields are
				// assigned from any returned customer, even one without an id_customer.
				if (client == null) {
					JSONObject customer = SSWebServices.customer(activity);
					if (customer != null) {
						String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
						if (!idCustomer.isEmpty()) {
							client = customer;
						}
						comeInStatus = SSComeInStatus.getSSComeInStatus(customer);
						comein = SSJSONUtils.getBooleanValue(customer, "comein");

						JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
						if (neolaneParams != null) {
							countBonus = SSJSONUtils.getIntValue(neolaneParams, "countBonus");
							// A countBonus of 0 falls back to orderBonusCount, so the fidelity
							// value in reloadDatas becomes 1.
							if (countBonus == 0) {
								countBonus = orderBonusCount;
							}
							nbPoints = SSJSONUtils.getIntValue(neolaneParams, "nbPoints");
							countOrderFidBonus = SSJSONUtils.getIntValue(neolaneParams, "countOrderFidBonus");
						}
					}
				}
				if (client != null) {
					String idCustomer = SSJSONUtils.getStringValue(client, "id_customer");
					// A non-numeric id makes parseInt throw, which the outer catch turns into the
					// error message.
					if (!idCustomer.isEmpty() && Integer.parseInt(idCustomer) > 0) {
						String cagnotte = SSJSONUtils.getStringValue(client, "customer_loyalty_cagnotte");
						if (!cagnotte.isEmpty()) {
							cagnotteString = SSFormatters.prix(Double.parseDouble(cagnotte));
						}
					}

					if (livraison) {
						String idAddressDelivery = SSJSONUtils.getStringValue(commande, "id_address_delivery");
						JSONArray address = SSJSONUtils.getJSONArray(client, "address");
						if (address != null) {
							for (int i = 0; i < address.length(); i++) {
								JSONObject adresse = address.getJSONObject(i);
								String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
								// The delivery address is matched on id_address, and the loop
								// stops at the first match.
								if (idAddress.contentEquals(idAddressDelivery)) {
									String placeId = SSJSONUtils.getStringValue(adresse, "place_id");
									String latitude = SSJSONUtils.getStringValue(adresse, "latitude");
									String longitude = SSJSONUtils.getStringValue(adresse, "longitude");
									// Stored coordinates are used when present. Otherwise a place
									// lookup by place_id is tried, which leaves lat and lng at 0
									// if it returns nothing.
									if (!latitude.isEmpty() && !longitude.isEmpty()) {
										lat = Double.parseDouble(latitude);
										lng = Double.parseDouble(longitude);
									} else if (!placeId.isEmpty()) {
										String description = "";
										String descriptionString = SSJSONUtils.getStringValue(adresse, "description");
										String formattedAddress = SSJSONUtils.getStringValue(adresse, "formatted_address");
										String formatedAddress = SSJSONUtils.getStringValue(adresse, "formated_address");
										// The text sent with the lookup is description first, then
										// formatted_address, then formated_address as stored.
										if (!descriptionString.isEmpty()) {
											description = descriptionString;
											formatedAddress = description;
										} else if (!formattedAddress.isEmpty()) {
											description = formattedAddress;
											formatedAddress = description;
										} else if (formatedAddress.isEmpty()) {
											formatedAddress = description;
										}
										JSONObject details = SSWebServices.place(activity, placeId, formatedAddress);
										if (details != null) {
											lat = SSJSONUtils.getDoubleValue(details, "lat");
											lng = SSJSONUtils.getDoubleValue(details, "lng");
										}
									}
									// Joins alias, description and data with newlines, skipping
									// empty parts and never starting with a newline. An empty
									// alias with a description of "12 rue X" gives just "12 rue
									// X".
									adresseString = new StringBuilder();
									adresseString.append(SSJSONUtils.getStringValue(adresse, "alias"));
									String description = SSJSONUtils.getStringValue(adresse, "description");
									if (!description.isEmpty()) {
										if (adresseString.length() > 0) {
											adresseString.append("\n");
										}
										adresseString.append(description);
									}
									String data = SSJSONUtils.getStringValue(adresse, "data");
									if (!data.isEmpty()) {
										if (adresseString.length() > 0) {
											adresseString.append("\n");
										}
										adresseString.append(data);
									}
									break;
								}
							}
						}
					} else {
						// Pickup shows the shop as three lines: the name, the street, then the
						// city and postcode separated by a space. Setting currentShop makes
						// onPostExecute place its marker.
						currentShop = shop;
						adresseString = new StringBuilder();
						adresseString.append(shop.getNom());
						adresseString.append("\n");
						adresseString.append(shop.getAdresse());
						adresseString.append("\n");
						adresseString.append(shop.getVille());
						adresseString.append(" ");
						adresseString.append(shop.getPostcode());
					}

					String idOrder = SSJSONUtils.getStringValue(commande, "id_order");
					// The order is fetched again and replaces commande only when the response has
					// a valid id_order. Otherwise the previous copy is kept without an error.
					if (!idOrder.isEmpty() && Integer.parseInt(idOrder) > 0) {
						JSONObject order = SSWebServices.order(activity, idOrder);

						idOrder = SSJSONUtils.getStringValue(order, "id_order");
						if (!idOrder.isEmpty() && Integer.parseInt(idOrder) > 0) {
							commande = order;

							JSONArray details = SSJSONUtils.getJSONArray(order, "detail");
							if (details != null) {
								// Product ids are collected first so the catalog is queried once
								// for all lines.
								JSONArray idsProduit = new JSONArray();
								for (int i = 0; i < details.length(); i++) {
									JSONObject detail = details.getJSONObject(i);
									String idProduct = SSJSONUtils.getStringValue(detail, "id_product");
									if (!idProduct.isEmpty()) {
										idsProduit.put(idProduct);
									}
								}

								if (idsProduit.length() > 0) {
									HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(activity, idsProduit);
									JSONArray products = new JSONArray();
									totalPieces = 0;
									// Lines whose product is missing from the local catalog are
									// dropped from the rebuilt list. Pieces add up as pieces per
									// product × ordered quantity; 8 pieces × 2 gives 16.
									for (int i = 0; i < details.length(); i++) {
										JSONObject detail = details.getJSONObject(i);
										String idProduct = SSJSONUtils.getStringValue(detail, "id_product");
										if (!idProduct.isEmpty()) {
											SSProduit produit = produits.get(idProduct);
											if (produit != null) {
												SSJSONUtils.setValue(detail, "nom", produit.getNom());
												SSJSONUtils.setValue(detail, "picture", produit.pictureURL(activity, SSPictureType.produitListe));
												SSJSONUtils.setValue(detail, "macaron", produit.getMacaron().getNom());

												products.put(detail);

												String productQuantity = SSJSONUtils.getStringValue(detail, "quantity");
												int quantity = 0;
												try {
													quantity = Integer.parseInt(productQuantity);
												} catch (Exception ignored) {}
												totalPieces += produit.getQuantity() * quantity;
											}
										}
									}
									// Replaces the lines and piece count on the order, so
									// reloadDatas shows the enriched rows and the computed total.
									SSJSONUtils.setValue(commande, "detail", products);
									SSJSONUtils.setValue(commande, "total_piece", String.valueOf(totalPieces));
								}
							}
						}
					} else {
						errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
					}
				} else {
					// With no customer, the screen keeps the previous data and reports an error.
					errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
				}
			} catch (Exception e) {
				// A parse or JSON error anywhere in the load ends here. Fields filled before the
				// failure are still applied in onPostExecute.
				errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
			}

			return null;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			activity.showLoader(false);
			// The task can finish after the view is destroyed; nothing else is touched then.
			if (getView() == null) return;

			commandeSuiviCagnotteTextView.setText(cagnotteString);

			// Delivery coordinates only move the camera, with no marker. Pickup places the shop
			// marker through reloadShopMarkers. If the map is not ready, both are skipped until
			// the next refresh.
			if (lat != 0 && lng != 0) {
				// The map may not be ready yet when the data arrives
				if (googleMap != null) {
					googleMap.moveCamera(SSMapUtils.getMapCameraUpdate(lat, lng, 14.0f));
				}
			} else if (currentShop != null) {
				reloadShopMarkers(currentShop);
			}

			if (adresseString != null) {
				commandeSuiviAdresseTextView.setText(adresseString.toString());
			}

			// produits is rebuilt from the current order's detail array, which is the task's
			// enriched copy when the fetch succeeded.
			produits.clear();
			try {
				JSONArray details = SSJSONUtils.getJSONArray(commande, "detail");
				if (details != null && details.length() > 0) {
					for (int i = 0; i < details.length(); i++) {
						JSONObject detail = details.getJSONObject(i);
						produits.add(detail);
					}
				}
			} catch (Exception e) {
				SSUtils.log("SSCommandeSuiviFragment", "Error reloadDatas : " + e.getMessage());
			}

			reloadProduits();
			// INVISIBLE rather than GONE keeps the toggle's space when there are no more than
			// collapseLimit rows.
			commandeSuiviCollapseLayout.setVisibility(produits.size() <= collapseLimit ? View.INVISIBLE : View.VISIBLE);

			if (totalPieces > 0) {
				if (totalPieces == 1) {
					commandeSuiviPieceTextView.setText(getString(R.string.une_seule_piece));
				} else {
					commandeSuiviPieceTextView.setText(getString(R.string.x_pieces).replace("{{0}}", String.valueOf(totalPieces)));
				}
			}

			// The dialog always shows fixed texts. errorMessage only decides whether the dialog
			// and the tracking event happen.
			if (!errorMessage.isEmpty()) {
				activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), showCloseButton ? "panier/confirmation" : "mes commandes/suivi");
			}

			// Redraws status, estimate, loyalty and totals from the fields this task has just
			// updated.
			reloadDatas();
		}
	}
}

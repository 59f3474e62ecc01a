/*
 * Shows a manual address form with number, street, district, city, free-text data and an optional
 * alias, and turns it into a JSON address. construct wires the views, then reloadDatas prefills
 * the city from the first stored postcode, and reloadDistricts loads that city's districts and
 * selects the first one. The city dialog and the district picker change the selection;
 * selectedDistrictIndex ties the district field to the districts array. ajout validates the form
 * and builds the address. It then either sends it through CreateAddressTask or, offline in
 * delivery mode, stores it in the session addresses and returns it straight to the delivery
 * listener.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Adresse manuel alternative
 *
 */
public class SSAdresseFormulaireBisFragment extends SSFragmentParent {

	// OnAdresseFormulaireBisFragmentForLivraisonListener

	private OnAdresseFormulaireBisFragmentForLivraisonListener onAdresseFormulaireBisFragmentForLivraisonListener;
	/**
	 * ajout checks this listener before the creation listener, so when both are set only this one
	 * is used.
	 */
	public void setOnAdresseFormulaireBisFragmentForLivraisonListener(OnAdresseFormulaireBisFragmentForLivraisonListener onAdresseFormulaireBisFragmentForLivraisonListener) { this.onAdresseFormulaireBisFragmentForLivraisonListener = onAdresseFormulaireBisFragmentForLivraisonListener; }

	/**
	 * When online, the listener receives the address returned by the web service; offline, it
	 * receives the locally built object carrying an id_address_session.
	 */
	public interface OnAdresseFormulaireBisFragmentForLivraisonListener
	{
		void addressCreated(SSAdresseFormulaireBisFragment fragment, JSONObject address);
	}

	/**
	 * Consulted only when no delivery listener is set; in that mode the address always goes
	 * through the web service, whatever the connectivity.
	 */
	private OnAdresseFormulaireBisFragmentForCreationListener onAdresseFormulaireBisFragmentForCreationListener;
	public void setOnAdresseFormulaireBisFragmentForCreationListener(OnAdresseFormulaireBisFragmentForCreationListener onAdresseFormulaireBisFragmentForCreationListener) { this.onAdresseFormulaireBisFragmentForCreationListener = onAdresseFormulaireBisFragmentForCreationListener; }

	public interface OnAdresseFormulaireBisFragmentForCreationListener
	{
		void addressCreated(SSAdresseFormulaireBisFragment fragment, JSONObject address);
	}

	// Alias

	private SSAliasType aliasType;
	/**
	 * Set to an empty string when a predefined alias type is picked, and paired with a null
	 * aliasType when a custom alias is picked.
	 */
	private String customAlias;

	// membre

	private JSONArray districts;
	/**
	 * Index into districts for the district shown in the form; ajout reads id_district and
	 * id_postcode from this entry. reloadDistricts resets it to 0 only when the new list is
	 * non-empty.
	 */
	private int selectedDistrictIndex = 0;
	/**
	 * Replaced by the stored postcodes on every reloadDatas; the city dialog lists the "ville"
	 * value of each entry in the same order.
	 */
	private JSONArray postcodes = new JSONArray();

	// interface

	private Button adresseFormulaireBisAliasButton;
	private LinearLayout adresseFormulaireBisSelectedAliasTypeLayout;
	private ImageView adresseFormulaireBisSelectedAliasTypePictoImageView;
	private TextView adresseFormulaireBisSelectedAliasTextView;
	private SSEditText adresseFormulaireBisNumeroEditText;
	private SSEditText adresseFormulaireBisRueEditText;
	private SSEditText adresseFormulaireBisQuartierEditText;
	private SSEditText adresseFormulaireBisVilleEditText;
	private SSEditText adresseFormulaireBisDataEditText;

	/*
	 * Fragment
	 */

	@Override
	public boolean isChildren() {
		// Marks this screen as a child screen for the parent fragment logic.
		return true;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.fragment_adresse_formulaire_bis;
	}

	@Override
	protected String getNavigationBarTitle() {
		// The wording follows connectivity: online the user adds an address, offline the user only
		// selects one for the session.
		if (SSGeolocation.shared().isConnected()) {
			return activity.getString(R.string.ajouter_une_adresse);
		} else {
			return activity.getString(R.string.selectionner_une_adresse);
		}
	}

	@Override
	public void construct(Bundle savedInstanceState) {

		// Views are looked up from getView(), so nothing can be wired before the layout exists.
		if (getView() == null) {
			return;
		}

		View view = getView();

		TextView adresseFormulaireBisTitreTextView = view.findViewById(R.id.adresseFormulaireBisTitreTextView);
		if (SSGeolocation.shared().isConnected()) {
			adresseFormulaireBisTitreTextView.setText(getString(R.string.ajouter_votre_adresse_manuellement));
		} else {
			adresseFormulaireBisTitreTextView.setText(getString(R.string.selectionner_votre_adresse_manuellement));
		}

		RelativeLayout adresseFormulaireBisAliasLayout = view.findViewById(R.id.adresseFormulaireBisAliasLayout);
		View adresseFormulaireBisAliasSeparatorView = view.findViewById(R.id.adresseFormulaireBisAliasSeparatorView);
		// Offline addresses are never sent to the server, so the alias row and its separator are
		// hidden.
		if (SSGeolocation.shared().isConnected()) {
			adresseFormulaireBisAliasLayout.setVisibility(View.VISIBLE);
			adresseFormulaireBisAliasSeparatorView.setVisibility(View.VISIBLE);
		} else {
			adresseFormulaireBisAliasLayout.setVisibility(View.GONE);
			adresseFormulaireBisAliasSeparatorView.setVisibility(View.GONE);
		}

		ImageView adresseFormulaireBisPictoImageView = view.findViewById(R.id.adresseFormulaireBisPictoImageView);
		adresseFormulaireBisPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
		adresseFormulaireBisAliasButton = view.findViewById(R.id.adresseFormulaireBisAliasButton);
		adresseFormulaireBisAliasButton.setOnClickListener(clickedView -> SSAdresseFormulaireBisFragment.this.alias());
		adresseFormulaireBisSelectedAliasTypeLayout = view.findViewById(R.id.adresseFormulaireBisSelectedAliasTypeLayout);
		adresseFormulaireBisSelectedAliasTypePictoImageView = view.findViewById(R.id.adresseFormulaireBisSelectedAliasTypePictoImageView);
		adresseFormulaireBisSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
		adresseFormulaireBisSelectedAliasTextView = view.findViewById(R.id.adresseFormulaireBisSelectedAliasTextView);

		adresseFormulaireBisNumeroEditText = view.findViewById(R.id.adresseFormulaireBisNumeroEditText);
		adresseFormulaireBisRueEditText = view.findViewById(R.id.adresseFormulaireBisRueEditText);
		adresseFormulaireBisQuartierEditText = view.findViewById(R.id.adresseFormulaireBisQuartierEditText);
		Button adresseFormulaireBisQuartierButton = view.findViewById(R.id.adresseFormulaireBisQuartierButton);
		adresseFormulaireBisQuartierButton.setOnClickListener(clickedView -> {

			// Without loaded districts there is nothing to choose from, so the click is ignored.
			if (null == districts) {
				return;
			}
			if (0 == districts.length()) {
				return;
			}

			try {

				SSDistrictFragment districtFragment = new SSDistrictFragment();
				districtFragment.setDistricts(districts);
				districtFragment.setOnDistrictFragmentListener(district -> {

					// The picked district is matched by id_district against the local array so
					// that selectedDistrictIndex stays consistent; if no entry matches, neither
					// the index nor the field changes.
					for (int i = 0; i < districts.length(); i++) {
						if (SSJSONUtils.getIntValue(SSJSONUtils.getJSONObject(districts, i), "id_district") == SSJSONUtils.getIntValue(district, "id_district")) {
							selectedDistrictIndex = i;
							adresseFormulaireBisQuartierEditText.setText(SSJSONUtils.getStringValue(district, "nom"));
							break;
						}
					}

				});
				// The district list opens as a new back-stack fragment, and the callback runs
				// while this fragment stays behind it.
				activity.addFragmentToBackStack(districtFragment, true);

			} catch (Exception e) {
				SSUtils.log("SSAdresseFormulaireBis", "Error quartier : " + e.getMessage());
			}

		});
		adresseFormulaireBisVilleEditText = view.findViewById(R.id.adresseFormulaireBisVilleEditText);
		Button adresseFormulaireBisVilleButton = view.findViewById(R.id.adresseFormulaireBisVilleButton);
		adresseFormulaireBisVilleButton.setOnClickListener(clickedView -> {

			if (null == postcodes) {
				return;
			}
			if (0 == postcodes.length()) {
				return;
			}

			try {
				// Items are filled in postcode order, so the dialog's item index matches the
				// postcodes index.
				CharSequence[] items = new CharSequence[postcodes.length()];

				for (int i = 0; i < postcodes.length(); i++) {

					JSONObject postcode = postcodes.getJSONObject(i);
					items[i] = SSJSONUtils.getStringValue(postcode, "ville");
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.ville));
				builder.setItems(items, (dialog, item) -> {

					String value = items[item].toString();
					adresseFormulaireBisVilleEditText.setText(value);

					// Choosing a city reloads its districts. If the new city has none, the
					// previous district text and index stay in place while districts becomes the
					// empty or null result.
					reloadDistricts();

				});
				AlertDialog alert = builder.create();
				alert.show();

			} catch (Exception e) {
				SSUtils.log("SSAdresseFormulaireBis", "Error ville : " + e.getMessage());
			}

		});
		ImageView adresseFormulaireBisDataPictoImageView = view.findViewById(R.id.adresseFormulaireBisDataPictoImageView);
		adresseFormulaireBisDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
		adresseFormulaireBisDataEditText = view.findViewById(R.id.adresseFormulaireBisDataEditText);
		Button adresseFormulaireBisAjoutButton = view.findViewById(R.id.adresseFormulaireBisAjoutButton);
		adresseFormulaireBisAjoutButton.setOnClickListener(clickedView -> SSAdresseFormulaireBisFragment.this.ajout());
		// The button label follows the same online/offline wording as the title.
		if (SSGeolocation.shared().isConnected()) {
			adresseFormulaireBisAjoutButton.setText(getString(R.string.ajouter_cette_adresse));
		} else {
			adresseFormulaireBisAjoutButton.setText(getString(R.string.selectionner_cette_adresse));
		}

		// reload

		reloadDatas();
	}

	@Override
	public void onResume() {
		// Each time the screen resumes, it is reported to tracking as the manual address screen.
		super.onResume();

		// Tracking

		SSTracking.trackScreen(activity, "livraison", "ajouter adresse manuel", true);
	}

	/*
	 * Events
	 */

	private void reloadDatas() {

		// A predefined alias type takes precedence over a custom alias for display; with neither,
		// the button shows the prompt and the selected-alias row is hidden.
		if (null != aliasType) {
			adresseFormulaireBisAliasButton.setText("");
			adresseFormulaireBisSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
			adresseFormulaireBisSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
			adresseFormulaireBisSelectedAliasTextView.setText(aliasType.getText(activity));
		}
		else if (null != customAlias && customAlias.length() > 0) {
			adresseFormulaireBisAliasButton.setText("");
			adresseFormulaireBisSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
			adresseFormulaireBisSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
			adresseFormulaireBisSelectedAliasTextView.setText(customAlias);
		} else {
			adresseFormulaireBisAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
			adresseFormulaireBisSelectedAliasTypeLayout.setVisibility(View.GONE);
		}

		// ville

		// pour remplir en auto la ville
		// il faut lire le premier element du tableau des postcodes

		postcodes = SSShopDAO.postcodes(activity);
		// Because reloadDatas also runs after each alias choice, picking an alias resets the city
		// to the first postcode and the district to that city's first district.
		if (postcodes.length() > 0) {
			try {
				JSONObject postcode = postcodes.getJSONObject(0);
				adresseFormulaireBisVilleEditText.setText(SSJSONUtils.getStringValue(postcode, "ville"));
			} catch (Exception e) {
				SSUtils.log("SSAdresseFormulaireBis", "Error reloadDatas : " + e.getMessage());
			}
		}

		// districts

		reloadDistricts();

	}

	/**
	 * Reloads the districts for whatever text is currently in the city field.
	 */
	private void reloadDistricts() {

		districts = SSShopDAO.districts(activity, adresseFormulaireBisVilleEditText.getText().toString());
		// A null or empty result leaves the district field and selectedDistrictIndex untouched;
		// ajout then sends no district id, postcode id or district place_id.
		if (null != districts) {
			if (districts.length() > 0) {

				// index

				selectedDistrictIndex = 0;

				// visual

				try {
					JSONObject district = districts.getJSONObject(0);
					adresseFormulaireBisQuartierEditText.setText(SSJSONUtils.getStringValue(district, "nom"));
				} catch (Exception e) {
					SSUtils.log("SSAdresseFormulaireBis", "Error reloadDatas : " + e.getMessage());
				}

			}
		}
	}

	private void ajout() {
		try {
			SSUtils.hideKeyboard(activity);

			// required

			boolean streetNumberRequired = true;
			// The street number is required unless this setting parses to exactly 0; a missing or
			// non-numeric value throws, which is logged, and the number stays required.
			String addressRequireStreetNumber = SSSetupDAO.configuration(activity, "_ADDRESS_REQUIRE_STREET_NUMBER_");
			try {
				int addressRequireStreetNumberInt = Integer.parseInt(addressRequireStreetNumber);
				if (addressRequireStreetNumberInt == 0) {
					streetNumberRequired = false;
				}
			} catch (Exception e) {
				Log.d("SSAdresseFormulaireBis", "Error ajout : " + e.getMessage());
			}
			// Street, city and district are always required; the number is required only per the
			// setting above.
			if ((streetNumberRequired && adresseFormulaireBisNumeroEditText.getText().length() == 0) || adresseFormulaireBisRueEditText.getText().length() == 0 || adresseFormulaireBisVilleEditText.getText().length() == 0 || adresseFormulaireBisQuartierEditText.getText().length() == 0) {

				activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), "livraison/ajouter adresse manuel");
				return;
			}

			JSONObject adresse = new JSONObject();

			SSJSONUtils.setValue(adresse, "deleted", "0");
			// Empty by default; overwritten below with an id_district-based value when districts
			// are loaded.
			SSJSONUtils.setValue(adresse, "place_id", "");

			// Example: number "12", street "Main", district "North", city "Town" gives "12 - Main
			// - North - Town"; with an optional empty number it gives " - Main - North - Town".
			String description = adresseFormulaireBisNumeroEditText.getText().toString() + " - " + adresseFormulaireBisRueEditText.getText().toString() + " - " + adresseFormulaireBisQuartierEditText.getText().toString() + " - " + adresseFormulaireBisVilleEditText.getText().toString();

			if (null != districts && districts.length() > 0) {
				// Uses the index kept by the district picker or reset by reloadDistricts, so the
				// id matches the district shown in the field.
				JSONObject district = districts.getJSONObject(selectedDistrictIndex);
				SSJSONUtils.setValue(adresse, "place_id", "id_district_" + SSJSONUtils.getStringValue(district, "id_district"));
			}

			if (null != aliasType) {
				// For the default type the custom alias is used, falling back to the description
				// when it is empty. Any other type uses its display text. With no type, a
				// non-empty custom alias is used; otherwise no alias key is set.
				if (aliasType == SSAliasType.defaut) {
					SSJSONUtils.setValue(adresse, "alias", customAlias);

					// sans alias personnalise, la description sert d'alias
					if (customAlias == null || customAlias.length() == 0) {
						SSJSONUtils.setValue(adresse, "alias", description);
					}

				} else {
					SSJSONUtils.setValue(adresse, "alias", aliasType.getText(activity));
				}
			} else if (null != customAlias) {
				if (customAlias.length() > 0) {
					SSJSONUtils.setValue(adresse, "alias", customAlias);
				}
			}

			// The same composed text serves as both description and formatted_address.
			SSJSONUtils.setValue(adresse, "description", description);
			SSJSONUtils.setValue(adresse, "formatted_address", description);

			if (null != districts && districts.length() > 0) {
				JSONObject district = districts.getJSONObject(selectedDistrictIndex);
				SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(district, "id_postcode"));
				SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(district, "id_district"));
			}

			SSJSONUtils.setValue(adresse, "number", adresseFormulaireBisNumeroEditText.getText().toString());
			SSJSONUtils.setValue(adresse, "street", adresseFormulaireBisRueEditText.getText().toString());
			// Both postcode and city carry the city field's text.
			SSJSONUtils.setValue(adresse, "postcode", adresseFormulaireBisVilleEditText.getText().toString());
			SSJSONUtils.setValue(adresse, "city", adresseFormulaireBisVilleEditText.getText().toString());
			SSJSONUtils.setValue(adresse, "phone", "");
			SSJSONUtils.setValue(adresse, "source", "2");
			SSJSONUtils.setValue(adresse, "data", adresseFormulaireBisDataEditText.getText().toString());

			// Delivery mode: online the address is created on the server; offline it stays local
			// for the session.
			if (null != onAdresseFormulaireBisFragmentForLivraisonListener) {
				if (SSGeolocation.shared().isConnected()) {
					activity.showLoader(true);

					CreateAddressTask createAddressTask = new CreateAddressTask();
					createAddressTask.setAdresse(adresse);
					createAddressTask.startTask();
				} else {

					// The generated session id is the only identifier of an offline address; the
					// object is added to the shared session list before the listener sees it.
					adresse.put("id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));
					SSGeolocation.shared().getSessionAdresses().add(adresse);

					onAdresseFormulaireBisFragmentForLivraisonListener.addressCreated(this, adresse);
					activity.back(true);
				}
			} else if (null != onAdresseFormulaireBisFragmentForCreationListener) {

				// Creation mode has no offline branch, so the task runs even without connectivity
				// and reports failure through its alert.
				activity.showLoader(true);

				CreateAddressTask createAddressTask = new CreateAddressTask();
				createAddressTask.setAdresse(adresse);
				createAddressTask.startTask();
			}

		} catch (Exception e) {
			SSUtils.log("SSAdresseFormulaireBisFragment", "Error ajout : " + e.getMessage());
		}
	}

	/**
	 * Sends the address in the background and, on completion, hands the server response to
	 * whichever listener ajout would have used.
	 */
	private class CreateAddressTask extends SSAsyncTask {

		private JSONObject adresse;
		public void setAdresse(JSONObject adresse) {
			this.adresse = adresse;
		}

		/**
		 * Holds the web service result; null signals failure to onPostExecute.
		 */
		private JSONObject addressCreate;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception is turned into a null result, so failures surface only as the
				// alert in onPostExecute.
				addressCreate = SSWebServices.addressCreate(activity, adresse);

			} catch (Exception e) {
				addressCreate = null;
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			activity.showLoader(false);

			// On a failed or null response, the loader is hidden, the fragment stays open and an
			// alert is shown.
			if (null != addressCreate) {

				// Same precedence as in ajout: the delivery listener is notified first, and the
				// creation listener only when there is no delivery listener.
				if (null != onAdresseFormulaireBisFragmentForLivraisonListener) {
					onAdresseFormulaireBisFragmentForLivraisonListener.addressCreated(SSAdresseFormulaireBisFragment.this, addressCreate);
				} else if(null != onAdresseFormulaireBisFragmentForCreationListener) {
					onAdresseFormulaireBisFragmentForCreationListener.addressCreated(SSAdresseFormulaireBisFragment.this, addressCreate);
				}

				// Closes the form only after a successful creation, once the listener has received
				// the address.
				activity.back(true);
			} else {
				activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), "", getString(R.string.ok), null);
			}
		}
	}

	/**
	 * Opens the alias picker, preselecting the current type or custom alias, and applies the
	 * choice back to this fragment.
	 */
	private void alias() {

		SSUtils.hideKeyboard(activity);

		SSAliasFragment fragment = new SSAliasFragment();
		fragment.setParent(getParent(activity));
		fragment.setSelectedAliasType(aliasType);
		fragment.setSelectedCustomAlias(customAlias);
		fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
			@Override
			public void selectAliasType(SSAliasFragment aliasFragment, SSAliasType selectedAliasType) {

				// A type choice clears the custom alias, and a custom choice clears the type, so
				// reloadDatas and ajout see at most one of them set.
				aliasType = selectedAliasType;
				customAlias = "";

				reloadDatas();
			}

			@Override
			public void selectCustomAlias(SSAliasFragment aliasFragment, String selectedCustomAlias) {

				aliasType = null;
				customAlias = selectedCustomAlias;

				reloadDatas();
			}
		});
		activity.addFragmentToBackStack(fragment, true);
	}
}

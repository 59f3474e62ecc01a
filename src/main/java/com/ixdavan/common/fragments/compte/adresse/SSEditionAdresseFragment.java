/*
 * Edits an existing address. The screen shows a map centred on the address, its alias (a preset
 * type or a custom name), its description and an editable "data" text, then saves the changes
 * through a web service. setAdresse has to run before construct, because the map callback and
 * reloadDatas both read adresse. The map callback either centres on the stored coordinates or
 * starts GetAdresseLocationTask to fetch them by place id. alias() opens SSAliasFragment, whose
 * callbacks write aliasType or customAlias and refresh the screen. modifier() runs
 * ModifierAdresseTask, which builds JSON from the address and these fields, sends the update, and
 * on success passes the JSON to the listener and goes back.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSMarkerPredictionView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSEditionAdresseFragment extends SSFragmentParent {


    private SSAdresse adresse;
    /**
     * The alias callbacks set one of aliasType and customAlias and clear the other. reloadDatas
     * and ModifierAdresseTask check aliasType first.
     */
    private SSAliasType aliasType;
    private String customAlias;


    private Button editionAdresseAliasButton;
    private LinearLayout editionAdresseSelectedAliasTypeLayout;
    private ImageView editionAdresseSelectedAliasTypePictoImageView;
    private TextView editionAdresseSelectedAliasTextView;
    private TextView editionAdresseAdresseTextView;
    private EditText editionAdresseDataEditText;

    /**
     * Stays null until the getMapAsync callback runs. centerOnAdresse is only reached from that
     * callback or from the task it starts, so the map exists by then.
     */
    private GoogleMap googleMap;


    // --
    // Getters & Setters

    public void setAdresse(SSAdresse adresse) {
        this.adresse = adresse;
        if (adresse != null) {
            // A positive type is used as an SSAliasType ordinal; for example, type 2 gives
            // values()[2]. A type past the last constant throws ArrayIndexOutOfBoundsException,
            // and 0 or below means no preset. A null address leaves aliasType unchanged.
            if (adresse.getType() > 0) {
                aliasType = SSAliasType.values()[adresse.getType()];
            } else {
                aliasType = null;
            }
        }
    }


    // --
    // Listener

    public interface OnEditionAdresseFragmentListener {
        /**
         * Receives the same JSON object that was sent in the update request.
         */
        void adresseModified(SSEditionAdresseFragment fragment, JSONObject adresse);
    }

    private OnEditionAdresseFragmentListener onEditionAdresseFragmentListener;

    public void setOnEditionAdresseFragmentListener(OnEditionAdresseFragmentListener onEditionAdresseFragmentListener) {
        this.onEditionAdresseFragmentListener = onEditionAdresseFragmentListener;
    }


    // --
    // Activity

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_edition_adresse;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.modifier_une_adresse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edition_adresse, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        if (getView() == null) {
            return;
        }

        final View view = getView();


        // Map

        SSSupportMapFragment mapfragment =
                (SSSupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editionAdresseMapFragment);
        if (mapfragment != null) {
            // Only zoom and scroll gestures stay enabled; the compass, controls, toolbar, location
            // button and tilt are all turned off.
            mapfragment.getMapAsync(gMap -> {
                googleMap = gMap;

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                // A zero latitude or longitude counts as unknown. For example, latitude 48 with
                // longitude 0 still triggers the place lookup.
                if (adresse != null && adresse.getLatitude() != 0 && adresse.getLongitude() != 0) {
                    centerOnAdresse();
                } else {
                    (new GetAdresseLocationTask()).startTask();
                }
            });
        }


        // Alias

        editionAdresseAliasButton = view.findViewById(R.id.editionAdresseAliasButton);
        // The alias button opens the alias picker instead of taking text directly.
        editionAdresseAliasButton.setOnClickListener(aliasView -> alias());


        // Selected Alias

        editionAdresseSelectedAliasTypeLayout = view.findViewById(R.id.editionAdresseSelectedAliasTypeLayout);

        editionAdresseSelectedAliasTypePictoImageView = view.findViewById(R.id.editionAdresseSelectedAliasTypePictoImageView);
        editionAdresseSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));

        editionAdresseSelectedAliasTextView = view.findViewById(R.id.editionAdresseSelectedAliasTextView);


        // Adresse

        ImageView editionAdresseAdressePictoImageView = view.findViewById(R.id.editionAdresseAdressePictoImageView);
        editionAdresseAdressePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));

        editionAdresseAdresseTextView = view.findViewById(R.id.editionAdresseAdresseTextView);


        // Data

        ImageView editionAdresseDataPictoImageView = view.findViewById(R.id.editionAdresseDataPictoImageView);
        editionAdresseDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));

        editionAdresseDataEditText = view.findViewById(R.id.editionAdresseDataEditText);


        // Modifier

        Button editionAdresseModifierButton = view.findViewById(R.id.editionAdresseModifierButton);
        editionAdresseModifierButton.setOnClickListener(modifierView -> modifier());


        // Reload Datas

        reloadDatas();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map fragment found by its id is removed through the activity's support fragment
        // manager, but only while it is still resumed.
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.editionAdresseMapFragment);
            if (fragment != null && fragment.isResumed()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                ft.remove(fragment);
                ft.commit();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses/modifier");
    }


    // --
    // Methods

    private void reloadDatas() {
        if (adresse == null) {
            return;
        }

        // There are three display cases. A preset shows its own picto and label. A non-empty
        // custom alias shows a fixed icon and the custom text. Otherwise the button shows a prompt
        // and the alias row is hidden.
        if (aliasType != null) {
            editionAdresseAliasButton.setText("");

            editionAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            editionAdresseSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
            editionAdresseSelectedAliasTextView.setText(aliasType.getText(activity));
        } else if (customAlias != null && customAlias.length() > 0) {
            editionAdresseAliasButton.setText("");

            editionAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            editionAdresseSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
            editionAdresseSelectedAliasTextView.setText(customAlias);
        } else {
            editionAdresseAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
            editionAdresseSelectedAliasTypeLayout.setVisibility(View.GONE);
        }

        editionAdresseAdresseTextView.setText(adresse.getDescription());
        editionAdresseDataEditText.setText(adresse.getData());
    }

    private void centerOnAdresse() {
        if (adresse != null && adresse.getLongitude() != 0 && adresse.getLatitude() != 0) {
            // Zoom level 14 is used, and the same coordinates position a marker whose icon is
            // SSMarkerPredictionView drawn into a bitmap by SSUtils.createDrawableFromView.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(adresse.getLatitude(), adresse.getLongitude()), 14f);
            googleMap.moveCamera(center);


            SSMarkerPredictionView markerView = new SSMarkerPredictionView(activity);
            googleMap.addMarker(new MarkerOptions().position(new LatLng(adresse.getLatitude(), adresse.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));
        }
    }

    private void alias() {
        SSUtils.hideKeyboard(activity);

        SSAliasFragment fragment = new SSAliasFragment();
        fragment.setParent(getParent(activity));
        // The current selection is passed along so the alias screen opens with it already chosen.
        fragment.setSelectedAliasType(aliasType);
        fragment.setSelectedCustomAlias(customAlias);
        fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
            @Override
            public void selectAliasType(SSAliasFragment aliasFragment, SSAliasType selectedAliasType) {
                aliasType = selectedAliasType;
                // customAlias is set to an empty string rather than null, so both reloadDatas and
                // the save task's length checks treat it as absent.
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

        // When the user comes back from the alias screen, the callbacks above have already updated
        // the state and redrawn the alias row.
        activity.addFragmentToBackStack(fragment, true);
    }

    private void modifier() {
        // The loader stays up until ModifierAdresseTask.onPostExecute hides it, whether the save
        // succeeds or fails.
        activity.showLoader(true);

        (new ModifierAdresseTask()).startTask();
    }


    // --
    // Tasks

    private class GetAdresseLocationTask extends SSAsyncTask {

        private JSONObject details;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The lookup runs only when both the place id and the description are non-empty.
                // Otherwise details stays null and onPostExecute does nothing.
                if (adresse.getPlaceId().length() > 0 && adresse.getDescription().length() > 0) {
                    details = SSWebServices.place(activity, adresse.getPlaceId(), adresse.getDescription());
                }
            } catch (Exception e) {
                SSUtils.log("SSEditionAdresseFragment", "Error ModifierAdresseTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (details != null) {
                double lat = SSJSONUtils.getDoubleValue(details, "lat");
                double lng = SSJSONUtils.getDoubleValue(details, "lng");
                // This uses the same zero-means-unknown rule as the map callback. The coordinates
                // are written back to adresse first, because centerOnAdresse reads them from
                // there.
                if (lat != 0 && lng != 0) {
                    adresse.setLatitude(lat);
                    adresse.setLongitude(lng);

                    centerOnAdresse();
                }
            }
        }
    }

    private class ModifierAdresseTask extends SSAsyncTask {

        /**
         * An empty string means success. Any step that fails sets a message, and onPostExecute
         * uses that to pick the error branch.
         */
        private String errorMessage = "";
        private JSONObject adresseJSON;

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                adresseJSON = adresse.toJSON();

                // The type is saved as the enum ordinal, or 0 when there is no preset. setAdresse
                // reads 0 back as no preset, so a constant with ordinal 0 comes back as none.
                SSJSONUtils.setValue(adresseJSON, "type", aliasType != null ? aliasType.ordinal() : 0);

                if (aliasType != null) {
                    // The defaut preset sends the custom name, while other presets send their
                    // display text. With neither a preset nor a custom name, "alias" is not set
                    // here, so whatever toJSON produced stays.
                    if (aliasType == SSAliasType.defaut) {
                        SSJSONUtils.setValue(adresseJSON, "alias", customAlias);
                    } else {
                        SSJSONUtils.setValue(adresseJSON, "alias", aliasType.getText(activity));
                    }
                } else if (customAlias != null && customAlias.length() > 0) {
                    SSJSONUtils.setValue(adresseJSON, "alias", customAlias);
                }

                // The data field is read from the edit text at save time, so the user's latest
                // typing is what gets sent.
                SSJSONUtils.setValue(adresseJSON, "data", editionAdresseDataEditText.getText().toString());

                String idAdresse = SSJSONUtils.getStringValue(adresseJSON, "id_address");
                // Without an id_address no request is made and the save counts as failed. A null
                // response from addressUpdate also counts as a failure.
                if (idAdresse.length() > 0) {
                    JSONObject addressUpdate = SSWebServices.addressUpdate(activity, idAdresse, adresseJSON);
                    if (addressUpdate == null) {
                        errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }

            } catch (Exception e) {
                SSUtils.log("SSEditionAdresseFragment", "Error ModifierAdresseTask : " + e.getMessage());
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // On failure an alert is shown, an error event is tracked and the user stays on the
            // screen. On success the listener gets the sent JSON before the screen goes back.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses/modifier");
            } else {
                if (onEditionAdresseFragmentListener != null) {
                    onEditionAdresseFragmentListener.adresseModified(SSEditionAdresseFragment.this, adresseJSON);
                }

                activity.back(true);
            }
        }
    }

}

/*
 * Shows one address prediction on a map, lets the user name it and add free-text details, then
 * turns it into an address JSON object and hands it on. The host sets the prediction and one of
 * the two listeners before the view is built. construct wires the views, waits for the map to
 * center it on the prediction, and calls reloadDatas to fill the alias and address labels. The
 * alias button pushes SSAliasFragment, whose callbacks write aliasType or customAlias back and
 * refresh the labels. The add button runs ajout, which either stores the address in the
 * geolocation session list or sends it through CreateAddressTask. That task's result goes to the
 * listener, or a null result without error subscribes the postcode and opens the zone form.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.ixdavan.common.fragments.carte.livraison.SSZoneFormulaireFragment;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSMarkerPredictionView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSAjoutAdresseFragment extends SSFragmentParent
{

    /**
     * Must be called before the view is built: reloadDatas and centerOnPrediction return early
     * while it is null, leaving the labels and map empty. Keys read from it are formatted_address,
     * lat, lng, place_id, id_postcode, id_district, street_number, route, postal_code and city.
     */
    public void setPrediction(JSONObject prediction)
    {
        this.prediction = prediction;
    }

    /**
     * aliasType and customAlias are kept mutually exclusive by the alias callbacks: picking a type
     * sets customAlias to "", and picking a custom text sets aliasType to null.
     */
    private SSAliasType aliasType;
    private String customAlias;

    private JSONObject prediction;
    /**
     * Stays null until the getMapAsync callback in construct runs; centerOnPrediction is only
     * called from that callback, so it never sees it null.
     */
    private GoogleMap googleMap;

    private Button ajoutAdresseAliasButton;
    private TextView ajoutAdresseSelectedAliasTextView;
    private ImageView ajoutAdresseSelectedAliasTypePictoImageView;
    private LinearLayout ajoutAdresseSelectedAliasTypeLayout;
    private TextView ajoutAdresseAdresseTextView;
    private EditText ajoutAdresseDataEditText;

    /**
     * When set, this listener takes precedence over the creation listener both in ajout and in
     * CreateAddressTask. Only this mode can save an address locally without calling the web
     * service.
     */
    private OnAjoutAdresseFragmentForLivraisonListener onAjoutAdresseFragmentForLivraisonListener;
    public interface OnAjoutAdresseFragmentForLivraisonListener
    {
        void addressCreated(SSAjoutAdresseFragment fragment, JSONObject adresse);
    }
    public void setOnAjoutAdresseFragmentForLivraisonListener(OnAjoutAdresseFragmentForLivraisonListener onAjoutAdresseFragmentForLivraisonListener)
    {
        this.onAjoutAdresseFragmentForLivraisonListener = onAjoutAdresseFragmentForLivraisonListener;
    }

    /**
     * Used only when no delivery listener is set; in this mode the address always goes through
     * CreateAddressTask.
     */
    private OnAjoutAdresseFragmentForCreationListener onAjoutAdresseFragmentForCreationListener;
    public interface OnAjoutAdresseFragmentForCreationListener
    {
        void addressCreated(SSAjoutAdresseFragment fragment, JSONObject adresse);
    }
    public void setOnAjoutAdresseFragmentForCreationListener(OnAjoutAdresseFragmentForCreationListener onAjoutAdresseFragmentForCreationListener)
    {
        this.onAjoutAdresseFragmentForCreationListener = onAjoutAdresseFragmentForCreationListener;
    }

    @Override
    public boolean isChildren()
    {
        return true;
    }

    @Override
    protected int getViewLayout()
    {
        return R.layout.fragment_ajout_adresse;
    }

    @Override
    protected String getNavigationBarTitle()
    {
        // The title follows the connection state, like the add button text set in construct: "add
        // an address" when connected, "select an address" otherwise.
        return (SSGeolocation.shared().isConnected() ? activity.getString(R.string.ajouter_une_adresse) : activity.getString(R.string.selectionner_une_adresse));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the same layout that getViewLayout returns; the views are looked up later in
        // construct, not here.
        return inflater.inflate(R.layout.fragment_ajout_adresse, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {
        // construct reads every view from getView(), so without an inflated view nothing is wired.
        if(getView() == null)
            return;

        RelativeLayout ajoutAdresseAliasLayout;
        ImageView ajoutAdresseAdressePictoImageView;
        ImageView ajoutAdresseDataPictoImageView;

        Button ajoutAdresseAjoutButton;

        View view = getView();

        // init interface elements
        ajoutAdresseAliasLayout = (RelativeLayout)view.findViewById(R.id.ajoutAdresseAliasLayout);
        ajoutAdresseAliasButton = (Button)view.findViewById(R.id.ajoutAdresseAliasButton);
        ajoutAdresseSelectedAliasTypeLayout = (LinearLayout)view.findViewById(R.id.ajoutAdresseSelectedAliasTypeLayout);
        ajoutAdresseSelectedAliasTypePictoImageView = (ImageView)view.findViewById(R.id.ajoutAdresseSelectedAliasTypePictoImageView);
        ajoutAdresseSelectedAliasTextView = (TextView)view.findViewById(R.id.ajoutAdresseSelectedAliasTextView);
        ajoutAdresseAdresseTextView = (TextView)view.findViewById(R.id.ajoutAdresseAdresseTextView);
        ajoutAdresseDataEditText = (EditText)view.findViewById(R.id.ajoutAdresseDataEditText);

        // map
        SSSupportMapFragment mapfragment = (SSSupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.ajoutAdresseMapFragment);
        if(mapfragment != null)
        {
            // The map arrives asynchronously, so camera and marker setup is deferred to this
            // callback; only zoom and scroll gestures stay enabled.
            mapfragment.getMapAsync(gMap -> {
                googleMap = gMap;

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                centerOnPrediction();

            });
        }

        // The alias section is hidden when not connected, so offline addresses usually have no
        // alias and their type falls back to 0 in ajout.
        if(SSGeolocation.shared().isConnected())
        {
            ajoutAdresseAliasLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            ajoutAdresseAliasLayout.setVisibility(View.GONE);
        }

        // Alias
        ajoutAdresseAliasButton.setTypeface(SSFonts.getHelveticaneue(activity));
        ajoutAdresseAliasButton.setOnClickListener(view1 -> alias());

        // selectedAliasType
        ajoutAdresseSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));

        // adresse
        ajoutAdresseAdressePictoImageView = (ImageView)view.findViewById(R.id.ajoutAdresseAdressePictoImageView);
        ajoutAdresseAdressePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));

        // data
        ajoutAdresseDataPictoImageView = (ImageView)view.findViewById(R.id.ajoutAdresseDataPictoImageView);
        ajoutAdresseDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
        ajoutAdresseDataEditText.setTypeface(SSFonts.getHelveticaneue(activity));

        // ajout
        ajoutAdresseAjoutButton = (Button)view.findViewById(R.id.ajoutAdresseAjoutButton);
        ajoutAdresseAjoutButton.setTypeface(SSFonts.getHelveticaneueBold(activity));
        ajoutAdresseAjoutButton.setOnClickListener(view12 -> ajout());
        // Same connection test as the navigation title, so the button and the title always agree.
        if(SSGeolocation.shared().isConnected())
        {
            ajoutAdresseAjoutButton.setText(getString(R.string.ajouter_l_adresse));
        }
        else
        {
            ajoutAdresseAjoutButton.setText(getString(R.string.selectionner_l_adresse));
        }

        // Labels are filled at once from the current prediction and alias state, while map
        // centering waits for the map callback.
        reloadDatas();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The map fragment is removed when this view is destroyed, but only if it is still
        // resumed; a map fragment in any other state is left in place.
        if(getFragmentManager() != null)
        {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.ajoutAdresseMapFragment);
            if(fragment != null && fragment.isResumed())
            {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SSTracking.trackScreen(activity, "livraison", "ajouter adresse", true);
    }

    //******************************************************************************************************************
    // Data
    //******************************************************************************************************************

    private void reloadDatas()
    {
        // Without a prediction, neither the alias labels nor the address text are touched.
        if(prediction == null)
            return;

        // Display precedence is alias type, then non-empty custom alias, then the placeholder. For
        // example, aliasType null with customAlias "" shows the "name this address" text and hides
        // the selected-alias row.
        if(aliasType != null)
        {
            ajoutAdresseAliasButton.setText("");
            ajoutAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            ajoutAdresseSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
            ajoutAdresseSelectedAliasTextView.setText(aliasType.getText(activity));
        }
        else if(customAlias != null && customAlias.length() > 0)
        {
            ajoutAdresseAliasButton.setText("");
            ajoutAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            // A custom alias uses the same picto that SSAliasFragment shows in its footer once
            // custom text is typed.
            ajoutAdresseSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
            ajoutAdresseSelectedAliasTextView.setText(customAlias);
        }
        else
        {
            ajoutAdresseAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
            ajoutAdresseSelectedAliasTypeLayout.setVisibility(View.GONE);
        }

        String formattedAddress = SSJSONUtils.getStringValue(prediction, "formatted_address");
        ajoutAdresseAdresseTextView.setText(formattedAddress);
    }

    //******************************************************************************************************************
    // Center
    //******************************************************************************************************************

    private void centerOnPrediction()
    {
        if(prediction == null)
            return;

        // The camera moves and a marker is added only when both coordinates are non-zero. A point
        // with a latitude or longitude of exactly 0 is treated as having no position, and the map
        // keeps its default camera.
        double lat = SSJSONUtils.getDoubleValue(prediction, "lat");
        double lng = SSJSONUtils.getDoubleValue(prediction, "lng");
        if(lat != 0 && lng != 0)
        {
            // depuis le place
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14);
            googleMap.moveCamera(center);

            // The marker icon is built by rendering a custom view to a bitmap rather than using a
            // stock pin.
            SSMarkerPredictionView markerView = new SSMarkerPredictionView(activity);
            googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));
        }

    }

    //******************************************************************************************************************
    // Actions
    //******************************************************************************************************************

    private void alias()
    {
        // Passes the current selection so the alias screen can highlight the type or prefill the
        // custom text. Its callbacks run before that screen pops itself, so reloadDatas updates
        // this fragment's views in place.
        SSUtils.hideKeyboard(activity);

        SSAliasFragment fragment = new SSAliasFragment();
        fragment.setParent(getParent(activity));
        fragment.setSelectedAliasType(aliasType);
        fragment.setSelectedCustomAlias(customAlias);
        fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener()
        {
            @Override
            public void selectAliasType(SSAliasFragment fragment, SSAliasType selectedAliasType)
            {
                aliasType = selectedAliasType;
                // Set to "" rather than null; either way the type branch of reloadDatas wins
                // because aliasType is now set.
                customAlias = "";
                reloadDatas();
            }

            @Override
            public void selectCustomAlias(SSAliasFragment fragment, String selectedCustomAlias)
            {
                aliasType = null;
                customAlias = selectedCustomAlias;
                reloadDatas();
            }
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    /**
     * Builds the address from the prediction, the alias state and the details field. It then saves
     * the address locally when offline in delivery mode, or starts CreateAddressTask otherwise.
     * With neither listener set, the object is built and then dropped.
     */
    private void ajout()
    {
        JSONObject adresse;

        try
        {
            SSUtils.hideKeyboard(activity);

            // adresse
            adresse = new JSONObject();
            adresse.put("deleted", "0");
            // With no alias type, type is 0, which is also the ordinal of SSAliasType's first
            // constant.
            adresse.put("type", (aliasType != null ? aliasType.ordinal() : 0));
            if(aliasType != null)
            {
                // The defaut type stores customAlias as its alias text, and other types store
                // their display text. A custom alias without a type is stored only if non-empty,
                // so with neither set there is no alias key.
                if(aliasType == SSAliasType.defaut)
                {
                    adresse.put("alias", customAlias);
                }
                else
                {
                    adresse.put("alias", aliasType.getText(activity));
                }
            }
            else if(customAlias != null && customAlias.length() > 0)
            {
                SSJSONUtils.setValue(adresse, "alias", customAlias);
            }

            String place_id = SSJSONUtils.getStringValue(prediction, "place_id");
            // place_id is included only when the prediction provides a non-empty one.
            if(place_id.length() > 0)
            {
                adresse.put("place_id", place_id);
            }

            // description and formatted_address both carry the prediction's formatted_address.
            adresse.put("description", SSJSONUtils.getStringValue(prediction, "formatted_address"));
            adresse.put("formatted_address", SSJSONUtils.getStringValue(prediction, "formatted_address"));

            // district
            adresse.put("id_postcode", SSJSONUtils.getStringValue(prediction, "id_postcode"));
            adresse.put("id_district", SSJSONUtils.getStringValue(prediction, "id_district"));

            // Prediction keys are renamed here: street_number becomes number, route becomes street
            // and postal_code becomes postcode. CreateAddressTask later reads postcode back from
            // this object.
            SSJSONUtils.setValue(adresse, "number", SSJSONUtils.getStringValue(prediction, "street_number"));
            SSJSONUtils.setValue(adresse, "street", SSJSONUtils.getStringValue(prediction, "route"));
            SSJSONUtils.setValue(adresse, "postcode", SSJSONUtils.getStringValue(prediction, "postal_code"));
            SSJSONUtils.setValue(adresse, "city", SSJSONUtils.getStringValue(prediction, "city"));

            adresse.put("phone", "");
            adresse.put("source", "1");

            // data
            adresse.put("data", ajoutAdresseDataEditText.getText().toString());

            // out
            if(onAjoutAdresseFragmentForLivraisonListener != null)
            {
                // Offline delivery path: no request is sent. The address gets a generated session
                // id, is appended to the shared session list, is reported to the listener at once,
                // and the screen pops.
                if(SSGeolocation.shared().isConnected())
                {
                    // The loader is shown before the request starts;
                    // CreateAddressTask.onPostExecute hides it in every branch.
                    activity.showLoader(true);
                    CreateAddressTask createAddressTask = new CreateAddressTask();
                    createAddressTask.setAdresse(adresse);
                    createAddressTask.startTask();
                }
                else
                {
                    adresse.put("id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));
                    SSGeolocation.shared().getSessionAdresses().add(adresse);
                    onAjoutAdresseFragmentForLivraisonListener.addressCreated(this, adresse);
                    activity.back(true);
                }
            }
            else if(onAjoutAdresseFragmentForCreationListener != null)
            {
                activity.showLoader(true);
                CreateAddressTask createAddressTask = new CreateAddressTask();
                createAddressTask.setAdresse(adresse);
                createAddressTask.startTask();
            }

        }
        catch(Exception e)
        {
            // Any exception while building or dispatching the address shows a retry alert and logs
            // an error event; nothing is sent or reported to a listener.
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "livraison/ajouter adresse");
        }
    }

    /**
     * Sends the prepared address to the web service; setAdresse must be called before startTask.
     * Its outcome falls into three cases: failure (failed set), success (non-null addressCreate),
     * or a null result without an exception.
     */
    private class CreateAddressTask extends SSAsyncTask
    {
        private JSONObject adresse;

        public void setAdresse(JSONObject adresse)
        {
            this.adresse = adresse;
        }

        private JSONObject addressCreate;
        private boolean failed;
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // A null return is not an error here: failed stays false and onPostExecute takes
                // the postcode and zone-form branch.
                addressCreate = SSWebServices.addressCreate(activity, adresse);
            }
            catch(Exception e)
            {
                // addressCreate stays null, but the failed flag makes onPostExecute show the alert
                // instead of the zone form.
                failed = true;
                SSUtils.log("SSAdresseFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // The loader is hidden before branching, so it is cleared on success, failure and the
            // null result alike.
            activity.showLoader(false);

            // A request error is reported to the user; a null result without error leads to the
            // postcode subscription and zone form.
            if(failed)
            {
                activity.showAlertDialog(activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), activity.getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), "livraison/ajouter adresse");
            }
            else if(addressCreate != null)
            {
                // The listener receives the server's returned object, not the locally built
                // adresse.
                if(onAjoutAdresseFragmentForLivraisonListener != null)
                {
                    onAjoutAdresseFragmentForLivraisonListener.addressCreated(SSAjoutAdresseFragment.this, addressCreate);
                }
                else if(onAjoutAdresseFragmentForCreationListener != null)
                {
                    onAjoutAdresseFragmentForCreationListener.addressCreated(SSAjoutAdresseFragment.this, addressCreate);
                }
                // Goes back only after a successful creation; on a null result without error the
                // zone form is pushed instead.
                activity.back(true);
            }
            else
            {
                // The postcode subscription runs independently, and its result is never awaited.
                // The zone form is pushed with the same postcode, leaving this fragment on the
                // back stack beneath it.
                SubscribePostcodeTask subscribePostcodeTask = new SubscribePostcodeTask();
                subscribePostcodeTask.setPostcode(SSJSONUtils.getStringValue(adresse, "postcode"));
                subscribePostcodeTask.startTask();

                SSZoneFormulaireFragment zoneFormulaireFragment = new SSZoneFormulaireFragment();
                zoneFormulaireFragment.setCodePostal(SSJSONUtils.getStringValue(adresse, "postcode"));
                activity.addFragmentToBackStack(zoneFormulaireFragment, true, true);
            }
        }

    }

    /**
     * Sends one postcode subscription with an empty first argument. Errors are only logged to
     * logcat and never shown to the user.
     */
    private class SubscribePostcodeTask extends SSAsyncTask
    {
        private String postcode;

        private void setPostcode(String postcode)
        {
            this.postcode = postcode;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                SSWebServices.subscribePostcode(activity, "", postcode);
            }
            catch(Exception e)
            {
                Log.d("SSAjoutAdresseFragment", "Error SubscribePostcodeTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Nothing happens after the request beyond the base class behaviour.
            super.onPostExecute(result);
        }
    }

}

package com.ixdavan.common.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.webservices.SSWebServices;
import com.ixdavan.common.webservices.SSWebServicesGoogle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SSGeolocation {

    /**
     * SINGLETON
     */

    private static SSGeolocation geolocation;


    //region Accessors

    /**
     * Location de l'utilisateur
     */
    private Location userLocation;

    /**
     * Retourne la location de l'utilisateur
     */
    @SuppressWarnings("unused")
    public Location getUserLocation() {
        return this.userLocation;
    }

    /**
     * Modifie la location de l'utilisateur
     *
     * @param userLocation Nouvelle location de l'utilisateur
     */
    public void setUserLocation(Location userLocation) {
        this.userLocation = userLocation;
    }

    //endregion

    //region Accessors Current cart and adresse

    /**
     * Détails de l'adresse courante.
     */
    private JSONObject currentAdresse;

    /**
     * Retourne l'adresse courante
     */
    public JSONObject getCurrentAdresse() {
        return this.currentAdresse;
    }

    /**
     * Modifie l'adresse courante
     */
    public void setCurrentAdresse(JSONObject currentAdresse) {
        this.currentAdresse = currentAdresse;
    }

    /**
     * Détails du panier en cours
     */
    private JSONObject currentCart;

    /**
     * Retourne le panier en cours
     */
    @SuppressWarnings("unused")
    public JSONObject getCurrentCart() {
        return this.currentCart;
    }

    /**
     * Modifie le panier en cours
     */
    public void setCurrentCart(JSONObject currentCart) {
        this.currentCart = currentCart;
    }

    //endregion

    //region Accessors Adresses

    /**
     * Adresses sélectionnées lors de la session courante
     */
    private List<JSONObject> sessionAdresses = new ArrayList<>();

    /**
     * Retourne les adresses sélectionnées pendant la session courante
     */
    @SuppressWarnings("unused")
    public List<JSONObject> getSessionAdresses() {
        return sessionAdresses;
    }

    /**
     * Modifie les adresses sélectionnées pendant la session courante
     */
    public void setSessionAdresses(List<JSONObject> sessionAdresses) {
        this.sessionAdresses = sessionAdresses;
    }

    /**
     * ID incrémentiel pour les adresses de session
     */
    private int currentIdAdresseSession = 1;

    /**
     * Retourne un identifiant unique pour l'adresse courante
     */
    public int generateIdAdresseSession() {
        // Post-increment: the first call returns 1, then 2, and so on. Ids are unique only within
        // this instance.
        return currentIdAdresseSession++;
    }

    /**
     * Signale si une adresse est "préchargée" dans l'application
     */
    private boolean presetAdresse = false;

    /**
     * Retourne si une adresse a été préchargée dans l'application
     */
    @SuppressWarnings("unused")
    public boolean isPresetAdresse() {
        return presetAdresse;
    }

    /**
     * Modifie si une adresse a été préchargée dans l'application
     */
    public void setPresetAdresse(boolean presetAdresse) {
        this.presetAdresse = presetAdresse;
    }

    //endregion

    //region Accessors Cartes bancaires

    /**
     * Cartes bancaires enregistrées pour l'utilisateur
     */
    private List<JSONObject> sessionCartes = new ArrayList<>();

    /**
     * Retourne les cartes enregistrées pour l'utilisateur
     */
    @SuppressWarnings("unused")
    public List<JSONObject> getSessionCartes() {
        return sessionCartes;
    }

    /**
     * Modifie les cartes enregistrées pour l'utilisateur
     */
    @SuppressWarnings("unused")
    public void setSessionCartes(List<JSONObject> sessionCartes) {
        this.sessionCartes = sessionCartes;
    }

    //endregion

    //region Accessors Groupes

    /**
     * Groupes du client actuel.
     */
    private final List<String> groupes = new ArrayList<>();

    /**
     * Retourne les groupes auxquels l'utilisateur actuel appartient
     */
    public List<String> getGroupes() {
        return this.groupes;
    }

    //endregion

    //region Accessors Cagnotte

    /**
     * Cagnotte disponible pour le client actuel
     */
    private double cagnotteDisponible = 0.0;

    /**
     * Retourne la cagnotte disponible
     */
    @SuppressWarnings("unused")
    public double getCagnotteDisponible() {
        return cagnotteDisponible;
    }

    /**
     * Modifie la cagnotte disponible
     *
     * @param cagnotteDisponible montant de la cagnotte du client actuel
     */
    @SuppressWarnings("unused")
    public void setCagnotteDisponible(double cagnotteDisponible) {
        this.cagnotteDisponible = cagnotteDisponible;
    }

    /**
     * Cagnotte du client actuel.
     */
    private double cagnotte = 0.0;

    /**
     * Retourne la cagnotte du client actuel
     */
    @SuppressWarnings("unused")
    public double getCagnotte() {
        return cagnotte;
    }

    /**
     * Modifie la cagnotte du client actuel
     *
     * @param cagnotte montant de la cagnotte du client actuel
     */
    public void setCagnotte(double cagnotte) {
        this.cagnotte = cagnotte;
    }

    //endregion

    //region Connexion

    /**
     * Indique si l'application est connectée à internet
     */
    private boolean isConnected = true;

    /**
     * Modifie si l'application est connectée à internet ou pas
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * Retourne si l'application est connectée à internet
     */
    @SuppressWarnings("unused")
    public boolean isConnected() {
        return isConnected;
    }

    //endregion

    //region Product available

    private final List<Integer> unavailableProducts = new ArrayList<>();

    public List<Integer> getUnavailableProducts() {
        return unavailableProducts;
    }

    private final List<Integer> unavailableProductsInCart = new ArrayList<>();

    public List<Integer> getUnavailableProductsInCart() {
        return unavailableProductsInCart;
    }

    //endregion

    //region Static Methods

    /**
     * Retourne l'objet gestionnaire de géolocalisation
     *
     * @return geolocation Objet de type SSGeolocation
     */
    public static SSGeolocation shared() {
        // Created on first use. A fresh instance holds only group "2", the group updateGroupes
        // always adds first.
        if (geolocation == null) {
            geolocation = new SSGeolocation();
            geolocation.groupes.clear();
            geolocation.groupes.add("2");
        }
        return geolocation;
    }

    /**
     * Retourne si la géolocalisation est active sur l'appareil
     */
    public static boolean isLocationActive(Context context) {
        // Each provider is checked in its own try block, so a failure on one still lets the other
        // count. Without a LocationManager the result is false.
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignore) {
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignore) {
            }
        }
        return (gps_enabled || network_enabled);
    }

    //endregion

    //region Methods Adresses

    /**
     * Vérifie si le panier est préparé
     *
     * @return result Résultat de l'opération
     */
    public boolean isCartPrepared() {
        // id_store must parse as a positive integer: "12" is prepared, "0", "" and "abc" are not.
        boolean result = false;

        // Le panier est préparé si on a une adresse courante et si cette adresse a un id_store associé.

        if (this.currentAdresse != null) {
            String idStore = SSJSONUtils.getStringValue(this.currentAdresse, "id_store");
            int iIdStore = 0;
            try {
                iIdStore = Integer.parseInt(idStore);
            } catch (Exception ignore) {
            }
            if (iIdStore > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Vérifie si le panier est en vente à emporter (vrai par défaut)
     */
    public boolean isVae() {
        // Only "0", "false" and "no" mean delivery. Any other value counts as takeaway, and so
        // does having no address.
        if(this.currentAdresse != null) {
           String sVae = SSJSONUtils.getStringValue(this.currentAdresse, "vae");
           return !(sVae.contentEquals("0") || sVae.contentEquals("false") || sVae.contentEquals("no"));
        }
        return true;
    }

    /**
     * Vérifie si le catalogue est le catalogue par défaut
     */
    public boolean isDefaultCatalogue() {
        // The catalogue is non-default only with a store set, delivery mode and an empty
        // description.
        if(this.currentAdresse != null) {
            String sIdStore = SSJSONUtils.getStringValue(this.currentAdresse, "id_store");
            if(sIdStore.length() > 0 && !sIdStore.contentEquals("0")) {
                boolean bVae = SSJSONUtils.getBooleanValue(this.currentAdresse, "vae");
                String sCodePostalDescription = SSJSONUtils.getStringValue(this.currentAdresse, "description");
                return !bVae && !(sCodePostalDescription.length() > 0);
            }

        }
        return true;
    }
    //endregion

    //region Methods Appareil

    /**
     * Vérifie si l'adresse courante est à plus d'un kilomètre de la localisation de l'utilisateur
     *
     * @return bFar Flag adresse éloignée ou pas
     */
    public boolean isFar() {

        // Any exception, such as a non-numeric string or a longitude of another type, makes the
        // result "not far".
        try {

            boolean bFar = false;

            Location userLocation = this.getUserLocation();
            if (userLocation != null && this.currentAdresse != null) {
                Object oURLatitude = this.currentAdresse.get("lat");
                Object oURLongitude = this.currentAdresse.get("lng");
                if (oURLatitude != null && oURLongitude != null) {
                    // The type of the latitude alone picks the branch. The longitude is cast the
                    // same way.
                    if (oURLatitude instanceof Double || oURLatitude instanceof Integer || oURLatitude instanceof Float) {
                        double dURLatitude = ((Number) oURLatitude).doubleValue();
                        double dURLongitude = ((Number) oURLongitude).doubleValue();
                        // A 0 in either coordinate is taken as unset and gives "not far".
                        if (dURLatitude != 0 && dURLongitude != 0) {
                            Location currentLocation = new Location("LOCATION");
                            currentLocation.setLatitude(dURLatitude);
                            currentLocation.setLongitude(dURLongitude);

                            float fDistance = currentLocation.distanceTo(userLocation);       // Distance en metres.
                            // Strictly more than 1000 m. Location.distanceTo returns metres.
                            bFar = fDistance > 1000;
                        }
                    } else {
                        if (oURLatitude instanceof String) {
                            String sURLatitude = (String) oURLatitude;
                            String sURLongitude = (String) oURLongitude;
                            if (sURLatitude.length() > 0 && sURLongitude.length() > 0) {
                                double dURLatitude = Double.parseDouble(sURLatitude);
                                double dURLongitude = Double.parseDouble(sURLongitude);
                                if (dURLatitude != 0 && dURLongitude != 0) {
                                    Location currentLocation = new Location("LOCATION");
                                    currentLocation.setLatitude(dURLatitude);
                                    currentLocation.setLongitude(dURLongitude);

                                    float fDistance = currentLocation.distanceTo(userLocation);       // Distance en metres.
                                    bFar = fDistance > 1000;
                                }
                            }
                        }
                    }
                }
            }

            return bFar;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isLocationSelected() {
        if (this.currentAdresse != null) {
            String sIdAddressDelivery = SSJSONUtils.getStringValue(this.currentAdresse, "id_address_delivery");
            String sIdAdresseSession = SSJSONUtils.getStringValue(this.currentAdresse, "id_address_session");
            // True only for a new delivery address that has no session address id.
            return sIdAddressDelivery.contentEquals("new") && sIdAdresseSession.length() == 0;
        }
        return false;
    }

    //endregion

    //region Methods Date courante

    /**
     * Détermine la date pour le panier courant
     *
     * @param context contexte de l'application
     * @return date Date du panier courant
     */
    public Date currentDate(Context context) {
        if (currentAdresse != null) {
            String sDate = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            String sHour = SSJSONUtils.getStringValue(currentAdresse, "order_time");
            if (sDate.length() > 0 && sHour.length() > 0) {
                String sDateHour = sDate + " " + sHour;
                // A date that cannot be parsed falls back to the current time below.
                Date date = SSFormatters.date(context, sDateHour, SSFormattersTemplate.yyyyMMddHHmmss, true);
                if (date != null) {
                    return date;
                }
            }
        }
        return new Date();
    }

    /**
     * Retourne l'heure de la commande courante
     *
     * @return Hour Heure du panier courant
     */
    public int currentHeure(Context context) {
        if (currentAdresse != null) {
            String sHour = SSJSONUtils.getStringValue(currentAdresse, "order_time");
            if (sHour.length() > 0) {
                // "19:30:00" becomes 193000, and dividing by 100 gives 1930, the same HHmm form as
                // the fallback. A value in "HH:mm" form would give 19. A non-numeric value throws.
                return Integer.parseInt(sHour.replace(":", "")) / 100;
            } else {
                return Integer.parseInt(SSFormatters.string(context, new Date(), SSFormattersTemplate.HHmm));
            }
        }
        return Integer.parseInt(SSFormatters.string(context, new Date(), SSFormattersTemplate.HHmm));
    }

    public int currentJour(Context context) {
        if (currentAdresse != null) {
            String sDate = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            if (sDate.length() > 0) {
                // Parsed with yyyyMMdd only, so any time part of order_date is not expected.
                Date date = SSFormatters.date(context, sDate, SSFormattersTemplate.yyyyMMdd);
                return SSFormatters.dayOfWeek(date);
            } else {
                return SSFormatters.dayOfWeek();
            }
        }
        return SSFormatters.dayOfWeek();
    }

    //endregion

    //region Methods Tasks

    /**
     * Retourne l'adresse correspondant à la localisation de l'utilisateur, via le Geocoder de l'appareil
     *
     * @param context Contexte de l'application
     * @return Adresse Adresse correspondant à la localisation de l'utilisateur ou null
     */
    public JSONObject preloadLocationBackground(Context context){

        JSONObject adresseJSON = null;

        // Il nous faut la location de l'utilisateur pour que la pré-localisation ait un sens.

        if (this.userLocation != null) {

            List<Address> gcds = null;
            // Geocoder.getFromLocation blocks, so this must run off the main thread. Only one
            // result is requested.
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            try {
                gcds = gcd.getFromLocation(this.userLocation.getLatitude(), this.userLocation.getLongitude(), 1);
            } catch (IOException e) {
                SSUtils.log("SSGeolocation", "Error preloadLocationBackground : " + e.getMessage());
            }
            if (gcds != null && gcds.size() > 0) {

                try {

                    String sDescription = gcds.get(0).getAddressLine(0);
                    // Returns null unless the first address has a non-empty first address line.
                    // The country code is added only when present.
                    if (sDescription != null && sDescription.length() > 0) {
                        adresseJSON = new JSONObject();
                        SSJSONUtils.setValue(adresseJSON, "description", sDescription);
                        if (gcds.get(0).getCountryCode() != null) {
                            SSJSONUtils.setValue(adresseJSON, "countryCode", gcds.get(0).getCountryCode());
                        }
                    }

                } catch (Exception e) {
                    SSUtils.log("SSGeolocation", "Error preloadLocationBackground : " + e.getMessage());
                }
            }
        }

        return adresseJSON;
    }

    public void preloadLocation(Context context) {

        if (this.userLocation != null) {
            GetAdresseWithCoordinatesTask adresseTask = new GetAdresseWithCoordinatesTask();
            adresseTask.setContext(context);
            adresseTask.setGeolocation(this);
            adresseTask.setCoordinates(this.userLocation);
            // The result replaces currentAdresse even when it is null, which clears the current
            // address if resolution fails.
            adresseTask.setOnGeolocationAdresseListener((geolocation, adresse) -> SSGeolocation.this.currentAdresse = adresse);
            adresseTask.startTask();
        }
    }

    /**
     * Met à jour les groupes auquel l'utilisateur courant appartient
     *
     * @param customer Objet JSON contenant les infos du client actuel
     */
    public void updateGroupes(JSONObject customer) {

        // A null customer leaves the current groups untouched.
        if (customer == null) {
            return;
        }

        // Le groupe par défaut (id 2) est toujours ajouté.
        // Le groupe client (id 3) est ajouté si l'utilisateur possède un id_customer, sinon le groupe
        // représentant l'utilisateur invité (id 1) est ajouté.
        // Les autres groupes éventuels sont enfin ajoutés.

        this.groupes.clear();
        this.groupes.add("2");
        String sIdCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
        if (sIdCustomer.length() > 0) {
            this.groupes.add("3");
        } else {
            this.groupes.add("1");
        }

        // Extra groups are appended as given, without removing duplicates of "1", "2" or "3". An
        // entry that cannot be read is logged and skipped.
        JSONArray aGroupes = SSJSONUtils.getJSONArray(customer, "groups");
        if (aGroupes != null) {
            for (int n = 0; n < aGroupes.length(); n++) {
                try {
                    String sGroupe = aGroupes.getString(n);
                    this.groupes.add(sGroupe);
                } catch (Exception e) {
                    SSUtils.log("SSGeolocation", "Error updateGroupes : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Met à jour la valeur de la cagnotte disponible pour l'utilisateur courant
     *
     * @param customer Objet JSON contenant les infos du client actuel
     */
    public void updateCagnotte(JSONObject customer) {
        if (customer == null) {
            return;
        }

        // Reset first, so a missing or unparseable amount yields 0. The cagnotte field is not
        // touched here.
        cagnotteDisponible = 0.0;
        String sCagnotte = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
        if (sCagnotte.length() > 0) {
            double fCagnotte = 0.0;
            try {
                fCagnotte = Double.parseDouble(sCagnotte);
            } catch (Exception ignore) {
            }
            cagnotteDisponible = fCagnotte;
        }
    }

    /**
     * Task pour récupérer l'adresse correspondant à des coordonnées GPS
     */
    private class GetAdresseWithCoordinatesTask extends SSAsyncTask {

        private Context context;
        private SSGeolocation geolocation;
        private Location coordinates;
        private JSONObject adresse;

        private void setContext(Context context) {
            this.context = context;
        }

        private void setGeolocation(SSGeolocation geolocation) {
            this.geolocation = geolocation;
        }

        private void setCoordinates(Location coordinates) {
            this.coordinates = coordinates;
        }

        private OnGeolocationAdresseListener onGeolocationAdresseListener;

        /**
         * Modifie l'action quand l'adresse locale sélectionnée est récupérée
         */
        private void setOnGeolocationAdresseListener(OnGeolocationAdresseListener onGeolocationAdresseListener) {
            this.onGeolocationAdresseListener = onGeolocationAdresseListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception yields a null address for the listener.
                this.adresse = SSGeolocation.this.getAdresseWithCoordinatesBackground(this.context, this.coordinates);
            } catch (Exception e) {
                this.adresse = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.onGeolocationAdresseListener != null) {
                this.onGeolocationAdresseListener.getAdresse(this.geolocation, this.adresse);
            }
        }
    }

    /**
     * Interface pour l'action quand l'adresse locale sélectionnée est récupérée
     *
     */
    public interface OnGeolocationAdresseListener {
        /**
         * Handler appelé lorsque l'adresse est retournée au geolocation
         */
        void getAdresse(SSGeolocation geolocation, JSONObject adresse);
    }

    /**
     * Task pour compléter une adresse renseignée par l'utilisateur
     */
    private class GetAdresseWithAdresseTask extends SSAsyncTask {

        private Context context;
        private JSONObject adresse;

        private void setContext(Context context) {
            this.context = context;
        }

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        private OnGeolocationAdresseWithAdresseListener onGeolocationAdresseWithAdresseListener;

        /**
         * Modifie l'action quand l'adresse complétée est récupérée
         */
        private void setOnGeolocationAdresseWithAdresseListener(OnGeolocationAdresseWithAdresseListener onGeolocationAdresseWithAdresseListener) {
            this.onGeolocationAdresseWithAdresseListener = onGeolocationAdresseWithAdresseListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The return value is not used. The listener receives the same object, completed
                // in place, even after an exception.
                SSGeolocation.this.getAdresseWithAdresseBackground(this.context, this.adresse);
            } catch (Exception ignore) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.onGeolocationAdresseWithAdresseListener != null) {
                // The static singleton is passed, not the outer instance.
                this.onGeolocationAdresseWithAdresseListener.getAdresse(SSGeolocation.geolocation, this.adresse);
            }
        }
    }

    /**
     * Interface pour l'action quand l'adresse locale sélectionnée est récupérée par l'adresse (autocompletion)
     *
     */
    public interface OnGeolocationAdresseWithAdresseListener {
        /**
         * Handler appelé lorsque l'adresse est retournée au geolocation
         */
        void getAdresse(SSGeolocation geolocation, JSONObject adresse);
    }

    /**
     * Task de prise du panier avec l'adresse de livraison renseignée
     */
    private class GetCartTask extends SSAsyncTask {

        private Context context;
        private int idStore;
        private String previousIdStore;
        private String previousOrderDate;
        private String previousOrderTime;
        private JSONObject error;

        public void setContext(Context context) {
            this.context = context;
        }

        public void setIdStore(int idStore) {
            this.idStore = idStore;
        }

        private void setPreviousIdStore(String previousIdStore) {
            this.previousIdStore = previousIdStore;
        }

        private void setPreviousOrderDate(String previousOrderDate) {
            this.previousOrderDate = previousOrderDate;
        }

        private void setPreviousOrderTime(String previousOrderTime) {
            this.previousOrderTime = previousOrderTime;
        }

        private OnGeolocationCartSetListener onGeolocationCartSetListener;

        /**
         * Modifie l'action quand le panier est défini
         */
        private void setOnGeolocationCartSetListener(OnGeolocationCartSetListener onGeolocationCartSetListener) {
            this.onGeolocationCartSetListener = onGeolocationCartSetListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.error = SSGeolocation.this.getCartBackground(this.context, this.idStore, this.previousIdStore, this.previousOrderDate, this.previousOrderTime);
            } catch (Exception ignore) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.onGeolocationCartSetListener != null) {
                // error stays null if getCartBackground threw, which looks the same as success.
                this.onGeolocationCartSetListener.result(SSGeolocation.geolocation, this.error);
            }
        }
    }

    /**
     * Interface pour l'action quand le panier est défini
     *
     */
    public interface OnGeolocationCartSetListener {
        /**
         * Handler appelé lorsque le résultat est retourné au geolocation
         */
        void result(SSGeolocation geolocation, JSONObject error);
    }

    /**
     * Appelé pour définir une adresse courante, la dispo pour l'heure et la date considérée et définir le panier utilisateur.
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * PAS D'IHM DANS CETTE METHODE NI SES DEPENDANCES.
     *
     * @param context    Contexte de l'application
     * @param now        Indicateur si commande immédiate (1) ou prévisionnelle (0)
     * @param dte        Date et Heure de la commande
     * @param bVae       Indicateur si vente à emporter (true) ou livraison (false)
     * @param iIdStore   Si renseigné, prend en compte cet id_store pour la VAE, et ignore l'adresse sélectionnée.
     * @param bResetDate Si false, la date et l'indicateur "now" de l'adresse courante sont réutilisés. Passer true pour utiliser ceux passés en argument.
     * @return error Erreur retournée par le back-end, ou null.
     */
    public JSONObject cartSetBackground(Context context, Integer now, Date dte, Boolean bVae, Integer iIdStore, boolean bResetDate) {

        Date date = dte;

        // When bResetDate is false, the now, order_date and order_time already on the address take
        // precedence over the arguments. A stored "now" that cannot be parsed falls back to 1. A
        // stored date that cannot be parsed leaves the argument date in use.
        if (!bResetDate && this.currentAdresse != null) {

            String sNow = SSJSONUtils.getStringValue(this.currentAdresse, "now");
            if (!sNow.isEmpty()) {
                try {
                    now = Integer.parseInt(sNow);
                } catch (Exception e) {
                    now = 1;
                }
            }

            String sOrderDate = SSJSONUtils.getStringValue(this.currentAdresse, "order_date");
            String sOrderHeure = SSJSONUtils.getStringValue(this.currentAdresse, "order_time");
            if (!sOrderDate.isEmpty() && !sOrderHeure.isEmpty()) {
                String sDateHeure = sOrderDate + " " + sOrderHeure;
                Date dtePostcode = SSFormatters.date(context, sDateHeure, SSFormattersTemplate.yyyyMMddHHmmss);
                if (dtePostcode != null) {
                    date = dtePostcode;
                }
            }
        }

        // Every later put targets this object, so it must exist before the try block.
        if (this.currentAdresse == null) {
            this.currentAdresse = new JSONObject();
        }

        try {
            // Defaults after merging: immediate order (1), the current time, delivery rather than
            // takeaway, and no forced store.
            if (now == null) {
                now = 1;
            }
            if (date == null) {
                date = new Date();
            }
            if (bVae == null) {
                bVae = false;
            }
            if (iIdStore == null) {
                iIdStore = 0;
            }

            // These are captured before the address is overwritten below. getCartBackground
            // compares against them to decide whether the store's menu and payment modes must be
            // reloaded, so moving these lines after the puts would skip that reload.
            String iPreviousIdStore = SSJSONUtils.getStringValue(this.currentAdresse, "id_store");
            String sPreviousOrderDate = SSJSONUtils.getStringValue(this.currentAdresse, "order_date");
            String sPreviousOrderHour = SSJSONUtils.getStringValue(this.currentAdresse, "order_time");

            this.currentAdresse.put("now", String.valueOf(now));

            this.currentAdresse.put("order_date", SSFormatters.string(context, date, SSFormattersTemplate.yyyyMMdd));
            this.currentAdresse.put("order_time", SSFormatters.string(context, date, SSFormattersTemplate.HHmmss));
            this.currentAdresse.put("vae", bVae ? "1" : "0");

            // Only takeaway with an explicit positive store pins id_store. Every other case goes
            // through the delivery address: id_address if known, otherwise "new".
            if (bVae && iIdStore > 0) {
                this.currentAdresse.put("id_store", String.valueOf(iIdStore));
            } else {
                String idAddress = SSJSONUtils.getStringValue(this.currentAdresse, "id_address");
                if (idAddress != null && !idAddress.isEmpty()) {
                    this.currentAdresse.put("id_address_delivery", idAddress);
                } else {
                    this.currentAdresse.put("id_address_delivery", "new");
                }

                String sPostcodePush = SSJSONUtils.getStringValue(this.currentAdresse, "postcode");
                // Delivery options are queried only when a postcode is present. In "manual"
                // autocomplete mode, or when lat or lng is 0, geo validation is disabled.
                // Otherwise the numeric lat/lng are copied as strings into latitude/longitude.
                if (sPostcodePush != null && !sPostcodePush.isEmpty()) {

                    int iDayOfWeek = SSFormatters.dayOfWeek(date);
                    String sHour = SSFormatters.string(context, date, SSFormattersTemplate.HHmm);

                    String sAutocompleteMode = SSSetupDAO.configuration(context, "_ADDRESS_AUTOCOMPLETE_MODE_");

                    double dLatitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lat");
                    double dLongitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lng");
                    if (sAutocompleteMode.contentEquals("manual")) {

                        SSJSONUtils.setValue(this.currentAdresse, "ignore_geo_validation", "1");

                        JSONObject error = SSWebServices.deliveryoptions(context, this.currentAdresse, true);
                        // The store, postcode and district ids are copied only when the response's
                        // "error" value is empty. On an error they keep their previous values.
                        if (error != null) {
                            String sErrorCenterMessage = SSJSONUtils.getStringValue(error, "error");
                            if (sErrorCenterMessage.isEmpty()) {
                                SSJSONUtils.setValue(this.currentAdresse, "id_store", SSJSONUtils.getStringValue(error, "id_store"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_postcode", SSJSONUtils.getStringValue(error, "id_postcode"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_district", SSJSONUtils.getStringValue(error, "id_district"));
                            }
                        }
                    } else if (dLatitude != 0 && dLongitude != 0) {
                        SSJSONUtils.setValue(this.currentAdresse, "latitude", String.valueOf(dLatitude));
                        SSJSONUtils.setValue(this.currentAdresse, "longitude", String.valueOf(dLongitude));

                        JSONObject error = SSWebServices.deliveryoptions(context, this.currentAdresse, true);
                        if (error != null) {
                            String sErrorCenterMessage = SSJSONUtils.getStringValue(error, "error");
                            if (sErrorCenterMessage.isEmpty()) {
                                SSJSONUtils.setValue(this.currentAdresse, "id_store", SSJSONUtils.getStringValue(error, "id_store"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_postcode", SSJSONUtils.getStringValue(error, "id_postcode"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_district", SSJSONUtils.getStringValue(error, "id_district"));
                            }
                        }
                    } else {

                        SSJSONUtils.setValue(this.currentAdresse, "ignore_geo_validation", "1");

                        JSONObject error = SSWebServices.deliveryoptions(context, this.currentAdresse, true);
                        if (error != null) {
                            String sErrorCenterMessage = SSJSONUtils.getStringValue(error, "error");
                            if (sErrorCenterMessage.isEmpty()) {
                                SSJSONUtils.setValue(this.currentAdresse, "id_store", SSJSONUtils.getStringValue(error, "id_store"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_postcode", SSJSONUtils.getStringValue(error, "id_postcode"));
                                SSJSONUtils.setValue(this.currentAdresse, "id_district", SSJSONUtils.getStringValue(error, "id_district"));
                            }
                        }
                    }
                }
            }

            return this.getCartBackground(context, iIdStore, iPreviousIdStore, sPreviousOrderDate, sPreviousOrderHour);

        } catch (Exception e) {
            SSUtils.log("SSGeolocation", "Error cartSet : " + e.getMessage());
            JSONObject error = new JSONObject();
            SSJSONUtils.setValue(error, "error", context.getString(R.string.veuillez_reessayer_ulterieurement));
            return error;
        }
    }

    /**
     * Appelé pour définir une adresse courante, la dispo pour l'heure et la date considérée et définir le panier utilisateur.
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * PAS D'IHM DANS CETTE METHODE NI SES DEPENDANCES.
     *
     * @param context  Contexte de l'application
     * @param now      Indicateur si commande immédiate (1) ou prévisionnelle (0)
     * @param dte      Date et Heure de la commande
     * @param bVae     Indicateur si vente à emporter (true) ou livraison (false)
     * @param iIdStore Si renseigné, prend en compte cet id_store pour la VAE, et ignore l'adresse sélectionnée.
     * @return error Erreur retournée par le back-end, ou null.
     */
    public JSONObject cartSetBackground(Context context, Integer now, Date dte, Boolean bVae, Integer iIdStore) {
        // Keeps stored dates and "now" (bResetDate false).
        return this.cartSetBackground(context, now, dte, bVae, iIdStore, false);
    }

    public JSONObject cartSetBackground(Context context, boolean bResetDate) {
        // All arguments are null, so only the stored values or the defaults apply.
        return this.cartSetBackground(context, null, null, null, null, bResetDate);
    }

    public JSONObject cartSetBackground(Context context) {
        return this.cartSetBackground(context, null, null, null, null);
    }

    /**
     * Appelé pour récupérer l'adresse correspondant à une paire de coordonnées GPS.
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * PAS D'IHM DANS CETTE METHODE NI SES DEPENDANCES.
     *
     * @param context     Contexte de l'application
     * @param coordinates Paire de coordonnées GPS à résoudre en adresse
     */
    public JSONObject getAdresseWithCoordinatesBackground(Context context, Location coordinates) {

        if (coordinates == null) {
            return null;
        }

        JSONObject adresse = null;

        try {

            // Only the first geocoding result is used.
            JSONObject geocode = SSWebServicesGoogle.geocode(context, coordinates);
            if (geocode != null) {
                JSONArray results = SSJSONUtils.getJSONArray(geocode, "results");
                if (results != null && results.length() > 0) {
                    JSONObject firstResult = results.getJSONObject(0);
                    String sIdPlace = SSJSONUtils.getStringValue(firstResult, "place_id");
                    JSONArray adresses = SSJSONUtils.getJSONArray(firstResult, "address_components");

                    adresse = new JSONObject();

                    String sFormattedAdresse = SSJSONUtils.getStringValue(firstResult, "formatted_address");
                    if (sFormattedAdresse != null && sFormattedAdresse.length() > 0) {
                        adresse.put("formatted_address", sFormattedAdresse);
                        adresse.put("description", sFormattedAdresse);
                    }

                    // When both spellings are present, "formated_address" wins because it is
                    // written last.
                    String sFormatedAdresse = SSJSONUtils.getStringValue(firstResult, "formated_address");
                    if (sFormatedAdresse != null && sFormatedAdresse.length() > 0) {
                        adresse.put("formatted_address", sFormatedAdresse);
                        adresse.put("description", sFormatedAdresse);
                    }

                    adresse.put("place_id", sIdPlace);
                    adresse.put("lat", coordinates.getLatitude());
                    adresse.put("lng", coordinates.getLongitude());

                    for (int a = 0; a < adresses.length(); a++) {
                        JSONObject adresseComposant = adresses.getJSONObject(a);

                        String sLongName = SSJSONUtils.getStringValue(adresseComposant, "long_name");
                        JSONArray aTypes = SSJSONUtils.getJSONArray(adresseComposant, "types");
                        if (aTypes != null && aTypes.length() > 0) {
                            // The types array is searched as JSON text for each quoted type name.
                            // The first branch that matches wins, so a component typed both
                            // "route" and "locality" fills only street.
                            String sTypes = aTypes.toString();
                            if (sTypes.contains("\"street_number\"")) {
                                adresse.put("number", sLongName);
                            } else if (sTypes.contains("\"route\"")) {
                                adresse.put("street", sLongName);
                            } else if (sTypes.contains("\"postal_code\"")) {
                                adresse.put("postcode", sLongName);
                            } else if (sTypes.contains("\"locality\"")) {
                                adresse.put("city", sLongName);
                                String sPostcode = SSJSONUtils.getStringValue(adresse, "postcode");
                                // A locality fills postcode only while it is empty, and a later
                                // postal_code overwrites it. With components in the order city
                                // "Lyon" then postal_code "69001", postcode ends up "69001". In
                                // the reverse order it also stays "69001".
                                if (sPostcode.length() == 0) {
                                    adresse.put("postcode", sLongName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
            // Any failure, including a first result without address_components, returns null
            // rather than a partial address.
            adresse = null;
        }

        return adresse;
    }

    /**
     * Complète les coordonnées GPS d'une adresse : depuis ses champs latitude et longitude si présents,
     * sinon depuis l'adresse enregistrée localement pour son place_id, sinon via le back-end.
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * PAS D'IHM DANS CETTE METHODE NI SES DEPENDANCES.
     *
     * @param context Contexte de l'application
     * @param adresse Adresse à compléter
     * @return adresse Adresse complétée.
     */
    public JSONObject adresseWithAdresseBackground(Context context, JSONObject adresse) {

        // The address is changed in place and also returned. Precedence: existing
        // latitude/longitude, then the local place record, then the place web service. A 0 in
        // either coordinate counts as missing.
        double dLatitude = SSJSONUtils.getDoubleValue(adresse, "latitude");
        double dLongitude = SSJSONUtils.getDoubleValue(adresse, "longitude");
        String sIdPlace = SSJSONUtils.getStringValue(adresse, "place_id");

        if (dLatitude != 0 && dLongitude != 0) {
            SSJSONUtils.setValue(adresse, "lat", dLatitude);
            SSJSONUtils.setValue(adresse, "lng", dLongitude);
        } else if (sIdPlace.length() > 0) {

            String sAdresse = "";
            String sDescription = SSJSONUtils.getStringValue(adresse, "description");
            String sFormattedAdresse = SSJSONUtils.getStringValue(adresse, "formatted_address");
            String sFormatedAdresse = SSJSONUtils.getStringValue(adresse, "formated_address");

            if (sDescription.length() > 0) {
                sAdresse = sDescription;
            } else if (sFormattedAdresse.length() > 0) {
                sAdresse = sFormattedAdresse;
            } else if (sFormatedAdresse.length() > 0) {
                sAdresse = sFormatedAdresse;
            }

            // The local record is consulted only when no text is available to send. When found, it
            // is merged and returned without a network call.
            if (sAdresse.length() == 0) {
                // A null third argument is passed as is.
                JSONObject adresseLocale = SSShopDAO.place(context, sIdPlace, null);
                if (adresseLocale != null) {
                    return SSUtils.mergeJSONObjects(adresse, adresseLocale);
                }
            }

            JSONObject adresseDetailGoogle = SSWebServices.place(context, sIdPlace, sAdresse);
            if (adresseDetailGoogle != null) {
                double dPlaceLatitude = SSJSONUtils.getDoubleValue(adresseDetailGoogle, "lat");
                double dPlaceLongitude = SSJSONUtils.getDoubleValue(adresseDetailGoogle, "lng");
                // Coordinates from the service are applied only when both are non-zero, so
                // existing lat/lng survive a zero reply.
                if (dPlaceLatitude != 0 && dPlaceLongitude != 0) {
                    SSJSONUtils.setValue(adresse, "lat", dPlaceLatitude);
                    SSJSONUtils.setValue(adresse, "lng", dPlaceLongitude);
                }
            }
        }

        return adresse;
    }

    /**
     * Complète les coordonnées GPS de l'adresse renseignée par l'utilisateur (via autocomplete).
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * PAS D'IHM DANS CETTE METHODE NI SES DEPENDANCES.
     *
     * @param context Contexte de l'application
     * @param adresse Adresse renseignée par l'utilisateur, typiquement capturée par l'autocompletion Google Maps
     * @return adresse Adresse complétée.
     */
    public JSONObject getAdresseWithAdresseBackground(Context context, JSONObject adresse) {

        // These are read as strings and parsed without a catch, so a non-numeric value throws to
        // the caller. GetAdresseWithAdresseTask swallows it.
        String sLatitude = SSJSONUtils.getStringValue(adresse, "latitude");
        String sLongitude = SSJSONUtils.getStringValue(adresse, "longitude");

        if (sLatitude.length() > 0 && sLongitude.length() > 0) {
            double dLatitude = Double.parseDouble(sLatitude);
            double dLongitude = Double.parseDouble(sLongitude);
            SSJSONUtils.setValue(adresse, "lat", dLatitude);
            SSJSONUtils.setValue(adresse, "lng", dLongitude);
        } else {
            String sIdPlace = SSJSONUtils.getStringValue(adresse, "place_id");
            if (sIdPlace.length() > 0) {

                String sAdresse = "";
                String sDescription = SSJSONUtils.getStringValue(adresse, "description");
                String sFormattedAdresse = SSJSONUtils.getStringValue(adresse, "formatted_address");
                String sFormatedAdresse = SSJSONUtils.getStringValue(adresse, "formated_address");

                if (sDescription.length() > 0) {
                    sAdresse = sDescription;
                } else if (sFormattedAdresse.length() > 0) {
                    sAdresse = sFormattedAdresse;
                } else if (sFormatedAdresse.length() > 0) {
                    sAdresse = sFormatedAdresse;
                }

                JSONObject adresseDetailGoogle = SSWebServices.place(context, sIdPlace, sAdresse);
                if (adresseDetailGoogle != null) {
                    double dLatitude = SSJSONUtils.getDoubleValue(adresseDetailGoogle, "lat");
                    double dLongitude = SSJSONUtils.getDoubleValue(adresseDetailGoogle, "lng");
                    // Unlike adresseWithAdresseBackground, zeros from the service are written
                    // as-is.
                    SSJSONUtils.setValue(adresse, "lat", dLatitude);
                    SSJSONUtils.setValue(adresse, "lng", dLongitude);
                }
            }
        }

        return adresse;
    }

    /**
     * Appelé pour compléter une adresse renseignée par l'utilisateur.
     * Réalisé en TACHE DE FOND, en utilisant des appels API.
     * Condition : Pas d'IHM dans les dépendances (Toast, Progress bar, Dialog, etc).
     *
     * @param context                        Contexte de l'application
     * @param adresse                        Adresse à analyser
     * @param onGeolocationAdresseWithAdresseListener Listener pour la tache de fond de récupération de l'adresse
     */
    public void adresseWithAdresse(Context context, JSONObject adresse, OnGeolocationAdresseWithAdresseListener onGeolocationAdresseWithAdresseListener) {
        // With a null address no task starts and the listener is never called.
        if (adresse != null) {
            GetAdresseWithAdresseTask adresseTask = new GetAdresseWithAdresseTask();
            adresseTask.setContext(context);
            adresseTask.setAdresse(adresse);
            adresseTask.setOnGeolocationAdresseWithAdresseListener(onGeolocationAdresseWithAdresseListener);
            adresseTask.startTask();
        }
    }

    /**
     * Appelé pour récupérer l'adresse correspondant à une paire de coordonnées GPS.
     * Réalisé en tache de fond, en utilisant des appels API.
     * Condition : Pas d'IHM dans les dépendances (Toast, Progress bar, Dialog, etc).
     *
     * @param context                        Contexte de l'application
     * @param coordinates                    Paire de coordonnées GPS à résoudre en adresse
     * @param onGeolocationAdresseListener Listener pour la tache de fond de récupération de l'adresse
     */
    public void adresseWithCoordinate(Context context, Location coordinates, OnGeolocationAdresseListener onGeolocationAdresseListener) {
        // With null coordinates no task starts and the listener is never called.
        if (coordinates != null) {
            GetAdresseWithCoordinatesTask adresseTask = new GetAdresseWithCoordinatesTask();
            adresseTask.setContext(context);
            adresseTask.setGeolocation(this);
            adresseTask.setCoordinates(coordinates);
            adresseTask.setOnGeolocationAdresseListener(onGeolocationAdresseListener);
            adresseTask.startTask();
        }
    }

    /**
     * Appelé pour synchroniser le panier en cours selon la localisation de l'utilisateur.
     * Réalisé en tache de fond.
     * Condition : Pas d'IHM dans les dépendances (Toast, Progress bar, Dialog, etc).
     *
     * @param context  Contexte de l'application
     * @param customer Objet JSON contenant les infos du compte client
     * @return 2 si l'adresse préchargée est éloignée de la localisation de l'utilisateur, 0 si le panier est préparé, null en cas d'échec
     */
    public Integer prepareCart(Context context, JSONObject customer) {

        // Both flags are reset before any network call, so a failure anywhere leaves no preset or
        // stale address behind.
        this.presetAdresse = false;

        // On prend la dernière adresse connue, soit sur backend, soit une commande précédente, soit le GPS, soit rien si on ne peut pas.

        this.currentAdresse = null;

        JSONObject info = SSWebServices.cart(context);
        // An error counts only when the "error" value is non-empty. A missing or null response
        // skips straight to the fallback below.
        if (info != null && SSJSONUtils.getStringValue(info, "error").isEmpty()) {

            this.currentAdresse = new JSONObject();

            // now and id_store are copied only when positive, so 0 or a missing value leaves the
            // key absent. vae is always written, as a boolean.
            int iNow = SSJSONUtils.getIntValue(info, "now");
            if (iNow > 0) {
                SSJSONUtils.setValue(this.currentAdresse, "now", iNow);
            }

            String sOrderDate = SSJSONUtils.getStringValue(info, "order_date");
            if (!sOrderDate.isEmpty()) {
                SSJSONUtils.setValue(this.currentAdresse, "order_date", sOrderDate);
            }

            String sOrderTime = SSJSONUtils.getStringValue(info, "order_time");
            if (!sOrderTime.isEmpty()) {
                SSJSONUtils.setValue(this.currentAdresse, "order_time", sOrderTime);
            }

            String sMinimumShipping = SSJSONUtils.getStringValue(info, "minimum_shipping");
            if (!sMinimumShipping.isEmpty()) {
                SSJSONUtils.setValue(this.currentAdresse, "minimum_shipping", sMinimumShipping);
            }

            int iIdStore = SSJSONUtils.getIntValue(info, "id_store");
            if (iIdStore > 0) {
                SSJSONUtils.setValue(this.currentAdresse, "id_store", iIdStore);
            }

            boolean bVae = SSJSONUtils.getBooleanValue(info, "vae");
            SSJSONUtils.setValue(this.currentAdresse, "vae", bVae);

            if (!bVae) {

                int iIdAddressDelivery = SSJSONUtils.getIntValue(info, "id_address_delivery");
                if (iIdAddressDelivery > 0) {

                    SSJSONUtils.setValue(this.currentAdresse, "id_address_delivery", iIdAddressDelivery);

                    // Only a logged-in customer (id_customer > 0) with saved addresses can resolve
                    // the delivery address id into a full address. The first matching id wins.
                    if (customer != null) {
                        int iIdCustomer = SSJSONUtils.getIntValue(customer, "id_customer");
                        JSONArray aAdresses = SSJSONUtils.getJSONArray(customer, "address");

                        if (iIdCustomer > 0 && aAdresses != null && aAdresses.length() > 0) {
                            try {
                                for (int n = 0; n < aAdresses.length(); n++) {
                                    JSONObject adresse = aAdresses.getJSONObject(n);
                                    int iIdAddress = SSJSONUtils.getIntValue(adresse, "id_address");
                                    if (iIdAddress == iIdAddressDelivery) {
                                        JSONObject currentAdresse = SSGeolocation.shared().adresseWithAdresseBackground(context, adresse);
                                        if (currentAdresse != null) {
                                            this.currentAdresse = SSUtils.mergeJSONObjects(this.currentAdresse, currentAdresse);
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }

                double dLatitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lat");
                double dLongitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lng");

                // Si on n'a pas de coordonnées, on va en récupérer une depuis l'id_place.

                if (dLatitude == 0 || dLongitude == 0) {

                    String sIdPlace = SSJSONUtils.getStringValue(info, "place_id");
                    if (!sIdPlace.isEmpty()) {

                        SSJSONUtils.setValue(this.currentAdresse, "place_id", sIdPlace);

                        boolean bTrouvee = false;
                        for (JSONObject adresse : sessionAdresses) {
                            String sIdPlaceCourant = SSJSONUtils.getStringValue(adresse, "place_id");
                            String sIdAdresseSession = SSJSONUtils.getStringValue(adresse, "id_address_session");

                            if (sIdPlaceCourant.contentEquals(sIdPlace) && !sIdAdresseSession.isEmpty()) {
                                SSJSONUtils.setValue(this.currentAdresse, "id_address_session", sIdAdresseSession);
                                SSJSONUtils.setValue(this.currentAdresse, "id_address_delivery", "new");
                                bTrouvee = true;
                                this.currentAdresse = SSUtils.mergeJSONObjects(this.currentAdresse, adresse);
                            }
                        }

                        // For an unknown place, a fresh session id is taken and the address is
                        // recorded in sessionAdresses. The list holds the same object, so later
                        // put calls on currentAdresse also change that entry.
                        if (!bTrouvee) {
                            JSONObject adresseValide = SSGeolocation.shared().adresseWithAdresseBackground(context, this.currentAdresse);
                            if (adresseValide != null) {
                                this.currentAdresse = SSUtils.mergeJSONObjects(this.currentAdresse, adresseValide);
                                SSJSONUtils.setValue(this.currentAdresse, "id_address_session", SSGeolocation.shared().generateIdAdresseSession());
                                SSJSONUtils.setValue(this.currentAdresse, "id_address_delivery", "new");
                                this.sessionAdresses.add(this.currentAdresse);
                            } else {
                                // When the place cannot be resolved, the address is dropped and
                                // the cart is left unprepared.
                                this.currentAdresse = null;
                            }
                        }
                    }
                }

                if (this.currentAdresse != null) {

                    String sOrderDateCourant = SSJSONUtils.getStringValue(this.currentAdresse, "order_date");
                    String sOrderHeureCourant = SSJSONUtils.getStringValue(this.currentAdresse, "order_time");
                    String sPostcodePush = SSJSONUtils.getStringValue(this.currentAdresse, "postcode");

                    // Delivery options are requested only with a date, a time and a postcode.
                    // Unlike cartSetBackground, there is no call when the mode is not "manual" and
                    // coordinates are missing.
                    if (!sOrderDateCourant.isEmpty() && !sOrderHeureCourant.isEmpty() && !sPostcodePush.isEmpty()) {
                        String sDateHeure = sOrderDateCourant + " " + sOrderHeureCourant;
                        Date dteOrder = SSFormatters.date(context, sDateHeure, SSFormattersTemplate.yyyyMMddHHmmss);
                        int iDayOfWeek = SSFormatters.dayOfWeek(dteOrder);
                        String sHour = SSFormatters.string(context, dteOrder, SSFormattersTemplate.HHmm);

                        String sAutocompleteMode = SSSetupDAO.configuration(context, "_ADDRESS_AUTOCOMPLETE_MODE_");

                        double iLatitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lat");
                        double iLongitude = SSJSONUtils.getDoubleValue(this.currentAdresse, "lng");
                        if (sAutocompleteMode.contentEquals("manual")) {
                            SSJSONUtils.setValue(this.currentAdresse, "ignore_geo_validation", "1");
                            JSONObject error = SSWebServices.deliveryoptions(context, this.currentAdresse, true);
                            if (error != null) {
                                String sErrorCenterMessage = SSJSONUtils.getStringValue(error, "error");
                                if (sErrorCenterMessage.isEmpty()) {
                                    SSJSONUtils.setValue(this.currentAdresse, "id_store", SSJSONUtils.getStringValue(error, "id_store"));
                                    SSJSONUtils.setValue(this.currentAdresse, "id_postcode", SSJSONUtils.getStringValue(error, "id_postcode"));
                                    SSJSONUtils.setValue(this.currentAdresse, "id_district", SSJSONUtils.getStringValue(error, "id_district"));
                                }
                            }
                        } else if (iLatitude != 0 && iLongitude != 0) {
                            SSJSONUtils.setValue(this.currentAdresse, "latitude", String.valueOf(iLatitude));
                            SSJSONUtils.setValue(this.currentAdresse, "longitude", String.valueOf(iLongitude));

                            JSONObject error = SSWebServices.deliveryoptions(context, this.currentAdresse, true);
                            if (error != null) {
                                String sErrorCenterMessage = SSJSONUtils.getStringValue(error, "error");
                                if (sErrorCenterMessage.isEmpty()) {
                                    SSJSONUtils.setValue(this.currentAdresse, "id_store", SSJSONUtils.getStringValue(error, "id_store"));
                                    SSJSONUtils.setValue(this.currentAdresse, "id_postcode", SSJSONUtils.getStringValue(error, "id_postcode"));
                                    SSJSONUtils.setValue(this.currentAdresse, "id_district", SSJSONUtils.getStringValue(error, "id_district"));
                                }
                            }
                        }
                    }
                }
            }
            // Notifer via le bus que le panier est disponible.
            EventBus.getDefault().post(new SSBusMessage(1, info));

            // Prendre en compte les prix pour le restaurant éventuellement retourné. Et donc récupérer les informations courantes pour le restaurant.
            int iIdStoreCourant = SSJSONUtils.getIntValue(this.currentAdresse, "id_store");
            // A return of 0 here requires the store and its modifiers. If either is missing,
            // control falls to the check below. A positive id_store then makes isCartPrepared
            // true, and the method still returns 0 at the end.
            if (iIdStoreCourant > 0) {
                JSONObject store = SSWebServices.store(context, String.valueOf(iIdStoreCourant));
                if (store != null) {
                    JSONObject modifiers = SSJSONUtils.getJSONObject(store, "modifiers");
                    if (modifiers != null) {

                        JSONObject stockOut = SSWebServices.stockoutproduct(context, String.valueOf(iIdStoreCourant));
                        if(stockOut != null) {
                            JSONArray products = SSJSONUtils.getJSONArray(stockOut, "products");
                            if(products != null) {
                                // The previous list is kept when the stock-out call or its
                                // products array is missing.
                                unavailableProducts.clear();
                                for (int n = 0; n < products.length(); n++) {
                                    try {
                                        int id_product = Integer.parseInt(products.getString(n));
                                        unavailableProducts.add(id_product);
                                    } catch (Exception e) {
                                        SSUtils.log("SSGeolocation", "Error prepareCart : " + e.getMessage());
                                    }
                                }
                            }
                        }

                        JSONArray produits = SSJSONUtils.getJSONArray(modifiers, "products");
                        if (produits != null) {
                            SSCarteDAO.saveModifiers(context, produits);
                            EventBus.getDefault().post(new SSBusMessage(4, info));
                        }

                        // Enregistrer les nouveaux modes de paiement si présents.
                        JSONArray modes = SSJSONUtils.getJSONArray(modifiers, "payment_modes");
                        if (modes != null) {
                            SSSetupDAO.saveModifiers(context, modes, iIdStoreCourant);
                            EventBus.getDefault().post(new SSBusMessage(5, 0));
                        }

                        SSShopDAO.updateMessages(context);

                        return 0;
                    }
                }
            }
        }

        // Le panier n'est pas préparé : on regarde la dernière commande connue si on a un client, sinon le GPS.

        if (!this.isCartPrepared()) {

            // Fallback order: the customer's last order, then the device location, then nothing.
            this.currentAdresse = null;

            int iIdCustomer = 0;
            JSONArray aCommandes = null;
            if (customer != null) {
                iIdCustomer = SSJSONUtils.getIntValue(customer, "id_customer");
                aCommandes = SSJSONUtils.getJSONArray(customer, "orders");
            }

            if (customer != null && iIdCustomer > 0 && aCommandes != null && aCommandes.length() > 0) {

                try {

                    // The order at index 0 is taken as the most recent one.
                    JSONObject derniereCommande = aCommandes.getJSONObject(0);
                    int iIdStore = SSJSONUtils.getIntValue(derniereCommande, "id_store");
                    boolean bVae = SSJSONUtils.getBooleanValue(derniereCommande, "vae");
                    if (!bVae) {

                        int iIdAddressDelivery = SSJSONUtils.getIntValue(derniereCommande, "id_address_delivery");
                        JSONArray aAdresses = SSJSONUtils.getJSONArray(customer, "address");
                        if (iIdAddressDelivery > 0 && aAdresses != null && aAdresses.length() > 0) {
                            for (int n = 0; n < aAdresses.length(); n++) {
                                JSONObject adresse = aAdresses.getJSONObject(n);
                                int iIdAddress = SSJSONUtils.getIntValue(adresse, "id_address");
                                if (iIdAddress == iIdAddressDelivery) {
                                    // cartSetBackground(context) keeps the date and "now" stored
                                    // on the address when they are present. Otherwise it uses an
                                    // immediate order at the current time.
                                    this.currentAdresse = SSGeolocation.shared().adresseWithAdresseBackground(context, adresse);
                                    JSONObject erreur = SSGeolocation.shared().cartSetBackground(context);
                                    if (erreur == null) {
                                        Location currentLocation = this.getUserLocation();
                                        // The distance check reads the string-style
                                        // latitude/longitude of the saved address, not lat/lng.
                                        double dLatitude = SSJSONUtils.getDoubleValue(adresse, "latitude");
                                        double dLongitude = SSJSONUtils.getDoubleValue(adresse, "longitude");
                                        if (currentLocation != null && dLatitude != 0 && dLongitude != 0) {
                                            Location currentLocation2 = new Location("LOCATION");
                                            currentLocation2.setLatitude(dLatitude);
                                            currentLocation2.setLongitude(dLongitude);
                                            float fDistance = currentLocation2.distanceTo(currentLocation);
                                            // The threshold here is 100 m, unlike isFar's 1000 m.
                                            // For example, a saved address 250 m from the device
                                            // still gets a cart but returns 2. Without a device
                                            // location or saved coordinates, the result is 0.
                                            if (fDistance <= 100.0) {
                                                this.presetAdresse = true;
                                                return 0;
                                            } else {
                                                this.presetAdresse = true;
                                                return 2;
                                            }

                                        } else {
                                            this.presetAdresse = true;
                                            return 0;
                                        }

                                    } else {
                                        this.currentAdresse = null;
                                        return null;
                                    }
                                }
                            }
                        }
                        // Also reached when no saved address matches the order's delivery id.
                        this.currentAdresse = null;
                        return null;
                    } else {
                        // Takeaway orders reuse the order's store. Because the date is not reset,
                        // any stored date still applies.
                        JSONObject erreur = SSGeolocation.shared().cartSetBackground(context, null, null, true, iIdStore);
                        if (erreur != null) {
                            this.currentAdresse = null;
                            return null;
                        }
                        this.presetAdresse = true;
                        return 0;
                    }

                } catch (Exception e) {
                    SSUtils.log("SSGeolocation", "Error prepareCart : " + e.getMessage());
                    this.currentAdresse = null;
                    return null;
                }
            }

            // Si on trouve l'adresse correspondant à la localisation de l'utilisateur courant.
            Location currentLocation = this.getUserLocation();
            if (currentLocation != null) {

                JSONObject adresse = SSGeolocation.shared().getAdresseWithCoordinatesBackground(context, currentLocation);
                if (adresse != null) {

                    String sDescription = SSJSONUtils.getStringValue(adresse, "postcode");
                    SSJSONUtils.setValue(adresse, "lat", currentLocation.getLatitude());
                    SSJSONUtils.setValue(adresse, "lng", currentLocation.getLongitude());
                    // Both pairs are filled: isFar reads lat/lng, and the delivery-options
                    // branches above send latitude/longitude.
                    SSJSONUtils.setValue(adresse, "latitude", String.valueOf(currentLocation.getLatitude()));
                    SSJSONUtils.setValue(adresse, "longitude", String.valueOf(currentLocation.getLongitude()));

                    JSONObject error = SSWebServices.deliveryoptions(context, adresse, true);
                    if (error != null) {
                        String sIdStore = SSJSONUtils.getStringValue(error, "id_store");
                        // The address is kept only when delivery options name a store. An empty
                        // id_store means the location is not served.
                        if (!sIdStore.isEmpty()) {
                            this.currentAdresse = adresse;
                        }
                    }
                }

                if (this.currentAdresse != null) {
                    JSONObject error = this.cartSetBackground(context);
                    if (error != null) {
                        this.currentAdresse = null;
                        return null;
                    } else {
                        this.presetAdresse = true;
                        return 0;
                    }
                } else {
                    this.currentAdresse = null;
                    return null;
                }
            }

            this.currentAdresse = null;
            return null;
        }

        // Reached when the backend cart already had a store, including when its modifiers were
        // missing.
        return 0;
    }

    /**
     * Appelé pour récupérer le panier pour un restaurant donné
     * Réalisé en tache de fond, en utilisant des appels API.
     * Condition : Pas d'IHM dans les dépendances (Toast, Progress bar, Dialog, etc).
     *
     * @param context     Contexte de l'application
     * @param iIdStore    Identifiant du restaurant considéré.
     * @param previousIdStore Identifiant du restaurant précédemment utilisé.
     * @param previousOrderDate Date de la commande précédente.
     * @param previousOrderTime Heure de la commande précédente.
     * @return error Réponse du back-end si elle contient une erreur, sinon null.
     */
    public JSONObject getCartBackground(Context context, int iIdStore, String previousIdStore, String previousOrderDate, String previousOrderTime) {
        try {

            // Needs currentAdresse to be non-null: the put calls below would otherwise throw, and
            // the catch turns that into a null return. Callers read a null return as "no error".
            JSONObject info = SSWebServices.deliveryoptions(context, this.currentAdresse);
            if (info == null) {
                // An empty response also returns null, so callers cannot tell a failed call from a
                // successful one.
                return null;
            }

            // The mere presence of an "error" key counts as failure, even with an empty value.
            // prepareCart instead checks that the value is empty.
            if (info.has("error")) {
                return info;
            }

            String sNow = SSJSONUtils.getStringValue(info, "now");
            if (sNow != null && !sNow.isEmpty()) {
                this.currentAdresse.put("now", sNow);
            }

            String sOrderDate = SSJSONUtils.getStringValue(info, "order_date");
            if (sOrderDate != null && !sOrderDate.isEmpty()) {
                this.currentAdresse.put("order_date", sOrderDate);
            }

            String sOrderTime = SSJSONUtils.getStringValue(info, "order_time");
            if (sOrderTime != null && !sOrderTime.isEmpty()) {
                this.currentAdresse.put("order_time", sOrderTime);
            }

            String sVae = SSJSONUtils.getStringValue(info, "vae");
            if (sVae != null && !sVae.isEmpty()) {
                this.currentAdresse.put("vae", sVae);
            }

            String sIdStore = SSJSONUtils.getStringValue(info, "id_store");
            if (sIdStore != null && !sIdStore.isEmpty()) {
                this.currentAdresse.put("id_store", sIdStore);
            }

            // Poster la réponse dans le bus, pour notifier que le panier est normalement chargé.
            EventBus.getDefault().post(new SSBusMessage(1, info));

            // Un changement de restaurant entraine le rafraichissement des produits indisponibles, de la carte et des modes de paiement depuis le back-end.
            String sCurrentIdStore = SSJSONUtils.getStringValue(this.currentAdresse, "id_store");
            // The store is reloaded only when id_store changed since before the call, or when no
            // previous value was given. Two empty strings compare equal, so there is no reload in
            // that case.
            if (previousIdStore == null || !sCurrentIdStore.contentEquals(previousIdStore)) {

                info = SSWebServices.store(context, sCurrentIdStore);
                if (info != null) {

                    JSONObject modifiers = SSJSONUtils.getJSONObject(info, "modifiers");
                    if (modifiers != null) {

                        // This uses the id_store just written to the address, the same as store()
                        // and saveModifiers.
                        JSONObject stockOut = SSWebServices.stockoutproduct(context, sCurrentIdStore);
                        if(stockOut != null) {
                            JSONArray products = SSJSONUtils.getJSONArray(stockOut, "products");
                            if(products != null) {
                                // The list is cleared only when a products array came back.
                                // Otherwise the previous unavailable products stay in place.
                                unavailableProducts.clear();
                                for (int n = 0; n < products.length(); n++) {
                                    try {
                                        int id_product = Integer.parseInt(products.getString(n));
                                        unavailableProducts.add(id_product);
                                    } catch (Exception e) {
                                        SSUtils.log("SSGeolocation", "Error getCartBackground : " + e.getMessage());
                                    }
                                }
                            }
                        }

                        JSONArray produits = SSJSONUtils.getJSONArray(modifiers, "products");
                        if (produits != null) {
                            SSCarteDAO.saveModifiers(context, produits);
                        }

                        // Enregistrer les nouveaux modes de paiement si presents.
                        JSONArray modes = SSJSONUtils.getJSONArray(modifiers, "payment_modes");
                        if (modes != null) {
                            // A non-numeric id_store is saved under store 0.
                            int iCurrentIdStore = 0;
                            try {
                                iCurrentIdStore = Integer.parseInt(sCurrentIdStore);
                            } catch (Exception ignore) {
                            }
                            SSSetupDAO.saveModifiers(context, modes, iCurrentIdStore);
                        }

                        SSShopDAO.updateMessages(context);
                    }
                }
            }

            String sOrderDateCourant = SSJSONUtils.getStringValue(this.currentAdresse, "order_date");
            String sOrderTimeCourant = SSJSONUtils.getStringValue(this.currentAdresse, "order_time");
            if (sOrderDateCourant.contentEquals(previousOrderDate) && sOrderTimeCourant.contentEquals(previousOrderTime)) {
                return null;
            }

        } catch (Exception e) {
            SSUtils.log("SSGeolocation", "Error getCartBackground : " + e.getMessage());
        }
        return null;
    }

    //endregion
}

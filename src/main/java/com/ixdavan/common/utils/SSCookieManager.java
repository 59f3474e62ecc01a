package com.ixdavan.common.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps one cookie JSON object in shared preferences, so it survives app restarts.
 */
public class SSCookieManager {

    private static final String DATA_KEY_COOKIES = "DATA_KEY_COOKIES";

    /***
     * Enregistre le cache de cookies pour une requête réseau
     */
    public static void setCookies(Context context, JSONObject cookiesJSON) {
        // Stored as JSON text under a single preference key; a null cookiesJSON throws.
        SSUtils.setSharedPreferenceValue(context, DATA_KEY_COOKIES, cookiesJSON.toString());
    }

    /***
     * Retourne le cache de cookies pour une requête réseau
     */
    public static JSONObject getCookies(Context context) {
        // Never returns null: a missing, empty or unparsable value yields an empty object.
        try{
            String cookiesString = SSUtils.getSharedPreferenceValue(context, DATA_KEY_COOKIES);
            if ((cookiesString == null) || (cookiesString.length() == 0)) {
                return new JSONObject();
            }
            return new JSONObject(cookiesString);
        }catch (Exception e){
            return new JSONObject();
        }
    }

    /***
     * Efface le cache de cookies pour une requête réseau
     */
    public static void clearCookies(Context context) {
        SSUtils.deleteSharedPreferenceValue(context, DATA_KEY_COOKIES);
    }

}

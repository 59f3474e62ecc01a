/*
 * Sends requests to Google Maps web services for place autocomplete, place details and reverse
 * geocoding, using the inherited callHttpGet and parsing the replies with org.json. Each method
 * builds its URL by concatenation. On an empty reply or any exception it logs the problem and
 * returns null; otherwise it returns the parsed JSON. Reverse geocoding looks in the local
 * SSShopDAO store first and saves each non-empty reply there.
 */
package com.ixdavan.common.webservices;

import android.content.Context;
import android.location.Location;

import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSWebServicesGoogle extends SSWebServices {

	//region "Variables"

	private static final String API_KEY_GOOGLE = "YOUR_GOOGLE_API_KEY";

	private static final String API_URL_GOOGLE = "https://maps.googleapis.com/maps/api/";

	/**
	 * Each service path ends with key=, so the key is appended right after it and every later
	 * parameter starts with &.
	 */
	private static final String SERVICE_GEOCODE = "geocode/json?key=";

	private static final String SERVICE_AUTOCOMPLETE = "place/autocomplete/json?types=geocode&key=";

	private static final String SERVICE_DETAILS = "place/details/json?key=";
	
	//endregion

	public static JSONArray autocomplete(Context mContext, String input) {

		SSUtils.log("[autocomplete]", "Connecting...");

		JSONArray jsonArray = null;

		try {

			String urlString = API_URL_GOOGLE;
			urlString+= SERVICE_AUTOCOMPLETE;
			urlString+= API_KEY_GOOGLE;
			urlString+= "&input=";
			// User text is URL-encoded as UTF-8. Results are limited to the app's country and
			// given in the app's language.
			urlString+= URLEncoder.encode(input, "utf-8");
			urlString+= "&components=country:";
			urlString+= SSUtils.getSSAppCountry(mContext);
			urlString+= "&language=";
			urlString+= SSUtils.getSSAppLanguage(mContext);

			String responseString = callHttpGet(mContext, urlString, false);
			if (responseString != null && responseString.length() > 0) {

				JSONObject resultJSON = new JSONObject(responseString);

				// Only the predictions array is returned; a reply without that field yields null.
				if (resultJSON.has("predictions"))
					jsonArray = SSJSONUtils.getJSONArray(resultJSON, "predictions");
				else
					SSUtils.log("[autocomplete]", "Error : empty response");
			}
			else
				SSUtils.log("[autocomplete]", "Error : empty response");
		}
		catch (Exception ex) {

			SSUtils.log("[autocomplete]", "Error : " + ex.getMessage());
		}

		return jsonArray;
    }

	/**
	 * Returns the whole parsed reply rather than one field of it, so callers read the result
	 * themselves.
	 */
	public static JSONObject details(Context mContext, String idPlace) {

		SSUtils.log("[details]", "Connecting...");

		JSONObject jsonObject = null;

		try {

			String urlString = API_URL_GOOGLE;
			urlString+= SERVICE_DETAILS;
			urlString+= API_KEY_GOOGLE;
			urlString+= "&placeid=";
			urlString+= URLEncoder.encode(idPlace, "utf-8");
			urlString+= "&language=";
			urlString+= SSUtils.getSSAppLanguage(mContext);

			String responseString = callHttpGet(mContext, urlString, false);
			if (responseString != null && responseString.length() > 0)
				jsonObject = new JSONObject(responseString);
			else
				SSUtils.log("[details]", "Error : empty response");
		}
		catch (Exception ex) {

			SSUtils.log("[details]", "Error : " + ex.getMessage());
		}

		return jsonObject;
	}

	public static JSONObject geocode(Context mContext, Location coordinate) {

		// A stored place for this coordinate is returned without any network call.
		JSONObject place = SSShopDAO.place(mContext, null, coordinate);
		if (place != null)
			return place;

		SSUtils.log("[geocode]", "Connecting...");

		JSONObject jsonObject = null;

		try {

			String urlString = API_URL_GOOGLE;
			urlString+= SERVICE_GEOCODE;
			urlString+= API_KEY_GOOGLE;
			urlString+= "&latlng=";
			// Coordinates are joined unencoded as latitude,longitude, for example 48.85,2.35.
			urlString+= String.valueOf(coordinate.getLatitude());
			urlString+= ',';
			urlString+= String.valueOf(coordinate.getLongitude());
			urlString+= "&language=";
			urlString+= SSUtils.getSSAppLanguage(mContext);

			String responseString = callHttpGet(mContext, urlString, false);
			if (responseString != null && responseString.length() > 0)
			{
				jsonObject = new JSONObject(responseString);

				// Any non-empty reply is stored as received, without checking its status field.
				SSShopDAO.savePlace(mContext, jsonObject);
			}
			else
				SSUtils.log("[geocode]", "Error : empty response");
		}
		catch (Exception ex) {

			SSUtils.log("[geocode]", "Error : " + ex.getMessage());
		}

		return jsonObject;
	}

}

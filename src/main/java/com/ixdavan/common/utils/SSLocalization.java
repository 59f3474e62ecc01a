package com.ixdavan.common.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import dev.b3nedikt.restring.Restring;

/**
 * Labels sent by the server. The dictionary is a JSON object whose keys are string resource names
 * and whose values are the labels of the app language. It is kept in memory only, by Restring,
 * and every screen inflated or string read afterwards shows those labels instead of the bundled
 * ones.
 */
public class SSLocalization {

	/**
	 * Replaces the labels of the app language with the ones of dictionary. The language is stored
	 * the way SSLocaleManager makes it the default Locale, which is the one Restring reads. A body
	 * that is not a JSON object is only logged and the current labels stay.
	 */
	static public void refresh(String dictionary) {
		try {
			JSONObject json = new JSONObject(dictionary);
			Map<String, CharSequence> labels = new HashMap<>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				labels.put(key, json.getString(key));
			}
			String language = new Locale(SSUtils.getSSAppLanguage(Restring.getContext())).getLanguage();
			Restring.putStrings(language, labels);
		} catch (Exception e) {
			SSUtils.log("SSLocalization", "Error refresh : " + e.getMessage());
		}
	}
}

/*
 * Wraps the app's calls to its server API in static methods. Each one builds a URL, sends the
 * request with the saved cookies, and turns the reply into a JSONObject or JSONArray; most return
 * null when the body is empty or will not parse. Endpoint methods add a service path and a
 * platform and app-version query to a base URL and language, then pass the URL to a callHttp
 * helper. The helper opens an HttpURLConnection, attaches the cookies saved through
 * SSCookieManager, reads the body and runs checkCustomerAuthenticated on the reply headers, and
 * most helpers then copy the default CookieHandler's cookies back into the saved set. When a reply
 * is not JSON but carries a session cookie in its body, extractCookie saves it and the endpoint
 * method calls itself again. The callHttp helpers block on network I/O, while the two upload
 * methods enqueue asynchronous Retrofit calls instead.
 */
package com.ixdavan.common.webservices;

import android.app.AlertDialog;
import android.content.Context;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSCookieManager;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class SSWebServices {

	//PUBLIC
	public static final String SSBaseUrlProd = "https://www.app-fr.example";
	public static final String SSBaseUrlBE = "https://www.app-be.example";

	/**
	 * Last login state reported by the x-customer-authenticated header, shared by every request in
	 * the process. It becomes true on a "yes" header. On a "no" header it tells a session that has
	 * just ended from one that was never logged in. After that change it is set back to false, so
	 * the logout dialog is raised only once.
	 */
	public static boolean customerConnected = false;
	
	//PRIVATE
	private static final String SERVICE_SETUP 				= "setupapp";
	private static final String SERVICE_SYNC 				= "sync";
	private static final String SERVICE_SITES 				= "site";
	private static final String SERVICE_LOCALIZATION 		= "/translation/android/dictionary";
	private static final String SERVICE_CHALLENGE_JS 		= "/USsetupappER/scripts/challengejs.php";
	private static final String SERVICE_CUSTOMER 			= "customer";
	private static final String SERVICE_ADDRESS 			= "address";
	private static final String SERVICE_SIGNIN 				= "signin";
	private static final String SERVICE_SIGNIN_FACEBOOK 	= "signin/facebook";
	private static final String SERVICE_SIGNIN_GOOGLE 		= "signin/google";
	private static final String SERVICE_SIGNOUT 			= "signout";
	private static final String SERVICE_MESSAGE 			= "sushimessage";
	private static final String SERVICE_INSCRIPTION 		= "customer/new/add";
	private static final String SERVICE_NEOLANE_VALIDATION 	= "neolane/signup/validation";
	private static final String SERVICE_EDENRED 			= "toolspayment/getedenreddata";
	private static final String SERVICE_LOGOUT_EDENRED 		= "toolspayment/logoutEdenred";
	private static final String SERVICE_CURRENT 			= "customer/current";
	private static final String SERVICE_SET_NEWSLETTER 		= "customer/current/setnewsletter";
	private static final String SERVICE_SET_SMS_ALERT 		= "customer/current/setsmsalert";
	private static final String SERVICE_PASSWORD 			= "customer/current/password";
	private static final String SERVICE_NEWSLETTER 			= "customer/new/registernewsletter";
	private static final String SERVICE_EMAIL_VALIDATION 	= "customer/tools/checkemail";
	private static final String SERVICE_REMOVE_CARD 		= "customer/current/removecard";
	private static final String SERVICE_RESET_PASSWORD 		= "customer/current/resetpassword";
	private static final String SERVICE_CART 				= "cart/current";
	private static final String SERVICE_CONSUMABLE 			= "cart/current/consumable";
	private static final String SERVICE_PRODUCT 			= "cart/current/product";
	private static final String SERVICE_DISCOUNT 			= "cart/current/discount";
	private static final String SERVICE_DISCOUNT_REMOVE 	= "cart/current/discount/remove";
	private static final String SERVICE_FREE_PRODUCT 		= "cart/current/discountfreeproduct";
	private static final String SERVICE_REORDER 			= "cart/current/reorder/";
	private static final String SERVICE_CB 					= "toolspayment/getCbEncrypt";
	private static final String SERVICE_PAIEMENT 			= "toolspayment/doPayment";
	private static final String SERVICE_ORDER 				= "order";
	private static final String SERVICE_PLACE 				= "place/";
	private static final String SERVICE_ZENDESK 			= "zendeskbundle";
	private static final String SERVICE_CONTACT 			= "zendeskcontact";
	private static final String SERVICE_STOCKOUT_PRODUCT = "stockoutproduct/";
	private static final String SERVICE_STORE = "store/";
    private static final String SERVICE_STORE_CLOSURE = "storeclosure/";
    private static final String SERVICE_SUBSCRIBE = "/subscribe";
    private static final String SERVICE_POSTCODE = "postcode/";
	private static final String SERVICE_JOBS = "jobs";

	//Parameters
	private static final String PARAMETER_PLATEFORM = "?plateform=android";
	/**
	 * Builds the shared prefix from the stored base URL and the language saved in shared
	 * preferences. With base B and language fr it returns "B/api/fr/". Endpoint methods then add a
	 * service path, then PARAMETER_PLATEFORM, which opens the query with "?", then
	 * getAppVersionParameter. The trailing slash also meets Retrofit's rule that a base URL must
	 * end in "/", which the upload methods depend on.
	 */
	private static String getURLWebServices(Context c) {
		String SSBaseUrl = SSUtils.getSSAppBaseUrl(c);
		String SSAppLanguage = SSUtils.getSharedPreferenceValue(c, c.getString(R.string.SSLanguageKey));
		return SSBaseUrl + "/api/" + SSAppLanguage + "/";
	}
	/**
	 * Returns the second query parameter: "&app_version=" followed by the version string from
	 * SSUtils. Because it starts with "&", it is only valid after PARAMETER_PLATEFORM has opened
	 * the query, giving for example "?plateform=android&app_version=V".
	 */
	private static String getAppVersionParameter(Context context) {
		String result = "&app_version=";
		return result + SSUtils.getAppVersionString(context);
	}

    /**
     * Runs after a response body is read and before the connection is disconnected, and reads two
     * headers from the reply. Being static synchronized, concurrent requests on worker threads
     * check and update customerConnected one at a time, so one yes-to-no change cannot raise the
     * logout dialog twice. Absent headers change nothing. When either header triggers UI work,
     * context must be a BaseActivity because the code casts it. That UI work is posted with
     * runOnUiThread because this method runs on the request's own thread.
     */
    private static synchronized void checkCustomerAuthenticated(Context context, HttpURLConnection conn) {
        if (conn == null)
        	return;

        String customerAuthenticated = conn.getHeaderField("x-customer-authenticated");
        if (customerAuthenticated != null) {
            // Only the exact values "yes" and "no" count; any other header value leaves
            // customerConnected as it was.
            if (customerAuthenticated.contentEquals("yes")) {
                //Logged in
				customerConnected = true;
            } else if (customerAuthenticated.contentEquals("no")) {
                //Anonymous customer. We can have a previous value to know if the customer was logged in
				if (customerConnected) {
					// A "no" after a remembered "yes" means the server dropped the session. The
					// activity is flagged for automatic logout, then on the main thread it
					// switches to the login fragment and shows a dialog that can only be closed
					// with its OK button.
					BaseActivity activity = (BaseActivity)context;
					activity.setAutoDeconnexion(true);
					activity.runOnUiThread(() -> {
						SSOuvertureCompteConnexion ouvertureCompteConnexion = new SSOuvertureCompteConnexion();
						activity.setFragment(ouvertureCompteConnexion, false);

						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

						alertDialog.setCancelable(false);
						alertDialog.setMessage(context.getString(R.string.vous_avez_ete_deconnecte));
						// OK starts a CustomerTask, which fetches the customer again in the
						// background and posts the result on EventBus for subscribers.
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), (dialogInterface, which) -> {
							CustomerTask customerTask = new CustomerTask();
							customerTask.setContext(context);
							customerTask.startTask();
						});
						alertDialog.show();
					});

					// Cleared here on the request thread, before the posted UI block runs, so a
					// second "no" arriving in the meantime finds false and queues no second
					// dialog.
					customerConnected = false;
				}
            }
        }

        // The store-closed alert does not depend on any earlier state, so it is shown for every
        // response that carries "yes", not only the first.
        String storeClosed = conn.getHeaderField("x-store-closed");
        if (storeClosed != null && storeClosed.contentEquals("yes")) {
			BaseActivity activity = (BaseActivity)context;
        	activity.runOnUiThread(activity::showStoreClosedAlert);
        }
    }

	/**
	 * Background fetch of the customer, started from the logout dialog. setContext must be called
	 * before startTask because doInBackground passes the stored context to SSWebServices.customer.
	 * A failure leaves customer null, and onPostExecute then posts nothing.
	 */
	private static class CustomerTask extends SSAsyncTask {
    	public void setContext(Context context) {
    		this.context = context;
		}

		private Context context;

    	/**
    	 * Stays null when the request fails, the reply is empty, or the reply is not JSON.
    	 */
    	private JSONObject customer;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An exception here leaves customer null and reaches the same base-class call as
				// success, so the two outcomes differ only in what onPostExecute finds.
				this.customer = SSWebServices.customer(this.context);
			} catch (Exception e) {
				return super.doInBackground(params);
			}

			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (this.customer != null) {
				// Only a successful fetch is announced, as an SSBusMessage with code 3 and the
				// customer object as its payload.
				EventBus.getDefault().post(new SSBusMessage(3, this.customer));
			}
		}
	}

	/**
	 * Handles a reply that is not JSON but carries the X-CCS-Id cookie in its body. The value is
	 * saved into the stored cookies so the next request sends it, and the method returns true to
	 * tell the caller to repeat the call. It returns false when no such cookie appears, or when
	 * the stored value already matches it.
	 */
	private static boolean extractCookie(Context context, String response) {
        // The value may contain only letters, digits, underscores and hyphens, and must be
        // followed by "; path=/". For example, a body containing "X-CCS-Id=ab_12; path=/" gives
        // group 1 as "ab_12". Only the first match in the body is used.
        Pattern patternCookie = Pattern.compile("X-CCS-Id=([a-zA-Z0-9_-]+); path=\\/");
		Matcher matcherCookie = patternCookie.matcher(response);
		if (matcherCookie.find()) {
            String cookie = matcherCookie.group(1);
			JSONObject cookieJSON = SSCookieManager.getCookies(context);
			// The stored value was already sent with this request, so repeating it gets the same reply.
			if (cookie.equals(SSJSONUtils.getStringValue(cookieJSON, "X-CCS-Id")))
				return false;
			// Putting the new value into the saved cookie JSON is what changes the retry, because
			// every callHttp helper and jobsUpload build their Cookie header from that saved set.
			SSJSONUtils.setValue(cookieJSON, "X-CCS-Id", cookie);
			SSCookieManager.setCookies(context, cookieJSON);
            return true;
		}

        return false;
    }

	//sites
	public static JSONArray sites(Context c) {
		// Fetches the site list as a JSONArray. It does not use getURLWebServices: it reads the
		// base URL and language through SSUtils getters. When either is null or empty it falls
		// back to the base_url string resource with "fr", so a URL is still produced before
		// anything has been stored.
		SSUtils.log("[sites]", "Connecting...");
		JSONArray jsonObject = null;

		String URL;
		if (SSUtils.getSSAppBaseUrl(c)!= null && SSUtils.getSSAppBaseUrl(c).length() > 0 && SSUtils.getSSAppLanguage(c) != null && SSUtils.getSSAppLanguage(c).length() > 0) {
			URL = SSUtils.getSSAppBaseUrl(c) + "/api/" + SSUtils.getSSAppLanguage(c) + "/";
		} else {
			URL = c.getString(R.string.base_url) + "/api/fr/";
		}
		URL = URL + SERVICE_SITES;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(c);
		// The pattern shared by the endpoint methods. A parse failure is retried only if
		// extractCookie found and saved a new session cookie in the body; otherwise the method
		// returns null. An empty body also gives null, and callHttpGet returns one after a network
		// error or an error status.
		boolean needToRecall = false;
		String response = callHttpGet(c, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONArray(response);	
			} catch (Exception e) {
				if (extractCookie(c, response))
                    needToRecall = true;
				SSUtils.log("[sites]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[sites]", "Error : empty response");
		}
		// The retry is a recursive call that rebuilds the URL and sends again with the newly saved
		// cookie. It repeats only while each reply carries a cookie value that differs from the
		// saved one.
		if (needToRecall)
            jsonObject = sites(c);
		return jsonObject;
	}
	
	//sync
	public static JSONObject sync(Context context) {
		// Fetches the sync payload as a JSONObject with the shared prefix, the same null rules and
		// the same cookie retry as sites.
		SSUtils.log("[sync]", "Connecting...");
		JSONObject jsonObject = null;
		// For base B, language fr and version V the finished URL is
		// "B/api/fr/sync?plateform=android&app_version=V".
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SYNC;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);									
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[sync]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[sync]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = sync(context);
		return jsonObject;
	}

	//setupapp
	public static JSONObject setup(Context context) {
		// Same GET, parse and cookie-retry sequence as sync against SERVICE_SETUP; null means no
		// usable reply arrived.
		SSUtils.log("[setup]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SETUP;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);									
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[setup]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[setup]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = setup(context);
        return jsonObject;
	}
	

	//zendesk
	public static JSONObject zendesk(Context context) {
		// Overload without a body: a GET parsed as a JSONObject, with the usual empty-reply log
		// and cookie retry.
		SSUtils.log("[zendesk]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ZENDESK;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[zendesk]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[zendesk]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = zendesk(context);
		return jsonObject;
	}
       
	//zendesk contact
	public static Object zendesk(Context context, String post) {
		// Overload that POSTs a body the caller has already form-encoded (json is false) to
		// SERVICE_CONTACT, and can return either JSON type. Callers must check the result's type
		// with instanceof. Null means an empty reply, or one that neither parse accepted and that
		// carried no new cookie.
		SSUtils.log("[zendesk]", "Connecting...");
		Object jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CONTACT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				// The test uses the untrimmed body, so only a reply whose very first character is
				// "[" is read as a JSONArray; everything else goes to the JSONObject parser.
				if (response.startsWith("["))
					jsonObject = new JSONArray(response);
				else
					jsonObject = new JSONObject(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[zendesk]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[zendesk]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = zendesk(context, post);
		return jsonObject;
	}

	//zendesk upload
	public static void zendeskUpload(Context context, File attachment,  Callback<String> listener) {

		// Uploads one file without blocking. A new OkHttp client with 30-second connect, read and
		// write timeouts backs a Retrofit instance rooted at the shared prefix. The scalars
		// converter hands the reply to listener as a plain String. The method returns at once, and
		// Retrofit later calls the listener's onResponse or onFailure.
		OkHttpClient clientDL = new OkHttpClient().newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.client(clientDL)
				.baseUrl(getURLWebServices(context))
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();

		SSWebServicesInterface clientAPI = retrofit.create(SSWebServicesInterface.class);

		// The file goes in a multipart part named "image" under its own file name, with a content
		// type from SSUtils.getMimeType. The request body reads the file when the call is actually
		// sent, so the file must still exist at that point.
		MultipartBody.Part body = MultipartBody.Part.createFormData("image", attachment.getName(), RequestBody.create(MediaType.parse(SSUtils.getMimeType(attachment)), attachment));

		// The two literal arguments fill parameters declared in SSWebServicesInterface. enqueue
		// runs the request on OkHttp's dispatcher threads rather than the caller's thread.
		Call<String> call = clientAPI.ZendeskUpload("android", "true", body);
		call.enqueue(listener);
	}

	//job upload
	public static void jobsUpload(Context context, File attachment, Callback<String> listener) {

		// Same upload as zendeskUpload, but it passes the stored cookies explicitly. The OkHttp
		// client does not share the HttpURLConnection cookie handler.
		OkHttpClient clientDL = new OkHttpClient().newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.client(clientDL)
				.baseUrl(getURLWebServices(context))
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();

		SSWebServicesInterface clientAPI = retrofit.create(SSWebServicesInterface.class);

		MultipartBody.Part body = MultipartBody.Part.createFormData("image", attachment.getName(), RequestBody.create(MediaType.parse(SSUtils.getMimeType(attachment)), attachment));

		JSONObject cookies = SSCookieManager.getCookies(context);

		// Builds the Cookie header from the saved set the same way the callHttp helpers do: pairs
		// with empty values are skipped and the rest are joined by "; ". For example,
		// {"a":"1","b":"","c":"3"} gives "a=1; c=3". With nothing saved, the header value is the
		// empty string.
		StringBuilder cookiesString = new StringBuilder();

		if (cookies.length() > 0) {
			Iterator<?> keys = cookies.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = SSJSONUtils.getStringValue(cookies, key);
				if (value.length() > 0) {
					if (cookiesString.length() > 0) {
						cookiesString.append("; ");
					}
					cookiesString.append(key);
					cookiesString.append("=");
					cookiesString.append(value);
				}
			}
		}

		// The cookie string is the first argument of JobUpload; the remaining arguments match the
		// ones zendeskUpload passes.
		Call<String> call = clientAPI.JobUpload(cookiesString.toString(), "android", "true", body);
		call.enqueue(listener);
	}

	public static JSONObject jobs(Context context, String post) {
		// POSTs a form body the caller has built (json is false) and parses the reply as a
		// JSONObject, with the usual cookie retry. The deprecated one-argument jobs overload uses
		// GET instead and returns a JSONArray.
		SSUtils.log("[jobs]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_JOBS;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[jobs]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[jobs]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = jobs(context, post);
		return jsonObject;
	}

    //store
    public static JSONObject store(Context context, String id) {
        // GETs one store by id. The id is appended to the path without encoding, so it must
        // already be URL-safe: id 12 gives "store/12?plateform=android&app_version=V".
        SSUtils.log("[store]", "Connecting...");
        JSONObject jsonObject = null;
        String URL = getURLWebServices(context);
        URL = URL + SERVICE_STORE;
		URL = URL + id;
		URL = URL + PARAMETER_PLATEFORM;
        URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
        String response = callHttpGet(context, URL);
        if (response != null && response.length() > 0) {
            try {
                jsonObject = new JSONObject(response);
            } catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
                SSUtils.log("[store]", "Error : " + e.getMessage());
            }
        } else {
            SSUtils.log("[store]", "Error : empty response");
        }
        if (needToRecall)
            jsonObject = store(context, id);
        return jsonObject;
    }

    //store closure
    public static JSONObject storesClosure(Context context, int idSite) {
        // Closure data for one site as a JSONObject. The int site id becomes the last path segment
        // through String.valueOf, so 7 gives "storeclosure/7".
        SSUtils.log("[storesClosure]", "Connecting...");
        JSONObject jsonObject = null;
        String URL = getURLWebServices(context);
        URL = URL + SERVICE_STORE_CLOSURE;
        URL = URL + String.valueOf(idSite);
        URL = URL + PARAMETER_PLATEFORM;
        URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
        String response = callHttpGet(context, URL);
        if (response != null && response.length() > 0) {
            try {
                jsonObject = new JSONObject(response);
            } catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
                SSUtils.log("[storesClosure]", "Error : " + e.getMessage());
            }
        } else {
            SSUtils.log("[storesClosure]", "Error : empty response");
        }
        if (needToRecall)
            jsonObject = storesClosure(context, idSite);
        return jsonObject;
    }

	//store closure
    public static JSONArray storesClosure(Context context) {
        // Same path with no id, so the reply is parsed as a JSONArray. An object reply fails that
        // parse, is checked for a cookie, and otherwise gives null.
        SSUtils.log("[storesClosure]", "Connecting...");
        JSONArray jsonObject = null;
        String URL = getURLWebServices(context);
        URL = URL + SERVICE_STORE_CLOSURE;
        URL = URL + PARAMETER_PLATEFORM;
        URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
        String response = callHttpGet(context, URL);
        if (response != null && response.length() > 0) {
            try {
                jsonObject = new JSONArray(response);
            } catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
                SSUtils.log("[storesClosure]", "Error : " + e.getMessage());
            }
        } else {
            SSUtils.log("[storesClosure]", "Error : empty response");
        }
        if (needToRecall)
            jsonObject = storesClosure(context);
        return jsonObject;
    }

	//stockout product
    public static JSONObject stockoutproduct(Context context, String idSite) {
        // Same GET pattern, with the site id string appended as given as the last path segment.
        SSUtils.log("[stockoutproduct]", "Connecting...");
        JSONObject jsonObject = null;
        String URL = getURLWebServices(context);
        URL = URL + SERVICE_STOCKOUT_PRODUCT;
        URL = URL + idSite;
        URL = URL + PARAMETER_PLATEFORM;
        URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
        String response = callHttpGet(context, URL);
        if (response != null && response.length() > 0) {
            try {
                jsonObject = new JSONObject(response);
            } catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
                SSUtils.log("[stockoutproduct]", "Error : " + e.getMessage());
            }
        } else {
            SSUtils.log("[stockoutproduct]", "Error : empty response");
        }
        if (needToRecall)
            jsonObject = stockoutproduct(context, idSite);
        return jsonObject;
    }

	//subscribe postcode
    public static JSONObject subscribePostcode(Context context, String email, String postcode) {
        // Builds the path from the postcode placed between SERVICE_POSTCODE and SERVICE_SUBSCRIBE,
        // appended as given, and POSTs a form body, with the usual cookie retry.
        SSUtils.log("[subscribePostcode]", "Connecting...");
        JSONObject jsonObject = null;
        String URL = getURLWebServices(context);
		URL = URL + SERVICE_POSTCODE;
		URL = URL + postcode;
		URL = URL + SERVICE_SUBSCRIBE;
        URL = URL + PARAMETER_PLATEFORM;
        URL = URL + getAppVersionParameter(context);

        String post = "";

        if (email != null && email.length() > 0) {
            post = post + "email=";
            try {
                post = post + URLEncoder.encode(email, "utf-8");
            } catch (Exception exception) {
                // The raw value is used only if encoding throws. UTF-8 is a charset every Java
                // platform must support, so the encoded branch is the one taken in practice.
                post = post + email;
            }
        }


        boolean needToRecall = false;
        String response = callHttpWithPostBody(context, URL, post, false);
        if (response != null && response.length() > 0) {
            try {
                jsonObject = new JSONObject(response);
            } catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
                SSUtils.log("[subscribePostcode]", "Error : " + e.getMessage());
            }
        } else {
            SSUtils.log("[subscribePostcode]", "Error : empty response");
        }
        if (needToRecall)
            jsonObject = subscribePostcode(context, email, postcode);
        return jsonObject;
    }

	//jobs
	@Deprecated
	public static JSONArray jobs(Context context) {
		// GETs the jobs path with no platform or version query and parses it as a JSONArray. It
		// logs nothing on an empty reply but keeps the cookie retry.
		JSONArray jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_JOBS;
        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONArray(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[jobs]", "Error : " + e.getMessage());
			}
		}
        if (needToRecall)
            jsonObject = jobs(context);
		return jsonObject;
	}

	//message
	public static JSONArray messages(Context context) {
		// GETs the message list as a JSONArray, with the usual null rules and cookie retry.
		SSUtils.log("[messages]", "Connecting...");
		JSONArray jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_MESSAGE;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONArray(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[messages]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[messages]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = messages(context);
		return jsonObject;
	}

	//localization
	public static String localization(Context context, String lang) {
		// Returns the raw dictionary text for a language without parsing it. The URL is built by
		// hand instead of through getURLWebServices, so the caller's lang replaces the saved
		// language: "en" gives
		// "B/api/en/translation/android/dictionary?plateform=android&app_version=V". There is no
		// cookie retry, and a failed read returns callHttpGet's empty string.
		SSUtils.log("[localization]", "Connecting...");
		String response = null;
		try {
			String URL = SSUtils.getSSAppBaseUrl(context);
			URL = URL + "/api/";
			URL = URL + lang;
			URL = URL + SERVICE_LOCALIZATION;
			URL = URL + PARAMETER_PLATEFORM;
			URL = URL + getAppVersionParameter(context);
			response = callHttpGet(context, URL);				
		} catch (Exception e) {
			SSUtils.log("[localization]", "Error : " + e.getMessage());
		}
		return response;
	}
	
	//html
	public static String html(Context context, String URL) {
		// GETs any full URL with the saved cookies and returns the body as text. The result is
		// never null: it starts as the empty string, which is also what comes back on an empty
		// reply or an exception.
		SSUtils.log("[html]", "Connecting...");
		String response = "";
		try {
			String tmp = callHttpGet(context, URL);
			if (tmp != null && tmp.length() > 0) {
				response = tmp;
			} else {
				SSUtils.log("[html]", "Error : empty response");
			}
		} catch (Exception e) {
			SSUtils.log("[html]", "Error : " + e.getMessage());
		}
		return response;
	}


	/**
	 * Short form that keeps the saved cookies after the call.
	 */
	public static String callHttpPost(Context context, String requestURL, String post) {
		return callHttpPost(context, requestURL, post, false);
	}

	/**
	 * Sends a POST with a JSON content type and returns the reply body as text, or the empty
	 * string when nothing could be read. When clearCookies is true, the saved cookies are cleared
	 * after the response and before the merge below, so anything the merge puts back comes from
	 * the default CookieHandler. signout relies on this.
	 */
	public static String callHttpPost(Context context, String requestURL, String post, boolean clearCookies) {
		URL url;
		String response = "";
		try {
			url = new URL(requestURL);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Both timeouts are 30000 ms, so an unreachable server can block the calling thread
			// for about 30 s while connecting and for up to 30 s between reads.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			// The saved cookies go out as one Cookie header built by hand. Pairs with empty values
			// are left out and the rest are joined by "; ", so {"a":"1","b":""} sends "a=1". No
			// header is set when nothing is saved.
			JSONObject cookieValues = SSCookieManager.getCookies(context);
			if (cookieValues.length() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<?> keys = cookieValues.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = SSJSONUtils.getStringValue(cookieValues, key);
					if (value.length() > 0) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						cookies.append(key);
						cookies.append("=");
						cookies.append(value);
					}
				}

				conn.setRequestProperty("Cookie", cookies.toString());
			}

			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
			conn.setRequestProperty("Content-Type", "application/json");

			// A null or empty body writes nothing, which is how signout and the preference setters
			// send a POST with no content. The UTF-8 writer is closed before the status is
			// requested, which ends the request body.
			if (post != null && post.length() > 0) {
				try {
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(post);
					writer.flush();
					writer.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// getResponseCode completes the exchange and returns the status, and its first
				// digit picks the stream. 4xx and 5xx replies are read from getErrorStream so the
				// server's error JSON still reaches the caller: 404 gives "4" and the error body.
				// Any other status is read from getInputStream.
				String resp = String.valueOf(conn.getResponseCode());
				// The body is collected in 1000-byte chunks and decoded as UTF-8 only once it is
				// complete, so a multi-byte character split across two chunks still decodes
				// correctly.
				byte[] bytes = new byte[1000];
				InputStream stream;
				if (resp.substring(0, 1).equals("4") || resp.substring(0, 1).equals("5")) {
					stream = conn.getErrorStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
				else {
					stream = conn.getInputStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Headers are checked before disconnect. Read failures above have already been caught,
			// so a failed request still reaches this point, with response still the empty string.
			checkCustomerAuthenticated(context, conn);
			conn.disconnect();
			if (clearCookies)
				SSCookieManager.clearCookies(context);

			// Copies cookies held by the platform cookie handler into the saved set, keeping only
			// those whose domain contains either of the two fixed substrings. put overwrites a
			// saved cookie of the same name and never removes one. The cast requires a
			// java.net.CookieManager to be installed as the default handler.
			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			JSONObject cookies = SSCookieManager.getCookies(context);
			if (cookieStore != null) {
				for (URI uri : cookieStore.getURIs()) {
					for (HttpCookie cookie : cookieStore.get(uri)) {
						if (cookie.getDomain().contains("ixdavan") || cookie.getDomain().contains("sushiart")) {
							try {
								cookies.put(cookie.getName(), cookie.getValue());
							} catch (Exception exception) {
							}
						}
					}
				}
			}

			// Saving after each request keeps the next hand-built Cookie header current.
			// jobsUpload also reads this saved set.
			SSCookieManager.setCookies(context, cookies);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * The default GET sends the saved cookies.
	 */
	public static String callHttpGet(Context context, String requestURL) {
		return callHttpGet(context, requestURL, true);
	}

	/**
	 * GET that returns the body as text. The id flag controls only whether the saved cookies are
	 * sent; reply cookies are merged into the saved set either way. Only getInputStream is read,
	 * so a 4xx or 5xx status throws inside the try. The method then returns the empty string
	 * instead of the error body, and endpoint methods log it as an empty response.
	 */
	public static String callHttpGet(Context context, String requestURL, boolean id) {
        URL url;
        String response = "";
        try {
            url = new URL(requestURL);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);

			if (id) {
				JSONObject cookieValues = SSCookieManager.getCookies(context);
				if (cookieValues.length() > 0) {
					StringBuilder cookies = new StringBuilder();
					Iterator<?> keys = cookieValues.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						String value = SSJSONUtils.getStringValue(cookieValues, key);
						if (value.length() > 0) {
							if (cookies.length() > 0) {
								cookies.append("; ");
							}
							cookies.append(key);
							cookies.append("=");
							cookies.append(value);
						}
					}

					conn.setRequestProperty("Cookie", cookies.toString());
				}
			}

            try {
                conn.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            try {
				byte[] bytes = new byte[1000];
                InputStream stream = conn.getInputStream();
                ByteArrayOutputStream x = new ByteArrayOutputStream();
                int numRead;
                while ((numRead = stream.read(bytes)) >= 0) {
                    x.write(bytes, 0, numRead);
                }
                response = x.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            checkCustomerAuthenticated(context, conn);
            conn.disconnect();

			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			JSONObject cookies = SSCookieManager.getCookies(context);
			if (cookieStore != null) {
				for (URI uri : cookieStore.getURIs()) {
					for (HttpCookie cookie : cookieStore.get(uri)) {
						if (cookie.getDomain().contains("ixdavan") || cookie.getDomain().contains("sushiart")) {
							try {
								cookies.put(cookie.getName(), cookie.getValue());
							} catch (Exception exception) {
							}
						}
					}
				}
			}

			SSCookieManager.setCookies(context, cookies);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return response;
	}

	/**
	 * Serialises the map as one JSON object and posts it with the JSON content type. HashMap does
	 * not keep insertion order, so key order in the body can vary. signin uses this overload.
	 */
	public static String callHttpWithPostBody(Context context, String requestUrl, HashMap<String, Object> params) {
		String jsonParams = new JSONObject(params).toString();
		return callHttpWithPostBody(context, requestUrl, jsonParams);
	}

	/**
	 * DELETE with the saved cookies and no body. Like callHttpGet it reads only the success
	 * stream, so an error status returns the empty string, and it merges reply cookies afterwards.
	 */
	public static String callHttpDelete(Context context, String requestURL) {
		URL url;
		String response = "";
		try {
			url = new URL(requestURL);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			JSONObject cookieValues = SSCookieManager.getCookies(context);
			if (cookieValues.length() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<?> keys = cookieValues.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = SSJSONUtils.getStringValue(cookieValues, key);
					if (value.length() > 0) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						cookies.append(key);
						cookies.append("=");
						cookies.append(value);
					}
				}

				conn.setRequestProperty("Cookie", cookies.toString());
			}

			try {
				conn.setRequestMethod("DELETE");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}

			try {
				byte[] bytes = new byte[1000];
				InputStream stream = conn.getInputStream();
				ByteArrayOutputStream x = new ByteArrayOutputStream();
				int numRead;
				while ((numRead = stream.read(bytes)) >= 0) {
					x.write(bytes, 0, numRead);
				}
				response = x.toString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkCustomerAuthenticated(context, conn);
			conn.disconnect();

			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			JSONObject cookies = SSCookieManager.getCookies(context);
			if (cookieStore != null) {
				for (URI uri : cookieStore.getURIs()) {
					for (HttpCookie cookie : cookieStore.get(uri)) {
						if (cookie.getDomain().contains("ixdavan") || cookie.getDomain().contains("sushiart")) {
							try {
								cookies.put(cookie.getName(), cookie.getValue());
							} catch (Exception exception) {
							}
						}
					}
				}
			}

			SSCookieManager.setCookies(context, cookies);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * DELETE that carries a JSON body. The connection is cast to HttpsURLConnection, so the URL
	 * must use https or the cast throws. setDoOutput(true) lets getOutputStream write a body with
	 * this method. As in callHttpDelete, only the success stream is read.
	 */
	public static String callHttpDeleteWithPostBody(Context context, String requestURL, String post) {
		URL url;
		String response = "";
		try {
			url = new URL(requestURL);

			HttpsURLConnection conn = null;
			try {
				conn = (HttpsURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			JSONObject cookieValues = SSCookieManager.getCookies(context);
			if (cookieValues.length() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<?> keys = cookieValues.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = SSJSONUtils.getStringValue(cookieValues, key);
					if (value.length() > 0) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						cookies.append(key);
						cookies.append("=");
						cookies.append(value);
					}
				}

				conn.setRequestProperty("Cookie", cookies.toString());
			}

			try {
				conn.setRequestMethod("DELETE");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}

			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body is written before the response is read; an empty body sends the DELETE with
			// no content.
			if (post != null && post.length() > 0) {
				try {
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(post);
					writer.flush();
					writer.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				byte[] bytes = new byte[1000];
				InputStream stream = conn.getInputStream();
				ByteArrayOutputStream x = new ByteArrayOutputStream();
				int numRead;
				while ((numRead = stream.read(bytes)) >= 0) {
					x.write(bytes, 0, numRead);
				}
				response = x.toString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkCustomerAuthenticated(context, conn);
			conn.disconnect();

			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			JSONObject cookies = SSCookieManager.getCookies(context);
			if (cookieStore != null) {
				for (URI uri : cookieStore.getURIs()) {
					for (HttpCookie cookie : cookieStore.get(uri)) {
						if (cookie.getDomain().contains("ixdavan") || cookie.getDomain().contains("sushiart")) {
							try {
								cookies.put(cookie.getName(), cookie.getValue());
							} catch (Exception exception) {
							}
						}
					}
				}
			}

			SSCookieManager.setCookies(context, cookies);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Defaults json to true, so the body is sent as application/json.
	 */
	public static String callHttpWithPostBody(Context context, String requestURL, String post) {
		return callHttpWithPostBody(context, requestURL, post, true);
	}

	/**
	 * Main POST helper for most endpoint methods. The json flag only switches Content-Type between
	 * application/json and a UTF-8 form type, so the caller must build the body in the matching
	 * format. 4xx and 5xx bodies are returned like success bodies, so the server's error messages
	 * can still be parsed.
	 */
	public static String callHttpWithPostBody(Context context, String requestURL, String post, boolean json) {
		URL url;
		String response = "";
		try {
			url = new URL(requestURL);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			JSONObject cookieValues = SSCookieManager.getCookies(context);
			if (cookieValues.length() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<?> keys = cookieValues.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = SSJSONUtils.getStringValue(cookieValues, key);
					if (value.length() > 0) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						cookies.append(key);
						cookies.append("=");
						cookies.append(value);
					}
				}

				conn.setRequestProperty("Cookie", cookies.toString());
			}

			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}

			if (json)
				conn.setRequestProperty("Content-Type", "application/json");
			else
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			// Accept asks for a JSON reply, and the User-Agent header is replaced with an empty
			// string instead of the platform default.
			conn.setRequestProperty("Accept","application/json");
			conn.setRequestProperty("User-Agent", "");

			// doOutput must be set before getOutputStream is called below, because a connection
			// without it refuses to write a body.
			conn.setDoInput(true);
			conn.setDoOutput(true);

			if (post != null && post.length() > 0) {
				try {
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(post);
					writer.flush();
					writer.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// Same first-digit choice as callHttpPost: 500 reads the error stream, 201 reads
				// the input stream.
				String resp = String.valueOf(conn.getResponseCode());
				byte[] bytes = new byte[1000];
				InputStream stream;
				if (resp.substring(0, 1).equals("4") || resp.substring(0, 1).equals("5")) {
					stream = conn.getErrorStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
				else {
					stream = conn.getInputStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkCustomerAuthenticated(context, conn);
			conn.disconnect();

			CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
			CookieStore cookieStore = cookieManager.getCookieStore();
			JSONObject cookies = SSCookieManager.getCookies(context);
			if (cookieStore != null) {
				for (URI uri : cookieStore.getURIs()) {
					for (HttpCookie cookie : cookieStore.get(uri)) {
						if (cookie.getDomain().contains("ixdavan") || cookie.getDomain().contains("sushiart")) {
							try {
								cookies.put(cookie.getName(), cookie.getValue());
							} catch (Exception exception) {
							}
						}
					}
				}
			}

			SSCookieManager.setCookies(context, cookies);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Used by addressUpdate. It opens an HttpsURLConnection, so the URL must use https, and it
	 * sends with request method POST and a content type chosen by json. Error bodies are read as
	 * in callHttpWithPostBody. Unlike the other helpers, it does not copy reply cookies into the
	 * saved set.
	 */
	public static String callHttpPutWithPostBody(Context context, String requestURL, String post, boolean json) {
		URL url;
		String response = "";
		try {
			url = new URL(requestURL);

			HttpsURLConnection conn = null;
			try {
				conn = (HttpsURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			JSONObject cookieValues = SSCookieManager.getCookies(context);
			if (cookieValues.length() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<?> keys = cookieValues.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = SSJSONUtils.getStringValue(cookieValues, key);
					if (value.length() > 0) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						cookies.append(key);
						cookies.append("=");
						cookies.append(value);
					}
				}

				conn.setRequestProperty("Cookie", cookies.toString());
			}

			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
			// Unlike callHttpWithPostBody, no Accept or User-Agent header is set here.
			if (json)
				conn.setRequestProperty("Content-Type", "application/json");
			else
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			conn.setDoInput(true);
			conn.setDoOutput(true);

			if (post != null && post.length() > 0) {
				try {
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(post);
					writer.flush();
					writer.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				String resp = String.valueOf(conn.getResponseCode());
				byte[] bytes = new byte[1000];
				InputStream stream;
				if (resp.substring(0, 1).equals("4") || resp.substring(0, 1).equals("5")) {
					stream = conn.getErrorStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
				else {
					stream = conn.getInputStream();
					ByteArrayOutputStream x = new ByteArrayOutputStream();
					int numRead;
					while ((numRead = stream.read(bytes)) >= 0) {
						x.write(bytes, 0, numRead);
					}
					response = x.toString("UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkCustomerAuthenticated(context, conn);
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return response;
	}

	//login
	public static JSONObject signin(Context context, String email, String password, String reCaptchaToken) {
		SSUtils.log("[signin]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SIGNIN;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		HashMap<String, Object> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);
		// A null or empty captcha token is left out entirely rather than sent as an empty field.
		if (reCaptchaToken != null && reCaptchaToken.length() > 0) {
			params.put("token", reCaptchaToken);
		}

		boolean needToRecall = false;
		// Error statuses still return their bodies here, so a rejected sign-in gives the server's
		// error JSON, if it sent one, rather than null.
		String response = callHttpWithPostBody(context, URL, params);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[signin]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[signin]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = signin(context, email, password, reCaptchaToken);
		return jsonObject;
	}
	
	public static JSONObject signinFacebook(Context context, String token, String reCaptchaToken) {
		// Form-encoded sign-in with a third-party access token. Both tokens are appended without
		// URL encoding, so they must not contain "&" or "=". Token T with captcha C gives
		// "facebook_token=T&token=C".
		SSUtils.log("[signinFacebook]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SIGNIN_FACEBOOK;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = "facebook_token=";
		post = post + token;
		if (reCaptchaToken != null && reCaptchaToken.length() > 0) {
			post = post + "&token=";
			post = post + reCaptchaToken;
		}

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[signinFacebook]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[signinFacebook]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = signinFacebook(context, token, reCaptchaToken);
		return jsonObject;
	}

	public static JSONObject signinGoogle(Context context, String googleIdToken, String reCaptchaToken) {
		SSUtils.log("[signinGoogle]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SIGNIN_GOOGLE;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = "id_token=";
		post = post + googleIdToken;
		if (reCaptchaToken != null && reCaptchaToken.length() > 0) {
			post = post + "&token=";
			post = post + reCaptchaToken;
		}

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[signinGoogle]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[signinFacebook]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = signinGoogle(context, googleIdToken, reCaptchaToken);
		return jsonObject;
	}

	//logout
	public static JSONObject signout(Context context) {
		// POSTs an empty body with clearCookies set to true, so the saved cookies are wiped after
		// the reply, and later requests send only what the merge in callHttpPost put back.
		SSUtils.log("[signout]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SIGNOUT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

        boolean needToRecall = false;
		String response = callHttpPost(context, URL, "", true);
		if (response != null && response.length() > 0) {
			try {
				// The server may answer with an empty JSON array, which new JSONObject would
				// reject. That reply is turned into a status and message object so callers can
				// treat it as success. Trimming lets whitespace around "[]" still match.
				if (response.trim().contentEquals("[]")) {
					jsonObject = new JSONObject();
					SSJSONUtils.setValue(jsonObject, "status", "success");
					SSJSONUtils.setValue(jsonObject, "message", "logout success");
				} else {
					jsonObject = new JSONObject(response);
				}
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[signout]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[signout]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = signout(context);
		return jsonObject;
	}
	

	public static JSONObject resetPassword(Context context, String email, String link, String password) {
		// Two modes. A non-empty email requests a reset; otherwise link and password together set
		// the new password. If neither set is complete, the body is empty. Email, link and password
		// are URL-encoded.
		SSUtils.log("[reset-password]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_RESET_PASSWORD;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = "";
		if (email != null && email.length() > 0) {
			post = post + "email=";
			try {
				post = post + URLEncoder.encode(email, "utf-8");
			} catch (Exception exception) {
				post = post + email;
			}
		} else if (link != null && link.length() > 0 && password != null && password.length() > 0) {
			post = post + "link=";
			try {
				post = post + URLEncoder.encode(link, "utf-8");
			} catch (Exception exception) {
				post = post + link;
			}
			post = post + "&password=";
			try {
				post = post + URLEncoder.encode(password, "utf-8");
			} catch (Exception exception) {
				post = post + password;
			}
		}

        boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[reset-password]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[reset-password]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = resetPassword(context, email, link, password);
		return jsonObject;
	}

	/**
	 * Email-only form that requests a reset; setting a new password from a link needs the
	 * four-argument call.
	 */
	public static JSONObject resetPassword(Context context, String email) {
		return resetPassword(context, email, null, null);

	}
	
	//newsletter
	public static JSONObject newsletter(Context context, String email) {
		SSUtils.log("[newsletter]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_NEWSLETTER;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		
		String post = "email=";
		try {
			post = post + URLEncoder.encode(email, "utf-8");
		} catch (Exception exception) {
			post = post + email;
		}

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[newsletter]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[newsletter]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = newsletter(context, email);
		return jsonObject;
	}
	
	//email-validation
	public static JSONObject emailValidation(Context context, String email) {
		SSUtils.log("[newsletter]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_EMAIL_VALIDATION;
		URL = URL + "/";
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		URL = URL + "&email=";
		try {
			URL = URL + URLEncoder.encode(email, "utf-8");
		} catch (Exception exception) {
			URL = URL + email;
		}

		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[emailValidation]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[emailValidation]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = emailValidation(context, email);
		return jsonObject;
	}
	
	//neolaneValidation
	public static JSONObject neolaneValidation(Context context, String email, String numero) {
		// Posts the encoded email with numero as "email=...&id_comein=...". numero is appended as
		// given, so it must already be URL-safe.
		SSUtils.log("[neolaneValidation]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_NEOLANE_VALIDATION;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = "email=";
		try {
			post = post + URLEncoder.encode(email, "utf-8");
		} catch (Exception exception) {
			post = post + email;
		}
		post = post + "&id_comein=";
		post = post + numero;

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[neolaneValidation]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[neolaneValidation]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = neolaneValidation(context, email, numero);
		return jsonObject;
	}

	//inscription
	public static JSONObject inscription(Context context, JSONObject informations) {
		// Turns every top-level key of informations into a form body, in the order names() lists
		// them, URL-encoding values but not keys. {"firstname":"Jo Ann","optin":"1"} becomes
		// "firstname=Jo+Ann&optin=1", and getString turns numbers and booleans into text. If one
		// value fails, the pairs built before it are still posted.
		SSUtils.log("[inscription]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_INSCRIPTION;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		
		String post = "";
		try {
			if (informations.names() != null) {
				for (int i = 0; i < informations.names().length(); i++) {
					if (i > 0) {
						post = post + "&";
					}
					String key = informations.names().getString(i);
					post = post + key;
					post = post + "=";
					post = post + URLEncoder.encode(informations.getString(key), "utf-8");
				}	
			}
		} catch (Exception e) {
			SSUtils.log("[inscription]", "Error : " + e.getMessage());
		}

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[inscription]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[inscription]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = inscription(context, informations);
		return jsonObject;
	}
	
	//customer
	public static JSONObject customer(Context context) {
		// GETs the current customer as a JSONObject. CustomerTask calls it off the main thread
		// after an automatic logout.
		SSUtils.log("[customer]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CUSTOMER;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

        boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[customer]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[customer]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = customer(context);
		return jsonObject;
	}

	//edenredInfo
	public static JSONObject edenred(Context context) {
		// GET of a payment-tool data object, with the same null rules and cookie retry as
		// customer.
		SSUtils.log("[edenred]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_EDENRED;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[edenred]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[edenred]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = edenred(context);
		return jsonObject;
	}

	//logoutEdenred
	public static JSONObject logoutEdenred(Context context) {
		// POSTs an empty form body; with the empty string, callHttpWithPostBody skips writing the
		// body altogether.
		SSUtils.log("[logoutEdenred]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_LOGOUT_EDENRED;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = "";

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[logoutEdenred]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[logoutEdenred]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = logoutEdenred(context);
		return jsonObject;
	}

	//current
	public static JSONObject current(Context context, JSONObject informations) {
		// Sends informations as a JSON body through the three-argument callHttpWithPostBody, so
		// its keys and nesting reach the server unchanged.
		SSUtils.log("[current]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CURRENT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = informations.toString();

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[current]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[current]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = current(context, informations);
		return jsonObject;
	}

	//password
	public static JSONObject password(Context context, JSONObject informations) {
		// Same JSON POST as current, to the password path. Error replies come back parsed, since
		// 4xx bodies are read.
		SSUtils.log("[password]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_PASSWORD;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = informations.toString();

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[password]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[password]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = password(context, informations);
		return jsonObject;
	}

	//set sms alert preference
	public static JSONObject setSmsAlert(Context context) {
		// POST with no body and no extra parameters, so only the path and the saved cookies
		// identify the request.
		SSUtils.log("[set-smsalert]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SET_SMS_ALERT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		boolean needToRecall = false;
		String response = callHttpPost(context, URL, "");
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[set-smsalert]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[set-smsalert]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = setSmsAlert(context);
		return jsonObject;
	}

	//set newsletter preference
	public static JSONObject setNewsletter(Context context) {
		// Same bodyless POST as setSmsAlert, to the newsletter preference path.
		SSUtils.log("[set-newsletter]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_SET_NEWSLETTER;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		boolean needToRecall = false;
		String response = callHttpPost(context, URL, "");
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[set-newsletter]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[set-newsletter]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = setNewsletter(context);
		return jsonObject;
	}

	//liste des adresses
	public static JSONArray address(Context context) {
		// GETs the saved addresses as a JSONArray, with the usual cookie retry.
		SSUtils.log("[address]", "Connecting...");
		JSONArray jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ADDRESS;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONArray(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[address]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[address]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = address(context);
		return jsonObject;
	}

	//création d'une adresse
	public static JSONObject addressCreate(Context context, JSONObject address) {
		// POSTs the address as JSON to the bare address path; no platform or version query is
		// added here.
		SSUtils.log("[address-create]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ADDRESS;

		String post = address.toString();

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[address-create]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[address-create]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = addressCreate(context, address);
		return jsonObject;
	}

	//modification d'une adresse
	public static JSONObject addressUpdate(Context context, String idAdresse, JSONObject adresse) {
		// Sends the address JSON through callHttpPutWithPostBody to "address/<id>" plus the usual
		// query. That helper needs an https URL and does not merge reply cookies.
		SSUtils.log("[address-update]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ADDRESS;
		URL = URL + "/";
		URL = URL + idAdresse;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = adresse.toString();

		boolean needToRecall = false;
		String response = callHttpPutWithPostBody(context, URL, post, true);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[address-update]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[address-update]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = addressUpdate(context, idAdresse, adresse);
		return jsonObject;
	}

	//suppression d'une adresse
	public static JSONObject addressDelete(Context context, String id) {
		// Sends a DELETE to "address/<id>" with no query. callHttpDelete returns the empty string
		// for an error status, so a rejected delete is logged as an empty response and gives null.
		SSUtils.log("[address-delete]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ADDRESS;
		URL = URL + "/";
		URL = URL + id;

		boolean needToRecall = false;
		String response = callHttpDelete(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[address-delete]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[address-delete]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = addressDelete(context, id);
		return jsonObject;
	}
	
	//cart
	public static JSONObject cart(Context context) {
		// GETs the current cart as a JSONObject, with the usual null rules and cookie retry.
		SSUtils.log("[cart]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CART;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[cart]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[cart]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = cart(context);

		return jsonObject;
	}

	/**
	 * GETs a fixed URL that carries extra query parameters and parses the reply. It has no cookie
	 * retry, and any exception, including a failed parse, is logged and gives null.
	 */
	public static JSONObject cartUpdateBouchon(Context context) {
		JSONObject jsonObject = null;
		try {
			String URL = "https://preprod.app-fr.example/USER/scripts/_cart_update.php";
			URL = URL + PARAMETER_PLATEFORM;
			URL = URL + getAppVersionParameter(context);
			URL = URL + "&datetime=2020-12-23%2007:59:00";
			URL = URL + "&now=0";

			String response = callHttpGet(context, URL);
			if (response != null && response.length() > 0) {
				jsonObject = new JSONObject(response);
			} else {
				SSUtils.log("[cart]", "Error : empty response");
			}
		} catch (Exception e) {
			SSUtils.log("[cart]", "Error : " + e.getMessage());
		}

		return jsonObject;
	}

	//deliveryoptions
	public static JSONObject deliveryoptions(Context context, JSONObject options, boolean check) {
		// Posts options as a form body to one of two cart paths: check true uses
		// "/checkdeliveryoptions" and false uses "/deliveryoptions", and neither adds the platform
		// or version query. Values are URL-encoded in names() order, so {"mode":"pickup"} gives
		// "mode=pickup". Null options send an empty body.
		SSUtils.log("[deliveryoptions]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CART;
		URL = URL + (check ? "/checkdeliveryoptions" : "/deliveryoptions");

		StringBuilder post = new StringBuilder();
		if (options != null) {
			try {
				if (options.names() != null) {
					for (int i = 0; i < options.names().length(); i++) {
						if (i > 0) {
							post.append("&");
						}
						String key = options.names().getString(i);
						post.append(key);
						post.append("=");
						post.append(URLEncoder.encode(options.getString(key), "utf-8"));
					}
				}
			} catch (Exception e) {
				SSUtils.log("[deliveryoptions]", "Error : " + e.getMessage());
			}
		}
		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post.toString(), false);
		if (response != null && !response.isEmpty()) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[deliveryoptions]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[deliveryoptions]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = deliveryoptions(context, options, check);
		return jsonObject;
	}

	/**
	 * Defaults check to false, so the options go to the plain delivery-options path.
	 */
	public static JSONObject deliveryoptions(Context context, JSONObject options) {
		return deliveryoptions(context, options, false);
	}
		
	public static JSONObject cartAdd(Context context, JSONObject produit) {
		// POSTs the product object as JSON to the cart product path, with the usual cookie retry.
		SSUtils.log("[cart-add]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_PRODUCT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = produit.toString();

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[cart-add]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[cart-add]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = cartAdd(context, produit);
		return jsonObject;
	}

	//consumable
	public static JSONObject consumable(Context context, JSONObject options) {
		// Posts options as a URL-encoded form to "cart/current/consumable/set", built the same way
		// as deliveryoptions; null options give an empty body.
		SSUtils.log("[consummable]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CONSUMABLE;
		URL = URL + "/set";
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = "";
		if (options != null) {
			try {
				if (options.names() != null) {
					for (int i = 0; i < options.names().length(); i++) {
						if (i > 0) {
							post = post + "&";
						}
						String key = options.names().getString(i);
						post = post + key;
						post = post + "=";
						post = post + URLEncoder.encode(options.getString(key), "utf-8");
					}
				}
			} catch (Exception e) {
				SSUtils.log("[consummable]", "Error : " + e.getMessage());
			}
		}
		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[consummable]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[consummable]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = consumable(context, options);
		return jsonObject;
	}

	public static JSONObject cartDelete(Context context, JSONObject produit) {
		// Removes a product by sending its JSON in the body of a DELETE to the bare product path.
		// callHttpDeleteWithPostBody needs an https URL and returns the empty string on an error
		// status, which gives null here.
		SSUtils.log("[cart-delete]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_PRODUCT;
		String post = produit.toString();

		boolean needToRecall = false;
		String response = callHttpDeleteWithPostBody(context, URL, post);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[cart-delete]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[cart-delete]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = cartDelete(context, produit);
		return jsonObject;
	}

	//discount
	public static JSONObject discount(Context context, String discount) {
		// Posts "discount_name=<code>" with the code appended as given, not encoded, so a code
		// with spaces or "&" must be encoded by the caller.
		SSUtils.log("[discount]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_DISCOUNT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = "discount_name=";
		post = post + discount;

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[discount]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[discount]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = discount(context, discount);
		return jsonObject;
	}

	public static JSONObject discountRemove(Context context, int idCartDiscount) {
		// Posts the numeric id as "id_cart_discount=<id>", so 42 gives "id_cart_discount=42".
		SSUtils.log("[discountRemove]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_DISCOUNT_REMOVE;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = "id_cart_discount=";
		post = post + String.valueOf(idCartDiscount);

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
				if (extractCookie(context, response))
					needToRecall = true;
				SSUtils.log("[discountRemove]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[discountRemove]", "Error : empty response");
		}
		if (needToRecall)
			jsonObject = discountRemove(context, idCartDiscount);
		return jsonObject;
	}
	
	//discountfreeproduct
	public static JSONObject discountFreeProduct(Context context, String idCartProduit, JSONObject sidedishes) {
		// Posts the cart product id, plus any side dishes, as a form body whose brackets are
		// already percent-encoded. Each key of sidedishes should map to a JSON array, and each
		// element adds one "sidedishes[key][]" field. Id 7 with {"12":["a","b"]} gives
		// "id_cart_product=7&sidedishes%5B12%5D%5B%5D=a&sidedishes%5B12%5D%5B%5D=b". Keys with no
		// array are skipped.
		SSUtils.log("[discountFreeProduct]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_FREE_PRODUCT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		String post = "id_cart_product=";
		post = post + idCartProduit;
		if (sidedishes != null) {
			try {
				Iterator<?> keys = sidedishes.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONArray values = SSJSONUtils.getJSONArray(sidedishes, key);
					if (values != null) {
						for (int i = 0; i < values.length(); i++) {
							String value = values.getString(i);
							post = post + "&sidedishes%5B";
							post = post + key;
							post = post + "%5D%5B%5D=";
							post = post + value;
						}
					}		
				}	
			} catch (Exception e) {
				SSUtils.log("[discountFreeProduct]", "Error : " + e.getMessage());
			}
		}

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[discountFreeProduct]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[discountFreeProduct]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = discountFreeProduct(context, idCartProduit, sidedishes);
		return jsonObject;
	}
	
	/**
	 * Overload with no side dishes, so the body is only "id_cart_product=<id>".
	 */
	public static JSONObject discountFreeProduct(Context context, String idCartProduit) {
		return discountFreeProduct(context, idCartProduit, null);
	}

	//orders
	public static JSONArray orders(Context context) {
		// GETs the order list as a JSONArray, with the usual null rules and cookie retry.
		SSUtils.log("[orders]", "Connecting...");
		JSONArray result = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ORDER + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		
		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				result = new JSONArray(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[orders]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[orders]", "Error : empty response");
		}
        if (needToRecall)
            result = orders(context);
		return result;
	}
	
	//order
	public static JSONObject order(Context context, String idOrder) {
		// GETs one order at "order/<id>", with the usual query and cookie retry.
		SSUtils.log("[order]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_ORDER;	
		URL = URL + "/";
		URL = URL + idOrder;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);

		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[order]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[order]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = order(context, idOrder);
		return jsonObject;
	}
		
	//reorder
	public static JSONObject reorder(Context context, String idCart, boolean validatePartial) {
		// Posts to "cart/current/reorder/<idCart>" with validate_empty always 1 and
		// validate_partial taken from the flag. true gives "validate_empty=1&validate_partial=1";
		// false ends in "=0".
		SSUtils.log("[reorder]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_REORDER;
		URL = URL + idCart;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		
		String post = "validate_empty=1";
		post = post + "&validate_partial=";
		post = post + (validatePartial ? "1" : "0");

		boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[reorder]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[reorder]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = reorder(context, idCart, validatePartial);
		return jsonObject;
	}
	
	//ajout d'une carte bancaire
	public static JSONObject cbAdd(Context context, JSONObject donnees) {
		// Turns donnees into a URL-encoded form body in names() order and posts it; null donnees
		// sends an empty body.
		SSUtils.log("[cb-add]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_CB;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);	
		String post = "";
		if (donnees != null) {
			try {
				if (donnees.names() != null) {
					for (int i = 0; i < donnees.names().length(); i++) {
						if (i > 0) {
							post = post + "&";
						}
						String key = donnees.names().getString(i);
						post = post + key;
						post = post + "=";
						post = post + URLEncoder.encode(donnees.getString(key), "utf-8");
					}
				}
			} catch (Exception e) {
				SSUtils.log("[cb-add]", "Error : " + e.getMessage());
			}
		}
        boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);								
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[cb-add]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[cb-add]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = cbAdd(context, donnees);
		return jsonObject;
	}
	
	//paiement
	public static JSONObject paiement(Context context, JSONObject donnees) {
		// Posts donnees as a form body that always starts with an empty email field. Since post is
		// never empty, every pair gets a leading "&": {"amount":"10"} gives "email=&amount=10".
		SSUtils.log("[paiement]", "Connecting...");
		JSONObject jsonObject = null;
		
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_PAIEMENT;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		
		String post = "email="; 

		if (donnees != null) {
			try {
				if (donnees.names() != null) {
					for (int i = 0; i < donnees.names().length(); i++) {
						if (post.length()>0) {
							post = post + "&";
						}
						String key = donnees.names().getString(i);
						post = post + key;
						post = post + "=";
						post = post + URLEncoder.encode(donnees.getString(key), "utf-8");
					}
				}		
			} catch (Exception e) {
				SSUtils.log("[paiement]", "Error : " + e.getMessage());
			}
		}
        boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[paiement]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[paiement]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = paiement(context, donnees);
		return jsonObject;
	}
	
	//remove carte
	public static JSONObject carteRemove(Context context, String idCarte) {
		// Posts "id_card=<id>" with the id appended as given, with the usual cookie retry.
		SSUtils.log("[carte-remove]", "Connecting...");
		JSONObject jsonObject = null;
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_REMOVE_CARD;
		URL = URL + PARAMETER_PLATEFORM;
		URL = URL + getAppVersionParameter(context);
		String post = "id_card=";
		post = post + idCarte;

        boolean needToRecall = false;
		String response = callHttpWithPostBody(context, URL, post, false);
		if (response != null && response.length() > 0) {
			try {
				jsonObject = new JSONObject(response);
			} catch (Exception e) {
                if (extractCookie(context, response))
                    needToRecall = true;
				SSUtils.log("[carte-remove]", "Error : " + e.getMessage());
			}
		} else {
			SSUtils.log("[carte-remove]", "Error : empty response");
		}
        if (needToRecall)
            jsonObject = carteRemove(context, idCarte);
		return jsonObject;		
	}

	//place
	public static JSONObject place(Context context, String idPlace, String place) {   //On recherche le lieu sur la base de données locale
		// Looks the place up in the local SSShopDAO store first and returns that copy without any
		// network call when one is found.
		JSONObject jsonObject = SSShopDAO.place(context, idPlace, null);
		if (jsonObject != null) {
			return jsonObject;
		}

		//Sinon on se connecte au webservice
		SSUtils.log("[place]", "Connecting...");
		JSONObject place_ = null;
		// On a miss, GETs "place/<idPlace>/estimations/<encoded place>" with no platform or
		// version query. A place of "10 rue X" is encoded as "10+rue+X".
		String URL = getURLWebServices(context);
		URL = URL + SERVICE_PLACE;
		URL = URL + idPlace;
		URL = URL + "/estimations";
		URL = URL + "/";
		try {
			URL = URL + URLEncoder.encode(place, "utf-8");
		} catch (Exception exception) {
			URL = URL + place;
		}
		
		boolean needToRecall = false;
		String response = callHttpGet(context, URL);
		if (response != null && response.length() > 0) {
			try {
				// A parsed reply is saved through SSShopDAO.savePlace before being returned. An
				// empty reply gives null without a log entry.
				place_ = new JSONObject(response);	

				//on enregistre le lieu dans la base de données locale
				SSShopDAO.savePlace(context, place_);
			} catch (Exception e) {
                if (extractCookie(context, response))
                        needToRecall = true;
				SSUtils.log("[place]", "Error : " + e.getMessage());
			}
		}
        // The retry goes through the local lookup again before it calls the server.
        if (needToRecall)
            place_ = place(context, idPlace, place);
		return place_;
	}

	/**
	 * Callback pair that reports either an error message or a successful response object.
	 */
	@Deprecated
	public interface WebServiceListener {
		void onError(String error);

		void onSuccess(Object response);
	}

}

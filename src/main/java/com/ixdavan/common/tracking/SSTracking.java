/*
 * Sends user actions, customer state and cart state to three analytics services: Firebase
 * Analytics gets events and user properties, Batch gets user attributes and custom events, and
 * Adjust gets events keyed by tokens read from string resources. Each track method other than
 * trackAdjust first calls loadBaseProperties, so the environment, language, country and app
 * version properties are refreshed before the event is logged. refreshCustomerDatas and
 * refreshCartDatas collect Batch attributes on one editor and save it once, at the end of the
 * method. Product and shop details are looked up locally through SSCarteDAO and SSShopDAO. The
 * only state kept between calls is the static web user id used for Adjust.
 */
package com.ixdavan.common.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.batch.android.Batch;
import com.batch.android.BatchEventData;
import com.batch.android.BatchUserDataEditor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdavan.common.R;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSTracking {
	
	/**
	 * Last non-empty web user id passed to trackAdjust. Later calls that pass null or "" reuse it,
	 * and it stays "" until a first id is given.
	 */
	private static String userIdWeb 						= "";
	
	/**
	 * Maps a fixed set of seven event names to Adjust tokens stored as string resources. The match
	 * is exact and case-sensitive, and any other name yields "", so trackAdjust sends nothing for
	 * it.
	 */
	private static String getAdjustEventToken(Context context,String eventName) {
		String token = "";
		//Adjust (Registration / Conection / Login /)
		if (eventName.contentEquals("Add-To-Cart")) {
			token = context.getString(R.string.adjust_add_to_cart);
		} else if (eventName.contentEquals("Connection")) {
			token = context.getString(R.string.adjust_connection);
		} else if (eventName.contentEquals("First-Order")) {
			token = context.getString(R.string.adjust_first_order);
		} else if (eventName.contentEquals("Login")) {
			token = context.getString(R.string.adjust_login);
		} else if (eventName.contentEquals("Order-Details")) {
			token = context.getString(R.string.adjust_order_details);
		} else if (eventName.contentEquals("Purchase")) {
			token = context.getString(R.string.adjust_purchase);
		} else if (eventName.contentEquals("Registration")) {
			token = context.getString(R.string.adjust_registration);
		}
		return token;
	}
	
	/**
	 * Track un évenement vers adjust
	 * @param context
	 * @param eventName
	 * @param bundle
	 * @param idUserWeb
	 * @param revenue
	 */
	public static void trackAdjust(Context context,String eventName,Bundle bundle,String idUserWeb,Double revenue) {
		// An unknown event name gives an empty token, and then no AdjustEvent is built or sent at
		// all.
		String token = getAdjustEventToken(context,eventName);
		if (token != null && token.length() > 0) {
			AdjustEvent adjustEvent = new AdjustEvent(token);
			if (revenue != null) {
				// Revenue is attached only when given, and always in the app currency.
				adjustEvent.setRevenue(revenue, SSUtils.getSSAppCurrency(context));
			}
			// Stores the id so that later calls through the shorter overloads, which pass null,
			// still carry the same user_id_web.
			if (idUserWeb != null && idUserWeb.length() > 0) {
				userIdWeb = idUserWeb;
			}
			adjustEvent.addPartnerParameter("user_id_web", userIdWeb);
			adjustEvent.addCallbackParameter("user_id_web", userIdWeb);
			
			// Every value in the bundle is cast to String, so callers must put only strings in it.
			// Each key is sent both as a partner parameter and as a callback parameter, next to
			// user_id_web.
			for (String key: bundle.keySet()) {
				String value = (String) bundle.get(key);
				adjustEvent.addPartnerParameter(key, value);
				adjustEvent.addCallbackParameter(key, value);
			}
			
			Adjust.trackEvent(adjustEvent);
		}
	}
	
	/**
	 * Both short overloads send no revenue. The three-argument one also passes no id, so the
	 * remembered userIdWeb is used.
	 */
	public static void trackAdjust(Context context,String eventName,Bundle bundle,String idUserWeb) {
		trackAdjust(context,eventName,bundle,idUserWeb,null);
	}
	
	public static void trackAdjust(Context context,String eventName,Bundle bundle) {
		trackAdjust(context,eventName,bundle,null,null);
	}
	
	
	/**
	 * Il faut appeler cette méthode de préférence au début de chaque nouvelle vue 
	 * @param context
	 */
	public static void loadBaseProperties(Context context) {
		//Environnement de travail (preprod ou prod)
		String env_work = "preprod";
		// The environment is derived from the base URL. Any URL containing "preprod" is reported
		// as preprod, and every other URL is reported as prod.
		String urlText = SSUtils.getSSAppBaseUrl(context);
		if (!urlText.contains("preprod")) {
			env_work ="prod";
		}
		FirebaseAnalytics.getInstance(context).setUserProperty("env_work",env_work);
		
		//Langue sélectionnée par l'utilisateur
		Locale locale 		= new Locale(SSLocaleManager.getLanguage(context));
		// getDisplayLanguage names the language in the device's default locale. Only the first
		// letter is upper-cased, so "français" becomes "Français". The length check avoids
		// substring on an empty name.
		String displayLang 	= locale.getDisplayLanguage();
		if (displayLang.length() > 0) {
			displayLang = displayLang.substring(0,1).toUpperCase() + displayLang.substring(1);
		}
		FirebaseAnalytics.getInstance(context).setUserProperty("env_language",displayLang);
		
		//Country sélectionné par l'utilisateur
		FirebaseAnalytics.getInstance(context).setUserProperty("user_country",SSLocaleManager.getCountry(context).toUpperCase());
		
		//Version de l'application
		try {
		    // Produces a value such as "v2.4 (build 57)". A failure here is logged and only skips
		    // this one property.
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    String version = pInfo.versionName;
		    int build = pInfo.versionCode;
		    FirebaseAnalytics.getInstance(context).setUserProperty("app_version","v" + version + " (build " + build + ")");
		} catch (Exception e) {
			SSUtils.log("SSTracking","Error loadBaseProperties : " + e.getMessage());
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("iso_lang", SSUtils.getSSAppLanguage(context));
		bundle.putString("iso_country", SSUtils.getSSAppCountry(context));
		
		// The Batch language is saved lower-case and the region upper-case, for example "fr" and
		// "FR".
		BatchUserDataEditor editor = Batch.User.editor();
		editor.setLanguage(SSUtils.getSSAppLanguage(context).toLowerCase());
		editor.setRegion(SSUtils.getSSAppCountry(context).toUpperCase());
		editor.save();
	}
	
	/**
	 * On appelle cette méthode si l'utilisateur se connecte, se reconnecte (refresh)
	 * @param context
	 * @param customerObject
	 */
	public static void refreshCustomerDatas(Context context,JSONObject customerObject) {
		// The editor is opened before any branch is taken, so that each of the three paths below
		// ends at the single save at the bottom.
		BatchUserDataEditor editor = Batch.User.editor();
		editor.setLanguage(SSUtils.getSSAppLanguage(context).toLowerCase());
		editor.setRegion(SSUtils.getSSAppCountry(context).toUpperCase());
		
		if (customerObject != null) {
			String idCustomer 				= SSJSONUtils.getStringValue(customerObject,"id_customer");
			
			// An object without an id_customer is handled like a missing object: the user is
			// marked as a prospect and the Batch identifier is cleared.
			if (idCustomer.length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putString("iso_lang", SSUtils.getSSAppLanguage(context));
				bundle.putString("iso_country", SSUtils.getSSAppCountry(context));
				
				FirebaseAnalytics.getInstance(context).setUserProperty("user_id_customer_sushish",idCustomer);
				bundle.putString("id_client",idCustomer);
					
				//Prénom
				bundle.putString("prenom",SSJSONUtils.getStringValue(customerObject,"firstname"));
				editor.setAttribute("customer_firstname",SSJSONUtils.getStringValue(customerObject,"firstname"));
				// The first name is also kept in shared preferences under "prenom", while the
				// Batch last name is set only when it is non-empty.
				SSUtils.setSharedPreferenceValue(context,"prenom",SSJSONUtils.getStringValue(customerObject,"firstname"));
					
				//Nom
				String lastName = SSJSONUtils.getStringValue(customerObject,"lastname");
				if (lastName.length() > 0) {
					editor.setAttribute("customer_lastname",lastName);
				}
				
				//Neolane
				JSONObject neolaneParams = SSJSONUtils.getJSONObject(customerObject,"NeolaneParams");
				if (neolaneParams != null) {
					String account = SSJSONUtils.getStringValue(neolaneParams,"account");
					if (account.length() > 0) {
						FirebaseAnalytics.getInstance(context).setUserProperty("user_id_customer_neolane",account);
						bundle.putString("account",account);
					}
					bundle.putString("id_customer_neolane",SSJSONUtils.getStringValue(neolaneParams,"id_customer_neolane"));
					// The Batch user identifier comes from the Neolane params. It is set only when
					// that object is present, so an existing identifier is left unchanged
					// otherwise.
					editor.setIdentifier(SSJSONUtils.getStringValue(neolaneParams,"id_customer_neolane"));
				}
				
				//Sexe
				String idGender = SSJSONUtils.getStringValue(customerObject,"id_gender");
				if (idGender.length() > 0) {
					// An id_gender of "1" maps to "Homme". Every other non-empty value maps to
					// "Femme".
					FirebaseAnalytics.getInstance(context).setUserProperty("user_gender",idGender.contentEquals("1") ? "Homme" : "Femme");
				}
				
				//Anniversaire
				String birthDay = SSJSONUtils.getStringValue(customerObject,"birthday");
				if (birthDay.length() > 0) {
					// The birthday is read as yyyyMMdd. It is written with slashes for Batch and
					// without slashes for Firebase.
					Date birth = SSFormatters.date(context,birthDay,SSFormattersTemplate.yyyyMMdd);
					editor.setAttribute("customer_birthdate",SSFormatters.string(context,birth,SSFormattersTemplate.ddMMyyyySlashes));
					FirebaseAnalytics.getInstance(context).setUserProperty("user_birthdate",SSFormatters.string(context,birth,SSFormattersTemplate.ddMMyyyy));
				}
				
				//Commandes (pour définir si c'est un prospect, nouveau client, client)
				int totalOrders = 0;
				
				//Commandes Passées
				JSONArray orders = SSJSONUtils.getJSONArray(customerObject,"orders");
				if (orders != null) {
					totalOrders += orders.length();
					
					if (orders.length() > 0) {
						try {
							// Index 0 is treated as the most recent past order. A JSON error in
							// this block is logged and skips only the last-order attributes.
							JSONObject lastOrder = orders.getJSONObject(0);
							
							boolean vae 			= SSJSONUtils.getBooleanValue(lastOrder,"vae");
							String lastOrderDate	= SSJSONUtils.getStringValue(lastOrder,"date_add");
							
							//Dernière commande (boutique)
							bundle.putString("boutique",SSJSONUtils.getStringValue(lastOrder,"id_store"));
							
							//Dernière commande (mode CC ou Livraison)
							bundle.putString("mode",vae ? "vae" : "vad");
							
							//Dernière commande (date commande)
							bundle.putString("date_commande",lastOrderDate);
							
							/******* Onglet Commande ***********/
							//Date dernière commande
							Date lastorder = SSFormatters.date(context,lastOrderDate,SSFormattersTemplate.yyyyMMddHHmmss,true);
							// last_order_date is set only when the date parses. The shop name is
							// set only when the store id resolves to a local shop.
							if (lastorder != null) {
								editor.setAttribute("last_order_date",SSFormatters.string(context,lastorder,SSFormattersTemplate.ddMMyyyySlashes));
							}
							
							//Nom boutique
							SSShop shop = SSShopDAO.shop(context,SSJSONUtils.getIntValue(lastOrder,"id_store"));
							if (shop != null) {
								editor.setAttribute("last_order_shop", shop.getNom());
							}
							
							editor.setAttribute("last_order_delivery_method", vae ? "Click&Collect" : "Livraison");
							editor.setAttribute("last_order_payment_method", "N/A");
						} catch (Exception e) {
							SSUtils.log("SSTracking","Error refreshCustomerDatas : " + e.getMessage());
						}
					}
				}
				
				//Commandes en cours
				JSONArray orderingArray = SSJSONUtils.getJSONArray(customerObject,"ordering");
				// This block runs after the past-orders block. When an order is in progress, its
				// store, mode and date overwrite the last-order attributes set from the past
				// orders.
				if (orderingArray != null) {
					totalOrders += orderingArray.length();
					
					if (orderingArray.length() > 0) {
						try {
							JSONObject lastOrder = orderingArray.getJSONObject(0);
							
							boolean vae 			= SSJSONUtils.getBooleanValue(lastOrder,"vae");
							
							String lastOrderDate	= SSJSONUtils.getStringValue(lastOrder,"date_add");
							
							//Dernière commande (boutique)
							bundle.putString("boutique",SSJSONUtils.getStringValue(lastOrder,"id_store"));
							
							//Dernière commande (mode CC ou Livraison)
							bundle.putString("mode",vae ? "vae" : "vad");
							
							//Dernière commande (date commande)
							bundle.putString("date_commande",SSJSONUtils.getStringValue(lastOrder,"date_add"));
							
							/******* Onglet Commande ***********/
							
							//Date dernière commande
							Date lastorder = SSFormatters.date(context,lastOrderDate,SSFormattersTemplate.yyyyMMddHHmmss,true);
							if (lastorder != null) {
								editor.setAttribute("last_order_date",SSFormatters.string(context,lastorder,SSFormattersTemplate.ddMMyyyySlashes));
							}
							
							//Nom boutique
							SSShop shop = SSShopDAO.shop(context,SSJSONUtils.getIntValue(lastOrder,"id_store"));
							if (shop != null) {
								editor.setAttribute("last_order_shop", shop.getNom());
							}
							
							editor.setAttribute("last_order_delivery_method", vae ? "Click&Collect" : "Livraison");
							editor.setAttribute("last_order_payment_method", "N/A");
						} catch (Exception e) {
							SSUtils.log("SSTracking","Error refreshCustomerDatas : " + e.getMessage());
						}
					}
				}
				
				//Attribut Nombre de commandes
				editor.setAttribute("customer_nb_orders",totalOrders);
				
				// The status comes from the number of past orders plus orders in progress. For
				// example, 2 past orders and 1 order in progress give 3, which is reported as
				// "client". A total of 0 gives prospect, and a total of 1 gives nouveau client.
				if (totalOrders == 0) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_status","prospect");
					editor.setAttribute("customer_status","Prospect");
				} else if (totalOrders == 1) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_status","nouveau client");
					editor.setAttribute("customer_status","Nouveau client");
				} else {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_status","client");
					editor.setAttribute("customer_status","Client");
				}
				
				//Optin (sms, mails, sms+mail)
				boolean sms 			= SSJSONUtils.getIntValue(customerObject,"sms") == 1;
				int mailNews 			= SSJSONUtils.getIntValue(customerObject,"mail_alert");
				boolean mails			= mailNews == 1;
				
				if (sms && mails) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_optin","SMS + mail");
				} else if (sms && !mails) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_optin","SMS");
				} else if (!sms && mails) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_optin","mail");
				} else {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_optin","");
				}
				
				// The status types are initialized before the customer's status is derived from
				// customerObject.
				SSComeInStatus.initialize(context);
				
				//User category
				SSComeInStatus customerCategory = SSComeInStatus.getSSComeInStatus(customerObject);
				FirebaseAnalytics.getInstance(context).setUserProperty("user_category",customerCategory.toString().toLowerCase());
				
				/******* Onglet Commande ***********/
				bundle.putString("fidelite",customerCategory.toString().toLowerCase());
				
				String customerCategoryFrenche = "";
				if (customerCategory.toString().length() > 0) {
					// The category text is reduced to a leading capital letter, so a value
					// printing as "SILVER" is saved as "Silver".
					customerCategoryFrenche = customerCategory.toString().substring(0,1).toUpperCase() + customerCategory.toString().substring(1).toLowerCase();
				} else {
					customerCategoryFrenche = customerCategory.toString().toLowerCase();
				}
				editor.setAttribute("customer_category",customerCategoryFrenche);
				
				String segmentation = SSJSONUtils.getStringValue(customerObject,"segmentation");
				// The segmentation is stored in shared preferences and defaults to "0" when it is
				// absent.
				if (segmentation.length() == 0) {
					segmentation = "0";
				}
				SSUtils.setSharedPreferenceValue(context,"segmentation",segmentation);
				
				//Cagnotte
				String customer_loyalty_cagnotte = SSJSONUtils.getStringValue(customerObject,"customer_loyalty_cagnotte");
				bundle.putString("cagnotte",customer_loyalty_cagnotte);
				
				/******* Onglet Commande ***********/
				editor.setAttribute("customer_sushifund",customer_loyalty_cagnotte);
				
				bundle.putString("nbr_commande",String.valueOf(totalOrders));
				
				//Remplissage de la section Cartes Bancaires
				JSONArray pmArray = SSJSONUtils.getJSONArray(customerObject,"card");
				// user_payment is "oui" when the customer has at least one saved card, and "non"
				// otherwise, including when the card array is missing.
				if (pmArray != null && pmArray.length() > 0) {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_payment","oui");
				} else {
					FirebaseAnalytics.getInstance(context).setUserProperty("user_payment","non");
				}
			} else {
				//Statut Prospect Direct si pas connecté
				FirebaseAnalytics.getInstance(context).setUserProperty("user_status","prospect");
				editor.setAttribute("customer_status","Prospect");
				// Clears the Batch identifier so that a logged-out user is not kept under the
				// previous customer's id.
				editor.setIdentifier(null);
			}
		} else {
			//Statut Prospect Direct si pas connecté
			FirebaseAnalytics.getInstance(context).setUserProperty("user_status","prospect");
			editor.setAttribute("customer_status","Prospect");
			editor.setIdentifier(null);
		}
		
		// Nothing is written to Batch until this save, on all three paths.
		editor.save();
	}
	
	/**
	 * On appelle cette méthode au chargement du panier
	 * @param context
	 * @param cartObject
	 */
	public static void refreshCartDatas(Context context,JSONObject cartObject) {
		// A null cart returns before any Batch editor is opened.
		if (cartObject == null) {
			return;
		}
		
		BatchUserDataEditor editor = Batch.User.editor();
		
		//Store Name (Id)
		String idStore = SSJSONUtils.getStringValue(cartObject,"id_store");
		if (idStore.length() > 0) {
			FirebaseAnalytics.getInstance(context).setUserProperty("store_name",idStore);
			
			int idStoreInt = 0;
			
			try {
				// A store id that is not numeric leaves the lookup id at 0. store_name still gets
				// the raw string.
				idStoreInt = Integer.parseInt(idStore);
			} catch (Exception exception) {}
			
			SSShop shop = SSShopDAO.shop(context,idStoreInt);
			if (shop != null) {
				//Store Postcode
				FirebaseAnalytics.getInstance(context).setUserProperty("store_postalcode",shop.getPostcode());
				
				//Nom boutique
				editor.setAttribute("current_order_shop", shop.getNom());
			}
		}
		
		boolean vae		= SSJSONUtils.getBooleanValue(cartObject,"vae");
		int now			= SSJSONUtils.getIntValue(cartObject,"now");
		String orderDate		= SSJSONUtils.getStringValue(cartObject,"order_date");
		String orderTime		= SSJSONUtils.getStringValue(cartObject,"order_time");
		
		// The delai property is updated only when the cart has both an order date and an order
		// time. Otherwise the previous value is kept.
		if (orderDate.length() > 0 && orderTime.length() > 0) {
			//Délai préparation commande en minutes
			if (now == 1) {
				//Commande pour maintenant
				if (vae) {
					//Vae
					int delayMin 		= SSJSONUtils.getIntValue(cartObject,"delay_min_vae");
					int delayMax 		= SSJSONUtils.getIntValue(cartObject,"delay_max_vae");
					// A range is reported only when both bounds are positive. For example, delays
					// of 15 and 30 give "15-30min". Collect orders (vae) and delivery orders read
					// different delay fields.
					if (delayMin > 0 && delayMax > 0) {
						FirebaseAnalytics.getInstance(context).setUserProperty("delai",String.valueOf(delayMin) + "-" + String.valueOf(delayMax) + "min");
					}
				} else {
					//Vad
					int delayMin 		= SSJSONUtils.getIntValue(cartObject,"delay_min_vad");
					int delayMax 		= SSJSONUtils.getIntValue(cartObject,"delay_max_vad");
					if (delayMin > 0 && delayMax > 0) {
						FirebaseAnalytics.getInstance(context).setUserProperty("delai",String.valueOf(delayMin) + "-" + String.valueOf(delayMax) + "min");
					}
				}
			} else {
				//Commande programmée
				String dateTime = orderDate + " " + orderTime;
				// For a scheduled order, delai is the number of whole minutes from now until the
				// slot. A slot 90.5 minutes ahead gives "90min". Integer division truncates toward
				// zero, and a slot in the past gives a negative number.
				Date commande = SSFormatters.date(context,dateTime,SSFormattersTemplate.yyyyMMddHHmmss);
				long milliseconds = commande.getTime() - System.currentTimeMillis();
				long seconds = milliseconds / 1000;
				long minutes = seconds / 60;
				
				FirebaseAnalytics.getInstance(context).setUserProperty("delai",String.valueOf(minutes) + "min");
			}
		}
		
		//Origine utilisateur
		String postcode		= SSJSONUtils.getStringValue(cartObject,"customer_postcode");
		// The customer's postcode is set only when present, so an empty value never overwrites an
		// earlier one.
		if (postcode.length() > 0) {
			FirebaseAnalytics.getInstance(context).setUserProperty("user_postalcode",postcode);
		}
		
		editor.save();
	}
	
	/**
	 * Déclenche une vue
	 * @param context
	 * @param category_1
	 * @param category_2
	 * @param name
	 * @param filter
	 * @param sendPresetAdresse
	 */
	public static void trackScreen(Context context,String category_1,String category_2,String name,String filter,boolean sendPresetAdresse) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		// preset_address is "oui" or "non" only when the caller asks for it, and "" otherwise.
		String presetAdresse 	= "";
		if (sendPresetAdresse) {
			presetAdresse = SSGeolocation.shared().isPresetAdresse() ? "oui" : "non";
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("screen_cat1",category_1);
		bundle.putString("screen_cat2",category_2);
		// The name is prefixed with the first category. For example, "Carte" and "Sushis" give
		// "Carte/Sushis". Batch receives the same label at the end of the method.
		bundle.putString("screen_name",category_1 + "/" + name);
		bundle.putString("filter",filter);
		bundle.putString("preset_address",presetAdresse);
		
		FirebaseAnalytics.getInstance(context).logEvent("screen",bundle);
		
		// The screen view is also sent to Batch as a viewed_page event.
		Batch.User.trackEvent("viewed_page",category_1 + "/" + name);
	}
	
	/**
	 * The shorter overloads fill the second category and the filter with "", and send no preset
	 * address.
	 */
	public static void trackScreen(Context context,String category_1,String name,boolean sendPresetAdresse) {
		trackScreen(context,category_1,"",name,"",sendPresetAdresse);
	}
	
	public static void trackScreen(Context context,String category_1,String category_2,String name) {
		trackScreen(context,category_1,category_2,name,"",false);
	}
	
	public static void trackScreen(Context context,String category_1,String name) {
		trackScreen(context,category_1,"",name,"",false);
	}
	
	/**
	 * Déclenche un clic ou une Interaction utilisateur
	 * @param context
	 * @param event
	 * @param category
	 * @param action
	 * @param label
	 * @param screenName
	 */
	public static void trackEvent(Context context,String event, String category, String action, String label, String screenName) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		// A null or empty event name falls back to "interaction". The five-argument overload
		// always takes this path because it passes "".
		if (event == null || event.length() == 0) {
			event = "interaction";
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("event_category",category);
		bundle.putString("event_action",action);
		bundle.putString("event_label",label);
		bundle.putString("event_screen",screenName);
		
		FirebaseAnalytics.getInstance(context).logEvent(event,bundle);
	}
	
	public static void trackEvent(Context context, String category, String action, String label,String screenName) {
		trackEvent(context,"",category,action,label,screenName);
	}
	
	/**
	 * Logs a select_content event for one product chosen at the given position in a category list.
	 * Both produit and categorie are dereferenced, so neither may be null. The single item goes
	 * under "items" as a one-element list.
	 */
	public static void trackSelectContent(Context context,SSProduit produit,SSCategorie categorie,int index) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		Bundle bundle = new Bundle();
		bundle.putString("item_list_name",categorie.getNom());
		
		Bundle item = new Bundle();
		item.putString("item_id",produit.getReference());
		item.putString("item_name",produit.getNom());
		item.putString("item_category",categorie.getNom());
		item.putDouble("price",produit.prix());
		item.putString("currency",SSUtils.getSSAppCurrency(context));
		item.putInt("index",index);
		
		// A single product is put under "items" as a list of one Bundle, as trackViewItems does.
		ArrayList<Bundle> listItems = new ArrayList<Bundle>();
		listItems.add(item);
		bundle.putParcelableArrayList("items",listItems);
		
		FirebaseAnalytics.getInstance(context).logEvent("select_content",bundle);
	}
	
	/**
	 * Déclenche la consultation fiche produit
	 * @param context
	 * @param produit
	 */
	public static void trackViewItem(Context context,SSProduit produit,SSCategorie categorie) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		// The category name is chosen in order: the given category, then the product's default
		// category when it is non-empty, then "DIRECT".
		String categorie_name	= "DIRECT";
		if (categorie != null) {
			categorie_name = categorie.getNom();
		} else if (produit != null && produit.getNomCategorieDefault() != null && produit.getNomCategorieDefault().length() > 0) {
			categorie_name = produit.getNomCategorieDefault();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("item_list_name",categorie_name);
		
		Bundle item = new Bundle();
		// produit is read without a null check here, so callers must pass a product.
		item.putString("item_id",produit.getReference());
		item.putString("item_name",produit.getNom());
		item.putString("item_category",categorie_name);
		item.putDouble("price",produit.prix());
		item.putString("currency",SSUtils.getSSAppCurrency(context));
		
		ArrayList<Bundle> listItems = new ArrayList<Bundle>();
		listItems.add(item);
		bundle.putParcelableArrayList("items",listItems);
		
		FirebaseAnalytics.getInstance(context).logEvent("view_item",bundle);
	}
	
	/**
	 * Déclenche une liste de produits vue
	 * @param context
	 * @param items
	 * @param categorie
	 * @param index
	 */
	public static void trackViewItems(Context context,List<SSProduit> items,SSCategorie categorie,int index) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		ArrayList<Bundle> listItems = new ArrayList<Bundle>();
		// At most the first four products are sent. An empty list still logs view_item_list with
		// no items.
		for (int i = 0; i < Math.min(4, items.size()); i++) {
			SSProduit produit = items.get(i);
			Bundle item = new Bundle();
			item.putString("item_id",produit.getReference());
			item.putString("item_name",produit.getNom());
			item.putString("item_category",categorie.getNom());
			item.putDouble("price",produit.prix());
			item.putString("currency",SSUtils.getSSAppCurrency(context));
			// Positions are offset by the caller's index. For example, an index of 8 gives
			// positions 8 to 11.
			item.putInt("index",i + index);
			
			listItems.add(item);
		}
		
		
		Bundle bundle = new Bundle();
		bundle.putString("item_list_name",categorie.getNom());
		bundle.putParcelableArrayList("items", listItems);
		
		
		FirebaseAnalytics.getInstance(context).logEvent("view_item_list",bundle);
	}
	
	/**
	 * Déclenche une modification de quantité d'un produit
	 * @param context
	 * @param produit
	 * @param quantity
	 */
	public static void trackQuantityItem(Context context,SSProduit produit,SSCategorie categorie,int quantity) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		// This uses the same category fallback as trackViewItem: the given category, then the
		// product default, then "DIRECT".
		String categorie_name	= "DIRECT";
		if (categorie != null) {
			categorie_name = categorie.getNom();
		} else if (produit != null && produit.getNomCategorieDefault() != null && produit.getNomCategorieDefault().length() > 0) {
			categorie_name = produit.getNomCategorieDefault();
		}
		
		Bundle bundle = new Bundle();
		
		Bundle item = new Bundle();
		item.putString("item_id",produit.getReference());
		item.putString("item_name",produit.getNom());
		item.putString("item_category",categorie_name);
		item.putDouble("price",produit.prix());
		item.putString("currency",SSUtils.getSSAppCurrency(context));
		// Only the size of the change is sent, so -2 is reported as a quantity of 2. The sign is
		// kept separately in the event name.
		item.putInt("quantity",Math.abs(quantity));
		
		ArrayList<Bundle> listItems = new ArrayList<Bundle>();
		listItems.add(item);
		bundle.putParcelableArrayList("items",listItems);
		
		// A positive change is logged as add_to_cart. Zero and negative changes are logged as
		// remove_from_cart.
		String event = quantity > 0 ? "add_to_cart" : "remove_from_cart";
		FirebaseAnalytics.getInstance(context).logEvent(event,bundle);
		if (quantity > 0) {
			// Batch gets an add_to_cart event only for additions, and it carries the signed
			// quantity together with the chosen category name.
			BatchEventData data = new BatchEventData();
			data.put("quantity", quantity);
			data.put("name", produit.getNom());
			data.put("type", categorie_name);
			Batch.User.trackEvent("add_to_cart",null,data);
		}
	}
	
	/**
	 * Déclenche une étape de checkout
	 * @param context
	 * @param cart
	 * @param step
	 */
	public static void trackCheckout(Context context, JSONObject cart,int step,String paiement) {
		// Collects the cart's product ids and their quantities, loads the matching products in one
		// lookup, and builds one item bundle per product found. Any exception is caught and
		// logged.
		try {
				//Charger les propriétés de bases
				loadBaseProperties(context);
				
				ArrayList<Bundle> items 		= new ArrayList<Bundle>();
				JSONArray idsProduct 			= new JSONArray();
				JSONObject quantites 			= new JSONObject();
				
				JSONArray products = SSJSONUtils.getJSONArray(cart,"products");
				if (products != null) {
					for (int i = 0; i < products.length(); i++) {
						JSONObject prod = products.getJSONObject(i);
						String idProduct = SSJSONUtils.getStringValue(prod,"id_product");
						if (idProduct.length() > 0) {
							// Lines without an id_product are skipped, so they never reach the
							// lookup or the quantity map.
							idsProduct.put(idProduct);
							int quantity = SSJSONUtils.getIntValue(prod,"quantity");
							SSJSONUtils.setValue(quantites,idProduct,quantity);
						}
					}
				}
				
				if (idsProduct.length() > 0) {
					// Items are built from what the lookup returns. An id with no local product
					// produces no item, and items come out in the map's iteration order rather
					// than the cart's order.
					HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context,idsProduct);
					Iterator<String> it = produits.keySet().iterator();
					while (it.hasNext()) {
						String idProduit = it.next();
						SSProduit produit = produits.get(idProduit);
						
						// The quantity is looked up by the same string id used as the map key.
						int quantity = SSJSONUtils.getIntValue(quantites,idProduit);
						
						Bundle item = new Bundle();
						item.putString("item_id",produit.getReference());
						item.putString("item_name",produit.getNom());
						item.putString("item_category",produit.getNomCategorieDefault());
						item.putDouble("price",produit.prix());
						item.putString("currency",SSUtils.getSSAppCurrency(context));
						item.putInt("quantity",quantity);
						
						items.add(item);
					}
				}
			} catch (Exception e) {
				SSUtils.log("SSTracking","Error trackCheckout : " + e.getMessage());
			}
		}
	
	/**
	 * Déclenche une étape de purchase (ex suivi de commande)
	 * @param context
	 * @param order
	 */
	public static void trackPurchase(Context context, JSONObject order,String coupon,double cagnotte,String marque) {
			// Builds a Firebase purchase event and a Batch purchase event from the order. All of
			// it runs in one try block, so an exception before a logEvent call is only logged, and
			// the events after that point are not sent.
			try {
				//Charger les propriétés de bases
				loadBaseProperties(context);
				
				ArrayList<Bundle> items 		= new ArrayList<Bundle>();
				JSONArray idsProduct 			= new JSONArray();
				JSONObject quantites 			= new JSONObject();
				
				JSONArray details 				= SSJSONUtils.getJSONArray(order,"detail");
				if (details != null) {
					for (int i = 0; i < details.length(); i++) {
						JSONObject detail = details.getJSONObject(i);
						String idProduct 	= SSJSONUtils.getStringValue(detail,"id_product");
						if (idProduct.length() > 0) {
							idsProduct.put(idProduct);
							int quantity = SSJSONUtils.getIntValue(detail,"quantity");
							SSJSONUtils.setValue(quantites,idProduct,quantity);
						}
					}
				}
				
				if (idsProduct.length() > 0) {
					HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context,idsProduct);
					Iterator<String> it = produits.keySet().iterator();
					while (it.hasNext()) {
						String idProduit = it.next();
						SSProduit produit = produits.get(idProduit);
						
						int quantity = SSJSONUtils.getIntValue(quantites,idProduit);
						
						Bundle item = new Bundle();
						item.putString("item_id",produit.getReference());
						item.putString("item_name",produit.getNom());
						item.putString("item_category",produit.getNomCategorieDefault());
						item.putDouble("price",produit.prix());
						item.putString("currency",SSUtils.getSSAppCurrency(context));
						item.putInt("quantity",quantity);
						
						items.add(item);
					}
				}
				
				//On si le client à utilisé une cagnotte, on ajoute la valeur de la cagnotte comme si c'était un produit
				if (cagnotte > 0) {
					// A used loyalty balance is added as an extra line with a negative price. For
					// example, a balance of 5.0 becomes item CAGNOTTE with price -5.0 and quantity
					// 1.
					Bundle item = new Bundle();
					item.putString("item_id","CAGNOTTE");
					item.putString("item_name","Cagnotte");
					item.putString("item_category","Cagnotte");
					item.putDouble("price",-cagnotte);
					item.putString("currency",SSUtils.getSSAppCurrency(context));
					item.putInt("quantity",1);
					
					items.add(item);
				}
				
				//Calcul des temps de livraisons
				String dateOrder 			= SSJSONUtils.getStringValue(order,"date_add");
				Date commande 				= SSFormatters.date(context,dateOrder,SSFormattersTemplate.yyyyMMddHHmmss);
				
				String dateDesired 			= SSJSONUtils.getStringValue(order,"delivery_date_desired");
				Date livraison 				= SSFormatters.date(context,dateDesired,SSFormattersTemplate.yyyyMMddHHmmss);
				
				// shipping is the number of seconds between placing the order and the desired
				// delivery. For example, 12:00 to 12:45 gives 2700.
				long milliseconds 			= livraison.getTime() - commande.getTime();
				long averageShippingTime 	= milliseconds / 1000;
				
				Bundle bundle = new Bundle();
				bundle.putString("item_list_name","Search Results");
				bundle.putString("transaction_id",SSJSONUtils.getStringValue(order,"id_order"));
				bundle.putString("affiliation",SSJSONUtils.getStringValue(order,"id_store"));
				
				double totalPaidReal 		= SSJSONUtils.getDoubleValue(order,"total_paid_real");
				// The amount falls back to total_paid when total_paid_real is 0, whether that zero
				// is a missing value or a real zero.
				if (totalPaidReal == 0) {
					totalPaidReal 			= SSJSONUtils.getDoubleValue(order,"total_paid");
				}
				bundle.putDouble("value",totalPaidReal);
				bundle.putLong("shipping",averageShippingTime);
				
				bundle.putString("currency",SSUtils.getSSAppCurrency(context));
				bundle.putString("coupon", coupon);
				bundle.putParcelableArrayList("items", items);
				
				FirebaseAnalytics.getInstance(context).logEvent("purchase",bundle);
				
				BatchEventData data = new BatchEventData();
				data.put("transaction_id", SSJSONUtils.getStringValue(order,"id_order"));
				String totalAmount = SSJSONUtils.getStringValue(order,"total_paid_real");
				if (totalAmount.length() == 0) {
					totalAmount = SSJSONUtils.getStringValue(order,"total_paid");
				}
				// If the amount cannot be parsed, Batch receives the string "0.0" instead of a
				// number. The string fallback here checks for emptiness, not for zero.
				try {
					double amount = Double.parseDouble(totalAmount);
					data.put("total_amount", amount);
				} catch (Exception e) {
					data.put("total_amount", "0.0");
				}
				data.put("currency",SSUtils.getSSAppCurrency(context));
				data.put("promocode",coupon);
				
				// The product count counts item bundles, so it includes the loyalty line when a
				// balance was used, and it leaves out products the lookup did not find.
				data.put("nb_products",items.size());
				SSShop shop = SSShopDAO.shop(context,SSJSONUtils.getIntValue(order,"id_store"));
				if (shop != null) {
					data.put("shop",shop.getNom());
				}
				
				Batch.User.trackEvent("purchase",null,data);
			} catch (Exception e) {
				SSUtils.log("SSTracking","Error trackPurchase : " + e.getMessage());
			}
		}
	
	/**
	 * Tracking des vues sur page d'accueil
	 * @param context
	 * @param splash
	 */
	public static void trackViewPromotion(Context context,SSSplashscreen splash) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		// Sends the splash campaign as a single-element promotions list. splash must not be null.
		ArrayList<Bundle> promotions = new ArrayList<Bundle>();
		
		Bundle bundlePromo = new Bundle();
		bundlePromo.putString("item_id",splash.getIdPushCampaign());
		bundlePromo.putString("item_name",splash.getNameCampaign());
		bundlePromo.putString("creative_name",splash.getNameDesign());
		bundlePromo.putString("creative_slot",splash.getLocationDesign());
		
		promotions.add(bundlePromo);
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("promotions",promotions);
		
		FirebaseAnalytics.getInstance(context).logEvent("view_promotion",bundle);
	}
	
	/**
	 * Tracking des clics sur page d'accueil
	 * @param context
	 * @param splash
	 */
	public static void trackSelectPromotion(Context context,SSSplashscreen splash) {
		//Charger les propriétés de bases
		loadBaseProperties(context);
		
		ArrayList<Bundle> promotions = new ArrayList<Bundle>();
		
		Bundle bundlePromo = new Bundle();
		bundlePromo.putString("item_id",splash.getIdPushCampaign());
		bundlePromo.putString("item_name",splash.getNameCampaign());
		bundlePromo.putString("creative_name",splash.getNameDesign());
		bundlePromo.putString("creative_slot",splash.getLocationDesign());
		
		promotions.add(bundlePromo);
		
		Bundle bundle = new Bundle();
		// Here item_id is the splash picture as an int, and the event name is select_content with
		// a fixed content_type, unlike the view_promotion event above.
		bundle.putInt("item_id",splash.getPicture());
		bundle.putString("content_type","Internal Promotions");
		bundle.putParcelableArrayList("promotions",promotions);
		
		FirebaseAnalytics.getInstance(context).logEvent("select_content",bundle);
	}
}

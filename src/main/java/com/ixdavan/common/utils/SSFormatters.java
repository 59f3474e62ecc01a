/*
 * Formats and parses dates, prices and card numbers using one process-wide locale kept in static
 * fields. setLocaleIdentifier replaces the locale and rebuilds the shared currency and date
 * formatters. Until it is called, those formatters are built lazily from French/France. date and
 * string share one SimpleDateFormat and reapply a template's pattern on every call, so the
 * formatter keeps whichever pattern ran last.
 */
package com.ixdavan.common.utils;

import android.content.Context;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSDevise;
import com.ixdavan.common.sqlite.SSSetupDAO;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SSFormatters {

	private static NumberFormat prixNumberFormat;
	private static String localeLanguage = "fr";
	private static String localeCountry = "FR";
	private static Locale locale = new Locale(localeLanguage, localeCountry);
	private static SimpleDateFormat dateFormatter;
	private static SSDevise devise = new SSDevise();
	
	/**
	 * If either part is empty, getLocale falls back to the device default, but prix and date
	 * formatting still use the locale built here.
	 */
	static public void setLocaleIdentifier(String language, String country) {
		localeLanguage = language;
		localeCountry = country;
		
		locale = new Locale(localeLanguage, localeCountry);
		prixNumberFormat = NumberFormat.getCurrencyInstance(locale);
		// The empty pattern is a placeholder, because date and string apply the template's pattern
		// before each use.
		dateFormatter = new SimpleDateFormat("", locale);
	}

	static public  String getLocaleCountryName() {
		if (localeLanguage != null
				&& localeLanguage.length() > 0
				&& localeCountry != null
				&& localeCountry.length() > 0)
		{
			Locale locale = new Locale(localeLanguage, localeCountry);
			String display = locale.getDisplayCountry();
			return display;
		}
		return "";
	}

	static public String getLocaleCountry() {
		return localeCountry;
	}

	static public Locale getLocale() {
		if (localeLanguage != null
				&& localeLanguage.length() > 0
				&& localeCountry != null
				&& localeCountry.length() > 0)
		{
			return new Locale(localeLanguage, localeCountry);
		}
		return Locale.getDefault();
	}

	/**
	 * Exactly 16 characters are split into four blocks, so "1234567812345678" becomes
	 * "1234-5678-1234-5678". Any other length comes back unchanged.
	 */
	static public String creditCard(String str)
	{
		if(str.length() == 16)
		{
			return str.substring(0, 4) + "-" +
					str.substring(4, 8) + "-" +
					str.substring(8, 12) + "-" +
					str.substring(12, 16);
		}
		else
		{
			return str;
		}
	}
	
	public static Date date(Context context, String str, SSFormattersTemplate template) {
		return date(context, str, template, false);
	}
	
	/**
	 * Only ParseException is handled here. Unparseable text gives the current date, or null when
	 * dateToNil is true. Other exceptions, such as a missing string resource, propagate to the
	 * caller.
	 */
	public static Date date(Context context, String str, SSFormattersTemplate template, boolean dateToNil) {
		Date date = null;

		try {
			String templateFormat = template.dateFormat(context);
			
			if (dateFormatter == null) {
				Locale locale = new Locale(localeLanguage, localeCountry);
				dateFormatter = new SimpleDateFormat(templateFormat, locale);
			} else {
				dateFormatter.applyPattern(templateFormat);
			}

			date = dateFormatter.parse(str);
			return date;
		} catch (ParseException e) {
			if (dateToNil) {
				return null;
			}
			
			return new Date();
		}
			
	}

	/**
	 * The sign moves to the start only when the configuration says "left", and the decimal
	 * separator is replaced only by a non-empty value. The ISO code is then saved under the
	 * SSCurrencyKey preference.
	 */
	public static void refreshDevise(Context context) {
		devise = SSSetupDAO.defaultDevise(context);
		
		String signePosition = SSSetupDAO.configuration(context, "_SIGN_CURRENCY_POSITION_");
		if (signePosition != null && signePosition.contentEquals("left")) {
			devise.setSigneArStart(true);
		}
		
		String decimalSeparator = SSSetupDAO.configuration(context, "_DECIMALS_CURRENCY_SEPARATOR_");
		if (decimalSeparator != null && decimalSeparator.length() > 0) {
			devise.setDecimalesSeparateur(decimalSeparator);
		}
		
		SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey), devise.getCodeIso());
	}
	
	/**
	 * Unlike date, any exception here, including a null date, yields an empty string.
	 */
	public static String string(Context context, Date date, SSFormattersTemplate template) {
		
		try {
			String templateFormat = template.dateFormat(context);

			if (dateFormatter == null) {
				Locale locale = new Locale(localeLanguage, localeCountry);
				dateFormatter = new SimpleDateFormat(templateFormat, locale);
			} else {
				dateFormatter.applyPattern(templateFormat);
			}
			String str = dateFormatter.format(date);
			return str;
		} catch (Exception e) {
			return "";			
		}
	}
	
	public static int dayOfWeek(Date date)
	{
		// Calendar numbers Sunday 1 through Saturday 7, so adding 5 modulo 7 maps Monday (2) to 0
		// and Sunday (1) to 6.
		Calendar cal_debutPeriod = Calendar.getInstance();
		cal_debutPeriod.setTime(date);
		
		// Monday = 0 ... Sunday = 6
		int dayIndex = (cal_debutPeriod.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		return dayIndex;
	}
	public static int dayOfWeek()
	{
		return dayOfWeek(new Date()); 
	}
	
	public static String prix(double prix)
	{
		String result;

		if (prixNumberFormat == null){
			prixNumberFormat = NumberFormat.getCurrencyInstance(locale);
		}
		// When the currency symbol is the code "AED", a space is inserted after it to separate it
		// from the amount.
		if (prixNumberFormat.getCurrency().getSymbol().contentEquals("AED")) {
			result = (prixNumberFormat.format(prix)).replace("AED", "AED ");
		} else {
			result = prixNumberFormat.format(prix);
		}
		return result;
	}
	
	public static String plusPrix(double prix)
	{
		String result;

		if (prixNumberFormat == null){
			prixNumberFormat = NumberFormat.getCurrencyInstance(locale);
		}
		// AED amounts come out exactly as in prix, without the "+ " prefix that every other
		// currency gets.
		if (prixNumberFormat.getCurrency().getSymbol().contentEquals("AED")) {
			result = (prixNumberFormat.format(prix)).replace("AED", "AED ");
		} else {
			result = "+ " + (prixNumberFormat.format(prix));
		}
		return result;
	}
	
	/**
	 * Returns true when the configured moment.js locale starts with "en", e.g. "en-gb"; "fr" gives
	 * false.
	 */
	public static boolean is12HoursFormat(Context context) {
		String momentJSLocale = SSSetupDAO.configuration(context, "_MOMENT_JS_LOCALE_");
		return(momentJSLocale.startsWith("en"));
	}

}

/*
 * Names the date and time layouts used by SSFormatters and resolves each one to a SimpleDateFormat
 * pattern. The static block gives every constant a rawValue. For non-localized constants the
 * rawValue is the pattern itself, with separators quoted as literal text. For the others it is the
 * name of a string resource whose text is the pattern. dateFormat chooses between the two by
 * asking localized, so a new constant with a resource name must also be added to that list.
 */
package com.ixdavan.common.utils;

import android.content.Context;

/**
 * Enumération des différents formatages de dates.
 * Pour le formatage de date localisé, il faut gérer au préalable l'internalisation sur
 * les modèles cités.
 * Ces modèles (non localisés) sont basés sur la doc Oracle de SimpleDateFormat.
 * Se référer à celle-ci pour connaître les lettres clés pour le formatage des modèles.
 */
public enum SSFormattersTemplate {
	HHmm,
	HH_mm,
	HHhmm,
	hhmma,
	HHmmss,
	yyyyMMdd,
	ddMM,
	ddMMyyyy,
	ddMMyyyySlashes,
	yyyyMMddHHmmss,
	ddMMHHmm,
	ddMMhhmma,
	dMMMMyyyy,
	duddMMyyyy,
	EddMMM,
	EEEEdMMMMaHHmm,
	EEEEdMMMMahhmma,
	DisponibleledMMMM,
	DisponibleledMMMMaHHmm,
	DisponibleledMMMMahhmma,
	LivraisonledMMMM,
	LivraisonledMMMMaHHmm,
	LivraisonledMMMMahhmma,
	LedMMMM,
	LedMMMMyyyy,
	LedMMMMyyyyjusquaHHmm,
	LedMMMMyyyyapartirdeHHmm,
	LedMMMMyyyydexay,
	PublieledMMMMyyyy,
	aHHhmm,
	ahhmma,
	CemidiaHHhmm,
	CemidiaHHmma,
	CesoiraHHhmm,
	Cesoirahhmma,
	LedMMMMaHHhmm,
	LedMMMMahhmma;

	/**
	 * Assigned once in the static block, which finishes before any method of the enum can be
	 * called from outside.
	 */
	private String rawValue;

	static {
		HHmm.rawValue = "HHmm";
		HH_mm.rawValue = "HH:mm";
		HHhmm.rawValue = "HH'h'mm";
		// The "a" letter adds the AM/PM marker to the 12-hour "hh" clock, as in the other hhmma
		// layouts.
		hhmma.rawValue = "hh':'mm' 'a";
		HHmmss.rawValue = "HH':'mm':'ss";
		yyyyMMdd.rawValue = "yyyy'-'MM'-'dd";
		ddMM.rawValue = "dd'/'MM";
		ddMMyyyy.rawValue = "dd'-'MM'-'yyyy";
		ddMMyyyySlashes.rawValue = "dd'/'MM'/'yyyy";
		yyyyMMddHHmmss.rawValue = "yyyy'-'MM'-'dd' 'HH':'mm':'ss";
		ddMMHHmm.rawValue = "dd'/'MM' 'HH':'mm";
		ddMMhhmma.rawValue = "dd'/'MM' 'hh':'mm' 'a";
		// Spaces need no quoting, since SimpleDateFormat treats non-letters as literal text.
		dMMMMyyyy.rawValue = "d MMMM yyyy";
		duddMMyyyy.rawValue = "du_date_formatter";
		EddMMM.rawValue = "E dd MMM";
		EEEEdMMMMaHHmm.rawValue = "jour_heure_formatter";
		EEEEdMMMMahhmma.rawValue = "jour_heure_ae_formatter";
		DisponibleledMMMM.rawValue = "disponible_le_d_mmmm_formatter";
		DisponibleledMMMMaHHmm.rawValue = "disponible_le_d_mmmm_a_hhhmm_formatter";
		DisponibleledMMMMahhmma.rawValue = "disponible_le_d_mmmm_a_hhmma_formatter";
		LivraisonledMMMM.rawValue = "livraison_le_d_mmmm_formatter";
		LivraisonledMMMMaHHmm.rawValue = "livraison_le_d_mmmm_a_hhhmm_formatter";
		LivraisonledMMMMahhmma.rawValue = "livraison_le_d_mmmm_a_hhmma_formatter";
		LedMMMM.rawValue = "le_d_mmmm_formatter";
		LedMMMMyyyy.rawValue = "le_d_mmmm_yyyy_formatter";
		LedMMMMyyyyjusquaHHmm.rawValue = "le_d_mmmm_yyyy_jusqu_a_hhmm_formatter";
		LedMMMMyyyyapartirdeHHmm.rawValue = "le_d_mmmm_yyyy_a_partir_de_hhmm_formatter";
		LedMMMMyyyydexay.rawValue = "le_d_mmmm_yyyy_de_x_a_y_formatter";
		PublieledMMMMyyyy.rawValue = "publie_le_formatter";
		aHHhmm.rawValue = "a_HHhmm_formatter";
		ahhmma.rawValue = "a_hhmma_formatter";
		CemidiaHHhmm.rawValue = "ce_midi_a_hhhmm_formatter";
		CemidiaHHmma.rawValue = "ce_midi_a_hhmma_formatter";
		CesoiraHHhmm.rawValue = "ce_soir_a_hhhmm_formatter";
		Cesoirahhmma.rawValue = "ce_soir_a_hhmma_formatter";
		LedMMMMaHHhmm.rawValue = "le_d_mmmm_a_hhhmm_formatter";
		LedMMMMahhmma.rawValue = "le_d_mmmm_a_hhmma_formatter";
	}

	/**
	 * Lists exactly the constants whose rawValue is a resource name. Every constant from HHmm to
	 * EddMMM except duddMMyyyy holds a plain pattern instead.
	 */
	public Boolean localized() {
		return (this == duddMMyyyy
				|| this == EEEEdMMMMaHHmm
				|| this == EEEEdMMMMahhmma
				|| this == DisponibleledMMMM
				|| this == DisponibleledMMMMaHHmm
				|| this == DisponibleledMMMMahhmma
				|| this == LivraisonledMMMM
				|| this == LivraisonledMMMMaHHmm
				|| this == LivraisonledMMMMahhmma
				|| this == LedMMMM
				|| this == LedMMMMyyyy
				|| this == LedMMMMyyyyjusquaHHmm
				|| this == LedMMMMyyyyapartirdeHHmm
				|| this == LedMMMMyyyydexay
				|| this == PublieledMMMMyyyy
				|| this == aHHhmm
				|| this == ahhmma
				|| this == CemidiaHHhmm
				|| this == CemidiaHHmma
				|| this == CesoiraHHhmm
				|| this == Cesoirahhmma
				|| this == LedMMMMaHHhmm
				|| this == LedMMMMahhmma);
	}

	public String dateFormat(Context context){
		if (this.localized())
		{
			// The resource is looked up by name in the app's own package. An unknown name gives
			// identifier 0, on which getString throws Resources.NotFoundException.
			int idString = context.getResources().getIdentifier(this.rawValue, "string", context.getPackageName());
			return context.getResources().getString(idString);
		} else{
			return this.rawValue;
		}
	};

}

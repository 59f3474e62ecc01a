/*
 * Holds one currency's settings, filled through setters. Strings start empty, the decimal count at
 * 0 and signeArStart at false, so an unfilled currency has no code, no sign and no decimals.
 */
package com.ixdavan.common.models.commons;

/**
 * Currency from the devises table; signeArStart and decimalesSeparateur come from the
 * configuration (sign before the amount, decimal separator).
 */
public class SSDevise {
    private int idDevise = 0;
    private String nom = "";
    private String codeIso = "";
    private String signe = "";
    /**
     * Number of digits after the decimal separator; 0 means whole amounts.
     */
    private int decimales = 0;
    private String decimalesSeparateur = "";
    private boolean signeArStart = false;

    public void setIdDevise(int idDevise) {
        this.idDevise = idDevise;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getCodeIso() {
        return codeIso;
    }

    public void setCodeIso(String codeIso) {
        this.codeIso = codeIso;
    }

    public void setSigne(String signe) {
        this.signe = signe;
    }

    public void setDecimales(int decimales) {
        this.decimales = decimales;
    }

    public void setDecimalesSeparateur(String decimalesSeparateur) {
        this.decimalesSeparateur = decimalesSeparateur;
    }

    public void setSigneArStart(boolean signeArStart) {
        this.signeArStart = signeArStart;
    }
}

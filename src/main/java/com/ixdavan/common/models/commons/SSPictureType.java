package com.ixdavan.common.models.commons;

/**
 * Picture formats of the image server. The models build the picture URLs as
 * base + "/<resource>-<id>-" + suffix() + "/<name>." + extension(), where the suffix is the size
 * ("<width>x<height>" in pixels, or "noscale" for the original picture).
 */
public enum SSPictureType {
    actualiteBackground("750x1334", "jpg"),
    actualiteDetail("750x500", "jpg"),
    actualiteHome("600x800", "jpg"),
    banniere1Row("640x206", "jpg"),
    banniere2Rows("640x310", "jpg"),
    boost("640x320", "png"),
    carte("120x80", "png"),
    categorieBanner("750x300", "jpg"),
    categorieDetail("750x750", "jpg"),
    categorieListe("375x250", "jpg"),
    consommable("200x200", "png"),
    noscale("noscale", "png"),
    paiement("120x80", "png"),
    produitFiche("750x750", "png"),
    produitListe("300x300", "png"),
    splashscreen("750x1334", "jpg"),
    temoignage("300x300", "jpg"),
    tutoriel("750x1334", "jpg");

    private final String suffix;
    private final String extension;

    SSPictureType(String suffix, String extension) {
        this.suffix = suffix;
        this.extension = extension;
    }

    public String suffix() {
        return suffix;
    }

    public String extension() {
        return extension;
    }
}

/*
 * Ties each ad kind to the type string stored in the ads table, and looks a kind up from that
 * string by scanning all values.
 */
package com.velrotor.reader.model.content;

/**
 * Kinds of ads, stored by their type string in the ads table.
 */
public enum AdTypes {
    INTERSTITIAL("interstitial"),
    SPLASH("splash"),
    SPLASH_PHONE("splash_phone"),
    SPLASH_TABLET("splash_tablet"),
    PUBLICATIONSPLASH("publicationsplash");

    private final String typeString;

    AdTypes(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Returns null for an unknown type string.
     */
    public static AdTypes getAdType(String typeString) {
        for (AdTypes type : values()) {
            // The match is exact and case-sensitive. A null argument matches nothing, because
            // equals is called on the constant's string.
            if (type.typeString.equals(typeString)) {
                return type;
            }
        }
        return null;
    }
}

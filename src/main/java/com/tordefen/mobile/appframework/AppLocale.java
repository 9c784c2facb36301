package com.tordefen.mobile.appframework;

/** A language the app offers: its code (as "en" or "pt-rBR") and the label shown for it. */
public class AppLocale {

    private final String code;
    private final String label;

    public AppLocale(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}

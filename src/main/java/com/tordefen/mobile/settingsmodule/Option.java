package com.tordefen.mobile.settingsmodule;

/**
 * One choice of a settings list: the label shown in the row, the value stored in Prefs when it
 * is picked, and whether it is the current choice.
 */
public class Option {

    private final String label;
    private final String value;
    private boolean checked;

    public Option(String label, String value, boolean checked) {
        this.label = label;
        this.value = value;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

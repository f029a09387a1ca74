/*
 * Exposes one country's four values through getters only; the class itself never assigns them.
 */
package app.entry;

/**
 * A country: its dialling code ("+34"), ISO code ("es"), flag file in the assets'
 * WebContent/images/Flag/ and the string name of its name.
 */
public class CountryCode {
    private String code;
    private String isoCode;
    private String flagFile;
    private String nameKey;

    public String getCode() {
        return code;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getFlagFile() {
        return flagFile;
    }

    public String getNameKey() {
        return nameKey;
    }
}

/*
 * Holds the country list as read from its JSON; getCountryCodes returns the list itself, or null
 * if it was never assigned.
 */
package app.entry;

import java.util.List;

/**
 * The countries phone numbers may come from (res/raw/countrylist.json).
 */
public class CountryList {
    private List<CountryCode> countryCodes;

    public List<CountryCode> getCountryCodes() {
        return countryCodes;
    }
}

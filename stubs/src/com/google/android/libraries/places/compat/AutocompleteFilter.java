// Stand-in for the Places SDK's AutocompleteFilter: the country the suggestions are limited to.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {
    public final String country;

    AutocompleteFilter(String country) {
        this.country = country;
    }

    public static class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}

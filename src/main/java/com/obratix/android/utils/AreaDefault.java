/*
 * Holds a shared, mutable country list that is seeded once at class load with one entry, plus a
 * static int counter.
 */
package com.obratix.android.utils;

import com.obratix.android.model.Country;

import java.util.ArrayList;
import java.util.List;

public class AreaDefault {

    public static int index = 0;

    public static List<Country> mCountries = new ArrayList<Country>();

    static {
        Country pCountry = new Country(1, "", 86);
        mCountries.add(pCountry);
    }

}

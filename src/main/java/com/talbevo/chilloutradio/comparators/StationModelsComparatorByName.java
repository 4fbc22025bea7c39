/*
 * Compares station names with compareToIgnoreCase, so "moon jazz" and "Moon Jazz" tie; a null name
 * throws NullPointerException.
 */
package com.talbevo.chilloutradio.comparators;

import com.talbevo.chilloutradio.classes.StationModel;

import java.util.Comparator;

/**
 * Orders stations by name, ignoring case.
 */
public class StationModelsComparatorByName implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return a.getStationName().compareToIgnoreCase(b.getStationName());
    }
}

/*
 * Orders stations whose id OwnList holds before the others; the swapped arguments make true sort
 * first, and stations of the same kind tie.
 */
package com.talbevo.chilloutradio.comparators;

import com.talbevo.chilloutradio.OwnList;
import com.talbevo.chilloutradio.classes.StationModel;

import java.util.Comparator;

/**
 * Puts own stations before the rest.
 */
public class StationModelsComparatorByOwn implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return Boolean.compare(OwnList.isOwn(b.getID()), OwnList.isOwn(a.getID()));
    }
}

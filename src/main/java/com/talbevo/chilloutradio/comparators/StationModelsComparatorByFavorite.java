/*
 * Orders stations so that those whose id FavoriteList holds come first; two favorites, or two
 * non-favorites, compare as 0.
 */
package com.talbevo.chilloutradio.comparators;

import com.talbevo.chilloutradio.FavoriteList;
import com.talbevo.chilloutradio.classes.StationModel;

import java.util.Comparator;

/**
 * Puts favorite stations before the rest.
 */
public class StationModelsComparatorByFavorite implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        // b is passed first, so true sorts before false.
        return Boolean.compare(FavoriteList.isFavorite(b.getID()), FavoriteList.isFavorite(a.getID()));
    }
}

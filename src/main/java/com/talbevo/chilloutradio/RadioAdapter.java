/*
 * Backs the station list screen with two lists. `stations` is the unfiltered source, and
 * `filteredstationsArray` is what is shown, including divider rows. notifyDataSetChanged re-sorts
 * the shown list into favourites, own stations and the rest, then inserts divider pseudo-stations
 * marked by ID_DIVIDER at each group boundary. getView draws each row as a divider, an own-station
 * row or an ordinary row, and shows playback state from VitamioRadioService's static fields. Name
 * filtering and favourite toggles both replace or change the shown list and then rerun that
 * sort-and-divide pass.
 */
package com.talbevo.chilloutradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevo.chilloutradio.classes.StationModel;
import com.talbevo.chilloutradio.comparators.StationModelsComparatorByFavorite;
import com.talbevo.chilloutradio.comparators.StationModelsComparatorByName;
import com.talbevo.chilloutradio.comparators.StationModelsComparatorByOwn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RadioAdapter extends ArrayAdapter<StationModel> implements Filterable{
    int resource;
    Context context;
    List<StationModel> stations;
    String response;

    private LayoutInflater mInflater;

    /**
     * Copies the input into two separate lists, so filtering and divider insertion never change
     * the caller's list or each other.
     */
    public RadioAdapter(Context context, int resource, List<StationModel> list) {
        super(context, resource);
        this.resource = resource;
        this.context = context;

        this.stations = new ArrayList<StationModel>();
        this.stations.addAll(list);


        this.filteredstationsArray = new ArrayList<StationModel>();
        this.filteredstationsArray.addAll(list);

        mInflater = LayoutInflater.from(context);
        // Runs the sort-and-divider pass at once; context must already be set because divider
        // labels come from its resources.
        notifyDataSetChanged();
    }

    private ModelFilter filter;
    /**
     * Has no initializer, so the value assigned in the constructor is not reset.
     */
    List<StationModel> filteredstationsArray;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions index the shown list, dividers included.
        StationModel m = filteredstationsArray.get(position);
        // Divider rows are inflated fresh and get no tag, so a divider view is never reused for a
        // station row.
        if (m.getID().equals(ID_DIVIDER)) {
            //Divider
            convertView = mInflater.inflate(R.layout.item_divider, null);
            TextView tw = (TextView) convertView;
            tw.setText(m.getStationName());

        } else {
            if (OwnList.isOwn(m.getID())) {
                //OWN RADIO
                OwnRadioViewHolder holder;
                // A recycled view is reused only if its tag is an own-row holder; otherwise a new
                // row of this layout is inflated.
                if (convertView != null && convertView.getTag() instanceof OwnRadioViewHolder) {
                    holder = (OwnRadioViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.item_station_with_url, null);
                    holder = new OwnRadioViewHolder(convertView);
                    convertView.setTag(holder);
                }


                holder.StationName.setText(m.getStationName());
                holder.url.setText(m.getStreamingUrl());

                // Indicators are hidden on every bind because a recycled view keeps the previous
                // row's state.
                holder.progress.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);

                holder.timer.setVisibility(View.INVISIBLE);
                holder.TimerText.setVisibility(View.INVISIBLE);

                // The old listener is removed before setChecked, so binding does not fire the
                // previous row's listener and rewrite FavoriteList.
                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(FavoriteList.isFavorite(m.getID()));
                holder.favorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(m.getID()));

                // Only the row whose hashCode equals VitamioRadioService.STATION_HASHCODE shows
                // playback state. Any STATE value not tested here leaves the controls hidden as
                // reset above.
                if (VitamioRadioService.STATION_HASHCODE == m.hashCode()) {
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_PREPARING) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                    }
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_PAUSE) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                    }

                    // A running sleep timer also shows its mode value as plain integer text.
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_STARTED) {
                        holder.progress.setVisibility(View.GONE);
                        holder.play.setVisibility(View.VISIBLE);
                        holder.play.setImageResource(R.drawable.play);

                        if (VitamioRadioService.mSleepTimerMode != VitamioRadioService.SLEEP_TIMER_OFF) {
                            holder.timer.setVisibility(View.VISIBLE);
                            holder.TimerText.setText(Integer.toString(VitamioRadioService.mSleepTimerMode));
                            holder.TimerText.setVisibility(View.VISIBLE);
                        }
                    }

                    // In both pause states only the pause icon shows; the progress bar stays
                    // hidden from the reset above.
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_AUTOPAUSED || VitamioRadioService.STATE == VitamioRadioService.STATE_USERPAUSED) {
                        holder.play.setVisibility(View.VISIBLE);
                        holder.play.setImageResource(R.drawable.pause);
                    }

                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_STOPPED) {
                        holder.play.setVisibility(View.GONE);
                        holder.progress.setVisibility(View.GONE);
                        holder.timer.setVisibility(View.INVISIBLE);
                        holder.TimerText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //OTHER RADIO
                ViewHolder holder;
                // Ordinary rows reuse only views tagged with a ViewHolder.
                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.item_station_with_type, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }


                holder.StationName.setText(m.getStationName());
                holder.Type.setText(m.getType());

                holder.progress.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);

                holder.timer.setVisibility(View.INVISIBLE);
                holder.TimerText.setVisibility(View.INVISIBLE);

                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(FavoriteList.isFavorite(m.getID()));
                holder.favorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(m.getID()));

                // Same playback display as own rows, except the stopped state hides play with
                // INVISIBLE instead of GONE.
                if (VitamioRadioService.STATION_HASHCODE == m.hashCode()) {
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_PREPARING) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                    }
                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_PAUSE) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                    }

                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_STARTED) {
                        holder.progress.setVisibility(View.GONE);
                        holder.play.setVisibility(View.VISIBLE);
                        holder.play.setImageResource(R.drawable.play);

                        if (VitamioRadioService.mSleepTimerMode != VitamioRadioService.SLEEP_TIMER_OFF) {
                            holder.timer.setVisibility(View.VISIBLE);
                            holder.TimerText.setText(Integer.toString(VitamioRadioService.mSleepTimerMode));
                            holder.TimerText.setVisibility(View.VISIBLE);
                        }
                    }

                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_AUTOPAUSED || VitamioRadioService.STATE == VitamioRadioService.STATE_USERPAUSED) {
                        holder.play.setVisibility(View.VISIBLE);
                        holder.play.setImageResource(R.drawable.pause);
                    }

                    if (VitamioRadioService.STATE == VitamioRadioService.STATE_STOPPED) {
                        holder.play.setVisibility(View.INVISIBLE);
                        holder.progress.setVisibility(View.GONE);
                        holder.timer.setVisibility(View.INVISIBLE);
                        holder.TimerText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return filteredstationsArray.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the shown list, divider rows included.
        return position;
    }

    @Override
    public StationModel getItem(int position) {
        return filteredstationsArray.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Marker id for divider rows; the pass removes any entry with this id, so no real station may
     * use it.
     */
    public static final String ID_DIVIDER = "#dfsddslssdf#";

    @Override
    public void notifyDataSetChanged() {
        // Removes dividers from the previous pass first, so repeated calls do not stack them.
        for (Iterator<StationModel> sts = filteredstationsArray.iterator(); sts.hasNext(); ) {
            StationModel st = sts.next();
            if(st.getID().equals(ID_DIVIDER)) sts.remove();
        }

        // Collections.sort is stable, so the last sort decides the main order. The earlier sorts
        // only break ties: favourite grouping first, then own, then name.
        Collections.sort(filteredstationsArray, new StationModelsComparatorByName());
        Collections.sort(filteredstationsArray, new StationModelsComparatorByOwn());
        Collections.sort(filteredstationsArray, new StationModelsComparatorByFavorite());

        List<Integer> dividersPos = new ArrayList<Integer>();
        // An empty list gets no dividers.
        if (filteredstationsArray.size() > 0) {
            dividersPos.add(0);
            //Add dividers
            //Find places for dividers
            for (int i = 0; i < filteredstationsArray.size() - 1; i++) {
                StationModel first = filteredstationsArray.get(i);
                StationModel second = filteredstationsArray.get(i + 1);

                boolean fav1 = FavoriteList.isFavorite(first.getID());
                boolean fav2 = FavoriteList.isFavorite(second.getID());

                boolean own1 = OwnList.isOwn(first.getID());
                boolean own2 = OwnList.isOwn(second.getID());

                if (fav1 && fav2) continue;
                // Pairs inside the favourite group or the own, non-favourite group need no
                // boundary.
                if (own1 && own2 && !fav1 && !fav2) continue;

                // Each divider already scheduled shifts later rows one place, hence the added
                // count. For [F1,F2,O1,R1] (favourite, favourite, own, other) this gives [0,3,5]
                // and finally [D,F1,F2,D,O1,D,R1].
                if (fav1 && !fav2) dividersPos.add(i + 1 + dividersPos.size());
                else if (own1 && !own2) dividersPos.add(i + 1 + dividersPos.size());
            }
            //Add dividers on places where is need
            for (Integer pos : dividersPos) {
                // Positions are ascending, so each index already counts the dividers inserted
                // before it; the divider's label follows the station it precedes.
                StationModel FirstOfPair = filteredstationsArray.get(pos);

                if (FavoriteList.isFavorite(FirstOfPair.getID())) {
                    filteredstationsArray.add(pos, new StationModel(ID_DIVIDER, context.getResources().getString(R.string.divider_fav), "NA", "NA", "NA", "NA"));
                } else {
                    if (OwnList.isOwn(FirstOfPair.getID())) {
                        filteredstationsArray.add(pos, new StationModel(ID_DIVIDER, context.getResources().getString(R.string.divider_own), "NA", "NA", "NA", "NA"));

                    } else {
                        filteredstationsArray.add(pos, new StationModel(ID_DIVIDER, context.getResources().getString(R.string.divider_radio), "NA", "NA", "NA", "NA"));
                    }
                }
            }
        }

        // Refreshes the list views only after the shown list has been rebuilt.
        super.notifyDataSetChanged();
    }

    private class ModelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case; a null constraint stays null and shows everything.
            constraint = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<StationModel> filteredItems = new ArrayList<StationModel>();

                // Searches the unfiltered `stations`, which never holds dividers; a name matches
                // when it contains the text, so "lou" matches "Deep Lounge".
                for (int i = 0, l = stations.size(); i < l; i++) {
                    StationModel m = stations.get(i);
                    if (m.getStationName().toLowerCase().contains(constraint))
                        filteredItems.add(m);
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                synchronized (this) {
                    // An empty query returns a fresh copy, so the pass can change the shown list
                    // without touching `stations`.
                    result.values = new ArrayList<StationModel>(stations);
                    result.count = stations.size();
                }
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Swaps in the filter result as the shown list and mirrors it into ArrayAdapter's own
            // storage. notifyDataSetChanged then re-sorts it and adds dividers.
            filteredstationsArray = (ArrayList<StationModel>) results.values;
            clear();

            for (int i = 0, l = filteredstationsArray.size(); i < l; i++)
                add(filteredstationsArray.get(i));
            notifyDataSetChanged();

            notifyDataSetInvalidated();

        }

    }

    /**
     * Caches child views of the ordinary row layout; getView uses the tag's holder type to decide
     * reuse.
     */
    static class ViewHolder {
        public ViewHolder(View view) {
            StationName = (TextView) view.findViewById(R.id.item_type_name);

            Type = (TextView) view.findViewById(R.id.item_type);

            TimerText = (TextView) view.findViewById(R.id.item_timervalue);

            progress = (ProgressBar) view.findViewById(R.id.item_type_progress);
            play = (ImageView) view.findViewById(R.id.item_type_play);
            timer = (ImageView) view.findViewById(R.id.item_type_timer);

            favorite = (CheckBox) view.findViewById(R.id.item_type_favorite);
        }

        TextView StationName, Type, TimerText;
        ProgressBar progress;
        ImageView play, timer;

        CheckBox favorite;
    }

    /**
     * Caches child views of the own-station layout, which shows the stream URL instead of the
     * type.
     */
    static class OwnRadioViewHolder {
        public OwnRadioViewHolder(View view) {
            StationName = (TextView) view.findViewById(R.id.item_ownstation_name);

            progress = (ProgressBar) view.findViewById(R.id.item_ownstation_progress);
            play = (ImageView) view.findViewById(R.id.item_ownstation_play);
            favorite = (CheckBox) view.findViewById(R.id.item_ownstation_favorite);

            url = (TextView) view.findViewById(R.id.item_ownstation_url);

            TimerText = (TextView) view.findViewById(R.id.item_ownstation_timervalue);
            timer = (ImageView) view.findViewById(R.id.item_ownstation_timer);
        }

        TextView StationName, TimerText, url;
        ProgressBar progress;
        ImageView play, timer;

        CheckBox favorite;
    }

    /**
     * Bound to one station id per bind. Toggling adds or removes that id in FavoriteList, then
     * reruns the pass so the station moves to its new group.
     */
    private class OnFavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String id;

        public OnFavoriteChangeListener(String id) {
            this.id = id;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) FavoriteList.add(id);
            else FavoriteList.remove(id);

            RadioAdapter.this.notifyDataSetChanged();
        }
    }
}

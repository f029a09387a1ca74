/*
 * Shows a list of country entries in a RecyclerView: each row gets a flag image loaded from app
 * assets, a localized name followed by the upper-cased ISO code in parentheses, and the entry's
 * code text. Names come from a fixed switch that maps name keys to string resources. Tapping a row
 * hands its CountryCode to the listener given at construction; the adapter itself keeps no
 * selection state.
 */
package com.soltetix.contour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.entry.CountryCode;

import com.bumptech.glide.Glide;

import com.soltetix.contour.hk.R;

import java.util.List;
import java.util.Locale;

public final class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
    /**
     * Kept by reference, not copied; the count and binding read it live, so changes to the
     * caller's list show only after the adapter is notified of them.
     */
    private final List<CountryCode> countries;
    /**
     * Receives each row tap; view click listeners run on the main thread, so this callback does
     * too.
     */
    private final OnCountryClickListener listener;
    /**
     * Used for the string lookups and as the scope passed to Glide, which ties image loads to this
     * context's lifecycle.
     */
    private Context context;

    public interface OnCountryClickListener {
        void onCountryClick(CountryCode countryCode);
    }

    public CountryAdapter(Context context, List<CountryCode> countryCodes, OnCountryClickListener itemClickListener) {
        this.countries = countryCodes;
        this.listener = itemClickListener;
        this.context = context;
    }

    /**
     * Target of each row's click lambda; it receives the clicked view but passes on only the
     * country bound to that row.
     */
    private static final void onItemClick(CountryAdapter countryAdapter, CountryCode countryCode, View view) {
        countryAdapter.listener.onCountryClick(countryCode);
    }

    /**
     * Keys must match a case exactly, letter case included. An unknown key yields an empty string,
     * so the row shows only the code part such as "(FR)"; a null key throws NullPointerException,
     * because a switch on a String calls hashCode on it.
     */
    private String getCountryName(String nameKey) {
        switch (nameKey) {
            case "comm_argentina":
                // Each branch returns the resource whose name equals the key, so adding a country
                // needs both a string resource and a new case here.
                return context.getString(R.string.comm_argentina);
            case "comm_romania":
                return context.getString(R.string.comm_romania);
            case "comm_southafrica":
                return context.getString(R.string.comm_southafrica);
            case "comm_denmark":
                return context.getString(R.string.comm_denmark);
            case "comm_iceland":
                return context.getString(R.string.comm_iceland);
            case "comm_namibia":
                return context.getString(R.string.comm_namibia);
            case "comm_iraq":
                return context.getString(R.string.comm_iraq);
            case "comm_bulgaria":
                return context.getString(R.string.comm_bulgaria);
            case "comm_ireland":
                return context.getString(R.string.comm_ireland);
            case "comm_singapore":
                return context.getString(R.string.comm_singapore);
            case "comm_slovakia":
                return context.getString(R.string.comm_slovakia);
            case "comm_slovenia":
                return context.getString(R.string.comm_slovenia);
            case "comm_uae":
                return context.getString(R.string.comm_uae);
            case "comm_estonia":
                return context.getString(R.string.comm_estonia);
            case "comm_hongkong":
                return context.getString(R.string.comm_hongkong);
            case "comm_luxembourg":
                return context.getString(R.string.comm_luxembourg);
            case "comm_saudiarabia":
                return context.getString(R.string.comm_saudiarabia);
            case "comm_lithuania":
                return context.getString(R.string.comm_lithuania);
            case "comm_srilanka":
                return context.getString(R.string.comm_srilanka);
            case "comm_southkorea":
                return context.getString(R.string.comm_southkorea);
            case "comm_indonesia":
                return context.getString(R.string.comm_indonesia);
            case "comm_switzerland":
                return context.getString(R.string.comm_switzerland);
            case "comm_algeria":
                return context.getString(R.string.comm_algeria);
            case "comm_malaysia":
                return context.getString(R.string.comm_malaysia);
            case "comm_maldives":
                return context.getString(R.string.comm_maldives);
            case "comm_finland":
                return context.getString(R.string.comm_finland);
            case "comm_armenia":
                return context.getString(R.string.comm_armenia);
            case "comm_austria":
                return context.getString(R.string.comm_austria);
            case "comm_unitedkingdom":
                return context.getString(R.string.comm_unitedkingdom);
            case "comm_bangladesh":
                return context.getString(R.string.comm_bangladesh);
            case "comm_ukraine":
                return context.getString(R.string.comm_ukraine);
            case "comm_egypt":
                return context.getString(R.string.comm_egypt);
            case "comm_bhutan":
                return context.getString(R.string.comm_bhutan);
            case "comm_netherlands":
                return context.getString(R.string.comm_netherlands);
            case "comm_india":
                return context.getString(R.string.comm_india);
            case "comm_italy":
                return context.getString(R.string.comm_italy);
            case "comm_bosnia":
                return context.getString(R.string.comm_bosnia);
            case "comm_nepal":
                return context.getString(R.string.comm_nepal);
            case "comm_qatar":
                return context.getString(R.string.comm_qatar);
            case "comm_spain":
                return context.getString(R.string.comm_spain);
            case "comm_portugal":
                return context.getString(R.string.comm_portugal);
            case "comm_canada":
                return context.getString(R.string.comm_canada);
            case "comm_belgium":
                return context.getString(R.string.comm_belgium);
            case "comm_cyprus":
                return context.getString(R.string.comm_cyprus);
            case "comm_france":
                return context.getString(R.string.comm_france);
            case "comm_greece":
                return context.getString(R.string.comm_greece);
            case "comm_germany":
                return context.getString(R.string.comm_germany);
            case "comm_israel":
                return context.getString(R.string.comm_israel);
            case "comm_kuwait":
                return context.getString(R.string.comm_kuwait);
            case "comm_pakistan":
                return context.getString(R.string.comm_pakistan);
            case "comm_latvia":
                return context.getString(R.string.comm_latvia);
            case "comm_thailand":
                return context.getString(R.string.comm_thailand);
            case "comm_mexico":
                return context.getString(R.string.comm_mexico);
            case "comm_norway":
                return context.getString(R.string.comm_norway);
            case "comm_unitedstates":
                return context.getString(R.string.comm_unitedstates);
            case "comm_philippines":
                return context.getString(R.string.comm_philippines);
            case "comm_poland":
                return context.getString(R.string.comm_poland);
            case "comm_russia":
                return context.getString(R.string.comm_russia);
            case "comm_serbia":
                return context.getString(R.string.comm_serbia);
            case "comm_sweden":
                return context.getString(R.string.comm_sweden);
            case "comm_taiwan":
                return context.getString(R.string.comm_taiwan);
            case "comm_turkey":
                return context.getString(R.string.comm_turkey);
            case "comm_australia":
                return context.getString(R.string.comm_australia);
            case "comm_vietnam":
                return context.getString(R.string.comm_vietnam);
            case "comm_czechrepublic":
                return context.getString(R.string.comm_czechrepublic);
            case "comm_croatia":
                return context.getString(R.string.comm_croatia);
            default:
                return "";
        }
    }

    /**
     * Looks up the three child views once, when the row is created, so binding a recycled row only
     * sets values.
     */
    public static final class CountryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView flagView;
        private final TextView nameView;
        private final TextView codeView;

        public CountryViewHolder(View view) {
            super(view);
            // The inflated layout must contain these three ids; a missing one leaves its field
            // null and the first bind throws.
            this.flagView = view.findViewById(R.id.image_flag_list);
            this.nameView = view.findViewById(R.id.textView_countryName);
            this.codeView = view.findViewById(R.id.textView_code);
        }

        public final TextView getCodeView() {
            return this.codeView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final ImageView getFlagView() {
            return this.flagView;
        }
    }

    @Override
    public int getItemCount() {
        return this.countries.size();
    }

    /**
     * Silences the lint check against concatenated text in setText, which the name line below
     * uses.
     */
    @SuppressLint({"SetTextI18n"})
    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        // RecyclerView supplies positions from 0 to getItemCount() - 1, so the get stays in range
        // while the list is unchanged between notifications.
        CountryCode countryCode = this.countries.get(position);
        // The asset URL prefix plus the entry's flag file name forms the path, so getFlagFile must
        // give the file's name within that folder. Loading into the holder's view replaces any
        // earlier request on it, so a recycled row does not show the previous country's flag.
        Glide.with(this.context).load("file:///android_asset/WebContent/images/Flag/" + countryCode.getFlagFile()).into(holder.getFlagView());
        TextView nameView = holder.getNameView();
        String countryName = getCountryName(countryCode.getNameKey());
        String isoCode = countryCode.getIsoCode();
        // Locale.ROOT keeps the result the same on every device; under a Turkish locale, for
        // example, "in" would otherwise become "İN" rather than "IN".
        String upperCase = isoCode.toUpperCase(Locale.ROOT);
        // Name and code are joined without a space: a name X with ISO code "in" shows as "X(IN)".
        nameView.setText(countryName + "(" + upperCase + ")");
        // The code text is shown exactly as stored in the entry.
        holder.getCodeView().setText(countryCode.getCode());
        // A new listener replaces the one set when this row showed another item; the lambda
        // captures this bind's countryCode, so a tap reports the country currently displayed.
        holder.itemView.setOnClickListener(view -> onItemClick(this, countryCode, view));
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycler_country_tile, parent, false);
        return new CountryViewHolder(view);
    }
}

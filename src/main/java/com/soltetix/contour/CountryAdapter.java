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

/**
 * Adapter for a list of CountryCode rows; each row shows a flag image, a localized name followed
 * by the upper-case ISO code in parentheses, and the code text. The list is kept by reference, not
 * copied, so the caller must notify the adapter after changing it.
 */
public final class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
    private final List<CountryCode> countries;
    private final OnCountryClickListener listener;
    /**
     * Used both for string lookups and as the Glide request scope, so it must outlive the list
     * being shown.
     */
    private Context context;

    /**
     * Receives the CountryCode of the tapped row.
     */
    public interface OnCountryClickListener {
        void onCountryClick(CountryCode countryCode);
    }

    /**
     * All three arguments are stored as given; a null list makes getItemCount throw a
     * NullPointerException.
     */
    public CountryAdapter(Context context, List<CountryCode> countryCodes, OnCountryClickListener itemClickListener) {
        this.countries = countryCodes;
        this.listener = itemClickListener;
        this.context = context;
    }

    /**
     * Only the row's CountryCode reaches the listener; the clicked view is dropped.
     */
    private static final void onItemClick(CountryAdapter countryAdapter, CountryCode countryCode, View view) {
        countryAdapter.listener.onCountryClick(countryCode);
    }

    /**
     * Maps a name key to its localized string in the current locale, with each key equal to the
     * string resource name, e.g. "comm_france" reads R.string.comm_france. A new country needs
     * both a case here and a matching string resource. A null key throws a NullPointerException,
     * because switch on a String calls hashCode.
     */
    private String getCountryName(String countryCode) {
        switch (countryCode) {
            case "comm_argentina":
                String countryName = context.getString(R.string.comm_argentina);
                return countryName;
            case "comm_romania":
                String countryName1 = context.getString(R.string.comm_romania);
                return countryName1;
            case "comm_southafrica":
                String countryName2 = context.getString(R.string.comm_southafrica);
                return countryName2;
            case "comm_denmark":
                String countryName3 = context.getString(R.string.comm_denmark);
                return countryName3;
            case "comm_iceland":
                String countryName4 = context.getString(R.string.comm_iceland);
                return countryName4;
            case "comm_namibia":
                String countryName5 = context.getString(R.string.comm_namibia);
                return countryName5;
            case "comm_iraq":
                String countryName6 = context.getString(R.string.comm_iraq);
                return countryName6;
            case "comm_bulgaria":
                String countryName7 = context.getString(R.string.comm_bulgaria);
                return countryName7;
            case "comm_ireland":
                String countryName8 = context.getString(R.string.comm_ireland);
                return countryName8;
            case "comm_singapore":
                String countryName9 = context.getString(R.string.comm_singapore);
                return countryName9;
            case "comm_slovakia":
                String countryName10 = context.getString(R.string.comm_slovakia);
                return countryName10;
            case "comm_slovenia":
                String countryName11 = context.getString(R.string.comm_slovenia);
                return countryName11;
            case "comm_uae":
                String countryName12 = context.getString(R.string.comm_uae);
                return countryName12;
            case "comm_estonia":
                String countryName13 = context.getString(R.string.comm_estonia);
                return countryName13;
            case "comm_hongkong":
                String countryName14 = context.getString(R.string.comm_hongkong);
                return countryName14;
            case "comm_luxembourg":
                String countryName15 = context.getString(R.string.comm_luxembourg);
                return countryName15;
            case "comm_saudiarabia":
                String countryName16 = context.getString(R.string.comm_saudiarabia);
                return countryName16;
            case "comm_lithuania":
                String countryName17 = context.getString(R.string.comm_lithuania);
                return countryName17;
            case "comm_srilanka":
                String countryName18 = context.getString(R.string.comm_srilanka);
                return countryName18;
            case "comm_southkorea":
                String countryName19 = context.getString(R.string.comm_southkorea);
                return countryName19;
            case "comm_indonesia":
                String countryName20 = context.getString(R.string.comm_indonesia);
                return countryName20;
            case "comm_switzerland":
                String countryName21 = context.getString(R.string.comm_switzerland);
                return countryName21;
            case "comm_algeria":
                String countryName22 = context.getString(R.string.comm_algeria);
                return countryName22;
            case "comm_malaysia":
                String countryName23 = context.getString(R.string.comm_malaysia);
                return countryName23;
            case "comm_maldives":
                String countryName24 = context.getString(R.string.comm_maldives);
                return countryName24;
            case "comm_finland":
                String countryName25 = context.getString(R.string.comm_finland);
                return countryName25;
            case "comm_armenia":
                String countryName26 = context.getString(R.string.comm_armenia);
                return countryName26;
            case "comm_austria":
                String countryName27 = context.getString(R.string.comm_austria);
                return countryName27;
            case "comm_unitedkingdom":
                String countryName28 = context.getString(R.string.comm_unitedkingdom);
                return countryName28;
            case "comm_bangladesh":
                String countryName29 = context.getString(R.string.comm_bangladesh);
                return countryName29;
            case "comm_ukraine":
                String countryName30 = context.getString(R.string.comm_ukraine);
                return countryName30;
            case "comm_egypt":
                String countryName31 = context.getString(R.string.comm_egypt);
                return countryName31;
            case "comm_bhutan":
                String countryName32 = context.getString(R.string.comm_bhutan);
                return countryName32;
            case "comm_netherlands":
                String countryName33 = context.getString(R.string.comm_netherlands);
                return countryName33;
            case "comm_india":
                String countryName34 = context.getString(R.string.comm_india);
                return countryName34;
            case "comm_italy":
                String countryName35 = context.getString(R.string.comm_italy);
                return countryName35;
            case "comm_bosnia":
                String countryName36 = context.getString(R.string.comm_bosnia);
                return countryName36;
            case "comm_nepal":
                String countryName37 = context.getString(R.string.comm_nepal);
                return countryName37;
            case "comm_qatar":
                String countryName38 = context.getString(R.string.comm_qatar);
                return countryName38;
            case "comm_spain":
                String countryName39 = context.getString(R.string.comm_spain);
                return countryName39;
            case "comm_portugal":
                String countryName40 = context.getString(R.string.comm_portugal);
                return countryName40;
            case "comm_canada":
                String countryName41 = context.getString(R.string.comm_canada);
                return countryName41;
            case "comm_belgium":
                String countryName42 = context.getString(R.string.comm_belgium);
                return countryName42;
            case "comm_cyprus":
                String countryName43 = context.getString(R.string.comm_cyprus);
                return countryName43;
            case "comm_france":
                String countryName44 = context.getString(R.string.comm_france);
                return countryName44;
            case "comm_greece":
                String countryName45 = context.getString(R.string.comm_greece);
                return countryName45;
            case "comm_germany":
                String countryName46 = context.getString(R.string.comm_germany);
                return countryName46;
            case "comm_israel":
                String countryName47 = context.getString(R.string.comm_israel);
                return countryName47;
            case "comm_kuwait":
                String countryName48 = context.getString(R.string.comm_kuwait);
                return countryName48;
            case "comm_pakistan":
                String countryName49 = context.getString(R.string.comm_pakistan);
                return countryName49;
            case "comm_latvia":
                String countryName50 = context.getString(R.string.comm_latvia);
                return countryName50;
            case "comm_thailand":
                String countryName51 = context.getString(R.string.comm_thailand);
                return countryName51;
            case "comm_mexico":
                String countryName52 = context.getString(R.string.comm_mexico);
                return countryName52;
            case "comm_norway":
                String countryName53 = context.getString(R.string.comm_norway);
                return countryName53;
            case "comm_unitedstates":
                String countryName54 = context.getString(R.string.comm_unitedstates);
                return countryName54;
            case "comm_philippines":
                String countryName55 = context.getString(R.string.comm_philippines);
                return countryName55;
            case "comm_poland":
                String countryName56 = context.getString(R.string.comm_poland);
                return countryName56;
            case "comm_russia":
                String countryName57 = context.getString(R.string.comm_russia);
                return countryName57;
            case "comm_serbia":
                String countryName58 = context.getString(R.string.comm_serbia);
                return countryName58;
            case "comm_sweden":
                String countryName59 = context.getString(R.string.comm_sweden);
                return countryName59;
            case "comm_taiwan":
                String countryName60 = context.getString(R.string.comm_taiwan);
                return countryName60;
            case "comm_turkey":
                String countryName61 = context.getString(R.string.comm_turkey);
                return countryName61;
            case "comm_australia":
                String countryName62 = context.getString(R.string.comm_australia);
                return countryName62;
            case "comm_vietnam":
                String countryName63 = context.getString(R.string.comm_vietnam);
                return countryName63;
            case "comm_czechrepublic":
                String countryName64 = context.getString(R.string.comm_czechrepublic);
                return countryName64;
            case "comm_croatia":
                String countryName65 = context.getString(R.string.comm_croatia);
                return countryName65;
            // An unknown key yields an empty name rather than failing, so the row shows only the
            // code part, e.g. "(FR)".
            default:
                return "";
        }
    }

    /**
     * Looks up the three child views once per inflated row, so binding does no view searches.
     */
    public static final class CountryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView flagView;
        private final TextView nameView;
        private final TextView codeView;

        public CountryViewHolder(View view) {
            super(view);
            // These IDs must exist in layout_recycler_country_tile. A missing one leaves its field
            // null, and binding that row then fails.
            View flag = view.findViewById(R.id.image_flag_list);
            this.flagView = (ImageView) flag;
            View name = view.findViewById(R.id.textView_countryName);
            this.nameView = (TextView) name;
            View code = view.findViewById(R.id.textView_code);
            this.codeView = (TextView) code;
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

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Follows the list's size at call time.
        return this.countries.size();
    }

    /**
     * Lint is suppressed because the displayed name is built by concatenation rather than from a
     * formatted resource.
     */
    @SuppressLint({"SetTextI18n"})
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        CountryCode countryCode = this.countries.get(position);
        // getFlagFile must be a file name relative to the WebContent/images/Flag asset folder.
        // Glide loads asynchronously and cancels any earlier request on the same ImageView, so a
        // recycled row does not show a stale flag.
        Glide.with(this.context).load("file:///android_asset/WebContent/images/Flag/" + countryCode.getFlagFile()).into(holder.getFlagView());
        TextView nameView = holder.getNameView();
        String countryName = getCountryName(countryCode.getNameKey());
        String isoCode = countryCode.getIsoCode();
        // Locale.ROOT keeps upper-casing independent of the device language. For example, "it"
        // becomes "IT" rather than the dotted "İT" produced under a Turkish locale.
        Locale LOCALE = Locale.ROOT;
        String upperCase = isoCode.toUpperCase(LOCALE);
        // No space is inserted, so a name "X" with ISO code "fr" shows as "X(FR)".
        nameView.setText(countryName + "(" + upperCase + ")");
        holder.getCodeView().setText(countryCode.getCode());
        // The listener is reset on every bind, so a recycled row reports the entry it currently
        // shows, not the one it was first bound to.
        holder.itemView.setOnClickListener(view -> onItemClick(this, countryCode, view));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent keeps
        // the tile's layout params.
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycler_country_tile, parent, false);
        return new CountryViewHolder(viewInflate);
    }
}

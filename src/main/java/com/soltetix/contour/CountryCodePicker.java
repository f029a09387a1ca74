/*
 * An activity that lists countries parsed with Gson from the JSON string in the "MasterData" extra
 * and returns the one the user picks. onCreate parses, binds views, then sets the adapter, so
 * countryData must be parsed before setupRecyclerView. A pick returns RESULT_OK with the code and
 * flag file as extras; the close image finishes without setting a result.
 */
package com.soltetix.contour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.entry.CountryCode;
import app.entry.CountryList;
import com.google.gson.Gson;

import com.soltetix.contour.hk.R;

public final class CountryCodePicker extends AppCompatActivity implements CountryAdapter.OnCountryClickListener {
    private RecyclerView recyclerView;
    private ImageView closeImage;
    private CountryList countryData;

    private final void bindViews() {
        this.recyclerView = findViewById(R.id.recycler_countryDialog);
        this.closeImage = findViewById(R.id.img_dismiss);
        closeImage.setOnClickListener(clickEvent -> onCloseClicked(this, clickEvent));
    }

    /**
     * Finishing without setResult sends RESULT_CANCELED to the caller.
     */
    private static final void onCloseClicked(CountryCodePicker picker, View view) {
        picker.finish();
    }

    private final void parseMasterData(String masterData) {
        // Gson returns null for a null string, so a missing extra leaves countryData null.
        this.countryData = new Gson().fromJson(masterData, CountryList.class);
        System.out.println(countryData);
    }

    private final void setupRecyclerView() {
        List<CountryCode> countries;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // When there is no parsed data or no country list, no adapter is set and the list stays
        // empty.
        if (countryData != null) {
            countries = countryData.getCountryCodes();
        } else {
            countries = null;
        }
        if (countries != null) {
            CountryAdapter adapter = new CountryAdapter(this, countries, this);
            this.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onCountryClick(CountryCode countryCode) {
        Intent intent = new Intent();
        // The caller reads the result under "selectCountryCode" and "selectCountryFlag".
        intent.putExtra("selectCountryCode", countryCode.getCode());
        intent.putExtra("selectCountryFlag", countryCode.getFlagFile());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdge.enable(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_code_picker);
        parseMasterData(getIntent().getStringExtra("MasterData"));
        bindViews();
        setupRecyclerView();
    }
}

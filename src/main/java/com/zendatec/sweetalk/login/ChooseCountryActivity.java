/*
 * Shows every country from LanguageNames, sorted by the device locale's collation and grouped
 * under first-letter headers. A tap copies the chosen country, tags it with the eventCode read
 * from the launching intent, posts it on the default EventBus and closes the page. Subscribers use
 * that eventCode to tell apart the pickers opened for different screens.
 */
package com.zendatec.sweetalk.login;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.country.Country;
import app.country.CountryAdapter;
import app.country.CountryItem;
import app.country2.LanguageNames;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Country picker of the phone screens. Lists the countries by name under letter headers; the
 * chosen one is posted as a Country carrying the caller's "event_code" extra (2 register, 3 reset
 * password, 4 bind phone), then the page closes.
 */
public class ChooseCountryActivity extends SlideActivity {

    /**
     * 0 when the launching intent has no event_code extra.
     */
    public int eventCode;
    public RecyclerView recyclerView;
    public CountryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        // The root view is padded by the system-bar insets so the content stays clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), ChooseCountryActivity::applyWindowInsets);
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.choose_country);
        eventCode = getIntent().getIntExtra("event_code", 0);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CountryAdapter(this, new CountryAdapter.OnCountrySelectedListener() {
            @Override
            public void onSelected(Country country) {
                chooseCountry(country);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setItems(buildItems(), true);
    }

    /**
     * Countries sorted by name, each run of one first letter under a header with that letter; the
     * last row of a run is marked so its divider can be hidden.
     */
    public ArrayList<CountryItem> buildItems() {
        // Sorting a copy leaves the list from LanguageNames in its own order.
        ArrayList<Country> countries = new ArrayList<>(LanguageNames.getCountries(this));
        // A Collator for the default locale orders names by that language's rules instead of raw
        // char values.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(countries, (a, b) -> collator.compare(a.name, b.name));

        ArrayList<CountryItem> items = new ArrayList<>();
        String letter = null;
        for (Country country : countries) {
            // The header key is the name's first char in upper case; an empty name gets the key ""
            // and sits under a header with empty text.
            String first = country.name.isEmpty() ? "" : country.name.substring(0, 1).toUpperCase(Locale.getDefault());
            if (!first.equals(letter)) {
                // Before each new header, the row above it (the previous run's last country) is
                // marked isLast.
                if (!items.isEmpty()) {
                    items.get(items.size() - 1).isLast = true;
                }
                letter = first;
                CountryItem header = new CountryItem();
                header.isHeader = true;
                header.country = new Country();
                header.country.name = first;
                items.add(header);
            }
            CountryItem item = new CountryItem();
            item.country = country;
            items.add(item);
        }
        // The final run has no header after it, so its last row is marked here: Albania, Algeria,
        // Brazil gives A, Albania, Algeria (last), B, Brazil (last).
        if (!items.isEmpty()) {
            items.get(items.size() - 1).isLast = true;
        }
        return items;
    }

    public void chooseCountry(Country country) {
        if (country == null) {
            return;
        }
        // A fresh Country is posted so the adapter's object is left unchanged; only id, name, code
        // and iso are carried over, with eventCode added.
        Country chosen = new Country();
        chosen.id = country.id;
        chosen.name = country.name;
        chosen.code = country.code;
        chosen.iso = country.iso;
        chosen.eventCode = eventCode;
        EventBus.getDefault().post(chosen);
        finish();
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }
}

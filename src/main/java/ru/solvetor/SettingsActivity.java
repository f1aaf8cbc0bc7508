/*
 * Builds the preference screen in onPostCreate and wires a listener to each of its items. The blog
 * notification checkbox starts or stops NotificationService, and the checkbox is removed from the
 * screen unless the language is ru, uk or bg. The exclude-shops list starts empty and is filled
 * when ExcludeShopsDialogTask returns the shop list. The currency summary tracks the chosen entry.
 * The clear-history button issues a delete on the search history table.
 */
package ru.solvetor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

import ru.solvetor.model.Shop;
import ru.solvetor.model.ShopListResponse;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.service.NotificationService;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.widget.MultiSelectListPreference;

/**
 * Simple preferences activity. It covers:
 * - receive the shop list from the server
 * - populate the preferences with the names and IDs of all shops.
 * - "Currency"
 * - "Exclude shops"
 * - "Enable blog notifications"
 * - "Clear search history" button
 * @package ru.solvetor
 */
public class SettingsActivity extends PreferenceActivity {

    private static final String LOG_TAG = "SettingsActivity";

    /**
     * Kept as a field so the task's onPostExecute can fill it in. It is assigned before the task
     * is started.
     */
    private MultiSelectListPreference excludeShops;

    @Override
    @SuppressWarnings("deprecation")
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Must run before any findPreference call, because those look the keys up in this XML.
        addPreferencesFromResource(R.xml.preferences);

        Locale locale = getResources().getConfiguration().locale;
        boolean isRuLocale = false;
        // Only the language code is compared, so a locale such as uk_UA matches through "uk".
        if (locale.getLanguage().equals("ru") || locale.getLanguage().equals("uk") || locale.getLanguage().equals("bg")) {
            isRuLocale = true;
        }
        // "blog_notifications" checkbox
        CheckBoxPreference blogNotificationsNewPosts = (CheckBoxPreference) findPreference("blog_notifications_new_posts");
        blogNotificationsNewPosts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // A CheckBoxPreference delivers its new value as a Boolean, which is unboxed here.
                boolean isChecked = (boolean) o;
                Intent notificationService = new Intent(getBaseContext(), NotificationService.class);
                if (isChecked) {
                    Log.v(LOG_TAG, "Blog notifications: checked");
                    startService(notificationService);
                } else {
                    Log.v(LOG_TAG, "Blog notifications: unchecked");
                    try {
                        stopService(notificationService);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Stop service error: " + e.getMessage());
                    }
                }
                // Returning true lets the preference store the new checked state.
                return true;
            }
        });
        // The listener is attached before removal, but once removed, the checkbox is no longer
        // shown, so it cannot fire.
        if (!isRuLocale) {
            getPreferenceScreen().removePreference(blogNotificationsNewPosts);
        }

        // "exclude_shops" multiselect list
        excludeShops = (MultiSelectListPreference) findPreference("exclude_shops");
        // load shops list from server
        new ExcludeShopsDialogTask().execute();
        excludeShops.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Expects the multi-select preference to pass a CharSequence array; any other type
                // throws ClassCastException. The change is only logged and always accepted.
                List<CharSequence>  selectedEntries = Arrays.asList((CharSequence[]) newValue);
                Log.v(LOG_TAG, "Exclude shops: " + selectedEntries.toString());
                return true;
            }
        });

        // currency
        final ListPreference currency = (ListPreference) findPreference("currency");
        // current value as a summary
        currency.setSummary(currency.getEntry());
        currency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v(LOG_TAG, "Change currency to " + newValue);
                // Maps the stored value back to its label through the matching index, for example
                // value index 2 gives entries[2]. newValue must therefore be one of the list's
                // entry values.
                int index = currency.findIndexOfValue(newValue.toString());
                CharSequence selectedEntry = currency.getEntries()[index];
                currency.setSummary(selectedEntry);

                Toast.makeText(
                    getBaseContext(),
                    getString(R.string.refresh_app_required),
                    Toast.LENGTH_SHORT
                ).show();
                return true;
            }
        });

        // "Clear search history" button
        Preference buttonClearSearchHistory = findPreference("clear_search_history");
        buttonClearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                // A null selection and null arguments apply no filter, so the delete request
                // covers the whole history table.
                Log.d(LOG_TAG, "Clear search history");
                // clean search history
                getContentResolver().delete(
                    SolvetorContract.SearchHistoryTable.CONTENT_URI,
                    null,
                    null
                );
                // notify user
                Toast.makeText(
                    getBaseContext(),
                    getString(R.string.search_cache_cleared),
                    Toast.LENGTH_SHORT
                ).show();

                return true;
            }
        });
    }

    private class ExcludeShopsDialogTask extends AsyncTask<String, Integer, ShopListResponse> {
        @Override
        protected ShopListResponse doInBackground(String... params) {
            // An empty parameter list, so the URL carries only what HttpUtil.buildUrl adds itself.
            String url = HttpUtil.buildUrl(getBaseContext(), "/api/shops.php", new LinkedList<NameValuePair>());

            ShopListResponse response;
            Gson gson = new Gson();
            // Network and parse failures are only logged and give a null response, which
            // onPostExecute treats as having no shops.
            try (Reader targetReader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(targetReader, ShopListResponse.class);
            } catch (Exception e) {
                response = null;
                Log.v(LOG_TAG, "Exception: " + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(ShopListResponse shopListResponse) {
            super.onPostExecute(shopListResponse);
            // A null response, a missing list or an empty list all leave the preference's entries
            // unchanged.
            if (shopListResponse == null || shopListResponse.getShops() == null
                    || shopListResponse.getShops().size() == 0) {
                Log.w(LOG_TAG, "No shops");
                return;
            }

            // label - value
            // show label and write value
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            // labels and values are filled in step, so entry i shows shop i's domain and stores
            // that shop's id as text, for example id 7 becomes "7".
            for (Shop shop : shopListResponse.getShops()) {
                labels.add(shop.getDomain());
                values.add(String.valueOf(shop.getId()));
                Log.v(LOG_TAG, shop.getId() + ": " + shop.getDomain());
            }
            excludeShops.setEntries(labels.toArray(new String[labels.size()]));
            excludeShops.setEntryValues(values.toArray(new String[values.size()]));
            excludeShops.refreshSummary();
        }
    }

}

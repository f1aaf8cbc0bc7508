/*
 * Shows the search form and, on wide layouts, a result pane that starts with a dashboard. onCreate
 * seeds default preferences, may start the new-post notification service, and restores the last
 * search parameters. The form fragment calls onPressSearchButton, which stores and validates the
 * parameters before startSearch runs. startSearch logs the search and then either replaces the
 * result pane or opens SearchResultActivity with the same keys. refreshFragment repeats the last
 * search with the stored fields.
 */
package ru.solvetor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Currency;
import java.util.Locale;

import ru.solvetor.service.NotificationService;

/**
 * Форма поиска
 * Страница, на которой кнопка поиска и настройки поиска
 * Показывается дашборд
 */
public class SearchActivity extends AbstractDrawerActivity
        implements SearchFormFragment.Callbacks,
        SearchResultFragment.OnRefreshSelected {
    private static final String LOG_TAG = "SearchActivity";
    /**
     * True only when the layout has a result_container, which decides where startSearch shows
     * results.
     */
    private boolean mTwoPane;
    //параметры поиска
    private String query;
    private float priceFrom;
    private float priceTo;
    private boolean inStock;
    private boolean isFreeShipping;
    private String sortBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // При первом запуске включаем настройку "preview"
        boolean containsPreview = PreferenceManager.getDefaultSharedPreferences(this).contains("preview");
        // The "preview" flag is written only when absent, so an existing choice is kept.
        if (!containsPreview) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("preview", true);
            editor.apply();
        }

        // The rating prompt and the service start are skipped entirely while offline.
        if (isNetworkAvailable()) {
            AppRater.app_launched(this);

            // Определяем, запущен ли демон, определяющий новые посты
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("blog_notifications_new_posts", false)
                    && !isNotificationServiceRunning()) {
                Log.v(LOG_TAG, "Service not started. Start again");
                startService(new Intent(getBaseContext(), NotificationService.class));
            } else {
                Log.v(LOG_TAG, "Service already started");
            }
        }

        setupCurrency();

        if (!"ru.chinapricespro".equals("ru.chinapricespro")) {
            initAds();
        }

        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("mQuery");
            priceFrom = savedInstanceState.getFloat("price_from");
            priceTo = savedInstanceState.getFloat("price_to");
            inStock = savedInstanceState.getBoolean("in_stock");
            isFreeShipping = savedInstanceState.getBoolean("is_free_shipping");
            sortBy = savedInstanceState.getString("sort_by");
        }

        if (findViewById(R.id.result_container) != null) {
            //есть контейнер для результатов поиска (под пунктом результаты)
            mTwoPane = true;
            DashboardFragment dashboardFragment = DashboardFragment.newInstance();
            // The dashboard fills an empty result pane until the first search replaces it; a
            // restored result fragment stays.
            if (getSupportFragmentManager().findFragmentById(R.id.result_container) == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.result_container, dashboardFragment)
                        .commit();
            }
        }
    }

    /**
     * Установка валюты
     */
    private void setupCurrency() {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The currency is derived from the default locale only once. Currency.getInstance
            // throws for locales without a supported country, and that failure is reported to
            // Firebase.
            if (!sharedPreferences.contains("currency")) {
                // Если валюта не установлена то устанавливаем ее
                sharedPreferences.edit()
                        .putString("currency", Currency.getInstance(Locale.getDefault()).getCurrencyCode()).apply();
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Cannot set currency");
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Инициализация рекламы
     */
    private void initAds() {
        final AdMobManager adMobManager = AdMobManager.getInstance(getApplicationContext());

        final NativeExpressAdView homeAd = adMobManager.getHomeNativeMedium();
        final RelativeLayout adHomeContainer = (RelativeLayout) findViewById(R.id.container_ad);
        if (homeAd != null && adHomeContainer != null) {
            // A view can have only one parent, so the shared ad view is detached from its previous
            // container before being added here.
            final ViewParent parent = homeAd.getParent();
            if (parent != null) {
                ((RelativeLayout) homeAd.getParent()).removeView(homeAd);
            }
            adHomeContainer.removeAllViews();
            adHomeContainer.addView(homeAd);
            // Показываем его
            adHomeContainer.setVisibility(View.VISIBLE);
        }
        // Fullscreen ads are initialised after the home ad is placed.
        adMobManager.initFullscreen(this);
    }

    /**
     * Обработка клика на кнопке "поиск" из фрагмента SearchFormFragment
     *
     * @param query          запрос
     * @param priceFrom      цена от
     * @param priceTo        цена до
     * @param inStock        только в наличии
     * @param isFreeShipping только с бесплатной доставкой
     * @param sortBy         тип сортировки
     */
    @Override
    public void onPressSearchButton(String query, float priceFrom, float priceTo,
                                    boolean inStock, boolean isFreeShipping, String sortBy) {
        // The fields are stored before validation, so even a rejected query is saved by
        // onSaveInstanceState.
        this.query = query;
        this.priceFrom = priceFrom;
        this.priceTo = priceTo;
        this.inStock = inStock;
        this.isFreeShipping = isFreeShipping;
        this.sortBy = sortBy;

        // The trimmed query is checked: blank input gets the required message, and a single
        // character such as " a " (length 1 after trimming) gets the minimum-length message.
        if (query.trim().equals("")) {//пустой запрос
            Toast.makeText(this, R.string.form_query_required, Toast.LENGTH_LONG).show();
        } else if (query.trim().length() < 2) {//некорректный запрос
            Toast.makeText(this, R.string.form_query_minlen_less_3, Toast.LENGTH_LONG).show();
        } else {//запрос корректен, запускаем поиск
            startSearch();
        }
    }

    /**
     * Запуск поиска по заданым параметрам
     */
    private void startSearch() {
        // Логируем данный поиск
        final Bundle params = new Bundle();
        // The analytics event uses the same keys as the intent extras and the saved state.
        params.putString("mQuery", query);
        params.putFloat("price_from", priceFrom);
        params.putFloat("price_to", priceTo);
        params.putBoolean("in_stock", inStock);
        params.putBoolean("is_free_shipping", isFreeShipping);
        params.putString("sort_by", sortBy);
        mFirebaseAnalytics.logEvent("Search", params);

        // On a two-pane layout a fresh result fragment replaces the dashboard or the previous
        // results.
        if (mTwoPane) { //есть вторая панель, поэтому результаты показываем в ней
            final SearchResultFragment searchResultFragment =
                    SearchResultFragment.newInstance(query, priceFrom, priceTo, inStock, isFreeShipping, sortBy);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.result_container, searchResultFragment)
                    .commit();
        } else { //вторая панель отсутствует, поэтому перечидываем результаты в другую активити
            // On a single-pane layout the parameters travel as extras under the same keys.
            final Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("mQuery", query);
            intent.putExtra("price_from", priceFrom);
            intent.putExtra("price_to", priceTo);
            intent.putExtra("in_stock", inStock);
            intent.putExtra("is_free_shipping", isFreeShipping);
            intent.putExtra("sort_by", sortBy);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mQuery", query);
        outState.putFloat("price_from", priceFrom);
        outState.putFloat("price_to", priceTo);
        outState.putBoolean("in_stock", inStock);
        outState.putBoolean("is_free_shipping", isFreeShipping);
        outState.putString("sort_by", sortBy);
    }

    @Override
    public void refreshFragment() {
        startSearch();
    }

    /**
     * Сервис проверки новых постов на сайте работает или нет
     * (при ошибке считается работающим)
     */
    private boolean isNotificationServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Running services are matched by class name; Integer.MAX_VALUE lists them without a
            // limit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

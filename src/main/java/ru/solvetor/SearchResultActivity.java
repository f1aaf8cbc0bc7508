/*
 * Shows search results by reading the query and filters from the launching Intent's extras and
 * placing a SearchResultFragment built from them into R.id.content. When refreshFragment is called
 * through SearchResultFragment.OnRefreshSelected, it rebuilds that fragment from the same extras.
 */
package ru.solvetor;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

public class SearchResultActivity extends AbstractDrawerActivity implements SearchResultFragment.OnRefreshSelected{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		upHome = true;
		upTitle = getString(R.string.title_activity_search);
		setContentView(R.layout.activity_search_result);

		// In landscape, when isLarge() is true, the activity finishes before any fragment is
		// added.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isLarge()) {
			finish();
			return;
		}
		if(!"ru.chinapricespro".equals("ru.chinapricespro"))
		{
			InterstitialAd fullscreen = AdMobManager.getInstance(this).getFullscreen();

			if(fullscreen != null)
			{
				fullscreen.show();
				AdMobManager.getInstance(this).initFullscreen(this);
			}

		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, and adding again would stack a second copy.
		if (savedInstanceState == null) {

			SearchResultFragment fragment = SearchResultFragment.newInstance(getIntent().getStringExtra("mQuery"), getIntent().getFloatExtra("price_from", 0), getIntent().getFloatExtra("price_to", 0), getIntent().getBooleanExtra("in_stock", false), getIntent().getBooleanExtra("is_free_shipping", false), getIntent().getStringExtra("sort_by"));

			getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
		}

		setDrawerToFront();
	}

	@Override
	public void refreshFragment() {
		SearchResultFragment fragment = SearchResultFragment.newInstance(getIntent().getStringExtra("mQuery"), getIntent().getFloatExtra("price_from", 0), getIntent().getFloatExtra("price_to", 0), getIntent().getBooleanExtra("in_stock", false), getIntent().getBooleanExtra("is_free_shipping", false), getIntent().getStringExtra("sort_by"));

		// replace swaps in a fresh fragment built from the same extras, discarding the old
		// fragment's state.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	}
}

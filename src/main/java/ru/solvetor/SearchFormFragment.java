/*
 * Builds a product search form with a query field that offers suggestions, two price bounds,
 * in-stock and free-shipping switches and a sort spinner. It passes the values to the host
 * activity through Callbacks when the search button or the keyboard search action is pressed. The
 * host is bound in onAttach and replaced by a no-op in onDetach, so a search fired while detached
 * goes nowhere. Each edit of a non-empty query starts a SuggestTask that reads matching
 * search-history rows and, when three or fewer match, adds server suggestions parsed from JSON.
 * Picking a suggestion refills the other fields, and voice input fills the query through
 * onActivityResult.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.adapter.SuggestAdapter;
import ru.solvetor.model.Autocomplete;
import ru.solvetor.model.AutocompleteItem;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.util.HttpUtil;

public class SearchFormFragment extends Fragment {
	private static final String LOG_TAG = "SearchFormFragment";
	private AutoCompleteTextView queryEditText;
	private EditText priceFromEditText;
	private EditText priceToEditText;
	private Switch inStockCheckBox;
	private Switch isFreeShippingCheckBox;
	private Spinner sortBy;
	private ImageButton btnSearch;

	/**
	 * Starts as the no-op callbacks so search() can run before onAttach or after onDetach without
	 * a null check.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * Request code that onActivityResult checks to recognise the speech recognizer's reply; the
	 * launch and the check must use the same value.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private ImageButton btnVoice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_form, container, false);
		btnSearch = (ImageButton) v.findViewById(R.id.btnSearch);

		btnVoice = (ImageButton) v.findViewById(R.id.btn_voice);

		queryEditText =(AutoCompleteTextView) v.findViewById(R.id.query);
		priceFromEditText = (EditText) v.findViewById(R.id.priceFrom);
		priceToEditText = (EditText) v.findViewById(R.id.priceTo);
		inStockCheckBox = (Switch) v.findViewById(R.id.inStock);
		isFreeShippingCheckBox = (Switch) v.findViewById(R.id.isFreeShipping);
		sortBy = (Spinner) v.findViewById(R.id.sort_by);
		// Spinner labels come from R.array.form_sort, while search() and the suggestion handler
		// map positions into R.array.form_sort_values by index, so both arrays must list their
		// entries in the same order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.form_sort));
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		sortBy.setAdapter(adapter);

		try {
			// Currency preference defaults to USD; a code that matches no branch leaves the
			// layout's own hint in place, and any exception while reading it or setting hints is
			// swallowed so the form still opens.
			String currency = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currency", "USD");
			Log.v(LOG_TAG, "Currency: " + currency);

			if(currency.equals("USD")) {
				priceFromEditText.setHint(getString(R.string.hint_usd));
				priceToEditText.setHint(getString(R.string.hint_usd));
			} else if(currency.equals("EUR")) {
				priceFromEditText.setHint(getString(R.string.hint_euro));
				priceToEditText.setHint(getString(R.string.hint_euro));
			}  else if(currency.equals("RUB")) {
				priceFromEditText.setHint(getString(R.string.hint_rub));
				priceToEditText.setHint(getString(R.string.hint_rub));
			}  else if(currency.equals("UAH")) {
				priceFromEditText.setHint(getString(R.string.hint_uah));
				priceToEditText.setHint(getString(R.string.hint_uah));
			}  else if(currency.equals("CNY")) {
				priceFromEditText.setHint(getString(R.string.hint_cny));
				priceToEditText.setHint(getString(R.string.hint_cny));
			}  else if(currency.equals("GBP")) {
				priceFromEditText.setHint(getString(R.string.hint_gbp));
				priceToEditText.setHint(getString(R.string.hint_gbp));
			}  else if(currency.equals("BYR")) {
				priceFromEditText.setHint(getString(R.string.hint_byr));
				priceToEditText.setHint(getString(R.string.hint_byr));
			}  else if(currency.equals("KZT")) {
				priceFromEditText.setHint(getString(R.string.hint_kzt));
				priceToEditText.setHint(getString(R.string.hint_kzt));
			} else if(currency.equals("AUD")) {
				priceFromEditText.setHint(getString(R.string.hint_aud));
				priceToEditText.setHint(getString(R.string.hint_aud));
			} else if(currency.equals("MXN")) {
				priceFromEditText.setHint(getString(R.string.hint_mxn));
				priceToEditText.setHint(getString(R.string.hint_mxn));
			} else if(currency.equals("CAD")) {
				priceFromEditText.setHint(getString(R.string.hint_cad));
				priceToEditText.setHint(getString(R.string.hint_cad));
			} else if(currency.equals("MYR")) {
				priceFromEditText.setHint(getString(R.string.hint_myr));
				priceToEditText.setHint(getString(R.string.hint_myr));
			} else if(currency.equals("BRL")) {
				priceFromEditText.setHint(getString(R.string.hint_brl));
				priceToEditText.setHint(getString(R.string.hint_brl));
			}
		} catch (Exception e){
		}

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard search action starts a search; returning false for other
				// actions lets the view handle them as usual.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					handled = true;
				}
				return handled;
			}
		});

		// initAutocomplete and initClearButton each add their own TextWatcher to the query field,
		// so both run on every edit.
		initAutocomplete();

		initClearButton();

		// The voice button is wired only if some activity can handle speech recognition; otherwise
		// it is disabled and hidden.
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			btnVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();

					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

					// Asks for a single result, since onActivityResult uses only the first match.
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

					try {
						startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
						// The query is cleared only after the recognizer has launched; if no
						// activity is found the text stays and the error is logged.
						queryEditText.setText("");
					} catch (ActivityNotFoundException e) {
						Log.e(LOG_TAG, "btnVoice ActivityNotFoundException: " + e.getMessage());
					}
				}
			});
		} else {
			btnVoice.setEnabled(false);
			btnVoice.setVisibility(View.GONE);
		}

		return v;
	}

	private void initClearButton() {
		// Bounds are set by hand because setCompoundDrawables draws a drawable using its own
		// bounds; the touch handler also reads these bounds to find where the icon starts.
		final Drawable btnClearActived = getResources().getDrawable(R.drawable.ic_clear_search_api_holo_light);
		btnClearActived.setBounds(0, 0, btnClearActived.getMinimumWidth(), btnClearActived.getMinimumHeight());

		final Drawable btnClearDisabled = getResources().getDrawable(R.drawable.ic_clear_search_api_disabled_holo_light);
		btnClearDisabled.setBounds(0, 0, btnClearDisabled.getMinimumWidth(), btnClearDisabled.getMinimumHeight());

		// The field starts with the greyed icon; the TextWatcher below switches icons as text
		// appears or is emptied.
		queryEditText.setCompoundDrawables(null, null, btnClearDisabled, null);

		queryEditText.setOnTouchListener(new View.OnTouchListener() {
			final int DRAWABLE_LEFT = 0;
			final int DRAWABLE_TOP = 1;
			final int DRAWABLE_RIGHT = 2;
			final int DRAWABLE_BOTTOM = 3;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The icon's left edge is the view's right coordinate minus the icon width;
					// for example, with a right edge at 700 and a 48-pixel icon, a release at x
					// 652 or more counts as a tap on the icon.
					int leftEdgeOfRightDrawable = queryEditText.getRight() - queryEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
					if (event.getRawX() >= leftEdgeOfRightDrawable) {
						queryEditText.setText("");
						// Returning true consumes the release, so the tap only clears the text and
						// the field does not also handle it.
						return true;
					}
				}
				return false;
			}
		});
		queryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Any text shows the active clear icon; an empty field goes back to the greyed
				// one.
				if (charSequence.length() > 0) {
					queryEditText.setCompoundDrawables(null, null, btnClearActived, null);
				} else {
					queryEditText.setCompoundDrawables(null, null, btnClearDisabled, null);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	private void initAutocomplete() {
		// The adapter starts with no items; SuggestTask.onPostExecute fills it with each finished
		// lookup.
		final SuggestAdapter suggestAdapter = new SuggestAdapter(getActivity(), R.layout.autocomplete_item, null);
		queryEditText.setAdapter(suggestAdapter);

		queryEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a suggestion copies its stored filters into the form; formatFloat turns
				// prices of 0 or less into empty fields.
				AutocompleteItem item = suggestAdapter.getItem(position);
				priceFromEditText.setText(formatFloat(item.getPriceFrom()));
				priceToEditText.setText(formatFloat(item.getPriceTo()));
				inStockCheckBox.setChecked(item.isInStock());
				isFreeShippingCheckBox.setChecked(item.isFreeShipping());
				// The stored sort key is looked up in form_sort_values; if no entry equals it, the
				// spinner falls back to position 0.
				int pos = 0;
				TypedArray sort_values = getResources().obtainTypedArray(R.array.form_sort_values);
				for (int i=0; i< sort_values.length(); i++) {
					if(sort_values.getString(i).equals(item.getSortBy())) {
						pos = i;
						break;
					}
				}
				// The TypedArray must be recycled after use, and this happens only after the loop
				// has read the matching index.
				sort_values.recycle();
				sortBy.setSelection(pos);
			}
		});

		queryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				String input = charSequence.toString();
				// Each non-empty edit launches a separate task and none is cancelled, so whichever
				// task finishes last sets the list shown.
				if (input.length() > 0) {
					new SuggestTask(input).execute();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful reply for this request code is used; its first result becomes the
		// query, and setText fires the TextWatchers, so suggestions load for it as well.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			queryEditText.setText(matches.get(0));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when nothing has focus; the catch turns that case, like
			// any other failure, into a log line.
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		catch(Exception e){
			Log.e(LOG_TAG, "Can not hide keyboard: " + e.getMessage());
		}
	}

	private void search() {
		hideKeyboard();

		// An empty or unparsable price becomes 0; for example, "abc" logs an error and sends 0 for
		// that bound.
		float priceFrom = 0;
		if(priceFromEditText.getText().toString().length() != 0) {
			try {
				priceFrom = Float.parseFloat(priceFromEditText.getText().toString());
			} catch (NumberFormatException e) {
				priceFrom = 0;
				Log.e(LOG_TAG, "priceFrom NumberFormatException: " + e.getMessage());
			}
		}

		float priceTo = 0;
		if(priceToEditText.getText().toString().length() != 0) {
			try {
				priceTo = Float.parseFloat(priceToEditText.getText().toString());
			} catch (NumberFormatException e) {
				priceTo = 0;
				Log.e(LOG_TAG, "priceTo NumberFormatException: " + e.getMessage());
			}
		}

		// The selected spinner position indexes form_sort_values to give the sort key passed to
		// the callback, and the TypedArray is recycled once the call returns.
		TypedArray sort_values = getResources().obtainTypedArray(R.array.form_sort_values);
		mCallbacks.onPressSearchButton(queryEditText.getText().toString(), priceFrom, priceTo, inStockCheckBox.isChecked(), isFreeShippingCheckBox.isChecked(), sort_values.getString(sortBy.getSelectedItemPosition()));
		sort_values.recycle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws if the host activity does not implement Callbacks, so a host without it fails at
		// attach time rather than on the first search.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Resetting to the no-op drops the reference to the departed activity.
		mCallbacks = sDummyCallbacks;
	}

	public interface Callbacks {
		public void onPressSearchButton(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy);
	}

	/**
	 * Shared no-op implementation that ignores every search while no activity is attached.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onPressSearchButton(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy) {
		}
	};

	/**
	 * Returns true only when an active network exists and reports itself connected; a null
	 * NetworkInfo means there is no network.
	 */
	private boolean isConnected(){
		ConnectivityManager connMgr = (ConnectivityManager)  getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Looks up suggestions off the main thread and hands the list to the adapter on the main
	 * thread in onPostExecute; execute() is called with no parameters because the input comes from
	 * the constructor.
	 */
	protected class SuggestTask extends AsyncTask<String, Integer, List<AutocompleteItem>> {
		private String input;

		public SuggestTask(String input) {
			// The trimmed text is used both in the history LIKE pattern and as the server's term
			// parameter.
			this.input = input.trim();
		}

		@Override
		protected List<AutocompleteItem> doInBackground(String ... params) {
			List<AutocompleteItem> suggests = new ArrayList<AutocompleteItem>();

			// When the fragment is no longer attached there is no activity to query, so an empty
			// list comes back.
			if(!isAdded()) {
				return suggests;
			}

			ContentResolver contentResolver = getActivity().getContentResolver();

			Cursor cursor;
			try {
				// Matches history rows whose query contains the input anywhere; for example,
				// "phone" matches "red phone case". A failed query returns an empty list.
				cursor = contentResolver.query(SolvetorContract.SearchHistoryTable.CONTENT_URI, null,
					"query LIKE ?", new String[]{"%" + input + "%"}, null);
			} catch (Exception e) {
				Log.e(LOG_TAG, "SuggestTask: " + e.getMessage());
				return suggests;
			}

			if(cursor != null){
				while(cursor.moveToNext()) {
					AutocompleteItem item = new AutocompleteItem();
					// History rows are marked local and carry every saved filter, so selecting one
					// restores the whole form.
					item.setLocal(true);
					item.setQuery(cursor.getString(cursor.getColumnIndex("query")));
					item.setPriceFrom(cursor.getFloat(cursor.getColumnIndex("price_from")));
					item.setPriceTo(cursor.getFloat(cursor.getColumnIndex("price_to")));
					// Stored integers greater than 0 are read as true.
					item.setInStock(cursor.getInt(cursor.getColumnIndex("in_stock")) > 0);
					item.setFreeShipping(cursor.getInt(cursor.getColumnIndex("free_shipping")) > 0);
					item.setSortBy(cursor.getString(cursor.getColumnIndex("sort_by")));
					suggests.add(item);
				}
				cursor.close();
			}

			// Few local history matches: add suggestions from the server
			if(suggests.size() <= 3) {
				List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
				urlParams.add(new BasicNameValuePair("term", input));
				String url = HttpUtil.buildUrl(getActivity(), "/api/autocomplete.php", urlParams);

				Autocomplete response;
				Gson gson = new Gson();

				// try-with-resources closes the reader, and any failure while fetching or parsing
				// returns the local matches gathered so far.
				try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
					response = gson.fromJson(reader, Autocomplete.class);
				} catch (Exception e) {
					Log.e(LOG_TAG, "SuggestTask Gson Exception: " + e.getMessage());
					return suggests;
				}

				if(response == null) {
					Log.e(LOG_TAG, "SuggestTask response in null");
				} else {
					Log.v(LOG_TAG, "Count suggests: " + response.getSuggests().size());
					for(String suggest : response.getSuggests()) {
						// Blank server suggestions are skipped.
						if(suggest.trim().length() == 0) {
							continue;
						}

						// A linear scan drops server suggestions equal to a query already in the
						// list; the comparison is exact, so entries that differ only in case or
						// spacing are both kept.
						boolean isExist = false;
						for(AutocompleteItem item: suggests) {
							if(item.getQuery().equals(suggest)) {
								isExist = true;
								break;
							}
						}

						if(!isExist) {
							AutocompleteItem item = new AutocompleteItem();
							item.setQuery(suggest);
							suggests.add(item);
						}
					}
				}
			}

			return suggests;
		}

		@Override
		protected void onPostExecute(List<AutocompleteItem> suggests) {
			super.onPostExecute(suggests);

			// The adapter is updated only while the fragment is attached and the query field
			// exists, since the task can finish after the fragment has left.
			if(isAdded() && queryEditText != null) {
				((SuggestAdapter) queryEditText.getAdapter()).setSuggests(suggests);
				((SuggestAdapter) queryEditText.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Whole numbers print without decimals, for example 150.0 gives "150", and others use Float's
	 * string form, for example 12.5 gives "12.5"; 0 or less gives an empty string, so unset prices
	 * leave the field blank.
	 */
	private static String formatFloat(float d) {
		if(d > 0) {
			return d == (int)d ? String.format("%d", (int)d) : String.format("%s",d);
		} else {
			return "";
		}
	}
}

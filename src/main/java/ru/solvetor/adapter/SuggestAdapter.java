/*
 * Supplies autocomplete rows from a suggestion list that is set from outside rather than built
 * here. The filter does no matching: each pass republishes the current list, and publishResults
 * refreshes or invalidates the view by its count. getCount, getItem and getView all read the same
 * suggestions field, which setSuggests replaces.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solvetor.R;
import ru.solvetor.model.AutocompleteItem;

public class SuggestAdapter extends ArrayAdapter<AutocompleteItem> implements Filterable {
	
	private final static String LOG_TAG = "SuggestAdapter";
		
	private List<AutocompleteItem> suggestions = new ArrayList<AutocompleteItem>();
	private int viewResourceId;
	
	public SuggestAdapter(Context context, int viewResourceId, List<AutocompleteItem> list) {
		// The superclass gets no list, so its own storage stays empty; every count, item and row
		// lookup goes through suggestions instead.
		super(context, viewResourceId);
		if (list != null) {
			suggestions = list;
		} else {
			suggestions = new ArrayList<AutocompleteItem>();
		}
		this.viewResourceId = viewResourceId;
	}
	
	public int getCount() {
        return suggestions.size();
	}

	/**
	 * Returns null, after logging, for a position outside the list instead of throwing.
	 */
	public AutocompleteItem getItem(int position) {
		AutocompleteItem item = null;
		try {
			item = suggestions.get(position);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getItem() Exception: " + e.getMessage());
		}
		return item;
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = null;
                try	{    
                	filterResults = new FilterResults();
                    // No local filtering: the current suggestions are published as they are
                    if (constraint != null) {
                    	// A null constraint skips this, leaving count at 0, so publishResults
                    	// invalidates the list even when suggestions exist.
                    	filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }
                } catch (Exception e) {
                	Log.e(LOG_TAG, "getFilter Exception: " + e.getMessage());
                }
                return filterResults;
            }
			
			@Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Only the count is read here: 3 suggestions trigger notifyDataSetChanged, while 0
                // make the view drop its rows.
                if (filterResults != null && filterResults.count > 0) {
                	Log.v(LOG_TAG, "notifyDataSetChanged()");
                    notifyDataSetChanged();                							
                }
                else {
                	Log.v(LOG_TAG, "notifyDataSetInvalidated()");
                	notifyDataSetInvalidated();
                }
            }
		};
		return filter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }
        AutocompleteItem item = suggestions.get(position);
        if (item != null) {
        	TextView query = (TextView)v.findViewById(R.id.query);
            if (query != null) {
                query.setText(item.getQuery());
                // Local items are shown in bold so they stand apart from the others.
                if (item.isLocal()) {
					query.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					query.setTypeface(Typeface.DEFAULT);
				}          
            }
        }
        return v;		
	}
	
	public void setSuggests(final List<AutocompleteItem> list) {
		// The list is kept by reference, not copied, and no observer is notified here; the view
		// shows the new items after the next filter pass.
		if (list != null) {
			suggestions = list;
		} else {
			suggestions = new ArrayList<AutocompleteItem>();
		}
	}
}

/*
 * Supplies autocomplete suggestions drawn from saved logins. Its filter asks DatabaseHandler on a
 * background thread for saved emails containing the typed text. publishResults then swaps that
 * list into mData on the UI thread. getCount and getItem read mData rather than ArrayAdapter's own
 * list, so the dropdown always reflects the most recent filter result.
 */
package keeper.app.library;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AutoCompleteLoginAdapter extends ArrayAdapter<Login> implements Filterable {

    /**
     * Replaced wholesale by publishResults; it starts empty, so getCount is 0 until the first
     * filter run returns matches.
     */
    private ArrayList<Login> mData = new ArrayList<Login>();

	DatabaseHandler db = new DatabaseHandler(getContext());

    public AutoCompleteLoginAdapter(Context context, int textViewResourceId, int textViewResourceIds) {

		super(context, textViewResourceId, textViewResourceIds);
	}

    @Override
    public int getCount() {

		return mData.size();
	}
 
    /**
     * Returns null while the list is empty; otherwise the position must lie between 0 and
     * getCount() - 1.
     */
    @Override
    public Login getItem(int position) {

		if(mData.size() > 0) {

			return mData.get(position);
		}
		else {

			return null;
		}
	}


	@Override
    public Filter getFilter() {

        Filter myFilter = new Filter() {
 
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // A null constraint leaves values null and count 0, so publishResults keeps the
                // previous list but still invalidates the view.
                if(constraint !=null) {
 
                    // Look up the saved logins matching the typed text; the list is handed to
                    // the adapter in publishResults, on the UI thread
					ArrayList<Login> data = new ArrayList<Login>();

					// Any exception from the lookup leaves data as the empty list, which is shown
					// the same way as no matches.
					try {

						data = db.getLoginDetails(constraint.toString());
					}
					catch(Exception e) {}

 
                    // Now assign the values and count to the FilterResults object
                    filterResults.values = data;
                    filterResults.count = data.size();
                }

                return filterResults;
            }
 
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if(results != null && results.values != null) {

                    mData = (ArrayList<Login>) results.values;
                }

                // For example, three saved emails containing "bo" give count 3 and a refresh; zero
                // matches invalidate the dropdown instead.
                if(results != null && results.count > 0) {

                    notifyDataSetChanged();
                }
                else {
 
                    notifyDataSetInvalidated();
                }
            }
        };

        return myFilter;
    }
    
}

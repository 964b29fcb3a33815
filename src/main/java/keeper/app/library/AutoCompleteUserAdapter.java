/*
 * Supplies autocomplete suggestions of other users fetched over the network. performFiltering runs
 * on a background thread and calls UserFunctions.searchUsers with the typed text. It turns the
 * "user" array of the JSON reply into User objects. publishResults then installs that list as
 * mData on the UI thread. getCount and getItem read only mData, so the dropdown shows just the
 * latest completed search.
 */
package keeper.app.library;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteUserAdapter extends ArrayAdapter<User> implements Filterable {

    /**
     * Holds the last published search result; empty until a search returns.
     */
    private ArrayList<User> mData = new ArrayList<User>();

    /**
     * Built from the adapter's context when the adapter is constructed and used only from
     * performFiltering, off the UI thread.
     */
    private UserFunctions userFunctions = new UserFunctions(getContext());

    public AutoCompleteUserAdapter(Context context, int textViewResourceId, int textViewResourceIds) {

		super(context, textViewResourceId, textViewResourceIds);
	}

    @Override
    public int getCount() {

		return mData.size();
	}
 
    @Override
    public User getItem(int position) {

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

                // No search is sent when the typed text is a substring of any of the three
                // literals. For example "ma" or "mail" falls inside two of them and is skipped. A
                // skipped or null constraint leaves values null and count 0, so the old list stays
                // but the view is invalidated.
                if(constraint !=null && !"yahoo".contains(constraint) && !"gmail".contains(constraint) && !"hotmail".contains(constraint)) {
 
                    // Query the web API for users matching the typed text; publishResults shows them
					ArrayList<User> users = new ArrayList<User>();

					// Any exception here, from the search call or from reading the JSON, leaves
					// users empty, which looks the same as finding nobody.
					try {

						JSONObject json = userFunctions.searchUsers(constraint.toString());

					    // A reply without a "user" key gives zero suggestions.
					    if(json.has("user")) {

                            JSONArray usersArray = json.getJSONArray("user");

                            if (usersArray != null) {

                                for (int i = 0; i < usersArray.length(); i++) {

                                    // Each array entry is read as a string and becomes the second
                                    // argument of a User whose first argument is empty.
                                    users.add(new User("", usersArray.getString(i)));
                                }
                            }
                        }
					}
					catch(Exception e) {}

 
                    // Now assign the values and count to the FilterResults object
                    filterResults.values = users;
                    filterResults.count = users.size();
                }

                return filterResults;
            }
 
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The list is replaced here, on the UI thread that reads it
                if(results != null && results.values != null) {

                    mData = (ArrayList<User>) results.values;
                }

                // A non-empty result refreshes the dropdown; an empty or skipped one invalidates
                // it.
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

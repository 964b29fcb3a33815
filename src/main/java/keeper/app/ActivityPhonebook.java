/*
 * Shows the user's contacts as an alphabetically sectioned list with a sticky letter header, a
 * search bar and a favourites view. Contacts reach the static list either from a server request in
 * GetContactsTask or from the private file "data" that the task writes. MyAdapter turns list into
 * filter_list through getAlphabeticalList, which inserts header rows (null "position") and adds
 * initials and an avatar type to each contact. Search text, the star button and the back handling
 * all re-run the adapter's Filter, whose publishResults rebuilds filter_list and refreshes the
 * count and header labels. GlobalData fields (showFavourites, countFavourites,
 * firstLetterFavourite) and the start/stop flags are shared state between these paths, and
 * ChangeLanguage applies the preferred locale before strings are read.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import keeper.app.library.GlobalData;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityPhonebook extends FragmentActivity{
	/**
	 * Request code sent with the READ_CONTACTS permission request made in onCreate.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

	/**
	 * Static, so it outlives this activity instance. It is replaced on every load, in
	 * onPostExecute and in dataFromFile, and is null until the first load finishes, which is why
	 * the search and star listeners check it before filtering.
	 */
	public static MyAdapter adapter;
	ListView listview;
	ImageView btnBack, button_star, button_home, button_add_contact, fab, lupa;
	TextView header_text, title, no_contacts, number_of_contacts, last_time_export, textview_senka, check_text;
	static boolean DATA_FROM_CLOUD;
	EditText edittext_search;
	Button button_x,button_delete;
	/**
	 * The full, unsectioned contact list. Each entry is a JSONObject with "name", "position" and
	 * "checked" plus the loaded fields such as "star" and "plist"; getAlphabeticalList also writes
	 * "first_letters", "slovo" and "avatar_type" into these same objects.
	 */
	public static List<JSONObject> list = new ArrayList<JSONObject>();
	private Https https;
	ProgressBar progressBar;
	private SharedPreferences prefs;
	LinearLayout linearlayout;
	PopupWindow popup;
	View line;
	/**
	 * During getAlphabeticalList, index_in_letter counts contacts inside the current letter.
	 * keyboard_shown becomes 1 when the search icon forces the keyboard open and is reset when a
	 * contact is opened.
	 */
	Integer index_in_letter = 0, xmod = 0,keyboard_shown = 0;
	Boolean search_touched = false;
	/**
	 * first_visible_item and scroll_state keep the last values seen by the scroll listener, so
	 * onScrollStateChanged can tell a drag that ends at the top from a fling.
	 */
	int first_visible_item, scroll_state, first_first_letter = 1, number;
	/**
	 * True while a pull-to-refresh load runs; onPostExecute sets it back to false.
	 */
	boolean pulling_contacts;
	String life_letter = "";
	/**
	 * number_of_letters is the number of header rows in the last getAlphabeticalList result, which
	 * publishResults subtracts from the row count. start is 1 only once an adapter is installed
	 * and its header text set. stop is 1 after getView ran on an empty filter_list. onScroll
	 * updates the header only when start is 1 and stop is 0.
	 */
	Integer number_of_letters = 0, start = 0, stop = 0;
	FrameLayout headeContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On Android M and above, without the contacts permission, the permission is requested,
		// the language screen is started and this activity is finished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
			startActivity(new Intent(ActivityPhonebook.this, ActivitySelectLanguage.class));
			finish();
		}
		super.onCreate(savedInstanceState);
		// On Lollipop and above the status bar is coloured directly. That needs the translucent
		// flag cleared and the flag for drawing system bar backgrounds set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
		// The same preferences file is read throughout for "contacts_number",
		// "last_time_exported", "merge", "uid", "display_phonebook" and "language_selected_index".
		prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		https = new Https(ActivityPhonebook.this);
		ChangeLanguage();
		// The layout is inflated once the language is applied, so it reads its strings in it.
		setContentView(R.layout.activity_phonebook);
		// In the dropdown layout, child 0 is the invite entry and child 2 the delete entry; no
		// listener is set on child 1 here.
		LinearLayout viewGroup = (LinearLayout) getLayoutInflater().inflate(
				R.layout.layout_dropdown, null);

		// Creating the PopupWindow
		popup = new PopupWindow(viewGroup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		//Set the Invite button listener
		viewGroup.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens a share chooser with a plain-text invitation; the dropdown stays as it
				// was.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Keeper Android Application!");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Save your phone contacts to Cloud. Please visit: https://play.google.com/store/apps/details?id=keeper.app");
				startActivity(Intent.createChooser(sendIntent, "  Tell friends about Keeper via: "));
			}
		});
		//Set the Delete button listener
		viewGroup.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the delete screen, then closes the dropdown.
				startActivity(new Intent(ActivityPhonebook.this, ActivityDelete.class));

				popup.dismiss();
			}
		});
		btnBack = (ImageView) findViewById(R.id.phonebook_image_back);
		title = (TextView) findViewById(R.id.phonebook_textview_title);
		header_text = (TextView) findViewById(R.id.header_text);
		header_text.setTypeface(ActivitySplash.roboto,Typeface.BOLD);
		header_text.setVisibility(View.VISIBLE);
		textview_senka = (TextView)findViewById(R.id.phonebook_senka);
		check_text = (TextView)findViewById(R.id.phonebookCheckTextView);

		title.setTypeface(ActivitySplash.roboto);
		fab = (ImageView)findViewById(R.id.FAB);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityPhonebook.this, ActivityAddContact.class);
				// index_in_letter is the avatar counter left over from the last
				// getAlphabeticalList pass.
				intent.putExtra("avatar_tip", index_in_letter);
				startActivity(intent);
				if (popup.isShowing()) {
					popup.dismiss();
				}
				// If the back arrow is showing, the search or favourites bar is up, so the toolbar
				// goes back to the title view. The home, search and star icons come back only
				// outside favourites mode; the back arrow itself stays visible.
				if (btnBack.isShown()) {
					if(GlobalData.showFavourites == 0) {
						button_home.setVisibility(View.VISIBLE);
						title.setVisibility(View.VISIBLE);
						edittext_search.setVisibility(View.GONE);
						lupa.setVisibility(View.VISIBLE);
						button_star.setVisibility(View.VISIBLE);
					}
					else {
						button_home.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);
						edittext_search.setVisibility(View.GONE);
						lupa.setVisibility(View.GONE);
						button_star.setVisibility(View.GONE);
					}
				}
			}
		});
		// Returns from search or favourites to the plain list. Clearing the search text fires the
		// TextWatcher, which re-filters with "". Leaving favourites mode then filters again so
		// that unstarred contacts return.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeybord();
				header_text.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.GONE);
				button_home.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				edittext_search.setVisibility(View.GONE);
				edittext_search.setText("");
				lupa.setVisibility(View.VISIBLE);
				button_star.setVisibility(View.VISIBLE);
				button_add_contact.setVisibility(View.VISIBLE);
				title.setText("Phonebook");
				if(GlobalData.showFavourites == 1) {
					GlobalData.showFavourites = 0;
					// getAlphabeticalList reads showFavourites when the filter publishes, so the
					// flag must be reset before this call for all contacts to come back.
					adapter.getFilter().filter("");
				}
				if (button_x.isShown()) {
					button_x.setVisibility(View.GONE);
				}
				if (popup.isShowing()) {
					popup.dismiss();
				}


			}
		});

		button_star = (ImageView) findViewById(R.id.star);
		// Enters favourites mode: only the title and back arrow stay in the toolbar, and
		// re-running the filter makes getAlphabeticalList keep starred contacts only.
		button_star.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					button_home.setVisibility(View.GONE);
					title.setVisibility(View.VISIBLE);
					title.setText("Favourites");
					header_text.setVisibility(View.GONE);
					edittext_search.setVisibility(View.GONE);
					lupa.setVisibility(View.GONE);
					btnBack.setVisibility(View.VISIBLE);
					button_add_contact.setVisibility(View.GONE);
					button_star.setVisibility(View.GONE);
					if (popup.isShowing()) {
						popup.dismiss();
					}
					// Set before filtering because publishResults calls getAlphabeticalList, which
					// checks this flag for every contact.
					GlobalData.showFavourites = 1;
					if(adapter != null) {
						adapter.getFilter().filter("");
					}

			}
		});

		lupa = (ImageView) findViewById(R.id.lupa);
		// Opens the search bar and forces the soft keyboard up. The clear button appears only if
		// text is already in the field, for example when returning to a search left open earlier.
		lupa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnBack.setVisibility(View.VISIBLE);
				button_home.setVisibility(View.GONE);
				edittext_search.setVisibility(View.VISIBLE);
				title.setVisibility(View.GONE);
				lupa.setVisibility(View.GONE);
				button_star.setVisibility(View.GONE);
				button_add_contact.setVisibility(View.GONE);
				if (edittext_search.length() > 0) {
					button_x.setVisibility(View.VISIBLE);
				}
				if (popup.isShowing()) {
					popup.dismiss();
				}
				edittext_search.setCursorVisible(true);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				edittext_search.requestFocus();
				edittext_search.setCursorVisible(true);
				keyboard_shown = 1;
			}
		});

		button_home = (ImageView) findViewById(R.id.phonebook_imageview_home);
		// Sets GlobalData.skipPhonebook to 1 and hides the keyboard before starting the home
		// screen.
		button_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalData.skipPhonebook = 1;
				closeKeybord();
				startActivity(new Intent(ActivityPhonebook.this, ActivityHome.class));
			}
		});
		button_add_contact = (ImageView) findViewById(R.id.phonebook_imageview_add_contact);
		// Toggles the dropdown under this button. When the back arrow is showing, it also puts the
		// normal toolbar back and hides the clear button, then hides the keyboard.
		button_add_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popup.isShowing()){
					popup.dismiss();
				}else {
					popup.showAsDropDown(button_add_contact);
				}

				if (btnBack.isShown()) {
					btnBack.setVisibility(View.GONE);
					lupa.setVisibility(View.VISIBLE);
					button_star.setVisibility(View.VISIBLE);
					button_home.setVisibility(View.VISIBLE);
					title.setVisibility(View.VISIBLE);
					edittext_search.setVisibility(View.GONE);
					button_x.setVisibility(View.GONE);
				}
				closeKeybord();
			}

		});

		number_of_contacts = (TextView)findViewById(R.id.phonebook_textview_number_of_contacts);
		number_of_contacts.setTypeface(ActivitySplash.roboto);
		// In favourites mode the count is GlobalData.countFavourites from the last
		// getAlphabeticalList pass. Otherwise it is the stored "contacts_number" string, which is
		// empty when nothing has been stored yet.
		if(GlobalData.showFavourites == 0) {
			number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + prefs.getString("contacts_number", ""));
		}
		else {
			number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(GlobalData.countFavourites));
		}

		last_time_export = (TextView)findViewById(R.id.phonebook_textview_last_time_export);
		last_time_export.setTypeface(ActivitySplash.roboto);
		last_time_export.setText(getString(R.string.phonebook_activity_last_export ) + ": " + prefs.getString("last_time_exported", ""));

		edittext_search = (EditText)findViewById(R.id.phonebook_edittext_search);
		edittext_search.setTypeface(ActivitySplash.roboto_light);
		edittext_search.setCursorVisible(false);
		// Each text change re-runs the adapter filter with the new text. The clear button shows
		// only while there is text, and the search icon stays hidden either way.
		edittext_search.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s!=null) {
					if (adapter != null) {
						adapter.getFilter().filter(s);
					}
						if (s.toString().equals("")) {
							button_x.setVisibility(View.GONE);
							lupa.setVisibility(View.GONE);
						} else {
							button_x.setVisibility(View.VISIBLE);
							lupa.setVisibility(View.GONE);
						}
				}
			}
		});

		View.OnClickListener o = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == edittext_search.getId()){
				}
			}
		};
		// Shows the cursor and closes the dropdown on any touch. Returning false leaves the touch
		// for the EditText to handle normally.
		edittext_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				edittext_search.setCursorVisible(true);
				if (popup.isShowing()) {
					popup.dismiss();
				}
				search_touched= true;
				return false;
			}
		});
		button_x = (Button)findViewById(R.id.phonebook_button_x);
		// Emptying the text fires onTextChanged with "", which filters back to every contact and
		// hides this button again.
		button_x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				edittext_search.setVisibility(View.VISIBLE);
				edittext_search.setText("");
				button_x.setVisibility(View.GONE);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.phonebok_progress_bar);
		progressBar.setVisibility(View.GONE);

		listview = (ListView) findViewById(R.id.phonebook_listview);
		// The index i is looked up in filter_list, because that is what the list view shows.
		// Header rows have a null "position" and open nothing. A contact row passes its "position"
		// (its index in list), avatar type and initials to the contact screen.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				try {
					JSONObject selected_item = adapter.filter_list.get(i);
					if(!selected_item.isNull("position")){
						Intent intent = new Intent(ActivityPhonebook.this, ActivityContact.class);
						intent.putExtra("position", selected_item.getInt("position"));
						intent.putExtra("avatar_type", selected_item.getInt("avatar_type"));
						intent.putExtra("avatar_text", selected_item.getString("first_letters"));
						startActivity(intent);
						if (keyboard_shown == 1) {
							closeKeybord();
							keyboard_shown = 0;
						}
					}
					if(popup.isShowing()){
						popup.dismiss();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastFirstVisibleItem = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				popup.dismiss();
				// a pull at the top of the list reloads the contacts from the cloud
				if(scrollState==SCROLL_STATE_IDLE) {
					// A reload needs all of these: scrolling has stopped, the previous state was
					// not a fling, the first row is visible, the device is connected, and the
					// clear button is hidden (no search text). For example, a drag released at the
					// top goes TOUCH_SCROLL then IDLE with first_visible_item 0 and triggers a
					// load, while a fling that comes to rest at the top does not.
					if (scroll_state != SCROLL_STATE_FLING) {
						if (first_visible_item == 0) {
							ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
							boolean isConnected = (networkInfo != null && networkInfo.isConnected());
							if (!isConnected) {
								Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
							}
							else {
								if (!button_x.isShown()) {
									pulling_contacts = true;
									check_text.setText("Iz clouda na pull down, get_cloud= " + String.valueOf(GlobalData.getFromCloud));
									new GetContactsTask().execute();

									GlobalData.getFromCloud = 0;
								}
							}
						}
					}
				}
					// Stored after the checks so the next call compares against the state before
					// it.
					scroll_state = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				first_visible_item=firstVisibleItem;


				// Header updates pause while an adapter is being swapped (start 0) and after
				// getView last saw an empty list (stop 1). The row at firstVisibleItem is built
				// through getView only to read its letter view, which holds "slovo" for a contact
				// and the letter itself for a header row.
				if(start ==1 && ( stop==0 )) {
					View childView = listview.getAdapter().getView(firstVisibleItem, null, listview);

					if (childView != null) {
						TextView letter = (TextView) childView.findViewById(R.id.phonebook_list_item_letter);
						if (header_text.getText() != letter.getText()) {
							header_text.setText(letter.getText());
						}
					}

					// At the very top the header shows the first row's name, which is normally a
					// header letter, or GlobalData.firstLetterFavourite in favourites mode.
					if (firstVisibleItem == 0) {
						try {
							if(GlobalData.showFavourites ==0) {
								header_text.setText(adapter.getFirstLetter());
							}else {
								header_text.setText(GlobalData.firstLetterFavourite);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// textview_senka is hidden only while the first row is at the top and shown as
				// soon as the list scrolls past it.
				if (firstVisibleItem==0){
                    textview_senka.setVisibility(View.GONE);
                }else {
                    textview_senka.setVisibility(View.VISIBLE);
                }

			}
		});

		// The contacts come from the server unless the intent says otherwise. Even then, a
		// GlobalData.justLoggedIn value other than 0 forces one server load and is reset to 0.
		DATA_FROM_CLOUD = getIntent().getBooleanExtra("dataFromCloud", true);
		if (DATA_FROM_CLOUD) {
			new GetContactsTask().execute();
			GlobalData.getFromCloud = 0;
		} else {
			if (GlobalData.justLoggedIn == 0) {
				check_text.setText("Iz fajla, get_cloud= " + String.valueOf(GlobalData.getFromCloud));
				dataFromFile();
			} else {
				GlobalData.justLoggedIn = 0;
				new GetContactsTask().execute();
				GlobalData.getFromCloud = 0;
			}

		}

		}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent delivered to this activity starts a fresh server load.
		new GetContactsTask().execute();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		edittext_search.length();

		ChangeLanguage();
		// Renumbers "position" to each contact's index in list, 0 to size-1, so the position
		// passed to the contact screen matches where the contact sits in list.
		for (int i = 0; i < list.size(); i++) {
				try {
					list.get(i).put("position", i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit().putString("contacts_number", String.valueOf(list.size())).commit();

		// Same count rule as in onCreate: the stored total in normal mode, the favourites count
		// otherwise.
		if(GlobalData.showFavourites == 0) {
			number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + prefs.getString("contacts_number", ""));
		}
		else {
			number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(GlobalData.countFavourites));
		}

		if (prefs.getString("last_time_exported", "") != ""){
			last_time_export.setText(getString(R.string.phonebook_activity_last_export) + ": " + prefs.getString("last_time_exported", ""));
		}
		// Re-filters with the current search text so changes made on other screens show up under
		// the same search.
		if (adapter != null){
			adapter.getFilter().filter(edittext_search.getText().toString());
		}
	}

    @Override
    public void onBackPressed() {
		// Back first closes the dropdown, then leaves search or favourites mode. On the plain list
		// it either finishes the whole task, when "display_phonebook" is true, or starts the home
		// screen in a new, cleared task.
		header_text.setVisibility(View.VISIBLE);
        if (popup.isShowing()){
            popup.dismiss();
        }else if(btnBack.isShown())
        {
            btnBack.setVisibility(View.GONE);
            edittext_search.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
			title.setText(R.string.phonebook_activity_title);

            button_home.setVisibility(View.VISIBLE);
            button_star.setVisibility(View.VISIBLE);

            button_x.setVisibility(View.GONE);
            lupa.setVisibility(View.VISIBLE);
            button_add_contact.setVisibility(View.VISIBLE);

			if(GlobalData.showFavourites == 1) {
				GlobalData.showFavourites = 0;
				adapter.getFilter().filter("");
			}
        }else{
            if (prefs.getBoolean("display_phonebook",false)){

                super.onBackPressed();
                finishAffinity();

            } else {
                Intent i = new Intent(getApplicationContext(), ActivityHome.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        }

    }

    @Override
	public void onPause() {
		// The keyboard is hidden before the activity is paused.
		closeKeybord();

		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch that no child view consumed closes the dropdown.
		if (popup.isShowing()){
			popup.dismiss();
		}
		return super.onTouchEvent(event);
	}
	@SuppressLint("DefaultLocale")
	List<JSONObject> getAlphabeticalList(List<JSONObject> list) {
		GlobalData.countFavourites = 0;
		String name;
		List<JSONObject> array_list  = new ArrayList<JSONObject>();
		JSONObject letterObject;
		// Starting value of the current letter, so the first contact opens a header unless its
		// name begins with '%'.
		char c = '%';
		GlobalData.firstLetterFavourite = "";
		number_of_letters = 0;
		for(int i =0; i<list.size();i++){
			try {
				JSONObject u = list.get(i);
				name = u.getString("name");
				//Load favorite first character
				if (GlobalData.showFavourites == 1){
					// Takes the first character of the first starred contact. "star" is compared
					// with the string "1" through equals, so a numeric 1 would not match.
					if((u.get("star").equals("1"))&&(GlobalData.firstLetterFavourite == "")) {
						GlobalData.firstLetterFavourite = String.valueOf(name.length() > 0 ? Character.toUpperCase(name.charAt(0)) : '#');
					}
				}

				// A contact with an empty name goes under the letter '#'.
				char d = name.length() > 0 ? Character.toUpperCase(name.charAt(0)) : '#';
				if(c!=d)
				{
					// index_in_letter restarts at 0 for each new letter, so avatar colours repeat
					// the same cycle inside every section.
					index_in_letter = 0;
					number_of_letters += 1;
					letterObject= new JSONObject();
					// The null "position" is how getView, the item click listener and the cleanup
					// loop below tell header rows from contacts.
					letterObject.put("position", JSONObject.NULL);
					letterObject.put("checked",false);
					letterObject.put("name", "" + d);
					array_list.add(letterObject);
					c=d;
				}
				String first_letters;
				// The section character of this contact, stored as "slovo" and shown in the
				// contact row's letter view.
				String slovo=String.valueOf(c);
				if (name != null){
					if (name.trim().length() > 0) {
						// Initials are the upper-cased first characters of the first two words,
						// after trimming and collapsing repeated spaces. For example, "  mary  ann
						// lee" becomes "mary ann lee" and gives "MA", "cher" gives "C", and a
						// blank name gives "##".
						String[] slova = name.trim().replaceAll(" +", " ").split(" ");
						if (slova.length >=2 ) {
							first_letters = new StringBuilder().append(slova[0].substring(0, 1).toUpperCase()).append(slova[1].substring(0, 1).toUpperCase()).toString();
							u.put("first_letters", first_letters);
						}
						if (slova.length == 1 ){
							first_letters = slova[0].substring(0,1).toUpperCase();
							u.put("first_letters", first_letters);
						}
						if (slova.length == 0) {
							first_letters = "##";
							u.put("first_letters", first_letters);
						}
					}
					else {
						first_letters = "##";
						u.put("first_letters", first_letters);
					}
				}
				u.put("slovo",slovo);
				// The shared random offset shifts where the colour cycle starts. The twelve cases
				// map to types 1,2,3,4 repeating. For example, with random_avatar_offset 5 the
				// first three contacts of a letter get types 2, 3 and 4.
				switch ((index_in_letter+ ActivityHome.random_avatar_offset) % 12) {
					case 0 : u.put("avatar_type", 1); break;
					case 1 : u.put("avatar_type", 2); break;
					case 2 : u.put("avatar_type", 3); break;
					case 3 : u.put("avatar_type", 4); break;
					case 4 : u.put("avatar_type", 1); break;
					case 5 : u.put("avatar_type", 2); break;
					case 6 : u.put("avatar_type", 3); break;
					case 7 : u.put("avatar_type", 4); break;
					case 8 : u.put("avatar_type", 1); break;
					case 9 : u.put("avatar_type", 2); break;
					case 10: u.put("avatar_type", 3); break;
					case 11: u.put("avatar_type", 4); break;
					default: u.put("avatar_type", 1); break;
				}
				// Incremented for every contact, including those dropped in favourites mode, so
				// the colour cycle does not depend on the mode.
				index_in_letter += 1;

				// In favourites mode only contacts whose "star" is the string "1" are kept and
				// counted. Header rows are added for every letter met, and those of letters with no
				// starred contact are taken out after the loop.
				if (GlobalData.showFavourites == 0) {
					array_list.add(u);
				} else {
					if(u.get("star").equals("1")) {
						array_list.add(u);
						GlobalData.countFavourites += 1;
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// A header with no contact after it, in favourites mode, is a letter without favourites.
		for (int i = array_list.size() - 1; i >= 0 && GlobalData.showFavourites == 1; i--) {
			// Walking backwards means a removal never shifts an index still to be checked. A
			// header is dropped when it is the last row or is followed by another header. For
			// example, [A, Ana, B, C, Cy] becomes [A, Ana, C, Cy] and number_of_letters goes from
			// 3 to 2.
			if (array_list.get(i).isNull("position") && (i == array_list.size() - 1 || array_list.get(i + 1).isNull("position"))) {
				array_list.remove(i);
				number_of_letters -= 1;
			}
		}

		return array_list;
	}

	/**
	 * Fetches all contacts from the server, caches the parsed contacts in the private file "data"
	 * for dataFromFile, and replaces the static list with them in onPostExecute, on the UI thread,
	 * so that a search running on the filter thread never sees the list change.
	 */
	private class GetContactsTask extends AsyncTask<Void, Void, String> {
		// The downloaded contacts, set only when the whole reply was read.
		private List<JSONObject> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Both branches show the progress bar, for a pull-to-refresh and for any other load
			// alike.
			if (pulling_contacts){
				progressBar.setVisibility(View.VISIBLE);
			}
			else {
				progressBar.setVisibility(View.VISIBLE);
			}

		}
		@Override
		protected String doInBackground(Void... voids) {
			try {
				HttpPost post = new HttpPost("https://cloud.example/api/keeperWin.php");
				// The JSON request body holds a "tag" chosen by the "merge" preference and the
				// stored "uid", which is "-1" when none is saved.
				JSONObject param = new JSONObject();
				if(prefs.getBoolean("merge", false)) {
					param.put("tag", "view_in_cloud_merge");
				} else {
					param.put("tag", "view_in_cloud");
				}
				param.put("uid", prefs.getString("uid", "-1"));
				StringEntity str = new StringEntity(param.toString(), HTTP.UTF_8);
				str.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				post.setEntity(str);
				String response = https.execute(post);

				// The reply is a JSON array. Each element is an object whose first key becomes the
				// contact's "name" and whose value holds that contact's fields; its array index
				// becomes "position".
				JSONArray contacts_array = new JSONArray(response);
				JSONArray cloned_array = new JSONArray();
				List<JSONObject> contacts = new ArrayList<JSONObject>();
				JSONObject f;
				for (int i = 0; i < contacts_array.length(); i++) {
					f = contacts_array.getJSONObject(i);
					String ime_osobe = f.names().getString(0);
					JSONObject single_contact = f.getJSONObject(ime_osobe);
					single_contact.put("name", ime_osobe);
					single_contact.put("checked", false);
					single_contact.put("position", i);
					cloned_array.put(single_contact);
					contacts.add(single_contact);
				}
				// loaded is set before the cache file is written, so if only the write fails the
				// list is still replaced in onPostExecute while "ERROR_IN_CODE" is returned.
				loaded = contacts;
				final FileOutputStream fos = openFileOutput("data", Context.MODE_PRIVATE);
				try {
					fos.write(cloned_array.toString().getBytes());
				} finally {
					fos.close();
				}
				return response;
			}
			catch (Exception e) {
				Log.e("ERROR", "EXEPTION ERROR: " + e.toString());
			}
			// On any failure this value is returned instead of the response. A failure before all
			// contacts were read leaves the list as it was, and onPostExecute says so.
			return "ERROR_IN_CODE";
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The language is applied again before the labels below are read with getString.
			ChangeLanguage();
			progressBar.setVisibility(View.GONE);
			if (loaded != null) {
				list.clear();
				list.addAll(loaded);
			} else {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
			}

			try {
				// A new adapter is built from list even after a failed load, so the view always
				// matches list. start is held at 0 while it is installed and the header set, and
				// is 1 again afterwards.
				adapter = new MyAdapter();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			start = 0;
			listview.setAdapter(adapter);
			try {
				if(GlobalData.showFavourites == 0) {
					header_text.setText(adapter.getFirstLetter());
				}
				else {
					header_text.setText(GlobalData.firstLetterFavourite);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			start = 1;
			// The stored count is the size of list, whether or not this load succeeded.
			getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit().putString("contacts_number", String.valueOf(list.size())).commit();
			if(GlobalData.showFavourites == 0) {
				number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + prefs.getString("contacts_number", ""));
			}
			else {
				number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(GlobalData.countFavourites));
			}

			if (prefs.getString("last_time_exported", "") != ""){
				last_time_export.setText(getString(R.string.phonebook_activity_last_export) + ": " + prefs.getString("last_time_exported", ""));
			}
			pulling_contacts = false;
		}
	}

    /**
     * Sorts in place by name, upper-cased in the resources locale, using String.compareTo, so
     * order follows UTF-16 code units rather than locale collation. A pair where either name is
     * missing compares as equal.
     */
    void sort(List<JSONObject> list)    {
        //Get current language setting
        final Locale locale = getResources().getConfiguration().locale;

        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String x1="";
                String x2="";
                try {
					x1 = o1.getString("name");
					x1 = x1.toUpperCase(locale);
					x2 = o2.getString("name");
					x2 = x2.toUpperCase(locale);
                } catch (JSONException e) {
					e.printStackTrace();
					return 0;
                }

                return x1.compareTo(x2);
            }
        });
    }

	/**
	 * Adapter over filter_list, the sectioned rows from getAlphabeticalList. It also acts as the
	 * SectionIndexer for fast scrolling, and its filter swaps filter_list for the sectioned
	 * matches.
	 */
	private class MyAdapter extends BaseAdapter implements Filterable, SectionIndexer {
		public List<JSONObject> filter_list = new ArrayList<JSONObject>();

		public MyAdapter() throws JSONException {
			filter_list = getAlphabeticalList(list);

			// Maps each upper-cased first character to the first row that has it. That row is the
			// header, because header names are the letter itself and come first in each section.
			mapIndex = new LinkedHashMap<String, Integer>();
			for (int x = 0; x < filter_list.size(); x++) {
				JSONObject singlePerson = filter_list.get(x);
				String name_s = singlePerson.getString("name");
				String ch = name_s.length() > 0 ? name_s.substring(0, 1) : "#";
				ch = ch.toUpperCase(Locale.getDefault());
				if (!mapIndex.containsKey(ch)) {
					mapIndex.put(ch, x);
				}
			}

			ArrayList<String> sectionList = new ArrayList<String>(mapIndex.keySet());
			Log.d("sectionList", sectionList.toString());
			// Sections are sorted as strings, so the order follows character codes; the indexer
			// looks up each section's row through mapIndex.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		HashMap<String, Integer> mapIndex;
		String[] sections;

		@Override
		public int getPositionForSection(int section) {
			Log.d("sekcija", ""+sections[section]);
			// Returns the row index of the header for the given section, taken from mapIndex.
			return mapIndex.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getCount() {
			return filter_list.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Returns the first row's name, which is normally a header letter since
		 * getAlphabeticalList opens with a header row. It returns " " when there are no rows.
		 */
		public String getFirstLetter() throws JSONException {
			if (filter_list.size() > 0) {
				return filter_list.get(0).getString("name");
			} else {
				return " ";
			}
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			try {
				listview.setDivider(null);
				if (filter_list.size() > 0) {
					final JSONObject singlePerson = filter_list.get(position);
					final String name = singlePerson.getString("name");

					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.list_item_phonebook, null);
						holder = new ViewHolder();
						holder.letter = (TextView) convertView.findViewById(R.id.phonebook_list_item_letter); //slovo
						holder.letter.setTypeface(ActivitySplash.roboto_bold, Typeface.BOLD);
						holder.avatar_text = (TextView) convertView.findViewById(R.id.phonebook_list_avatar_text); //first letters of first 2 names
						holder.avatar_text.setTypeface(ActivitySplash.roboto);

						holder.image = (ImageView) convertView.findViewById(R.id.phonebook_list_item_image);
						holder.name = (TextView) convertView.findViewById(R.id.phonebook_list_item_name);
						holder.name.setTypeface(ActivitySplash.roboto);

						holder.image_star = (ImageView) convertView.findViewById(R.id.phonebook_list_star);

					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					// The current search text, used below to highlight the match in the name.
					String search_edittext = edittext_search.getText().toString();
					// A null "position" marks a header row. It is drawn as a gradient band with
					// all child views hidden; its hidden letter view still holds the letter, which
					// onScroll copies to the sticky header.
					if (singlePerson.isNull("position")) {
						convertView.setBackgroundResource(R.drawable.textviewgradientletter);
						holder.letter.setText(name);
						holder.letter.setVisibility(View.GONE);
						holder.image.setVisibility(View.GONE);
						holder.avatar_text.setVisibility(View.GONE);
						holder.name.setVisibility(View.GONE);
						holder.image_star.setVisibility(View.GONE);
					} else {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_selector_button_white));
						holder.letter.setText(singlePerson.getString("slovo"));
						holder.letter.setVisibility(View.VISIBLE);
						holder.image.setVisibility(View.VISIBLE);
						holder.avatar_text.setVisibility(View.VISIBLE);
						holder.avatar_text.setText(singlePerson.getString("first_letters"));
						final int avatarType = singlePerson.getInt("avatar_type");
						switch (avatarType) {
							case 1:
								holder.image.setImageResource(R.drawable.immage_orange_small);
								break;
							case 2:
								holder.image.setImageResource(R.drawable.immage_blue_small);
								break;
							case 3:
								holder.image.setImageResource(R.drawable.immage_green_small);
								break;
							case 4:
								holder.image.setImageResource(R.drawable.immage_violet_small);
								break;

							default:
								holder.image.setImageResource(R.drawable.immage_green_small);
								break;
						}

						holder.name.setVisibility(View.VISIBLE);

						// The star shows only in normal mode, since every row in favourites mode
						// is starred.
						switch (singlePerson.getString("star")) {
							case "1":
								if(GlobalData.showFavourites == 0) {
									holder.image_star.setVisibility(View.VISIBLE);
								}
								else {
									holder.image_star.setVisibility(View.GONE);
								}
								break;
							case "0":
								holder.image_star.setVisibility(View.GONE);
								break;
							default:
								holder.image_star.setVisibility(View.GONE);
								break;
						}

						// Highlights the first case-insensitive match in bold orange. For example,
						// name "Maria" with search "ar" gives indexOf 1 and a span from 1 to 3
						// over "ar". Empty search text gives an empty span from 0 to 0, and a
						// contact matched only by phone gives -1 and a plain name.
						Integer search_position = name.toLowerCase().indexOf(search_edittext.toLowerCase());
						Integer search_position_end = search_position + search_edittext.length();
						if (search_position != -1) {
							Spannable WordtoSpan = new SpannableString(name);
							// A single empty state set makes the one colour apply in every view
							// state.
							int[][] states = new int[][]{
									new int[]{},
							};
							ColorStateList csl = new ColorStateList(
									states,
									new int[] {Color.rgb (255, 165, 0)}
							);

							WordtoSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, csl, null), search_position, search_position_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							holder.name.setText(WordtoSpan);
						} else {
							holder.name.setText(name);
						}
					}
					convertView.setTag(holder);
					stop = 0;
				} else {
					stop = 1;
				}
			}
			catch (JSONException e){
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Views of one row, looked up once when the row is inflated.
		 */
		class ViewHolder {
			public TextView name, letter, avatar_text;
			public ImageView image;
			public ImageView image_star;
		}

		@Override
		public Filter getFilter() {
			// The search runs on the filter thread over this copy of list, taken on the UI thread.
			final List<JSONObject> contacts = new ArrayList<JSONObject>(list);
			// performFiltering runs on the filter thread over contacts; publishResults runs on the
			// UI thread and is the only place filter_list is replaced.
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// filter_list is rebuilt through getAlphabeticalList, so favourites mode is
					// applied here, after the text match.
					filter_list.clear();
					filter_list = getAlphabeticalList((ArrayList<JSONObject>)results.values);
					if(edittext_search.length()>0) {
						// With search text, the count is rows minus headers. For example, 5 rows
						// including 2 headers show 3.
						number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(filter_list.size() - number_of_letters));
					}
					else {
						if (GlobalData.showFavourites == 0) {
							number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + prefs.getString("contacts_number", ""));
						} else {
							number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(GlobalData.countFavourites));
						}
					}

					try {
						// An empty result blanks the header text with " ".
						if (adapter.getCount() != 0) {
							if(GlobalData.showFavourites == 0) {
								header_text.setText(adapter.getFirstLetter());
							}
							else {
								header_text.setText(GlobalData.firstLetterFavourite);
							}
						} else {
							header_text.setText(" ");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					// A contact matches if its lower-cased name contains the lower-cased text, or
					// if any "plist" entry's "phone" contains it. Empty text matches every
					// contact. A contact with no "plist" whose name does not match throws a
					// JSONException and is skipped. Matches keep the order of list, which
					// getAlphabeticalList relies on for one header per letter.
					FilterResults results = new FilterResults();
					ArrayList<JSONObject> filtered_list = new ArrayList<JSONObject>();
					String a = constraint.toString().toLowerCase();
					boolean has_phone;
					for (JSONObject contact : contacts) {
						try {
							boolean has_name = contact.getString("name").toLowerCase().contains(a);

							has_phone = false;
							if (!has_name) {
								for (int i = 0; i < contact.getJSONArray("plist").length(); i++) {
									if (contact.getJSONArray("plist").getJSONObject(i).getString("phone").contains(a)) {
										has_phone = true;
										break;
									}
								}
							}
							if (has_name || has_phone) {
								filtered_list.add(contact);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					results.count = filtered_list.size();
					results.values = filtered_list;
					return results;
				}
			};

			return filter;
		}
	}

	/**
	 * Asks the input method to show the keyboard for the search field; any exception is printed
	 * and ignored.
	 */
	private void showKeybord() {
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
					edittext_search,
					InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the keyboard using the focused view's window token. With no focused view,
	 * getCurrentFocus returns null, and the resulting exception is printed and ignored.
	 */
	private void closeKeybord1() {
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
					hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the search field's window token, so the keyboard is hidden whichever view has focus.
	 */
	private void closeKeybord() {
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream line by line and joins the lines without line breaks, which still parses as
	 * JSON, then closes the reader.
	 */
	String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Loads the cached contacts from "data", writes "position" as the array index and resets
	 * "checked", stores the count, then installs a new adapter and header the same way
	 * onPostExecute does. If the file is missing or does not parse, the exception is printed
	 * before list is cleared, so list and the adapter stay as they were.
	 */
	void dataFromFile() {
		lupa.setVisibility(View.VISIBLE);
		JSONArray contacts_array;
		try {
			contacts_array = new JSONArray(convertStreamToString(openFileInput("data")));
			getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit().putString("contacts_number", String.valueOf(contacts_array.length())).commit();

			if (GlobalData.showFavourites == 0) {
				number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + prefs.getString("contacts_number", ""));
			} else {
				number_of_contacts.setText(getString(R.string.phonebook_activity_contacts) + ": " + String.valueOf(GlobalData.countFavourites));
			}

			if (prefs.getString("last_time_exported", "") != "") {
				last_time_export.setText(getString(R.string.phonebook_activity_last_export) + ": " + prefs.getString("last_time_exported", ""));
			}
			list.clear();
			JSONObject f;

			for (int i = 0; i < contacts_array.length(); i++) {
				f = contacts_array.getJSONObject(i);
				f.put("position", i);
				f.put("checked", false);
				list.add(f);
			}
			// As in onPostExecute, start stays 0 while the adapter is installed so onScroll does
			// not update the header in between.
			start = 0;
			adapter = new MyAdapter();
			listview.setAdapter(adapter);
			try {
				if(GlobalData.showFavourites == 0) {
					header_text.setText(adapter.getFirstLetter());
				}
				else {
					header_text.setText(GlobalData.firstLetterFavourite);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			start = 1;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps "language_selected_index" 0 to 17 to a locale, with any other value falling back to
	 * English. The locale is set as the JVM default and as the resources configuration, so the
	 * Locale.getDefault upper-casing in MyAdapter follows it too.
	 */
	public void ChangeLanguage()
	{
		android.content.res.Configuration config = new android.content.res.Configuration();
		android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
		switch ( prefs.getInt("language_selected_index", 0) ){
			case 0:  config.locale = Locale.ENGLISH;
				Locale.setDefault(config.locale);
				break;
			case 1:  config.locale = Locale.FRENCH;
				Locale.setDefault(config.locale);
				break;
			case 2:  config.locale = Locale.ITALIAN;
				Locale.setDefault(config.locale);
				break;
			case 3:  config.locale = Locale.GERMAN;
				Locale.setDefault(config.locale);
				break;
			case 4:  config.locale = new Locale("es", "ES");
				Locale.setDefault(config.locale);
				break;
			case 5:  config.locale = new Locale("pt", "BR");
				Locale.setDefault(config.locale);
				break;
			case 6:  config.locale = new Locale("ru", "RU");
				Locale.setDefault(config.locale);
				break;
			case 7:  config.locale = new Locale("hu", "HU");
				Locale.setDefault(config.locale);
				break;
			case 8:  config.locale = new Locale("tr", "TR");
				Locale.setDefault(config.locale);
				break;
			case 9:  config.locale = new Locale("el", "GR");
				Locale.setDefault(config.locale);
				break;
			case 10:  config.locale = new Locale("ja", "JP");
				Locale.setDefault(config.locale);
				break;
			case 11:  config.locale = new Locale("zh", "CN");
				Locale.setDefault(config.locale);
				break;
			case 12:  config.locale = new Locale("fa", "IR");
				Locale.setDefault(config.locale);
				break;
			case 13:  config.locale = new Locale("sr", "RS");
				Locale.setDefault(config.locale);
				break;
			case 14:  config.locale = new Locale("pt", "PT");
				Locale.setDefault(config.locale);
				break;
			case 15:  config.locale = new Locale("hr", "HR");
				Locale.setDefault(config.locale);
				break;
			case 16:  config.locale = new Locale("mk", "MK");
				Locale.setDefault(config.locale);
				break;
			case 17:  config.locale = new Locale("nl", "NL");
				Locale.setDefault(config.locale);
				break;
			default:  config.locale = Locale.ENGLISH;
				Locale.setDefault(config.locale);
		}
		// Updates this context's resources, so later getString calls and layout inflation use the
		// chosen locale.
		getResources().updateConfiguration(config, dm);

	}

	/**
	 * A Drawable that strokes a rectangle along its bounds in the given colour and width; alpha
	 * and colour filter calls are ignored. bounds_rect starts null and is set by onBoundsChange,
	 * so bounds must be set before draw.
	 */
	public class Border extends Drawable {
		public Paint paint = new Paint();
		public Rect bounds_rect;

		public Border(int color, int border) {
			paint.setColor(color);
			paint.setStrokeWidth(border);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void onBoundsChange(Rect bounds)  {
			bounds_rect = bounds;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRect(bounds_rect,paint);
		}

		@Override
		public int getOpacity() {
			// 0 is PixelFormat.UNKNOWN, so no opacity is claimed for this drawable.
			return 0;
		}

		@Override
		public void setAlpha(int arg0) {
		}

		@Override
		public void setColorFilter(ColorFilter arg0) {
		}

	}
}

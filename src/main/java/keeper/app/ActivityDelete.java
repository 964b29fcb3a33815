/*
 * Lists the phonebook contacts under letter header rows, lets the user check contacts one at a
 * time or all at once, and deletes the checked ones with a server request. onCreate wires the
 * views and listeners. It then builds MyAdapter straight from ActivityPhonebook.list when
 * DATA_FROM_CLOUD is set, and otherwise runs GetContactsTask to download the contacts first.
 * getAphabeticalList turns a flat contact list into the shown rows; the adapter, its filter and
 * DeleteTask all rebuild filter_list through it. The "checked" flag lives on the shared contact
 * JSONObjects, and the click handlers keep selected_count in step with it. DeleteTask reads those
 * flags, calls the server and, if the server accepts, removes the contacts, rewrites the "data"
 * file and closes the screen.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityDelete extends Activity {
	TextView title;
	TextView header_textd;
	EditText edittext_search;
	ListView listview;
	ImageView button_back;
	ImageView button_select_all;
	ImageView button_home;
	Button button_x;
	Integer index_in_letter = 0;
	Integer start = 0;
	Integer stop = 0;
	/**
	 * Private preference store "keeper.app.preferences". It is read for the language index and for
	 * the "uid" sent with every server request.
	 */
	SharedPreferences prefs;
	/**
	 * Built in onCreate or in GetContactsTask.onPostExecute and null until then, which is why the
	 * search watcher checks it before filtering.
	 */
	MyAdapter adapter;
	TextView textview_senka;
	/**
	 * Request code passed to requestPermissions in onCreate.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

	/**
	 * Asks the input method to show the keyboard for the search field; any failure is only
	 * printed.
	 */
	private void showKeybord() {
		try {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the keyboard using the search field's window token. Called before leaving search mode
	 * and before finish.
	 */
	private void closeKeybord() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps the stored "language_selected_index" to a locale, makes it the JVM default and applies
	 * it to this activity's resources. Index 0, and any index outside 0 to 17, gives English; for
	 * example, 6 gives ru_RU.
	 */
	public void ChangeLanguage() {
		prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);
		Configuration configuration = new Configuration();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		switch (prefs.getInt("language_selected_index", 0)) {
		case 0:
			configuration.locale = Locale.ENGLISH;
			Locale.setDefault(configuration.locale);
			break;
		case 1:
			configuration.locale = Locale.FRENCH;
			Locale.setDefault(configuration.locale);
			break;
		case 2:
			configuration.locale = Locale.ITALIAN;
			Locale.setDefault(configuration.locale);
			break;
		case 3:
			configuration.locale = Locale.GERMAN;
			Locale.setDefault(configuration.locale);
			break;
		case 4:
			configuration.locale = new Locale("es", "ES");
			Locale.setDefault(configuration.locale);
			break;
		case 5:
			configuration.locale = new Locale("pt", "BR");
			Locale.setDefault(configuration.locale);
			break;
		case 6:
			configuration.locale = new Locale("ru", "RU");
			Locale.setDefault(configuration.locale);
			break;
		case 7:
			configuration.locale = new Locale("hu", "HU");
			Locale.setDefault(configuration.locale);
			break;
		case 8:
			configuration.locale = new Locale("tr", "TR");
			Locale.setDefault(configuration.locale);
			break;
		case 9:
			configuration.locale = new Locale("el", "GR");
			Locale.setDefault(configuration.locale);
			break;
		case 10:
			configuration.locale = new Locale("ja", "JP");
			Locale.setDefault(configuration.locale);
			break;
		case 11:
			configuration.locale = new Locale("zh", "CN");
			Locale.setDefault(configuration.locale);
			break;
		case 12:
			configuration.locale = new Locale("fa", "IR");
			Locale.setDefault(configuration.locale);
			break;
		case 13:
			configuration.locale = new Locale("sr", "RS");
			Locale.setDefault(configuration.locale);
			break;
		case 14:
			configuration.locale = new Locale("pt", "PT");
			Locale.setDefault(configuration.locale);
			break;
		case 15:
			configuration.locale = new Locale("hr", "HR");
			Locale.setDefault(configuration.locale);
			break;
		case 16:
			configuration.locale = new Locale("mk", "MK");
			Locale.setDefault(configuration.locale);
			break;
		case 17:
			configuration.locale = new Locale("nl", "NL");
			Locale.setDefault(configuration.locale);
			break;
		default:
			configuration.locale = Locale.ENGLISH;
			Locale.setDefault(configuration.locale);
			break;
		}
		// Applies the chosen locale to this activity's resources with the current display metrics,
		// so strings looked up after this use it.
		getResources().updateConfiguration(configuration, displayMetrics);
	}

	ImageView lupa;
	TextView image_text;
	ImageView button_delete;
	RelativeLayout rl;
	/**
	 * Sends the HTTP posts for both tasks; its execute hands back the reply body as a String.
	 */
	Https https;
	/**
	 * Number of contacts whose "checked" is true. Only the row click and select-all handlers raise
	 * or lower it, and it is reset to 0 after a delete. DeleteTask compares it with the full list
	 * size to decide on delete-all.
	 */
	int selected_count;
	/**
	 * State of the select-all toggle. Single row clicks do not clear it, so after some rows are
	 * unchecked by hand, the next press unchecks the rest.
	 */
	boolean selected_all;
	ProgressBar progressBar;
	/**
	 * Shows the total contact count while nothing is checked and is hidden whenever the delete bar
	 * is shown.
	 */
	TextView number_of_contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On Android 6 and later, when the contacts permission is missing, requests it, starts
		// ActivitySelectLanguage and finishes this activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			this.requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSIONS_REQUEST_READ_CONTACTS);

			Intent i = new Intent(ActivityDelete.this, ActivitySelectLanguage.class);
			startActivity(i);
			finish();

		}

		super.onCreate(savedInstanceState);
		// Runs before setContentView so that the inflated layout takes its strings from the chosen
		// locale.
		ChangeLanguage();
		setContentView(R.layout.activity_delete);
		// From Lollipop on, colours the status bar with color_status_bar. That takes the
		// system-bar-background flag with the translucent flag cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
		prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);
		https = new Https(this);
		rl = (RelativeLayout) findViewById(R.id.rl_delete);
		image_text = (TextView) findViewById(R.id.delete_ImageViewText);

		title = (TextView) findViewById(R.id.delete_textview_title);
		title.setTypeface(ActivitySplash.roboto);
		header_textd = (TextView) findViewById(R.id.header_textd);
		header_textd.setTypeface(ActivitySplash.roboto, Typeface.BOLD);
		header_textd.setVisibility(View.VISIBLE);

		// on back
		button_back = (ImageView) findViewById(R.id.delete_image_back);
		// Leaves search mode by hiding the keyboard and the back arrow and bringing back lupa,
		// home and the title. The search text and the filter it applied stay as they are.
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeybord();
				button_back.setVisibility(View.GONE);
				lupa.setVisibility(View.VISIBLE);
				button_home.setVisibility(View.VISIBLE);
				edittext_search.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
			}
		});

		// on home
		button_home = (ImageView) findViewById(R.id.delete_imageview_home);
		// Closes this screen without deleting anything.
		button_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeybord();
				finish();
			}
		});

		// select all
		button_select_all = (ImageView) findViewById(R.id.delete_imageview_select_all);
		// Toggles whether every contact in the current filter_list is checked, and skips header
		// rows. selected_count only changes for rows whose check changes, so rows picked one by
		// one beforehand are not counted twice, and rows hidden by the search keep their count.
		button_select_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The delete bar is shown first; the count check further down hides rl again
					// if nothing ended up checked.
					rl.setVisibility(View.VISIBLE);
					image_text.setVisibility(View.VISIBLE);
					button_delete.setVisibility(View.VISIBLE);
					button_delete.setImageResource(R.drawable.kanta_active);
					number_of_contacts.setVisibility(View.GONE);

					// For example, with 3 of 10 rows checked and selected_all false, a press adds
					// 7 and selected_count goes from 3 to 10. The next press subtracts 10, back to
					// 0.
					if (selected_all) {
						for (JSONObject s : adapter.filter_list) {
							if (!s.isNull("position")) {
								if (s.getBoolean("checked"))
									selected_count--;
								s.put("checked", false);
							}
						}
						selected_all = false;
					} else {
						for (JSONObject s : adapter.filter_list) {
							if (!s.isNull("position")) {
								// only contacts not yet checked add to the count
								if (!s.getBoolean("checked"))
									selected_count++;
								s.put("checked", true);
							}
						}
						selected_all = true;
					}
					if (selected_all)
						button_select_all.setImageResource(R.drawable.chk_box_pun);
					else
						button_select_all.setImageResource(R.drawable.chk_box_prazan_delete);

					if (selected_count > 0) {
						rl.setVisibility(View.VISIBLE);
						image_text.setVisibility(View.VISIBLE);
						image_text.setText("" + selected_count);
						button_delete.setVisibility(View.VISIBLE);
						button_delete.setEnabled(true);
						button_delete.setImageResource(R.drawable.kanta_active);
						number_of_contacts.setVisibility(View.GONE);
					} else {
						rl.setVisibility(View.GONE);
						image_text.setVisibility(View.VISIBLE);
						image_text.setText("" + selected_count);
						button_delete.setVisibility(View.VISIBLE);
						button_delete.setImageResource(R.drawable.kanta_inactive);
						button_delete.setEnabled(false);
						number_of_contacts.setVisibility(View.VISIBLE);
					}

					// Redraws the rows so their check boxes follow the new flags.
					adapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// on search activation
		lupa = (ImageView) findViewById(R.id.lupa);
		// Enters search mode by swapping lupa, home and the title for the back arrow and the
		// search field, forcing the keyboard open and focusing the field.
		lupa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				edittext_search.setCursorVisible(true);
				lupa.setVisibility(View.GONE);
				button_back.setVisibility(View.VISIBLE);
				button_home.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				edittext_search.setVisibility(View.VISIBLE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				edittext_search.requestFocus();
				edittext_search.setCursorVisible(true);

			}
		});

		// search
		edittext_search = (EditText) findViewById(R.id.delete_edittext_search);
		edittext_search.setTypeface(ActivitySplash.roboto_light);
		edittext_search.setCursorVisible(true);

		// Returning false lets the EditText handle the touch as usual; this listener only brings
		// the cursor back.
		edittext_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edittext_search.setCursorVisible(true);
				return false;
			}
		});
		edittext_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change filters again with the whole text, so rows are rebuilt from
				// ActivityPhonebook.list each time rather than narrowed from the last result.
				// Empty text matches every name and restores the full list.
				if (s != null) {
					if (adapter != null)
						adapter.getFilter().filter(s);
					if (s.toString().equals(""))
					{
						button_x.setVisibility(View.GONE);
						lupa.setVisibility(View.VISIBLE);
					}
					else
					{	button_x.setVisibility(View.VISIBLE);
						lupa.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		button_x = (Button) findViewById(R.id.delete_button_x);
		button_x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which filters with "" and shows every
				// contact again.
				edittext_search.setText("");
				button_x.setVisibility(View.GONE);
			}
		});
		// shadow shown once the list is scrolled
		textview_senka = (TextView) findViewById(R.id.delete_senka);
		textview_senka.setTypeface(ActivitySplash.roboto, Typeface.BOLD);

		listview = (ListView) findViewById(R.id.delete_listview);

		// on item click listener
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position indexes filter_list, header rows included, so it maps straight to
					// the shown object. Header rows have a null "position", so clicks on them do
					// nothing.
					JSONObject phonebook_item = adapter.filter_list.get(position);
					if (!phonebook_item.isNull("position")) {
						if (phonebook_item.getBoolean("checked")) {
							phonebook_item.put("checked", false);
							selected_count--;
						} else {
							phonebook_item.put("checked", true);
							selected_count++;
						}
						rl.setVisibility(View.VISIBLE);
						image_text.setVisibility(View.VISIBLE);
						button_delete.setVisibility(View.VISIBLE);
						number_of_contacts.setVisibility(View.GONE);

						// The flag is on the shared contact object, so the redraw shows it and a
						// later search keeps it.
						adapter.notifyDataSetChanged();
						// For example, checking one row gives a count of 1, shows rl with "1" and
						// enables delete. Clicking it again gives 0, hides rl, disables delete and
						// shows the contact total again.
						if (selected_count > 0) {
							rl.setVisibility(View.VISIBLE);
							image_text.setVisibility(View.VISIBLE);
							button_delete.setVisibility(View.VISIBLE);
							button_delete.setImageResource(R.drawable.kanta_active);
							button_delete.setEnabled(true);
							image_text.setText("" + selected_count);
							number_of_contacts.setVisibility(View.GONE);
						} else {

							rl.setVisibility(View.GONE);
							image_text.setVisibility(View.VISIBLE);
							button_delete.setVisibility(View.VISIBLE);
							button_delete.setImageResource(R.drawable.kanta_inactive);
							button_delete.setEnabled(false);
							image_text.setText("" + selected_count);
							number_of_contacts.setVisibility(View.VISIBLE);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
				if (firstVisibleItem == 0)
					textview_senka.setVisibility(View.GONE);
				else
					textview_senka.setVisibility(View.VISIBLE);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.phonebok_progress_bar);
		// Hidden until GetContactsTask starts.
		progressBar.setVisibility(ProgressBar.GONE);

		number_of_contacts = (TextView) findViewById(R.id.delete_textview_number_of_contacts);
		number_of_contacts.setTypeface(ActivitySplash.roboto);
		number_of_contacts.setVisibility(View.VISIBLE);
		// The total is read from ActivityPhonebook.list at this point and is set only here.
		number_of_contacts.setText("" + ActivityPhonebook.list.size() + " contacts");

		button_delete = (ImageView) findViewById(R.id.delete_imageview_deletes);
		// The delete bar starts hidden and appears with the first check.
		rl.setVisibility(View.GONE);
		image_text.setVisibility(View.GONE);
		button_delete.setVisibility(View.GONE);

		button_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With something checked, shows the confirm dialog; its listener dismisses the
				// dialog and starts DeleteTask. With nothing checked, a toast asks for a
				// selection.
				if (selected_count > 0) {
					final DialogDeleteContactPhonebook d = new DialogDeleteContactPhonebook(ActivityDelete.this);
					d.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							d.dismiss();
							new DeleteTask().execute();
						}
					});
					d.show();
				} else
					Toast.makeText(getApplicationContext(), getString(R.string.delete_activity_please_select_contact),
						Toast.LENGTH_SHORT).show();
			}
		});

		// Clears any checks left on the shared contacts by an earlier visit, so the flags agree
		// with selected_count, which starts at 0.
		for (JSONObject j : ActivityPhonebook.list) {
			try {
				j.put("checked", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Contacts already loaded from the cloud are shown at once. Otherwise GetContactsTask
		// downloads them and builds the adapter when it is done.
		if (ActivityPhonebook.DATA_FROM_CLOUD) {
			try {
				adapter = new MyAdapter();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			listview.setAdapter(adapter);

		} else
			new GetContactsTask().execute();

	}

	/**
	 * Builds the shown rows from list in the given order. A header object goes in each time the
	 * upper-cased first character differs from the previous contact's, so unsorted input repeats
	 * headers. For example, Anna, Adam, bob give the rows A, Anna, Adam, B, bob. Contacts are
	 * changed in place, not copied, and a contact whose name can't be read is left out.
	 */
	List<JSONObject> getAphabeticalList(List<JSONObject> list) {
		List<JSONObject> filter_list = new ArrayList<>();
		// A start value that no first letter is expected to equal, so the first contact gets a
		// header unless its name starts with '%'.
		char current_char = '%';
		for (int i = 0; i < list.size(); i++) {
			JSONObject j = null;
			try {
				j = list.get(i);
				String name = j.getString("name");
				// A contact with an empty name goes under the letter '#'.
				char first_char = name.length() > 0 ? name.charAt(0) : '#';

				first_char = Character.toUpperCase(first_char);
				if (current_char != first_char) {
					JSONObject c = new JSONObject();
					// JSONObject.NULL in "position" is what marks a header row; the isNull checks
					// in this class use it to tell headers from contacts. "checked" is set so that
					// getBoolean in getView and the handlers does not throw on a header.
					c.put("position", JSONObject.NULL);
					c.put("checked", false);
					c.put("name", "" + first_char);
					filter_list.add(c);
					current_char = first_char;
					// index_in_letter is the field, not a local. It counts the position inside the
					// current letter group, restarts at 0 for every header, and feeds both "slovo"
					// and the avatar choice below.
					index_in_letter = 0;
				}

				// Collapses repeated spaces so that the initials come from the first two words.
				// For example, "ana  maria lopez" gives "AM", "bob" gives "B" and a blank name "##".
				String array[] = name.trim().replaceAll(" +", " ").split(" ");
				if (array.length >= 2)
					j.put("first_letters", "" + array[0].substring(0, 1).toUpperCase() + array[1]
						.substring(0, 1).toUpperCase());

				if (array.length == 1) {
					j.put("first_letters", array[0].length() > 0 ? array[0].substring(0, 1).toUpperCase() : "##");
				}

				// Only the first contact of each group carries the letter; the others get a single
				// space.
				if (index_in_letter == 0) {
					j.put("slovo", "" + current_char);
				} else
					j.put("slovo", " ");

				// Cycles through the four avatar colours by position within the group, shifted by
				// ActivityHome.random_avatar_offset. For example, with random_avatar_offset 5 and
				// index_in_letter 0, 5 % 12 = 5, which gives type 2, and the next contact gets
				// type 3. A negative sum would fall to the default case.
				switch ((index_in_letter + ActivityHome.random_avatar_offset) % 12) {
				case 0:
					j.put("avatar_type", 1);
					break;
				case 1:
					j.put("avatar_type", 2);
					break;
				case 2:
					j.put("avatar_type", 3);
					break;
				case 3:
					j.put("avatar_type", 4);
					break;
				case 4:
					j.put("avatar_type", 1);
					break;
				case 5:
					j.put("avatar_type", 2);
					break;
				case 6:
					j.put("avatar_type", 3);
					break;
				case 7:
					j.put("avatar_type", 4);
					break;
				case 8:
					j.put("avatar_type", 1);
					break;
				case 9:
					j.put("avatar_type", 2);
					break;
				case 10:
					j.put("avatar_type", 3);
					break;
				case 11:
					j.put("avatar_type", 4);
					break;
				default:
					j.put("avatar_type", 1);
					break;
				}

				// Counted after the switch, so the first contact of a group uses index 0.
				index_in_letter++;
				filter_list.add(j);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return filter_list;
	}

	/**
	 * Adapter over filter_list, which mixes header rows and contacts. The row click handler reads
	 * filter_list directly, so it does not need getItem and getItemId. It also supplies the search
	 * Filter and a SectionIndexer.
	 */
	private class MyAdapter extends BaseAdapter implements Filterable, SectionIndexer {
		List<JSONObject> filter_list = new ArrayList<>();
		/**
		 * First row index for each upper-cased first character, in order of appearance. A header
		 * comes just before its contacts and its name is its letter, so the header's index is the
		 * one kept.
		 */
		HashMap<String, Integer> mapIndex;
		/**
		 * mapIndex's keys, sorted; getPositionForSection looks each one back up in mapIndex.
		 */
		String[] sections;

		@Override
		public int getPositionForSection(int section) {
			// For example, the rows A, Anna, Adam, B, bob give the sections {A, B}, and section 1
			// returns 3, the B header.
			return mapIndex.get(sections[section]);
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		/**
		 * mapIndex and sections are computed only here, from the full ActivityPhonebook.list.
		 */
		public MyAdapter() throws JSONException {
			filter_list = getAphabeticalList(ActivityPhonebook.list);
			mapIndex = new LinkedHashMap<>();
			for (int x = 0; x < filter_list.size(); x++) {
				String full_name = filter_list.get(x).getString("name");
				String ch = full_name.length() > 0 ? full_name.substring(0, 1) : "#";
				ch = ch.toUpperCase(Locale.getDefault());
				if (!mapIndex.containsKey(ch)) {
					mapIndex.put(ch, x);
				}
			}
			Set<String> sectionLetters = mapIndex.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Log.d("sectionList", sectionList.toString());
			// Sorted in natural String order, by character value.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

		}

		@Override
		public int getCount() {
			return filter_list.size();
		}

		public String getFirstLetter() throws JSONException {
			// Returns the "name" of row 0, which is the letter whenever row 0 is a header, or a
			// space for an empty list.
			return filter_list.size() > 0 ? filter_list.get(0).getString("name") : " ";
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				listview.setDivider(null);
				final JSONObject phonebook_item = filter_list.get(position);
				final String first_name = phonebook_item.getString("name");
				boolean checked = phonebook_item.getBoolean("checked");

				ViewHolder holder;
				// Only a new view is inflated and given a holder; a recycled view gets its holder
				// back from the tag set at the end of this method.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_phonebook_delete, null);

					holder = new ViewHolder();
					holder.letter = ((TextView) convertView.findViewById(R.id.phonebook_list_item_letter));
					holder.letter.setTypeface(ActivitySplash.roboto_bold);
					holder.avatar_text = (TextView) convertView.findViewById(R.id.phonebook_list_avatar_text);
					holder.avatar_text.setTypeface(ActivitySplash.roboto);
					holder.image = (ImageView) convertView.findViewById(R.id.phonebook_list_item_image);
					holder.name = (TextView) convertView.findViewById(R.id.phonebook_list_item_name);
					holder.name.setTypeface(ActivitySplash.roboto);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// The search text is read again on every bind, so the highlight follows the
				// current text.
				String search_text = edittext_search.getText().toString();

				// A header row hides all four child views and shows only the
				// textviewgradientletter background. Its letter appears as the "slovo" of the
				// contact below it.
				if (phonebook_item.isNull("position")) {
					convertView.setBackgroundResource(R.drawable.textviewgradientletter);
					holder.letter.setVisibility(View.GONE);
					holder.image.setVisibility(View.GONE);
					holder.avatar_text.setVisibility(View.GONE);
					holder.name.setVisibility(View.GONE);
				} else {
					convertView.setBackgroundResource(R.drawable.textviewgradname);
					holder.letter.setText(phonebook_item.getString("slovo"));
					holder.letter.setVisibility(View.VISIBLE);
					holder.image.setVisibility(View.VISIBLE);
					holder.avatar_text.setVisibility(View.VISIBLE);
					holder.avatar_text.setText(phonebook_item.getString("first_letters"));
					int avatar_type = phonebook_item.getInt("avatar_type");
					// avatar_type 1 to 4 picks the avatar colour, and any other value falls back
					// to green.
					switch (avatar_type) {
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
					// The check box is drawn to the right of the name and follows the contact's
					// "checked" flag.
					if (checked)
						holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					else
						holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);

					String original_text = first_name;
					String search;
					Integer idx, idx2;

					search = search_text;
					// Highlights the first case-insensitive match of the search text in the name.
					// For example, searching "an" in "Johanna" gives idx 3 and idx2 5, so "an" is
					// drawn bold orange. A contact matched only by phone has idx -1 and its name
					// is shown plain.
					idx = original_text.toLowerCase().indexOf(search.toLowerCase());
					idx2 = idx + search.length();
					if (idx != -1) {
						Spannable s = new SpannableString(original_text);
						// One empty state set matches every state, so the colour is rgb(255,165,0)
						// in all states.
						ColorStateList csl = new ColorStateList(new int[][]{ new int[0], }, new int[]{ Color
							.rgb(255, 165, 0), });
						// A null family and a size of -1 keep the TextView's own font and size;
						// only the style and colour change.
						TextAppearanceSpan highlightSpan2 = new TextAppearanceSpan(null, Typeface.BOLD, -1, csl, null);
						s.setSpan(highlightSpan2, idx, idx2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.name.setText(s);
					} else
						holder.name.setText(original_text);
				}

				// The tag is set on every bind, for new views and reused ones alike.
				convertView.setTag(holder);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public Filter getFilter() {
			// Per Filter's contract, performFiltering runs on a worker thread and publishResults
			// on the main thread.
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					// The matched contacts are grouped again with headers, so only letters that
					// still have a match get a header.
					ArrayList<JSONObject> r = (ArrayList<JSONObject>) results.values;
					filter_list.clear();
					filter_list = getAphabeticalList(r);
					notifyDataSetChanged();
				}

				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					Filter.FilterResults results = new Filter.FilterResults();
					List<JSONObject> filter_list2 = new ArrayList<>();
					// Names are lower-cased before the match, while phone strings are compared as
					// stored.
					constraint = constraint.toString().toLowerCase();
					for (JSONObject row : ActivityPhonebook.list) {
						try {
							String name = row.getString("name");
							boolean is_exist_by_name = name.toLowerCase().contains(constraint);
							boolean is_exist_by_phone = false;

							// phone numbers are only searched when the name does not match
							if (!is_exist_by_name) {
								// The match is a substring test, so "555" matches "+1 555 0100". A
								// contact without "plist" throws here and is left out unless its
								// name matched.
								for (int i  = 0; i < row.getJSONArray("plist").length(); i++) {

									if(row.getJSONArray("plist").getJSONObject(i).getString("phone").contains(constraint)) {
										is_exist_by_phone = true;
										break;
									}
								}
							}

								if (is_exist_by_name || is_exist_by_phone)
								filter_list2.add(row);



						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					results.count = filter_list2.size();
					results.values = filter_list2;
					return results;
				}
			};
		}

		@Override
		public int getSectionForPosition(int section) {
			return 0;
		}

		class ViewHolder {
			public TextView avatar_text;
			public ImageView image;
			public TextView name;
			public TextView letter;
		}
	}

	/**
	 * Downloads the cloud contacts, writes them to the private file "data" and, once all of them
	 * are read, refills ActivityPhonebook.list in place. Select-all is disabled while the download
	 * runs.
	 */
	private class GetContactsTask extends AsyncTask<Void, Void, String> {
		private DialogProgress pd;
		// The downloaded contacts, set only when the whole reply was read.
		private List<JSONObject> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			button_select_all.setEnabled(false);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				HttpPost httppost = new HttpPost("https://contacts-backup.example/api/keeperKumca.php");
				JSONObject json = new JSONObject();
				json.put("tag", "view_in_cloud");
				// "-1" is sent as the uid when none is stored.
				json.put("uid", prefs.getString("uid", "-1"));
				StringEntity entity = new StringEntity(json.toString());
				entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httppost.setEntity(entity);
				// Making a request to url and getting response
				String result = https.execute(httppost);
				JSONArray array = new JSONArray(result);
				JSONArray array2 = new JSONArray();
				List<JSONObject> contacts = new ArrayList<>();
				// Each reply element is an object whose first key is the contact's name, and only
				// that key's value is used. For example, {"Anna": {...}} becomes the inner object
				// with name "Anna", checked false and position 0; a non-null position makes it a
				// contact row.
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					JSONArray names = o.names();
					String name = names.getString(0);
					JSONObject o2 = o.getJSONObject(name);
					o2.put("name", name);
					o2.put("checked", false);
					o2.put("position", i);
					array2.put(o2);
					contacts.add(o2);
				}
				// Set before the file write, so if the write fails onPostExecute still shows the
				// downloaded contacts, even though "ERROR_IN_CODE" is returned.
				loaded = contacts;

				// MODE_PRIVATE overwrites the file with the full downloaded array.
				FileOutputStream fos = openFileOutput("data", Context.MODE_PRIVATE);
				try {
					fos.write(array2.toString().getBytes());
				} finally {
					fos.close();
				}
				return result;
			} catch (Exception ex) {
				Log.e("ERROR", "EXEPTION ERROR: " + ex.toString());
			}
			// On a failure before all contacts were read, the list keeps its contacts and the data
			// is not marked as loaded from the cloud.
			return "ERROR_IN_CODE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.setVisibility(ProgressBar.GONE);
			button_select_all.setEnabled(true);
			if (loaded != null) {
				ActivityPhonebook.list.clear();
				ActivityPhonebook.list.addAll(loaded);
				ActivityPhonebook.DATA_FROM_CLOUD = true;
			} else
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			try {
				// The adapter is rebuilt after an error as well, from whatever
				// ActivityPhonebook.list then holds.
				adapter = new MyAdapter();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listview.setAdapter(adapter);

			SharedPreferences.Editor editor = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit();
			// contacts_number stores the list size as a string, whatever the outcome.
			editor.putString("contacts_number", String.valueOf(ActivityPhonebook.list.size()));
			editor.commit();
		}
	}

	/**
	 * Sends the checked contacts to the server for deletion, then, once the server has answered
	 * "Count=", removes them from ActivityPhonebook.list and rewrites the "data" file.
	 */
	private class DeleteTask extends AsyncTask<Void, String, String> {

		DialogProgress pd;
		// Stays "error" unless the server took the delete and the file was written.
		String error = "error";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute, whatever the result.
			pd = new DialogProgress(ActivityDelete.this, getString(R.string.delete_activity_deleting));
			pd.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// Checking if deleting all or multiple contatcs
				if (selected_count == ActivityPhonebook.list.size()) {
					HttpPost post = new HttpPost("https://contacts-backup.example/api/keeperKumca.php");
					JSONObject json_data = new JSONObject();
					json_data.put("tag", "deleteall");
					json_data.put("uid", prefs.getString("uid", "-1"));
					StringEntity entity = new StringEntity(json_data.toString());
					entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
					post.setEntity(entity);
					// Making a request to url and getting response; a reply other than "Count="
					// means the server deleted nothing, so the list and file stay as they are.
					if (!https.execute(post).trim().startsWith("Count="))
						return error;

					// After the server accepts, the list is emptied and "data" is overwritten with
					// an empty JSON array.
					ActivityPhonebook.list.clear();
					JSONArray array2 = new JSONArray();
					FileOutputStream fos = openFileOutput("data", Context.MODE_PRIVATE);
					try {
						fos.write(array2.toString().getBytes());
					} finally {
						fos.close();
					}

				} else // Deleting multiple contacts
				{
					// Each checked contact gets "uid" and "tag" added in place and is put into the
					// request array, so the array holds the very objects in the list. If the
					// server refuses, those keys stay on the contacts and are overwritten on the
					// next try.
					JSONArray array = new JSONArray();
					for (JSONObject j : ActivityPhonebook.list) {
						boolean checked = j.getBoolean("checked");

						if (checked) {

							j.put("uid", prefs.getString("uid", "-1"));
							j.put("tag", "delete");
							array.put(j);
						}
					}
					Log.d("Delete", "====> Contacts: " + array.toString());

					HttpPost post = new HttpPost("https://contacts-backup.example/api/keeperDeleteMysqli.php");

					post.setHeader("Accept", "application/json");
					post.setHeader("Content-type", "application/json");

					// The body is encoded as UTF-8 so that names outside ASCII are sent as
					// written.
					StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
					entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
					post.setEntity(entity);

					String jsonStr = https.execute(post);
					Log.d("Delete" , "Result" + jsonStr);
					if (!jsonStr.trim().startsWith("Count="))
						return error;
					// Removal goes by the same object references the array holds, so exactly the
					// checked contacts leave the list.
					for (int x = 0; x < array.length(); x++) {
						JSONObject j = array.getJSONObject(x);
						ActivityPhonebook.list.remove(j);
					}

					// The remaining contacts are written back so that "data" matches the list.
					JSONArray array2 = new JSONArray();
					for (JSONObject j : ActivityPhonebook.list) {
						array2.put(j);
					}

					FileOutputStream fos = openFileOutput("data", Context.MODE_PRIVATE);
					try {
						fos.write(array2.toString().getBytes());
					} finally {
						fos.close();
					}
				}
				error = "";

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);

			pd.dismiss();
			// On failure the screen stays as it was, with the same rows checked, so the delete
			// can be tried again.
			if (!string.equals("")) {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				return;
			}

			// Rows are rebuilt from the full list, whatever search text is still in the field.
			adapter.filter_list.clear();
			adapter.filter_list = getAphabeticalList(ActivityPhonebook.list);
			adapter.notifyDataSetChanged();

			// Every remaining contact is unchecked, because the checked ones were the ones
			// deleted.
			selected_count = 0;

			rl.setVisibility(View.GONE);
			button_delete.setImageResource(R.drawable.kanta_inactive);
			button_delete.setEnabled(false);

			number_of_contacts.setVisibility(View.VISIBLE);
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.delete_activity_contacts_deleted), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			selected_all = false;
			button_select_all.setImageResource(R.drawable.chk_box_prazan);

			SharedPreferences.Editor editor = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit();
			// Stores the new list size under contacts_number.
			editor.putString("contacts_number", String.valueOf(ActivityPhonebook.list.size()));
			editor.commit();

			rl.setVisibility(View.GONE);
			image_text.setVisibility(View.GONE);
			button_delete.setVisibility(View.GONE);
			// After a successful delete the screen closes.
			ActivityDelete.this.finish();
		}

	}
}

/*
 * Shows the entries stored in the app-private file "data" as a searchable, letter-sectioned,
 * checkable list, and writes the checked ones into the device contacts. onCreate wires the views
 * and then calls dataFromFile. That method parses the JSON array into list, puts a type 0 header
 * object before each change of first letter, and tags each entry (type 1) with initials, a "slovo"
 * letter and an avatar_type. MyAdapter copies list into filter_list, which its filter rebuilds on
 * each search. Row taps and the select-all button flip "checked" inside the shared JSONObjects and
 * adjust selected_count. The import button starts ImportTask, which walks list on a background
 * thread, queues merges or new contacts in ops and applies them each 50 checked entries and at the
 * last one.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the shared state. list holds headers and entries in file order, ops collects
 * pending contact operations, and selected_count tracks how many entries have "checked" set to
 * true.
 */
@SuppressLint("NewApi")
public class ActivityImport extends Activity {

    /**
     * Preferences file read for the language index, "display_phonebook" and "last_time_imported";
     * ChangeLanguage and onCreate both assign it.
     */
    SharedPreferences prefs;
    TextView title;
    ImageView button_back;
    ImageView button_home;
    EditText edittext_search;
    Button button_x;
    /**
     * Null until dataFromFile succeeds; the select-all handler and the search listener test for
     * null before using it.
     */
    MyAdapter adapter;
    TextView last_import;
    TextView last_import_just_text;
    ImageView button_select_all;
    ImageView button_import;
    /**
     * Pending ContentProviderOperations shared by ImportTask and check_contact. Back references in
     * ImportTask are positions in this list, so clearing it goes together with resetting
     * ImportTask.index after each applyBatch.
     */
    private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ImageView lupa;
    /**
     * Toggle state of the select-all button; it starts false, so the first press checks the rows.
     */
    boolean selected_all;
    /**
     * Running position inside the current letter section, shared by dataFromFile and the filter's
     * publishResults; it decides "slovo" and avatar_type.
     */
    Integer index_in_letter = 0;
    /**
     * Count of checked entries; the import button image, the import guard, the batch trigger and
     * the progress maximum all read it.
     */
    int selected_count;
    ListView listview;
    View ll_import;
    TextView textview_senka;
    Configuration config;

    /**
     * Full parsed content of the data file with header objects (type 0) between the entries; the
     * filter searches it and ImportTask reads its "checked" flags.
     */
    List<JSONObject> list = new ArrayList<JSONObject>();

    /**
     * Requests the soft keyboard for the search field; any exception is only printed.
     */
    private void showKeybord() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard through the search field's window token; the back button calls it
     * when leaving search mode.
     */
    private void closeKeybord() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the saved "language_selected_index" to a Locale, makes it the JVM default and applies
     * it to the resources. Index 0 and any index outside 0..17 give English; for example index 6
     * gives ru_RU and index 12 gives fa_IR. The default locale set here also feeds
     * toUpperCase(Locale.getDefault()) in MyAdapter.
     */
    public void ChangeLanguage() {
        prefs = getSharedPreferences("keeper.app.preferences",
                MODE_PRIVATE);
        // A new Configuration that carries only the chosen locale is what updateConfiguration
        // receives below.
        Configuration config = new Configuration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        switch (prefs.getInt("language_selected_index", 0)) {
            case 0:
                config.locale = Locale.ENGLISH;
                Locale.setDefault(config.locale);
                break;
            case 1:
                config.locale = Locale.FRENCH;
                Locale.setDefault(config.locale);
                break;
            case 2:
                config.locale = Locale.ITALIAN;
                Locale.setDefault(config.locale);
                break;
            case 3:
                config.locale = Locale.GERMAN;
                Locale.setDefault(config.locale);
                break;
            case 4:
                config.locale = new Locale("es", "ES");
                Locale.setDefault(config.locale);
                break;
            case 5:
                config.locale = new Locale("pt", "BR");
                Locale.setDefault(config.locale);
                break;
            case 6:
                config.locale = new Locale("ru", "RU");
                Locale.setDefault(config.locale);
                break;
            case 7:
                config.locale = new Locale("hu", "HU");
                Locale.setDefault(config.locale);
                break;
            case 8:
                config.locale = new Locale("tr", "TR");
                Locale.setDefault(config.locale);
                break;
            case 9:
                config.locale = new Locale("el", "GR");
                Locale.setDefault(config.locale);
                break;
            case 10:
                config.locale = new Locale("ja", "JP");
                Locale.setDefault(config.locale);
                break;
            case 11:
                config.locale = new Locale("zh", "CN");
                Locale.setDefault(config.locale);
                break;
            case 12:
                config.locale = new Locale("fa", "IR");
                Locale.setDefault(config.locale);
                break;
            case 13:
                config.locale = new Locale("sr", "RS");
                Locale.setDefault(config.locale);
                break;
            case 14:
                config.locale = new Locale("pt", "PT");
                Locale.setDefault(config.locale);
                break;
            case 15:
                config.locale = new Locale("hr", "HR");
                Locale.setDefault(config.locale);
                break;
            case 16:
                config.locale = new Locale("mk", "MK");
                Locale.setDefault(config.locale);
                break;
            case 17:
                config.locale = new Locale("nl", "NL");
                Locale.setDefault(config.locale);
                break;
            default:
                config.locale = Locale.ENGLISH;
                Locale.setDefault(config.locale);
        }

        // Applies the locale to this activity's Resources, so later getString calls, such as the
        // progress and result texts in ImportTask, resolve in that language.
        getResources().updateConfiguration(config, dm);
    }

    /**
     * Request code sent with the READ_CONTACTS permission request.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    Https https;

    /**
     * Builds the screen. On Android M and later without READ_CONTACTS it requests the permission,
     * starts ActivitySelectLanguage and calls finish. It then applies the language, colours the
     * status bar, wires the header, search, list and import controls, shows the last import time
     * and finally loads the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runtime permission checks exist only from API 23; on older versions the install-time
        // grant applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
                // The selection screen is opened and finish is requested right after the
                // permission dialog is asked for.
                Intent i = new Intent(this, ActivitySelectLanguage.class);
                startActivity(i);
                finish();

            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);
        ChangeLanguage();
        // TINTE_STATUS_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor needs API 21, and the colour only shows when translucent status is
            // cleared and system bar backgrounds are drawn by the window.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.color_status_bar));
        }
        // prefs is opened again here after ChangeLanguage assigned it; both point at the same
        // preferences file.
        prefs = getSharedPreferences("keeper.app.preferences",
                MODE_PRIVATE);
        https = new Https(ActivityImport.this);
        title = (TextView) findViewById(R.id.import_textview_title);
        // Typefaces come from static fields of ActivitySplash.
        title.setTypeface(ActivitySplash.roboto);
        button_back = (ImageView) findViewById(R.id.import_image_back);
        button_home = (ImageView) findViewById(R.id.import_imageview_home);
        // Leaves search mode: restores title, magnifier and home button, hides the search field
        // and clear button and closes the keyboard. The typed text and the filtered rows stay as
        // they are.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_home.setVisibility(View.VISIBLE);
                button_back.setVisibility(View.GONE);
                button_x.setVisibility(View.GONE);
                edittext_search.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                lupa.setVisibility(View.VISIBLE);
                closeKeybord();
            }
        });
        // When "display_phonebook" is true, or missing, it stores "switch" = true before closing,
        // as onBackPressed does.
        button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.getBoolean("display_phonebook", true)) {
                    prefs.edit().putBoolean("switch", true).commit();
                }
                InputMethodManager i = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state instead of only hiding it.
                i.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                finish();
            }
        });

        last_import = (TextView) findViewById(R.id.import_textview_last_import);
        last_import.setTypeface(ActivitySplash.roboto);

        last_import_just_text = (TextView) findViewById(R.id.import_just_text);
        last_import_just_text.setTypeface(ActivitySplash.roboto);

        ll_import = findViewById(R.id.ll_import);

        button_select_all = (ImageView) findViewById(R.id.import_imageview_select_all);
        button_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a readable data file there is no adapter and nothing to select.
                if (adapter == null) {
                    return;
                }
                try {
                    selected_count = 0;
                    // The toggle reaches only filter_list, the rows that match the current search.
                    if (selected_all) {

                        // Only objects that have a "position" key are toggled. selected_count is
                        // rebuilt from scratch over the whole list, since rows hidden by a search
                        // keep their checks.
                        for (JSONObject x : adapter.filter_list) {
                            if (!x.isNull("position")) {
                                x.put("checked", false);
                            }
                        }

                        selected_all = false;
                    } else {
                        for (JSONObject x : adapter.filter_list) {
                            if (!x.isNull("position")) {
                                x.put("checked", true);
                            }
                        }
                        selected_all = true;
                    }
                    // Recounting over list covers rows hidden by the search. Every object in list
                    // has a "checked" value, headers false, so getBoolean does not throw and
                    // headers never add to the count.
                    for (JSONObject x : list) {
                        if (x.getBoolean("checked")) {
                            selected_count++;
                        }
                    }

                    // The image shows the toggle state kept in selected_all, not a fresh check of
                    // the rows.
                    if (selected_all) {
                        button_select_all
                                .setImageResource(R.drawable.chk_box_pun);
                    } else {
                        button_select_all
                                .setImageResource(R.drawable.chk_box_prazan_delete);
                    }

                    // Both branches show the import button and hide the last-import texts; only
                    // the cloud image differs, blue with at least one checked entry, grey with
                    // none.
                    if (selected_count > 0) {
                        button_import.setImageResource(R.drawable.import_cloud_blue);
                        button_import.setVisibility(View.VISIBLE);
                        last_import.setVisibility(View.GONE);
                        last_import_just_text.setVisibility(View.GONE);
                        ll_import.setVisibility(View.GONE);
                    } else {
                        button_import.setImageResource(R.drawable.import_cloud_grey);
                        button_import.setVisibility(View.VISIBLE);
                        last_import.setVisibility(View.GONE);
                        last_import_just_text.setVisibility(View.GONE);
                        ll_import.setVisibility(View.GONE);
                    }


                    // Redraws the rows so the checkbox drawables follow the changed flags.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        lupa = (ImageView) findViewById(R.id.lupa);
        // Enters search mode: shows the search field with its cursor and a forced keyboard, and
        // swaps the home button for the back button.
        lupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext_search.setCursorVisible(true);
                InputMethodManager i = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as
                // closeKeybord does.
                i.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                title.setVisibility(View.GONE);
                edittext_search.setVisibility(View.VISIBLE);
                lupa.setVisibility(View.GONE);
                button_home.setVisibility(View.GONE);
                button_back.setVisibility(View.VISIBLE);
            }
        });

        edittext_search = (EditText) findViewById(R.id.phonebook_edittext_search);
        edittext_search.setTypeface(ActivitySplash.roboto_light);

        // The cursor stays hidden until the field is touched or search mode is opened.
        edittext_search.setCursorVisible(false);
        edittext_search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                edittext_search.setCursorVisible(true);
                // Returning false leaves the touch to the EditText's own handling.
                return false;
            }

        });

        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change reruns the filter. An empty string matches every entry, because
                // contains("") is true, so clearing the text restores the full list.
                if (s != null) {

                    if (adapter != null) {
                        adapter.getFilter().filter(s);
                    }

                    // The clear button and the magnifier swap depending on whether any text is
                    // present.
                    if (s.toString().equals("")) {
                        button_x.setVisibility(View.GONE);
                        lupa.setVisibility(View.VISIBLE);
                    } else {
                        button_x.setVisibility(View.VISIBLE);
                        lupa.setVisibility(View.GONE);
                    }
                }
            }
        });

        button_x = (Button) findViewById(R.id.phonebook_button_x);
        button_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the clear button, shows the
                // magnifier and restores the full list; the magnifier is then hidden again because
                // search mode is still open.
                edittext_search.setText("");
                lupa.setVisibility(View.GONE);
            }
        });

        // Shown by the scroll listener while the list is away from its first row.
        textview_senka = (TextView) findViewById(R.id.import_senka);

        listview = (ListView) findViewById(R.id.import_listview);
        // position indexes filter_list, the rows on screen. Only entries of type 1 toggle, for
        // example an unchecked entry with selected_count 2 becomes checked and the count 3.
        // Tapping a header changes nothing but still refreshes the import button.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    JSONObject o = adapter.filter_list.get(position);
                    if (o.getInt("type") == 1) {
                        if (o.getBoolean("checked")) {
                            o.put("checked", false);
                            selected_count--;
                        } else {
                            o.put("checked", true);
                            selected_count++;
                        }
                    }

                    if (selected_count > 0) {
                        button_import.setImageResource(R.drawable.import_cloud_blue);
                        button_import.setVisibility(View.VISIBLE);
                        last_import.setVisibility(View.GONE);
                        last_import_just_text.setVisibility(View.GONE);
                        ll_import.setVisibility(View.GONE);
                    } else {
                        button_import.setImageResource(R.drawable.import_cloud_grey);
                        button_import.setVisibility(View.VISIBLE);
                        last_import.setVisibility(View.GONE);
                        last_import_just_text.setVisibility(View.GONE);
                        ll_import.setVisibility(View.GONE);
                    }


                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // With row 0 at the top the textview_senka view is hidden; any other first row
                // shows it.
                if (firstVisibleItem == 0) {
                    textview_senka.setVisibility(View.GONE);
                } else {
                    textview_senka.setVisibility(View.VISIBLE);
                }
            }
        });

        button_import = (ImageView) findViewById(R.id.import_imageview_import);
        button_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task only starts with at least one checked entry; otherwise a toast asks for
                // a selection.
                if (selected_count > 0) {
                    new ImportTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please select contacts for import", Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        // Shows the stored time of the last import, or "-" when none is stored.
        last_import.setText(prefs.getString("last_time_imported", "-"));

        // Loading runs last because dataFromFile sets the adapter on listview, and getView reads
        // edittext_search, so both views must already be found.
        dataFromFile();

    }

    /**
     * Scans the contacts cursor for a display name equal to display_name. On a match it takes the
     * contact's first raw contact and queues inserts for each phone and email in json's "plist"
     * and "elist" that the contact does not already hold, then returns true. With no match it
     * returns false. In both cases the cursor is moved back to its first row, so each call scans
     * from the start.
     */
    boolean check_contact(Cursor c, String display_name, JSONObject json) {

        // The loop makes getCount passes with moveToNext at the end of each; column 0 is
        // DISPLAY_NAME and column 1 is _ID, as set by ImportTask's projection.
        for (int i = 0; i < c.getCount(); i++) {

            if (display_name.equals(c.getString(0))) {

                try {
                    Log.d("Updating contact: ", display_name);

                    // Contact id read from the matched row, used to select its raw contact and its
                    // existing data rows.
                    String id = c.getString(1);

                    // The id is concatenated into the selection; the first raw contact returned
                    // receives the new data rows.
                    Cursor rawContacts = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID},
                            ContactsContract.RawContacts.CONTACT_ID + " = " + id, null, null);

                    rawContacts.moveToFirst();
                    String rawContactId = rawContacts.getString(0);
                    rawContacts.close();

                    // Existing phone numbers and emails of the contact; only missing ones get added
                    Cursor contactNumbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1", "data2"},
                    ContactsContract.Data.CONTACT_ID + " = " + id, null, null);
                    Cursor contactEmails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{"data1", "data2"},
                    ContactsContract.Data.CONTACT_ID + " = " + id, null, null);

                    // getJSONArray throws when "plist" or "elist" is missing; the catch below
                    // still ends in a true result, so no new contact is made for that entry.
                    JSONArray phoneNumbers = json.getJSONArray("plist");
                    JSONArray emails = json.getJSONArray("elist");

                    // Each file number rescans all existing numbers from the first row; for
                    // example with A and B on the device and A, C in the file, only C is queued.
                    contactNumbers.moveToFirst();
                    for (int j = 0; j < phoneNumbers.length(); j++) {
                        JSONObject num = phoneNumbers.getJSONObject(j);
                        String number = num.getString("phone");
                        String type = num.getString("type");
                        boolean contains = false;

                        for (int k = 0; k < contactNumbers.getCount(); k++) {

                            // The comparison is exact on the stored number string, with no
                            // normalising of formatting.
                            if (contactNumbers.getString(0).equals(number)) {
                                contains = true;
                                break;
                            }

                            contactNumbers.moveToNext();
                        }

                        // Rewinding makes the next file number's scan start from the first
                        // existing number.
                        contactNumbers.moveToFirst();
                        if (!contains) {
                            // As for a new contact, a type that is not a number is saved as TYPE_HOME.
                            int type_int = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                            try {
                                type_int = Integer.parseInt(type);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // RAW_CONTACT_ID is the existing raw contact id rather than a back
                            // reference, so these inserts do not depend on their position in ops.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type_int)
                                    .build());

                        }

                    }

                    // Same scan as for phone numbers, comparing the stored email string exactly.
                    contactEmails.moveToFirst();
                    for (int j = 0; j < emails.length(); j++) {
                        JSONObject mail = emails.getJSONObject(j);
                        String email = mail.getString("email");
                        String type = mail.getString("type");
                        boolean contains = false;

                        for (int k = 0; k < contactEmails.getCount(); k++) {

                            if (contactEmails.getString(0).equals(email)) {
                                contains = true;
                                break;
                            }

                            contactEmails.moveToNext();
                        }

                        contactEmails.moveToFirst();
                        if (!contains) {
                            // As for a new contact, a type that is not a number is saved as TYPE_HOME.
                            int type_int = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                            try {
                                type_int = Integer.parseInt(type);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type_int)
                                    .build());

                        }

                    }

                    contactNumbers.close();
                    contactEmails.close();
                    // Rewinding the contacts cursor leaves it ready for the next entry's scan.
                    c.moveToFirst();

                } catch (JSONException e) {
                    Log.d("Import", e.toString());
                    c.moveToFirst();
                }

                // A name match returns true even after a JSONException, so ImportTask reports the
                // entry as an update.
                return true;
            }

            c.moveToNext();
        }
        // No match: rewind for the next call and report false so a new contact gets created.
        c.moveToFirst();
        return false;
    }

    /**
     * Reads the stream line by line and joins the lines without separators; the JSON parser does
     * not need the dropped line breaks.
     */
    String convertStreamToString(InputStream is) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Parses the app-private file "data" as a JSON array of objects that each need a "name". A
     * header is added whenever the first letter differs from the previous entry's, so names out of
     * order give repeated headers: Anna, Bob, Alice yield headers A, B, A. Any failure, such as a
     * missing file, bad JSON, an empty name or a missing key, is only printed, and the adapter is
     * then not created.
     */
    void dataFromFile() {
        try {
            String string = convertStreamToString(openFileInput("data"));

            JSONArray phonebook = new JSONArray(string);
            // Clearing first makes a reload replace the list instead of appending to it.
            list.clear();

            // '%' is a start marker different from the uppercase first letter of a name, unless
            // the name itself starts with '%', so the first entry normally opens a section.
            char d = '%';

            for (int i = 0; i < phonebook.length(); i++) {
                JSONObject temp_object = phonebook.getJSONObject(i);
                String name = temp_object.getString("name");
                // charAt(0) throws on an empty name, and the catch then ends the whole load.
                char f = Character.toUpperCase(name.charAt(0));

                if (d != f) {
                    // index_in_letter counts entries inside the current letter section. It is
                    // reset at every header, so only the first entry of a section gets the letter
                    // in "slovo".
                    index_in_letter = 0;
                    JSONObject o_l = new JSONObject();
                    o_l.put("type", 0);
                    o_l.put("name", f + "");
                    o_l.put("checked", false);
                    list.add(o_l);
                    d = f;
                }

                // Runs of spaces collapse so split yields words: "  John   Smith " becomes [John,
                // Smith] and gives first_letters "JS"; a single word "Anna" gives "A".
                String[] name_split = name.trim().replaceAll(" +", " ")
                        .split(" ");

                if (name_split.length >= 2) {
                    temp_object.put(
                            "first_letters",
                            name_split[0].substring(0, 1).toUpperCase()
                                    + name_split[1].substring(0, 1)
                                    .toUpperCase());
                }
                if (name_split.length == 1) {
                    temp_object.put("first_letters", name_split[0]
                            .substring(0, 1).toUpperCase());
                }
                if (index_in_letter == 0) {
                    temp_object.put("slovo", d + "");

                } else {
                    temp_object.put("slovo", " ");
                }
                // (index_in_letter + random_avatar_offset) % 12 always falls in 0..11, and it
                // cycles the avatar colours 1,2,3,4 in order. For example, with
                // random_avatar_offset 5, entries index_in_letter = 0, 1, 2 get colours 2, 3, 4.
                switch ((index_in_letter + ActivityHome.random_avatar_offset) % 12) {
                    case 0:
                        temp_object.put("avatar_type", 1);
                        break;
                    case 1:

                        temp_object.put("avatar_type", 2);
                        break;
                    case 2:

                        temp_object.put("avatar_type", 3);
                        break;
                    case 3:

                        temp_object.put("avatar_type", 4);
                        break;
                    case 4:

                        temp_object.put("avatar_type", 1);
                        break;
                    case 5:

                        temp_object.put("avatar_type", 2);
                        break;
                    case 6:

                        temp_object.put("avatar_type", 3);
                        break;
                    case 7:

                        temp_object.put("avatar_type", 4);
                        break;
                    case 8:

                        temp_object.put("avatar_type", 1);
                        break;
                    case 9:

                        temp_object.put("avatar_type", 2);
                        break;
                    case 10:

                        temp_object.put("avatar_type", 3);
                        break;
                    case 11:

                        temp_object.put("avatar_type", 4);
                        break;
                    default:
                        temp_object.put("avatar_type", 1);
                        break;
                }
                // Incremented after each entry, so the next entry of the same section moves one
                // step along the avatar cycle.
                index_in_letter++;
                // Every entry starts unchecked and is marked type 1; headers are type 0, and
                // getView, the item click and performFiltering branch on this.
                temp_object.put("checked", false);
                temp_object.put("type", 1);
                list.add(temp_object);

            }

            // MyAdapter copies list in its constructor, so it is created only after list is
            // complete.
            adapter = new MyAdapter();
            listview.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores "switch" on each press, like the home button. While the back arrow is shown the press
     * only leaves search mode, leaving the keyboard and the search text alone; otherwise the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        if (prefs.getBoolean("display_phonebook", true)) {
            prefs.edit().putBoolean("switch", true).commit();
        }

        if (button_back.isShown()) {
            button_back.setVisibility(View.GONE);
            button_home.setVisibility(View.VISIBLE);
            edittext_search.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            lupa.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Adapter over filter_list, which starts as a copy of list and is replaced by the filter with
     * matching entries plus fresh headers. The section part maps each first letter to the position
     * of its first row, computed once at construction.
     */
    private class MyAdapter extends BaseAdapter implements Filterable,
            SectionIndexer {
        /**
         * Rows currently on screen; item clicks and select-all index into it.
         */
        List<JSONObject> filter_list = new ArrayList<JSONObject>();
        /**
         * LinkedHashMap keeps letters in first-seen order before they are sorted into sections.
         */
        HashMap<String, Integer> mapIndex;
        String[] sections;

        public MyAdapter() throws JSONException {
            for (JSONObject object : list) {
                filter_list.add(object);
            }

            mapIndex = new LinkedHashMap<String, Integer>();

            // create a list of items, traversing each row
            // and practically group all items having same first character in
            // map
            for (int x = 0; x < filter_list.size(); x++) {

                // Headers carry a one-letter name and come first in each section, so each letter
                // maps to its header row. For example rows [A header, Anna, Alice, B header, Bob]
                // give {A=0, B=3}.
                String ch = filter_list.get(x).getString("name")
                        .substring(0, 1);
                ch = ch.toUpperCase(Locale.getDefault());
                // only the first position of each letter is kept
                if (!mapIndex.containsKey(ch)) {
                    mapIndex.put(ch, x);
                }
            }

            Set<String> sectionLetters = mapIndex.keySet();

            // create a list from the set to sort

            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

            Log.d("sectionList", sectionList.toString());

            // Sorting uses String order, so sections follow character codes.
            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);

        }

        /**
         * Returns the first position stored for the letter at sectionIndex; the positions come
         * from the list as it was at construction.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {

            return mapIndex.get(sections[sectionIndex]);
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return filter_list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Views of one row, kept as the row's tag so a recycled row skips findViewById.
         */
        class ViewHolder {
            public TextView letter;
            public ImageView image;
            public TextView avatar_text;
            public TextView name;
        }

        /**
         * Binds one filter_list row. Header rows (type 0) show only their background with all
         * child views hidden. Entry rows show the "slovo" letter, the initials over an avatar
         * image chosen by avatar_type, the name with a checkbox drawable, and the first part of
         * the name that matches the search in a bold highlight colour.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            try {

                listview.setDivider(null);
                JSONObject object = filter_list.get(position);

                int type = object.getInt("type");
                String name = object.getString("name");
                boolean checked = object.getBoolean("checked");

                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_phonebook_import, null);
                    holder = new ViewHolder();

                    holder.letter = (TextView) view.findViewById(R.id.phonebook_list_item_letter);
                    holder.letter.setTypeface(ActivitySplash.roboto_bold);

                    holder.avatar_text = (TextView) view.findViewById(R.id.phonebook_list_avatar_text);
                    holder.avatar_text.setTypeface(ActivitySplash.roboto);

                    holder.image = (ImageView) view.findViewById(R.id.phonebook_list_item_image);

                    holder.name = (TextView) view.findViewById(R.id.phonebook_list_item_name);
                    holder.name.setTypeface(ActivitySplash.roboto);
                } else {
                    // A recycled row carries the ViewHolder set at the end of an earlier bind.
                    holder = (ViewHolder) view.getTag();
                }

                // The current search text drives the highlight below.
                String search_sting = edittext_search.getText().toString();

                // if group letter prikaz layout holder.letter
                if (type == 0) {
                    view.setBackgroundResource(R.drawable.textviewgradientletter);
                    holder.letter.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.avatar_text.setVisibility(View.GONE);
                    holder.name.setVisibility(View.GONE);
                }
                // ELSE prikazi ikonu
                else {

                    view.setBackgroundResource(R.drawable.textviewgradname);

                    holder.letter.setText(object.getString("slovo"));

                    holder.letter.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.VISIBLE);
                    holder.avatar_text.setVisibility(View.VISIBLE);
                    holder.avatar_text.setText(object.getString("first_letters"));

                    // avatar_type 1 to 4 select immage_orange_small, immage_blue_small,
                    // immage_green_small and immage_violet_small; any other value falls back to
                    // immage_green_small.
                    switch (object.getInt("avatar_type")) {
                        case 1:
                            holder.image
                                    .setImageResource(R.drawable.immage_orange_small);
                            break;
                        case 2:
                            holder.image
                                    .setImageResource(R.drawable.immage_blue_small);
                            break;
                        case 3:
                            holder.image
                                    .setImageResource(R.drawable.immage_green_small);
                            break;
                        case 4:
                            holder.image
                                    .setImageResource(R.drawable.immage_violet_small);
                            break;
                        default:
                            holder.image
                                    .setImageResource(R.drawable.immage_green_small);
                            break;
                    }

                    holder.name.setVisibility(View.VISIBLE);
                    // The checkbox drawable sits to the right of the name and follows the shared
                    // "checked" flag.
                    if (checked) {
                        holder.name
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.chk_box,
                                        0);

                    } else {
                        holder.name
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.chk_box_prazan,
                                        0);

                    }

                    // Case-insensitive search for the first occurrence; for name "Anna Smith" and
                    // search "sm", i = 5 and j = 7, so "Sm" is styled. An entry found only through
                    // a phone number gives -1 and is shown plainly.
                    Integer i = name.toLowerCase().indexOf(
                            search_sting.toLowerCase());
                    Integer j = i + search_sting.length();

                    if (i != -1) {
                        Spannable wordtoSpan = new SpannableString(name);
                        int textColor = Color.rgb(255, 165, 0);
                        ColorStateList csl = new ColorStateList(
                                new int[][]{new int[]{}},
                                new int[]{textColor});
                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(
                                null, Typeface.BOLD, -1, csl, null);
                        wordtoSpan.setSpan(highlightSpan, i, j,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.name.setText(wordtoSpan);
                    } else {
                        holder.name.setText(name);
                    }

                }

                // The tag is set on both new and recycled rows before returning.
                view.setTag(holder);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Returns a new Filter on each call. performFiltering runs off the UI thread and picks
         * matching entries from list; publishResults runs on the UI thread and rebuilds
         * filter_list with headers, initials, letters and avatar types, then notifies the list.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    try {
                        filter_list.clear();
                        char d = '%';
                        // Results keep the order of list, so headers are added the same way as in
                        // dataFromFile, one per change of first letter.
                        for (JSONObject temp_object : (ArrayList<JSONObject>) results.values) {
                            String name = temp_object.getString("name");
                            char f = Character.toUpperCase(name.charAt(0));

                            if (d != f) {
                                // This reuses the activity field index_in_letter, so the avatar
                                // colours after filtering follow positions in the filtered list.
                                index_in_letter = 0;
                                JSONObject o_l = new JSONObject();
                                o_l.put("type", 0);
                                o_l.put("name", f + "");
                                o_l.put("checked", false);
                                filter_list.add(o_l);
                                d = f;
                            }

                            String[] name_split = name.trim()
                                    .replaceAll(" +", " ").split(" ");

                            if (name_split.length >= 2) {
                                temp_object.put(
                                        "first_letters",
                                        name_split[0].substring(0, 1)
                                                .toUpperCase()
                                                + name_split[1].substring(0, 1)
                                                .toUpperCase());
                            }
                            if (name_split.length == 1) {
                                temp_object.put("first_letters", name_split[0]
                                        .substring(0, 1).toUpperCase());
                            }

                            if (index_in_letter == 0) {
                                temp_object.put("slovo", d + "");

                            } else {
                                temp_object.put("slovo", " ");
                            }

                            switch ((index_in_letter + ActivityHome.random_avatar_offset) % 12) {
                                case 0:
                                    temp_object.put("avatar_type", 1);
                                    break;
                                case 1:

                                    temp_object.put("avatar_type", 2);
                                    break;
                                case 2:

                                    temp_object.put("avatar_type", 3);
                                    break;
                                case 3:

                                    temp_object.put("avatar_type", 4);
                                    break;
                                case 4:

                                    temp_object.put("avatar_type", 1);
                                    break;
                                case 5:

                                    temp_object.put("avatar_type", 2);
                                    break;
                                case 6:

                                    temp_object.put("avatar_type", 3);
                                    break;
                                case 7:

                                    temp_object.put("avatar_type", 4);
                                    break;
                                case 8:

                                    temp_object.put("avatar_type", 1);
                                    break;
                                case 9:

                                    temp_object.put("avatar_type", 2);
                                    break;
                                case 10:

                                    temp_object.put("avatar_type", 3);
                                    break;
                                case 11:

                                    temp_object.put("avatar_type", 4);
                                    break;
                                default:
                                    temp_object.put("avatar_type", 1);
                                    break;
                            }
                            // Unlike dataFromFile, "checked" is not reset here, so selections
                            // survive searching.
                            index_in_letter++;
                            temp_object.put("type", 1);

                            filter_list.add(temp_object);
                        }
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Keeps type 1 entries whose lowercased name contains the lowercased search, or
                // one of whose "plist" phone strings contains it; for example "55" finds an entry
                // with phone "0553". When the name matches, "plist" is not read; otherwise a
                // missing "plist" throws and that entry is skipped.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<JSONObject> FilteredArrList = new ArrayList<JSONObject>();
                    // The search is lowercased once; phone strings are compared as they are.
                    String search_sting = constraint.toString().toLowerCase();

                    for (JSONObject object : list) {
                        try {
                            if (object.getInt("type") == 1) {
                                boolean found = object.getString("name").toLowerCase()
                                        .contains(search_sting);
                                for (int i = 0; !found
                                        && i < object.getJSONArray("plist")
                                        .length(); i++) {
                                    found = object.getJSONArray("plist")
                                            .getJSONObject(i)
                                            .getString("phone")
                                            .contains(search_sting);
                                }
                                if (found) {
                                    FilteredArrList.add(object);
                                }
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                    return results;
                }
            };
        }

    }

    // ZA IMPORT KONTAKATA

    private class ImportTask extends AsyncTask<Void, String, String> {

        /**
         * Cursor over every device contact with display name, id and lookup key, passed to
         * check_contact for name matching.
         */
        Cursor c;
        /**
         * Text of the most recent failed applyBatch; an empty string means no batch failed.
         */
        String error = "";
        /**
         * Checked entries handled so far; it drives batching and the progress bar.
         */
        int counter;
        /**
         * Position the next operation will take in ops, used as the back-reference target of a new
         * raw contact.
         */
        int index;
        DialogProgressHorizontal pd;

        /**
         * Shows a non-cancelable progress dialog on the UI thread before the background work
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new DialogProgressHorizontal(ActivityImport.this,
                    getString(R.string.import_activity_importing));
            pd.setCancelable(false);
            pd.show();
        }

        /**
         * Runs on the UI thread for each publishProgress: the title shows the message and the bar
         * shows counter out of selected_count.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate();
            pd.setCancelable(false);
            pd.setTitle(values[0]);
            pd.setMax(selected_count);
            pd.setProgress(counter);

        }

        /**
         * Visits list in order and handles each checked entry. A device contact with the same name
         * gets its missing data through check_contact; otherwise one raw contact insert, one name
         * insert and one insert per phone and email are queued. ops is applied and cleared every
         * 50 handled entries and when counter reaches selected_count. Returns the last batch error
         * text, or an empty string.
         */
        @Override
        protected String doInBackground(Void... voids) {

            c = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME,
                                 ContactsContract.Data._ID,
                                 ContactsContract.Data.LOOKUP_KEY},
                    null, null, null);
            c.moveToFirst();

            for (JSONObject temp_json : list) {
                try {
                    // Headers hold false here, so only checked entries of type 1 are imported.
                    if (temp_json.getBoolean("checked")) {

                        counter++;

                        // The entry's "name" is both the match key and the display name of a new
                        // contact.
                        String display_name = temp_json.getString("name");

                        // A device contact with the same display name gets only the missing
                        // numbers and emails added. Otherwise a new raw contact is created.
                        // check_contact adds its inserts to the same ops batch, so index is moved
                        // past them.
                        if (check_contact(c, display_name, temp_json)) {
                            index = ops.size();

                            publishProgress(getString(R.string.import_activity_update) + display_name);

                        } else {

                            JSONArray plist = temp_json.getJSONArray("plist");
                            JSONArray elist = temp_json.getJSONArray("elist");

                            String raw_contact_type = null;
                            Log.d("tag", "Iterator raw_contact_type: "
                                    + raw_contact_type + " ");

                            Log.d("tag", "Iterator raw_contact_account: "
                                    + null + " ");

                            // The raw contact gets null account type and name; its position in ops
                            // is kept in temp_from_index so the rows that follow can refer to it.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                            .build());

                            // Example with ops empty: raw contact at 0, name at 1, two phones at 2
                            // and 3, one email at 4, leaving index 5 for the next new contact in
                            // the same batch.
                            int temp_from_index = index;
                            index++;

                            // withValueBackReference fills RAW_CONTACT_ID with the id produced by
                            // the operation at temp_from_index when the batch is applied.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, temp_from_index)
                                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, display_name)
                                                            .build());
                            index++;

                            // PHONE
                            for (int i = 0; i < plist.length(); i++) {
                                JSONObject dobijeno = plist.getJSONObject(i);
                                String number = dobijeno
                                        .getString("phone");
                                Log.d("tag", "Iterator phone: " + number
                                        + " ");


                                String temp = dobijeno
                                        .getString("type");
                                Log.d("tag", "Iterator type: " + temp + " ");
                                // A numeric type string is stored as is; anything else falls back
                                // to TYPE_HOME in the catch.
                                int type = 0;
                                try{
                                    type = Integer.parseInt(temp);
                                }catch (NumberFormatException e){
                                    e.printStackTrace();
                                    type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                                }


                                // withYieldAllowed marks this operation as a point where the
                                // provider may yield during a long batch.
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, temp_from_index)
                                                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                                                                .withYieldAllowed(true)
                                                                .build());
                                index++;

                            }

                            for (int i = 0; i < elist.length(); i++) {

                                JSONObject dobijeno = elist.getJSONObject(i);
                                String email = dobijeno
                                        .getString("email");
                                Log.d("tag", "Iterator email: " + email + " ");

                                String temp = dobijeno
                                        .getString("type");
                                Log.d("tag", "Iterator type: " + temp + " ");
                                int type = 0;
                                try{
                                    type = Integer.parseInt(temp);
                                }catch (NumberFormatException e){
                                    e.printStackTrace();
                                    type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                                }


                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, temp_from_index)
                                                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                                                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                                                                .withYieldAllowed(true)
                                                                .build());
                                index++;
                            }

                            publishProgress(getString(R.string.import_activity_write) + display_name);
                        }
                        // ubacivanje u bazu
                        if (counter % 50 == 0 || counter == selected_count) {
                            try {

                                // All queued operations run against the contacts authority; a
                                // failure records its text in error and the loop continues with
                                // the next entries.
                                getContentResolver()
                                        .applyBatch(
                                                ContactsContract.AUTHORITY,
                                                ops);
                            } catch (Exception ex) {
                                Log.d("CONTENT OPERATION", "EXCEPTION: "
                                        + ex.toString());
                                error = ex.toString();
                            } finally {
                                // A failed batch is dropped as well, so it is not applied again
                                // with the next batch or import.
                                ops.clear();
                                index = 0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Closed after the loop, when every check_contact call is done with it.
            c.close();
            return error;
        }

        /**
         * On the UI thread: resets counter, saves and shows the current time in "dd-MM-yyyy
         * kk:mm:ss" format as the last import, closes the dialog, and toasts either the success
         * string or the last batch error. The time is saved even when a batch failed.
         */
        @Override
        protected void onPostExecute(String errorMessage) {
            super.onPostExecute(errorMessage);
            counter = 0;

            CharSequence date = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
            prefs.edit().putString("last_time_imported", date.toString()).commit();

            try {
                // Any exception from dismiss is caught and ignored.
                pd.dismiss();
            } catch (Exception e) {
            }

            last_import.setText(date.toString());
            Toast.makeText(getApplicationContext(), errorMessage.isEmpty() ? getString(R.string.import_activity_contacts_imported) : errorMessage,
                    Toast.LENGTH_SHORT).show();

        }
    }
}

/*
 * Shows the phone's contacts as a checkable list and posts the checked ones, as one JSON array,
 * over HTTPS. dataFromPhone fills list once from onCreate, and each entry's "checked" flag holds
 * the selection. Row taps and the select-all button change those flags and selected_count
 * together, and MyAdapter redraws from the same list. The export button starts ExportTask only
 * while selected_count is above zero. The task builds each checked contact with
 * TaskExportOneByOne.contact, sends them through Https, and flags exporting_in_progress in prefs
 * while it runs.
 */
package keeper.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import keeper.app.library.GlobalData;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the phone's contacts with check boxes, the counterpart of ActivityImport, and exports the
 * chosen ones in one request, in the form and to the address TaskExportAll uses.
 */
@SuppressLint("NewApi")
public class ActivityExport extends Activity {

    /**
     * Shared preference file that contact() reads the user's uid from and that ExportTask writes
     * the export flag and time into.
     */
    SharedPreferences prefs;
    TextView title;
    ImageView button_back;
    ImageView button_select_all;
    Button button_export;
    ListView listview;
    MyAdapter adapter;
    /**
     * State of the select-all button, flipped on each tap; row taps leave it unchanged.
     */
    boolean selected_all;
    /**
     * Number of entries whose "checked" is true; row taps add or subtract one, and select-all sets
     * it to the list size or zero.
     */
    int selected_count;
    Https https;

    // One entry per phone contact: "id", "name" and "checked".
    List<JSONObject> list = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export);

        // The status bar colour can only be set from Lollipop on, so older devices keep the
        // theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }
        prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);
        https = new Https(ActivityExport.this);

        title = (TextView) findViewById(R.id.export_textview_title);
        // Typeface loaded once by ActivitySplash at launch and kept in a static field.
        title.setTypeface(ActivitySplash.roboto);

        button_back = (ImageView) findViewById(R.id.export_imageview_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button_select_all = (ImageView) findViewById(R.id.export_imageview_select_all);
        button_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Every row is set to the same new state rather than each being toggled: with
                    // 3 of 10 checked and selected_all false, one tap checks all 10 and sets
                    // selected_count to 10.
                    selected_all = !selected_all;
                    for (JSONObject o : list) {
                        o.put("checked", selected_all);
                    }
                    selected_count = selected_all ? list.size() : 0;

                    if (selected_all) {
                        button_select_all.setImageResource(R.drawable.chk_box_pun);
                    } else {
                        button_select_all.setImageResource(R.drawable.chk_box_prazan_delete);
                    }
                    // Rows redraw their check icons from the changed objects; without this call
                    // the list keeps showing the old icons.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        listview = (ListView) findViewById(R.id.export_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes list directly, because the adapter draws row n from
                    // list.get(n).
                    JSONObject o = list.get(position);
                    // getBoolean needs the key to be present; dataFromPhone puts "checked" into
                    // every entry it creates.
                    if (o.getBoolean("checked")) {
                        o.put("checked", false);
                        selected_count--;
                    } else {
                        o.put("checked", true);
                        selected_count++;
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        button_export = (Button) findViewById(R.id.export_button_export);
        button_export.setTypeface(ActivitySplash.roboto);
        button_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the task would send an empty array, so a toast asks for a
                // selection instead.
                if (selected_count > 0) {
                    new ExportTask().execute();
                    // Set as soon as the task is started, not when it finishes.
                    GlobalData.getFromCloud = 1;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.export_screen_select_contacts,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dataFromPhone();
    }

    /**
     * Fills list with the phone's contacts in the order of their display names, all unchecked.
     */
    void dataFromPhone() {
        try {
            // Only the id and display name are read, sorted by name, and getString(0) and
            // getString(1) depend on that projection order.
            Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            // Clearing first keeps a repeated call from adding every contact a second time.
            list.clear();
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getString(0));
                o.put("name", c.getString(1));
                o.put("checked", false);
                list.add(o);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new MyAdapter();
        listview.setAdapter(adapter);
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, matching the list index used in the click
            // listener.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; the cast depends on the
            // row layout's root being a TextView.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_export, parent, false);
                ((TextView) view).setTypeface(ActivitySplash.roboto);
            }
            TextView name = (TextView) view;
            JSONObject o = list.get(position);
            name.setText(o.optString("name"));
            // The check icon sits in the right-hand drawable slot; an entry without "checked"
            // reads as false and shows the empty box.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    o.optBoolean("checked") ? R.drawable.chk_box : R.drawable.chk_box_prazan, 0);
            return view;
        }
    }

    /**
     * Sends the checked contacts as one JSON array, with the dialog, preference updates and toast
     * of TaskExportAll; an error in building the request is shown instead of the toast.
     */
    private class ExportTask extends AsyncTask<Void, Void, String> {

        DialogProgress pd;
        /**
         * Text of the exception caught in doInBackground, shown by onPostExecute in place of the
         * success toast.
         */
        String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new DialogProgress(ActivityExport.this, getString(R.string.export_activity_exporting));
            pd.setCancelable(false);
            pd.show();
            // commit writes synchronously, so the flag is stored before doInBackground starts.
            prefs.edit().putBoolean("exporting_in_progress", true).commit();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONArray result = new JSONArray();
                // Entries keep the display-name order of list, and each checked one costs three
                // content queries inside contact().
                for (JSONObject o : list) {
                    if (o.getBoolean("checked")) {
                        result.put(TaskExportOneByOne.contact(ActivityExport.this, prefs,
                                o.getString("id"), o.optString("name", null)));
                    }
                }

                Log.d("Export", "====> Contacts: " + result.toString());
                HttpPost httppost = new HttpPost("https://export.example/api/keeperExportAllMysqli.php");
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                StringEntity se = new StringEntity(result.toString(), "UTF-8");
                se.setContentType(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                httppost.setEntity(se);
                // Https.execute returns "error" instead of throwing, so a network failure reaches
                // onPostExecute as an ordinary result.
                return https.execute(httppost);

            } catch (Exception e) {
                // Only exceptions thrown while reading the entries, querying contacts or building
                // the request land here.
                Log.e("JSON", "Error converting result " + e.toString());
                error = e.toString();
                return "ERROR_IN_CODE";

            } finally {
                // The finally block runs on success and on failure, so exporting_in_progress is
                // cleared either way, along with the time and the other values.
                CharSequence last_time_exported = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
                prefs.edit().putBoolean("exporting_in_progress", false)
                    .putString("last_time_exported", last_time_exported.toString())
                    .putString("contacts_number", "1").putBoolean("just_flag", true)
                    .commit();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // dismiss can throw once the activity's window is gone, and any such exception is
                // ignored so the toast still shows.
                pd.dismiss();
            } catch (Exception e) {
            }
            // result is never null, because every path of doInBackground returns a string.
            if (result.equals("ERROR_IN_CODE")) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.export_activity_contacts_exported,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Exports every row of ActivityHome.cursor, one HTTPS POST per contact. The static contact()
 * gathers a contact's account, phones and emails from the contacts provider, and ActivityExport
 * reuses it. onPreExecute shows the dialog and sets exporting_in_progress. doInBackground walks
 * the shared cursor, leaves it on its first row and records the time in finally. onPostExecute
 * writes the flag and time again, closes the dialog (five seconds later on an error) and shows a
 * toast. ServiceSync calls doInBackground alone, on its own thread.
 */
package keeper.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports the phone's contacts (ActivityHome.cursor) as TaskExportAll does, but one request per
 * contact: each POST carries a JSON array holding a single contact, in the same form and to the
 * same address as TaskExportAll's request.
 */
public class TaskExportOneByOne extends AsyncTask<Void, String, String> {

    /**
     * Used for content queries, the dialog and the toast; ServiceSync passes a Service and so only
     * calls doInBackground.
     */
    private Context context;
    private SharedPreferences prefs;
    private DialogProgress pd;
    private Https https;
    /**
     * Exception text from doInBackground, set as the dialog title in onPostExecute.
     */
    private String error;

    public TaskExportOneByOne(Context context) {

        this.context = context;
        prefs = context.getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        https = new Https(context);
    }

    /**
     * Builds one contact in the form TaskExportAll sends: tag "editcontact", the user's uid, the
     * name, the raw contact's id, account type and account name, and the phones and emails, each
     * entry carrying the contact id.
     */
    static JSONObject contact(Context context, SharedPreferences prefs, String id, String name)
            throws JSONException {

        JSONArray phone = new JSONArray();
        JSONArray email = new JSONArray();
        JSONObject entry;

        // These defaults are sent when no raw contact matches the id.
        String rawContactType = "vnd.sec.contact.phone";
        String rawContactAccount = "vnd.sec.contact.phone";

        Cursor c1 = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{id},
                null);

        // When several raw contacts belong to the contact, each row overwrites the last, so the
        // last row's account name and type are sent.
        while (c1.moveToNext()) {

            rawContactAccount = c1.getString(c1.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
            rawContactType = c1.getString(c1.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
        }

        c1.close();

        Cursor c2 = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{id}, null);

        while (c2.moveToNext()) {

            entry = new JSONObject();
            entry.put("phone", c2.getString(
                    c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            // getString on the integer type column yields its digits as text.
            entry.put("type", c2.getString(
                    c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
            // Every phone and email entry repeats the contact id.
            entry.put("id", id);
            phone.put(entry);
        }

        c2.close();

        Cursor emailCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id}, null);

        while (emailCur.moveToNext()) {

            entry = new JSONObject();
            entry.put("email", emailCur.getString(
                    emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
            entry.put("type", emailCur.getString(
                    emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
            entry.put("id", id);
            email.put(entry);
        }

        emailCur.close();

        JSONObject contact = new JSONObject();

        contact.put("tag", "editcontact");
        // "-1" is sent when no uid is stored.
        contact.put("uid", prefs.getString("uid", "-1"));
        contact.put("name", name);
        // Holds the contact's own _ID from ContactsContract.Contacts, not an id from RawContacts.
        contact.put("raw_contact_id", id);
        contact.put("raw_contact_type", rawContactType);
        contact.put("raw_contact_account", rawContactAccount);
        contact.put("phones", phone);
        contact.put("emails", email);

        return contact;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        pd = new DialogProgress(context, context.getString(R.string.export_activity_exporting));
        pd.setCancelable(false);
        pd.show();
        prefs.edit().putBoolean("exporting_in_progress", true).commit();
    }

    /**
     * Sends the contacts one POST each and returns the last answer. It touches no view, so
     * ServiceSync can run it without the dialog.
     */
    @Override
    protected String doInBackground(final Void... arg0) {

        // Returned unchanged when the cursor has no rows.
        String response = "";

        try {

            // The loop counts rows and advances with moveToNext at the end of each pass, so it
            // must start from the first row.
            ActivityHome.cursor.moveToFirst();
            for (int i = 0; i < ActivityHome.cursor.getCount(); i++) {

                // Column indexes are looked up by name, so the cursor must include _ID and
                // DISPLAY_NAME, as ServiceSync's query does.
                String id = ActivityHome.cursor.getString(ActivityHome.cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));

                String name = ActivityHome.cursor.getString(ActivityHome.cursor.getColumnIndex(ContactsContract
                        .Contacts.DISPLAY_NAME));

                JSONArray result = new JSONArray();
                result.put(contact(context, prefs, id, name));

                Log.d("Export", "==== Exporting contact: " + i);
                HttpPost httppost = new HttpPost("https://export.example/api/keeperExportAllMysqli.php");
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                StringEntity se = new StringEntity(result.toString(), "UTF-8");

                se.setContentType(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                httppost.setEntity(se);
                // Each answer replaces the previous one, so only the last contact's answer is
                // returned, and an "error" answer does not stop the loop.
                response = https.execute(httppost);

                ActivityHome.cursor.moveToNext();
            }

            // Resets the shared cursor for the next code that reads it.
            ActivityHome.cursor.moveToFirst();
            return response;

        } catch (Exception e) {

            Log.e("JSON", "Error converting result " + e.toString());
            error = e.toString();
            // Also reset on failure, so a later export starts again at the first row.
            ActivityHome.cursor.moveToFirst();
            return "ERROR_IN_CODE";

        } finally {

            // Runs on both paths, clearing exporting_in_progress even after an exception.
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

        // Writes the flag and a fresh time again, after the finally block, but leaves
        // contacts_number alone.
        CharSequence last_time_exported = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
        prefs.edit().putBoolean("exporting_in_progress", false)
            .putString("last_time_exported", last_time_exported.toString()).putBoolean("just_flag",
                true).commit();

        // On an error the dialog shows it for five seconds before it closes.
        if (result.equals("ERROR_IN_CODE")) {

            // The caught exception's text becomes the dialog title while the dialog stays open.
            pd.setTitle(error);

            // onPostExecute runs on the main thread, so this Handler posts the dismiss to the main
            // looper after 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        pd.dismiss();
                    } catch (Exception e) {

                    }
                }
            }, 5000);
        } else {

            try {

                pd.dismiss();
            } catch (Exception e) {

            }
        }

        // The toast shows on both paths, the error path included.
        Toast.makeText(context, context.getString(R.string.export_activity_contacts_exported),
                Toast.LENGTH_SHORT).show();
    }
}

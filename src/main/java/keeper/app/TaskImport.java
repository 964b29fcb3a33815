/*
 * Downloads the user's contacts from a remote service on a background thread and merges them into
 * the device's contacts provider. doInBackground posts the stored uid as JSON and reads back an
 * object keyed by display name, whose values hold "plist" phone and "elist" email arrays. For each
 * name, check_contact either adds the numbers and addresses the local contact lacks, or a new raw
 * contact is queued with its name, phones and emails. Queued operations build up in ops and are
 * applied in batches covering at most 50 names, with index kept equal to the size of ops so
 * back-references point at the right insert. onPreExecute and onPostExecute bracket the run with a
 * progress dialog, the importing_in_progress preference flag, a last-import timestamp and a
 * closing toast.
 */
package keeper.app;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs with no input and no result; the progress values are dialog titles, and the counter and
 * contacts fields supply the bar's position and maximum.
 */
public class TaskImport extends AsyncTask<Void,String,Void> {

    /**
     * Pending provider operations for the current batch; rows for existing contacts and inserts
     * for new contacts share it, and the flush in doInBackground empties it.
     */
    private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    private Context context;
    /**
     * Cursor over all local contacts (display name, contact _ID, lookup key), opened once per run;
     * check_contact expects it on its first row and returns it there before returning.
     */
    private Cursor cnames;
    /**
     * Number of cloud names handled so far, incremented before each name is processed; it drives
     * the batch flush and the progress bar, and onPostExecute resets it.
     */
    private int counter;
    private SharedPreferences prefs;
    private DialogProgressHorizontal pd;
    /**
     * Total names in the response, used as the progress maximum and to flush the final partial
     * batch.
     */
    private int contacts;
    Configuration config;
    Https https;

    /**
     * Position the next operation will take in ops; every add is followed by index++, so it equals
     * the size of ops and is reset with ops after each flush, which is why new contacts can use it
     * as their back-reference target.
     */
    private int index;
    /**
     * Empty means success; otherwise it holds the most recent failure message, which onPostExecute
     * shows instead of the success toast.
     */
    private String error = "";

    public TaskImport(Context context) {

        // Constructor initializes the context
        this.context = context;

        // The same preferences file holds the uid sent to the server and the import flag and
        // timestamp written by this task.
        prefs = context.getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        https = new Https(context);
    }

    @Override
    protected void onProgressUpdate (String...message)
    {
        super.onProgressUpdate();
        // Runs on the UI thread for each publishProgress; max and progress are read from the
        // fields at that moment, so with 120 names the bar shows, for example, 37 of 120.
        pd.setCancelable(false);
        pd.setTitle(message[0]);
        pd.setMax(contacts);
        pd.setProgress(counter);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
            pd = new DialogProgressHorizontal(context,context.getString(R.string.import_activity_importing));
            pd.setCancelable(false);
            pd.show();
            // commit writes synchronously, so the flag is stored before the background work
            // starts; onPostExecute clears it.
            prefs.edit().putBoolean("importing_in_progress",true).commit();
    }

    /**
     * Looks up name_contact among local contacts and, if found, queues inserts for the phones and
     * emails in data that the contact does not already have, returning true; returns false when no
     * local contact has that exact display name. The scan is linear, so each call costs up to one
     * row read per local contact. The cursor must be on its first row on entry, since the loop
     * reads row i only after i moveToNext calls.
     */
    boolean check_contact(Cursor contact_cursor, String name_contact, JSONObject data)
    {
        for (int i=0;i<contact_cursor.getCount();i++)
        {
            // Exact, case-sensitive match on display name; when two local contacts share a name,
            // the first one in cursor order is used.
            if(name_contact.equals(contact_cursor.getString(0))) {//contact exists
                try {
                    Log.d("Updating contact: ",name_contact);
                    String contact_id = contact_cursor.getString(1);
                    String[] projection1 = new String[]{ContactsContract.RawContacts._ID};
                    // Only the first raw contact of the aggregated contact is used, so new rows
                    // are attached to it even when the contact merges several raw contacts.
                    Cursor person = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection1, ContactsContract.RawContacts.CONTACT_ID + " = " + contact_id, null, null);
                    person.moveToFirst();
                    projection1 = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
                    String person_id = person.getString(0);
                    person.close();
                    // Phones and emails are looked up across the whole aggregated contact, so a
                    // number held by any of its raw contacts counts as present.
                    Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection1, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_id, null, null);
                    projection1 = new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
                    Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection1, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact_id, null, null);


                    JSONObject jcontact = data.getJSONObject(name_contact);
                    JSONArray phone_list = jcontact.getJSONArray("plist");
                    JSONArray email_list = jcontact.getJSONArray("elist");


                    //Phone objekti phones
                    //Email objekti emails


                    phones.moveToFirst();
                    // For each cloud phone, a scan of the local phones decides whether to skip it;
                    // only numbers absent locally are queued.
                    for (int p=0;p<phone_list.length(); p++)
                    {
                        JSONObject pl = phone_list.getJSONObject(p);
                        String phone = pl.getString("phone");
                        String phonetype = pl.getString("type");

                        boolean is_in = false; //true ako je nadjen, false ako nije

                        for (int pi=0;pi<phones.getCount();pi++)
                        {
                            // The stored number strings are compared as they are, so "555 0100"
                            // and "5550100" count as different numbers here.
                            if (phones.getString(0).equals(phone))
                            {
                                is_in = true;
                                break;

                            }
                            else phones.moveToNext();
                        }
                        // Rewinding lets the next cloud phone scan the local list from the start,
                        // since after a break the cursor sits on the matched row.
                        phones.moveToFirst();

                        if (is_in) continue;

                        // As for a new contact, a type that is not a number falls back to TYPE_HOME.
                        int type_int = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                        try
                        {
                            type_int = Integer.parseInt(phonetype);
                        }
                        catch(NumberFormatException ex)
                        {
                            ex.printStackTrace();
                        }
                        // The row targets the existing raw contact by its literal id, so it needs
                        // no back-reference, but index still advances to stay equal to the size of
                        // ops.
                        ops.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, person_id)//old raw ID
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type_int)
                                .build());
                        index++;
                    }
                    // Same skip-or-insert pass as for phones, this time against the emails cursor.
                    emails.moveToFirst();
                    for (int e=0;e<email_list.length(); e++)
                    {
                        JSONObject el = email_list.getJSONObject(e);
                        String email = el.getString("email");
                        String emailt = el.getString("type");

                        boolean is_in = false; //true ako je nadjen, false ako nije

                        for (int ei=0;ei<emails.getCount();ei++)
                        {
                            if (emails.getString(0).equals(email))
                            {
                                is_in = true;
                                break;

                            }
                            else emails.moveToNext();
                        }
                        emails.moveToFirst();

                        if (is_in) continue;

                        // As for a new contact, a type that is not a number falls back to TYPE_HOME.
                        int type_int = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                        try
                        {
                            type_int = Integer.parseInt(emailt);
                        }
                        catch(NumberFormatException ex)
                        {
                            ex.printStackTrace();
                        }
                        ops.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, person_id)//old raw ID
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type_int)
                                .build());
                        index++;
                    }

                    phones.close();
                    emails.close();
                    // Rewound so the next call starts its scan at row zero.
                    contact_cursor.moveToFirst();
                }
                catch(JSONException je)
                {
                    // A malformed entry ends the merge for this name but still returns true, so no
                    // new contact is created for it; operations queued before the failure stay in
                    // the batch.
                    Log.d("Import",je.toString());
                    contact_cursor.moveToFirst();
                }
                return true;
            }
            // Advance to row i+1 so the next iteration compares the next local contact.
            contact_cursor.moveToNext();
        }
        // No match: rewind so the next call finds the cursor on its first row.
        contact_cursor.moveToFirst();
        return false;
    }

    /**
     * Fetches the cloud contacts, then queues and applies provider operations for them; it returns
     * null on every path and leaves any failure message in error for onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... args) {

        HttpPost post_request = new HttpPost("https://contacts-sync.example/api/import.php");
        StringEntity se = null;

        // The request body is {"tag":"import","uid":...}, with "-1" sent when no uid is stored.
        JSONObject jo_request = new JSONObject();
        try {
            jo_request.put("tag", "import");
            jo_request.put("uid", prefs.getString("uid","-1"));

            se = new StringEntity(jo_request.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            post_request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
            String response_request = https.execute(post_request);

        JSONObject data;

        try {
            // Expected shape: each key is a display name mapping to an object with "plist"
            // ([{phone, type}]) and "elist" ([{email, type}]) arrays, where type is a numeric
            // string.
            data = new JSONObject(response_request);

        } catch (JSONException e) {

            // Https answers "error" when the request fails; there is nothing to import then.
            error = "Connection error";
            e.printStackTrace();
            return null;
        }
        // An account without contacts in the cloud is answered with an empty object, which has no names.
        if (data.names() == null) {
            error = context.getString(R.string.home_activity_no_contacts_to_import);
            return null;
        }

        // All local contacts, read once; check_contact scans this cursor for every cloud name.
        cnames = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);

        cnames.moveToFirst();

        // contacts is set before the loop so the final flush condition and the progress maximum
        // are known from the start.
        this.contacts = data.names().length();
        JSONArray contactNames = data.names();


        // One iteration per name; a JSON error on one name is logged and the loop moves on to the
        // next.
        for (int n=0;n<contactNames.length();n++)
        {
            try {
                String name_contact = contactNames.getString(n);

                //ako postoji osoba
                counter++;

                // A name already on the device is merged and any other is created, so a repeat
                // import does not duplicate contacts whose names are unchanged.
                if (check_contact(cnames,name_contact,data))
                {
                    publishProgress(context.getString(R.string.import_activity_update) + name_contact);
                }
                else
                {
                JSONObject jcontact = data.getJSONObject(name_contact);
                JSONArray phone_list = jcontact.getJSONArray("plist");
                JSONArray email_list = jcontact.getJSONArray("elist");
                // A null account type and name make the raw contact device-local rather than tied
                // to a sync account.
                String account_type = null;
                String account_name = null;
                Log.d("tag", "Iterator raw_contact_type: " + account_type + " ");
                Log.d("tag", "Iterator raw_contact_account: " + account_name + " ");

/****************** Insert New Contacts **************************/
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account_type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account_name)
                        .build());

                // position of the raw contact insert in the batch, referenced by its data rows
                int raw_index = index;
                index++;

                // Back-reference: at apply time RAW_CONTACT_ID is filled with the id produced by
                // the operation at raw_index. For example, if the batch already holds 3
                // operations, the raw contact is op 3, its name is op 4, and each following phone
                // and email also points back to op 3.
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,raw_index)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name_contact)
                        .build());
                index++;

/******************* Processing Mobile Phone Number *****************/

                for (int p=0;p<phone_list.length(); p++)
                {
                    JSONObject pl = phone_list.getJSONObject(p);
                    String phone = pl.getString("phone");
                    Log.d("tag", "Iterator phone: " + phone + " ");
                    String type = pl.getString("type");
                    Log.d("tag", "Iterator type: " + type + " ");
                    // A type that is not a number falls back to TYPE_HOME rather than dropping the row.
                    int type_int = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    try
                    {
                        // The type must be a numeric Phone.TYPE_* value sent as text: "2" gives
                        // TYPE_MOBILE, while "mobile" fails to parse and stays TYPE_HOME.
                        type_int = Integer.parseInt(type);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                        type_int = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    }
                    // withYieldAllowed marks each phone and email row as a point where the
                    // provider may yield during a long batch.
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,raw_index)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type_int)
                            .withYieldAllowed(true)
                            .build());
                    index++;

                }
                for (int e=0;e<email_list.length(); e++)
                {
                    JSONObject el = email_list.getJSONObject(e);
                    String email = el.getString("email");
                    Log.d("tag", "Iterator email: " + email + " ");
                    String type = el.getString("type");
                    Log.d("tag", "Iterator type: " + type + " ");
                    int type_int = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                    try
                    {
                        type_int = Integer.parseInt(type);
                    }
                    catch(NumberFormatException ex)
                    {
                        ex.printStackTrace();
                        type_int = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                    }

                    // Email.ADDRESS names the same column as the Email.DATA that check_contact
                    // compares and writes.
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,raw_index)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type_int)
                            .withYieldAllowed(true)
                            .build());
                    index++;

                }
                // Progress is published after this name's operations are queued and before any
                // flush.
                publishProgress(context.getString(R.string.import_activity_write) + name_contact);
                }

/*****************Insert database****************/
                if (counter %50 == 0 || counter == contacts )
                {
                    // Flush at a multiple of 50 or at the last name: with 120 names, batches are
                    // applied after names 50, 100 and 120, each holding only that stretch's
                    // operations.
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (Exception e)
                    {
                        Log.d("CONTENT OPERATION","EXCEPTION: " + e.toString());
                        // The failure is recorded but the loop keeps going, so later batches are
                        // still attempted; only the latest message reaches the toast.
                        error = e.toString();
                    }
                    finally {
                        // A failed batch is dropped too, so the next one does not fail on it
                        // again; index returns to 0 with ops, as back-references are positions in it.
                        ops.clear();
                        index=0;
                    }


                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Closed only on the path that opened it, since both early returns happen before the
        // query.
        cnames.close();


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        counter = 0;
        // In Android's DateFormat, kk is the hour of day from 1 to 24.
        CharSequence sdf = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
        // The timestamp and the cleared flag are written in one commit, whether or not error is
        // set.
        prefs.edit().putString("last_time_imported",sdf.toString()).putBoolean("importing_in_progress",false).commit();
        try {
            // Any exception from dismiss is ignored so the toast below still shows.
            pd.dismiss();

        }
        catch(Exception ex)
        {


        }

        // The success text appears only when error stayed empty; a connection, no-contacts or
        // batch failure message replaces it.
        Toast.makeText(context, error.isEmpty() ? context.getString(R.string.import_activity_contacts_imported) : error, Toast.LENGTH_SHORT).show();

    }
}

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

public class TaskExportAll extends AsyncTask<Void, String, String> {

    private Context context;
    private SharedPreferences prefs;
    private DialogProgress pd;
    private Https https;
    private String error;

    public TaskExportAll(Context context) {

        this.context = context;
        prefs = context.getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        https = new Https(context);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        pd = new DialogProgress(context, context.getString(R.string.export_activity_exporting));
        pd.setCancelable(false);
        pd.show();
        prefs.edit().putBoolean("exporting_in_progress", true).commit();
    }

    @Override
    protected String doInBackground(final Void... arg0) {

        try {

            JSONArray result = new JSONArray();
            JSONObject contact;
            JSONArray phone;
            JSONArray email;

            String name = "";
            String id;
            String type;
            String number;
            String address;

            ActivityHome.cursor.moveToFirst();
            for (int i = 0; i < ActivityHome.cursor.getCount(); i++) {

                id = ActivityHome.cursor.getString(ActivityHome.cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));

                name = ActivityHome.cursor.getString(ActivityHome.cursor.getColumnIndex(ContactsContract
                        .Contacts.DISPLAY_NAME));

                phone = new JSONArray();
                email = new JSONArray();

                String rawContactId = id;
                String rawContactType = "vnd.sec.contact.phone";
                String rawContactAccount = "vnd.sec.contact.phone";

                Cursor c1 = context.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                        ContactsContract.RawContacts.CONTACT_ID + " = " + id,
                        null,
                        null);

                while (c1.moveToNext()) {

                    rawContactAccount = c1.getString(c1.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    rawContactType = c1.getString(c1.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                }

                c1.close();

                Cursor c2 = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = " + id, null, null);

                while (c2.moveToNext()) {

                    contact = new JSONObject();

                    number = c2.getString(
                            c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    type = c2.getString(
                            c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    try {

                        contact.put("phone", number);
                        contact.put("type", type);
                        contact.put("id", id);

                        phone.put(contact);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

                c2.close();

                Cursor emailCur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS,
                                ContactsContract.CommonDataKinds.Email.TYPE},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                + " = " + id, null, null);

                while (emailCur.moveToNext()) {

                    contact = new JSONObject();

                    address = emailCur.getString(
                            emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

                    type = emailCur.getString(
                            emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                    try {

                        contact.put("email", address);
                        contact.put("type", type);
                        contact.put("id", id);

                        email.put(contact);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

                emailCur.close();

                contact = new JSONObject();

                contact.put("tag", "editcontact");
                contact.put("uid", prefs.getString("uid", "-1"));
                contact.put("name", name);
                contact.put("raw_contact_id", rawContactId);
                contact.put("raw_contact_type", rawContactType);
                contact.put("raw_contact_account", rawContactAccount);
                contact.put("phones", phone);
                contact.put("emails", email);

                result.put(contact);

                Log.d("Export", "==== Adding contact: " + i);
                ActivityHome.cursor.moveToNext();
            }


            Log.d("Export", "====> Contacts: " + result.toString());
            ActivityHome.cursor.moveToFirst();
            HttpPost httppost = new HttpPost("https://export.example/api/keeperExportAllMysqli.php");
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            StringEntity se = new StringEntity(result.toString(), "UTF-8");

            se.setContentType(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            httppost.setEntity(se);
            return https.execute(httppost);

        } catch (Exception e) {

            Log.e("JSON", "Error converting result " + e.toString());
            error = e.toString();
            ActivityHome.cursor.moveToFirst();

            CharSequence last_time_exported = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
            SharedPreferences.Editor editor = prefs.edit().putBoolean("exporting_in_progress", false)
                    .putString("last_time_exported", last_time_exported.toString())
                    .putString("contacts_number", "1");
            editor.putBoolean("just_flag", true).commit();

            // The toast is shown from onPostExecute on the UI thread
            return "ERROR_IN_CODE";

        } finally {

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

        if (result.equals("ERROR_IN_CODE")) {

            pd.setTitle(error);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    pd.cancel();
                    pd.dismiss();
                }
            }, 5000);
        }

        CharSequence last_time_exported = DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
        prefs.edit().putBoolean("exporting_in_progress", false)
            .putString("last_time_exported", last_time_exported.toString()).putBoolean("just_flag",
                true).commit();

        try {

            pd.dismiss();
        } catch (Exception e) {

        }

        Toast.makeText(context, context.getString(R.string.export_activity_contacts_exported),
                Toast.LENGTH_SHORT).show();
    }
}

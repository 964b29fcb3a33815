/*
 * Shows one contact taken from ActivityPhonebook.list at the intent's "position" extra, with an
 * avatar colored and lettered from the other extras. showContact draws the name, the star state
 * and one row per phone and email. Each row has buttons that hand off to the dialer, messaging or
 * an email chooser, and onRestart calls showContact again. The share button builds a plain-text
 * summary, and edit opens ActivityAddContact unless the import or export flag in preferences is
 * set. The star button flips its icon at once and runs AddStar or RemoveStar, which post the
 * change through Https and, on success, update the list entry and set refresh flags.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import keeper.app.library.GlobalData;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityContact extends Activity {

    TextView textview_name;
    ImageView button_back;
    ImageView button_star;
    ImageView button_edit;
    ImageView button_share;
    ImageView avatar;
    TextView avatar_first_letters;
    View underlinep;
    View underlinee;
    LinearLayout ll_phones;
    LinearLayout ll_emails;
    /**
     * Public and static: set from the phonebook list in onCreate, then read by showContact, the
     * share button and the edit intent. Because it is static, it keeps its last value if a later
     * lookup fails.
     */
    public static JSONObject contact;
    SharedPreferences prefs;
    /**
     * Holds "-1" until showContact() reads an id from the first phone, first email or the "0"
     * object.
     */
    public String raw_contact_id = "-1";
    /**
     * Built in onCreate with this activity; AddStar and RemoveStar send their requests through it.
     */
    Https https;
    /**
     * The avatar letters from the "avatar_text" extra, forwarded to the edit screen as "f_l".
     */
    public String fl_text;
    /**
     * Stays 0 unless the "avatar_type" extra is 1 to 4; sent to the edit screen as "avatar_tip".
     */
    public Integer avatar_type = 0;

    /**
     * Takes the value of avatar_type when the object is built (0). Later changes to avatar_type do
     * not update it.
     */
    public Integer x = avatar_type;
    public boolean flag = false;

    /**
     * Request code passed with the READ_CONTACTS request in onCreate.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private static final int PERMISSIONS_CALL_PHONE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Android 6.0 and later, without READ_CONTACTS the activity asks for it and hands over
        // to ActivitySelectLanguage. finish() only schedules the close, so the rest of onCreate
        // still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);

                Intent homeIntent = new Intent(ActivityContact.this, ActivitySelectLanguage.class);
                startActivity(homeIntent);
                finish();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        https = new Https(ActivityContact.this);
        prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        Bundle b;

        // A missing "position" extra reads as -1. If the lookup throws, the activity is asked to
        // close, and contact keeps whatever it held before; that value is what the null check at
        // the end of onCreate sees.
        try {
            contact = ActivityPhonebook.list.get(getIntent().getIntExtra("position", -1));
        } catch (Exception e) {
            finish();
        }


        b = getIntent().getExtras();

        avatar = (ImageView) findViewById(R.id.contact_image);
        // The font is loaded from the app's assets on each create and used for both the letters
        // and the name.
        Typeface robo = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        avatar_first_letters = (TextView) findViewById(R.id.contact_avatar_text);
        avatar_first_letters.setText(b.getString("avatar_text"));
        fl_text = b.getString("avatar_text");
        avatar_first_letters.setTypeface(robo);


        // A missing extra reads as 0. Values outside 1 to 4 keep the layout's own image and leave
        // avatar_type at 0. For example, 3 shows the green image and sets avatar_type to 3.
        switch (b.getInt("avatar_type")) {
            case 1:
                avatar.setImageResource(R.drawable.immage_orange);
                avatar_type = 1;
                break;
            case 2:
                avatar.setImageResource(R.drawable.immage_blue);
                avatar_type = 2;
                break;
            case 3:
                avatar.setImageResource(R.drawable.immage_green);
                avatar_type = 3;
                break;
            case 4:
                avatar.setImageResource(R.drawable.immage_violet);
                avatar_type = 4;
                break;
        }

        textview_name = (TextView) findViewById(R.id.contact_textview_name);
        textview_name.setTypeface(robo);
        // A contact without a "name" field closes the screen.
        try {
            textview_name.setText(contact.getString("name"));
        } catch (Exception e) {
            finish();
        }

        button_back = (ImageView) findViewById(R.id.contact_imageview_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        button_star = (ImageView) findViewById(R.id.contact_imageview_star);
        button_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The content description doubles as the star state: "star" means unstarred and
                // "yellow_star" means starred. showContact and the tasks' failure paths set it the
                // same way.
                if (button_star.getContentDescription().equals("star")) {
                    button_star.setImageResource(R.drawable.star_yellow);
                    button_star.setContentDescription("yellow_star");
                    // The icon flips before the request completes and flips back if it fails.
                    new AddStar().execute();
                } else {
                    button_star.setImageResource(R.drawable.star);
                    button_star.setContentDescription("star");
                    new RemoveStar().execute();
                }
            }
        });

        button_edit = (ImageView) findViewById(R.id.contact_imageview_edit);
        button_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags are read fresh on each tap.
                Boolean importing_in_progress = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE).getBoolean("importing_in_progress", false);
                Boolean exporting_in_progress = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE).getBoolean("exporting_in_progress", false);

                // Edit opens only when neither job is running. Otherwise a toast names each
                // running job, so both toasts show if both flags are set.
                if (!importing_in_progress && !exporting_in_progress) {
                    Intent intent = new Intent(ActivityContact.this, ActivityAddContact.class);
                    // Passes the whole contact as JSON text, plus the avatar color, letters and
                    // list position; "show_delete" and the edit title set up the screen for an
                    // existing contact.
                    intent.putExtra("contact", contact.toString());
                    intent.putExtra("avatar_tip", avatar_type);
                    intent.putExtra("f_l", fl_text);
                    intent.putExtra("position", getIntent().getIntExtra("position", -1));
                    intent.putExtra("title", getResources().getString(R.string.edit_contact_activity_title));
                    intent.putExtra("show_delete", true);

                    startActivity(intent);
                }
                if (importing_in_progress) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Import in progres. Please wait ...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (exporting_in_progress) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Export in progres. Please wait ...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        button_share = (ImageView) findViewById(R.id.contact_imageview_share);
        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The shared text is "Contact name: ..." followed by a PHONE header with one
                    // "label: number" line per phone, then an EMAIL header with one "label:
                    // address" line per email.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "contact info");
                    JSONArray Phones = ActivityContact.contact.getJSONArray("plist");
                    JSONArray Emails = ActivityContact.contact.getJSONArray("elist");
                    //building share txt
                    StringBuilder sb = new StringBuilder();
                    //setting name
                    sb.append("Contact name: " + ActivityContact.contact.getString("name"));
                    //add phones block
                    sb.append("\nPHONE");
                    for (int i = 0; i < Phones.length(); i++) {
                        JSONObject item_p = new JSONObject(Phones.getJSONObject(i).toString());
                        String phone = item_p.getString("phone");
                        String type = item_p.getString("type");
                        // The entry's "type" string indexes R.array.types, so type "2" picks the
                        // third label. A JSON error anywhere skips sharing and only logs the
                        // trace.
                        sb.append("\n" + getResources().getStringArray(R.array.types)[Integer.valueOf(type)] + ": " + phone);
                    }
                    //add emails block
                    sb.append("\nEMAIL");
                    for (int i = 0; i < Emails.length(); i++) {
                        JSONObject item_e = new JSONObject(Emails.getJSONObject(i).toString());
                        String email = item_e.getString("email");
                        String type = item_e.getString("type");
                        sb.append("\n" + getResources().getStringArray(R.array.types)[Integer.valueOf(type)] + ": " + email);
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    startActivity(Intent.createChooser(shareIntent, " Share this contact via: "));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ll_phones = (LinearLayout) findViewById(R.id.contact_linearlayout_phones);
        ll_emails = (LinearLayout) findViewById(R.id.contact_linearlayout_emails);

        underlinep = findViewById(R.id.contact_underlinep);
        underlinee = findViewById(R.id.contact_underlinee);


        // A null contact closes the screen. A JSON error while drawing is only logged, which
        // leaves a partly drawn screen.
        if (contact != null) {
            try {
                showContact();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Redraws from contact whenever the activity returns from being stopped, so the screen shows
     * that object's current fields.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            showContact();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds every dynamic part of the screen from contact and can be called repeatedly. It
     * throws JSONException when "name", "star", "plist" or "elist" is missing; both callers catch
     * it.
     */
    void showContact() throws JSONException {
        textview_name.setText(contact.getString("name"));
        String star = contact.getString("star");
        // Only the exact string "1" counts as starred; anything else shows the empty star.
        if (star.equals("1")) {
            button_star.setImageResource(R.drawable.star_yellow);
            button_star.setContentDescription("yellow_star");
        } else {
            button_star.setImageResource(R.drawable.star);
            button_star.setContentDescription("star");
        }

        // Clearing first keeps a second call from doubling the rows.
        ll_phones.removeAllViews();
        ll_emails.removeAllViews();

        JSONArray Phones = contact.getJSONArray("plist");
        JSONArray Emails = contact.getJSONArray("elist");
        // The id sent with star requests comes from the first phone, else the first email, else
        // the "0" object. A contact with none of these throws here and keeps the previous id.
        if (Phones.length() > 0) raw_contact_id = Phones.getJSONObject(0).getString("id");
        else if (Emails.length() > 0)
            raw_contact_id = Emails.getJSONObject(0).getString("id");
        else
            raw_contact_id = contact.getJSONObject("0").getString("id");

        // The height of one device pixel per density unit, though each loop sets its own.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density * 1.0f));
        // Labels are colored with an HTML font tag and rendered by Html.fromHtml, with a line
        // break before the value.
        String phone_label = "<font color='#1c75bc'>" + getString(R.string.list_item_phone) + "</font>";
        String email_label = "<font color='#1c75bc'>" + getString(R.string.list_item_email) + "</font>";

        for (int i = 0; i < Phones.length(); i++) {
            // The row layout is read by child position: child 1 is the text, and children 2 and 3
            // are buttons. Reordering that layout breaks these casts and handlers.
            LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_phone, null);
            final JSONObject item_p = new JSONObject(Phones.getJSONObject(i).toString());
            final String phone = item_p.getString("phone");
            TextView tv = (TextView) item.getChildAt(1);
            tv.setText(Html.fromHtml(phone_label + " <br> " + item_p.getString("phone")));
            View im = item.getChildAt(2);
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // ACTION_DIAL only fills in the number in the dialer; no call is placed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + phone);
                    intent.setData(data);
                    startActivity(intent);

                }
            });
            View im2 = item.getChildAt(3);
            im2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a messaging app with this number as the recipient and an empty body.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.putExtra("sms_body", "");
                    i.putExtra("address", phone);
                    i.setType("vnd.android-dir/mms-sms");
                    startActivity(i);
                }
            });
            ll_phones.addView(item);
            View v = new View(getApplicationContext());
            // Each divider gets its own copy of lp, so the values set here stay its own.
            lp = new LinearLayout.LayoutParams(lp);
            // Divider margins and height are raw pixels, not density units: phones get a 2 px
            // line, and emails below get a 1 px line.
            lp.leftMargin = 22;
            lp.rightMargin = 10;
            lp.height = 2;
            v.setLayoutParams(lp);
            v.setBackgroundColor(getResources().getColor(R.color.grey_stroke));
            ll_phones.addView(v);

        }

        for (int i = 0; i < Emails.length(); i++) {
            LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_email, null);
            final JSONObject item_e = new JSONObject(Emails.getJSONObject(i).toString());
            final String email = item_e.getString("email");
            TextView tv = (TextView) item.getChildAt(1);
            tv.setText(Html.fromHtml(email_label + " <br> " + email));
            View im = item.getChildAt(2);
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offers a chooser of apps able to send text, with the address preset as the
                    // recipient.
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    i.setType("text/plain");
                    startActivity(Intent.createChooser(i, "Send via: "));
                }
            });
            ll_emails.addView(item);
            View v2 = new View(getApplicationContext());
            lp = new LinearLayout.LayoutParams(lp);
            lp.leftMargin = 22;
            lp.rightMargin = 10;
            lp.height = 1;
            v2.setLayoutParams(lp);
            v2.setBackgroundColor(getResources().getColor(R.color.grey_stroke));
            ll_emails.addView(v2);
        }

    }

    /**
     * Sends "addstar" for this contact. On a response other than "error", marks the list entry
     * starred and flags the data for a cloud refresh; on "error" the icon goes back to unstarred.
     */
    private class AddStar extends AsyncTask<Void, Void, String> {
        DialogProgress pd;
        /**
         * A new task is built for each tap, so this body never carries fields over from an earlier
         * request.
         */
        private JSONObject contact_data = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {

                // The name sent is the one on screen, not re-read from contact; uid falls back to
                // "-1" when none is stored.
                contact_data.put("tag", "addstar");
                contact_data.put("uid", prefs.getString("uid", "-1"));
                contact_data.put("name", textview_name.getText().toString());
                contact_data.put("raw_contact_id", raw_contact_id);
                Log.d("ActivityContact", "contact_data: " + contact_data.toString());

                HttpPost httpPost = new HttpPost("https://backend.example/api/keeperWin.php");
                // The body is sent as UTF-8 text labelled with a JSON content type.
                StringEntity postString = new StringEntity(contact_data.toString(), "UTF-8");
                postString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(postString);

                // Any exception here, including a failed request, yields "error". A null return
                // from https.execute would make s.trim throw in onPostExecute.
                return https.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a body that reads exactly "error" after trimming whitespace counts as failure;
            // any other reply is treated as success.
            if (s.trim().equals("error")) {
                Toast.makeText(ActivityContact.this, "Error", Toast.LENGTH_SHORT).show();
                button_star.setImageResource(R.drawable.star);
                button_star.setContentDescription("star");
            } else {
                try {
                    // Writes "star" into the list entry at this screen's position. contact was
                    // taken from that entry in onCreate, so a later showContact shows the new
                    // state.
                    ActivityPhonebook.list.get(getIntent().getIntExtra("position", -1)).put("star", "1");
                    // Sets GlobalData.getFromCloud to 1 and stores "superb" as "1"; commit()
                    // writes the preference synchronously.
                    GlobalData.getFromCloud = 1;
                    SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("superb", "1");
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as AddStar with tag "removestar", "star" set to "0" on success, and the icon back to
     * starred on "error".
     */
    private class RemoveStar extends AsyncTask<Void, Void, String> {
        DialogProgress pd;
        private JSONObject contact_data = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {

                // Same request body as AddStar, differing only in the tag.
                contact_data.put("tag", "removestar");
                contact_data.put("uid", prefs.getString("uid", "-1"));
                contact_data.put("name", textview_name.getText().toString());
                contact_data.put("raw_contact_id", raw_contact_id);
                Log.d("ActivityContact", "contact_data: " + contact_data.toString());

                HttpPost httpPost = new HttpPost("https://backend.example/api/keeperWin.php");
                StringEntity postString = new StringEntity(contact_data.toString(), "UTF-8");
                postString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(postString);

                return https.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.trim().equals("error")) {
                Toast.makeText(ActivityContact.this, "Error", Toast.LENGTH_SHORT).show();
                button_star.setImageResource(R.drawable.star_yellow);
                button_star.setContentDescription("yellow_star");
            } else {
                try {
                    ActivityPhonebook.list.get(getIntent().getIntExtra("position", -1)).put("star", "0");
                    GlobalData.getFromCloud = 1;
                    SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("superb", "1");
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

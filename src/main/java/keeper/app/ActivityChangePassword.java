/*
 * Asks the server to send password-change instructions to the email address stored in the app
 * preferences. onCreate first applies the saved language, then inflates the layout, shows that
 * address and wires up the back and send buttons. Send checks for a network. Without one it shows
 * a dialog offering to restart the activity or close it; with one it runs SendEmail, which calls
 * UserFunctions.inviteByEmail off the UI thread. The background step and onPostExecute share the
 * mes field: it stays null on success, otherwise holds the message to toast, and is cleared after
 * each run.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import keeper.app.library.UserFunctions;

import org.json.JSONObject;

/**
 * NewApi lint is suppressed; the calls that need Android 6.0 or 5.0 are guarded by Build.VERSION
 * checks instead.
 */
@SuppressLint("NewApi")
public class ActivityChangePassword extends Activity {

    TextView title;
    TextView textview_email;
    private UserFunctions userFunctions;
    private AlertDialog alertDialog;
    ImageView button_back;
    ImageView button_send;
    /**
     * Result message shared between SendEmail.doInBackground and onPostExecute; null means the
     * last request succeeded.
     */
    private String mes = null;
    /**
     * Assigned in ChangeLanguage; onCreate and the send handler open the same preferences file
     * into locals instead.
     */
    private SharedPreferences prefs;
    ProgressBar progressBar;

//    -------------------language selector-------------------------
    public void ChangeLanguage() {

        prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);

        Configuration config = new Configuration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The stored index picks one of 18 locales, 0 to 17. A missing key reads as 0, and any
        // other number falls to default; both give English. For example, index 5 gives Portuguese
        // as used in Brazil, pt_BR.
        switch (prefs.getInt("language_selected_index", 0)) {
            case 0:
                // Locale.setDefault also changes the process-wide default, so locale-sensitive
                // formatting in Java code follows the same choice.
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
                break;
        }
        // Applied before setContentView in onCreate, so the layout is inflated in this locale.
        getResources().updateConfiguration(config, metrics);
    }

/**
 * Request code passed with the READ_CONTACTS request in onCreate.
 */
private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Android 6.0 and later, without READ_CONTACTS the activity asks for it and hands over
        // to ActivitySelectLanguage. finish() only schedules the close, so onCreate still runs to
        // the end below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);

                Intent homeIntent = new Intent(ActivityChangePassword.this, ActivitySelectLanguage.class);
                startActivity(homeIntent);
                finish();
            }
        }
        super.onCreate(savedInstanceState);
        ChangeLanguage();
        setContentView(R.layout.activity_change_password);

        // Colors the status bar on Android 5.0 and later; older versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }


        // Hidden until SendEmail.onPreExecute shows it, and hidden again in onPostExecute.
        progressBar = (ProgressBar) findViewById(R.id.changepassword_progress_bar);
        progressBar.setVisibility(View.GONE);
//        --------------------------TITLE----------------------------
        title = (TextView) findViewById(R.id.change_password_title);
        title.setTypeface(ActivitySplash.roboto);
        textview_email = (TextView) findViewById(R.id.change_password_textview_email);
        textview_email.setTypeface(ActivitySplash.roboto);
        // This local shadows the prefs field; an address never stored shows as an empty string.
        SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        textview_email.setText(prefs.getString("email", ""));

        button_send = (ImageView) findViewById(R.id.change_password_button_send);

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A missing active network counts as offline, so the null check must come before
                // isConnected().
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (!isConnected) {
                    // The one dialog created at the end of onCreate is reused; each offline tap
                    // sets its title, message and both buttons again before showing it.
                    alertDialog.setTitle("Connection problem");
                    alertDialog.setMessage("Please check your connection to network!");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Refresh", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                            // Restarts the screen with the same intent and extras: finish runs
                            // first, then the fresh instance is started.
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                            finish();
                        }
                    });
                    alertDialog.show();
                } else {
                    SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
                    // Reads the stored address again at tap time, so the request uses the current
                    // value, or an empty string if none is saved.
                    new SendEmail().execute(prefs.getString("email", ""));
                }
            }
        });


        button_back = (ImageView) findViewById(R.id.changepassword_imageview_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // Created after the click listeners are wired. This works because those listeners read
        // these fields only when tapped, after onCreate has returned.
        userFunctions = new UserFunctions(this);
        alertDialog = new AlertDialog.Builder(this).create();

    }

    /**
     * Runs one password-change request: it shows the progress bar, calls inviteByEmail in the
     * background with the address passed to execute, then toasts the outcome. An AsyncTask
     * instance can be executed only once, so each tap creates a new one.
     */
    private class SendEmail extends AsyncTask<String, Void, String> {

        private DialogProgress dialog;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... data) {
            // data[0] is the address from the send handler. A null reply makes json.getString
            // throw, which the catch below turns into a connection error.
            JSONObject json = userFunctions.inviteByEmail("fpsw", data[0]);
            Log.e("DEBUG", "Sending email to: " + data[0]);
            try {
                // An "error" value of 0 closes the activity. Any other value stores the server's
                // "error_msg" text in mes for onPostExecute; a reply without a numeric "error"
                // stores a connection error.
                if (Integer.parseInt(json.getString(KEY_ERROR)) == 0) {
                    // mes stays null on this path, so onPostExecute still shows the success toast
                    // after the close is requested.
                    finish();
                } else {
                    mes = json.getString(KEY_ERROR_MSG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mes = "Connection error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // mes stays null only on success.
            if (mes == null) {
                Toast.makeText(getApplicationContext(), "You will soon receive email with instructions for changing password", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
            }
            // Cleared so the next request starts from the success state, whatever this one
            // returned.
            mes = null;
            progressBar.setVisibility(View.GONE);
        }

    }


    /**
     * Keys of the reply fields read in doInBackground.
     */
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_SUCCESS = "success";

}

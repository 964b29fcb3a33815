/*
 * Lets a user request a password-reset email and then returns them to the login screen. onCreate
 * applies the stored language, styles the window and wires the email field, two send controls and
 * two cancel controls. A send click checks connectivity and starts a SendEmail task. That task
 * validates the address on a background thread, calls UserFunctions.inviteByEmail and leaves its
 * outcome in the shared field mes. onPostExecute turns mes into a toast and restores the hidden
 * controls. Cancel, the back image and the back key all open ActivityLogin and finish this
 * activity.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

import keeper.app.library.UserFunctions;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityForgottenPassword extends Activity {
    /**
     * Field names read from the server's JSON reply in SendEmail.doInBackground.
     */
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_SUCCESS = "success";
    ImageView button_send;
    ImageView button_cancel;
    EditText edittext_email;
    ProgressBar progressBar;
    TextView title;
    SharedPreferences prefs;
    TextView btn_cancel;
    Button button_fp;
    /**
     * Created at the end of onCreate and used only by SendEmail, so no request can start before
     * onCreate finishes.
     */
    private UserFunctions userFunctions;
    /**
     * Outcome of the last SendEmail run: null means the request succeeded, otherwise it holds the
     * text to show. Written in doInBackground, read and cleared in onPostExecute.
     */
    private String mes = null;
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Hides the soft keyboard attached to the email field's window. Any exception is only printed,
     * so a failure here never stops the send click handler.
     */
    private void closeKeybord() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(edittext_email.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored index 0 to 17 to a locale, makes it the JVM default and pushes it into this
     * activity's resources. For example, index 5 gives pt-BR, and an index outside 0 to 17 falls
     * back to English like index 0. Only resources fetched after the call use the new locale.
     */
    public void ChangeLanguage() {
        prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        Configuration configuration = new Configuration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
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
        }
        getResources().updateConfiguration(configuration, dm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Android 6.0 and later, if contacts permission is not granted, it is requested,
        // ActivitySelectLanguage is opened and this activity is finished. The rest of onCreate
        // still runs afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);

                Intent intentSelectLanguageActivity = new Intent(ActivityForgottenPassword.this, ActivitySelectLanguage.class);
                startActivity(intentSelectLanguageActivity);
                finish();
            }
        }

        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout's text is inflated in the chosen language.
        ChangeLanguage();
        setContentView(R.layout.activity_forgotten_password);

        // The status bar can only be coloured from Lollipop onwards, and the translucent flag must
        // be cleared for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        // Hidden until a request starts; SendEmail.onPreExecute and the send click make it
        // visible.
        progressBar = (ProgressBar) findViewById(R.id.forgotten_password_progress_bar);
        progressBar.setVisibility(View.GONE);
        prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
        title = (TextView) findViewById(R.id.forgotten_password_title);
        title.setTypeface(ActivitySplash.roboto_thin);
        button_fp = (Button) findViewById(R.id.send_button_forget);
        // Changes only the background on press and release. It returns false so the click is still
        // delivered to the OnClickListener below.
        button_fp.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    button_fp.setEnabled(true);
                    GradientDrawable shape_f = new GradientDrawable();
                    shape_f.setCornerRadius(1);
                    shape_f.setColor(Color.parseColor("#802b3990"));
                    shape_f.setStroke(1, Color.WHITE);
                    button_fp.setBackground(shape_f);
                } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    button_fp.setEnabled(true);
                    GradientDrawable shape_f = new GradientDrawable();
                    shape_f.setCornerRadius(1);
                    shape_f.setColor(Color.parseColor("#2b3990"));
                    shape_f.setStroke(1, Color.WHITE);
                    button_fp.setBackground(shape_f);
                }
                return false;
            }
        });
        button_fp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo gives null when no network is active, so that case counts
                // as offline.
                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                if (!isConnected)
                    Toast.makeText(getApplicationContext(), R.string.forgotten_password_no_internet_connection, Toast.LENGTH_LONG).show();
                else {
                    // The field text is read here on the UI thread and reaches doInBackground as
                    // arg[0], where empty and badly formed input are rejected.
                    new SendEmail().execute(edittext_email.getText().toString());
                    // Both buttons are hidden while the request runs; onPostExecute shows them again.
                    progressBar.setVisibility(View.VISIBLE);
                    button_fp.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                }
                // Runs in both branches, so the keyboard closes whether or not a request was
                // started.
                closeKeybord();
            }
        });
        btn_cancel = (TextView) findViewById(R.id.forgotp_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ActivityForgottenPassword.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        });
        // Dims the text while pressed and restores white on release. It returns false so the click
        // listener above still runs.
        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_cancel.setTextColor(0x80ffffff);
                }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    btn_cancel.setTextColor(Color.WHITE);
                }
                return false;
            }
        });
        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        edittext_email = (EditText) findViewById(R.id.forgotten_password_edittext_email);
        edittext_email.setTypeface(font);
        edittext_email.setCompoundDrawablesWithIntrinsicBounds(R.drawable.emaili, 0, 0, 0);
        // Enables button_fp only while the field holds text. Until the first edit, the button
        // keeps whatever state the layout gives it.
        edittext_email.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null) {
                    if (s.toString().equals("")) {
                        button_fp.setEnabled(false);
                    } else {
                        button_fp.setEnabled(true);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Starts the same task as button_fp but leaves both buttons visible. onPostExecute sets
        // them visible again either way.
        button_send = (ImageView) findViewById(R.id.forgotten_password_button_send);
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (!isConnected)
                    Toast.makeText(getApplicationContext(), R.string.forgotten_password_no_internet_connection, Toast.LENGTH_LONG).show();
                else {
                    new SendEmail().execute(edittext_email.getText().toString());
                }
            }
        });
        button_cancel = (ImageView) findViewById(R.id.forgotten_password_immage_back);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ActivityForgottenPassword.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        });
        userFunctions = new UserFunctions(this);
    }

    /**
     * Goes to the login screen explicitly instead of relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ActivityForgottenPassword.this, ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    /**
     * The String result is unused, because doInBackground always returns null. The outcome travels
     * through the outer field mes.
     */
    private class SendEmail extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Checks run in order: empty input, then format, then the server call. Only input that
         * passes both local checks reaches the network.
         */
        protected String doInBackground(String... arg) {
            // Cleared first so a message left from an earlier run cannot be shown for this one.
            mes = null;
            if (arg[0].compareTo("") == 0) {
                mes = getString(R.string.forgotten_password_activity_must_enter_email);
            } else if (!checkEmail(arg[0])) {
                mes = getString(R.string.forgotten_password_activity_email_format);

            } else {
                // A null reply makes json.getString throw a NullPointerException. The catch below
                // turns that into the no-connection message.
                JSONObject json = userFunctions.inviteByEmail("fpsw", arg[0]);
                Log.e("DEBUG", "Sending email to: " + arg[0]);
                try {
                    // The error field is read as a string and parsed as an int, so "0" means
                    // success; a reply without a numeric error field counts as a failed
                    // connection.
                    if (Integer.parseInt(json.getString(KEY_ERROR)) == 0) {
                        // On success the activity is closed and mes stays null, so onPostExecute
                        // shows the instruction toast.
                        finish();
                    } else {
                        // The server's own error text is shown to the user as it is.
                        mes = json.getString(KEY_ERROR_MSG);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or access failure in the reply, including a non-numeric error
                    // field, is reported as a lost connection.
                    mes = getString(R.string.forgotten_password_no_internet_connection);
                }
            }
            return null;
        }

        /**
         * A null mes means success and gets a long instruction toast, while an error gets a short
         * toast with mes itself.
         */
        protected void onPostExecute(String result) {
            if (mes == null) {
                Toast.makeText(getApplicationContext(), R.string.forgotten_password_activity_instruction, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
            }
            // Reset so the next run starts clean even if doInBackground leaves it untouched.
            mes = null;
            progressBar.setVisibility(View.GONE);
            // Reverses the hiding done by the button_fp click so the user can retry after an
            // error.
            button_fp.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses matches(), so the pattern must cover the entire input. A valid address followed by a
     * trailing space is rejected.
     */
    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
}

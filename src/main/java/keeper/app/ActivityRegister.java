/*
 * Runs the new-account screen: it takes an email and password, checks them on the device, then
 * registers the account with a remote API over HTTPS and signs the user in straight away. onCreate
 * sets up the fields and buttons, and the register button's click handler checks connectivity and
 * input before it starts the inner Register task. Register posts a registration form; if that
 * succeeds it posts a login form with the same credentials, saves the returned user through
 * DatabaseHandler, and stores a uid and the email in the "keeper.app.preferences" shared
 * preferences. Its status string tells onPostExecute whether to show an error toast or open
 * ActivityHome. Cancel, the cancel link and the back key all return to ActivityLogin.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import keeper.app.library.DatabaseHandler;
import keeper.app.library.UserFunctions;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityRegister extends Activity {
	/**
	 * Request code sent with the READ_CONTACTS permission request in onCreate.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	private AlertDialog alertDialog;
	private MediaPlayer player;
	ProgressBar progressBar;
	Button button_cancel, button_register, register_oko;
	TextView tv_cancel, title;
	EditText edittext_email, edittext_password;
	View edittext_email_underline0, edittext_email_underline1;
	View edittext_password_underline0, edittext_password_underline1;
	/**
	 * Assigned at the end of onCreate, so the register click handler can only use it after setup
	 * has finished.
	 */
	private UserFunctions userFunction;
	private DatabaseHandler db;
	
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
	/**
	 * JSON field names read from the server's registration and login responses in
	 * Register.doInBackground.
	 */
	private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_UID = "uid";
    private static String KEY_NAME = "name";
    private static String KEY_EMAIL = "email";
    private static String KEY_PASSWORD = "password";
    private static String KEY_MSISDN = "msisdn";
    private static String KEY_VISIBLE = "visible";
    private static String KEY_WEB = "web";
    private static String KEY_BIO = "bio";
    private static String KEY_CREATED_AT = "created_at";
    
    SharedPreferences prefs;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// On API 23 and above, a missing READ_CONTACTS grant triggers the request, opens
		// ActivitySelectLanguage and finishes this activity. finish() does not end onCreate, so
		// the setup below still runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                startActivity(new Intent(ActivityRegister.this, ActivitySelectLanguage.class));
				finish();
            }
        }
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newuser);
		
		// Status bar colouring is only available from API 21, so older devices keep the default
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
		
		// The welcome sound is prepared here and played by onPostExecute only after a successful
		// registration.
		player = MediaPlayer.create(getApplicationContext(), R.raw.welcome_sound);
		prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);

        title = (TextView) findViewById(R.id.register_title);
        title.setTypeface(ActivitySplash.roboto_thin);
        
		edittext_email_underline0 = findViewById(R.id.register_edittext_email_underline_0);
		edittext_email_underline1 = findViewById(R.id.register_edittext_email_underline_1);
		edittext_email = (EditText) findViewById(R.id.register_edittext_email);
		edittext_email.setCompoundDrawablesWithIntrinsicBounds(R.drawable.emaili, 0, 0, 0);
		edittext_email.setTypeface(ActivitySplash.roboto);
		// The focus listener swaps between two underline views: underline_1 is shown while the
		// field has focus and underline_0 while it does not.
		edittext_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	            	edittext_email_underline0.setVisibility(View.VISIBLE);
	            	edittext_email_underline1.setVisibility(View.GONE);
	            } else {
	            	edittext_email_underline0.setVisibility(View.GONE);
	            	edittext_email_underline1.setVisibility(View.VISIBLE);
	            }
	        }
	    });
		
		edittext_password_underline0 = findViewById(R.id.register_edittext_password_underline_0);
		edittext_password_underline1 = findViewById(R.id.register_edittext_password_underline_1);
		edittext_password = (EditText) findViewById(R.id.register_edittext_password);
		edittext_password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
		edittext_password.setTypeface(ActivitySplash.roboto);
		// Keeps the register button and the show/hide toggle in step with whether the password is
		// empty. The same two states are applied once more at the end of onCreate for text that is
		// already present.
		edittext_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty password disables registering and hides the toggle. Any other text
				// enables the button and shows the toggle. The custom background is only applied
				// on API 23 and above when READ_CONTACTS is not granted.
				if (s != null) {
					if (s.toString().equals("")) {
						button_register.setEnabled(false);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(1);
						shape.setColor(Color.TRANSPARENT);
						shape.setStroke(1, Color.WHITE);
						register_oko.setVisibility(View.GONE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
						    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
						    	button_register.setBackground(shape);
						    }
						}
					} else {
						button_register.setEnabled(true);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(1);
						// The "80" alpha prefix makes this the half-transparent form of the fill
						// that the ACTION_DOWN branch below uses fully opaque.
						shape.setColor(Color.parseColor("#802b3990"));
						shape.setStroke(1, Color.WHITE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
						    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
						    	button_register.setBackground(shape);
						    }
						}
						register_oko.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable edit) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
		// Same underline swap as the email field, applied to the password field.
		edittext_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	            	edittext_password_underline0.setVisibility(View.VISIBLE);
	            	edittext_password_underline1.setVisibility(View.GONE);
	            } else {
	            	edittext_password_underline0.setVisibility(View.GONE);
	            	edittext_password_underline1.setVisibility(View.VISIBLE);
	            }
	        }
	    });
		
		// Register progress bar
		progressBar = (ProgressBar) findViewById(R.id.register_progressbar);
        // Hidden until Register.onPreExecute swaps it in for the register button.
        progressBar.setVisibility(View.GONE);

		// Register Button
		button_register = (Button) findViewById(R.id.register_button_register);
		button_register.setTypeface(ActivitySplash.roboto);
		
		// Register oko
		register_oko = (Button) findViewById(R.id.register_oko);
		register_oko.setTypeface(ActivitySplash.roboto);
		// The button's text doubles as its state: "show" means the password is masked, and a click
		// flips both the text and the input type.
		register_oko.setText("show");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
		    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
		    	register_oko.setBackgroundResource(R.drawable.otvoreno_oko);
		    }
		}
		// Starting visibility matches the password watcher's rule, so an already filled field
		// shows the toggle from the start.
		if (edittext_password.length() > 0) {
			register_oko.setVisibility(View.VISIBLE);
		} else {
			register_oko.setVisibility(View.GONE);
		}
		register_oko.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (register_oko.getText().toString() == "show") {
					register_oko.setText("hide");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					    	register_oko.setBackgroundResource(R.drawable.otvoreno_oko);
					    }
					}
					// Changing the input type resets the cursor, so the selection is moved back to
					// the end of the text.
					edittext_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					edittext_password.setSelection(edittext_password.length());
				} else {
					register_oko.setText("show");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					    	register_oko.setBackgroundResource(R.drawable.otvoreno_oko);
					    }
					}
					edittext_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edittext_password.setSelection(edittext_password.length());
				}
			}
		});
		// Gives press feedback: ACTION_DOWN paints the opaque fill and ACTION_UP the
		// half-transparent one. Returning false lets the click listener still receive the tap.
		button_register.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					button_register.setEnabled(true);
					GradientDrawable shape = new GradientDrawable();
					shape.setCornerRadius(1);
					shape.setColor(Color.parseColor("#802b3990"));
					shape.setStroke(1, Color.WHITE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					    	button_register.setBackground(shape);
					    }
					}
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button_register.setEnabled(true);
					GradientDrawable shape = new GradientDrawable();
					shape.setCornerRadius(1);
					shape.setColor(Color.parseColor("#2b3990"));
					shape.setStroke(1, Color.WHITE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					    	button_register.setBackground(shape);
					    }
					}
				}

				return false;
			}
		});
		// Checks connectivity first, then validates in order: empty email, bad email format, empty
		// password. Each failure shows a toast and returns, and only fully valid input starts a
		// Register task.
		button_register.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						// getActiveNetworkInfo returns null when no network is active, so the null
						// check counts that case as offline.
						boolean isConnected = networkInfo != null && networkInfo.isConnected();
						if (!isConnected) {
							Toast.makeText(getApplicationContext(), getString(R.string.forgotten_password_no_internet_connection), Toast.LENGTH_LONG).show();
						} else {
							String email = edittext_email.getText().toString();
							String password = edittext_password.getText().toString();

							// Any stored session is cleared before validation, so it is cleared
							// even when the input is then rejected.
							userFunction.logoutUser(getApplicationContext());

							if (email.compareTo("") == 0) {
								Toast.makeText(getApplicationContext(), R.string.login_activity_username_password,
										Toast.LENGTH_LONG).show();
								return;
							} else if (!checkEmail(email)) {
								Toast.makeText(getApplicationContext(), R.string.forgotten_password_activity_email_format,
										Toast.LENGTH_LONG).show();
								return;
							} else if (password.compareTo("") == 0) {
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getString(R.string.login_activity_username_password),
										Toast.LENGTH_LONG).show();
								return;
							} else if (email.compareTo("") == 0 || password.compareTo("") == 0 || "Name".compareTo("") == 0 || !checkEmail(email)) {
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getString(R.string.login_activity_valid_username_password),
										Toast.LENGTH_LONG).show();
								return;
							}else {
								// Email and password are passed in as args[0] and args[1] of
								// doInBackground. A new task is built for each click because an
								// AsyncTask can only be executed once.
								Register register = new Register();
								register.execute(email, password);
							}
						}
					}
				});
		
		tv_cancel = (TextView) findViewById(R.id.register_btn_cancel);
		tv_cancel.setTypeface(ActivitySplash.roboto);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent Login = new Intent(ActivityRegister.this, ActivityLogin.class);
				startActivity(Login);
				finish();
			}
		});
		// Dims the cancel link to half-opaque white while it is pressed and restores full white on
		// release. Returning false keeps the click listener working.
		tv_cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_cancel.setTextColor(0x80ffffff);
					break;
				case MotionEvent.ACTION_UP:
					tv_cancel.setTextColor(0xffffffff);
					break;
				}
				return false;
			}
		});
		
		// Cancel Button 
		button_cancel = (Button) findViewById(R.id.register_button_cancel);
		button_cancel.setTypeface(ActivitySplash.roboto);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent Login = new Intent(ActivityRegister.this, ActivityLogin.class);
				startActivity(Login);
				finish();
			}
		});
		
		// Applies the password watcher's enabled and disabled styling once at startup, because the
		// watcher only runs when the text changes.
		if (edittext_password.length() > 0) {
			button_register.setEnabled(true);
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(1);
			shape.setColor(Color.parseColor("#802b3990"));
			shape.setStroke(1, Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
			    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			    	button_register.setBackground(shape);
			    }
			}
		} else {
			button_register.setEnabled(false);
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(1);
			shape.setColor(Color.TRANSPARENT);
			shape.setStroke(1, Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
			    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			    	button_register.setBackground(shape);
			    }
			}
		}

		// Alert Dialog Object
		alertDialog = new AlertDialog.Builder(ActivityRegister.this).create();
		
		// User Session Manager
		userFunction = new UserFunctions(ActivityRegister.this);
		// Clears any existing session as soon as the screen opens, on top of the clear done on
		// each register click.
		userFunction.logoutUser(ActivityRegister.this);
	}

	@Override
	public void onBackPressed() {
		Intent Login = new Intent(ActivityRegister.this, ActivityLogin.class);
		startActivity(Login);
		finish();
		return;
	}
	
	/**
	 * Used by the register click handler; see the pattern above for what it accepts.
	 */
	private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
	
	/**
	 * Three-step network sequence: register, log in with the same credentials, then fetch a uid.
	 * It reports the result as one string to onPostExecute. sb is shared between the two try
	 * blocks and holds whichever response body was read last.
	 */
	public class Register extends AsyncTask<String, Void, String> {
		private StringBuilder sb_uid;
		private StringBuilder sb;
		private InputStream is_uid;
		private InputStream is;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			button_register.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... args) {
			HttpPost httppost2;
			HttpPost uid_httppost;
			DefaultHttpClient httpClient;

			try {
				HttpPost httppost = new HttpPost("https://api.keeper.example/api/");
				httppost2 = new HttpPost("https://api.keeper.example/api/");
				// This endpoint gets a JSON body, unlike the other two, which get URL-encoded
				// forms.
				uid_httppost = new HttpPost("https://api.keeper.example/api/keeper2.php");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("tag", "register_new"));
				nameValuePairs.add(new BasicNameValuePair("name", "Name"));
				nameValuePairs.add(new BasicNameValuePair("email", args[0]));
				nameValuePairs.add(new BasicNameValuePair("password", args[1]));
				nameValuePairs.add(new BasicNameValuePair("msisdn", ""));
				nameValuePairs.add(new BasicNameValuePair("type_of_service", "KA"));

				nameValuePairs2.add(new BasicNameValuePair("tag", "login"));
				nameValuePairs2.add(new BasicNameValuePair("email", args[0]));
				nameValuePairs2.add(new BasicNameValuePair("password", args[1]));

				// JSON body for the uid request; it carries only the tag and the email.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("tag", "add");
				jsonObj.put("email", args[0]);

				StringEntity uid_params = new StringEntity(jsonObj.toString(), "UTF-8");
				uid_params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				httppost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2, "UTF-8"));

				uid_httppost.setEntity(uid_params);

				// Timeouts are in milliseconds: 40000 for connecting and 60000 for waiting on
				// socket data.
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
				params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				int timeoutConnection = 40000;
				HttpConnectionParams.setConnectionTimeout(params,
						timeoutConnection);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(params, timeoutSocket);

				// The truststore comes from the bundled raw resource, so the HTTPS connections
				// accept only certificates that chain to it.
				KeyStore truststore = KeyStore.getInstance("BKS");
				InputStream instream = getResources().openRawResource(R.raw.sslcert);
				try {
					truststore.load(instream, "KEYSTORE_PASSWORD".toCharArray());
				} finally {
					instream.close();
				}
				// Strict hostname verification also requires the certificate to match the host.
				// Only "https" on port 443 is registered, so the client has no route for any other
				// scheme.
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(truststore);

				sslSocketFactory
						.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("https", sslSocketFactory, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);

				httpClient = new DefaultHttpClient(ccm, params);
				httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(registry));
				httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
				// The registration request is sent first; the login request is only sent if this
				// one reports success.
				HttpResponse response = httpClient.execute(httppost);

				HttpEntity ent = response.getEntity();
				is = ent.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				String line = null;
				// readLine drops line endings and each line gets "\n" again, so the body always
				// ends with a newline. For example, "{...}" is stored as "{...}\n".
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (Exception e) {
				Log.e("NEW_USER ERROR", "EXEPTION ERROR: " + e.toString());
				// sb is still null when the request failed before any response was read
				return sb != null ? sb.toString() : null;
			}
			try {
				// This jsonObj is the registration response. Its uid is what gets stored in the
				// local database below.
				JSONObject jsonObj = new JSONObject(sb.toString());
				String res = null;
				// A response without "success" gives "key_null". A non-numeric value makes
				// parseInt throw, so it ends at the catch below.
				if (jsonObj.has(KEY_SUCCESS)) {
					res = jsonObj.getString(KEY_SUCCESS);
					if (Integer.parseInt(res) == 1) {

						db = new DatabaseHandler(getApplicationContext());

						// Reuses the same client and reads the login response into sb, replacing
						// the registration body.
						HttpResponse response = httpClient.execute(httppost2);
						HttpEntity ent = response.getEntity();
						is = ent.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
						sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

						JSONObject jObject = new JSONObject(sb.toString());
						// res now holds the login result, so the check after this block tests
						// login success, not registration success.
						res = jObject.getString(KEY_SUCCESS);

						if (Integer.parseInt(res) == 1) {
							JSONObject json_user = jObject.getJSONObject("user");
							Log.e("NEW_USER", "json_user received");

							// getString throws if any field is missing, which skips the uid
							// request and preference writes and falls through to the catch.
							db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL), json_user.getString(KEY_PASSWORD), jsonObj.getString(KEY_UID),
									json_user.getString(KEY_MSISDN), json_user.getString(KEY_VISIBLE), json_user.getString(KEY_WEB), json_user.getString(KEY_BIO),
									json_user.getString(KEY_CREATED_AT));

							is_uid = httpClient.execute(uid_httppost)
									.getEntity().getContent();

							BufferedReader reader_uid = new BufferedReader(new InputStreamReader(is_uid, "UTF-8"), 8);
							sb_uid = new StringBuilder();
							String line_uid = null;
							while ((line_uid = reader_uid.readLine()) != null) {
								sb_uid.append(line_uid + "\n");
							}

							// The whole uid response body, including its trailing "\n", is stored
							// as the uid.
							String str_new_uid = sb_uid.toString();

							// commit() writes the value synchronously, which is acceptable here
							// because this code runs on the background thread.
							getSharedPreferences("keeper.app.preferences", MODE_PRIVATE)
							.edit()
							.putString("uid", str_new_uid)
							.commit();
							
							Log.d("NewUserActivity", "uid: " + str_new_uid);
							
							getSharedPreferences("keeper.app.preferences", MODE_PRIVATE)
							.edit()
							.putString("email", args[0])
							.commit();

							return "registered";
						}
					}
					// Reached only when registration or login did not return 1; both successes
					// return "registered" above. onPostExecute maps this result to the "already
					// have account" toast.
					if (Integer.parseInt(res) != 1) {
						return "error";
					}
				} else {
					return "key_null";
				}
			} catch (Exception e) {
				// After an exception here the method returns sb, the last raw response body, which
				// onPostExecute shows as "Connection error" unless it matches one of the status
				// strings.
				e.printStackTrace();
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Each failure branch restores the register button and hides the progress bar so the
			// user can try again.
			if (Objects.equals(result, "key_null")) {
				Toast.makeText(getApplicationContext(), "Invalid server response", Toast.LENGTH_LONG).show();
				button_register.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (Objects.equals(result, "error")) {
				Toast.makeText(getApplicationContext(), "You already have account. Back to Login.", Toast.LENGTH_LONG).show();
				button_register.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (Objects.equals(result, "registered")) {
				
				// These flags clear the current task so ActivityHome becomes its root, and keep it
				// out of history and the recents list.
				Intent i = new Intent(getApplicationContext(), ActivityHome.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);
				// The sound is started after ActivityHome is launched and before this activity
				// finishes.
				player.start();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_LONG).show();
				button_register.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}

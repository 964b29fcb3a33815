/*
 * Runs the sign-in screen. It applies the saved language, then wires the email and password
 * fields: stored-login autocomplete, focus underlines, a show/hide eye, and a login button whose
 * enabled look follows whether a password is typed. A click checks connectivity, logs the current
 * user out through UserFunctions and starts the Login AsyncTask. That task sends four HTTPS POSTs
 * in a fixed order on a worker thread (credentials, uid lookup, address-book import, last export
 * time) and writes their results into the "keeper.app.preferences" file. Back on the UI thread,
 * only the first response decides the outcome. Success stores the user through DatabaseHandler and
 * opens ActivityHome in a fresh task; failure brings the button back.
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
import android.content.res.Resources;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import keeper.app.library.AutoCompleteLoginAdapter;
import keeper.app.library.DatabaseHandler;
import keeper.app.library.GlobalData;
import keeper.app.library.UserFunctions;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

@SuppressLint({"ResourceAsColor", "NewApi"})
public class ActivityLogin extends Activity{

	// Request code passed to requestPermissions in onCreate and matched again in
	// onRequestPermissionsResult. Any int works as long as both sides use this same constant.
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	// JSON Response node names 
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	private static String KEY_UID = "uid";
	private static String KEY_NAME = "name";
	private static String KEY_EMAIL = "email";
	private static String KEY_WEB = "web";
	private static String KEY_BIO = "bio";
	private static String KEY_PASSWORD = "password";
	private static String KEY_MSISDN = "msisdn";
	private static String KEY_CREATED_AT = "created_at";
	private static String KEY_UPDATED_AT = "updated_at";
	private static String KEY_VISIBLE = "visible";

	AutoCompleteTextView edittext_email;
	EditText edittext_password;
	// Each field has two underline views: index 0 shows while the field is unfocused and index 1
	// while it is focused. The focus listeners swap their visibility so only one of each pair is
	// visible at a time.
	View edittext_email_underline0, edittext_email_underline1, edittext_password_underline0, edittext_password_underline1;
	// The text of login_oko, "show" or "hide", doubles as the eye's toggle state and is read back
	// in its click listener.
	Button button_login, button_newuser, login_oko;
	ProgressBar progressBar;
	TextView title, nu, fp, title_small, title_email, forgottent_password;
	private AlertDialog alertDialog;
	// First assigned in ChangeLanguage, which onCreate calls before anything else. That makes it
	// available to the item listener and to the Login task, which both read it.
	SharedPreferences prefs;
	private UserFunctions userFunction;
	// Created once in onCreate from the welcome sound and started only after a successful login,
	// just before this activity finishes.
	private MediaPlayer player;
	
	public Integer prolaz = 0;
	
	
	/**
	 * CHANGES LANGUAGE 
	 */
	public void ChangeLanguage(){
		// This is the same preferences file that the Login task later fills with uid,
		// contacts_number, last_time_exported and the other login results.
		prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		Configuration config = new Configuration();
		Resources resources =  getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Index written by the language picker. For example, 4 gives es_ES and 13 gives sr_RS,
		// while 0 and any value outside 0..17 both give English.
		int language = prefs.getInt("language_selected_index", 0);
		switch (language) {
		case 0:
			config.locale = Locale.ENGLISH;
			// Setting the JVM default as well keeps Locale-dependent formatting in line with the
			// locale chosen for resources.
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
			config.locale = new Locale("es","ES");
			Locale.setDefault(config.locale);
			break;
		case 5:
			config.locale = new Locale("pt","BR");
			Locale.setDefault(config.locale);
			break;
		case 6:
			config.locale = new Locale("ru","RU");
			Locale.setDefault(config.locale);
			break;
		case 7:
			config.locale = new Locale("hu","HU");
			Locale.setDefault(config.locale);
			break;
		case 8:
			config.locale = new Locale("tr","TR");
			Locale.setDefault(config.locale);
			break;
		case 9:
			config.locale = new Locale("el","GR");
			Locale.setDefault(config.locale);
			break;
		case 10:
			config.locale = new Locale("ja","JP");
			Locale.setDefault(config.locale);
			break;
		case 11:
			config.locale = new Locale("zh","CN");
			Locale.setDefault(config.locale);
			break;
		case 12:
			config.locale = new Locale("fa","IR");
			Locale.setDefault(config.locale);
			break;
		case 13:
			config.locale = new Locale("sr","RS");
			Locale.setDefault(config.locale);
			break;
		case 14:
			config.locale = new Locale("pt","PT");
			Locale.setDefault(config.locale);
			break;
		case 15:
			config.locale = new Locale("hr","HR");
			Locale.setDefault(config.locale);
			break;
		case 16:
			config.locale = new Locale("mk","MK");
			Locale.setDefault(config.locale);
			break;
		case 17:
			config.locale = new Locale("nl","NL");
			Locale.setDefault(config.locale);
			break;
		default:
			config.locale = Locale.ENGLISH;
			Locale.setDefault(config.locale);
			break;
		}
		
		// Applies the locale to this Resources object. ChangeLanguage runs before setContentView,
		// so the inflated layout and the later getString calls use the chosen language.
		resources.updateConfiguration(config, metrics);
		
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing focus on every resume fires both focus listeners, so each field shows its
		// unfocused underline again.
		edittext_email.clearFocus();
		edittext_password.clearFocus();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	//overriding onCreate method
		
		//Getting language
		ChangeLanguage();
		
        // On Android 6.0+ without READ_CONTACTS, this fires the runtime request, starts
        // ActivitySelectLanguage and calls finish(). finish() only schedules the close, so the
        // rest of onCreate still runs and builds the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED ) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                Intent intent = new Intent(this, ActivitySelectLanguage.class);
    			startActivity(intent);
    			finish();
            }
				
        }
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_login);
		
		// On Lollipop+, setStatusBarColor takes effect only with system bar backgrounds drawn and
		// the translucent status flag cleared, hence the two flag calls before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
		
		// MediaPlayer.create returns an already prepared player, so start() after login plays at
		// once without a prepare step.
		player =MediaPlayer.create(getApplicationContext(), R.raw.welcome_sound);
		
		userFunction = new UserFunctions(getApplicationContext());
		
		//This is the code which enables to show some text in other font, size and color 
		title = (TextView)findViewById(R.id.login_title);
		title.setTypeface(ActivitySplash.roboto_thin);
		
		// The spans cover only offsets 6 to 7 (start inclusive, end exclusive), which is the last
		// character. That character is shrunk to 55.5% of the title size and raised as a
		// superscript.
		SpannableString s = new SpannableString("Keeper\u00AE");
	    s.setSpan(new RelativeSizeSpan(0.555f), 6, 7, 0);
	    s.setSpan(new SuperscriptSpan(), 6,7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Set the text in big 
		title.setText(s);
		
		edittext_email_underline0 = findViewById(R.id.login_edittext_email_underline_0);
		edittext_email_underline1 = findViewById(R.id.login_edittext_email_underline_1);
		edittext_password_underline0 = findViewById(R.id.login_edittext_password_underline_0);
		edittext_password_underline1 = findViewById(R.id.login_edittext_password_underline_1);
		
		edittext_email = (AutoCompleteTextView)findViewById(R.id.login_edittext_email);
		edittext_email.setTypeface(ActivitySplash.roboto);
		edittext_email.setCompoundDrawablesWithIntrinsicBounds(R.drawable.emaili, 0, 0, 0);
		// The adapter's items are keeper.app.library.Login objects, which the item-click listener
		// below casts in order to read a saved password.
		AutoCompleteLoginAdapter adapter = new AutoCompleteLoginAdapter(this.getApplicationContext(), R.layout.autocomplete_dropdown_item_1line_2, android.R.id.text1);
		edittext_email.setAdapter(adapter);
		edittext_email.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					
					edittext_email_underline0.setVisibility(View.VISIBLE);
					edittext_email_underline1.setVisibility(View.GONE);
					
				} else {
					edittext_email_underline0.setVisibility(View.GONE);
					edittext_email_underline1.setVisibility(View.VISIBLE);	
				}
					
			}
		});
		
		edittext_email.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// fill in the saved password when remembering passwords is enabled
				if(prefs.getBoolean("remember_password", true))	{
					
					// The fully qualified name is needed because the inner AsyncTask class also
					// named Login would otherwise shadow the library type.
					keeper.app.library.Login item = (keeper.app.library.Login)adapterView.getItemAtPosition(position);
					// Setting the text fires the password TextWatcher, which enables the login
					// button and shows the eye. Focus then moves to the password field.
					edittext_password.setText(item.getPassword());
					edittext_password.setFocusableInTouchMode(true);
					edittext_password.requestFocus();
				}
			}
			    	
		});
		
		edittext_password = (EditText)findViewById(R.id.login_edittext_password);
		edittext_password.setTypeface(ActivitySplash.roboto);
		edittext_password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
		// Drives the login button from the password text alone. Empty text disables it with a
		// transparent, white-outlined background and hides the eye; any text enables it with a
		// half-transparent fill and shows the eye. An empty email is caught only at click time.
		edittext_password.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence stringToCheck, int start, int b, int c) {
		    	
		    	if (stringToCheck != null) {
		    	    // Whitespace-only input such as "   " counts as non-empty here and enables the
		    	    // button. The click handler later strips whitespace and rejects it with a
		    	    // toast.
		    	    if (stringToCheck.toString().equals("")) {
		    	    	
		    	    	button_login.setEnabled(false);
		    	    	GradientDrawable gdDefault2 = new GradientDrawable();
			   			gdDefault2.setCornerRadius(1);
			   			gdDefault2.setColor(Color.TRANSPARENT);
			   			gdDefault2.setStroke(1, Color.WHITE);
		    	    	button_login.setBackground(gdDefault2);
		    	    	
		    	    	login_oko.setVisibility(View.GONE);
		    	    
		    	    } else {
		    	    	button_login.setEnabled(true);
			 			GradientDrawable gdDefault = new GradientDrawable();
				   		gdDefault.setCornerRadius(1);
				   		// ARGB colour: the leading 0x80 alpha makes this a roughly
				   		// half-transparent version of the solid colour that the touch listener
				   		// uses on ACTION_DOWN.
				   		gdDefault.setColor(Color.parseColor("#802b3990"));
			   			gdDefault.setStroke(1, Color.WHITE);
			   			button_login.setBackground(gdDefault);
		    	    	
		    	    	login_oko.setVisibility(View.VISIBLE);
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
		edittext_password.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					
					edittext_password_underline0.setVisibility(View.VISIBLE);
					edittext_password_underline1.setVisibility(View.GONE);
					
				} else {
					edittext_password_underline0.setVisibility(View.GONE);
					edittext_password_underline1.setVisibility(View.VISIBLE);	
				}
					
			}
		});
		
		button_login = (Button)findViewById(R.id.login_button_login);
		button_login.setTypeface(ActivitySplash.roboto);
		
		//Eye button to show and hide the password, initial state is "show"
				login_oko = (Button)findViewById(R.id.login_oko);
				login_oko.setTypeface(ActivitySplash.roboto);
				// The initial state "show" means the password is masked and the first click will
				// reveal it.
				login_oko.setText("show");
				login_oko.setBackgroundResource(R.drawable.otvoreno_oko);
				
				// The eye appears at creation only if the field already holds text; otherwise the
				// TextWatcher shows it once typing starts.
				if (edittext_password.length()>0){
					login_oko.setVisibility(View.VISIBLE);
				}
				else {
					login_oko.setVisibility(View.GONE);
				}
				//when oko clicked view the password and close the eye
				login_oko.setOnClickListener(new View.OnClickListener() {
			 		 public void onClick( View view ) 
			 		 {
			 			 // The label, not the current input type, decides the direction. "show"
			 			 // switches to visible-password input and relabels to "hide"; "hide"
			 			 // restores masked input and relabels to "show".
			 			 if ( login_oko.getText().toString().equals("show") )
			 			 {
			 				login_oko.setText( "hide" );
			 				login_oko.setBackgroundResource(R.drawable.zatvoreno_oko);
			 				
			 				edittext_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			 				edittext_password.setSelection(edittext_password.length());   
			 				// put the cursor to the last input character

			 			 }
			 			 else
			 			 {
			 				login_oko.setText( "show" );
			 				login_oko.setBackgroundResource(R.drawable.otvoreno_oko);
			 				
			 				edittext_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			 				edittext_password.setSelection(edittext_password.length());
			 				// put the cursor to the last input character
			 			 }
			 		 }
			 		 });

		edittext_email.setSelected(true);
		edittext_password.setSelected(true);
		
		progressBar = (ProgressBar)findViewById(R.id.login_progressbar);
		// Stays hidden until Login.onPreExecute swaps it in place of the login button. Every
		// failure path in onPostExecute hides it again.
		progressBar.setVisibility(View.GONE);
		
		/*
		 * CHANGES COLOR WHEN TOUCH
		 */
		
		button_login.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				
				// Only restyles the button on touch: solid fill on ACTION_DOWN, half-transparent
				// fill on ACTION_UP. Returning false lets the event continue, so the click
				// listener below still runs.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					button_login.setEnabled(true);
					GradientDrawable gdDefault = new GradientDrawable();
			   		gdDefault.setCornerRadius(1);
			   		gdDefault.setColor(Color.parseColor("#802b3990"));
			   		gdDefault.setStroke(1, Color.WHITE);
			   		button_login.setBackground(gdDefault);
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button_login.setEnabled(true);
			   		GradientDrawable gd2 = new GradientDrawable();
					gd2.setCornerRadius(1);
					gd2.setColor(Color.parseColor("#2b3990"));
					gd2.setStroke(1, Color.WHITE);
					button_login.setBackground(gd2);
				}
				
				return false;
			}
		});
		
		
		
		// Login button
		button_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A null NetworkInfo (no active network) counts as disconnected. The toast reuses
				// the forgotten-password screen's no-connection string.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				Boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
				
				if(!isConnected){
					Toast.makeText(getApplicationContext(), getString(R.string.forgotten_password_no_internet_connection), Toast.LENGTH_LONG).show();
				} else {
					
					String email = edittext_email.getText().toString();
					String password = edittext_password.getText().toString();
					// The previous session is logged out before the fields are validated, so even
					// an attempt rejected by the empty check clears the old login.
					userFunction.logoutUser(getApplicationContext());
					// Whitespace is removed only for this test. An email of " a b " passes as
					// "ab", while a password of "   " becomes "" and is rejected. The unstripped
					// values are what get sent.
					if ((email.replaceAll("\\s","").compareTo("") == 0) || (password.replaceAll("\\s","").compareTo("") == 0)) {
						Toast.makeText(getApplicationContext(), getString(R.string.login_activity_username_password), Toast.LENGTH_SHORT).show();
					} else {
						
						
						/*
						 *  Go to the service and to retrieve UID to import AB
						 */
						new Login().execute(email, password);
					}
				}
			}
		});
		
		//Not registred yet opens Activity to register new user
		nu = (TextView)findViewById(R.id.login_nu);
		nu.setTypeface(ActivitySplash.roboto);
		nu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ActivityLogin.this, ActivityRegister.class));
				
			}
		});
		// Dims the link to half-transparent white while pressed and restores full white on
		// release. Returning false keeps the click that starts ActivityRegister working.
		nu.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				 switch (motionEvent.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                nu.setTextColor(0x80FFFFFF);

		                break;
		            case MotionEvent.ACTION_UP:
		            {
		                nu.setTextColor(0xFFFFFFFF);
		                break;
		            }
		        }
				return false;
			}
		});
		
		//Forgottent password opens activit to set the new password on e-mail adress
		fp = (TextView)findViewById(R.id.login_fp);
		fp.setTypeface(ActivitySplash.roboto);
		fp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ActivityLogin.this, ActivityForgottenPassword.class));
				
			}
		});
		// Same pressed-state feedback as the register link, applied to the forgotten-password link
		// without blocking its click.
		fp.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				 switch (motionEvent.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                fp.setTextColor(0x80FFFFFF);

		                break;
		            case MotionEvent.ACTION_UP:
		            {
		                fp.setTextColor(0xFFFFFFFF);
		                break;
		            }
		        }
				return false;
			}
		});
		
		// One dialog instance is reused both for the startup connection check and for failures in
		// Login.onPostExecute. Its title, message and buttons are set again each time before
		// show().
		alertDialog = new AlertDialog.Builder(this).create(); // this shows pop-up for connection 
		
		userFunction = new UserFunctions(this);
        //check connection
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		Boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		
		
		// Without a network at startup, the dialog offers two choices. Refresh finishes this
		// activity and restarts it with the same Intent; Close only finishes.
		if(!isConnected){		
			  alertDialog.setTitle("Connection problem");
	          alertDialog.setMessage("Please check your connection to network!");
	          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Refresh",  new DialogInterface.OnClickListener() {
	        	  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    alertDialog.cancel();
	                    // The Intent is read before finish() so the restarted screen receives the
	                    // same launch Intent.
	                    final Intent intent = getIntent();
                        finish();
                        startActivity(intent);
	                }
	              });
	          
	          alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",  new DialogInterface.OnClickListener() {
	        	  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    alertDialog.cancel();
	                    finish();
	                }
	              });
	          alertDialog.show();
		}
		
		prefs = getSharedPreferences("keeper.app.preferences",MODE_PRIVATE);
		Boolean remember_password = prefs.getBoolean("remember_password", true);
		//Chacking if there is something on password, if is there , make field active
		
		if(edittext_password.length()>0){
			// Sets the button's initial state to match the TextWatcher rules, because the watcher
			// fires only on later text changes. The matching background is applied only on Android
			// 6.0+ while READ_CONTACTS is still not granted.
			button_login.setEnabled(true);
			GradientDrawable gdDefault = new GradientDrawable();
	   		gdDefault.setCornerRadius(1);
	   		gdDefault.setColor(Color.parseColor("#802b3990"));
	   		gdDefault.setStroke(1, Color.WHITE);
	   		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
	                != PackageManager.PERMISSION_GRANTED ) {
	            	button_login.setBackground(gdDefault);
	            }
					
	        }
		}
		else {
			button_login.setEnabled(false);
			GradientDrawable gdDefault2 = new GradientDrawable();
   			gdDefault2.setCornerRadius(1);
   			gdDefault2.setColor(Color.TRANSPARENT);
   			gdDefault2.setStroke(1, Color.WHITE);
   			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
	                != PackageManager.PERMISSION_GRANTED ) {
	            	button_login.setBackground(gdDefault2);
	            }
					
	        }
		}
		
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Any Intent delivered to this running instance sends the user to ActivityHome with
        // CLEAR_TOP and NEW_TASK and closes the login screen. The superclass call follows.
        Intent intentMainActivity = new Intent(getApplicationContext(), ActivityHome.class);
        intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentMainActivity);
        finish();
        super.onNewIntent(intent);
    }
	
	// Runs one login attempt. onPreExecute and onPostExecute run on the UI thread and
	// doInBackground on a worker. A fresh instance is created per click, since an AsyncTask
	// instance can execute only once.
	public class Login extends AsyncTask<String, Void, String>{
		
		/**
		 * Copied from the fields on the UI thread in onPreExecute. onPostExecute hands these
		 * captured values to rememberLoginDetails rather than rereading fields the user may have
		 * edited meanwhile.
		 */
		private String email, password;
		/**
		 * One buffer and one stream per request. Only sb, the login response, becomes the task
		 * result; the others only feed values into preferences.
		 */
		private StringBuilder sb, sb_uid, sb_import, sb_last_time_export;
		private InputStream is, is_uid, is_import, is_last_time_export;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			email = edittext_email.getText().toString();
			password = edittext_password.getText().toString();
			button_login.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg) {
			
			// Never changed, so the generic catch always writes contacts_number as "0" after a
			// failed run.
			Integer cn = 0;
			try {
				
				/*
				 * BASIC LOGIN
				 */
				HttpPost httpPost = new HttpPost("https://backend.example/api/");
				HttpPost httpPost_uid = new HttpPost("https://backend.example/api/keeper2.php");
				HttpPost httpPost_import = new HttpPost("https://backend.example/api/keeper2.php");
				HttpPost httpPost_last_time_export = new HttpPost("https://backend.example/api/keeperKumcaFull.php");
				
				// Building post parameters
				 // key and value pair
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				// The credentials go form-encoded as tag, email and password, while the three
				// later requests send JSON bodies with an explicit Content-Type header.
				param.add(new BasicNameValuePair("tag", "login"));
				param.add(new BasicNameValuePair("email", arg[0]));
				param.add(new BasicNameValuePair("password", arg[1]));
				httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				
				/*
				 * GET UID (for importing AB)
				 * */
				
				// Building post parameters
				JSONObject json_email = new JSONObject();
				
				json_email.put("tag", "login");
				// The uid lookup sends only the email; the password is not part of this body.
				json_email.put("email", arg[0]);
				
				StringEntity se= new StringEntity(json_email.toString(), HTTP.UTF_8);
				Log.d("LoginActivity", "email: " + json_email.toString());
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httpPost_uid.setEntity(se);
				
				
				HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		        HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		        
		        HttpProtocolParams.setUseExpectContinue(params, false);
		        // A 38-second connect timeout and a 55-second read timeout apply to every request
		        // made through this client.
		        HttpConnectionParams.setConnectionTimeout(params, 38000);
		        HttpConnectionParams.setSoTimeout(params, 55000);

		        
		        DefaultHttpClient hc;
		        
		        
		        // Loads the previously stored SSL certificates
		        SchemeRegistry schemeRegistry;
		        final KeyStore trusted_store;
		        
		        // The trust store is a BKS keystore bundled as the raw resource sslcert. The
		        // finally block closes the stream even if load throws.
		        trusted_store = KeyStore.getInstance("BKS");
		        final InputStream in = getResources().openRawResource(R.raw.sslcert);
		        try {
		            trusted_store.load(in, "KEYSTORE_PASSWORD".toCharArray());
		        } finally {
		            in.close();
		        }

		        // Set up an SSLSocketFactory instance
		        SSLSocketFactory socket_factory = new SSLSocketFactory(trusted_store);
		        // With the strict verifier, the server's certificate must match the requested host
		        // name as well as chain to the bundled store.
		        socket_factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

		        // Register new scheme to handle https communication
		        schemeRegistry = new SchemeRegistry();
		        
		        // Only the https scheme on port 443 is registered, so this client can reach https
		        // URLs only.
		        schemeRegistry.register
		        (new Scheme ("https", socket_factory, 443));

		        // Set the manager that will handle connections
		        ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		        hc = new DefaultHttpClient(conManager, params);

		        hc.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
				hc.getParams().setParameter("http.protocol.content-charset", HTTP.UTF_8);
		        
				// Making HTTP Request
		        HttpResponse response = hc.execute(httpPost);
				HttpEntity getResponseEntity = response.getEntity();
				is = getResponseEntity.getContent();
				
				// A newline is appended after each line, so sb keeps the body's line structure for
				// the JSON parse in onPostExecute.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				
				
				/*
				 * GET UID
				 * */
				HttpResponse response_uid = hc.execute(httpPost_uid);
				HttpEntity getResponseEntity_uid = response_uid.getEntity();
				is_uid = getResponseEntity_uid.getContent();
				
				BufferedReader reader_uid = new BufferedReader(new InputStreamReader(is_uid, "UTF-8"), 8);
				sb_uid = new StringBuilder();
				while ((line = reader_uid.readLine()) != null) {
					sb_uid.append(line + "\n");
				}
				Log.d("LoginActivity", "sb_uid: " + sb_uid.toString());
				// The whole uid response body is used as the uid, including the appended newline.
				// A body of 42 is therefore stored and sent on as "42\n".
				String uid = sb_uid.toString();
				getSharedPreferences(
						"keeper.app.preferences", Context.MODE_PRIVATE).edit()
						.putString("uid", uid).commit();
				Log.d("LoginActivity", "uid: " + uid);
				/*
				 * IMPORT AB
				 * */
				getSharedPreferences(
						"keeper.app.preferences", Context.MODE_PRIVATE).edit()
						.putString("superb", "0").commit();

				// Building post parameters
				JSONObject json = new JSONObject();
				
				// Before this, superb is reset to "0". The import body is
				// {"tag":"import","uid":uid}, built from the uid text just stored.
				json.put("tag", "import");
				json.put("uid", uid);

				StringEntity se_import= new StringEntity(json.toString());
				se_import.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

				httpPost_import.setEntity(se_import);
				
				HttpResponse response_import = hc.execute(httpPost_import);
				HttpEntity getResponseEntity_import = response_import.getEntity();
				is_import = getResponseEntity_import.getContent();
				
				BufferedReader reader_import = new BufferedReader(new InputStreamReader(is_import, "UTF-8"), 8);
				sb_import = new StringBuilder();
				while ((line = reader_import.readLine()) != null) {
					sb_import.append(line + "\n");
				}			
				
				// count the imported entries
				JSONObject obj = new JSONObject(sb_import.toString());
            // Counts the top-level keys of the import response as the contact count.
            // {"a":{},"b":{}} yields "2" and display_phonebook true; {} yields "0" and false. A
            // non-JSON body throws here, skipping the export-time request.
            Iterator iter = obj.keys();
            int i = 0;
			while(iter.hasNext()){
	            iter.next();
	          	i++;
			}

			getSharedPreferences(
					"keeper.app.preferences", Context.MODE_PRIVATE).edit()
					.putString("contacts_number", String.valueOf(i)).commit();
			
			// Written through the activity's prefs field, which points to the same preferences
			// file as the getSharedPreferences calls around it.
			if(i>0)
				prefs.edit().putBoolean("display_phonebook", true).commit();
			else
				prefs.edit().putBoolean("display_phonebook", false).commit();

				JSONObject json_time = new JSONObject();
				
				json_time.put("tag", "lastexporttime");
				json_time.put("uid", uid);
				
				StringEntity se_last_time_export= new StringEntity(json_time.toString());
				se_last_time_export.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

				httpPost_last_time_export.setEntity(se_last_time_export);
				
				HttpResponse response_last_time_export = hc.execute(httpPost_last_time_export);
				HttpEntity getResponseEntity_last_time_export = response_last_time_export.getEntity();
				is_last_time_export = getResponseEntity_last_time_export.getContent();
				
				BufferedReader reader_last_time_export = new BufferedReader(new InputStreamReader(is_last_time_export, "UTF-8"), 8);
				sb_last_time_export = new StringBuilder();
				while ((line = reader_last_time_export.readLine()) != null) {
					// Unlike the other reads, no newline is appended, so a single-line export time
					// is stored exactly as received.
					sb_last_time_export.append(line);
				}			

				Log.d("LoginActivity", "sb_time: " + sb_last_time_export.toString());
				// The uid variable is reused here to hold the last-export time before it is saved.
				uid = sb_last_time_export.toString();
				getSharedPreferences(
						"keeper.app.preferences", Context.MODE_PRIVATE).edit()
						.putString("last_time_exported", uid).commit();
				Log.d("LoginActivity", "last time: " + uid);
			} catch (HttpHostConnectException e) {
				// An unreachable host returns "ERROR_IN_CODE" at once. onPostExecute cannot parse
				// that and shows "Connection error".
				Log.e("ERROR", "ERROR IN CODE: "+ e.toString());
				e.printStackTrace();
				return "ERROR_IN_CODE";
			} catch (Exception e) {
				// Any other failure (certificate, timeout, JSON) is logged and falls through to
				// the return. If the login body was already read it is still returned, so the
				// login can succeed even when the uid, import or export-time steps failed.
				Log.e("LOGIN ERROR", "EXCEPTION ERROR: "+e.toString());
				SharedPreferences.Editor editor = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit();
				//if contacts_number is empty show 0, because cn is not set for first time
				editor.putString("contacts_number", String.valueOf(cn)).commit();
			}
			// sb is still null when the first request failed before any response was read
			return sb != null ? sb.toString() : "ERROR_IN_CODE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result is either the raw login body or "ERROR_IN_CODE", and only this body
			// decides the outcome.
			Log.d("LOGIN JSON RESPONSE", "RESPONSE: "+ result);
			try {
				// A body that is not JSON, including "ERROR_IN_CODE", throws here and lands in the
				// outer catch with a "Connection error" toast.
				JSONObject json_result = new JSONObject(result);
				// Any non-zero error value counts as rejected credentials. A missing or
				// non-numeric "error" field throws and is reported as a connection error.
				if (Integer.parseInt(json_result.getString(KEY_ERROR)) != 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.login_activity_incorect_email_password), Toast.LENGTH_SHORT).show();
					button_login.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} else if (json_result.getString(KEY_SUCCESS) != null) {
					
					// Only a success value of exactly 1 logs in; any other value shows the
					// incorrect-credentials error on the password field.
					if (Integer.parseInt(json_result.getString(KEY_SUCCESS)) == 1) {
						DatabaseHandler db = new DatabaseHandler(getApplicationContext());
						try {
							JSONObject json_user = json_result.getJSONObject("user");
							
							String updated_at = json_user.getString(KEY_UPDATED_AT);
							// The uid is read from the top-level response, while every other
							// column comes from the nested "user" object.
							db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL), json_user.getString(KEY_PASSWORD), json_result.getString(KEY_UID), json_user.getString(KEY_MSISDN), json_user.getString(KEY_VISIBLE), json_user.getString(KEY_WEB), json_user.getString(KEY_BIO), updated_at);
						
							// Called with the email and password captured in onPreExecute, after
							// the user row has been added.
							db.rememberLoginDetails(email, password);
							GlobalData.justLoggedIn = 1;

						} catch (Exception e) {
							  // A missing user field or a database failure shows the shared
							  // connection dialog and restores the button. It then returns before
							  // the email is saved and before any navigation.
							  alertDialog.setTitle("Connection problem");
					          alertDialog.setMessage("Please check your connection to network!");
					          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Refresh",  new DialogInterface.OnClickListener() {
					        	  @Override
					                public void onClick(DialogInterface dialog, int which) {
					                    alertDialog.cancel();
					                    final Intent intent = getIntent();
		                                finish();
		                                startActivity(intent);
					                }
					              });
					          
					          alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",  new DialogInterface.OnClickListener() {
					        	  @Override
					                public void onClick(DialogInterface dialog, int which) {
					                    alertDialog.cancel();
					                    finish();
					                }
					              });
					          alertDialog.show();
					          
							Log.e("ERROR", "EXEPTION ERROR: "+e.toString());
							button_login.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							return;
						}
						
						SharedPreferences.Editor set_email = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE).edit();	
						
						// The email is read from the field again here, not from the copy captured
						// in onPreExecute.
						set_email.putString("email", edittext_email.getText().toString())
								 .commit();
						
						Intent intent = new Intent(getApplicationContext(), ActivityHome.class);
						// NEW_TASK together with CLEAR_TASK starts ActivityHome as the root of a
						// fresh task, so Back from home cannot return to this screen. The merge
						// flag is set before the start.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						
						prefs.edit().putBoolean("merge", true).commit();
						startActivity(intent);
						// The sound is started before finish(). The player was created with the
						// application context, so it is not tied to this activity.
						player.start();
						finish();
							
					} else {
						
						// This branch handles a response with error 0 but success not 1. It marks
						// the password field and shows a toast built from the captured email.
						edittext_password.setError("Incorrect username or password");
						Toast.makeText(getApplicationContext(), email + " and password are incorrect username/password", Toast.LENGTH_SHORT).show();
						button_login.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {				
				// Also catches JSON failures outside the user block, such as a missing "success"
				// key, and puts the login button back.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_LONG).show();
				button_login.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}

		public CharSequence getPassword() {
			return null;
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // Only this request code is handled. A grant needs no further step; a denial or an
	        // empty result shows a toast.
	        case PERMISSIONS_REQUEST_READ_CONTACTS: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            } else {
	               Toast.makeText(this,"Until you grant the permission, Keeper will not be started",Toast.LENGTH_SHORT).show();
	            }
	        }
	    }
	}
}

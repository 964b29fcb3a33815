/*
 * Home screen that applies the saved language, loads the device contact list in the background and
 * sends the user to the phonebook, export, import or settings screens. onCreate wires the buttons,
 * but export and import stay disabled until onLoadFinished stores the contacts cursor in the
 * static field and enables them. Export and import first check for an active network, then either
 * open a manual screen or start a background task, depending on preferences. onRestart reapplies
 * the language, reloads contacts unless an export dialog is flagged active, and then recreates the
 * activity from its own intent. State is shared through the "keeper.app.preferences" file and the
 * GlobalData flags.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import keeper.app.library.DatabaseHandler;
import keeper.app.library.GlobalData;
import keeper.app.library.UserFunctions;

@SuppressLint("NewApi")
public class ActivityHome extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	TextView title, testTextView, testTextViewProlasci, textview_name;
	Button button_phonebook, button_export, button_settings, button_import;
	/**
	 * Static, so one value is shared by every instance; the phonebook click sets it to a random
	 * number from 5 to 10.
	 */
	public static Integer random_avatar_offset = 0;
	private UserFunctions userFunctions;
	private SharedPreferences prefs;
	/**
	 * Holds the contacts cursor delivered by onLoadFinished. The export click handler reads its
	 * count, which is why export stays disabled until the first load completes.
	 */
	public static Cursor cursor;
	private DatabaseHandler db;
	Configuration config;
	boolean doubleBackToExitPressedOnce = false;
	
	/**
	 * Maps the stored language_selected_index (0 to 17) to a locale, and any other index falls
	 * back to English; for example, index 5 gives pt_BR and index 12 gives fa_IR. The locale is
	 * set as the JVM default and also pushed into the resources configuration, so later getString
	 * calls and inflated layouts use it.
	 */
	public void ChangeLanguage() {
		prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		Configuration config = new Configuration();
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		switch(prefs.getInt("language_selected_index", 0)) {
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
			config.locale = new Locale( "es" , "ES");
			Locale.setDefault(config.locale);
			break;
		case 5:
			config.locale = new Locale( "pt" , "BR");
			Locale.setDefault(config.locale);
			break;
		case 6:
			config.locale = new Locale( "ru" , "RU");
			Locale.setDefault(config.locale);
			break;
		case 7:
			config.locale = new Locale( "hu" , "HU");
			Locale.setDefault(config.locale);
			break;
		case 8:
			config.locale = new Locale( "tr" , "TR");
			Locale.setDefault(config.locale);
			break;
		case 9:
			config.locale = new Locale( "el" , "GR");
			Locale.setDefault(config.locale);
			break;
		case 10:
			config.locale = new Locale( "ja" , "JP");
			Locale.setDefault(config.locale);
			break;
		case 11:
			config.locale = new Locale( "zh" , "CN");
			Locale.setDefault(config.locale);
			break;
		case 12:
			config.locale = new Locale( "fa" , "IR");
			Locale.setDefault(config.locale);
			break;
		case 13:
			config.locale = new Locale( "sr" , "RS");
			Locale.setDefault(config.locale);
			break;
		case 14:
			config.locale = new Locale( "pt" , "PT");
			Locale.setDefault(config.locale);
			break;
		case 15:
			config.locale = new Locale( "hr" , "HR");
			Locale.setDefault(config.locale);
			break;
		case 16:
			config.locale = new Locale( "mk" , "MK");
			Locale.setDefault(config.locale);
			break;
		case 17:
			config.locale = new Locale( "nl" , "NL");
			Locale.setDefault(config.locale);
			break;
		default:
			config.locale = Locale.ENGLISH;
			Locale.setDefault(config.locale);
			break;
		}
		
		// The new Configuration carries only the chosen locale, and the current display metrics
		// are passed back unchanged.
		resources.updateConfiguration(config, displayMetrics);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	// On API 23 and later, a missing contacts-read permission triggers the system request, opens
	// the language selection screen and finishes this activity. There is no return, so the rest of
	// onCreate still runs in this call.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
			Intent i = new Intent(ActivityHome.this, ActivitySelectLanguage.class);
			startActivity(i);
			finish();
		}
	}
		
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// setStatusBarColor only takes effect when the window draws the system bar backgrounds and
		// the status bar is not translucent, so both flags are adjusted first.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
		
		// Runs before setContentView so the inflated layout already uses the selected language.
		ChangeLanguage();

		checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS);
		prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		
		// Loader id 0 uses this activity as callbacks: onCreateLoader builds the contacts query
		// and onLoadFinished enables export and import. onRestart restarts the same id.
		getSupportLoaderManager().initLoader(0, null, this);
		
		testTextViewProlasci = (TextView) findViewById(R.id.testtextviewHomeProlasci);
		
		setContentView(R.layout.activity_home);
		
		// GlobalData.skipPhonebook is a one-shot flag. When it is non-zero, the automatic jump to the
		// phonebook is suppressed once and the flag is reset to 0.
		if (GlobalData.skipPhonebook==0) {
			// When display_phonebook is set, the phonebook opens immediately. CLEAR_TOP with
			// SINGLE_TOP reuses an existing phonebook instance, and dataFromCloud is true only
			// when GlobalData.getFromCloud is 1, which export() sets.
			if (prefs.getBoolean("display_phonebook", false)) {
				Intent iPhonebook = new Intent(ActivityHome.this, ActivityPhonebook.class);
				iPhonebook.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				iPhonebook.putExtra("dataFromCloud", false);
				if (GlobalData.getFromCloud==1) {
					iPhonebook.putExtra("dataFromCloud", true);
				}
				
				startActivity(iPhonebook);
			}
			
			
		} else {
			GlobalData.skipPhonebook=0;
		}
		
		title = (TextView)findViewById(R.id.home_title);
		title.setTypeface(ActivitySplash.roboto_thin);
        
		userFunctions = new UserFunctions(getApplicationContext());
		
		db = new DatabaseHandler(this);
		
		textview_name = (TextView)findViewById(R.id.home_textview_name);
		textview_name.setTypeface(ActivitySplash.roboto_thin);
		// Shows the stored email, or an empty string when none is saved.
		textview_name.setText(prefs.getString("email", ""));
		textview_name.setVisibility(View.VISIBLE);
		
		testTextView = (TextView)findViewById(R.id.testtextviewHome);
		// Status text built from preferences; contacts_number is stored as a string and defaults
		// to "0".
		testTextView.setText("   " + "Contacts: " + prefs.getString("contacts_number", "0") +
				"\n" +
				"   " + "Display phonebook at start: " + prefs.getBoolean("display_phonebook", false) + 
				"\n" +
				"   " + "GlobalData.skipPhonebook: " + String.valueOf(GlobalData.skipPhonebook));
		
		button_phonebook = (Button)findViewById(R.id.home_button_phonebook);
		button_phonebook.setTypeface(ActivitySplash.roboto);
		button_phonebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonebook, 0, 0, 0);
		
		button_export = (Button)findViewById(R.id.home_button_export);
		button_export.setTypeface(ActivitySplash.roboto);
		button_export.setCompoundDrawablesWithIntrinsicBounds(R.drawable.export, 0, 0, 0);
		// Enabled by onLoadFinished once the contacts cursor is available.
		button_export.setEnabled(false);
		
		button_phonebook.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// nextInt(6) returns 0 to 5, so the offset ranges from 5 to 10.
			random_avatar_offset = new Random().nextInt(6) + 5;
            boolean connected = false;
    		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    		// getActiveNetworkInfo returns null when there is no active network. Both null and a
    		// not-connected network count as offline.
    		if ((networkInfo != null && networkInfo.isConnected())) {
                connected = true;
            } else 
	            connected = false;
			
			Intent iPhonebook = new Intent(ActivityHome.this, ActivityPhonebook.class);
			// Offline, the click opens nothing and shows no message.
			if (connected) {
				iPhonebook.putExtra("dataFromCloud", true);
				startActivity(iPhonebook);
			}
		}
	});
	
	// On press this shows the alternate icon and half-transparent white text (alpha 0x80), and on
	// release it restores both. ACTION_MASK strips the pointer index from the action. Returning
	// false lets the click listener still receive the gesture.
	button_phonebook.setOnTouchListener(new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch((event.getAction()) & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN : {
					button_phonebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonebook_os, 0, 0, 0);
					button_phonebook.setTextColor(0x80ffffff);
					break;
					}
				case MotionEvent.ACTION_UP : {
					button_phonebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonebook, 0, 0, 0);
					button_phonebook.setTextColor(0xffffffff);
					break;
					}
				}
			return false;
		}
	});
	
	// Same pressed-state feedback as the phonebook button, for export.
	button_export.setOnTouchListener(new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch((event.getAction()) & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN : {
					button_export.setCompoundDrawablesWithIntrinsicBounds(R.drawable.export_os, 0, 0, 0);
					button_export.setTextColor(0x80ffffff);
					break;
					}
				case MotionEvent.ACTION_UP : {
					button_export.setCompoundDrawablesWithIntrinsicBounds(R.drawable.export, 0, 0, 0);
					button_export.setTextColor(0xffffffff);
					break;
					}
				}
			return false;
		}
	});
	
	button_export.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View view) {
		// Counts the device contacts in the loaded cursor; with zero contacts, only a toast is
		// shown.
		int no_of_contacts = cursor.getCount();
		if (no_of_contacts > 0) {            
			boolean connected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if ((networkInfo != null && networkInfo.isConnected())) {
			    connected = true;
				} else {
				    connected = false;
				}
			if (!connected) {
				Toast.makeText(getApplicationContext(), getString(R.string.home_activity_no_internet_connection), Toast.LENGTH_LONG).show();
				return;
				} else {
					// export_manually chooses between the interactive export screen and an
					// immediate export().
					if (prefs.getBoolean("export_manually", false)) {
						Intent iPhonebook = new Intent(ActivityHome.this, ActivityExport.class);
						startActivity(iPhonebook);
					} else {
						export();
					}
				}
			} else
				Toast.makeText(getApplicationContext(), getString(R.string.home_activity_no_contacts_to_export), Toast.LENGTH_LONG).show();
			}
		});
	
	button_import = (Button)findViewById(R.id.home_button_import);
	button_import.setTypeface(ActivitySplash.roboto);
	button_import.setCompoundDrawablesWithIntrinsicBounds(R.drawable.import1, 0, 0, 0);
	button_import.setEnabled(false);
	
	// Same pressed-state feedback, for import.
	button_import.setOnTouchListener(new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch((event.getAction()) & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN : {
					button_import.setCompoundDrawablesWithIntrinsicBounds(R.drawable.import_os, 0, 0, 0);
					button_import.setTextColor(0x80ffffff);
					break;
					}
				case MotionEvent.ACTION_UP : {
					button_import.setCompoundDrawablesWithIntrinsicBounds(R.drawable.import1, 0, 0, 0);
					button_import.setTextColor(0xffffffff);
					break;
					}
				}
			return false;
		}
	});
	
	button_import.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View view) {
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null && networkInfo.isConnected())) {
			connected = true;
		} else {
			connected = false;
		}
		if (!connected) {
			Toast.makeText(getApplicationContext(), getString(R.string.home_activity_no_internet_connection), Toast.LENGTH_LONG).show();
			return;
		}
		// Import is gated on the contacts_number preference rather than the device cursor. A
		// missing value or "0" shows the no-contacts toast, and a non-numeric string would throw
		// NumberFormatException from Integer.valueOf.
		if (Integer.valueOf(prefs.getString("contacts_number", "0"))!=0) {
			if (prefs.getBoolean("import_manually", false)) {
				Intent iPhonebook = new Intent(ActivityHome.this, ActivityImport.class);
				startActivity(iPhonebook);
			} else {
				// Runs the import in the background, with this activity passed to the task.
				new TaskImport(ActivityHome.this).execute();
			}
		} else {
		Toast.makeText(getApplicationContext(), getString(R.string.home_activity_no_contacts_to_import), Toast.LENGTH_LONG).show();
		}
	}
	});
	
	button_settings = (Button)findViewById(R.id.home_button_settings);
	button_settings.setTypeface(ActivitySplash.roboto);
	button_settings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings, 0, 0, 0);
	
	// Same pressed-state feedback, for settings.
	button_settings.setOnTouchListener(new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch((event.getAction()) & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN : {	
					button_settings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_os, 0, 0, 0);
					button_settings.setTextColor(0x80ffffff);
					break;
					}
				case MotionEvent.ACTION_UP : {
					button_settings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings, 0, 0, 0);
					button_settings.setTextColor(0xffffffff);
					break;
					}
				}
				return false;
			}
		});
	
	button_settings.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View view) {
		Intent iSettings = new Intent(ActivityHome.this, ActivitySettings.class);
		startActivity(iSettings);
	}
	});
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    @Override
    protected void onRestart() {
    	// Reapplies the saved locale. Unless export_dialog_active is set, it disables export and
    	// import and requeries contacts through loader 0. It then finishes and relaunches with the
    	// same intent, so a fresh instance runs onCreate with the current language.
    	ChangeLanguage();
    	
    	if (!(getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE).getBoolean("export_dialog_active", false))) {
        	button_export.setEnabled(false);
            button_import.setEnabled(false);
        	getSupportLoaderManager().restartLoader(0, null, this);
    	}
    	finish();
        startActivity(getIntent());
        super.onRestart();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A home key event that reaches this activity is consumed with a toast; every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
        	Toast.makeText(this, "You pressed the home button!", Toast.LENGTH_LONG).show();     
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
  	protected void onNewIntent(Intent intent) {
  		super.onNewIntent(intent);
		// Handles an intent delivered to an existing instance: when no user is logged in, it opens
		// the login screen in a new task and closes this one. It relies on userFunctions having
		// been created in onCreate.
		if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
	           Intent login = new Intent(getApplicationContext(), ActivityLogin.class);
	           login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           startActivity(login);
	           finish();
	       }
  	}
    
    /**
     * export_all chooses between the bulk task and the one-by-one task. Both set getFromCloud to
     * 1, which makes the automatic phonebook launch in onCreate request cloud data. Any exception
     * thrown while starting a task is caught and ignored, and the flag is then left unchanged.
     */
    void export() {
    	try {
    		if (prefs.getBoolean("export_all", false)) {
	            new TaskExportAll(this).execute();
	            GlobalData.getFromCloud = 1;
    		} else {
    			new TaskExportOneByOne(this).execute();
    			GlobalData.getFromCloud = 1;
    		}
        } catch (Exception e) {
        }
    }

	// get contants from phone
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the ID and display name of every contact, with no selection, sorted by ID
		// ascending.
		return new CursorLoader(this,
		        ContactsContract.Contacts.CONTENT_URI,
		        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
		        null,
		        null,
		        ContactsContract.Contacts._ID + " ASC");
	}
	
	/**
	 * Does nothing, so the static cursor keeps whatever value it last received.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Publishes the loaded cursor through the static field and enables both buttons that
		// depend on it.
		ActivityHome.cursor = cursor;
		button_export.setEnabled(true);
		button_import.setEnabled(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
			// Only an explicit denial shows the toast; an empty result array, as from a cancelled
			// request, shows nothing.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Until you grant the permission, Keeper will be started", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

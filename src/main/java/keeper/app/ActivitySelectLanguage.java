/*
 * Lets the user step through a ring of eighteen language choices with two arrow images, then, on
 * confirmation, applies the chosen locale to the app's resources, records the choice in private
 * preferences and moves on. The arrows change index, which keeps the flag and the code label in
 * step because flags and language share positions. Confirming builds a Configuration from index,
 * stores the choice, then either asks for READ_CONTACTS or, when it is already granted or the
 * device predates runtime permissions, opens the home screen for a logged-in user or the login
 * screen otherwise. onRequestPermissionsResult finishes that same routing once the permission
 * dialog returns.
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
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import keeper.app.library.UserFunctions;

@SuppressLint("NewApi")
public class ActivitySelectLanguage extends Activity {

	ImageView button_left, button_right;
	Button button_ok;
	TextView title, textview;
	
	/**
	 * Private preference file where the ok handler records that a language was chosen and at which
	 * position.
	 */
	private SharedPreferences prefs;
	private UserFunctions userFunctions;
	
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
	 * recognise the answer.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	
	/**
	 * Flag drawables, one per entry of language at the same position; both arrays must keep the
	 * same length and order, or a label shows the wrong flag and the arrows can index past the
	 * shorter array.
	 */
	int[] flags = {
            R.drawable.english,
            R.drawable.france,
            R.drawable.italia,
            R.drawable.germany,
            R.drawable.spain,
            R.drawable.brasil,
            R.drawable.russia,
            R.drawable.hungary,
            R.drawable.turkey,
            R.drawable.greece,
            R.drawable.japan,
            R.drawable.china,
            R.drawable.iran,
            R.drawable.srbija,
            R.drawable.portugal,
            R.drawable.croatia,
            R.drawable.macedonia,
            R.drawable.netherlands
	};
	
	/**
	 * Short codes shown as the label; the ok handler's switch maps each position to a Locale, so
	 * inserting an entry here shifts every later case.
	 */
	String[] language = {"ENG", "FRA", "ITA", "GER", "ESP", "BRA", "RUS",
			"HUN", "TUR", "GRE", "JPN", "CHI", "IRN", "SRB", "POR", "CRO", "MAK", "NLD"};

	/**
	 * Position in flags[] and language[]; it always stays within 0..language.length-1 because both
	 * arrows wrap around.
	 */
	int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_language);	
		
		// Status Bar Color
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
	    }
	    
	    // Shared Preference
		prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		
		userFunctions = new UserFunctions(getApplicationContext());
		
		title = (TextView) findViewById(R.id.select_language_title);
		// Typefaces are read from static fields of ActivitySplash.
		title.setTypeface(ActivitySplash.roboto_thin);
	
		button_left = (ImageView) findViewById(R.id.select_language_button_left);
		button_left.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // Stepping left from the first entry wraps to the last: at index 0 it becomes -1,
                // then language.length-1 = 17, showing NLD with the Netherlands flag.
                index--;
                if(index < 0)
                    index = language.length-1;

                // Label and flag are updated together from the same index so they never disagree.
                textview.setText(language[index]);
                textview.setCompoundDrawablesWithIntrinsicBounds(flags[index], 0, 0, 0);
            }
        });
		
		button_right = (ImageView) findViewById(R.id.select_language_button_right);	        
        button_right.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // Stepping right past the last entry wraps to 0: from 17 it becomes 18, which
                // equals language.length, so ENG is shown again.
                index++;
                
                if (index >= language.length)
                	index = 0;
                
                textview.setText(language[index]);
                textview.setCompoundDrawablesWithIntrinsicBounds(flags[index], 0, 0, 0);		                
            }
        });
		
		button_ok = (Button) findViewById(R.id.select_language_button_ok);
		button_ok.setTypeface(ActivitySplash.roboto);
		button_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                
                // A fresh Configuration carries only the locale set below before it is pushed into
                // the base context's resources.
                Configuration config = new Configuration();

				// Positions 0 to 3 use a bare language code; from 4 on a country is added, which
				// is how BRA (5) becomes pt_BR while POR (14) becomes pt_PT, and IRN (12) maps to
				// fa_IR.
				switch(index){

				    case 0:
				        config.locale = new Locale(Locale.ENGLISH.getLanguage());
                        // Setting the JVM default as well makes locale-sensitive formatting in
                        // this process follow the choice, not only resource lookup.
                        Locale.setDefault(config.locale);
				        break;

				    case 1:
				        config.locale = new Locale(Locale.FRENCH.getLanguage());
                        Locale.setDefault(config.locale);
				        break;

				    case 2:
				        config.locale = new Locale(Locale.ITALIAN.getLanguage());
                        Locale.setDefault(config.locale);
				        break;

				    case 3:
				        config.locale = new Locale(Locale.GERMAN.getLanguage());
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
                        config.locale = new Locale(Locale.ENGLISH.getLanguage());
                        Locale.setDefault(config.locale);
                        break;
				}

                // Strings loaded through these resources from now on come from the chosen
                // language's resource set.
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

				// The flag and the index are stored separately so other code can tell both that a
				// choice was made and which one; each commit writes synchronously.
				prefs.edit().putBoolean("language_selected", true).commit();
				prefs.edit().putInt("language_selected_index", index).commit();
			
				// Both branches share the permission step and differ only in destination; when the
				// permission must still be asked, this activity stays open and
				// onRequestPermissionsResult continues the routing.
				if (userFunctions.isUserLoggedIn(getApplicationContext())) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != 
							PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
				                   PERMISSIONS_REQUEST_READ_CONTACTS);
					} else {
						Intent intent = new Intent(getApplicationContext(), ActivityHome.class);
						startActivity(intent);
						// Finishing removes the language screen from the back stack, so back from
						// the next screen does not return here.
						finish();
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != 
							PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
				                   PERMISSIONS_REQUEST_READ_CONTACTS);
					} else {
						Intent intent = new Intent(ActivitySelectLanguage.this, ActivityLogin.class);
						startActivity(intent);
						finish();	
					}
				}
			}
		});
		
		// textview is assigned after the listeners are attached; this works because the handlers
		// only read it on a click, after onCreate has returned.
		textview = (TextView) findViewById(R.id.select_language_textview);	
		textview.setTypeface(ActivitySplash.roboto);
		// The initial label and flag use position 0 to match the starting value of index.
		textview.setText(language[0]);
		textview.setCompoundDrawablesWithIntrinsicBounds(flags[0], 0, 0, 0);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the contacts request is handled; the first result decides, and an empty result
		// array, as from an interrupted request, counts as a refusal.
		if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        if (userFunctions.isUserLoggedIn(getApplicationContext())) {
					Intent intent = new Intent(this, ActivityHome.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(ActivitySelectLanguage.this, ActivityLogin.class);
					startActivity(intent);
					finish();	
				}
		    } else {
		    	// On refusal the screen stays open with the chosen language already applied and
		    	// stored, so pressing ok again repeats the request.
		    	Toast.makeText(this, "Until you grant the permission, Keeper will not be started", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
}

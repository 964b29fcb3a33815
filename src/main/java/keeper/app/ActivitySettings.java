/*
 * Runs the app's settings screen. Most option rows are TextViews whose right-hand compound
 * drawable shows a checked or unchecked state. A click flips or sets boolean keys in the private
 * preferences file and redraws the icon, and onCreate reads the same keys to restore the icons on
 * every launch. The sync toggle also schedules or cancels a repeating AlarmManager alarm that
 * starts ServiceSync. The language picker steps an index over the parallel flags and language
 * arrays; pressing refresh applies the matching Locale, stores the index and restarts the
 * activity. Logout, the home icon and the back key all lead to ActivityHome.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import keeper.app.library.DatabaseHandler;
import keeper.app.library.GlobalData;
import keeper.app.library.UserFunctions;

/**
 * Activity that builds every settings row and its click listener inside onCreate; the listeners
 * share the prefs and index fields below.
 */
@SuppressLint("DefaultLocale")
public class ActivitySettings extends Activity {
	
	/**
	 * Section titles and option rows; senka is not an option but a view shown only while the
	 * scroll view is scrolled away from the top.
	 */
	TextView title, smart_options, display_phonebook, enable_synchronization, merge, export_title, export_all, export_separately, export_manually, 
	import_title, import_all, import_manually, password_title, remember_password, change_password, select_language_title, select_language, send_feedback, 
	share, logout, senka, email, my_profile;
	
	/**
	 * Its vertical scroll offset drives the visibility of senka.
	 */
	ScrollView settings_scroll;
	
	private UserFunctions userFunctions;
	
	/**
	 * The two arrow images step index right and left, the refresh image applies the displayed
	 * language, and imageview_home leaves for ActivityHome.
	 */
	ImageView button_refresh_language, button_select_language_left, button_select_language, imageview_home;
	/**
	 * Assigned in onCreate before any listener is attached, so every click handler reads the
	 * current stored values at click time rather than a cached copy.
	 */
	SharedPreferences prefs;
	
	/**
	 * Parallel to language: both hold 18 entries, and position i in each also matches case i of
	 * the locale switch in the refresh handler, so adding a language means adding it at the same
	 * position in all three places.
	 */
	int flags[] = new int[]{R.drawable.english, R.drawable.france, R.drawable.italia, R.drawable.germany, R.drawable.spain, R.drawable.brasil, R.drawable.russia, 
			R.drawable.hungary, R.drawable.turkey, R.drawable.greece, R.drawable.japan, R.drawable.china, R.drawable.iran, R.drawable.srbija, R.drawable.portugal, 
			R.drawable.croatia, R.drawable.macedonia, R.drawable.netherlands};
	
	/**
	 * Short labels shown in select_language; language.length is the wrap-around bound for the
	 * arrow buttons.
	 */
	String language[] = new String[] {"ENG", "FRA", "ITA", "GER", "ESP", "BRA", "RUS", "HUN", "TUR", "GRE", "JPN", "CHI", "IRN", "SRB", "POR", "CRO", "MAK", "NLD"};
	/**
	 * Language currently displayed in the picker, which can differ from the stored
	 * "language_selected_index" until refresh is pressed.
	 */
	int index = 0;
	
	/**
	 * Request code handed to requestPermissions for the contacts permission.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 23 and later without READ_CONTACTS, the permission is requested,
		// ActivitySelectLanguage is started and this activity is finished; the setup below still
		// runs for this instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
		        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
		                PERMISSIONS_REQUEST_READ_CONTACTS);
		        startActivity(new Intent(this, ActivitySelectLanguage.class));
		        finish();
		    }
		}
		super.onCreate(savedInstanceState);
		
		// All toggles, the language index, uid and email below are read from and written to this
		// one private preferences file.
		prefs = getSharedPreferences("keeper.app.preferences" ,MODE_PRIVATE);
		
		// On Lollipop and later the translucent status flag is cleared and system bar backgrounds
		// are enabled, which setStatusBarColor needs to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Window w = getWindow();
		    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    w.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		// The layout must be inflated before any findViewById call below, or those lookups return
		// null.
		setContentView(R.layout.activity_settings);

		title = (TextView) findViewById(R.id.settings_textview_title);
		title.setTypeface(ActivitySplash.roboto);
		
		smart_options = (TextView) findViewById(R.id.smart_options);
		smart_options.setTypeface(ActivitySplash.roboto_condensed, Typeface.BOLD);
		
		settings_scroll = (ScrollView) findViewById(R.id.settings_scroll);
		
		senka = (TextView) findViewById(R.id.settings_senka_prava);
		// Shows senka whenever the view is scrolled below its top (scrollY > 0) and hides it again
		// once scrolled back to 0.
		settings_scroll.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				if (settings_scroll.getScrollY() > 0) {
					senka.setVisibility(View.VISIBLE);
				} else {
					senka.setVisibility(View.GONE);
				}
			}
		});
		
		display_phonebook = (TextView) findViewById(R.id.settings_texview_display_phonebook);
		display_phonebook.setTypeface(ActivitySplash.roboto);
		// Flips "display_phonebook", which defaults to false; turning it on also writes "switch" =
		// true, while turning it off leaves "switch" as it was.
		display_phonebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = false;
				if(prefs.getBoolean("display_phonebook", false)) {
					display_phonebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					checked = false;
				} else {
					display_phonebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					checked = true;
					prefs.edit().putBoolean("switch", true).commit();
				}
				prefs.edit().putBoolean("display_phonebook", checked).commit();
			}
		});
		// Only the checked icon is set when restoring; an unchecked row keeps the drawable from
		// the layout.
		if(prefs.getBoolean("display_phonebook", false)) {
			display_phonebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		enable_synchronization = (TextView) findViewById(R.id.settings_texview_enable_synchronization);
		enable_synchronization.setTypeface(ActivitySplash.roboto);
		// Flips "enable_synchronization" and keeps the alarm in step with it: off cancels the
		// pending sync alarm, on schedules it.
		enable_synchronization.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
				boolean checked = false;
				if(prefs.getBoolean("enable_synchronization", false)) {
					enable_synchronization.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					checked = false;

					// The Intent and request code 0 match those used when scheduling, so the same
					// PendingIntent is found and its alarm is cancelled.
					Intent i = new Intent(ActivitySettings.this, ServiceSync.class);
					alm.cancel(PendingIntent.getService(ActivitySettings.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
				} else {
					enable_synchronization.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					checked = true;

					Intent i = new Intent(ActivitySettings.this, ServiceSync.class);
					PendingIntent pi = PendingIntent.getService(ActivitySettings.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					// RTC_WAKEUP wall-clock alarm whose first run is half a day after enabling and
					// then repeats every half day; enabling at 08:00 gives runs near 20:00 and
					// 08:00.
					alm.setRepeating(
						      AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY,pi);
				}
				prefs.edit().putBoolean("enable_synchronization", checked).commit();
			}
		});
		// Restoring at startup only redraws the checkbox; it does not schedule the alarm again.
		if(prefs.getBoolean("enable_synchronization", false)) {
			enable_synchronization.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		merge = (TextView) findViewById(R.id.settings_texview_merge);
		merge.setTypeface(ActivitySplash.roboto);
		// Same toggle pattern as above, but the state is shown with the merge and unmerge icons
		// instead of checkboxes.
		merge.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = false;
				if(prefs.getBoolean("merge", false)) {
					merge.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unmerge, 0);
					checked = false;
				} else {
					merge.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.merge, 0);
					checked = true;
				}
				prefs.edit().putBoolean("merge", checked).commit();
			}
		});
		if(prefs.getBoolean("merge", false)) {
			merge.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.merge, 0);
		}
		
		export_title = (TextView) findViewById(R.id.export_title);
		export_title.setTypeface(ActivitySplash.roboto_condensed, Typeface.BOLD);
		
		export_all = (TextView) findViewById(R.id.settings_texview_export_all);
		export_all.setTypeface(ActivitySplash.roboto);
		// export_all and export_separately act as a radio pair: a click only acts when its own key
		// is false, then writes both keys in one commit so just one stays true.
		export_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !prefs.getBoolean("export_all", false)) {
					export_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					export_separately.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					prefs.edit().putBoolean("export_all", true).putBoolean("export_separately", false).commit();
				}
			}
		});
		if(prefs.getBoolean("export_all", false)) {
			export_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		export_separately = (TextView) findViewById(R.id.settings_texview_export_separately);
		export_separately.setTypeface(ActivitySplash.roboto);
		export_separately.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The read default here is true, so while "export_separately" has never been
				// stored a click on this row does nothing, as it is treated as already selected.
				if (!prefs.getBoolean("export_separately", true)) {
					export_separately.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					export_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					prefs.edit().putBoolean("export_separately", true).putBoolean("export_all", false).commit();
				}
			}
		});
		// With neither export key stored, this default of true shows export_separately as checked
		// and export_all as unchecked.
		if(prefs.getBoolean("export_separately", true)) {
			export_separately.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		export_manually = (TextView) findViewById(R.id.settings_texview_export_manually);
		export_manually.setTypeface(ActivitySplash.roboto);
		export_manually.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = false;
				if(prefs.getBoolean("export_manually", false)) {
					export_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					checked = false;
				} else {
					export_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					checked = true;
				}
				prefs.edit().putBoolean("export_manually", checked).commit();
			}
		});
		if(prefs.getBoolean("export_manually", false)) {
			export_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		import_title = (TextView) findViewById(R.id.import_title);
		import_title.setTypeface(ActivitySplash.roboto_condensed, Typeface.BOLD);
		
		import_all = (TextView) findViewById(R.id.settings_texview_import_all);
		import_all.setTypeface(ActivitySplash.roboto);
		// Radio pair like the export rows: selecting import_all writes import_all = true and
		// import_manually = false together.
		import_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!prefs.getBoolean("import_all", false)) {
					import_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					import_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					prefs.edit().putBoolean("import_all", true).putBoolean("import_manually", false).commit();
				}
			}
		});
		// This restore defaults "import_all" to true while the click handler defaults it to false,
		// so on a fresh install the row shows checked yet a first click on it still writes both
		// keys.
		if(prefs.getBoolean("import_all", true)) {
			import_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		import_manually = (TextView) findViewById(R.id.settings_texview_import_manually);
		import_manually.setTypeface(ActivitySplash.roboto);
		import_manually.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Selecting import_manually sets it true and import_all false in a single commit.
				if (!prefs.getBoolean("import_manually", false) ) {
					import_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					import_all.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					prefs.edit().putBoolean("import_manually", true).putBoolean("import_all", false).commit();
				}
			}
		});
		if(prefs.getBoolean("import_manually", false)) {
			import_manually.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		password_title = (TextView) findViewById(R.id.password_title);
		password_title.setTypeface(ActivitySplash.roboto_condensed, Typeface.BOLD);
				
		remember_password = (TextView) findViewById(R.id.settings_texview_rememeber_password);
		remember_password.setTypeface(ActivitySplash.roboto);
		// Defaults to true, so until first toggled the password is treated as remembered; logout
		// reads this same key with the same default.
		remember_password.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = false;
				if(prefs.getBoolean("remember_password", true)) {
					remember_password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan, 0);
					checked = false;
				} else {
					remember_password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
					checked = true;
				}
				prefs.edit().putBoolean("remember_password", checked).commit();
			}
		});
		if(prefs.getBoolean("remember_password", true)) {
			remember_password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box, 0);
		}
		
		change_password = (TextView) findViewById(R.id.settings_texview_change_password);
		change_password.setTypeface(ActivitySplash.roboto);
		// Opens ActivityChangePassword on top of this screen without finishing it.
		change_password.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ActivitySettings.this, ActivityChangePassword.class);
				startActivity(i);
			}
		});
		
		select_language_title = (TextView) findViewById(R.id.select_language_title);
		select_language_title.setTypeface(ActivitySplash.roboto_condensed, Typeface.BOLD);
		
		select_language = (TextView) findViewById(R.id.settings_texview_language);
		select_language.setTypeface(ActivitySplash.roboto);
		// The stored index must lie in 0..17, since it indexes language and flags directly with no
		// range check.
		index = prefs.getInt("language_selected_index", 0);
		select_language.setText(language[index]);
		select_language.setCompoundDrawablesWithIntrinsicBounds(flags[index], 0, 0, 0);
		

		button_select_language = (ImageView) findViewById(R.id.settings_imageview_select_language);
		button_select_language_left = (ImageView) findViewById(R.id.settings_imageview_select_language_left);
		button_refresh_language  = (ImageView) findViewById(R.id.settings_imageview_refresh_language);
		// Acts only when the displayed index differs from the stored one, so pressing refresh on
		// the already active language does nothing.
		button_refresh_language.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(prefs.getInt("language_selected_index", 0) != index){
					Configuration config = new Configuration();
					DisplayMetrics dm = getResources().getDisplayMetrics();
					getResources().getAssets();
					// Maps index to a Locale in the same order as the language array; for example
					// index 5 ("BRA") gives pt-BR. Locale.setDefault also changes the JVM-wide
					// default used by formatting calls.
					switch(index) {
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
					// Applies the new locale to this app's Resources so strings loaded from now on
					// use it.
					getResources().updateConfiguration(config, dm);
					// The flag and the index are written in two separate commits; the index is
					// what later launches read back at startup.
					prefs.edit().putBoolean("language_selected", true).commit();
					prefs.edit().putInt("language_selected_index", index).commit();
					// Restarts this activity and finishes the current instance, so every view is
					// inflated again with text in the new locale.
					Intent intent = new Intent(ActivitySettings.this.getApplicationContext(), ActivitySettings.class);
					startActivity(intent);
					finish();
				}
			}
		});
		
		button_select_language.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps right and wraps from the last entry (17) back to 0; the refresh icon turns
				// to the blue image when the shown index differs from the stored one and to the
				// grey one when they match.
				index++;
				if(index >= language.length) {
					index = 0;
				}
				select_language.setText(language[index]);
				select_language.setCompoundDrawablesWithIntrinsicBounds(flags[index], 0, 0, 0);
				if(prefs.getInt("language_selected_index", 0) != index){
					button_refresh_language.setImageResource(R.drawable.change_language_plava);
				} else {
					button_refresh_language.setImageResource(R.drawable.change_language_siva);
				}
			}
		});
		
		button_select_language_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps left and wraps from 0 to the last entry (17), with the same refresh icon
				// update as the right arrow.
				index--;
				if(index < 0) {
					index = language.length - 1;
				}
				select_language.setText(language[index]);
				select_language.setCompoundDrawablesWithIntrinsicBounds(flags[index], 0, 0, 0);
				if(prefs.getInt("language_selected_index", 0) != index){
					button_refresh_language.setImageResource(R.drawable.change_language_plava);
				} else {
					button_refresh_language.setImageResource(R.drawable.change_language_siva);
				}
			}
		});
		
		send_feedback = (TextView) findViewById(R.id.settings_texview_feedback);
		send_feedback.setTypeface(ActivitySplash.roboto);
		send_feedback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ActivitySettings.this, ActivitySendFeedback.class);
				startActivity(i);
			}
		});
		
		share = (TextView) findViewById(R.id.settings_texview_share);
		share.setTypeface(ActivitySplash.roboto);
		// Builds a plain-text ACTION_SEND intent and shows the system chooser so the user picks
		// the app to share through.
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 Intent sendIntent = new Intent();
				 sendIntent.setAction(Intent.ACTION_SEND);
				 sendIntent.setType("text/plain");
				 sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Keeper Android Application!");
				 sendIntent.putExtra(Intent.EXTRA_TEXT, "Save your phone contacts to Cloud. Please visit: https://play.google.com/store/apps/details?id=keeper.app");
				 startActivity(Intent.createChooser(sendIntent,"  Tell friends about Keeper via: "));
			}
		});
		
		logout = (TextView) findViewById(R.id.settings_texview_logout);
		logout.setTypeface(ActivitySplash.roboto);
		logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// uid is overwritten with "-1" before logoutUser runs.
				prefs.edit().putString("uid", "-1").commit();
				new UserFunctions(ActivitySettings.this).logoutUser(ActivitySettings.this);
				// With remember_password off, stored login details for the saved email are
				// removed; an empty string is passed when no email is stored.
				if(!prefs.getBoolean("remember_password", true)) {
					DatabaseHandler db = new DatabaseHandler(getApplicationContext());
					db.forgetLoginDetails(prefs.getString("email", ""));
				}
				Intent i = new Intent(ActivitySettings.this, ActivityHome.class);
				// CLEAR_TOP removes activities above an existing ActivityHome in the task; this
				// activity is not finished here.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i); 
			}
		});
		
		imageview_home = (ImageView) findViewById(R.id.settings_imageview_home);
		imageview_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sets GlobalData.skipPhonebook to 1 before opening ActivityHome, the same as the
				// back key does.
				GlobalData.skipPhonebook = 1;
				startActivity(new Intent(ActivitySettings.this, ActivityHome.class));
			}
		});
		
		// Runs last, after every row has had its typeface set, passing the content root and the
		// roboto typeface to ActivitySplash.applyFonts.
		ActivitySplash.applyFonts(findViewById(android.R.id.content), ActivitySplash.roboto);
		
	}
	
	/**
	 * Sets skipPhonebook and starts ActivityHome, then super.onBackPressed finishes this screen,
	 * unlike the home icon.
	 */
	@Override
	public void onBackPressed() {
		GlobalData.skipPhonebook = 1;
		startActivity(new Intent(ActivitySettings.this, ActivityHome.class));
		super.onBackPressed();
	}
	
}

package keeper.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import keeper.host.ContactsProviderStandIn;
import keeper.server.KeeperServer;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: the replacement server, the contacts stand-in and waiting for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class KeeperTestCase {

	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startHost() throws Exception {

		synchronized (System.class) {
			if (System.getProperty("keeper.server.running") == null) {
				File data = File.createTempFile("keeper-test", ".json");
				data.delete();
				KeeperServer.start(data);
				System.setProperty("keeper.server.running", data.getPath());
			}
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		prefs = app.getSharedPreferences("keeper.app.preferences", 0);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource sound) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
	}

	/** Runs the main looper until the condition holds, while the app's background tasks go on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {

		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** Waits until the app has stored the given setting, as its tasks do when they end. */
	protected void waitForSetting(final String key) throws Exception {

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getString(key, null) != null;
			}
		});
	}

	protected static void waitUntilFinished(final Activity screen) throws Exception {

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	protected static <T extends Activity> T open(Class<T> type) {

		return Robolectric.buildActivity(type).setup().get();
	}

	/** The activity that the given one starts next, waiting for it. */
	protected static Intent nextStarted(final Activity activity) throws Exception {

		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** A new account, registered through the app's own register screen, and logged in. */
	protected String register() throws Exception {

		String email = "user" + System.nanoTime() + "@mail.example";
		ActivityRegister register = open(ActivityRegister.class);
		((EditText) register.findViewById(R.id.register_edittext_email)).setText(email);
		((EditText) register.findViewById(R.id.register_edittext_password)).setText("secret1");
		register.findViewById(R.id.register_button_register).performClick();
		Intent home = nextStarted(register);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		return email;
	}

	/** A contact with one phone number in the phone's own contacts. */
	protected void addPhoneContact(String name, String phone) {

		addPhoneContact(name, phone, "2");
	}

	/** The same, with the number's type as the phone stores it. */
	protected void addPhoneContact(String name, String phone, String type) {

		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "phone");
		raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "phone");
		Uri uri = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
		String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name, null}, {Phone.CONTENT_ITEM_TYPE, phone, type}};
		for (String[] row : rows) {
			ContentValues data = new ContentValues();
			data.put(ContactsContract.Data.RAW_CONTACT_ID, uri.getLastPathSegment());
			data.put(ContactsContract.Data.MIMETYPE, row[0]);
			data.put("data1", row[1]);
			data.put("data2", row[2]);
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
		}
	}

	/** Exports the phone's contacts from the home screen, all at once or one by one, and waits until it ends. */
	protected void exportFromHome(boolean all) throws Exception {

		prefs.edit().putBoolean("export_all", all).commit();
		openHome().findViewById(R.id.home_button_export).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getBoolean("exporting_in_progress", true);
			}
		});
	}

	/** The home screen once its loader has handed over the phone's contacts. */
	protected ActivityHome openHome() throws Exception {

		final ActivityHome home = open(ActivityHome.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.home_button_export).isEnabled();
			}
		});
		return home;
	}

	/** The account's contacts as the cloud phonebook shows them, loaded from the server. */
	protected List<JSONObject> cloudContacts() throws Exception {

		openCloudPhonebook();
		return ActivityPhonebook.list;
	}

	protected ActivityPhonebook openCloudPhonebook() throws Exception {

		ActivityPhonebook.list.clear();
		Intent intent = new Intent(app, ActivityPhonebook.class).putExtra("dataFromCloud", true);
		final ActivityPhonebook phonebook = Robolectric.buildActivity(ActivityPhonebook.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return phonebook.findViewById(R.id.phonebok_progress_bar).getVisibility() != android.view.View.VISIBLE;
			}
		});
		return phonebook;
	}

	/** Opens the activity that the given one has just started. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> type) throws Exception {

		return Robolectric.buildActivity(type, nextStarted(from)).setup().get();
	}

	/** Adds a contact through the cloud phonebook's add button and the add screen; the contact screen that it opens. */
	protected Intent addCloudContact(String name, String phone) throws Exception {

		ActivityPhonebook phonebook = openCloudPhonebook();
		phonebook.findViewById(R.id.FAB).performClick();
		ActivityAddContact add = openNext(phonebook, ActivityAddContact.class);
		((EditText) add.findViewById(R.id.add_contact_edittext_name)).setText(name);
		add.findViewById(R.id.add_contact_imageview_add_phone).performClick();
		LinearLayout row = (LinearLayout) ((LinearLayout) add.findViewById(R.id.add_contact_linearlayout_phones)).getChildAt(0);
		((EditText) ((LinearLayout) row.getChildAt(0)).getChildAt(1)).setText(phone);
		add.findViewById(R.id.add_contact_button_save).performClick();
		Intent contact = nextStarted(add);
		assertEquals(ActivityContact.class.getName(), contact.getComponent().getClassName());
		return contact;
	}

	protected ActivityLogin logIn(String email, String password) {

		ActivityLogin login = open(ActivityLogin.class);
		((EditText) login.findViewById(R.id.login_edittext_email)).setText(email);
		((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		return login;
	}
}

package keeper.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.Callable;

import keeper.host.ContactsProviderStandIn;
import keeper.server.KeeperServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
		org.junit.Assert.assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		return email;
	}
}

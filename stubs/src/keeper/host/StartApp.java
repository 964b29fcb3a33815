/*
 * The start command's launcher: Robolectric stands in for the phone that hosts the app. It starts the
 * replacement server and the contacts provider stand-in, opens ActivitySplash (or the activity named by
 * -Dscreen) and prints each screen that comes up, with its texts, following the screens that it starts.
 */
package keeper.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import keeper.server.KeeperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {

		KeeperServer server = KeeperServer.start(new File(System.getProperty("keeper.data", "target/keeper-data.json")));
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);

			String screen = System.getProperty("screen", "ActivitySplash");
			Intent intent = new Intent(app, Class.forName("keeper.app." + screen));
			for (int i = 0; intent != null && i < 5; i++) {
				Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
				print(activity.getWindow().getDecorView());
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {

		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

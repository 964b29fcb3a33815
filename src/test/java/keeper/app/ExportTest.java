/*
 * Tests exporting the phone's contacts to the cloud phonebook from the home screen: all at once,
 * one by one and only the checked ones. It also checks what a login on another phone restores and
 * the messages shown when there is nothing to export or import. Each export waits for a flag or
 * setting that the app writes when its task ends.
 */
package keeper.app;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ExportTest extends KeeperTestCase {

	private List<JSONObject> exportTwoContacts(boolean all) throws Exception {

		register();
		addPhoneContact("Ana Horvat", "+385 91 111");
		addPhoneContact("Boris Kos", "+385 92 222");
		// The all flag chooses between exporting all contacts at once and exporting them one by
		// one; both must give the same two cloud contacts.
		exportFromHome(all);
		return cloudContacts();
	}

	@Test
	public void exportAllPutsThePhonesContactsIntoTheCloudPhonebook() throws Exception {

		List<JSONObject> cloud = exportTwoContacts(true);
		assertEquals(2, cloud.size());
		assertEquals("Ana Horvat", cloud.get(0).getString("name"));
		assertEquals("+385 91 111", cloud.get(0).getJSONArray("plist").getJSONObject(0).getString("phone"));
		// Exporting all at once ends with the exported toast.
		assertEquals(app.getString(R.string.export_activity_contacts_exported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportOneByOnePutsThePhonesContactsIntoTheCloudPhonebook() throws Exception {

		List<JSONObject> cloud = exportTwoContacts(false);
		assertEquals(2, cloud.size());
		assertEquals("Boris Kos", cloud.get(1).getString("name"));
	}

	@Test
	public void chosenExportPutsOnlyTheCheckedContactIntoTheCloud() throws Exception {

		register();
		addPhoneContact("Ana Horvat", "+385 91 111");
		addPhoneContact("Boris Kos", "+385 92 222");
		// With export_manually set, the export button opens the export screen instead of exporting
		// at once.
		prefs.edit().putBoolean("export_manually", true).commit();
		ActivityHome home = openHome();
		home.findViewById(R.id.home_button_export).performClick();
		ActivityExport screen = openNext(home, ActivityExport.class);
		((android.widget.ListView) screen.findViewById(R.id.export_listview)).performItemClick(null, 1, 1);
		screen.findViewById(R.id.export_button_export).performClick();
		// The export task stores last_time_exported when it ends, so its appearance means the
		// upload is done.
		waitForSetting("last_time_exported");
		List<JSONObject> cloud = cloudContacts();
		assertEquals(1, cloud.size());
		assertEquals("Boris Kos", cloud.get(0).getString("name"));
	}

	@Test
	public void loginOnAnotherPhoneRestoresTheContactCountAndLastExport() throws Exception {

		exportTwoContacts(true);
		String email = prefs.getString("email", "");
		// Clearing the preferences acts as a fresh install; the values checked below must then
		// come back from the server through the login.
		prefs.edit().clear().commit();
		nextStarted(logIn(email, "secret1"));
		// Two contacts were exported, so the restored count is "2".
		assertEquals("2", prefs.getString("contacts_number", ""));
		assertEquals(true, prefs.getBoolean("display_phonebook", false));
		assertEquals(false, prefs.getString("last_time_exported", "").isEmpty());
	}

	@Test
	public void homeSaysWhenThereIsNothingToExportOrImport() throws Exception {

		register();
		// A new account has neither phone contacts nor cloud contacts, so both buttons answer at
		// once with a toast and the test reads it without waiting.
		ActivityHome home = openHome();
		home.findViewById(R.id.home_button_export).performClick();
		assertEquals(app.getString(R.string.home_activity_no_contacts_to_export), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.home_button_import).performClick();
		assertEquals(app.getString(R.string.home_activity_no_contacts_to_import), ShadowToast.getTextOfLatestToast());
	}
}

package keeper.app;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ImportTest extends KeeperTestCase {

	/** "name: number" for each phone number in the phone's contacts. */
	private List<String> phoneNumbers() {

		List<String> numbers = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + ", " + Phone.NUMBER);
		while (c.moveToNext()) {
			numbers.add(c.getString(0) + ": " + c.getString(1));
		}
		c.close();
		return numbers;
	}

	private void importFromHome() throws Exception {

		cloudContacts();
		openHome().findViewById(R.id.home_button_import).performClick();
		waitForSetting("last_time_imported");
	}

	@Test
	public void importFromHomeWritesTheCloudContactsIntoThePhone() throws Exception {

		register();
		addCloudContact("Cvita Mar", "+385 98 333");
		addCloudContact("Ivo", "+385 97 777");
		cloudContacts();
		openHome().findViewById(R.id.home_button_import).performClick();
		// The main looper is not run here, so the task cannot end while its contacts are awaited; until it
		// ends, its in-progress flag (which keeps cloud contacts from being edited) stays set.
		for (int i = 0; i < 400 && phoneNumbers().size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(true, prefs.getBoolean("importing_in_progress", false));
		waitForSetting("last_time_imported");
		assertEquals("[Cvita Mar: +385 98 333, Ivo: +385 97 777]", phoneNumbers().toString());
		assertEquals(false, prefs.getBoolean("importing_in_progress", true));
	}

	@Test
	public void importFromHomeOfAnEmptyCloudSaysThereIsNothingToImport() throws Exception {

		register();
		// The stored count lags behind the cloud, as when its contacts were deleted from another phone.
		prefs.edit().putString("contacts_number", "1").commit();
		openHome().findViewById(R.id.home_button_import).performClick();
		waitForSetting("last_time_imported");
		assertEquals(app.getString(R.string.home_activity_no_contacts_to_import), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importAddsOnlyTheMissingNumbersToAContactThePhoneHas() throws Exception {

		register();
		addCloudContact("Cvita Mar", "+385 98 333");
		addPhoneContact("Cvita Mar", "+385 1 000");
		addPhoneContact("Ivo", "+385 98 333");
		importFromHome();
		assertEquals("[Cvita Mar: +385 1 000, Cvita Mar: +385 98 333, Ivo: +385 98 333]", phoneNumbers().toString());
	}

	@Test
	public void selectAllWithoutTheCloudPhonebookFileSelectsNothing() throws Exception {

		ActivityImport screen = open(ActivityImport.class);
		screen.findViewById(R.id.import_imageview_select_all).performClick();
		screen.findViewById(R.id.import_imageview_import).performClick();
		assertEquals("Please select contacts for import", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenImportAddsANumberWhoseTypeIsNoNumberToAContactThePhoneHas() throws Exception {

		register();
		addPhoneContact("Ana", "+385 1 000");
		// A second Ana, whose number another app stored with a type that is not a number.
		addPhoneContact("Ana", "+385 91 111", "mobile");
		exportFromHome(true);
		cloudContacts();
		// Both cloud Anas are merged into the phone's first Ana, which lacks the second one's number.
		ActivityImport screen = open(ActivityImport.class);
		screen.findViewById(R.id.import_imageview_select_all).performClick();
		screen.findViewById(R.id.import_imageview_import).performClick();
		waitForSetting("last_time_imported");
		assertEquals("[Ana: +385 1 000, Ana: +385 91 111, Ana: +385 91 111]", phoneNumbers().toString());
	}

	@Test
	public void chosenImportWritesOnlyTheCheckedContactsWhole() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		addCloudContact("Cvita", "+385 93 333");
		addPhoneContact("Ana", "+385 1 000");
		cloudContacts();
		ActivityImport screen = open(ActivityImport.class);
		final android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.import_listview);
		// Rows: A, Ana, B, Boris, C, Cvita; Ana is checked, then Boris by select-all while the search shows
		// only him. Ana is updated and Boris added in one batch.
		list.performItemClick(null, 1, 1);
		((android.widget.EditText) screen.findViewById(R.id.phonebook_edittext_search)).setText("bor");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		screen.findViewById(R.id.import_imageview_select_all).performClick();
		screen.findViewById(R.id.import_imageview_import).performClick();
		waitForSetting("last_time_imported");
		assertEquals("[Ana: +385 1 000, Ana: +385 91 111, Boris: +385 92 222]", phoneNumbers().toString());
		Cursor contacts = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		assertEquals(2, contacts.getCount());
		contacts.close();
		assertEquals(app.getString(R.string.import_activity_contacts_imported), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Checks the cloud phonebook's contact screens: adding, starring, editing, deleting, a contact
 * without a name, and search. Results are checked against the server by reloading the account's
 * contacts through cloudContacts(), which refills the static ActivityPhonebook.list. Screens
 * opened with a "position" extra are given index 0, so each test reloads that list before it opens
 * a contact.
 */
package keeper.app;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class ContactTest extends KeeperTestCase {

	private ActivityContact openFirstContact() throws Exception {

		// Reloads the cloud contacts first, so that the contact screen opened with position 0
		// reflects changes made earlier in the test.
		cloudContacts();
		return Robolectric.buildActivity(ActivityContact.class, new Intent(app, ActivityContact.class).putExtra("position", 0)).setup().get();
	}

	/** The text field of the add screen's first e-mail row, checked to take e-mail text. */
	private static EditText firstEmail(ActivityAddContact screen) {

		// Each e-mail row is a LinearLayout whose first child is another LinearLayout; the text
		// field is that inner layout's second child.
		LinearLayout row = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.add_contact_linearlayout_emails)).getChildAt(0);
		EditText email = (EditText) ((LinearLayout) row.getChildAt(0)).getChildAt(1);
		// Only the class and variation bits are kept, so other input flags on the field do not
		// affect the check.
		int kind = email.getInputType() & (android.text.InputType.TYPE_MASK_CLASS | android.text.InputType.TYPE_MASK_VARIATION);
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, kind);
		return email;
	}

	@Test
	public void addedContactIsSavedInTheCloud() throws Exception {

		register();
		// addCloudContact returns the Intent that the add screen started, and building an activity
		// from it shows the saved contact.
		ActivityContact contact = Robolectric.buildActivity(ActivityContact.class, addCloudContact("Cvita Mar", "+385 98 333")).setup().get();
		LinearLayout phone = (LinearLayout) ((LinearLayout) contact.findViewById(R.id.contact_linearlayout_phones)).getChildAt(0);
		// The phone row's second child shows the label and the number, separated by a space and a
		// line break.
		assertEquals("Phone \n+385 98 333", ((TextView) phone.getChildAt(1)).getText().toString());
		List<JSONObject> cloud = cloudContacts();
		assertEquals(1, cloud.size());
		assertEquals("Cvita Mar", cloud.get(0).getString("name"));
		// On the server, the phones are kept in the "plist" array, one object per number.
		assertEquals("+385 98 333", cloud.get(0).getJSONArray("plist").getJSONObject(0).getString("phone"));
	}

	@Test
	public void starIsAddedAndRemovedInTheCloud() throws Exception {

		register();
		// The first star is given on the contact screen that the add screen opens, before any reload.
		ActivityContact contact = Robolectric.buildActivity(ActivityContact.class, addCloudContact("Cvita Mar", "+385 98 333")).setup().get();
		// Two rounds: the first click must give the star ("1") and the second must take it away
		// ("0"); each round first waits for the shared list, then checks the server.
		for (final String star : new String[] {"1", "0"}) {
			contact.findViewById(R.id.contact_imageview_star).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return ActivityPhonebook.list.get(0).getString("star").equals(star);
				}
			});
			assertEquals(star, cloudContacts().get(0).getString("star"));
			// Reopening from freshly loaded data lets the second round's click start from the
			// state that the server returned.
			contact = openFirstContact();
		}
	}

	@Test
	public void editedContactIsRenamedAndDeletedContactIsGoneFromTheCloud() throws Exception {

		register();
		addCloudContact("Dora", "+385 99 444");
		ActivityContact contact = openFirstContact();
		contact.findViewById(R.id.contact_imageview_edit).performClick();
		ActivityAddContact edit = openNext(contact, ActivityAddContact.class);
		((EditText) edit.findViewById(R.id.add_contact_edittext_name)).setText("Dora Novak");
		// An e-mail row is added first, and firstEmail then reads that row's field.
		edit.findViewById(R.id.add_contact_imageview_add_email).performClick();
		firstEmail(edit).setText("dora@mail.example");
		edit.findViewById(R.id.add_contact_button_save).performClick();
		// Saving ends with the edit screen finishing, and only then is the server read.
		waitUntilFinished(edit);
		assertEquals("Dora Novak", cloudContacts().get(0).getString("name"));

		contact = openFirstContact();
		contact.findViewById(R.id.contact_imageview_edit).performClick();
		ActivityAddContact delete = openNext(contact, ActivityAddContact.class);
		// The reopened edit screen shows the e-mail that was saved, so the e-mail reached the
		// server as well as the name.
		assertEquals("dora@mail.example", firstEmail(delete).getText().toString());
		delete.findViewById(R.id.add_contact_button_delete).performClick();
		DialogDeleteContact dialog = (DialogDeleteContact) ShadowDialog.getLatestDialog();
		dialog.button_yes.setPressed(true);
		dialog.button_yes.performClick();
		// After yes is confirmed, the screen finishes and the server has no contacts left.
		waitUntilFinished(delete);
		assertEquals(0, cloudContacts().size());
	}

	@Test
	public void contactWithoutANameIsListedInThePhonebookAndOnTheDeleteScreen() throws Exception {

		register();
		addPhoneContact("", "+385 93 333");
		exportFromHome(true);
		ActivityPhonebook phonebook = openCloudPhonebook();
		// One contact gives two rows: the lists put a heading row before the contacts, as the
		// search test's use of row 1 also shows.
		assertEquals(2, ((android.widget.ListView) phonebook.findViewById(R.id.phonebook_listview)).getAdapter().getCount());
		ActivityDelete delete = open(ActivityDelete.class);
		assertEquals(2, ((android.widget.ListView) delete.findViewById(R.id.delete_listview)).getAdapter().getCount());
	}

	@Test
	public void searchFindsContactsByNameOrByNumber() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		ActivityPhonebook phonebook = openCloudPhonebook();
		final android.widget.ListView list = (android.widget.ListView) phonebook.findViewById(R.id.phonebook_listview);
		// Each pair is a search text and the contact it must find: part of a name matched
		// regardless of case, and part of a phone number including its space.
		for (String[] search : new String[][] {{"bor", "Boris"}, {"91 1", "Ana"}}) {
			((EditText) phonebook.findViewById(R.id.phonebook_edittext_search)).setText(search[0]);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() == 2;
				}
			});
			// Row 0 is the heading, so the found contact is row 1; getView builds that row so its
			// name can be read.
			android.view.View row = list.getAdapter().getView(1, null, list);
			assertEquals(search[1], ((android.widget.TextView) row.findViewById(R.id.phonebook_list_item_name)).getText().toString());
		}
	}
}

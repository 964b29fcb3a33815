/*
 * Shows a form for creating or editing a contact with a name, phone rows and email rows, and sends
 * the result to a server as JSON. onCreate applies the saved UI language, builds the views and,
 * when the launching intent carries a "contact" JSON string, fills the form from its "plist" and
 * "elist" arrays. Every phone or email row is inflated from one layout, and SaveContact later
 * walks those rows by child position to rebuild the arrays. SaveContact and DeleteContact post
 * through the Https field and then change the static ActivityPhonebook.list.
 */
package keeper.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityAddContact extends FragmentActivity {

	/**
	 * Request code passed to requestPermissions in onCreate when contacts access is not yet
	 * granted.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	/**
	 * One type-picker dialog shared by every row; each label click points its textview field at
	 * that row's label before showing it.
	 */
	DialogType dialog = new DialogType();
	@SuppressWarnings("deprecation")
	ImageView avatar, button_save, button_cancel, button_delete,
			button_add_phone, button_add_email;
	TextView textview_title, avatar_first_letters_add_edit;
	EditText edittext_name;
	LinearLayout ll_phones, ll_emails;
	Button button_x;
	/**
	 * Contact being edited, parsed from the "contact" extra; it stays null when adding, and
	 * SaveContact and DeleteContact read its lists and fields.
	 */
	JSONObject contact;
	Https https;
	Boolean save_contact = true;
	/**
	 * Labels indexed by the ContactsContract phone type constants, so items[TYPE_MOBILE], which is
	 * items[2], reads "MOBILE"; any stored type must lie in 0 to 19 to index this array.
	 */
	String[] items = { "CUSTOM", "HOME", "MOBILE", "WORK", "FAX_WORK",
			"FAX_HOME", "PAGER", "OTHER", "CALLBACK", "CAR", "COMPANY_MAIN",
			"ISDN", "MAIN", "OTHER_FAX", "RADIO", "TELEX", "TTY_TDD",
			"WORK_MOBILE", "WORK_PAGER", "ASSISTANT" };
	/**
	 * Holds the app's private preferences; "language_selected_index" drives ChangeLanguage and
	 * "uid" is sent with each request.
	 */
	SharedPreferences prefs;

	// enter ChangeLanguage()
	public void ChangeLanguage() {
		// Reads the saved language index and applies the matching locale to both the JVM default
		// and this activity's resources.
		prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);

		Configuration config = new Configuration();
		DisplayMetrics display = getResources().getDisplayMetrics();
		// Index 0 and any unknown index give English; for example index 4 gives Spanish for Spain
		// and index 10 gives Japanese.
		switch (prefs.getInt("language_selected_index", 0)) {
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
		}

		// Updating the resource configuration is what makes later string lookups, including those
		// done by setContentView, use the chosen locale.
		getResources().updateConfiguration(config, display);

	}

	// end ChangeLanguage()

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds the screen in a fixed order: locale, layout, views and their listeners, then form
	 * filling from the optional "contact" extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// on API 23+ without contacts permission: request it and go to
		// language selection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ActivityAddContact.this.checkSelfPermission(Manifest.permission.READ_CONTACTS)
						!= PackageManager.PERMISSION_GRANTED) 
		{
			// Without the permission, the request is issued and the language screen is opened
			// while this activity finishes; finish does not return early, so the rest of onCreate
			// still runs on this instance.
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
			startActivity(new Intent(ActivityAddContact.this, ActivitySelectLanguage.class));
			finish();
		}
		super.onCreate(savedInstanceState);

		// Auto language selection, before the layout reads its strings
		ChangeLanguage();

		setContentView(R.layout.activity_add_contact);

		/*
		 * Status bar color START
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Only API 21 and above allow setting the status bar colour, hence the version guard.
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		/*
		 * Status bar color END
		 */

		https = new Https(ActivityAddContact.this);

		prefs = getSharedPreferences("keeper.app.preferences", MODE_PRIVATE);

		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");

		textview_title = (TextView) findViewById(R.id.add_contact_textview_title);
		textview_title.setTypeface(typeface);

		// Extras supply "f_l" for the avatar letters and "avatar_tip" for its colour.
		Bundle b = getIntent().getExtras();
		/* PREPARE AVATAR START */

		avatar = (ImageView) findViewById(R.id.add_contact_avatar);
		avatar_first_letters_add_edit = (TextView) findViewById(R.id.contact_avatar_text_add_edit);
		avatar_first_letters_add_edit.setText(b.getString("f_l"));

		// With no contact to edit, the avatar shows "A" in place of the passed letters.
		if (getIntent().getStringExtra("contact") == null) {
			avatar_first_letters_add_edit.setText("A");
		}

		avatar_first_letters_add_edit.setTypeface(typeface);

		// Values 1 to 4 pick a coloured background; any other value leaves the image set by the
		// layout.
		switch (b.getInt("avatar_tip")) {
			case 1:
				avatar.setImageResource(R.drawable.immage_orange);
				break;
	
			case 2:
				avatar.setImageResource(R.drawable.immage_blue);
				break;
	
			case 3:
				avatar.setImageResource(R.drawable.immage_green);
				break;
	
			case 4:
				avatar.setImageResource(R.drawable.immage_violet);
				break;
	
			default:
		}
		/* PREPARE AVATAR END */

		edittext_name = (EditText) findViewById(R.id.add_contact_edittext_name);
		edittext_name.setTypeface(typeface);

		// This watcher reads button_x, button_save and button_delete, which are assigned further
		// down; the first text change, in the fill step, comes only after all three exist.
		edittext_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty name hides the clear and save buttons; any text shows both and hides
				// delete.
				if (s != null) {
					if (s.toString().equals("")) {
						button_x.setVisibility(View.GONE);
						button_save.setVisibility(View.GONE);
					} else {
						button_x.setVisibility(View.VISIBLE);
						button_save.setVisibility(View.VISIBLE);
						button_delete.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		button_x = (Button) findViewById(R.id.addcontact_button_x);

		button_x.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the text also fires the name watcher, which hides save as well.
				edittext_name.setText("");
				button_x.setVisibility(View.GONE);
			}

		});

		// These two containers are the only source SaveContact uses to build the phone and email
		// arrays.
		ll_phones = (LinearLayout) findViewById(R.id.add_contact_linearlayout_phones);
		ll_emails = (LinearLayout) findViewById(R.id.add_contact_linearlayout_emails);


		button_add_phone = (ImageView) findViewById(R.id.add_contact_imageview_add_phone);
		button_add_phone.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				// Each row is inflated without a parent; child 0 is an inner layout holding the
				// type label then the value field, and child 1 is the delete image. SaveContact
				// reads rows by these same positions, so the layout order must not change.
				final LinearLayout ll = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.list_item_add_contact, null);
				LinearLayout ll_phone = (LinearLayout) ll.getChildAt(0);
				ll_phone.setOrientation(LinearLayout.VERTICAL);
				final TextView tv = (TextView) ll_phone.getChildAt(0);
				// A new phone row starts as MOBILE; the tag carries the type that SaveContact sends.
				tv.setText(items[ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE]);
				tv.setTag(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The shared dialog is aimed at this row's label just before it is shown.
						dialog.textview = tv;
						dialog.show(getSupportFragmentManager(), "Dialog");
					}
				});
				EditText edittext = (EditText) ll_phone.getChildAt(1);

				edittext.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// An empty value hides save and shows delete; any text shows save and
						// hides delete.
						if (s != null) {
							if (s.length() == 0) {
								button_save.setVisibility(View.GONE);
								button_delete.setVisibility(View.VISIBLE);
							} else {
								button_save.setVisibility(View.VISIBLE);
								button_delete.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				edittext.setInputType(InputType.TYPE_CLASS_PHONE);

				// image for delete
				View iv = ll.getChildAt(1);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Removing a row counts as a change, so save becomes available even if no
						// text was typed.
						ll_phones.removeView(ll);
						button_save.setVisibility(View.VISIBLE);
						button_delete.setVisibility(View.GONE);
					}
				});

				// New rows go to index 0, so the newest row sits on top and is the first one
				// SaveContact reads.
				ll_phones.addView(ll, 0);
			}
		});

		/* create EMAILS */
		button_add_email = (ImageView) findViewById(R.id.add_contact_imageview_add_email);
		button_add_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final LinearLayout ll = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.list_item_add_contact, null);
				LinearLayout ll_phone = (LinearLayout) ll.getChildAt(0);
				ll_phone.setOrientation(LinearLayout.VERTICAL);
				final TextView tv = (TextView) ll_phone.getChildAt(0);
				// A new email row starts as HOME.
				tv.setText(items[ContactsContract.CommonDataKinds.Email.TYPE_HOME]);
				// The tag holds Email.TYPE_HOME, which is 1, matching items[1], "HOME".
				tv.setTag(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.textview = tv;
						dialog.show(getSupportFragmentManager(), "Dialog");
					}
				});
				EditText edittext = (EditText) ll_phone.getChildAt(1);

				edittext.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (s != null) {
							if (s.length() == 0) {
								button_save.setVisibility(View.GONE);
								button_delete.setVisibility(View.VISIBLE);
							} else {
								button_save.setVisibility(View.VISIBLE);
								button_delete.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				// Email input flags; setSingleLine(false) lets long addresses wrap.
				edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				edittext.setSingleLine(false);

				// image for delete
				View iv = ll.getChildAt(1);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ll_emails.removeView(ll);
						button_save.setVisibility(View.VISIBLE);
						button_delete.setVisibility(View.GONE);
					}
				});

				ll_emails.addView(ll, 0);
			}
		});

		button_delete = (ImageView) findViewById(R.id.add_contact_button_delete);
		// A new contact has nothing to delete, so the delete button starts hidden.
		if (getIntent().getStringExtra("contact") == null) {
			button_delete.setVisibility(View.GONE);
		}
		button_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final DialogDeleteContact dialog = new DialogDeleteContact(
						ActivityAddContact.this);
				dialog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// One listener serves both dialog buttons; isPressed tells which one
						// fired, and only yes starts DeleteContact.
						if (dialog.button_yes.isPressed()) {
							dialog.dismiss();
							new DeleteContact().execute();
						}
						if (dialog.button_no.isPressed()) {
							dialog.dismiss();
						}

					}
				});
				dialog.show();
			}
		});

		button_save = (ImageView) findViewById(R.id.add_contact_button_save);
		// Save stays hidden until a text change or row removal shows it.
		button_save.setVisibility(View.GONE);
		button_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A name is required; an empty field shows a toast and nothing is sent.
				if (edittext_name.length() > 0) {
					new SaveContact().execute();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"You must enter name", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 217);
					toast.show();
				}
			}
		});

		button_cancel = (ImageView) findViewById(R.id.add_contact_button_cancel);
		// Editing shows a close icon on the cancel button, adding shows a back icon; both just
		// finish.
		if (getIntent().getStringExtra("contact") != null) {
			button_cancel
					.setBackgroundResource(R.drawable.drawable_selector_iks);
		} else {
			button_cancel
					.setBackgroundResource(R.drawable.drawable_selector_back);
		}
		button_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		/* fill fields from contact */
		if (getIntent().getStringExtra("contact") != null) {
			try {
				textview_title.setText(getIntent().getStringExtra("title"));
				// The "title" extra replaces the screen title only in edit mode.
				contact = new JSONObject(getIntent().getStringExtra("contact"));

				edittext_name.setText(contact.getString("name"));
				// Puts the caret after the loaded name.
				edittext_name.setSelection(edittext_name.length());

				// The setText above fired the name watcher and showed save and clear; these lines
				// restore the unchanged state with delete visible.
				button_save.setVisibility(View.GONE);
				button_x.setVisibility(View.GONE);
				button_delete.setVisibility(View.VISIBLE);

				// Both arrays are required; a missing key throws JSONException, which the catch
				// below logs, leaving the form filled only up to that point.
				JSONArray jsona_phones = contact.getJSONArray("plist");
				JSONArray jsona_emails = contact.getJSONArray("elist");

				for (int i = 0; i < jsona_phones.length(); i++) {
					final LinearLayout ll = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.list_item_add_contact, null);
					JSONObject json = jsona_phones.getJSONObject(i);
					String phone = json.getString("phone");
					// getInt also accepts numeric strings, which matters because SaveContact
					// stores types as strings such as "2".
					final int type = json.getInt("type");
					LinearLayout ll_phone = (LinearLayout) ll.getChildAt(0);
					ll_phone.setOrientation(LinearLayout.VERTICAL);
					final TextView tv = (TextView) ll_phone.getChildAt(0);
					tv.setText(items[type]);

					tv.setTag(type);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.textview = tv;
							dialog.show(getSupportFragmentManager(), "Dialog");
						}
					});
					EditText edittext = (EditText) ll_phone.getChildAt(1);
					// The value is set before the watcher is attached, so loading a row does not
					// toggle the save and delete buttons.
					edittext.setText(phone);
					edittext.setInputType(InputType.TYPE_CLASS_PHONE);
					edittext.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							if (s != null) {
								if (s.length() == 0) {
									button_save.setVisibility(View.GONE);
									button_delete.setVisibility(View.VISIBLE);
								} else {
									button_save.setVisibility(View.VISIBLE);
									button_delete.setVisibility(View.GONE);
								}
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});

					// image for delete
					View iv = ll.getChildAt(1);
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ll_phones.removeView(ll);
							button_save.setVisibility(View.VISIBLE);
							button_delete.setVisibility(View.GONE);
						}
					});
					// Loaded rows are appended, keeping the order of the stored list.
					ll_phones.addView(ll);
				}

				/* create EMAILS */
				for (int i = 0; i < jsona_emails.length(); i++) {
					final LinearLayout ll = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.list_item_add_contact, null);
					JSONObject json = jsona_emails.getJSONObject(i);
					String email = json.getString("email");
					final int type = json.getInt("type");
					final LinearLayout ll_phone = (LinearLayout) ll
							.getChildAt(0);
					ll_phone.setOrientation(LinearLayout.VERTICAL);
					final TextView tv = (TextView) ll_phone.getChildAt(0);
					tv.setText(items[type]);
					tv.setTag(type);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.textview = tv;
							dialog.show(getSupportFragmentManager(), "Dialog");
						}
					});
					EditText edittext = (EditText) ll_phone.getChildAt(1);
					// As with phones, the text is set before the watcher is added.
					edittext.setText(email);

					edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					edittext.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							if (s != null) {
								if (s.length() == 0) {
									button_save.setVisibility(View.GONE);
									button_delete.setVisibility(View.VISIBLE);
								} else {
									button_save.setVisibility(View.VISIBLE);
									button_delete.setVisibility(View.GONE);
								}
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});

					// image for delete
					View iv = ll.getChildAt(1);
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ll_emails.removeView(ll);
							button_save.setVisibility(View.VISIBLE);
							button_delete.setVisibility(View.GONE);
						}
					});

					ll_emails.addView(ll);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The "show_delete" extra forces the delete button visible whatever the earlier steps
		// chose.
		if (getIntent().getBooleanExtra("show_delete", false)) {
			button_delete.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Turns the form into a JSON request off the UI thread, posts it, and on success updates
	 * ActivityPhonebook.list from the same arrays.
	 */
	private class SaveContact extends AsyncTask<Void, Void, String> {

		/**
		 * The arrays are fields so onPostExecute can store exactly what was sent.
		 */
		private JSONObject new_contact = new JSONObject();
		DialogProgress pd;
		private JSONArray jsona_phones;
		private JSONArray jsona_emails;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is dismissed in onPostExecute for every result.
			pd = new DialogProgress(ActivityAddContact.this, "Please wait...");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {

				jsona_phones = new JSONArray();
				jsona_emails = new JSONArray();
				Random r = new Random();
				// "-1" survives only when editing a contact with no phones and no emails.
				String raw_contact_id = "-1";
				if (getIntent().getStringExtra("contact") == null) {
					// A new contact gets a random id from 100000 to 199999; for example nextInt
					// returning 42 gives "100042".
					raw_contact_id = String.valueOf(r.nextInt(100000)
							+ 100000);
				} else {
					JSONArray jsona_phones1 = contact.getJSONArray("plist");
					JSONArray jsona_emails1 = contact.getJSONArray("elist");
					if (jsona_phones1.length() > 0) {
						// An edit reuses the id of the first stored phone, or of the first email
						// when there are no phones.
						raw_contact_id = jsona_phones1.getJSONObject(0)
								.getString("id");
					} else if (jsona_emails1.length() > 0) {
						raw_contact_id = jsona_emails1.getJSONObject(0)
								.getString("id");
					}
				}

				// Walks the rows from top to bottom in the container's child order.
				for (int l = 0; l < ll_phones.getChildCount(); l++) {
					JSONObject phone = new JSONObject();
					LinearLayout ll = (LinearLayout) ll_phones.getChildAt(l);
					LinearLayout ll_p = (LinearLayout) ll.getChildAt(0);
					// The label's tag is turned into text, so the Integer 2 becomes "2".
					String type = String.valueOf(ll_p.getChildAt(0).getTag());
					String value = ((EditText) ll_p.getChildAt(1)).getText()
							.toString();
					// Rows with an empty value are left out of the request.
					if (!value.equals("")) {
						try {
							phone.put("phone", value);
							phone.put("type", type);
							phone.put("id", raw_contact_id);
							jsona_phones.put(phone);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				for (int l = 0; l < ll_emails.getChildCount(); l++) {
					JSONObject email = new JSONObject();
					LinearLayout ll = (LinearLayout) ll_emails.getChildAt(l);
					LinearLayout ll_e = (LinearLayout) ll.getChildAt(0);
					String type = String.valueOf(ll_e.getChildAt(0).getTag());
					String value = ((EditText) ll_e.getChildAt(1)).getText()
							.toString();
					if (!value.equals("")) {
						try {
							email.put("email", value);
							email.put("type", type);
							email.put("id", raw_contact_id);
							jsona_emails.put(email);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The "tag" field selects add or edit; new contacts get fixed type and account
				// values, while edits send back the originals.
				if (getIntent().getStringExtra("contact") == null) {
					new_contact.put("tag", "addcontact");
					new_contact.put("raw_contact_type", "keeper.contact");
					new_contact.put("raw_contact_account", "keeper.contact");
				} else {
					new_contact.put("tag", "editcontact");
					new_contact.put("raw_contact_type",
							contact.getString("raw_contact_type"));
					new_contact.put("raw_contact_account",
							contact.getString("raw_contact_account"));
				}
				// Sends "-1" as the user id when none is stored.
				new_contact.put("uid", prefs.getString("uid", "-1"));
				new_contact.put("name", edittext_name.getText().toString());
				new_contact.put("raw_contact_id", raw_contact_id);

				new_contact.put("phones", jsona_phones);
				new_contact.put("emails", jsona_emails);
				Log.d("ActivityAddContact", "new_contact: " + new_contact.toString());

				HttpPost httppost = new HttpPost("https://api.contacts.example/api/contacts.php");
				// The whole contact is posted as a UTF-8 JSON body.
				StringEntity se = new StringEntity(new_contact.toString(),
						HTTP.UTF_8);
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				httppost.setEntity(se);
				// The response text goes to onPostExecute; any exception in this method becomes
				// "error".
				return https.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The response is sorted by its start: "error", "Count=" for an added contact, "Done!"
			// for an edited one, and anything else counts as a server error.
			if (result.equals("error")) {
				Toast.makeText(ActivityAddContact.this, "Error",
						Toast.LENGTH_SHORT).show();
			} else if (result.trim().startsWith("Count=")) {
				try {
					/* create new JSON contact */
					final JSONObject new_json_contact = new JSONObject();
					new_json_contact.put("name", edittext_name.getText()
							.toString());
					new_json_contact.put("plist", jsona_phones);
					new_json_contact.put("elist", jsona_emails);
					new_json_contact.put("raw_contact_type", "keeper.contact");
					new_json_contact
					.put("raw_contact_account", "keeper.contact");
					new_json_contact.put("type", 1);
					new_json_contact.put("checked", false);
					new_json_contact.put("star", "0");
					ActivityPhonebook.list.add(new_json_contact);
					Toast.makeText(ActivityAddContact.this, "Contact saved",
							Toast.LENGTH_SHORT).show();
					Intent i = new Intent(ActivityAddContact.this,
							ActivityContact.class);
					// The new entry was appended, so its index is size minus one; for a list of 5
					// after the add, position 4 is opened.
					i.putExtra("position", ActivityPhonebook.list.size() - 1);
					startActivity(i);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (result.trim().startsWith("Done!")) {
				try {
					// The edited entry is looked up by the intent's "position" extra and changed
					// in place rather than replaced.
					JSONObject json_contact = ActivityPhonebook.list
							.get(getIntent().getIntExtra("position", -1));

					json_contact
							.put("name", edittext_name.getText().toString());
					json_contact.put("plist", jsona_phones);
					json_contact.put("elist", jsona_emails);

					Toast.makeText(ActivityAddContact.this, "Contact saved",
							Toast.LENGTH_SHORT).show();
					finish();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ActivityAddContact.this, "Server error",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes the edited contact on the server by its raw contact id, then removes it from
	 * ActivityPhonebook.list and returns to the phonebook.
	 */
	class DeleteContact extends AsyncTask<Void, Void, String> {

		DialogProgress pd;
		String raw_contact_id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				pd = new DialogProgress(ActivityAddContact.this,
						"Deleting contact...");
				pd.show();
				// The id is found as in SaveContact: first phone, then first email.
				JSONArray jsona_phones1 = contact.getJSONArray("plist");
				JSONArray jsona_emails1 = contact.getJSONArray("elist");
				if (jsona_phones1.length() > 0) {
					raw_contact_id = jsona_phones1.getJSONObject(0).getString(
							"id");
				} else if (jsona_emails1.length() > 0) {
					raw_contact_id = jsona_emails1.getJSONObject(0).getString(
							"id");
				} else {
					// Otherwise the id is read from an object under key "0"; if that is absent
					// too, the catch marks the id as "error".
					raw_contact_id = contact.getJSONObject("0").getString("id");
				}

			} catch (JSONException e) {
				raw_contact_id = "error";
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// The "error" marker skips the network call and reports an error directly.
			if (!raw_contact_id.equals("error")) {

				try {

					// request
					HttpPost httppost = new HttpPost("https://api.contacts.example/api/contacts.php");
					JSONObject json = new JSONObject();
					// The delete request carries only the tag, user id and raw contact id.
					json.put("tag", "deletecontact");
					json.put("uid", prefs.getString("uid", "-1"));
					json.put("raw_contact_id", raw_contact_id);
					StringEntity se = new StringEntity(json.toString(),
							HTTP.UTF_8);
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
							"application/json"));
					httppost.setEntity(se);

					return https.execute(httppost);
				} catch (Exception e) {
					Log.e("JSON", "Error converting result " + e.toString());
					e.printStackTrace();
					return "error";
				}
			} else
				return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			try {
				if (result.equals("error")) {
					Toast.makeText(ActivityAddContact.this, "Error",
							Toast.LENGTH_SHORT).show();
				} else if (result.trim().startsWith("Count=")) {
					// The list index comes from the contact's own "position" field, not from the
					// intent extra used when saving.
					int position = contact.getInt("position");
					ActivityPhonebook.list.remove(position);
					Intent intent = new Intent(ActivityAddContact.this, ActivityPhonebook.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings back an existing phonebook instance and
					// closes the screens above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Toast.makeText(ActivityAddContact.this, "Contact deleted",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(ActivityAddContact.this, "Server error",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A missing "position" field lands here, after the progress dialog is already
				// gone, and the screen stays open.
				e.printStackTrace();
			}
		}
	}
}

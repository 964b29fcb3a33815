package keeper.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to delete the contacts selected in ActivityDelete. The listener given to
 * setOnClickListener runs on "Yes"; "No" only closes the dialog.
 */
public class DialogDeleteContactPhonebook extends Dialog {

	private Button button_yes;

	public DialogDeleteContactPhonebook(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_delete_contact);

		TextView message = (TextView) findViewById(R.id.dialog_delete_contact_message);
		message.setText(R.string.dialog_delete_contact_phonebook_message);

		button_yes = (Button) findViewById(R.id.dialog_delete_contact_button_yes);
		Button button_no = (Button) findViewById(R.id.dialog_delete_contact_button_no);
		button_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	public void setOnClickListener(View.OnClickListener listener) {
		button_yes.setOnClickListener(listener);
	}
}

package keeper.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to delete the contact being edited. The listener given to setOnClickListener gets
 * the clicks of both buttons and tells them apart by button_yes / button_no.
 */
public class DialogDeleteContact extends Dialog {

	public Button button_yes, button_no;

	public DialogDeleteContact(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_delete_contact);

		TextView message = (TextView) findViewById(R.id.dialog_delete_contact_message);
		message.setText(R.string.dialog_delete_contact_message);

		button_yes = (Button) findViewById(R.id.dialog_delete_contact_button_yes);
		button_no = (Button) findViewById(R.id.dialog_delete_contact_button_no);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		button_yes.setOnClickListener(listener);
		button_no.setOnClickListener(listener);
	}
}

/*
 * Shows a text field for feedback. On send it builds a mailto intent with a fixed subject and the
 * typed text and hands it to an e-mail app, then closes. If no app can take it, a toast appears
 * and the screen stays open with the text intact.
 */
package keeper.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lets the user write feedback and hands it on to an e-mail app, addressed to the feedback address
 * with a fixed subject.
 */
@SuppressLint("NewApi")
public class ActivitySendFeedback extends Activity {

    TextView title;
    ImageView button_back;
    EditText edittext_feedback;
    Button button_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_feedback);

        // The status bar colour is only settable from Lollipop on; older devices keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        title = (TextView) findViewById(R.id.send_feedback_textview_title);
        title.setTypeface(ActivitySplash.roboto);

        button_back = (ImageView) findViewById(R.id.send_feedback_imageview_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edittext_feedback = (EditText) findViewById(R.id.send_feedback_edittext);
        // The input uses the light Roboto face, while the title and button use the regular one.
        edittext_feedback.setTypeface(ActivitySplash.roboto_light);

        button_send = (Button) findViewById(R.id.send_feedback_button_send);
        button_send.setTypeface(ActivitySplash.roboto);
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, not every
                // share target.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@keeper.example"));
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_screen_subject));
                // The text is sent as typed, even when it is empty.
                i.putExtra(Intent.EXTRA_TEXT, edittext_feedback.getText().toString());
                try {
                    startActivity(i);
                    // finish comes after startActivity, so when startActivity throws, the screen
                    // and the typed text stay.
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.feedback_screen_no_email_app,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

package net.renvivex.android.anaara;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.Subject;

/**
 * Contact form: a subject picked from the spinner, for which this activity is the listener, plus a
 * message body. Both are sent with the token and user id from the intent extras.
 */
public class ContactUsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Any subject name containing this marker counts as the placeholder and is never accepted as a
     * reason.
     */
    private static final String DOUBLE_DASH = "--";
    private ActionBar mActionBar;
    private Resources mResources;
    /**
     * mReason is null until a real subject is selected, and it becomes null again when the
     * placeholder is selected.
     */
    private String mToken, mUserId, mReason;
    private Toast contactusToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mResources = getResources();

        // Check whether data was passed in the intent extras
        if (getIntent().getExtras()!=null) {

            // Get token and user id from bundle
            mToken = getIntent().getExtras().getString("token");
            mUserId = getIntent().getExtras().getString("user_id");

            // Create fragment and give it an argument defining token
            Bundle args = new Bundle();
            // Only the token goes to the fragment. The user id is kept here for
            // onPostContactMessage.
            args.putString("token", mToken);

            ContactUsFragment contactUsFragment = new ContactUsFragment();
            contactUsFragment.setArguments(args);

            // Add the fragment to the contact us container
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.contactus_container, contactUsFragment).commit();
        }
        // Created once and shown again on every submission without a subject.
        contactusToast = Toast.makeText(this, mResources.getString(R.string.alert_missing_contactus), Toast.LENGTH_LONG);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle action of post button click to post message contact message
     */
    public void onPostContactMessage(View view) {

        EditText contactContent = (EditText) findViewById(R.id.contact_text);
        // The subject is checked first. With no subject, the message field is flagged and the
        // toast shown even if a message was typed. With a subject but no message, only the field
        // is flagged.
        String message = contactContent.getText().toString();

        // Check if the message subject is not empty or Null
        if((mReason != null) && (!mReason.isEmpty())) {
            // The message body can't be Null or Empty
            if ((message != null) && (!message.isEmpty())) {
                // Handle action
                new AnaaraHandler(this).postContactMessage(mToken, mUserId, mReason, message);
                // The error is cleared only after a send. The message text stays in the field.
                contactContent.setError(null);

            } else {

                // Set error in input field
                contactContent.setError(mResources.getString(R.string.field_empty));

            }

        } else {

            // Set error in input field
            contactContent.setError(mResources.getString(R.string.field_empty));
            contactusToast.show();

        }

    }

    /**
     * Called when contact spinner item is selected to add value to the {@code mReason} variable
     * to be used for sending contact message to the backend
     *
     * @param parent  AdapterView spinner that has been clicked
     * @param view    the view clicked
     * @param pos     the position of the clicked item in the spinner
     * @param id      the row id of the clicked item
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Take the selected subject as the reason, unless it is the placeholder entry
        Subject subject = (Subject) parent.getItemAtPosition(pos);
        // The adapter must hold Subject items with non-null names, since the name is dereferenced
        // just below.
        mReason = subject.getName();

        // For example, a name like "-- choose --" resets the reason to null. Because this is
        // contains, a real name with "--" anywhere in it is rejected too.
        if (mReason.contains(DOUBLE_DASH)) {
            mReason = null;
        }

    }

    /**
     * Called when the selection disappears from the spinner. Do nothing for now
     *
     * @param parent  AdapterView spinner that has been clicked
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}

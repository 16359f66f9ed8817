/*
 * Runs the screen for composing a post. It reads the launching intent's extras, previews any image
 * or video passed in, and lets the user pick a section and more gallery media through pickers that
 * return their result to onActivityResult. Picked media URIs collect in mFileUris, and a section
 * id must be set before onPostMedia hands the URIs, flags and last known location to
 * AnaaraHandler.postMedia. A GoogleApiClient for location is built in onCreate, connected in
 * onStart and disconnected in onDestroy. Once it connects, onConnected either reads the last
 * location or asks for the fine-location permission, and a grant leads back to getLocation. The
 * coordinates that getLocation stores are what onResume and onPostMedia send through
 * updateLocation.
 */
package net.renvivex.android.anaara;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.util.DeviceUtils;
import net.renvivex.android.anaara.util.MediaUtils;
import net.renvivex.android.anaara.validator.TextValidator;

public class PostActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Joins latitude and longitude into one string, so 12.5 and 77.6 become "12.5,77.6", both for
     * updateLocation and for the "last_location" preference.
     */
    private static final String COMMA = ",";
    /**
     * Matched in onRequestPermissionsResult, while the SELECT_ codes below are matched in
     * onActivityResult to tell which picker returned.
     */
    private static final int ACCESS_FINE_LOCATION_REQ_CODE = 66;
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_VIDEO = 2;
    private static final int SELECT_SECTION = 3;
    /**
     * Last URI received, from the intent or a picker. What gets posted is the list in mFileUris.
     */
    private Uri mFileUri;
    private boolean mIsAssignment;
    private boolean mIsText;
    private boolean mIsSection;
    private Button mSelectSectionButton;
    private String mSectionId;
    private String mSectionName;
    private String mFileType;
    /**
     * Attached media URIs in arrival order. The class only appends to it, so every pick adds to
     * what was chosen before.
     */
    private List<Uri> mFileUris = new ArrayList<>();
    private ImageView mPreview;
    private ProgressBar mProgress;
    /**
     * Set in getLocation together with mLatitude and mLongitude. Callers check all three for null
     * before sending a location.
     */
    private Location mLastLocation;
    private String mToken;
    private boolean mShowButtons;
    private AnaaraHandler mAnaaraHandler;
    private ActionBar mActionBar;
    private Resources mResources;
    private Double mLatitude;
    private Double mLongitude;
    private GoogleApiClient mGoogleApiClient;
    private SharedPreferences mSharedPref;
    private Toast sectionToast;
    private Toast cancelLocationToast;
    private boolean mIsVerified;
    /**
     * Becomes true once a picker is launched, is passed to postMedia, and is reset after posting.
     */
    private boolean mIsGalleryFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mResources = getResources();
        mAnaaraHandler = new AnaaraHandler(this);
        mSharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Without extras every field keeps its default (null strings, false flags), so no attach
        // buttons, no preview and no section are shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mToken = getIntent().getExtras().getString("token");
            mFileUri = (Uri) getIntent().getExtras().get("file_uri");
            mFileType = getIntent().getExtras().getString("media_type");
            mShowButtons = getIntent().getExtras().getBoolean("show_buttons");
            mSectionId = getIntent().getExtras().getString("section_id");
            mSectionName = getIntent().getExtras().getString("section_name");
            mIsAssignment = getIntent().getExtras().getBoolean("is_assignment");
            mIsSection = getIntent().getExtras().getBoolean("is_section");
            mIsText = getIntent().getExtras().getBoolean("is_text");
            mIsVerified = getIntent().getExtras().getBoolean("user_is_verified");
        }

        mProgress = (ProgressBar)findViewById(R.id.progress_bar);
        mSelectSectionButton = (Button)findViewById(R.id.display_sections);
        Button attachImage = (Button)findViewById(R.id.attach_image);
        Button attachVideo = (Button)findViewById(R.id.attach_video);

        // The attach buttons turn visible only when the show_buttons extra is true; otherwise they
        // keep the visibility from the layout.
        if (mShowButtons == true) {
            attachImage.setVisibility(View.VISIBLE);
            attachVideo.setVisibility(View.VISIBLE);
        }

        // When posting into a given section or assignment, the button shows that section's name in
        // purple, just as after a pick in onActivityResult.
        if ((mIsSection == true || mIsAssignment == true) && mSectionName != null) {
            mSelectSectionButton.setText(mSectionName);
            mSelectSectionButton.setTextColor(mResources.getColor(R.color.purple));
        }

        final EditText postTitle = (EditText)findViewById(R.id.post_title);
        final EditText postDescription = (EditText)findViewById(R.id.post_description);

        // Marks a title that is empty or whitespace only, so "  " gets the field_empty error. The
        // check only shows the error and does not stop posting.
        postTitle.addTextChangedListener(new TextValidator(postTitle) {
            @Override
            public void validate(TextView textView, String text) {
                if (text == null || text.trim().equals("")) {
                    postTitle.setError(mResources.getString(R.string.field_empty));
                }
                else {
                    postTitle.setError(null);
                }
            }
        });

        postDescription.addTextChangedListener(new TextValidator(postDescription) {
            @Override
            public void validate(TextView textView, String text) {
                if (text == null || text.trim().equals("")) {
                    postDescription.setError(mResources.getString(R.string.field_empty));
                }
                else {
                    postDescription.setError(null);
                }
            }
        });

        mPreview = (ImageView)findViewById(R.id.image_preview);

        // A file_uri extra needs a media_type extra too, since equals is called on it. A type
        // other than "image" or "video" still adds the URI but shows no preview.
        if (mFileUri != null) {
            if (mFileType.equals("image")) {
                Bitmap thumbImage = MediaUtils.createImageThumb(this, mFileUri, 256, 256);
                if (thumbImage != null) {
                    mPreview.setImageBitmap(thumbImage);
                }
            }
            else if (mFileType.equals("video")) {
                Bitmap thumbImage = MediaUtils.createVideoThumb(this, mFileUri, MediaStore.Video.Thumbnails.MINI_KIND);
                mPreview.setImageBitmap(thumbImage);
            }
            mFileUris.add(mFileUri);
        }

        // Only built here. It connects in onStart, and both its callbacks come back to this
        // activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Both toasts are made once and reused each time they are shown.
        sectionToast = Toast.makeText(this, mResources.getString(R.string.alert_missing_section), Toast.LENGTH_LONG);
        cancelLocationToast = Toast.makeText(this, mResources.getString(R.string.alert_no_location), Toast.LENGTH_LONG);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connects only with a network and when not already connected or connecting. onStart runs
        // on every return to the screen, so a start made while offline is tried again later.
        if (DeviceUtils.isConnectionAvailable(this) && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The location dialog comes back on every resume while a provider is off, including right
        // after returning from the location settings.
        showLocationDialog();

        // Once a location has been read, each resume sends it again along with the place name
        // found by getLocName.
        if (mLastLocation != null && mLatitude != null && mLongitude != null) {
            mAnaaraHandler.updateLocation(mToken, mLatitude+COMMA+mLongitude, mAnaaraHandler.getLocName(this, mLatitude, mLongitude));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // The up arrow goes through the same unsaved-text check as the back key.
                displayCancelAlert();
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked section replaces the shown one. A cancelled pick leaves the earlier section in
        // place.
        if (requestCode == SELECT_SECTION && resultCode == RESULT_OK) {
            mSectionId = data.getStringExtra("section_id");
            mSectionName = data.getStringExtra("section_name");
            mSelectSectionButton.setText(mSectionName);
            mSelectSectionButton.setTextColor(mResources.getColor(R.color.purple));
        }
        // A single pick arrives in getData. A multiple selection (API 18 and up) comes as ClipData
        // with getData null, and each of its URIs is appended. With three images picked, three
        // URIs are added and the preview ends on the last one that gave a thumbnail.
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                mFileUri = data.getData();

                if (data.getData() != null) {
                    mFileUris.add(mFileUri);
                    Bitmap thumbImage = MediaUtils.createImageThumb(this, mFileUri, 256, 256);
                    if (thumbImage != null) {
                        mPreview.setImageBitmap(thumbImage);
                    }
                }
                else if (mFileUri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        mFileUris.add(clipData.getItemAt(i).getUri());
                        Bitmap thumbImage = MediaUtils.createImageThumb(this, clipData.getItemAt(i).getUri(), 256, 256);
                        if (thumbImage != null) {
                            mPreview.setImageBitmap(thumbImage);
                        }
                    }
                }
            }
        }
        else if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK) {
            mFileUri = data.getData();
            mFileUris.add(mFileUri);
            // Only a non-null URI gets a MINI_KIND video thumbnail.
            if (mFileUri != null) {
                Bitmap thumbImage = MediaUtils.createVideoThumb(this, mFileUri, MediaStore.Video.Thumbnails.MINI_KIND);
                mPreview.setImageBitmap(thumbImage);
            }
        }
    }

    @Override
    public void onBackPressed() {
        displayCancelAlert();
    }

    /**
     * Reads both fields afresh. Any text, even spaces, opens a CancelPostDialogFragment that can't
     * be dismissed by tapping outside. With both fields empty the screen closes at once and the
     * attachments are dropped.
     */
    private void displayCancelAlert() {
        EditText titleEditText = (EditText)findViewById(R.id.post_title);
        String title = titleEditText.getText().toString();

        EditText descriptionEditText = (EditText)findViewById(R.id.post_description);
        String description = descriptionEditText.getText().toString();

        if ((title != null && !title.isEmpty()) || (description != null && !description.isEmpty())) {
            CancelPostDialogFragment cancelPostDialogFragment = new CancelPostDialogFragment();
            cancelPostDialogFragment.setCancelable(false);
            cancelPostDialogFragment.show(getFragmentManager(), "cancel_post");
        }
        else {
            finish();
        }
    }

    /**
     * An assignment's section is fixed, so the tap does nothing. Otherwise SectionsActivity gets
     * the token and the user's sections URL and returns its pick under SELECT_SECTION.
     */
    public void onDisplaySections(View view) {
        if (!mIsAssignment) {
            String sectionsURL = "https://news.example/api/feed-sections/user";

            Intent sectionsIntent = new Intent(this, SectionsActivity.class);
            sectionsIntent.putExtra("token", mToken);
            sectionsIntent.putExtra("sections_URL", sectionsURL);
            sectionsIntent.putExtra("is_post", true);
            startActivityForResult(sectionsIntent, SELECT_SECTION);
        }
    }

    /**
     * On API 18 and up, multiple selection is allowed, which is why onActivityResult reads
     * ClipData. mIsGalleryFile is set right after launching, even if the user then cancels the
     * picker.
     */
    public void onAttachImage(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, mResources.getString(R.string.select_pic)), SELECT_PICTURE);
        mIsGalleryFile = true;
    }

    public void onAttachVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, mResources.getString(R.string.select_pic)), SELECT_VIDEO);
        mIsGalleryFile = true;
    }

    /**
     * Without a section id only the missing-section toast appears. Otherwise any known location is
     * sent first, then a fresh AnaaraHandler posts every URI. mFileUris is kept afterwards, so a
     * second tap posts the same list again.
     */
    public void onPostMedia(View view) {
        if (mSectionId != null) {
            if (mLastLocation != null && mLatitude != null && mLongitude != null) {
                mAnaaraHandler.updateLocation(mToken, mLatitude+COMMA+mLongitude, mAnaaraHandler.getLocName(this, mLatitude, mLongitude));
            }
            AnaaraHandler postHandler = new AnaaraHandler(this);
            postHandler.postMedia(mToken, mSectionId, mFileUris, mIsGalleryFile, mLastLocation, mProgress, mIsText, mIsVerified, mGoogleApiClient);
            mIsGalleryFile = false;
        }
        else {
            sectionToast.show();
        }
    }

    /**
     * The dialog shows when either the GPS or the network provider is off, not only when both are.
     * OK opens the system location settings, and Cancel only shows the no-location toast. Since
     * the dialog can't be dismissed otherwise, the user must choose one.
     */
    private void showLocationDialog() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.loc_enable_title);
            builder.setMessage(R.string.loc_enable_message);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelLocationToast.show();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }


    /**
     * Location service callbacks
     */
    @Override
    public void onConnected(Bundle bundle) {
        // With the permission already granted the location is read now. Otherwise the request's
        // answer arrives in onRequestPermissionsResult under ACCESS_FINE_LOCATION_REQ_CODE.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    ACCESS_FINE_LOCATION_REQ_CODE
            );
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * getLastLocation returns null when no fix is cached. The coordinates and the preference then
     * keep their earlier values. commit writes the "lat,lng" string synchronously.
     */
    private void getLocation() {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (mLastLocation != null) {
            mLatitude = mLastLocation.getLatitude();
            mLongitude = mLastLocation.getLongitude();

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("last_location", mLatitude + COMMA + mLongitude);
            editor.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_REQ_CODE:
                // An empty grantResults array means the request was interrupted. Only an explicit
                // grant reads the location. After a denial mLastLocation stays null, and posts go
                // out without it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
                break;
        }
    }
}

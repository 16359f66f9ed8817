/*
 * Hosts the home feed. It reads the session and feed parameters from the launching intent's
 * extras, or from the private shared preferences when there are none, then puts a MainFragment
 * built from them into the feed container. A navigation drawer starts the other screens with one
 * shared argument bundle, or relaunches this activity with nearby coordinates. The Google API
 * client is connected in onStart; once it connects and location permission is granted, the last
 * known fix is stored in preferences and handed to the handler on each resume. Floating buttons
 * start image, video or text posting. The results come back through onActivityResult, which passes
 * captured media to PostActivity and refreshes the feed after a successful post; mFileUri carries
 * the media Uri across capture, saved state and result.
 */
package net.renvivex.android.anaara;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.service.RegistrationIntentService;
import net.renvivex.android.anaara.util.ColorUtils;
import net.renvivex.android.anaara.util.DeviceUtils;

/**
 * Main Activity of the app, displays the home feed with sections
 */

public class MainActivity extends AppCompatActivity
        implements MainFragment.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MainActivity";

    /**
     * The feed fragment is added under this tag in onCreate, and onActivityResult finds it by the
     * same tag to refresh it after a post.
     */
    private static final String TAG_FRAGMENT_MAIN = "fragment_main";

    /**
     * Built once in onCreate and shown from onResume whenever no connection is available, so
     * repeated resumes reuse the same toast.
     */
    private Toast connectionToast;

    /**
     * Constructed with this activity in onCreate and used for the update dialog, language and
     * location updates, place-name lookup and logout.
     */
    private AnaaraHandler mAnaaraHandler;

    private Resources mResources;

    /**
     * Built in onCreate but only connected in onStart, and only while a connection is available;
     * disconnected in onDestroy. Its onConnected callback starts the location read.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set by getLocation; onResume sends a location only when this and both coordinates are
     * non-null.
     */
    private Location mLastLocation;
    /**
     * Boxed so that null means no fix has been read yet; the nearby drawer item refuses to open
     * while either coordinate is null.
     */
    private Double mLatitude;
    private Double mLongitude;

    /**
     * Navigation drawer view.
     */
    private NavigationView mNavigationView;

    private DrawerLayout mDrawerLayout;

    /**
     * Action bar title, set in onCreate to the section name or the home label, changed by drawer
     * clicks and applied by restoreActionBar.
     */
    private CharSequence mTitle;

    /**
     * Private preferences file named by a string resource. It holds the session fields read on
     * launches without extras, the terms-agreement flag, the token passed to every screen and the
     * last location string.
     */
    private SharedPreferences mSharedPref;

    //bundle data
    private String mToken;
    private String mUserId;
    private String mUserEmail;
    private String mUserName;
    private String mUserPic;
    private boolean mIsVerified;
    private String mCreatedAt;
    /**
     * Together with mParamTypeVal this selects what the feed shows; when absent, onCreate passes
     * "home" with the user id as the value.
     */
    private String mParamType;
    private String mParamTypeVal;
    /**
     * These three flags mark this instance as a section, assignment or nearby view; any of them
     * makes the home button finish the activity instead of opening the drawer.
     */
    private boolean mIsAssignment;
    private boolean mIsSection;
    private boolean mIsNearBy;
    private String mSectionId;
    private String mSectionName;
    private String mSectionColor;
    /**
     * Read from extras, or forced to true on a launch without extras.
     */
    private boolean mIsHome;
    /**
     * Comes only from extras, so a launch without extras never shows the terms dialog or registers
     * for push messages.
     */
    private boolean mIsNewUser;
    private boolean mAgree;

    /**
     * Uri of the media being posted: a media store row inserted before image capture, a gallery
     * pick, or the Uri a video capture returns. It is saved in onSaveInstanceState so a result
     * that arrives after recreation still finds it.
     */
    private Uri mFileUri;

    private static final String COMMA = ",";

    /**
     * Permission request codes 66, 77 and 88 each map to one action in onRequestPermissionsResult:
     * location read, video capture and image capture.
     */
    private static final int ACCESS_FINE_LOCATION_REQ_CODE = 66;

    /**
     * Activity request codes that onActivityResult uses to tell camera, gallery and post results
     * apart; they must stay distinct from each other.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

    private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 88;
    private static final int CAMERA_REQ_CODE = 77;

    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_VIDEO = 2;
    private static final int POST_MEDIA = 3;

    private static final String KEY_PREF_ENABLE_NOTIFICATIONS = "notifications_enable";
    /**
     * True after a gallery pick, false after any camera capture.
     */
    private boolean isGalleryFile = false;

    private String apik;

    /**
     * Order matters here. Preferences are opened before the extras check because the no-extras
     * branch and the terms check read them, and the drawer header is inflated before its views are
     * filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mResources = getResources();

        mAnaaraHandler = new AnaaraHandler(this);

        connectionToast = Toast.makeText(this, mResources.getString(R.string.error_no_connection), Toast.LENGTH_LONG);

        apik = mResources.getString(R.string.apik);

        mSharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The camera may outlast this instance; the row it writes into comes back with the state.
        if (savedInstanceState != null) {
            mFileUri = savedInstanceState.getParcelable("file_uri");
        }

        // Launches that carry extras, such as the nearby relaunch from the drawer, take every
        // field from them; keys that are missing read as null or false.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mToken = extras.getString("token");
            mUserId = extras.getString("user_id");
            mUserEmail = extras.getString("user_email");
            mUserName = extras.getString("user_name");
            mUserPic = extras.getString("user_pic");
            mParamType = extras.getString("param_type");
            mParamTypeVal = extras.getString("param_type_val");
            mIsAssignment = extras.getBoolean("is_assignment");
            mIsSection = extras.getBoolean("is_section");
            mIsNearBy = extras.getBoolean("is_nearby");
            mSectionId = extras.getString("section_id");
            mSectionName = extras.getString("section_name");
            mSectionColor = extras.getString("section_color");
            mIsVerified = extras.getBoolean("user_is_verified");
            mCreatedAt = extras.getString("user_profile_age");
            mIsHome = extras.getBoolean("is_home");
            mIsNewUser = extras.getBoolean("is_new_user");
        } else { //not from an intent extras, 1st launch or from memory
            // A launch without extras is treated as the home feed, and the user fields come from
            // the stored session instead.
            mIsHome = true;
            mToken = mSharedPref.getString("token", null);
            mUserId = mSharedPref.getString("user_id", null);
            mUserEmail = mSharedPref.getString("user_email", null);
            mUserName = mSharedPref.getString("user_name", null);
            mUserPic = mSharedPref.getString("user_pic", null);
            mIsVerified = mSharedPref.getBoolean("user_is_verified", false);
            mCreatedAt = mSharedPref.getString("user_profile_age", null);
        }

        // A new user who has not yet stored the agreement flag gets a non-cancelable conditions
        // dialog with the token, so back or an outside touch cannot dismiss it.
        if(mIsNewUser) {
            mAgree = mSharedPref.getBoolean(mResources.getString(R.string.agree),false);
            if (!mAgree) {
                Bundle bundle = new Bundle();
                bundle.putString("token", mToken);
                ConditionsDialogFragment conditionsDialogFragment = new ConditionsDialogFragment();
                conditionsDialogFragment.setArguments(bundle);
                conditionsDialogFragment.setCancelable(false);
                conditionsDialogFragment.show(getFragmentManager(), "conditions");
            }
        }

        mTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mNavigationView = (NavigationView)findViewById(R.id.navigation_drawer);
        // Inflated here so the header's image and text views can be filled further down.
        View drawerHeaderLayout =  mNavigationView.inflateHeaderView(R.layout.drawer_header);

        // Only built here; nothing connects until onStart, and the callbacks arrive on this
        // activity.
        mGoogleApiClient =
                new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

        //setup layout bundle
        final Bundle sharedArgs = new Bundle();

        // The token is replaced by the stored one, so fragments and drawer screens always get what
        // preferences hold, even when extras carried a token; it is null if nothing is stored.
        mToken =  mSharedPref.getString("token",null);

        sharedArgs.putString("token", mToken);
        sharedArgs.putString("user_id", mUserId);
        sharedArgs.putString("user_email",mUserEmail);

        //setup passed parameters
        final FragmentManager fragmentManager = getSupportFragmentManager();

        //setup default layout screen and start.
        final MainFragment mainFragment = new MainFragment();

        // A launch with section_name "Sports" shows that title; a null or empty name shows the
        // home label.
        mTitle = (mSectionName!=null && !mSectionName.isEmpty())?mSectionName:mResources.getString(R.string.home);

        Bundle args = new Bundle();

        args.putAll(sharedArgs);
        // A launch without extras gets param_type "home" and param_type_val set to the user id.
        args.putString("param_type", (mParamType!=null)?mParamType:"home");
        args.putString("param_type_val", (mParamTypeVal!=null)?mParamTypeVal:mUserId);
        args.putString("section_name", mTitle.toString());
        args.putString("section_color", mSectionColor);
        args.putBoolean("is_section", mIsSection);
        args.putBoolean("is_assignment", mIsAssignment);
        args.putBoolean("is_nearby", mIsNearBy);
        args.putBoolean("is_home", mIsHome);
        args.putBoolean("is_new_user", mIsNewUser);

        mainFragment.setArguments(args);

        // Added with a tag so that onActivityResult can look the fragment up again.
        fragmentManager.beginTransaction().replace(R.id.feed_container, mainFragment, TAG_FRAGMENT_MAIN).commit();

        //handle navigation drawer item clicks
        if(mNavigationView != null) {
            Picasso picasso = Picasso.with(this);

            // With no picture URL the header shows the default account icon; otherwise Picasso
            // loads the image into the view asynchronously.
            ImageView profileImage = (ImageView) drawerHeaderLayout.findViewById(R.id.profile_image);
            if (profileImage != null) {
                if (mUserPic == null || mUserPic.isEmpty())
                    profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_48dp));
                else
                    picasso.load(mUserPic).into(profileImage);
            }

            TextView profileName = (TextView) drawerHeaderLayout.findViewById(R.id.profile_name);
            if (profileName != null) {
                profileName.setText(mUserName);
                // The age line appears only for a non-empty value and shows the "member since"
                // label followed by the first four characters of the stored value.
                if(mCreatedAt!=null && mCreatedAt.length()>0) {
                    TextView profileAge = (TextView) drawerHeaderLayout.findViewById(R.id.profile_age);
                    profileAge.setText(mResources.getString(R.string.member_since)+" "+mCreatedAt.substring(0, 4));
                }
            }

            // Each click closes the drawer first and then acts on the item; every branch returns
            // true, so the click always counts as handled.
            mNavigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {
                            mDrawerLayout.closeDrawers();

                            switch (menuItem.getItemId()) {
                                // Reuses the single MainFragment instance and replaces it only
                                // when it is not visible, so a feed already on screen is not
                                // rebuilt.
                                case R.id.navigation_item_1: {
                                    menuItem.setChecked(true);
                                    if(!mainFragment.isVisible()) {
                                        mTitle = mResources.getString(R.string.home);
                                        fragmentManager.beginTransaction().replace(R.id.feed_container, mainFragment).commit();
                                    }
                                    break;
                                }
                                case R.id.navigation_item_2: {
                                    mTitle = mResources.getString(R.string.sections);
                                    // sharedArgs is one bundle shared by every drawer click in this
                                    // activity, so keys put by one item (sections_URL, is_section,
                                    // is_assignment, param_type) stay in it for every later item;
                                    // each item resets the flags that another one sets.
                                    sharedArgs.putString("sections_URL", "https://feed.example/api/feed-sections");
                                    sharedArgs.putBoolean("is_section", true);
                                    sharedArgs.putBoolean("is_assignment", false);
                                    sharedArgs.putString("section_name", mTitle.toString());
                                    // SectionsActivity gets the whole shared bundle, including the
                                    // list URL just put in it.
                                    Intent sectionsIntent = new Intent(MainActivity.this, SectionsActivity.class);
                                    sectionsIntent.putExtras(sharedArgs);
                                    startActivity(sectionsIntent);
                                    break;
                                }
                                case R.id.navigation_item_3: {
                                    mTitle = mResources.getString(R.string.assignments);
                                    sharedArgs.putString("sections_URL", "https://feed.example/api/user-assignments");
                                    sharedArgs.putBoolean("is_assignment", true);
                                    sharedArgs.putBoolean("is_section", false);
                                    sharedArgs.putString("section_name", mTitle.toString());
                                    Intent assignmentsIntent = new Intent(MainActivity.this, SectionsActivity.class);
                                    assignmentsIntent.putExtras(sharedArgs);
                                    startActivity(assignmentsIntent);
                                    break;
                                }
                                case R.id.navigation_item_4: {//near by
                                    // Without a fix there is no place to look near.
                                    if (mLatitude == null || mLongitude == null) {
                                        Toast.makeText(MainActivity.this, R.string.alert_no_location, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    // Relaunches this activity with param_type "nearby" and value
                                    // "lat,lon"; for example 24.7 and 46.6 give "24.7,46.6". The
                                    // new instance sees is_nearby, so its home button finishes
                                    // back here.
                                    mTitle = mResources.getString(R.string.near_by);
                                    sharedArgs.putString("param_type", "nearby");
                                    sharedArgs.putString("param_type_val", String.valueOf(mLatitude)+COMMA+String.valueOf(mLongitude));
                                    sharedArgs.putString("section_name", mTitle.toString());
                                    sharedArgs.putBoolean("is_nearby", true);
                                    sharedArgs.putBoolean("is_section", false);
                                    sharedArgs.putBoolean("is_assignment", false);
                                    Intent nearbyIntent = new Intent(MainActivity.this, MainActivity.class);
                                    nearbyIntent.putExtras(sharedArgs);
                                    startActivity(nearbyIntent);
                                    break;
                                }
                                case R.id.navigation_item_5: {
                                    // When the user id is null, whatever param_type_val an earlier
                                    // click left in the shared bundle stays in place.
                                    if(mUserId !=null)
                                        sharedArgs.putString("param_type_val", mUserId);
                                    Intent notificationIntent = new Intent(MainActivity.this, NotificationsActivity.class);
                                    notificationIntent.putExtras(sharedArgs);
                                    startActivity(notificationIntent);
                                    break;
                                }
                                case R.id.navigation_item_6: {
                                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                    settingsIntent.putExtras(sharedArgs);
                                    startActivity(settingsIntent);
                                    break;
                                }
                                case R.id.navigation_item_7: {
                                    Intent termsIntent = new Intent(MainActivity.this, TermsActivity.class);
                                    termsIntent.putExtras(sharedArgs);
                                    startActivity(termsIntent);
                                    break;
                                }
                                case R.id.navigation_item_8: {
                                    Intent contactIntent = new Intent(MainActivity.this, ContactUsActivity.class);
                                    contactIntent.putExtras(sharedArgs);
                                    startActivity(contactIntent);
                                    break;
                                }
                                case R.id.navigation_item_9: {
                                    // Ends this activity and opens the login screen.
                                    logout();
                                    break;
                                }
                                default: {
                                    // Unknown items fall back to showing the feed fragment again.
                                    menuItem.setChecked(true);
                                    //setup default layout screen and start.
                                    fragmentManager.beginTransaction().replace(R.id.feed_container, mainFragment).commit();
                                }
                            }
                            return true;
                        }
            });
        }

        //register gcm
        if(mIsNewUser) {
            // Push registration runs only on a launch that marks a new user.
            registerGcmToken();
        }
    }

    /**
     * The update dialog and the client connection only start while a connection is available; the
     * guard keeps a restart from reconnecting a client that is already connected or connecting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // update if needed
        if(DeviceUtils.isConnectionAvailable(this)) {
            mAnaaraHandler.displayUpdateDialog(this);

            //Google API
            if (!mGoogleApiClient.isConnected() &&
                    !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Keeps the media Uri so that a capture result arriving after recreation still finds its row.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", mFileUri);
    }

    /**
     * Pairs with the connect in onStart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }

    /**
     * With no connection this only shows the toast. Otherwise it checks Play services, sends the
     * language, sends the location when a fix exists, and always hides the floating buttons.
     */
    protected void onResume() {
        super.onResume();
        if(!DeviceUtils.isConnectionAvailable(this)) {
            connectionToast.show();
        } else {
            DeviceUtils.checkPlayServices(this); //check google play services
            //Language Update to server
            String lang = (Locale.getDefault().toString().contains("ar")) ? "ar" : "en";
            mAnaaraHandler.updateLang(mToken, lang);

            // The coordinates are sent as one "lat,lon" string along with the place name the
            // handler derives from them.
            if (mLastLocation != null && mLatitude != null && mLongitude != null) {
                //GPS Location Update to server
                mAnaaraHandler.updateLocation(mToken, mLatitude + COMMA + mLongitude, mAnaaraHandler.getLocName(this, mLatitude, mLongitude));
            }
        }

        // The post buttons start collapsed on every resume, including the return from a posting
        // screen.
        toggleFloatingButtons(View.GONE);
    }

    /**
     * Shows the title with the up indicator; the section color is applied only when ColorUtils
     * returns a drawable, otherwise the theme's background stays.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ColorDrawable sectionRGB = ColorUtils.getColorDrawable(mSectionColor);
        if (sectionRGB != null) {
            actionBar.setBackgroundDrawable(sectionRGB);
        }
    }

    /**
     * While the drawer is closed this inflates the menu, points the SearchView at SearchActivity's
     * searchable configuration and restores the action bar. While the drawer is open it defers to
     * the default.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);

            // Associate searchable configuration with the SearchView
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            ComponentName cn = new ComponentName(this, SearchActivity.class);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
            restoreActionBar();

            return true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // display the settings screen
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("token", mToken);
                settingsIntent.putExtra("user_email", mUserEmail);
                startActivity(settingsIntent);
                break;
            // Section, assignment and nearby instances finish back to the screen that launched
            // them; the home feed opens the drawer instead.
            case android.R.id.home:
                if (mIsSection || mIsAssignment || mIsNearBy) {
                    finish();
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The picture button's shown state stands for all three buttons: if it is showing, all are
     * hidden, otherwise all are shown. A missing picture button counts as hidden.
     */
    public void onToggleFloatingButtons(View view) {
        FloatingActionButton actionPic = (FloatingActionButton) findViewById(R.id.fab_pic);
        if(actionPic!=null && actionPic.isShown()) {
            toggleFloatingButtons(View.GONE);
        } else {
            toggleFloatingButtons(View.VISIBLE);
        }
    }

    /**
     * The buttons are looked up on every call, and any that are missing from the layout are
     * skipped.
     */
    private void toggleFloatingButtons(int visibility) {
        FloatingActionButton actionPic = (FloatingActionButton) findViewById(R.id.fab_pic);
        FloatingActionButton actionVid = (FloatingActionButton) findViewById(R.id.fab_vid);
        FloatingActionButton actionTxt = (FloatingActionButton) findViewById(R.id.fab_txt);

        if(actionPic!=null)
            actionPic.setVisibility(visibility);
        if(actionVid!=null)
            actionVid.setVisibility(visibility);
        if(actionTxt!=null)
            actionTxt.setVisibility(visibility);
    }

    /**
     * Every launch from this activity passes through here, and only search intents get the token
     * and user id added.
     */
    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("token", mToken);
            intent.putExtra("user_id", mUserId);
        }
        super.startActivity(intent);
    }

    /**
     * Routes by request code. Camera and gallery results update mFileUri, and camera results open
     * PostActivity; a successful post result refreshes the feed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick only records the Uri and does not open the posting screen here.
        if(requestCode==SELECT_PICTURE || requestCode==SELECT_VIDEO){
            if(resultCode==RESULT_OK) {
                isGalleryFile = true;
                mFileUri = data.getData();
            }
        }
        else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The camera wrote into the row captureImage inserted, so mFileUri already names the
            // image and the result data is not read.
            if (resultCode == RESULT_OK) { // Image captured and saved to fileUri specified in the Intent
                isGalleryFile = false;
                if (mFileUri != null) {
                    Log.d(TAG, "Image saved to:\n" + mFileUri);
                    Log.d(TAG, "Image path:\n" + mFileUri.getPath());

                    Intent intent = new Intent(this, PostActivity.class);
                    intent.putExtra("token", mToken);
                    intent.putExtra("file_uri", mFileUri);
                    intent.putExtra("media_type", "image");
                    intent.putExtra("is_assignment", mIsAssignment);
                    intent.putExtra("is_section", mIsSection);
                    intent.putExtra("section_id", mSectionId);
                    intent.putExtra("section_name", mSectionName);
                    intent.putExtra("user_is_verified", mIsVerified);
                    // Started for result under POST_MEDIA so that a successful post comes back
                    // here and refreshes the feed.
                    startActivityForResult(intent, POST_MEDIA);
                }
            } else if (resultCode == RESULT_CANCELED) { // User cancelled the image capture
                // The media store row made for the camera stays empty, so it goes.
                if (mFileUri != null) {
                    getContentResolver().delete(mFileUri, null, null);
                }
                mFileUri = null;
            } else { // Image capture failed
                // A failed capture also deletes the empty row, the same as a cancel.
                if (mFileUri != null) {
                    getContentResolver().delete(mFileUri, null, null);
                }
                mFileUri = null;
            }
        }

        // The request codes differ, so at most one of these branches runs even though this is a
        // separate if.
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) { // Video captured, uri returned in the result data
                isGalleryFile = false;
                // For video the camera app picks the storage location, so the Uri comes from the
                // result data rather than from a row inserted beforehand.
                mFileUri = data.getData();
                if (mFileUri != null) {
                    Log.d(TAG, "Video saved to:\n" + mFileUri);
                    Log.d(TAG, "Video path:\n" + mFileUri.getPath());

                    Intent intent = new Intent(this, PostActivity.class);
                    intent.putExtra("token", mToken);
                    intent.putExtra("file_uri", mFileUri);
                    intent.putExtra("media_type", "video");
                    intent.putExtra("is_assignment", mIsAssignment);
                    intent.putExtra("is_section", mIsSection);
                    intent.putExtra("section_id", mSectionId);
                    intent.putExtra("section_name", mSectionName);
                    intent.putExtra("user_is_verified", mIsVerified);
                    startActivityForResult(intent, POST_MEDIA);
                }
            } else if (resultCode == RESULT_CANCELED) {// User cancelled the video capture
                mFileUri = null;
                isGalleryFile = false;
            } else { // Video capture failed
                mFileUri = null;
                isGalleryFile = false;
            }
        }

        // Only a successful post refreshes; the fragment is found by the tag it was added with in
        // onCreate.
        if (requestCode == POST_MEDIA) {
            if (resultCode == RESULT_OK) {
                MainFragment mainFragment = (MainFragment)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_MAIN);
                mainFragment.refreshFeed();
            }
        }
    }

    /**
     * Image capture inserts into external media storage, so it needs the write permission. Without
     * the permission it asks for it, and captureImage then runs from onRequestPermissionsResult
     * once it is granted.
     */
    public void onCaptureImage(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            captureImage();
        } else {
            // Request permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQ_CODE);
        }
    }

    private void captureImage() {
        // The title is "IMG_" followed by a yyyyMMdd_HHmmss timestamp and ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create a media store entry to save the image
        mFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri); // set the image file
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code resumes the action that asked for the permission; a denial or an empty
        // result array does nothing.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
                break;
            case WRITE_EXTERNAL_STORAGE_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage();
                }
                break;
            case CAMERA_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureVideo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs only the camera permission, since the camera app chooses where the video goes.
     */
    public void onCaptureVideo(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            captureVideo();
        } else {
            // Request permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQ_CODE);
        }
    }

    private void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Set the video quality to low
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Set the maximum duration
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Opens the posting screen for a text post with no file; it shares the POST_MEDIA code, so a
     * success refreshes the feed too.
     */
    public void onPostText(View view) {
        Intent intent = new Intent(this, PostActivity.class);
        intent.putExtra("token", mToken);
        intent.putExtra("show_buttons", true);
        intent.putExtra("is_assignment", mIsAssignment);
        intent.putExtra("is_text", true);
        intent.putExtra("is_section", mIsSection);
        intent.putExtra("section_id", mSectionId);
        intent.putExtra("section_name", mSectionName);
        intent.putExtra("user_is_verified", mIsVerified);
        startActivityForResult(intent, POST_MEDIA);
    }

    /**
     * Opens the user's own profile, with param_type "user" and the user id as its value.
     */
    public void onOpenProfile(View view ) {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("token", mToken);
        profileIntent.putExtra("param_type", "user");
        profileIntent.putExtra("param_type_val", mUserId);
        profileIntent.putExtra("user_id", mUserId);
        startActivity(profileIntent);
    }

    /**
     * Called by MainFragment when a feed item is picked; the serializable item is passed on as
     * post_item.
     */
    @Override
    public void OnItemSelected(Serializable item) {
        Intent detailIntent = new Intent(this, PostDetailActivity.class);
        detailIntent.putExtra("post_item", item);
        startActivity(detailIntent);
    }

    /**
     * The location is read only after the client connects, since getLastLocation needs a connected
     * client. If permission is missing, the read happens from onRequestPermissionsResult after it
     * is granted.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            // Request permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_REQ_CODE);
        }
    }

    /**
     * getLastLocation can return null when no fix is known, and then the earlier coordinates stay
     * as they were. A fix is stored as "lat,lon" under last_location, and commit writes it
     * synchronously.
     */
    private void getLocation() {
        // last location
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            mLatitude = mLastLocation.getLatitude();
            mLongitude = mLastLocation.getLongitude();

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("last_location", mLatitude + COMMA + mLongitude);
            editor.commit();
        }
    }

    /**
     * Suspension and connection failure are ignored, which leaves the location fields unchanged.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Hands the API client to the handler's logout, ends this activity and opens the login screen.
     */
    private void logout() {
        mAnaaraHandler.logout(mGoogleApiClient);
        finish();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
    }

    /**
     * Registration starts only when the Play services check passes, and the service gets the token
     * and email.
     */
    private void registerGcmToken() {
        if (DeviceUtils.checkPlayServices(this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("token", mToken);
            intent.putExtra("user_email", mUserEmail);
            startService(intent);
        }
    }

    /**
     * Exposes the same client instance that onStart connects and onDestroy disconnects.
     */
    public GoogleApiClient getGplusApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Back closes an open drawer first and only leaves the activity when the drawer is already
     * closed.
     */
    public void onBackPressed() {

        if(isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean isNavDrawerOpen() {
        // Null-safe, so it returns false if the drawer layout was not found.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}

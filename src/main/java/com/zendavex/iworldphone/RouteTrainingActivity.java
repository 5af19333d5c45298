/*
 * Runs a map-based route workout against a Bluetooth exercise machine: the user builds a route by
 * long-pressing the map (or picks a saved favorite), the map utility returns the path and its
 * length, and Start hands off to a loading screen before live training begins. While training, a
 * 500 ms timer refreshes the dashboard from the shared ADSportData values, moves the map utility
 * along the route, and sends a new incline load to the machine whenever the computed load changes.
 * Machine status broadcasts drive the Start, Pause and Stop buttons, and a Stop status leads to
 * the workout summary. The marker list has a fixed layout that the map callbacks depend on: the
 * runner marker first, then start, end and any waypoints.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovia.cyapi.ADBluetoothService;
import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.zendavex.iworldphone.iroute.ADAltitudeView;
import com.zendavex.iworldphone.iroute.ADMapUtility;
import com.zendavex.iworldphone.iroute.ADMapUtilityListener;
import com.zendavex.iworldphone.utils.FavoriteListViewAdapter;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.RouteBrief;
import com.zendavex.iworldphone.utils.RouteFavorite;
import com.zendavex.iworldphone.utils.UnitGod;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.timroes.android.listview.EnhancedListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the listener for ADMapUtility, which calls back with the direction path, live
 * location, street-view images and favorite start and stop points.
 */
public class RouteTrainingActivity extends FragmentActivity implements ADMapUtilityListener{

    /**
     * Holds this activity so that anonymous listeners and the receiver can reach it for views,
     * dialogs and starting other activities.
     */
    private Activity mContext = null;

    private GoogleMap mMap;  // Might be null if Google Play services APK is not available.

    double mDistance;
    int mTimeMinute;
    int mTimeSecond;
    int mCalories;

    /**
     * Taken from the Bluetooth service in onCreate; prepareUI, initRunnerMarker and the load logic
     * call getClientID on it, so it must be set before those run.
     */
    ADFunction mFunctionHandler = null;
    BluetoothAdapter	mBluetoothAdapter = null;
    // 藍芽物件
    ADBluetoothService mBluetoothService = null;

    /**
     * Becomes true on the first Start press and never goes back to false here; it gates the
     * dashboard panels, the refresh timer, back navigation and marker removal.
     */
    boolean bTrainingStarted = false;
    /**
     * Shared by moveToCurrentLocation and the geocode search, so only the first camera move of
     * either kind applies zoom level 15 and later moves keep the user's zoom.
     */
    private boolean mIsFirstZoomTo = true;

    private ADAltitudeView mADAltitudeView;

    /**
     * Created lazily in onWindowFocusChanged once the street image view has a measured size;
     * route, location and load calls all go through it.
     */
    private ADMapUtility mMapUtility = null;
    private LocationManager mLocationManager = null;

    /**
     * Index 0 is always the runner marker, 1 the start, 2 the end and 3 onward the waypoints.
     * Long-press adds markers only while the list has fewer than 11, so at most eight waypoints.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * The last load sent to the machine; -1 means none yet, so the first valid load from
     * updateLoad is always sent.
     */
    private int mNowLoad = -1;

    /**
     * Route length reported by onMapUtilityGetDirectionPath; refreshUI stops the workout once the
     * displayed distance reaches it.
     */
    private double mTargetDistance = 0;
    /**
     * Starts at -1 so that the first refresh always differs from the rounded distance and pushes
     * an update to the map utility.
     */
    private double mCurrentDistance = -1;
    /**
     * Exists only while training is running and the activity is resumed; onPause cancels it and
     * onResume rebuilds it.
     */
    private Timer mRefreshUITimer = null;

    private ImageView mImageViewStreet = null;

    EnhancedListView mFavoriteListview = null;
    FavoriteListViewAdapter mFavoriteListviewAdapter = null;

    View mSportDataPane = null;
    Button mStartBtn = null;
    Button mPauseBtn = null;
    Button mStopBtn = null;
    Button mBackBtn = null;

    TextView mTV_TargetDistance = null;
    TextView mTV_TimeNumber = null;
    TextView mTV_DistanceNumber = null;
    TextView mTV_DistanceUnit = null;
    TextView mTV_CaloriesNumber = null;
    TextView mTV_SpeedNumber = null;
    TextView mTV_SpeedUnit = null;
    TextView mTV_HrNumber = null;
    TextView mTV_HrUnit = null;
    TextView mTV_RpmNumber = null;
    TextView mTV_WattNumber = null;
    TextView mTV_InclineNumber = null;

    /**
     * Guards stop() so that the stop button, reaching the target distance, and a Stop status
     * broadcast together send it to the machine at most once.
     */
    boolean bStopped = false;
    /**
     * Ensures the summary screen is opened and the total-reset key is sent only once, even if
     * several Stop statuses arrive.
     */
    boolean bFinished = false;
    /**
     * Set when a safe-key error dialog is first shown.
     */
    boolean bExceptions = false;
    /**
     * Non-null while the safe-key warning is on screen; the timer task dismisses it and resets it
     * to null so that a later error builds a new one.
     */
    Dialog mSafeKeyDialog = null;
    /**
     * Replaced on every safe-key error, so the dialog closes 3000 ms after the most recent error
     * rather than the first.
     */
    Timer mSafeKeyTimer =  null;

    /* 服務Create的時候呼叫 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Keeps the screen on for the whole workout through the window flag set below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_training);

        mContext = this;
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The Bluetooth service is shared through a static field of TrainingActivity, so this
        // screen relies on that activity having connected first.
        mBluetoothService = TrainingActivity.mBluetoothService;
        if(mBluetoothService!=null)
            mFunctionHandler = mBluetoothService.getFunctionHandler();

        // Listens for ACL link changes plus the machine's status, safe-key, ready-to-stop and
        // connection notifications; onReceive sorts them by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("CYSportStatusChangedNotification");
        filter.addAction("CYSpecialMessageSafeKeyError");
        filter.addAction("CYReadyToStopNotification");
        filter.addAction("CYConnectionStatusChangedNotification");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Must follow the function handler lookup above, because setting up the map creates the
        // runner marker, whose icon depends on the client ID.
        setupMapIfNeeded();

        prepareUI();

    }

    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Runs here instead of in onCreate because view widths and heights are 0 until layout, and
        // the map utility needs the real street image size.
        if (mMapUtility == null) {
            mMapUtility = new ADMapUtility(getApplicationContext(), this, mImageViewStreet.getWidth(), mImageViewStreet.getHeight());
        }

    }

    /* 服務Resume的時候呼叫 */
    @Override
    protected void onResume() {
        super.onResume();
        setupMapIfNeeded();
        moveToCurrentLocation();

        // Sets the session start time only if it is still unset, so returning to this screen does
        // not reset it.
        if (ADSportData.StartTime == null)
            ADSportData.StartTime = new Date(System.currentTimeMillis());

        // Reached when coming back from the loading screen after Start: the refresh timer begins
        // at once and then every 500 ms, and the sport data panel is shown selected.
        if (bTrainingStarted) {
            if (mRefreshUITimer == null) {
                mRefreshUITimer = new Timer();
                mRefreshUITimer.schedule(new RefreshUITask(), 0, 500);
            }

            View bottom_pane = (View) mContext.findViewById(R.id.relativeLayoutBottom);
            bottom_pane.setVisibility(View.VISIBLE);
            bottom_pane.setEnabled(true);

            findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutIncline).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutSportDataDashboard).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutDataIncline).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
            ((Button)findViewById(R.id.buttonIncline)).setSelected(false);
            ((Button)findViewById(R.id.buttonSportData)).setSelected(true);

            // Passes the current street view size again, since the layout may have changed since
            // the utility was created.
            mMapUtility.setSize(mImageViewStreet.getWidth(), mImageViewStreet.getHeight());
        }

    }

    /* 服務Pause的時候呼叫  */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops dashboard refreshing while the activity is not in the foreground; setting the
        // field to null lets onResume schedule a fresh timer.
        if (mRefreshUITimer != null)
            mRefreshUITimer.cancel();
        mRefreshUITimer = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate.
        unregisterReceiver(mReceiver);
        mBluetoothAdapter = null;
        mBluetoothService = null;
        System.gc();
    }

    // 監聽Android Back鍵
    @Override
    public void onBackPressed() {
        // The hardware Back key and the on-screen Back button both come here, so neither can leave
        // the screen once training has started.
        if (!bTrainingStarted) {
            finish();
        }
    }

    /**
     * Looks up every dashboard view, sets zero values and units from preferences, and wires the
     * search box. In favorite mode it also sets up the favorites list, with swipe-to-delete and
     * undo.
     */
    private void prepareUI()
    {
        Typeface tf = Typeface.DEFAULT;
        PreferenceHelper ph = new PreferenceHelper(mContext);

        mImageViewStreet = (ImageView) findViewById(R.id.imageViewStreet);
        mADAltitudeView = (ADAltitudeView) findViewById(R.id.altitudeView01);

        mStartBtn = (Button) findViewById(R.id.buttonStart);
        mPauseBtn = (Button) findViewById(R.id.buttonPause);
        mStopBtn = (Button) findViewById(R.id.buttonStop);
        mBackBtn = (Button) findViewById(R.id.buttonBack);
        mTV_TargetDistance = (TextView) findViewById(R.id.textViewTargetDistance);
        mTV_TargetDistance.setTypeface(tf);
        mTV_TargetDistance.setText("");

        // All three controls stay disabled until a route is known; onMapUtilityGetDirectionPath
        // first enables Start and status broadcasts manage them afterward.
        mStartBtn.setEnabled(false);
        mPauseBtn.setEnabled(false);
        mStopBtn.setEnabled(false);

        // for training data
        mSportDataPane = (View) findViewById(R.id.relativeLayoutSportDataDashboard);
        mTV_InclineNumber = (TextView) findViewById(R.id.textViewDataInclineContext);

        // for IRoute
        if (mFunctionHandler.getClientID() == ADFunction.ProtocolTypeDknRoute)
        {
            // For this client type the incline label is replaced and the RPM and watt labels are
            // blanked; refreshUI likewise skips writing RPM and watt values for it.
            TextView mTV_InclineLabel = (TextView) findViewById(R.id.textViewDataIncline);
            mTV_InclineLabel.setText(R.string.Incline_level);

            TextView mTV_RpmLabel = (TextView) findViewById(R.id.textViewRpm);
            TextView mTV_WattLabel = (TextView) findViewById(R.id.textViewWatt);

            mTV_RpmLabel.setText("");
            mTV_WattLabel.setText("");
        }

        mTV_TimeNumber = (TextView) mSportDataPane.findViewById(R.id.textViewTimeContext);
        mTV_DistanceNumber = (TextView) mSportDataPane.findViewById(R.id.textViewDistanceContext);
        mTV_DistanceUnit = (TextView) mSportDataPane.findViewById(R.id.textViewDistanceUnit);
        mTV_CaloriesNumber = (TextView) mSportDataPane.findViewById(R.id.textViewCaloriesContext);
        mTV_SpeedNumber = (TextView) mSportDataPane.findViewById(R.id.textViewSpeedContext);
        mTV_SpeedUnit = (TextView) mSportDataPane.findViewById(R.id.textViewSpeedUnit);
        mTV_HrNumber = (TextView) mSportDataPane.findViewById(R.id.textViewHeartRateContext);
        mTV_HrUnit = (TextView) mSportDataPane.findViewById(R.id.textViewHeartRateUnit);
        mTV_RpmNumber = (TextView) mSportDataPane.findViewById(R.id.textViewRpmContext);
        mTV_WattNumber = (TextView) mSportDataPane.findViewById(R.id.textViewWattContext);

        // These zeros stay on screen until the first refresh after training starts.
        mTV_TimeNumber.setText("0:0");
        mTV_TimeNumber.setTypeface(tf);
        mTV_DistanceNumber.setText("0");
        mTV_DistanceNumber.setTypeface(tf); mTV_DistanceUnit.setText(ph.getDistanceUnit());
        mTV_CaloriesNumber.setText("0"); mTV_CaloriesNumber.setTypeface(tf);
        mTV_SpeedNumber.setText("0");
        mTV_SpeedNumber.setTypeface(tf); mTV_SpeedUnit.setText(ph.getSpeedUnit());
        mTV_SpeedUnit.setTypeface(tf);
        mTV_HrNumber.setText("0"); mTV_HrNumber.setTypeface(tf);
        mTV_HrUnit.setText(R.string.heart_rate_unit);
        mTV_HrUnit.setTypeface(tf);

        // RPM and watt views are looked up inside the sport data pane and may be absent from it,
        // so they are null-checked here and in refreshUI.
        if (mTV_RpmNumber != null)
            mTV_RpmNumber.setTypeface(tf);
        if (mTV_WattNumber != null)
            mTV_WattNumber.setTypeface(tf);

        mTV_InclineNumber.setText("0");
        mTV_InclineNumber.setTypeface(tf);

        final EditText mapSearchBox = (EditText) findViewById(R.id.editTextSearch);
        // Enter or an IME action in the search box geocodes the typed place and moves the map
        // there.
        mapSearchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retResult = false;

                // In favorite mode the box filters the favorites list through the text watcher
                // below, so the key action is not handled and the text is not cleared.
                if(ADSportData.TrainingType == ADSportData.TrainingTypeIRouteFavorite)
                    return false;

                // Enter is accepted only on ACTION_DOWN, so the matching key-up does not start a
                // second search.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_GO)
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    // hide soft keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mapSearchBox.getWindowToken(), 0);

                    // do search
                    new SearchClicked(mapSearchBox.getText().toString()).execute();

                    // Clears the box after the search has been started with its text.
                    mapSearchBox.setText("", EditText.BufferType.EDITABLE);

                    retResult = true;
                }

                return retResult;
            }
        });

        // Favorite mode shows the saved routes list in place of building a route by hand.
        if(ADSportData.TrainingType == ADSportData.TrainingTypeIRouteFavorite)
        {
            View favorite_listview_block = findViewById(R.id.iroute_favorite_block);
            favorite_listview_block.setVisibility(View.VISIBLE);
            Button hide_favorite_btn = (Button) findViewById(R.id.iroute_hide_favorite_btn);
            hide_favorite_btn.setVisibility(View.VISIBLE);

            TextView distance_label = (TextView) favorite_listview_block.findViewById(R.id.favorite_listview_header_distance);
            distance_label.setText(String.format("Dist(%s)", ph.getDistanceUnit()));

            mFavoriteListviewAdapter = new FavoriteListViewAdapter(mContext);
            // Loads every stored route brief; the filtered calls below pass the search text as a
            // second argument.
            mFavoriteListviewAdapter.setItems(PathUtil.getRouteBriefs());

            mFavoriteListview = (EnhancedListView) findViewById(R.id.iroute_favorite_listview);
            mFavoriteListview.setAdapter(mFavoriteListviewAdapter);
            mFavoriteListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            // Tapping a row replaces whatever route is on the map with that saved route.
            mFavoriteListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    final RouteBrief brief = (RouteBrief) mFavoriteListviewAdapter.getItem(position);
                    if(brief != null)
                    {
                        onFavoriteItemSelected(brief);
                    }
                }
            });

            // Swipe-to-dismiss deletes the route brief from storage at once and returns an
            // Undoable that can put it back.
            mFavoriteListview.setDismissCallback(new EnhancedListView.OnDismissCallback() {
                @Override
                public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {

                    final List<RouteBrief> briefs =  PathUtil.getRouteBriefs();
                    final RouteBrief brief = (RouteBrief) mFavoriteListviewAdapter.getItem(position);
                    EnhancedListView.Undoable retValue = null;
                    if(brief != null)
                    {
                        // The position in the full stored list is taken before removal, because
                        // the adapter position may refer to a filtered view.
                        final int index = briefs.indexOf(brief);
                        PathUtil.removeRouteBrief(brief);

                        mFavoriteListviewAdapter.setItems(PathUtil.getRouteBriefs(), mapSearchBox.getText().toString());
                        mFavoriteListviewAdapter.notifyDataSetChanged();

                        // Undo stores the brief back at its former index and refilters with the
                        // current search text, so the list matches what the user is seeing.
                        retValue = new EnhancedListView.Undoable() {
                            @Override
                            public void undo() {

                                if(brief != null) {
                                    PathUtil.storeRouteBrief(index, brief);
                                }

                                mFavoriteListviewAdapter.setItems(PathUtil.getRouteBriefs(), mapSearchBox.getText().toString());
                                mFavoriteListviewAdapter.notifyDataSetChanged();

                            }
                        };
                    }
                    else
                    {
                        // A missing brief still returns an Undoable, one that does nothing, so the
                        // list view always gets a non-null object.
                        retValue = new EnhancedListView.Undoable() {
                            @Override
                            public void undo() {
                            }
                        };
                    }

                    return retValue;
                }
            });
            // Swipes in both directions dismiss a row, and one popup offers undo for the last
            // dismissal.
            mFavoriteListview.enableSwipeToDismiss();
            mFavoriteListview.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
            mFavoriteListview.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);

            // Refilters the favorites on every keystroke using the box's current text.
            mapSearchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mFavoriteListviewAdapter.setItems(PathUtil.getRouteBriefs(), mapSearchBox.getText().toString());
                    mFavoriteListviewAdapter.notifyDataSetChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }

    }

    /**
     * Called on the UI thread by RefreshUITask every 500 ms, and does nothing until training has
     * started. It writes the shared sport data to the dashboard, then either stops the workout or
     * advances the map and the machine load.
     */
    private void refreshUI() {

        if (bTrainingStarted) {

            boolean bShouldAlert = true;
            if ((ADSportData.Status == ADFunction.CYSportStatusStart))
                bShouldAlert = false;
            if ((ADSportData.Status == ADFunction.CYSportStatusPause))
                bShouldAlert = false;
            if (bExceptions == true)
                bShouldAlert = false;

            // Shows progress as converted distance over target with one decimal, for example "2.3
            // / 5.0".
            mTV_TargetDistance.setText(String.format("%.1f / %.1f", UnitGod.forceDistance(ADSportData.Distance), mTargetDistance));
            mTV_TimeNumber.setText(String.format("%02d:%02d", ADSportData.TimeMinute, ADSportData.TimeSecond));
            mTV_DistanceNumber.setText(String.format("%.1f", UnitGod.forceDistance(ADSportData.Distance)));
            mTV_CaloriesNumber.setText(String.format("%d", (int)(ADSportData.Calories)));
            mTV_SpeedNumber.setText(String.format("%.1f", UnitGod.forceDistance(ADSportData.Speed)));
            mTV_HrNumber.setText("" + ADSportData.Pulse);
            mTV_InclineNumber.setText("" + ADSportData.Incline);

            // RPM and watts are skipped for this client type, matching the blank labels set in
            // prepareUI.
            if (mFunctionHandler.getClientID() != ADFunction.ProtocolTypeDknRoute) {
                if ((mTV_RpmNumber != null) && (mTV_WattNumber != null)){
                    mTV_RpmNumber.setText(String.format("%d", ADSportData.Rpm));
                    mTV_WattNumber.setText(String.format("%d", (int)ADSportData.Watt));
                }
            }

            // The raw distance is rounded to two decimals, so the map and load are updated only
            // when it changes by at least a hundredth, not on every tick.
            double newDistance = baoliu(ADSportData.Distance, 2);
            // Once the converted distance reaches the target the workout is stopped; later ticks
            // keep calling stopBtnPressed, but its bStopped guard sends stop only once.
            if(UnitGod.forceDistance(ADSportData.Distance) >= mTargetDistance){

                // Stop
                stopBtnPressed(mStopBtn);

            } else if (mCurrentDistance != newDistance) {
                // Moves the incline dot and the utility's current distance along the route, then
                // recomputes the load for the new position.
                mMapUtility.setInclineDot(ADSportData.Distance);
                mCurrentDistance = newDistance;
                mMapUtility.updateCurrentDistance(ADSportData.Distance);

                updateLoad();
            }

        }
    }

    /**
     * Works out the incline load for the current distance from the route's altitude profile and
     * sends it to the machine only when it differs from the last one sent.
     */
    private void updateLoad() {
        int new_load = -1;
        // Without altitude data no load can be computed, so nothing is sent.
        if(mMapUtility.getAltitudeListSize() > 0)
        {
            // Slope
            int last_load = mNowLoad;
            // The two client types call calcCurrentLoad with different constant sets.
            if(mFunctionHandler.getClientID() == ADFunction.ProtocolTypeDknRoute)
            {
                new_load = mMapUtility.calcCurrentLoad(ADSportData.Distance, 12, 0, 200.0, 4.0);
            }
            else
            {
                new_load = mMapUtility.calcCurrentLoad(ADSportData.Distance, 24, 1, 400.0, 6.8);
            }

            // A negative load from calcCurrentLoad is treated as invalid and not sent. A repeated
            // value is also not sent, so the machine gets one command per change; for example the
            // sequence 5, 5, 6 sends 5 and then 6.
            if ((new_load >= 0) && (last_load != new_load)) {

                mFunctionHandler.sendIRouteInfoWithCurrentIncline(new_load, ADSportData.TotalDistance);

                mNowLoad = new_load;
            }
        }
    }

    /**
     * Can run from both onCreate and onResume; the null check means the map is set up only once.
     */
    private void setupMapIfNeeded() {
        if (mMap == null) {

            // getMap returns null when the map is not ready, in which case setup waits for the
            // next onResume.
            mMap = ( (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                setupMap();
            }
        }
    }

    /**
     * Adds the runner marker, hidden at 0,0, as the next list entry; every caller first clears the
     * list so that it lands at index 0. The icon depends on the client type.
     */
    private void initRunnerMarker() {

        Marker runnerMarker = null;
        if(mFunctionHandler.getClientID() == ADFunction.ProtocolTypeDknRoute) {
            runnerMarker = mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ge_runningman))
                    .anchor(0.5f, 1.0f)
                    .visible(false)
                    .position(new LatLng(0, 0)));
        }
        else
        {
            runnerMarker = mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ge_bike))
                    .anchor(0.5f, 1.0f)
                    .visible(false)
                    .position(new LatLng(0, 0)));
        }
        // onMapUtilityGetLocation reaches this marker through index 0.
        mMarkers.add(runnerMarker);
    }

    /**
     * Enables the my-location button and dot, and wires long-press to add route markers, tap to
     * remove waypoints and drag-end to redraw the route.
     */
    private void setupMap() {
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMyLocationEnabled(true);

        // Long-press builds the route in order: start first, then end, then waypoints. It is
        // ignored in favorite mode, where the saved route supplies the points.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {

                if(ADSportData.TrainingType == ADSportData.TrainingTypeIRouteFavorite)
                    return;

                // Custom drawing
                int markerCount = mMarkers.size();
                // With only the runner present (count 1) the press places Start; with count 2 it
                // places End and the route can be requested.
                if (markerCount < 3) {

                    // The title and icon are chosen from the count before adding: a count of 1
                    // gives Start, a count of 2 gives End.
                    String title = (markerCount == 1) ? "Start" : "End";
                    int resourceId = (markerCount == 1) ? R.drawable.icon_training_route_start : R.drawable.icon_training_route_end;
                    Marker marker = mMap.addMarker(
                            new MarkerOptions()
                                    .position(point)
                                    .title(title)
                                    .draggable(true)
                                    .icon(BitmapDescriptorFactory.fromResource(resourceId))
                                    .anchor(0.263f, 0.758f));
                    marker.showInfoWindow();
                    mMarkers.add(marker);

                    // Returns without requesting until start and end both exist, that is, until
                    // the list has 3 entries.
                    getgetDirectionPath();

                } else if(markerCount < 11)
                {
                    // Waypoints cannot be added once a route has been saved or picked as a
                    // favorite.
                    if(TrainingActivity.routeFavorite != null)
                        return;

                    Marker marker = mMap.addMarker(
                            new MarkerOptions()
                                    .position(point)
                                    .draggable(false)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.training_plan_route_default))
                                    .anchor(0.5f, 1.0f));
                    mMarkers.add(marker);
                    // Rebuilding the map redraws the markers and requests a new path that passes
                    // through the added waypoint.
                    reloadMapObjects();
                }

            }
        });
        // Tapping a waypoint before training removes it and recalculates the route; start and end
        // (indexes 1 and 2) and the runner cannot be removed this way.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean retValue = false;

                if (!bTrainingStarted) {
                    int removeIndex = mMarkers.indexOf(marker);
                    // Returning true consumes the tap so the map does not also open an info
                    // window; other taps fall through to default handling.
                    if(removeIndex >= 3 && removeIndex <= 11) {
                        marker.remove();
                        mMarkers.remove(marker);
                        reloadMapObjects();

                        retValue = true;

                    }
                }
                return retValue;

            }
        });
        // Only start and end are draggable; dropping one rebuilds the map so the path follows the
        // new position.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                reloadMapObjects();
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });

        // The runner is created after the listeners so it takes index 0 of the empty list.
        initRunnerMarker();

    }

    /**
     * Prefers GPS, then network, and otherwise asks for the best enabled provider with empty
     * criteria; returns null if there is no location manager or no provider is found.
     */
    private String getLocationProvider() {

        String provider = null;
        if (mLocationManager != null) {
            boolean gpsIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkIsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsIsEnabled)
                provider = LocationManager.GPS_PROVIDER;
            else if (networkIsEnabled)
                provider = LocationManager.NETWORK_PROVIDER;
            else {
                Criteria mCriteria = new Criteria();
                // The true flag limits the choice to enabled providers, so this may return null.
                provider = mLocationManager.getBestProvider(mCriteria, true);
            }
        }

        return provider;
    }

    /**
     * Returns the provider's cached last fix without waiting for a new one, and null if none is
     * available.
     */
    private Location getCurrentLocation() {
        if (mLocationManager != null) {
            String provider = getLocationProvider();
            if (provider != null) {
                return mLocationManager.getLastKnownLocation(provider);
            }
        }

        return null;
    }

    /**
     * Centers the map on the last known location if there is one; with no fix the camera stays
     * where it is.
     */
    private void moveToCurrentLocation() {
        Location location = getCurrentLocation();
        if (location != null) {

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            LatLng latLng = new LatLng(lat, lng);
            // Only the first move sets zoom level 15; later moves keep the user's zoom.
            if (mIsFirstZoomTo) {
                mIsFirstZoomTo = false;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    /**
     * Redraws everything from the current marker positions: it clears the map, rebuilds the
     * runner, start, end and waypoint markers in their fixed order, then asks for a new direction
     * path.
     */
    private void reloadMapObjects() {
        // Clearing the map also removes the old route polyline, and the new path request draws it
        // again.
        mMap.clear();

        // A snapshot is taken first because the loops below read the old markers' positions after
        // the list has been emptied.
        Marker[] tempMarkers = mMarkers.toArray(new Marker[0]);
        mMarkers.clear();

        // The runner is recreated hidden at 0,0; the old runner's position is not carried over.
        initRunnerMarker();

        int markerCount = tempMarkers.length;
        if (markerCount > 1) {
            // Normal drawing
            for (int i = 1; i < markerCount; i++) {

                // Only indexes 1 and 2 get start and end styling; the second loop handles the
                // rest.
                if(i >= 3)
                    break;

                String title = (i == 1) ? "Start" : "End";
                int resourceId = (i == 1) ? R.drawable.icon_training_route_start : R.drawable.icon_training_route_end;
                Marker tempMarker = tempMarkers[i];
                Marker marker = mMap.addMarker(
                        new MarkerOptions()
                                .position(tempMarker.getPosition())
                                .title(title)
                                .draggable(true)
                                .icon(BitmapDescriptorFactory.fromResource(resourceId))
                                .anchor(0.263f, 0.758f));
                marker.showInfoWindow();
                mMarkers.add(marker);
            }

            // Custom drawing
            for (int i = 3; i < markerCount; i++) {

                // Waypoints are recreated from index 3 on in their original order, which keeps the
                // order in which the route passes them.
                Marker tempMarker = tempMarkers[i];
                Marker marker = mMap.addMarker(
                        new MarkerOptions()
                                .position(tempMarker.getPosition())
                                .draggable(false)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.training_plan_route_default))
                                .anchor(0.5f, 1.0f));
                mMarkers.add(marker);
            }

        }

        getgetDirectionPath();
    }

    /**
     * Requests a route from start (index 1) to end (index 2) through every waypoint in list order;
     * the result arrives in onMapUtilityGetDirectionPath.
     */
    private void getgetDirectionPath() {
        if (mMarkers.size() >= 3) {

            ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();
            // With exactly three markers the waypoint list is empty, giving a direct start-to-end
            // route.
            for (int i = 3; i < mMarkers.size(); i++) {
                wayPoints.add(mMarkers.get(i).getPosition());
            }
            // The altitude view is passed along so that the utility can fill it with the route's
            // elevation profile.
            mMapUtility.getDirection(mContext, mMarkers.get(1).getPosition(), mMarkers.get(2).getPosition(), wayPoints, mADAltitudeView);

        }
    }

    // 開始訓練
    public void startBtnPressed(View view) {

        // Every control is disabled here; the status broadcast re-enables the right ones once the
        // machine reports its new state.
        mStartBtn.setEnabled(false);
        mPauseBtn.setEnabled(false);
        mStopBtn.setEnabled(false);
        mBackBtn.setVisibility(View.INVISIBLE);

        // The first press locks in the route and opens the loading screen; later presses resume
        // from pause.
        if (!bTrainingStarted) {

            // Markers can no longer be dragged, so the route cannot change during the workout.
            for(Marker marker : mMarkers) {
                marker.setDraggable(false);
            }

            findViewById(R.id.editTextSearch).setVisibility(View.INVISIBLE);

            View bottom_pane = (View) mContext.findViewById(R.id.relativeLayoutBottom);
            bottom_pane.setVisibility(View.INVISIBLE);
            bottom_pane.setEnabled(true);

            findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.buttonMapStyle)).setSelected(true);

            if(ADSportData.TrainingType == ADSportData.TrainingTypeIRouteFavorite)
            {
                View hide_favorite_btn = findViewById(R.id.iroute_hide_favorite_btn);
                View show_favorite_btn = findViewById(R.id.iroute_show_favorite_btn);
                View favorite_listview_block = findViewById(R.id.iroute_favorite_block);

                hide_favorite_btn.setVisibility(View.INVISIBLE);
                show_favorite_btn.setVisibility(View.INVISIBLE);
                favorite_listview_block.setVisibility(View.INVISIBLE);
            }
            else
            {
                // A hand-built route is packed into the shared favorite, which also blocks adding
                // more waypoints by long-press.
                TrainingActivity.routeFavorite = mMapUtility.packCurrentPath();
            }

            // The target distance is kept in display units. The machine is given it converted to
            // its own unit.
            ADSportData.TotalDistance = UnitGod.meterValue(mTargetDistance);

            //启动加载页面
            Intent intent = new Intent(mContext, LoadingActivity.class);
            // bTrainingStarted is set right after this, so onResume starts the dashboard refresh
            // when this screen comes back into view.
            startActivity(intent);

            // From now on Back is ignored and the dashboard panel buttons respond.
            bTrainingStarted = true;
        }
        else {

            // On later presses the machine is told to continue; the load is resent by updateLoad
            // on the next distance change because pause set mNowLoad to 0.
            mFunctionHandler.resumeStart();
        }
    }

    // 暫停訓練
    public void pauseBtnPressed(View view) {

        // Disabled until the machine confirms the pause through a status broadcast.
        mStartBtn.setEnabled(false);
        mPauseBtn.setEnabled(false);
        mStopBtn.setEnabled(false);
        mFunctionHandler.pause();
        // pause() sends the console load 0, so the next load update after Start sends it again.
        mNowLoad = 0;
    }

    // 停止訓練
    public void stopBtnPressed(View view) {

        mStartBtn.setEnabled(false);
        mPauseBtn.setEnabled(false);
        mStopBtn.setEnabled(false);

        // The class lock together with bStopped makes stopping happen once, whether it comes from
        // this button, refreshUI reaching the target, or the status receiver.
        synchronized(RouteTrainingActivity.class) {
            if(!bStopped) {
                bStopped = true;
                mFunctionHandler.stop();
            }
        }
    }

    // 隱藏所有資訊窗
    public void hideAllInfoWindow() {
        ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
        ((Button)findViewById(R.id.buttonIncline)).setSelected(false);
        ((Button)findViewById(R.id.buttonSportData)).setSelected(false);

        // Hides all four dashboard panels and deselects their buttons; the toggle handlers below
        // use it when the already-selected button is pressed again.
        findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativeLayoutIncline).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativeLayoutSportDataDashboard).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativeLayoutDataIncline).setVisibility(View.INVISIBLE);

    }

    // 顯示或隱藏地圖模式選單
    public void mapStyleBtnPressed(View view) {

        // The panel buttons do nothing before training starts.
        if (!bTrainingStarted) return;

        // Pressing the selected button hides every panel; otherwise this panel is shown alone.
        if (((Button)findViewById(R.id.buttonMapStyle)).isSelected())
            hideAllInfoWindow();
        else {
            ((Button)findViewById(R.id.buttonMapStyle)).setSelected(true);
            ((Button)findViewById(R.id.buttonIncline)).setSelected(false);
            ((Button)findViewById(R.id.buttonSportData)).setSelected(false);

            findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutIncline).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutSportDataDashboard).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutDataIncline).setVisibility(View.INVISIBLE);
        }
    }

    // 顯示或隱藏坡度面板
    public void inclineBtnPressed(View view) {

        // The incline panel follows the same toggle pattern as the map style one.
        if (!bTrainingStarted) return;

        if (((Button)findViewById(R.id.buttonIncline)).isSelected())
            hideAllInfoWindow();
        else {
            ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
            ((Button)findViewById(R.id.buttonIncline)).setSelected(true);
            ((Button)findViewById(R.id.buttonSportData)).setSelected(false);

            findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutIncline).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutSportDataDashboard).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutDataIncline).setVisibility(View.INVISIBLE);
        }
    }

    // 顯示或隱藏訓練資料面板
    public void sportDataBtnPressed(View view) {

        // The sport data choice shows two layouts together, the main dashboard and the incline
        // figure.
        if (!bTrainingStarted) return;

        if (((Button)findViewById(R.id.buttonSportData)).isSelected())
            hideAllInfoWindow();
        else {
            ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
            ((Button)findViewById(R.id.buttonIncline)).setSelected(false);
            ((Button)findViewById(R.id.buttonSportData)).setSelected(true);

            findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutIncline).setVisibility(View.INVISIBLE);
            findViewById(R.id.relativeLayoutSportDataDashboard).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutDataIncline).setVisibility(View.VISIBLE);
        }
    }

    // 標準模式
    public void mapModeBtnPressed(View view) {

        ((Button)findViewById(R.id.buttonMapStyle)).setBackgroundResource(R.drawable.gym_center_map_style_standard_button);
        ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
        // Applying a style also closes the style menu and resets the menu button's selection.
        findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);

        // The active style's button is disabled, so the menu always offers only the other two.
        findViewById(R.id.buttonMapStyleStandard).setEnabled(false);
        findViewById(R.id.buttonMapStyleHybrid).setEnabled(true);
        findViewById(R.id.buttonMapStyleStreetView).setEnabled(true);

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (mImageViewStreet.getVisibility() == View.VISIBLE)
            mImageViewStreet.setVisibility(View.INVISIBLE);

        // Street view images are not requested in standard mode, and the street image is hidden if
        // it was showing.
        mMapUtility.shouldRequestStreetView(false);
    }

    // 衛星模式
    public void hybridModeBtnPressed(View view) {

        ((Button)findViewById(R.id.buttonMapStyle)).setBackgroundResource(R.drawable.gym_center_map_style_hybrid_button);
        ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
        findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);

        findViewById(R.id.buttonMapStyleStandard).setEnabled(true);
        findViewById(R.id.buttonMapStyleHybrid).setEnabled(false);
        findViewById(R.id.buttonMapStyleStreetView).setEnabled(true);

        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        if (mImageViewStreet.getVisibility() == View.VISIBLE)
            mImageViewStreet.setVisibility(View.INVISIBLE);

        mMapUtility.shouldRequestStreetView(false);
    }

    // 街景模式
    public void streetModeBtnPressed(View view) {

        ((Button)findViewById(R.id.buttonMapStyle)).setBackgroundResource(R.drawable.gym_center_map_style_street_view_button);
        ((Button)findViewById(R.id.buttonMapStyle)).setSelected(false);
        findViewById(R.id.relativeLayoutMapStyleDashboard).setVisibility(View.INVISIBLE);

        findViewById(R.id.buttonMapStyleStandard).setEnabled(true);
        findViewById(R.id.buttonMapStyleHybrid).setEnabled(true);
        findViewById(R.id.buttonMapStyleStreetView).setEnabled(false);

        // Street view is shown as an image over the map rather than by changing the map type.
        mImageViewStreet.setVisibility(View.VISIBLE);

        mMapUtility.shouldRequestStreetView(true);
        // Passes the current distance right after enabling requests, so the utility has the
        // present route position without waiting for the next distance change.
        mMapUtility.updateCurrentDistance(ADSportData.Distance);
    }

    public void hideFavoriteBtnPressed(View view)
    {
        // Hides the favorites list, shows the button that brings it back, and hides the bottom
        // pane and incline panel.
        View hide_favorite_btn = findViewById(R.id.iroute_hide_favorite_btn);
        View show_favorite_btn = findViewById(R.id.iroute_show_favorite_btn);
        View favorite_listview_block = findViewById(R.id.iroute_favorite_block);
        hide_favorite_btn.setVisibility(View.INVISIBLE);
        show_favorite_btn.setVisibility(View.VISIBLE);
        favorite_listview_block.setVisibility(View.INVISIBLE);

        // The bottom pane is hidden but left enabled.
        View bottom_pane = (View) mContext.findViewById(R.id.relativeLayoutBottom);
        bottom_pane.setVisibility(View.INVISIBLE);
        bottom_pane.setEnabled(true);

        findViewById(R.id.relativeLayoutIncline).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.buttonIncline)).setSelected(false);
    }

    public void showFavoriteBtnPressed(View view)
    {
        // Reverses hideFavoriteBtnPressed, showing the list together with the incline panel.
        View hide_favorite_btn = findViewById(R.id.iroute_hide_favorite_btn);
        View show_favorite_btn = findViewById(R.id.iroute_show_favorite_btn);
        View favorite_listview_block = findViewById(R.id.iroute_favorite_block);
        hide_favorite_btn.setVisibility(View.VISIBLE);
        show_favorite_btn.setVisibility(View.INVISIBLE);
        favorite_listview_block.setVisibility(View.VISIBLE);

        View bottom_pane = (View) mContext.findViewById(R.id.relativeLayoutBottom);
        bottom_pane.setVisibility(View.VISIBLE);
        // The bottom pane is shown but disabled while the favorites list is open.
        bottom_pane.setEnabled(false);

        findViewById(R.id.relativeLayoutIncline).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.buttonIncline)).setSelected(true);
    }

    // 返回
    public void backBtnPressed(View view) {
        // Shares the back key's rule, so this button cannot leave once training has started.
        onBackPressed();
    }

    /**
     * Rounds a value to two decimal places by scaling by 100, for example 1.23456 becomes 123.456,
     * rounds to 123 and divides back to 1.23.
     */
    private double baoliu(double number, int n) {

        double temp = Math.pow(10.0, 2);
        temp = (double) (Math.round(number * temp));
        temp = temp / Math.pow(10.0, 2);

        return temp;
    }

    @Override
    public void onMapUtilityGetDirectionPath(double totalDistance, Iterable<LatLng> latLngList) {
        // The route length becomes the finish line for refreshUI; the note in startBtnPressed says
        // it is kept in display units.
        mTargetDistance = totalDistance;
        Log.i("test", String.format("totalDistance : %f", totalDistance));
        // The planned route is drawn in translucent blue at z-index 5, so the red track of the
        // distance covered (z-index 10) draws on top of it.
        mMap.addPolyline(
                new PolylineOptions()
                        .addAll(latLngList)
                        .width(8)
                        .color(0xaa1e90ff)
                        .geodesic(false)
                        .zIndex(5.0f));

        // The first moment a route exists, so Start becomes usable.
        mStartBtn.setEnabled(true);

        // Shows the bottom pane disabled and opens the incline panel so the route's elevation is
        // visible before starting.
        View bottom_pane = (View) mContext.findViewById(R.id.relativeLayoutBottom);
        bottom_pane.setVisibility(View.VISIBLE);
        bottom_pane.setEnabled(false);

        findViewById(R.id.relativeLayoutIncline).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.buttonIncline)).setSelected(true);
    }

    @Override
    public void onMapUtilityGetLocation(LatLng location, List<LatLng> pastPointList) {

        // The runner was created hidden at 0,0 and is revealed on the first position update.
        if(mMarkers.get(0).isVisible() == false)
            mMarkers.get(0).setVisible(true);
        mMarkers.get(0).setPosition(location);

        // The camera follows the runner at the current zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));

        // The path covered so far is drawn only once it has more than two points.
        if (pastPointList.size() > 2) {
            mMap.addPolyline(new PolylineOptions()
                    .addAll(pastPointList)
                    .width(9)
                    .color(Color.RED)
                    .geodesic(false)
                    .zIndex(10.0f));
        }

    }

    @Override
    public void onMapUtilityGetStreetView(Bitmap bitmap) {

        // Draws the received image onto a new ARGB_8888 bitmap of the same size and shows that
        // copy in the street image view.
        WeakReference<Bitmap> mutableBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888));
        Canvas canvas = new Canvas(mutableBitmap.get());
        canvas.drawBitmap(bitmap, 0, 0, null);
        mImageViewStreet.setImageBitmap(mutableBitmap.get());

    }

    @Override
    public void onMaputilityApplyStartStopLocation(LatLng startPoint, LatLng stopPoint) {

        // Called after a favorite is applied; the list then holds only the runner, so start and
        // stop land at indexes 1 and 2. Unlike hand-placed markers, they cannot be dragged.
        Marker marker = mMap.addMarker(
                new MarkerOptions()
                        .position(startPoint)
                        .title("Start")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_training_route_start))
                        .anchor(0.263f, 0.758f));
        mMarkers.add(marker);

        marker = mMap.addMarker(
                new MarkerOptions()
                        .position(stopPoint)
                        .title("Stop")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_training_route_end))
                        .anchor(0.263f, 0.758f));
        mMarkers.add(marker);


        // Zooms to 15 on the start point so that a newly chosen favorite is brought into view.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 15));

    }

    /**
     * Replaces the current route with a saved one: the map and marker list are emptied, the runner
     * is recreated at index 0, and the map utility then draws the route and calls back with its
     * start, stop and path.
     */
    private void onFavoriteItemSelected(RouteBrief routeBrief)
    {
        RouteFavorite routeFavorite = routeBrief.toRouteFavorite();
        // Storing the favorite here also stops long-press from adding waypoints to the chosen
        // route.
        TrainingActivity.routeFavorite = routeFavorite;

        // clear current route
        mMap.clear();
        // Old markers are removed before the runner is rebuilt so that the index layout starts
        // fresh.
        mMarkers.clear();

        initRunnerMarker();

        // The altitude view is passed so that it shows the saved route's elevation.
        mMapUtility.applyFavoriteRoute(routeFavorite, mADAltitudeView);
    }

    /**
     * Geocodes a place name off the UI thread and moves the camera to the first match; the Boolean
     * tells whether a place was found.
     */
    private class SearchClicked extends AsyncTask<Void,Void,Boolean>{

        private String toSearch;
        private Address address;

        public SearchClicked(String toSearch) {
            this.toSearch = toSearch;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{

                Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
                // Asks for at most one result, so a place name that matches several locations uses
                // only the first.
                List<Address> list = gc.getFromLocationName(this.toSearch, 1);
                // An empty result list means no match; the camera stays put and no message is
                // shown.
                if (list.size() == 0)
                    return false;

                address = list.get(0);
                double lat = address.getLatitude();
                double lng = address.getLongitude();
                final LatLng latLng = new LatLng(lat, lng);

                // The camera can only be moved on the UI thread, so the move is posted there from
                // this background thread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (mIsFirstZoomTo) {
                            mIsFirstZoomTo = false;
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                        }
                    }
                });



            }catch(Exception e){
                // Any geocoder failure, including a network error, is logged and shown as a long
                // toast, and the task returns false.
                Log.e("", "Something went wrong: ", e);
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Reboot your android device, and try again.", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }

            return true;
        }
    }

    // 接收服務內容
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The device extra is read for every action but is used only by the disconnect check.
            String action = intent.getAction();

            // Only the machine's own link going down counts as a disconnect.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A disconnect request is only logged; only an actual disconnect of the machine's
            // device shows the warning.
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                //	do nothing

                System.out.println("BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // disconnect bluetooth then show warning
                if (device != null && mBluetoothService != null && device.equals(mBluetoothService.getDevice()))
                    showMsgDialog();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //do nothing

            }
            else if ("CYSpecialMessageSafeKeyError".equals(action)) {

                // Each safe-key error shows or keeps the warning dialog and restarts its 3-second
                // timeout.
                showSafeKeyErrorDialog();
            }
            else if("CYSportStatusChangedNotification".equals(action))
            {
                // Button visibility follows the machine's reported status: while running, Pause
                // and Stop show; while paused, Start and Stop show.
                if(ADSportData.Status == ADFunction.CYSportStatusStart) {
                    mStartBtn.setVisibility(View.INVISIBLE);
                    mPauseBtn.setVisibility(View.VISIBLE);
                    mStopBtn.setVisibility(View.VISIBLE);

                    mStartBtn.setEnabled(false);
                    mPauseBtn.setEnabled(true);
                    mStopBtn.setEnabled(true);

                } else if(ADSportData.Status == ADFunction.CYSportStatusPause) {
                    // In pause, Start is re-enabled and now resumes through startBtnPressed's
                    // second branch.
                    mStartBtn.setVisibility(View.VISIBLE);
                    mPauseBtn.setVisibility(View.INVISIBLE);
                    mStopBtn.setVisibility(View.VISIBLE);

                    mStartBtn.setEnabled(true);
                    mPauseBtn.setEnabled(false);
                    mStopBtn.setEnabled(true);

                } else if(ADSportData.Status == ADFunction.CYSportStatusStop) {
                    // A Stop status coming from the machine itself also sends stop once, then
                    // resets the handler and opens the summary.
                    mStartBtn.setEnabled(false);
                    mPauseBtn.setEnabled(false);
                    mStopBtn.setEnabled(false);

                    // Shares the guard with stopBtnPressed, so stop is not sent a second time if
                    // the user or the target distance already stopped the workout.
                    synchronized(RouteTrainingActivity.class) {
                        if(!bStopped) {
                            bStopped = true;
                            mFunctionHandler.stop();
                        }
                    }
                    // Called after the stop is sent and before the summary screen opens.
                    mFunctionHandler.shouldReset();
                    showWorkoutSummary();
                }

                // After a stop has been requested, any later status, even a late Start or Pause,
                // leaves every control disabled.
                if(bStopped)
                {
                    mStartBtn.setEnabled(false);
                    mPauseBtn.setEnabled(false);
                    mStopBtn.setEnabled(false);
                }
            }
        }
    };

    /**
     * Sends the total-reset key, opens the summary screen and closes this one; bFinished makes
     * repeated Stop statuses do this only once.
     */
    private void showWorkoutSummary() {
        if(!bFinished) {

            bFinished = true;
            mFunctionHandler.sendKeyCommand(ADFunction.CmdKeyCommandTotalReset);

            Intent ws = new Intent(mContext, WorkoutSummaryActivity.class);
            mContext.startActivity(ws);
            // Finishing removes this screen from the back stack, so Back from the summary does not
            // return to the workout.
            mContext.finish();
        }
    }

    /**
     * Called when the machine's Bluetooth link drops; it disconnects the handler and shows a
     * warning whose OK button closes the screen.
     */
    private void showMsgDialog()
    {
        // The handler is disconnected before the dialog appears, so the session ends even if the
        // dialog is never answered.
        mFunctionHandler.disconnect();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Warning");
        alert.setMessage("Bluetooth disconnected!");
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK calls finish directly, which the Back rule does not prevent, so this closes
                // the screen even during training.
                finish();
            }
        };
        alert.setNeutralButton("OK", OkClick);
        alert.show();
    }

    /**
     * Shows a centered, transparent-background dialog with a frame animation when the machine
     * reports a safe-key error, and closes it 3 seconds after the last such error.
     */
    private void showSafeKeyErrorDialog() {

        // Repeated errors while the dialog is open do not stack new dialogs; they only restart the
        // timer below.
        if (mSafeKeyDialog == null) {
            bExceptions = true;

            mSafeKeyDialog = new Dialog(mContext, R.style.TANCStyleNoBg);
            mSafeKeyDialog.setContentView(R.layout.layout_hr_warning_dialog);
            ImageView anime_view = (ImageView) mSafeKeyDialog.findViewById(R.id.imageView1);
            mSafeKeyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mSafeKeyDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mSafeKeyDialog.show();

            // The animation is started after show, when the dialog's view is attached to a window.
            anime_view.setBackgroundResource(R.anim.safekey_warning_anime);
            AnimationDrawable frameAnimation = (AnimationDrawable) anime_view.getBackground();
            frameAnimation.start();
        }

        // Cancelling the earlier timer means a burst of errors, for example at 0 s and 2 s, closes
        // the dialog at 5 s rather than 3 s.
        if(mSafeKeyTimer != null)
            mSafeKeyTimer.cancel();
        mSafeKeyTimer = new Timer();
        // The task runs on the timer's own thread and clears the field, so the next error builds a
        // new dialog.
        mSafeKeyTimer.schedule(new TimerTask(){

            @Override
            public void run() {

                if(mSafeKeyDialog != null) {
                    mSafeKeyDialog.dismiss();
                    mSafeKeyDialog = null;
                }
            }

        }, 3000);

    }

    // 更新資料面板的Timer
    public class RefreshUITask extends TimerTask {

        /**
         * Timer tasks run on a background thread, so refreshUI, which touches views, is posted to
         * the UI thread.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUI();
                }
            });
        }
    }

}

/*
 * Runs the training home screen, which keeps a Bluetooth link to a console and unlocks the route
 * and favorites buttons once that link is ready. onCreate registers a receiver for link and
 * console broadcasts, then either opens device selection or waits with a spinning logo. The device
 * choice comes back in onActivityResult, which creates the static service and takes its function
 * handler. The receiver, onResume and tryBTDeviceSelection all use the same state checks to
 * reconnect a dropped workout. A background task seeds preloaded routes from assets when no routes
 * are stored.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.cynovia.cyapi.ADBluetoothService;
import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.zendavex.iworldphone.adapi.PullWorkoutFromIConsole;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.RouteFavorite;
import com.zendavex.iworldphone.utils.UnitGod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TrainingActivity extends Activity {

	/**
	 * Static, so the link outlives this activity instance; it is assigned in onActivityResult and
	 * cleared only by the double-back exit.
	 */
	public static ADBluetoothService mBluetoothService;

	/**
	 * Taken from the service; stays null until a device has been chosen, unless an earlier
	 * instance left the service running.
	 */
	ADFunction mFunctionHandler = null;
	BluetoothAdapter mBluetoothAdapter = null;
	Activity mContext = null;
	/**
	 * Set by the first back press and reset by a delayed task 2000 ms later.
	 */
	boolean bBackPressedInTwoSeconds = false;
	/**
	 * Created on the UI thread in onCreate and handed to the service in setBluetoothAdapter.
	 */
	Handler mHandler;

	/**
	 * Static and shared with other screens; each button listener below resets it to null before
	 * starting a route screen.
	 */
	public static RouteFavorite routeFavorite = null;

	/**
	 * Request codes that tell results apart in onActivityResult, whose switch has a case only for
	 * REQUEST_CONNECT_DEVICE.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_training);

		mContext = this;
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Disable buttons until bluedots are online
		ImageButton btn = (ImageButton) mContext.findViewById(R.id.home_button_plan_your_route);
		// Both buttons stay disabled until stopSpinningBT enables them on the ready notification.
		btn.setEnabled(false);
		btn = (ImageButton) mContext.findViewById(R.id.home_button_my_favorites);
		btn.setEnabled(false);

		// register myReceiver
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = new Handler();
		// A link kept from an earlier instance of this screen comes with its handler.
		if (mBluetoothService != null) {
			mFunctionHandler = mBluetoothService.getFunctionHandler();
		}

		IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Console broadcasts; of these, the receiver acts only on the ready and not-supported
		// actions.
		filter.addAction("CYReadyForTrainingNotification");
		filter.addAction("CYSportStatusChangedNotification");
		filter.addAction("CYNotSupportedNotification");

		// The matching unregisterReceiver is in onDestroy.
		registerReceiver(mReceiver, filter);

		// With Bluetooth on, selection starts now; otherwise the logo spins while onStart asks the
		// user to enable it.
		if (mBluetoothAdapter.isEnabled()) {
			tryBTDeviceSelection();
		} else {
			startSpinningBT();
		}


		// Seeds only when the store holds no route briefs, so later launches do not add the
		// preloaded routes again.
		if(PathUtil.getRouteBriefs().size() == 0){
			new LoadDefaultRouteTask().execute();
		}


	}

	/**
	 * Double Press BACK to exit (Don't forget to disconnect bluetooth when app exit)
	 */
	@Override
	public void onBackPressed() {
		// A second press exits only inside the window: press at 0 s shows the toast, a press at
		// 1.5 s exits, but a press at 2.5 s just shows the toast again.
		if (bBackPressedInTwoSeconds) {
			if (mBluetoothService != null) {
				// Resets sport data, stops the link and drops the static reference, so the next
				// launch goes through device selection again.
				ADSportData.clearForReconnect();
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			finish();
		} else {
			bBackPressedInTwoSeconds = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					bBackPressedInTwoSeconds = false;
				}
			}, 2000);
		}
	}

	public void onStart() {
		super.onStart();

		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			// onStart runs after onCreate and on every return to the screen, so the prompt repeats
			// while Bluetooth stays off.
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	public synchronized void onResume() {
		super.onResume();
		// Clears shared sport data each time the screen comes back, before the reconnect check
		// below reads the handler.
		ADSportData.clear();
		// when bluetooth disconnected in the middle of run we want to reconnect
		if (mBluetoothService != null && mBluetoothService.getState() == ADBluetoothService.STATE_FAILED && mFunctionHandler != null
				&& mFunctionHandler.getConnectionStatus() == ADFunction.CYConnectionStatusNotOpen
				&& mFunctionHandler.getSportStatus() == ADFunction.CYSportStatusStop) {
			// All three must hold: service failed, handler not open, and sport stopped; only then
			// is a reconnect prepared and the logo set spinning.
			ADSportData.clearForReconnect();
			startSpinningBT();
		} else if (mFunctionHandler != null) {
			// When the reconnect case does not apply, the handler's bShouldGetSportData flag is
			// turned off.
			mFunctionHandler.bShouldGetSportData = false;
		}
		// Pulls workouts on every resume, using the application context rather than this activity.
		new PullWorkoutFromIConsole(getApplicationContext()).pull();
		System.gc();
	}

	public synchronized void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);
	}


	/**
	 * View overload so a layout onClick can call the same selection logic.
	 */
	public void tryBTDeviceSelection(View view) {
		tryBTDeviceSelection();
	}

	/**
	 * Three cases: Bluetooth off asks to enable it; a connected service may reconnect its existing
	 * handler; anything else opens the device list.
	 */
	public void tryBTDeviceSelection() {
		// App must have bluetooth enabled to work
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else if (mBluetoothService != null && mBluetoothService.getState() == ADBluetoothService.STATE_CONNECTED) {
			// Service is up: only reconnect the function handler when a running workout lost its connection
			if (mFunctionHandler != null && mFunctionHandler.getConnectionStatus() == ADFunction.CYConnectionStatusNotOpen
					&& mFunctionHandler.getSportStatus() == ADFunction.CYSportStatusStop) {
				// Reuses the existing handler instead of choosing a device again.
				mFunctionHandler.connect();

				startSpinningBT();
			}
		} else {
			// after this function is executed onActivityResult(...) will be
			// executed automatically. The next steps after finding and choosing
			// a device will happen there
			Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
			// startSpinningBT follows, so the buttons stay locked until the ready notification
			// arrives.
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

			startSpinningBT();
		}
	}

	/**
	 * Shows the break and scanning icons, hides the online icon and disables both buttons;
	 * stopSpinningBT undoes each of these steps.
	 */
	private void startSpinningBT() {
		// spin our logo
		ImageView bt_scanning = (ImageView) mContext.findViewById(R.id.home_bt_scanning);
		ImageView bt_break = (ImageView) mContext.findViewById(R.id.home_bt_break);
		ImageView bt_online = (ImageView) mContext.findViewById(R.id.home_bt_online);

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_always);
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
		bt_scanning.startAnimation(animation);
		bt_break.setVisibility(View.VISIBLE);
		bt_scanning.setVisibility(View.VISIBLE);
		bt_online.setVisibility(View.GONE);
		// Disable buttons untill bluedots are online
		ImageButton btn = (ImageButton) mContext.findViewById(R.id.home_button_plan_your_route);
		btn.setEnabled(false);
		btn = (ImageButton) mContext.findViewById(R.id.home_button_my_favorites);
		btn.setEnabled(false);
	}

	/**
	 * Called only from the ready notification, so it is the one place the buttons become enabled.
	 */
	private void stopSpinningBT() {
		// stop spinning stop
		ImageView bt_scanning = (ImageView) mContext.findViewById(R.id.home_bt_scanning);
		ImageView bt_break = (ImageView) mContext.findViewById(R.id.home_bt_break);
		ImageView bt_online = (ImageView) mContext.findViewById(R.id.home_bt_online);

		bt_scanning.clearAnimation();
		bt_break.setVisibility(View.GONE);
		bt_scanning.setVisibility(View.GONE);
		bt_online.setVisibility(View.VISIBLE);
		// Enable buttons after bluedots are online
		ImageButton btn = (ImageButton) mContext.findViewById(R.id.home_button_plan_your_route);
		btn.setEnabled(true);
		btn = (ImageButton) mContext.findViewById(R.id.home_button_my_favorites);
		btn.setEnabled(true);
	}

	// Listener for Route button
	public void routeBtnPressed(View view) {
		// Both listeners reset the handler and shared sport data and open the same screen; they
		// differ only in the TrainingType they set.
		mFunctionHandler.shouldReset();
		ADSportData.clear();
		routeFavorite = null;
		ADSportData.NextView = null;
		ADSportData.TrainingType = ADSportData.TrainingTypeIRoute;

		Intent intent = new Intent(mContext, RouteTrainingActivity.class);
		startActivity(intent);
	}

	// Listener for My Favorites button.
	public void favoritesBtnPressed(View view) {
		mFunctionHandler.shouldReset();
		ADSportData.clear();
		routeFavorite = null;

		ADSportData.NextView = null;
		ADSportData.TrainingType = ADSportData.TrainingTypeIRouteFavorite;

		Intent intent = new Intent(mContext, RouteTrainingActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Start Bluetooth Service
				Intent intent = new Intent(mContext, ADBluetoothService.class);
				startService(intent);

				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

				// Attempt to connect to the device
				mBluetoothService = new ADBluetoothService();
				mBluetoothService.setBluetoothAdapter(mBluetoothAdapter, mHandler);
				mBluetoothService.connect(device, this);
				// Taken right after connect, so the receiver and button listeners use this handler
				// from then on.
				mFunctionHandler = mBluetoothService.getFunctionHandler();
			}
			break;
		}
	}
	// Handles Bluetooth connection changes and the console notifications
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read for every action, though no branch below uses it.
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				System.out.println("BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				System.out.println("BluetoothDevice.ACTION_ACL_DISCONNECTED");
				// Same three-part check as onResume, so a disconnect outside a stopped, not-open
				// session is only logged.
				if (mBluetoothService != null && mBluetoothService.getState() == ADBluetoothService.STATE_FAILED
						&& mFunctionHandler.getConnectionStatus() == ADFunction.CYConnectionStatusNotOpen
						&& mFunctionHandler.getSportStatus() == ADFunction.CYSportStatusStop) {
					// connection lost during a workout: prepare to reconnect
					ADSportData.clearForReconnect();
					startSpinningBT();
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// When the link comes up at the ACL level but the handler is not open, the
				// handler's connection is opened.
				if (mBluetoothService != null && mFunctionHandler.getConnectionStatus() == ADFunction.CYConnectionStatusNotOpen) {
					mFunctionHandler.connect();
				}
			} else if ("CYReadyForTrainingNotification".equals(action)) {
				stopSpinningBT();
				// Stores the console's client ID in the shared UnitGod field once training is
				// ready.
				UnitGod.ClientId = mFunctionHandler.getClientID();
			} else if ("CYNotSupportedNotification".equals(action)) {
				// Shows an error dialog whose Ok button only closes it.
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

				alert.setTitle("Error");
				alert.setMessage("Your Machine isn't supported.");

				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				alert.setNeutralButton("Ok", OkClick);
				alert.show();
			}
		}
	};

	/**
	 * Reads preload_routes.json in the background and stores each entry through PathUtil; its
	 * other callbacks are empty, so nothing on screen changes when it finishes.
	 */
	class LoadDefaultRouteTask extends AsyncTask<Void, String, Void>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager assets = ADApplication.getAppContext().getAssets();

			InputStream is = null;
			try {
				is = assets.open("preload_routes.json");
				String default_routes_json = IOUtils.toString(is);
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic List<RouteFavorite> type, so
				// Gson builds RouteFavorite objects rather than plain maps.
				Type listType = new TypeToken<List<RouteFavorite>>(){}.getType();

				List<RouteFavorite> favorites = gson.fromJson(default_routes_json, listType);
				for(RouteFavorite fav : favorites){
					PathUtil.storeRouteFavorite(fav);
				}
				// Entries have already been stored one by one, so clearing the list only discards
				// the parsed copies.
				favorites.clear();
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(is);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}		
	}
}

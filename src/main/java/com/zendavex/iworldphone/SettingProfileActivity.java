/*
 * Shows and edits the user profile held in the ADSettings singleton: name, account, birthday, age,
 * weight, height, gender and photo. loadData copies the stored values into the views. Edit enables
 * the fields. The wheel dialogs and the gender toggle write each picked value into ADSettings at
 * once, while the typed name is stored only when Done is pressed. Done saves through
 * ADSettings.save under a progress HUD and a five-second timeout timer. Whether Done is visible
 * acts as the edit-mode flag across resume, rotation and broadcasts. The login and logout buttons
 * follow the shared Session state.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.zendavex.iworldphone.utils.ADSettings;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.ProgressHUD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingProfileActivity extends Activity {
	

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * the gallery pick from the camera capture.
	 */
	private final static int IMAGE_PICK_RESULT_CODE = 10001;
	private final static int IMAGE_CAPTURE_RESULT_CODE = 10002;
	private final static int REQUEST_OAUTH = 20010;

	/**
	 * Shared app session from Session.sharedSession. Its state decides which of the login and
	 * logout buttons is visible, and logout goes through it.
	 */
	private Session mSession;
	
	private TextView mTextViewName = null;
	private TextView mTextViewBirthday = null;
	private TextView mTextViewWeight = null;
	private TextView mTextViewHeight = null;
	private TextView mTextViewAccount = null;
	private TextView mTextViewAge = null;
	
	private ToggleButton mToggleButtonGender = null;
	private Button mButtonEdit = null;
	private Button mButtonDone = null;
	private Button mButtonLogin = null;
	private Button mButtonLogout = null;
	private Button mButtonCamera = null;
	private ImageView mImageViewPhoto = null;
	/**
	 * HUD shown while saving. It is set back to null once dismissed, so whichever of the save
	 * callbacks or the timeout reaches it first dismisses it, and the failure dialog appears at
	 * most once per save.
	 */
	private ProgressHUD mProgressHUD=null;
	/**
	 * Set true by both save callbacks, on success and on failure alike, so a later
	 * UploadTimeoutTask run does nothing.
	 */
	private boolean     mUpLoadSuccess=false;
	/**
	 * A response whose "success" is missing or not a boolean leaves b_success false, because the
	 * JSONException is swallowed. That case leads to the login screen, the same as an explicit
	 * false.
	 */
	Session.ResponseCallback mLoginResponseCallback = new Session.ResponseCallback() {
		
		@Override
		public void call(Session session, JSONObject response) {
			boolean b_success = false;
			try {
				b_success = response.getBoolean("success");
			} catch (JSONException e) {
			}
			if(b_success) {
				mButtonLogout.setVisibility(View.VISIBLE);
				mButtonLogin.setVisibility(View.INVISIBLE);
			}
			else {
				showUserLoginView();
			}
		}
	};
	
	/**
	 * Reacts to the two actions registered in onCreate. On a finished photo download the view gets
	 * its own ARGB_8888 copy of the stored photo; a null photo clears the view. On a profile
	 * update the views are reloaded only outside edit mode, so values being edited are not
	 * overwritten.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("photo_download_completed".equals(action)) {
	            Bitmap photo = ADSettings.getInstance().getPhoto();
	            if(photo != null) {
	                WeakReference<Bitmap> dstBitmapRef = new WeakReference<Bitmap>(
	                		Bitmap.createBitmap(photo.getWidth(),
	                				photo.getHeight(),
	                				Bitmap.Config.ARGB_8888));
	                Canvas canvas = new Canvas(dstBitmapRef.get());
	                // Drawing the source at 0,0 onto a same-sized bitmap gives a pixel-for-pixel
	                // copy.
	                canvas.drawBitmap(photo, 0, 0, null);
	                mImageViewPhoto.setImageBitmap(dstBitmapRef.get());
	            }
	            else
	                mImageViewPhoto.setImageBitmap(null);
	        } else if ("profile_update_completed".equals(action)) {
	            if(mButtonDone.getVisibility() != View.VISIBLE) {
	                loadData();
	            }
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_profile);
		
		mTextViewAccount = (TextView) findViewById(R.id.textViewAccountContext);
		mTextViewName = (TextView) findViewById(R.id.textViewNameContext);
		mTextViewBirthday = (TextView) findViewById(R.id.textViewBirthdayContext);
		mTextViewWeight = (TextView) findViewById(R.id.textViewWeightContext);
		mTextViewHeight = (TextView) findViewById(R.id.textViewHeightContext);
		mTextViewAge = (TextView) findViewById(R.id.textViewAge);
		mToggleButtonGender = (ToggleButton) findViewById(R.id.toggleButtonGender);
		mSession = Session.sharedSession(getApplicationContext());
		mToggleButtonGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Gender is stored as 1 when checked and 0 otherwise. loadData shows the toggle
				// checked only for exactly 1.
				ADSettings.getInstance().setGender(isChecked ? 1 : 0);
			}
		});
		mButtonEdit = (Button) findViewById(R.id.buttonEdit);
		mButtonDone = (Button) findViewById(R.id.buttonDone);
		mButtonLogin = (Button) findViewById(R.id.buttonLogin);
		mButtonLogout = (Button) findViewById(R.id.buttonLogout);
		mButtonCamera = (Button) findViewById(R.id.buttonCamera);
		mImageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
		
		mSession = Session.sharedSession(this.getApplicationContext());
		
		this.loadData();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("photo_download_completed");
		filter.addAction("profile_update_completed");
		this.registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Edit mode is not a field of its own. It is saved as whether Done is visible, the same
		// test used in onResume and the receiver.
		outState.putBoolean("editable", mButtonDone.getVisibility() == View.VISIBLE);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		boolean editable = savedInstanceState.getBoolean("editable");
		// This runs after onCreate's loadData and before onResume. Re-entering edit mode here
		// makes Done visible, so onResume skips its reload. The null view is fine because
		// buttonEditPressed never reads it.
		if(editable) {
			this.buttonEditPressed(null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs before the reload so the login and logout buttons match the session. With an open
		// session it also sends a user data request on every resume.
		onSessionStateChanged();
		// Reloading on every resume picks up changes made while another activity was in front,
		// such as after logout or login. In edit mode the typed name is not stored yet, and the
		// other fields are stored as they are picked, so nothing is reloaded.
		if(mButtonDone.getVisibility() != View.VISIBLE) {
			this.loadData();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Enters edit mode. The name becomes editable; birthday, weight, height and gender become
	 * clickable; Done replaces Edit; and the camera button is enabled.
	 */
	public void buttonEditPressed(View view) {
		mTextViewName.setEnabled(true);
		mTextViewBirthday.setClickable(true);
		mTextViewWeight.setClickable(true);
		mTextViewHeight.setClickable(true);
		mToggleButtonGender.setClickable(true);
		mButtonEdit.setVisibility(View.INVISIBLE);
		mButtonDone.setVisibility(View.VISIBLE);
		mButtonCamera.setEnabled(true);
	}
	
	public void buttonDonePressed(View view) {
		  // The HUD is shown and the flag reset before save starts, so the callbacks and the
		  // timeout task both find them in a known state.
		  mProgressHUD = ProgressHUD.show(this, "Uploading...", true, false,null);
		mUpLoadSuccess=false;
		// Only the name is written here. The other fields were already stored when they were
		// picked.
		ADSettings.getInstance().setName(mTextViewName.getText().toString());
		
		mTextViewName.setEnabled(false);
		mTextViewBirthday.setClickable(false);
		mTextViewWeight.setClickable(false);
		mTextViewHeight.setClickable(false);
		mToggleButtonGender.setClickable(false);
		mButtonEdit.setVisibility(View.VISIBLE);
		mButtonDone.setVisibility(View.INVISIBLE);
		mButtonCamera.setEnabled(false);
		// shows the timeout dialog if the upload has not finished after 5 seconds
		final Timer timer=new Timer();
		timer.schedule(new UploadTimeoutTask(),5000);
		// Both callbacks set the flag and cancel the timer. Only failure shows the dialog, and
		// only while the HUD is still up. If the timeout already fired, the HUD is null and no
		// second dialog appears.
		ADSettings.getInstance().save(this, new ADSettings.ADSettingsSyncCallback() {
			
			@Override
			public void callOnFinish(ADSettings settings) {
				mUpLoadSuccess=true;
				timer.cancel();
           	    if(mProgressHUD!=null)
           	    {
           	    	mProgressHUD.dismiss();
           	    	mProgressHUD=null;
           	    }
			}
			
			@Override
			public void callOnFail() {
				mUpLoadSuccess=true;
				timer.cancel();
				System.out.println("callOnFail");
           	    if(mProgressHUD!=null)
           	    {
           	    	mProgressHUD.dismiss();
           	    	mProgressHUD=null;
           	        ShowNetworkConnectFailDialog();
           	    }
			}
		});
	}
	
	public void buttonLoginPressed(View view) {
		this.showUserLoginView();
	}
	
	private void showUserLoginView() {
		// Finishing this activity after starting the login screen keeps it from staying underneath
		// the login screen in the back stack.
		Intent mIntent = new Intent(this, ProfileLoginActivity.class);
		startActivity(mIntent);
		finish();
		
		System.gc();
	}
	
	private void onSessionStateChanged() {
        // Any state other than OPENED shows the login button.
        if (mSession.getSessionState() == SessionState.OPENED) {
        	mButtonLogin.setVisibility(View.INVISIBLE);
        	mButtonLogout.setVisibility(View.VISIBLE);
        	mSession.getUserData(null);
        }
        else {
        	mButtonLogin.setVisibility(View.VISIBLE);
        	mButtonLogout.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Closes any active Facebook session and clears its token before logging out the app session.
	 * Local data is wiped only when the logout response leaves the session closed. Then ADSettings
	 * is reset, the views are reloaded empty, training records are cleared and the pull date
	 * returns to a fixed start value. Otherwise nothing local changes.
	 */
	public void buttonLogoutPressed(View view) {
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if(session != null)
			session.closeAndClearTokenInformation();
		mSession.logout(new Session.ResponseCallback() {
			@Override
			public void call(Session session, JSONObject response) {
				if(session.getSessionState().isClosed()) {
					onSessionStateChanged();
					ADSettings.getInstance().resetData();
					loadData();
					PathUtil.clearTrainingRecords();
					session.getPreference().setPullDate("2013-01-01 01:00:00");
				}
			}
		});
	}
	
	public void buttonCameraOnPressed(View v) {
		// Shows the two photo choices that onCreateOptionsMenu adds.
		openOptionsMenu();
	}
	
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the values switched on in onOptionsItemSelected.
		menu.add(0, 0, 0, "Take a photo");
		menu.add(0, 1, 1, "Pick a photo from camera roll");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 opens the camera, which returns a small bitmap in the "data" extra because no
		// output file is given. Id 1 opens an image picker. True is returned for every id,
		// including unknown ones.
		int item_id = item.getItemId();
		switch(item_id) {
			case 0:
				Intent intent_take_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent_take_photo, IMAGE_CAPTURE_RESULT_CODE);
				break;
			case 1:
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_PICK_RESULT_CODE);
				break;
		}
		return true;
	}
	
	/**
	 * Copies every profile field from ADSettings into the views. A null birthday and a weight or
	 * height of zero show as empty text, so zero means not set.
	 */
	private void loadData() {
		mTextViewName.setText(ADSettings.getInstance().getName());
		mTextViewAccount.setText(ADSettings.getInstance().getAccount());
		
		Date birthday = ADSettings.getInstance().getBirthday();
		if(birthday != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			String strBirthday = sdf.format(birthday);
			mTextViewBirthday.setText(strBirthday);
		}
		else {
			mTextViewBirthday.setText("");
		}
		float weight = ADSettings.getInstance().getWeight();
		if(weight != 0.0f) {
			// The stored number is shown rounded with the unit of the current preference; 70.4 in
			// metric shows "70 KGS".
			String strWeight = String.format("%d %s", Math.round(weight), PreferenceHelper.getInstance().isMetric() ? "KGS" : "LBS");
			mTextViewWeight.setText(strWeight);
		}
		else {
			mTextViewWeight.setText("");
		}
		mToggleButtonGender.setChecked(ADSettings.getInstance().getGender() == 1);
		
		float height = ADSettings.getInstance().getHeight();
		if(height != 0) {
			if(PreferenceHelper.getInstance().isMetric()) {
				String strHeight = String.format("%d cm.", Math.round(height));
				mTextViewHeight.setText(strHeight);
			}
			else {
				// In imperial mode height is stored in feet with a fraction. For 5.75, ft is 5 and
				// inches is round(0.75 * 12) = 9, which shows 5'9".
				int ft = (int)height;
				int inches = Math.round((height - ft) * 12);
				String strHeight = String.format("%d'%d\"", ft, inches);
				mTextViewHeight.setText(strHeight);
			}
		}
		else {
			mTextViewHeight.setText("");
		}
		mTextViewAge.setText(ADSettings.getInstance().getAgeString());
		
		Bitmap photo = ADSettings.getInstance().getPhoto();
		if(photo != null) {
			// The view gets a copy of the stored photo, as in the receiver.
			WeakReference<Bitmap> dstBitmapRef = new WeakReference<Bitmap>(
            		Bitmap.createBitmap(photo.getWidth(),
            				photo.getHeight(),
            				Bitmap.Config.ARGB_8888));
            Canvas canvas = new Canvas(dstBitmapRef.get());
            canvas.drawBitmap(photo, 0, 0, null);
            mImageViewPhoto.setImageBitmap(dstBitmapRef.get());
		}
		else
			mImageViewPhoto.setImageBitmap(null);
	}
	public void buttonBackOnPressed(View view) {
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// ADSettings.load runs before finishing, so the singleton is refreshed by load whenever
		// the screen is left this way, whether or not Done was pressed.
		ADSettings.getInstance().load();
		this.finish();
		System.gc();
	}
	/**
	 * Wheel positions are offsets. The year index is year minus 1900, the month index is the
	 * zero-based Calendar month, and the day index is day minus 1. The year wheel covers 1900
	 * through the current year, the month wheel 1 to 12 and the day wheel 1 to 31 until the first
	 * change narrows them.
	 */
	public void textViewBirthdayContextOnPressed(View view) {
		// custom dialog
    	final Dialog dialog = new Dialog(this, R.style.DialogStyle);
		dialog.setContentView(R.layout.dialog_with_three_wheel);

		
		final WheelView wheelViewYear = (WheelView)dialog.findViewById(R.id.wheelView1);
		
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		NumericWheelAdapter adapterGlobalYear = new NumericWheelAdapter(this,
    			1900, year, "%d");
		adapterGlobalYear.setItemResource(R.layout.wheel_item);
		adapterGlobalYear.setItemTextResource(R.id.text);
		wheelViewYear.setViewAdapter(adapterGlobalYear);
		wheelViewYear.setCyclic(false);
		final WheelView wheelViewMonth = (WheelView)dialog.findViewById(R.id.wheelView2);
		final NumericWheelAdapter adapterGlobalMonth = new NumericWheelAdapter(this,
    			1, 12, "%d");
		adapterGlobalMonth.setItemResource(R.layout.wheel_item);
		adapterGlobalMonth.setItemTextResource(R.id.text);
		wheelViewMonth.setViewAdapter(adapterGlobalMonth);
		wheelViewMonth.setCyclic(false);
		final WheelView wheelViewDay = (WheelView)dialog.findViewById(R.id.wheelView3);
		final NumericWheelAdapter adapterGlobalDay = new NumericWheelAdapter(this,
				1, 31, "%d");
		adapterGlobalDay.setItemResource(R.layout.wheel_item);
		adapterGlobalDay.setItemTextResource(R.id.text);
		wheelViewDay.setViewAdapter(adapterGlobalDay);
		wheelViewDay.setCyclic(false);
		// limits the month and day wheels so that no date after today can be picked
		OnWheelChangedListener valueListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				calendar.setTime(new Date());
				int nowYear = calendar.get(Calendar.YEAR);
				int nowMonth = calendar.get(Calendar.MONTH);
				int nowDate = calendar.get(Calendar.DATE);
				if(wheel == wheelViewYear) {
					int max_months = -1;
					// Choosing the current year limits months to today's month; in April, MONTH is
					// 3, so max_months is 4. Leaving the current year restores 12. Any other year
					// change keeps the existing month adapter. An out-of-range month index is
					// pulled back to the last month.
					if(nowYear == newValue + 1900) {
						max_months = nowMonth + 1;
					}
					else if(nowYear == oldValue + 1900) {
						max_months = 12;
					}
					if(max_months != -1) {
						int month_index = wheelViewMonth.getCurrentItem();
						NumericWheelAdapter adapterMonth = new NumericWheelAdapter(SettingProfileActivity.this,
				    			1, max_months, "%d");
						adapterMonth.setItemResource(R.layout.wheel_item);
						adapterMonth.setItemTextResource(R.id.text);
				        wheelViewMonth.setViewAdapter(adapterMonth);
				        wheelViewMonth.setCyclic(false);
						if(month_index >= max_months)
							wheelViewMonth.setCurrentItem(max_months - 1);
					}
				}
				// Days stop at today's date in the current year and month. Otherwise they stop at
				// that month's length, for example 29 for February 2000. Setting day 1 first keeps
				// a larger current day from rolling the calendar into the next month before
				// getActualMaximum reads it.
				int max_days;
				int date_index = wheelViewDay.getCurrentItem();
				if(nowYear == wheelViewYear.getCurrentItem() + 1900 && nowMonth == wheelViewMonth.getCurrentItem()) {
					max_days = nowDate;
				}
				else {
					calendar.set(wheelViewYear.getCurrentItem() + 1900, wheelViewMonth.getCurrentItem(), 1);
					max_days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				}
				NumericWheelAdapter adapterDay = new NumericWheelAdapter(SettingProfileActivity.this,
			    			1, max_days, "%d");
				adapterDay.setItemResource(R.layout.wheel_item);
				adapterDay.setItemTextResource(R.id.text);
		        wheelViewDay.setViewAdapter(adapterDay);
		        // After any year or month change the day wheel becomes cyclic, although it starts
		        // non-cyclic.
		        wheelViewDay.setCyclic(true);
		        if(date_index >= max_days)
					wheelViewDay.setCurrentItem(max_days - 1);
			}
		};
		// Only the year and month wheels can change the valid ranges, so the day wheel gets no
		// listener.
		wheelViewYear.addChangingListener(valueListener);
		wheelViewMonth.addChangingListener(valueListener);
		
		View buttonOk = dialog.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The month index goes straight into Calendar's zero-based month, and the day
				// index gets 1 added. Hour and minute keep whatever the calendar last held.
				calendar.set(wheelViewYear.getCurrentItem() + 1900, wheelViewMonth.getCurrentItem(), wheelViewDay.getCurrentItem() + 1);
				Date birthday = calendar.getTime();
				ADSettings.getInstance().setBirthday(birthday);
				// The dialog writes the birthday as yyyy-MM-dd, while loadData writes yyyy/MM/dd.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String strBirthday = sdf.format(birthday);
				mTextViewBirthday.setText(strBirthday);
				// age
				mTextViewAge.setText(ADSettings.getInstance().getAgeString());
				
				dialog.dismiss();
			}
		});
		View buttonCancel = dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		Date birthday = ADSettings.getInstance().getBirthday();
		// With no stored birthday the wheels start at today.
		if(birthday == null)
			birthday = new Date();
		calendar.setTime(birthday);
		int index_year = calendar.get(Calendar.YEAR);
		int index_month = calendar.get(Calendar.MONTH);
		int index_date = calendar.get(Calendar.DATE);
		
		wheelViewYear.setCurrentItem(index_year - 1900);
		wheelViewMonth.setCurrentItem(index_month);
		wheelViewDay.setCurrentItem(index_date - 1);
		dialog.show();
	}
	public void textViewWeightContextOnPressed(View view) {
    	final Dialog dialog = new Dialog(this, R.style.DialogStyle);
		dialog.setContentView(R.layout.dialog_with_wheel);

		// The wheel index is weight minus baseValue. In metric, 70 kg is index 50 in the 20–150
		// range. In imperial the range is 43–331 LBS.
		int baseValue;
		NumericWheelAdapter weightAdapter;
		if(PreferenceHelper.getInstance().isMetric()) {
			{
				baseValue = 20;
				weightAdapter = new NumericWheelAdapter(this, baseValue, 150, "%d KGS");
			}
		}
		else {
			baseValue = 43;
			weightAdapter = new NumericWheelAdapter(this, baseValue, 331, "%d LBS");
		}
		final WheelView wheelView = (WheelView)dialog.findViewById(R.id.wheelView);
		weightAdapter.setItemResource(R.layout.wheel_item);
		weightAdapter.setItemTextResource(R.id.text);
        wheelView.setViewAdapter(weightAdapter);		
		wheelView.setCurrentItem(Math.round(ADSettings.getInstance().getWeight()) - baseValue);
        wheelView.setCyclic(false);
        View buttonOk = dialog.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The stored weight is the plain number in the unit of the current preference;
				// only the label changes.
				float weight = wheelView.getCurrentItem();
           	 	weight += baseValue;
           	 	ADSettings.getInstance().setWeight(weight);
           	 	String strWeight = String.format("%d %s", Math.round(weight), PreferenceHelper.getInstance().isMetric() ? "KGS" : "LBS");
           	 	mTextViewWeight.setText(strWeight);
           	 	
           	 	dialog.dismiss();
			}
		});
		View buttonCancel = dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void textViewHeightContextOnPressed(View view) {
    	final Dialog dialog = new Dialog(this, R.style.DialogStyle);
		dialog.setContentView(R.layout.dialog_with_wheel);

		final WheelView wheelView;
		wheelView = (WheelView)dialog.findViewById(R.id.wheelView);
		// HeightAdapter builds its list from the metric preference, so the index math below must
		// use the same preference.
		wheelView.setViewAdapter(new HeightAdapter(this));

		float height = ADSettings.getInstance().getHeight();
		int selectedIndex;
		if(PreferenceHelper.getInstance().isMetric()) {
			// In metric the index is whole centimetres minus 100; 175.6 cm truncates to index 75.
			selectedIndex = (int)height - 100;
		}
		else {
			// the imperial list starts at 3'3"
			int baseValue = 3 * 12 + 3;
			// Stored feet are turned into inches before subtracting the 39-inch base. 5.75 ft
			// becomes 69 inches, which is index 30.
			height *= 12;
			selectedIndex = Math.round(height - baseValue);
		}
		wheelView.setCurrentItem(selectedIndex);
        wheelView.setCyclic(false);
 
        View buttonOk = dialog.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
           	 	int v = wheelView.getCurrentItem();
           	 	float height;
           	 	if(PreferenceHelper.getInstance().isMetric()) {
           	 		// In metric the index maps back as centimetres, index plus 100.
           	 		height = v + 100;
           	 		String strHeight = String.format("%d cm.", Math.round(height));
               	 	mTextViewHeight.setText(strHeight);
           	 	}
           	 	else {
           	 		int baseValue = 3 * 12 + 3;
           	 		// Index 30 gives 69 inches, stored as 5.75 ft and shown as 5'9".
           	 		height = (float)v + baseValue;
           	 		height /= 12.0f;
           	 		int ft = (v + baseValue) / 12;
           	 		int inches = Math.round((height - ft) * 12);
               	 	String strHeight = String.format("%d'%d\"", ft, inches);
                 	mTextViewHeight.setText(strHeight);
           	 	}
           	 	
           	 	ADSettings.getInstance().setHeight(height);
           	 	
           	 	dialog.dismiss();
			}
		});
		View buttonCancel = dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Scales the bitmap so its longer side equals the limit and keeps the aspect ratio, without
	 * filtering. A 1000x600 bitmap with a limit of 447 becomes 447x268. A bitmap that already fits
	 * is returned as it is.
	 */
	private Bitmap getBitmapWithMaxSize(Bitmap theBitmap, int theMaxSize) {
		Bitmap result = null;
		
		  int h = theBitmap.getHeight();
		  int w = theBitmap.getWidth();
		  int maxSize = theMaxSize;

		// resize only if its size exceeds maxSize
		  if ((h > maxSize) || (w > maxSize)) {
		    int newHeight = h;
		    int newWidth = w;

		    if (h > w) {
		      newHeight = maxSize;
		      newWidth = (int) (w * ((float) maxSize / h));
		    } else {
		      newWidth = maxSize;
		      newHeight = (int) (h * ((float) maxSize / w));
		    }
		    result = Bitmap.createScaledBitmap(theBitmap, newWidth, newHeight, false);
		    
		  }

		  // not resized
		  if (result == null)
		    result = theBitmap;

		return result;
	}
	/**
	 * Decodes the image at the URI at reduced size and rotates it upright. The first decode reads
	 * only the bounds, so its result is null; the stream is then reopened because that pass
	 * consumed it. The sample size is a power of two, chosen by rounding on a log scale, so the
	 * result can fall above or below the limit.
	 */
	private Bitmap getBitmapWithMaxSize(Uri theContentUri, int theSize) {
		Bitmap result = null;
		InputStream in;
		try {
			in = getContentResolver().openInputStream(theContentUri);
			//Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			result = BitmapFactory.decodeStream(in, null, options);
			in.close();

			//The new size we want to scale to
			final int REQUIRED_SIZE=theSize;
			int scale = 1;
			if (options.outHeight > REQUIRED_SIZE || options.outWidth > REQUIRED_SIZE){
			    // Examples with a limit of 447: a longest side of 3000 gives log(0.149)/log(0.5) ≈
			    // 2.75, which rounds to 3, so the scale is 8 and the side is about 375. A side of
			    // 1000 gives about 1.16, which rounds to 1, so the scale is 2 and the side is 500.
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / 
			       (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}
			
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = getContentResolver().openInputStream(theContentUri);
			result = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			if(result == null) {
				return null;
			}
			
			String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
			CursorLoader cursorLoader;
			cursorLoader = new CursorLoader(SettingProfileActivity.this, theContentUri, orientationColumn, null, null, null);
	        // Calling loadInBackground directly runs the query on the calling thread. Without a
	        // row, orientation stays 0 and no rotation is applied.
	        Cursor cur = cursorLoader.loadInBackground();
	        int orientation = 0;
	        if(cur !=null && cur.moveToFirst()) {
	        	orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
	        }
	        if(cur != null) {
	        	cur.close();
	        }
	        
	        int width = result.getWidth();
			int height = result.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Rotates the decoded bitmap by the stored orientation, with filtering on.
			result = Bitmap.createBitmap(result, 0, 0, width, height, matrix, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If the stream cannot be opened or decoded, the method returns null.
		return result;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only OK results for the two request codes are handled; everything else is ignored.
		switch(requestCode) {
			case IMAGE_PICK_RESULT_CODE:
				if(resultCode == RESULT_OK) {
		    		Uri selectImageUri = data.getData();
		    		
		    		// Picked images are decoded near the 447 limit. If decoding fails, the shown
		    		// photo and ADSettings stay as they were.
		    		Bitmap resBitmap = getBitmapWithMaxSize(selectImageUri, 447);
	    		if(resBitmap == null) {
	    			break;
	    		}
		            WeakReference<Bitmap> dstBitmapRef = new WeakReference<Bitmap>(
		            		Bitmap.createBitmap(resBitmap.getWidth(),
		            				resBitmap.getHeight(),
		            				Bitmap.Config.ARGB_8888));
		    		Canvas canvas = new Canvas(dstBitmapRef.get());
		    		canvas.drawBitmap(resBitmap, 0, 0, null);
		            
		            // The bitmap shown in the view is recycled before the new copy replaces it.
		            // This cast assumes the view holds a BitmapDrawable.
		            Drawable last = mImageViewPhoto.getDrawable();
		            if(last != null) {
		            	Bitmap b = ((BitmapDrawable)last).getBitmap();
		            	if(b != null)
		            		b.recycle();
		            }
		    		mImageViewPhoto.setImageBitmap(dstBitmapRef.get());
		    		// The same copy goes to the view and to ADSettings, to be uploaded on the next
		    		// Done.
		    		ADSettings.getInstance().setPhoto(dstBitmapRef.get());
		    	}
				break;
			case IMAGE_CAPTURE_RESULT_CODE:
				if(resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// The camera's "data" thumbnail is capped at 447 by the in-memory scaler and
					// then handled like a picked image.
					Bitmap resBitmap = (Bitmap) extras.getParcelable("data");
					if(resBitmap != null) {
						resBitmap = getBitmapWithMaxSize(resBitmap, 447);
						WeakReference<Bitmap> dstBitmapRef = new WeakReference<Bitmap>(
				        		Bitmap.createBitmap(resBitmap.getWidth(),
				        				resBitmap.getHeight(),
				        				Bitmap.Config.ARGB_8888));
				        Canvas canvas = new Canvas(dstBitmapRef.get());
				        canvas.drawBitmap(resBitmap, 0, 0, null);
				        
				        Drawable last = mImageViewPhoto.getDrawable();
				        if(last != null) {
				        	Bitmap b = ((BitmapDrawable)last).getBitmap();
				        	if(b != null)
				        		b.recycle();
				        }
				        mImageViewPhoto.setImageBitmap(dstBitmapRef.get());
				        ADSettings.getInstance().setPhoto(dstBitmapRef.get());
					}
				}
				break;
		}
	}
	
	/**
	 * Provides wheel text for heights, built once per construction. Metric has 101 entries,
	 * 100–200 cm. Imperial has 41 entries: 9 for 3 ft, 12 each for 4 and 5 ft, and 8 for 6 ft.
	 * These are indices 0–40, which match the dialog's base of 39 inches.
	 */
	private class HeightAdapter extends AbstractWheelTextAdapter {
		private List<String> mItemTexts = new ArrayList<String>();
		// Constructors
		public HeightAdapter(Context context) {
			super(context, R.layout.wheel_item, NO_RESOURCE);
			
			setItemTextResource(R.id.text);
			if(PreferenceHelper.getInstance().isMetric()) {
				for(int val = 100; val <= 200; val++) {
					mItemTexts.add(String.format("%d cm", val));
				}
			}
			else {
				// 3'3" up to 6'7"
				for(int ft = 3; ft <= 6; ft++) {
					// The first foot starts at 3 inches, so the list begins at 3'3".
					for(int inch = ft == 3 ? 3 : 0; inch < 12; inch++) {
						mItemTexts.add(String.format("%d'%d\"", ft, inch));
						// The break ends the 6 ft row at 6'7", and the outer loop ends with it.
						if(ft == 6 && inch >= 7)
							break;
					}
				}
			}
		}

		@Override
		public int getItemsCount() {
			return mItemTexts.size();
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return mItemTexts.get(index);
		}
	}
	/**
	 * Shown when the save fails or times out. It cannot be cancelled, so it closes only through
	 * its OK button.
	 */
	private void ShowNetworkConnectFailDialog() {
	     AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
	                MyAlertDialog.setTitle("Warning");
	                MyAlertDialog.setMessage("Network connection timeout!");
	                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                   
	                  }
	                };
	                MyAlertDialog.setNeutralButton("OK", OkClick);
	                MyAlertDialog.setCancelable(false);
	                MyAlertDialog.show();
	}
	/**
	 * Runs on the Timer thread and moves to the UI thread before touching the HUD. It acts only if
	 * no save callback has set the flag and the HUD is still up. A save finishing later then finds
	 * the HUD null and shows nothing more.
	 */
	public class UploadTimeoutTask extends TimerTask
	{
		@Override
		public void run() {
			SettingProfileActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					 if(mUpLoadSuccess==  false)
					 {
			           	    if(mProgressHUD!=null)
			           	    {
			           	    	mProgressHUD.dismiss();
			           	    	mProgressHUD=null;
			           	        ShowNetworkConnectFailDialog();
			           	    }
					 }
				}});
		}
	}
		
}

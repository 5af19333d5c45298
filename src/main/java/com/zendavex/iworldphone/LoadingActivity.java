/*
 * Bridges the training screen to the equipment start. It reuses the Bluetooth service held in
 * TrainingActivity's static field and, on first resume, sends the user's profile and the route
 * sport mode. It then waits on broadcasts: loading-tick broadcasts advance a red progress bar, and
 * a waiting-for-start or start-status broadcast runs a countdown of 3. When the countdown ends it
 * stamps the start time, sends route info, starts route mode and closes the screen. A stop status
 * with the reset flag set clears the countdown and closes the screen instead.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynovia.cyapi.ADBluetoothService;
import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.zendavex.iworldphone.utils.CountDownAnimation;
import com.zendavex.iworldphone.utils.PreferenceHelper;

import java.util.Date;

public class LoadingActivity extends Activity {

	Activity mContext = null;
	ADFunction mFunctionHandler = null;
	BluetoothAdapter mBluetoothAdapter = null;                      
	ADBluetoothService mBluetoothService = null;  
	/**
	 * Number of loading-tick broadcasts that fill the bar; with 2, each tick adds 50 percent.
	 */
	int iTotalLoadingTick = 2;
	int iCurrentLoadingTick = 0;
	/**
	 * None of these flags is ever cleared. So startLoading runs at most once per instance, and the
	 * start-status path starts the countdown at most once; bStartTraining is set when the
	 * countdown finishes.
	 */
	boolean bLoadingStarted = false;
	boolean bStartCountdown = false;
	boolean bStartTraining = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        mContext = this;

        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The service comes from TrainingActivity's static field; if it is null here,
        // mFunctionHandler stays null.
        mBluetoothService = TrainingActivity.mBluetoothService;
        if(mBluetoothService != null){
        	mFunctionHandler = mBluetoothService.getFunctionHandler();
        }
        
        ProgressBar pbLoadingProgress = (ProgressBar) findViewById(R.id.progressBar1);
        pbLoadingProgress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        pbLoadingProgress.setProgress(0);
        
        
        // The custom action strings are matched by exact text in mReceiver, so renaming one means
        // changing both places.
        IntentFilter filter = new IntentFilter();
     
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("CYSportStatusChangedNotification");
        filter.addAction("CYWaitingForStartBtnNotification");
        filter.addAction("CYLoadingTickNotification");
        // Registered here and unregistered in onDestroy, so broadcasts keep arriving across pause
        // and resume for as long as the activity exists.
        registerReceiver(mReceiver, filter);
    }

	@Override
	 public synchronized void onResume() {
	    super.onResume();
	    
            System.gc();
            
            if(bLoadingStarted == false){
            	bLoadingStarted = true;
            	startLoading();
            }
	 }
	 
	@Override
	 public void onDestroy() {
	    super.onDestroy();
	    
	    // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
	    // registered throws IllegalArgumentException.
	    unregisterReceiver( mReceiver);
	    mFunctionHandler = null;
	    mBluetoothAdapter = null;                      
	    mBluetoothService = null;
	    
	    System.gc();
	 }
	
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	/**
	 * Left empty so the back key cannot leave this screen; it closes only through finish() at the
	 * countdown end or in the stop-with-reset branch.
	 */
	@Override
    public void onBackPressed() {
    }
	
    
    private void startGears(){
		
		TextView countDownNumberText = (TextView) findViewById(R.id.countdown_text);
	        
		// A new countdown object is built on each call, from the countdown text view and a count
		// of 3.
		final CountDownAnimation countDownAnimation = new CountDownAnimation(countDownNumberText, 3);
	    
		// Shrinks from full size to nothing on both axes, pivoting on the view's centre (0.5 of
		// its own width and height).
		Animation gradualInvisible = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		countDownAnimation.setAnimation(gradualInvisible);
	    countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {

			@Override
			public void onCountDownEnd(CountDownAnimation animation) {
				// The start time and route info are set before startRouteMode, so the route begins
				// with the stamp and total distance already sent; the incline sent is 0.
				ADSportData.StartTime = new Date();
    	    	mFunctionHandler.sendIRouteInfoWithCurrentIncline(0, ADSportData.TotalDistance);
                mFunctionHandler.startRouteMode();
                bStartTraining=true;
                mContext.finish();
			}});  
	  	countDownAnimation.start();
	}
    
    private void stopGears(){
		
		TextView countDownNumberText = (TextView) findViewById(R.id.countdown_text);
	 	// Only the animation currently attached to the countdown view is cleared.
	 	countDownNumberText.clearAnimation();
	}
    
    private void startLoading(){
		
		// Defaults are kilometres and male; each preference can only switch away from its default,
		// and the client-id checks below can override the unit again.
		byte byUnit = ADFunction.CYUnitKm, bySex = ADFunction.UserInfoSexMale;
		PreferenceHelper pfUserPref = new PreferenceHelper(mContext);
		if(pfUserPref.isMetric() == false){
			byUnit = ADFunction.CYUnitMi;
		}
		
		// some client ids force a fixed unit
		if(mFunctionHandler.getClientID() == ADFunction.ProtocolTypeDknRoute1 ) byUnit=ADFunction.CYUnitKm;
		if(mFunctionHandler.getClientID() == ADFunction.ProtocolTypeDknRoute2) byUnit=ADFunction.CYUnitMi;
		
		if(pfUserPref.isMale() == false){
			bySex = ADFunction.UserInfoSexFemale;
		}
		
		// For this client the stored height and weight are scaled before sending, e.g. height 170
		// becomes 66.3 and weight 70 becomes about 31.75; other clients get the stored values
		// unchanged.
		if( mFunctionHandler.getClientID() ==ADFunction.ProtocolTypeDknRoute2)
			mFunctionHandler.setUserInfo(pfUserPref.getAge(), bySex, pfUserPref.getHeight() * 0.39, pfUserPref.getWeight() * 0.45359, byUnit);
		else
			mFunctionHandler.setUserInfo(pfUserPref.getAge(), bySex, pfUserPref.getHeight(), pfUserPref.getWeight(), byUnit);
		
		// route mode
		mFunctionHandler.setSportMode(ADFunction.CYSportModeIRoute);
    	// Sent after the user info and the sport mode, keeping that call order to the handler.
    	mFunctionHandler.setSportTarget(0, 0, 0, 0, 1.0, 0, byUnit);
	}
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
    	@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)||BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            	
            } else if ("CYWaitingForStartBtnNotification".equals(action)){
            	// This path calls startGears without checking or setting bStartCountdown.
            	startGears();
            }
        	else if ("CYLoadingTickNotification".equals(action)){
        		iCurrentLoadingTick++;
            	// Example: the first tick gives 1/2*100 = 50 and the second gives 100; the float
            	// is truncated to an int for setProgress.
            	float fpercent = ((float)iCurrentLoadingTick / (float)iTotalLoadingTick) * 100f;
            	ProgressBar pbLoadingProgress = (ProgressBar) findViewById(R.id.progressBar1);
            	pbLoadingProgress.setProgress((int)fpercent);
            } 
            else if ("CYSportStatusChangedNotification".equals(action)){
            	
            	// status 2: started, action 1: start button pressed
            	if(ADSportData.Status == ADFunction.CYSportStatusStart){
            		if(ADSportData.StatusAction == 1){
            			// bStartCountdown makes repeated start-status broadcasts run the countdown
            			// only once.
            			if(bStartCountdown == false){
            				startGears();
            				bStartCountdown = true;
            			}
            		}
            		
            	}
            	if(ADSportData.Status == ADFunction.CYSportStatusPause){
            		if(ADSportData.StatusAction == 1){
        				
            		}
        		}
            
            	// status 1: stopped, reset 1: reset button pressed
            	if(ADSportData.Status == ADFunction.CYSportStatusStop){
            		if(ADSportData.StatusRest == 1){
            			// The countdown view's animation is cleared before the activity finishes.
            			stopGears();
            			mContext.finish();
            		}
            	}
            } 
        }
    };
}

/*
 * Hosts the app's three tabs, Training, Settings and My Log, each backed by its own activity
 * started through an Intent, and keeps the screen on. A receiver, registered for the life of the
 * activity, switches tabs when either of two custom broadcasts arrives. The login broadcast also
 * sets the static SHOW_LOGIN_PAGE flag. Crash reporting starts only in non-debuggable builds.
 */
package com.zendavex.iworldphone;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import roboguice.activity.RoboTabActivity;

public class MainActivity extends RoboTabActivity {
	
	public static final String GoBackToTrainingPage = "_go_back_to_training_page_";
	public static final String GoToLoginPage = "_go_to_login_page_";
	
	/**
	 * Static, so its value outlives this instance and is shared process-wide; this class only ever
	 * sets it to true.
	 */
	public static boolean SHOW_LOGIN_PAGE = false;
	
	TabActivity mContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         
		// Reads the debuggable bit from the installed application's flags rather than from
		// BuildConfig.
		boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		
		if(isDebuggable == false)
			Crashlytics.start(this);
		
		setContentView(R.layout.activity_main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;
		
        setTabs();
    
        IntentFilter filter = new IntentFilter();
        filter.addAction(GoBackToTrainingPage);
        filter.addAction(GoToLoginPage);
        registerReceiver(mReceiver, filter);
        
    }
	
	@Override
	protected void onDestroy() {
	 	// Unregistered before super.onDestroy, matching the registration in onCreate.
	 	unregisterReceiver(mReceiver);
	 	super.onDestroy();
	}
	
    /**
     * The order here fixes the tab indices the receiver uses: 0 is Training, 1 Settings, 2 My Log.
     */
    private void setTabs(){
    	 addTab("Training", R.drawable.tabbar_training, TrainingActivity.class);
         addTab("Settings", R.drawable.tabbar_setting, SettingActivity.class);
         addTab("My Log", R.drawable.tabbar_information, TrainingRecordActivity.class);
    }
         
    private void addTab(String label, int drawableId, Class<?> c){
    	TabHost tabHost = getTabHost();
    	Intent intent = new Intent(this, c);
        // The tag is "tab" plus the label, e.g. "tabTraining".
        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);   

        // With attachToRoot false, the inflated view is handed to the tab spec as its indicator
        // instead of being added to the widget here.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);

        TextView title = (TextView) tabIndicator.findViewById(R.id.tab_indicator_title);
        title.setText(label);
        title.setTextSize(12);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_indicator_icon);
        icon.setImageResource(drawableId);

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        tabHost.addTab(spec);    
    }
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
            final String action = intent.getAction();
            if (action.equals(MainActivity.GoBackToTrainingPage)){
            	
            	// Repeats the outer check, so this branch always selects tab 0.
            	if(MainActivity.GoBackToTrainingPage.equals(action)){
            		mContext.getTabHost().setCurrentTab(0);
            	}
            	
            } else {

            	// Every other action reaching the receiver lands here; only GoToLoginPage switches
            	// to tab 2, but SHOW_LOGIN_PAGE is set for any action in this branch.
            	if(MainActivity.GoToLoginPage.equals(action)){
            		mContext.getTabHost().setCurrentTab(2);
            	}
            	
            	SHOW_LOGIN_PAGE = true;
    		}
        	
        }
    };
}

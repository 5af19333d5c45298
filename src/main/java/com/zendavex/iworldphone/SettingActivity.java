/*
 * Runs a settings screen whose unit toggle is drawn as two cover images, with exactly one of them
 * visible, and whose metric or imperial choice is stored through PreferenceHelper. onCreate and
 * unitTriggered both use the same mapping from the stored choice to the visible cover. onResume
 * opens the login screen once whenever MainActivity.SHOW_LOGIN_PAGE has been set. The back key
 * sends a broadcast instead of closing the screen.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zendavex.iworldphone.utils.PreferenceHelper;

public class SettingActivity extends Activity {
	
	Activity mContext = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
						
		mContext = this;
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        ImageView metric_cover= (ImageView)mContext.findViewById(R.id.metric_cover);
        ImageView imperial_cover= (ImageView)mContext.findViewById(R.id.imperial_cover);

        
        PreferenceHelper ph = new PreferenceHelper(this);
        // When metric is stored, metric_cover is hidden and imperial_cover is shown; when imperial
        // is stored, the reverse.
        if (ph.isMetric()) {
        	metric_cover.setVisibility(View.INVISIBLE);
        	imperial_cover.setVisibility(View.VISIBLE);
        	
        } else {
        	metric_cover.setVisibility(View.VISIBLE);
        	imperial_cover.setVisibility(View.INVISIBLE);
        	
        }
		
	}
	
	public void profileBtnPressed(View view) {
		
		Intent intent = new Intent(mContext, SettingProfileActivity.class);
		startActivity(intent);
		
		
	}
	
	/**
	 * Flips the stored choice and redraws the covers. For example, if metric is stored, it becomes
	 * imperial, metric_cover becomes visible and imperial_cover is hidden.
	 */
	public void unitTriggered(View view) {
		ImageView metric_cover= (ImageView)mContext.findViewById(R.id.metric_cover);
        ImageView imperial_cover= (ImageView)mContext.findViewById(R.id.imperial_cover);
        
        PreferenceHelper ph = new PreferenceHelper(this);
        if (ph.isMetric()) {
        	ph.setIsMetric(false);
        	
        	metric_cover.setVisibility(View.VISIBLE);
        	imperial_cover.setVisibility(View.INVISIBLE);
        	
        } else {
        	ph.setIsMetric(true);
        	
        	metric_cover.setVisibility(View.INVISIBLE);
        	imperial_cover.setVisibility(View.VISIBLE);
        	
        }
		
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (MainActivity.SHOW_LOGIN_PAGE) {
			// The static flag is cleared before the login screen opens, so returning here later
			// does not open it again until the flag is set anew.
			MainActivity.SHOW_LOGIN_PAGE = false;
			Intent mIntent = new Intent(mContext, ProfileLoginActivity.class);
	        startActivity(mIntent);	
		}
		
	}
	
	@Override
	public void onBackPressed() {
	   // The back key does not finish this activity; it only broadcasts this action for whatever
	   // receiver is registered for it.
	   Intent bc = new Intent("_go_back_to_training_page_");
       sendBroadcast(bc);
	}

}

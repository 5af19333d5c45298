/*
 * Sign-up screen that reads the account, password and confirmation fields and rejects empty input
 * or mismatched passwords with an alert. Otherwise it posts an email/password JSON object through
 * Register with an asynchronous JSON handler. A progress HUD stays up while the request runs. The
 * success, failure and onPause paths each dismiss it and null the shared field, so whichever runs
 * first hides it once. After a successful sign-up, the OK button returns to the login screen
 * through backBtnPressed.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zendavex.iworldphone.adapi.Register;
import com.zendavex.iworldphone.utils.ProgressHUD;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCreateAccountActivity extends Activity {

	Activity mContext = null;
	

	/**
	 * Non-null only while a sign-up request is outstanding and the screen has not paused.
	 */
	ProgressHUD mProgressHUD = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_create_account);
        
        mContext = this;
        
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
	
	
	    /**
	     * Takes a View so a layout click can call it; the argument is never read, which lets the
	     * success dialog pass null. It opens the login screen, then finishes this one.
	     */
	    public void backBtnPressed(View view){
		   		Intent mIntent = new Intent(mContext, ProfileLoginActivity.class);
		   		startActivity(mIntent);
		   		finish();
		   		System.gc();
		    }
	 
	    public void signUpBtnPressed(View view){
		    	EditText etAccount = (EditText) findViewById(R.id.editTextAccount);
		    	EditText etPassword = (EditText) findViewById(R.id.editTextPassword);
		    	EditText etConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
		    	
		    	String strAccount = etAccount.getEditableText().toString();
		    	String strPassword = etPassword.getEditableText().toString();
		    	String strConfirmPassword = etConfirmPassword.getEditableText().toString();
		    	
		    	// Any of the three fields being empty triggers this alert; e.g. a filled account
		    	// with a blank confirmation is rejected before the passwords are compared.
		    	if(strAccount == null || strAccount.length() == 0 || strPassword == null || strPassword.length() == 0 || strConfirmPassword == null || strConfirmPassword.length() == 0){
		    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			        alert.setTitle("Error");
			        alert.setMessage("Account and Password should not be empty.");
			        
			        Dialog.OnClickListener OkClick = new Dialog.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	
			            }
			        };
			        
			        alert.setNeutralButton("OK",OkClick);
			        
			        alert.show();
		    	} else {
		    	
		    		// Exact, case-sensitive comparison via String.equals.
		    		if(strPassword.equals(strConfirmPassword) == false){
		    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
				        alert.setTitle("Error");
				        alert.setMessage("Passwords are not match.");
				        
				        Dialog.OnClickListener OkClick = new Dialog.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            }
				        };
				        
				        alert.setNeutralButton("OK",OkClick);
				        
				        alert.show();
		    		} else {
		    			mProgressHUD = ProgressHUD.show(mContext, "Loading...", true, false, null);
		    			
		    			// The keys "email" and "pswd" form the request body handed to
		    			// Register.apply.
		    			JSONObject jObj = new JSONObject();
		    			try {
		    				jObj.put("email", strAccount);
		    				jObj.put("pswd", strPassword);
						} catch (JSONException e1) {

						}
		    			
		    			Register register = new Register();
		    			// The callbacks below run later, after signUpBtnPressed has returned; the
		    			// second argument is passed as null.
		    			register.apply(jObj, null, new JsonHttpResponseHandler(){
		    		    	
		    		    	@Override
		    		        public void onSuccess(JSONObject response) {

		    		    		 // Null check because onPause may already have dismissed the HUD.
		    		    		 if(mProgressHUD != null){
		    		             	mProgressHUD.dismiss();
		    		             	mProgressHUD = null;
		    		             }
		    		    		try {
		    		    				
		    		    			// Both keys are read before branching, so a response missing
		    		    			// either throws JSONException, which is caught with no dialog
		    		    			// shown.
		    		    			boolean bSuccess = response.getBoolean("success");
		    		    			String strMsg = response.getString("message");
		    		    			if(bSuccess == true){
		    		    				
		    		    				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    						        alert.setTitle("Info");
		    						        alert.setMessage("Success to sign up.");
		    						        
		    						        Dialog.OnClickListener OkClick = new Dialog.OnClickListener() {
		    						            @Override
		    						            public void onClick(DialogInterface dialog, int which) {

		    						                // Reuses the back-button path to open the login
		    						                // screen and close this one.
		    						                backBtnPressed(null);
		    						            }
		    						        };
		    						        
		    						        alert.setNeutralButton("OK",OkClick);
		    						        
		    						        alert.show();
		    						        
		    		    			} else {
		    		    				
		    		    				// Any response with success false shows this fixed text;
		    		    				// the server's message is not displayed.
		    		    				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    						        alert.setTitle("Error");
		    						        alert.setMessage("This e-mail has been used.");
		    						        
		    						        Dialog.OnClickListener OkClick = new Dialog.OnClickListener() {
		    						            @Override
		    						            public void onClick(DialogInterface dialog, int which) {
		    						            	
		    						            }
		    						        };
		    						        
		    						        alert.setNeutralButton("Try another e-mail.",OkClick);
		    						        
		    						        alert.show();
		    		    			}    		    				
		    		    		} catch (JSONException e) {
		    		    			
		    		    		}
		    		        }
		    		    	
		    		    	@Override
		    		        public void onFailure(Throwable e, JSONObject errorResponse) {
		    		    		   	
		    		    		if(mProgressHUD != null){
		    		             	mProgressHUD.dismiss();
		    		             	mProgressHUD = null;
		    		             }
		    		    		
		    		    		// The same toast is shown whatever the error or response body.
		    		    		Toast.makeText(mContext, "Fail to contact server.", Toast.LENGTH_LONG).show();
		    			  	}
		    		    });
		    		}
		    	}
		     }

	    /**
	     * The back key is ignored; the screen is left through backBtnPressed.
	     */
	    @Override
	    public void onBackPressed() {
	    }

	    @Override
	    public void onPause() {

	      	// Dismissing here keeps the dialog from outliving the paused window; a callback that
	      	// arrives later sees null and skips its own dismiss.
	      	if(mProgressHUD != null){
	      		mProgressHUD.dismiss();
	      		mProgressHUD = null;
	      	}
	    	
	        super.onPause();
	    }
}

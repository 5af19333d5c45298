/*
 * Runs a sign-in screen with four routes: account and password, an emailed password reset,
 * Facebook and Google+. Each route shows the ProgressHUD held in mProgressHUD, and whichever
 * callback finishes, or onPause, dismisses it and sets the field to null so later checks skip it.
 * A successful login reuses backBtnPressed, which saves the typed account to preferences, opens
 * SettingProfileActivity and finishes this screen. The Google route runs connect, then
 * onConnected, then tryGetToken on a background thread, then Session.tryGoogleLogin. Play services
 * resolutions and auth consent screens return through onActivityResult, which restarts the
 * connection or the token fetch. The Facebook route opens a session, reads the user id with a me
 * request and sends that id and the access token to Session.tryFacebookLogin.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zendavex.iworldphone.adapi.ResetPassword;
import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.utils.ProgressHUD;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoginActivity extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * Set to this activity in onCreate so the anonymous callbacks below can show toasts and
	 * dialogs against it.
	 */
	Activity mContext = null;
	ProgressHUD mProgressHUD = null;
	
	private PlusClient mPlusClient = null;
	
	/**
	 * Keeps the last failed connection result; it is cleared when a resolution screen returns
	 * RESULT_OK.
	 */
	private ConnectionResult mConnectionResult;
	private ProgressDialog mConnectionProgressDialog;
	/**
	 * onActivityResult tells the two flows apart by these codes: 9000 comes back from a Play
	 * services resolution and 8999 from a recoverable auth consent screen.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private static final int REQUEST_CODE_RECOVERABLE_ERR = 8999;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_login);
		
		mContext = this;
		// The screen stays on while this activity is in front.
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	
		// The client is only built here, with this activity as both connection listener and
		// failure listener; nothing connects until googleLoginBtnPressed calls connect.
		mPlusClient = new PlusClient.Builder(this, this, this)
		.setScopes("https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/userinfo.email")
        .build();
	
	}
	
	
	public void createAccBtnPressed(View view) {
		Intent mIntent = new Intent(mContext, ProfileCreateAccountActivity.class);
    	startActivity(mIntent);
    	// Finishing here means the back key in the create-account screen does not return to this
    	// login screen.
    	finish();
    	System.gc();
	}
	
	public void backBtnPressed(View view) {
		
		SharedPreferences prefs = ADApplication.getAppContext().getSharedPreferences( "com.zendavex.iworldphone.preference", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString( "mAccount", ((EditText)(this.findViewById(R.id.editTextAccount))).getText().toString());
		editor.commit();		
		
		
		   Intent mIntent = new Intent(mContext, SettingProfileActivity.class);
	       startActivity(mIntent);	
	       finish();
	       System.gc();  	
	}
	
	
	
	public void signInBtnPressed(View view) {
		
		EditText acc = (EditText)findViewById(R.id.editTextAccount);
		EditText psw = (EditText)findViewById(R.id.editTextPassword);
		
		
		
		String acc_str = acc.getEditableText().toString();
		String psw_str = psw.getEditableText().toString();
		
		
		// Both boxes must hold text. With an account filled in and the password left empty, the
		// error dialog below appears and no request is sent.
		if (  ( acc_str != null && acc_str.length() != 0  ) && (  psw_str != null && psw_str.length() != 0  ) ) {
			
			mProgressHUD = ProgressHUD.show(mContext, "Loading...", true, false, null);
			
			Session session = Session.sharedSession(getApplicationContext());
			// trySilenceLogin receives only a callback, so the account and password reach the
			// shared Session through this call just before it.
			session.isReadyForlogin(acc_str, psw_str);
			session.trySilenceLogin( new Session.ResponseCallback() {
				@Override
				public void call(Session session, JSONObject response) {

					 // The HUD may already have been dismissed and cleared by onPause if the user
					 // left the screen while the request was running.
					 if (mProgressHUD != null) {
						mProgressHUD.dismiss();
						mProgressHUD = null;
					}					
					
					// If the reply lacks "success" or "message", a failure toast is shown.
					try {
						boolean b_success = response.getBoolean("success");
						String msg = response.getString("message");
						if (b_success == true) {
							
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
							// Passing null is fine because backBtnPressed never reads its view
							// argument.
							backBtnPressed(null);
							
						} else {
							
							Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						}
					}catch (JSONException e) {
						Toast.makeText(mContext, "Login failed.", Toast.LENGTH_LONG).show();
					}
					
				}
				
			});
			
		}else {
    		
        	// The OK listener is empty, so pressing OK only closes the dialog.
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle("Error");
        	alert.setMessage("Account and Password should not be empty.");
        	
        	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};
			
			
        	alert.setNeutralButton("OK", OkClick);
        	alert.show();

        	
    	}
		
	}
	
	
	
	public void forgotPasswordBtnPressed(View view) {
		
		
		// This field is built in code and becomes the dialog's only input box.
		final EditText mail_address_edittext = new EditText(this);
		
		

		new AlertDialog.Builder(this)
		.setTitle("Reset Password")
		.setMessage("Plaease enter your mail address, we will send a link for reseting password to this address.")
		.setView(mail_address_edittext)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.dismiss();
				
				// The address is passed to ResetPassword.request exactly as the user typed it.
				String mail_address = mail_address_edittext.getText().toString();
				mProgressHUD = ProgressHUD.show(mContext, "Loading...", true, false, null);
				ResetPassword.request(mail_address, new Session.ResponseCallback() {
					@Override
					public void call(Session session, JSONObject response) {
						 // The reply body is not read, so this toast appears whenever the callback
						 // runs. onPause may already have dismissed and cleared the HUD.
						 if (mProgressHUD != null) {
							mProgressHUD.dismiss();
							mProgressHUD = null;
						 }
						 Toast.makeText(mContext, "Reset link has been sent to your e-mail address.", Toast.LENGTH_LONG).show();
					}
				});
				
				
				
			}
		})
		
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
		
	}
	
	
	public void googleLoginBtnPressed(View view) {
		// The HUD goes up before connect. onConnectionFailed dismisses it on failure, and the
		// token flow in tryGetToken dismisses it on success.
		mProgressHUD = ProgressHUD.show(mContext, "Loading...", true, false, null);
		
		//GoogleLogin
		mPlusClient.connect();
				
	}
	
	
	public void facebookLoginBtnPressed(View view) {
		mProgressHUD = ProgressHUD.show(mContext, "Loading...", true, false, null);
		
		// Passing true lets the Facebook login screen appear, and its result only reaches the
		// session because onActivityResult forwards it. Read permissions are requested for email
		// and user_birthday.
		com.facebook.Session.openActiveSession(mContext, true, Arrays.asList("email","user_birthday"),
				new com.facebook.Session.StatusCallback() {
	        @Override
	        public void call(final com.facebook.Session session, SessionState state, Exception exception) {
	        	// Any state that is not open, such as a closed or failed session, dismisses the
	        	// HUD without contacting the backend.
	        	if (session.isOpened()) {
	        		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                    				                                    	                                    	
                                            //facebook id
                                            String uid = (String) user.asMap().get("id");
                                            
                                            //facebook access_token
                                            String token = session.getAccessToken();
                                            
                                            
                                            
                                            Log.e("uid",uid);
                                            
                                            // The Facebook session is closed as soon as the id and
                                            // token have been read. From here on only the backend
                                            // login uses them.
                                            session.close();
		                                                                         
		                                    //Do API tryFacebookLogin
		                                    Session iconsole = Session.sharedSession(getApplicationContext());
		                                    iconsole.tryFacebookLogin(uid, token, new Session.ResponseCallback() {
		                                    	
		                                    	@Override
		                                    	public void call(Session session, JSONObject response) {
		                                    		
		                                    		 if (mProgressHUD != null) {
	                                    				mProgressHUD.dismiss();
	                                    				mProgressHUD = null;
		                                    		}		                                
		                                    		
		                                    		// If the reply lacks "success" or "message", the HUD
		                                    		// is already gone and no toast appears.
		                                    		try {
		                                    			boolean b_success = response.getBoolean("success");
		                                    			String msg = response.getString("message");
		                                    			if (b_success == true) {	    				
		                                    				
		                                    				Log.e("msgYY",msg);
		                                    				
		                                    				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		                                    				backBtnPressed(null);
		                                    				
		                                    			} else {
		                                    				Log.e("msgNN",msg);
		                                    				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		                                    			}
		                                    		}catch (JSONException e) {
		                                    			
		                                    		}
		                                    			                                    		
		                                    	}
		                                    });
		                            		                                     
		                           		        		
                            } else {
                            		if (mProgressHUD != null) {
    		                    		mProgressHUD.dismiss();
    		                    		mProgressHUD = null;
    		                    	}
                            }
                     }
	                        });							
        		
        		

	        	}	else {
	        		if (mProgressHUD != null) {
	            		mProgressHUD.dismiss();
	            		mProgressHUD = null;
	            	}
	        	}
	        	
	        }
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		
	}
	
	@Override
	public void onPause() {
		
		// Dismissing before super.onPause keeps the overlay from outliving the visible screen.
		// Callbacks that arrive later find null and skip their own dismiss.
		if (mProgressHUD != null) {
    		mProgressHUD.dismiss();
    		mProgressHUD = null;
    	}
		
		
		super.onPause();
		
	}
		
	@Override
	public void onBackPressed() {
	   // The hardware back key takes the same path as the on-screen back button: it saves the
	   // account and opens SettingProfileActivity.
	   backBtnPressed(null);
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The Facebook login screen hands its result to this activity, and the active session has
		// to receive it to finish opening.
		if ( ( com.facebook.Session.getActiveSession() != null ) ) {
			com.facebook.Session.getActiveSession().onActivityResult( this, requestCode, resultCode, data);
			
		}
		
		
		    // A resolution that returns OK triggers a fresh connect. An approved consent screen
		    // retries the token fetch. Any other result, such as a cancel, does nothing further.
		    if (requestCode == REQUEST_CODE_RESOLVE_ERR  && resultCode == RESULT_OK) {
		        mConnectionResult = null;
		        
		        
		        mPlusClient.connect();
		    } else if (requestCode == REQUEST_CODE_RECOVERABLE_ERR && resultCode == RESULT_OK) {
		    	
		    	tryGetToken();
		    }
      
    }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
		
		
		// If the failure has no resolution, nothing is retried; the HUD was already dismissed
		// above.
		if (result.hasResolution()) {
		    try {
		        result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
		    } catch (IntentSender.SendIntentException e) {
		        // Start a connect request to try and get another ConnectionResult.
		        mPlusClient.connect();
		    }
		}
		// The result is stored even after a resolution screen has been started.
		mConnectionResult = result;
		
		
	}
	
	public void tryGetToken() {
		
		
		// The account name is read on the main thread so the background task below only needs the
		// final local copies.
		final String account = mPlusClient.getAccountName();
		final Context context = mContext;
		
		// GoogleAuthUtil.getToken blocks on the network, so it runs in doInBackground and the
		// reply is handled in onPostExecute on the main thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			// Stays null when any exception is thrown, and onPostExecute then only dismisses the
			// HUD.
			String mToken = null;
			@Override
		    protected Void doInBackground(Void... params) {
		        // GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scope
		        // URLs.
		        String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
		        try {
		        	
		        	mToken = GoogleAuthUtil.getToken(context, account, scopes);
		        	
		        } catch (UserRecoverableAuthException userAuthEx) {
		        	// Start the user recoverable action using the intent returned by
		        	// getIntent()
		        	mContext.startActivityForResult( userAuthEx.getIntent(), REQUEST_CODE_RECOVERABLE_ERR);
		        	
		        	
		        } catch (Exception e) {
		        	
		        }
		        return null;
		    }

			@Override
		    protected void onPostExecute(Void params) {
	        	
			    // Only a non-empty token is sent to the backend; an empty string is treated the
			    // same as null.
			    if (mToken != null && mToken.length() > 0 ) {
			    	Session iconsole = Session.sharedSession(getApplicationContext());
                    iconsole.tryGoogleLogin(mToken, new Session.ResponseCallback() {                                    	
                    	@Override
                    	public void call(Session session, JSONObject response) {                                    		
                    		 if (mProgressHUD != null) {
                    			mProgressHUD.dismiss();
                    			mProgressHUD = null;
                    		}		                                
                    		
                    		try {
                    			boolean b_success = response.getBoolean("success");
                    			String msg = response.getString("message");
                    			if (b_success == true) {	    				
                    				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    				
                    						
                    				//clear Google Account
                    		    	try {
                    		    		
                    		    		
                    		    		// After the first successful reply, the default account is
                    		    		// cleared and the client disconnected, and the same token
                    		    		// is then sent to tryGoogleLogin again.
                    		    		mPlusClient.clearDefaultAccount();
                    		    		mPlusClient.disconnect();
                    		    		
                    		    		Session iconsole = Session.sharedSession(getApplicationContext());
                                        // Only a successful reply to this second request leads to
                                        // backBtnPressed; a failure only shows its message.
                                        iconsole.tryGoogleLogin(mToken, new Session.ResponseCallback() {
                                        	
                                        	@Override
                                        	public void call(Session session, JSONObject response) {
                                        		
                                        		 if (mProgressHUD != null) {
                                        			mProgressHUD.dismiss();
                                        			mProgressHUD = null;
                                        		}		                                
                                        		
                                        		try {
                                        			boolean b_success = response.getBoolean("success");
                                        			String msg = response.getString("message");
                                        			if (b_success == true) {	    				

                                        				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                                        				backBtnPressed(null);
                                        				
                                        			} else {

                                        				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                        			}
                                        		}catch (JSONException e) {
                                        			
                                        		}
                                        			                                    		
                                        	}
                                        });
                    		    		
                    				}catch (Exception e) {
                    					
                    				}
                    				
                    			} else {
                    				
                    				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    			}
                    		}catch (JSONException e) {
                    			
                    		}
                    			                                    		
                    	}
                    });
			    	
			    } else {
			    	if (mProgressHUD != null) {
                		mProgressHUD.dismiss();
                		mProgressHUD = null;
                	}
			    }
				
		        
		    }
		};
		task.execute();
	}
	
	/**
	 * This no-argument overload is not the ConnectionCallbacks method; the client calls the Bundle
	 * version below.
	 */
	public void onConnected() {
	    
	    tryGetToken();
	    mConnectionProgressDialog.dismiss();
	    
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		
        
		Log.e("GGG", "111");
		
		
        tryGetToken();
	    
		
		Log.e("GGG", "222");
	
	}


	/**
	 * Nothing is done here, including after the disconnect that follows a successful Google login.
	 */
	@Override
	public void onDisconnected() {

	}

	private boolean    mSignInClicked;
    private boolean    mIsLogVerbose = false;
    private boolean    mIntentInProgress;

	
	private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;

	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;	
	private static final int REQUEST_CODE_SIGN_IN = 1;
	
}

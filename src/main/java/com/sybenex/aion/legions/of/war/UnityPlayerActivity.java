/*
 * Hosts a Unity player as the activity's whole content view and keeps the Xigncode client in step
 * with it. onCreate initializes Xigncode first and only then builds the player. Lifecycle, memory,
 * configuration and focus callbacks are forwarded to the player, and pause, resume and destroy
 * also notify Xigncode. Key, touch and generic motion events are injected into the player.
 * Xigncode reports back through the Callback methods, and a detection shows a dialog whose button
 * ends the process.
 */
package com.sybenex.aion.legions.of.war;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.sybenex.android.mop.internal.OnDialogSingleClickListener;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

public class UnityPlayerActivity extends Activity implements XigncodeClientSystem.Callback
{
	protected UnityPlayer mUnityPlayer;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A non-zero result from initialize counts as failure and is passed to OnHackDetected with
		// that result as the code.
		int result = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
		
		if (result != 0) {
			OnHackDetected(result, "InitFail");
		}
		
		// requestWindowFeature must run before setContentView; here it also runs before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The "unity" extra goes through updateUnityCommandLineArguments and is written back to
		// the intent before UnityPlayer is constructed, so the player is created after the intent
		// holds the updated value.
		final String cmdLine = this.updateUnityCommandLineArguments(this.getIntent().getStringExtra("unity"));
		this.getIntent().putExtra("unity", cmdLine);
		this.mUnityPlayer = new UnityPlayer(this);

		setContentView(mUnityPlayer);
		this.mUnityPlayer.requestFocus();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Replacing the stored intent makes later getIntent calls return the newest launch intent.
		this.setIntent(intent);
	}

	@Override
	protected void onDestroy(){
		// Xigncode is cleaned up before the player is destroyed and before the superclass
		// teardown.
		XigncodeClient.getInstance().cleanup();
		this.mUnityPlayer.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		XigncodeClient.getInstance().onPause();
		super.onPause();
		this.mUnityPlayer.pause();
	}
	
	@Override
	protected void onResume(){
		XigncodeClient.getInstance().onResume();
		super.onResume();
		this.mUnityPlayer.resume();
	}

	@Override
	protected void onStart(){
		super.onStart();
		this.mUnityPlayer.start();
	}

	@Override
	protected void onStop(){
		super.onStop();
		this.mUnityPlayer.stop();
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory(); 
		this.mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(final int level){
		super.onTrimMemory(level); 
		// Only TRIM_MEMORY_RUNNING_CRITICAL triggers the player's low-memory handling; other
		// levels reach only the superclass.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL){
			this.mUnityPlayer.lowMemory();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		this.mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		this.mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event){
		// KeyEvent.ACTION_MULTIPLE events go straight to the player, and all others follow normal
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return this.mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event){
		// Key up and key down bypass the superclass handlers and return whatever injectEvent
		// reports.
		return this.mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		return this.mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event){
		return this.mUnityPlayer.injectEvent(event);
	}

	/*API12*/
	@Override
	public boolean onGenericMotionEvent(final MotionEvent event){
		return this.mUnityPlayer.injectEvent(event);
	}

    public void OnXigncodeUserInfo(String userInfo) {
        XigncodeClient.getInstance().setUserInfo(userInfo);
    }

    /**
     * Returns the value that Xigncode's getCookie2 gives for the key.
     */
    public String GetXigncodeCookie(String key) {
        return XigncodeClient.getInstance().getCookie2(key);
    }

	@Override
	public int SendPacket(byte[] buffer) {
		return 0;
	}

	@Override
	public void OnHackDetected(int code, String permanent) {
		// The builder is prepared on the calling thread and only show is posted through
		// runOnUiThread, which runs at once when already on the UI thread and queues the call
		// otherwise.
		final AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayerActivity.this)
				.setTitle("File Structure Error")
				.setMessage("Game file error. Please re-launch the game and try again.")
				.setNegativeButton("OK", new OnDialogSingleClickListener() {
					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						// OK ends the whole process with System.exit(0) rather than just finishing
						// the activity.
						System.exit(0);
					}
				});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.show();
			}
		});
	}

	@Override
	public void OnLog(String msg) {
	}

    /**
     * Subclasses can override this to change the command line; the base version returns its input
     * as is, null included.
     */
    protected String updateUnityCommandLineArguments(final String cmdLine) {
        return cmdLine;
    }
}

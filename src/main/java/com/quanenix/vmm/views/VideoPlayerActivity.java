/*
 * Plays a single video named by the launching intent, opening a "local" source as a file path and
 * a "server" source as a parsed URI. A cancelable progress dialog stays up until the player
 * reports it is prepared; playback then starts, and reaching the end closes the activity. Screen
 * taps toggle pause and play, and every user interaction refreshes the passcode timeout in
 * GlobalState.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;

public class VideoPlayerActivity extends AppCompatActivity
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * These are static, so the values outlive the activity; each onCreate overwrites them from the
	 * new intent.
	 */
	private static String strFilePath = "";
	private static String strSourceType = "";
	private VideoView videoPlayer;
	
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);
		
		Intent myIntent = getIntent();
		strFilePath = myIntent.getStringExtra("strFilePath");
		strSourceType = myIntent.getStringExtra("strSourceType");
		
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("Loading ...");
		dialog.show();
		
		videoPlayer = (VideoView) findViewById(R.id.videoPlayer);

		// Any other source type sets no video, so the player is never prepared and only cancelling
		// the dialog dismisses it.
		if ("local".equals(strSourceType)) {
			videoPlayer.setVideoPath(strFilePath);
		} else if ("server".equals(strSourceType)) {
			videoPlayer.setVideoURI(Uri.parse(strFilePath));
		}
		
		videoPlayer.setOnPreparedListener(this);	// to use dialog
	    videoPlayer.setOnCompletionListener(this);
		videoPlayer.setKeepScreenOn(true);
		videoPlayer.setMediaController(new MediaController(this));
	}

    /**
     * Records user activity for the passcode timeout.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        GlobalState.getInstance().touch();
        Log.d("Passcode", "User interaction to " + toString());
    }
	
	@Override
	public void onPrepared( MediaPlayer mediaPlayer ) {
		if (dialog.isShowing())
			dialog.dismiss();
		
		videoPlayer.start();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Only the down event toggles, so one tap pauses or resumes once rather than again on
        // lift. Every other action returns false.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
			} else {
				videoPlayer.start();
			}
			handled = true;
        }
        return handled;
    }
}

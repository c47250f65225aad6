/*
 * Debug screen that drives the shared VideoPlayer with a typed URL: onCreate binds the player to
 * this layout's surface and seek bar, the buttons play, pause or stop it, and leaving the screen
 * stops it.
 */
package com.tordevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.tordevan.video.VideoPlayer;

/** Debug menu activity: plays the video URL typed in with VideoPlayer (play / pause / stop). */
public class test_videoplayer extends Activity implements View.OnClickListener {
	private EditText mUrlEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_videoplayer);
		mUrlEdit = (EditText) findViewById(R.id.et_video_url);
		VideoPlayer.getInstance().init((SurfaceView) findViewById(R.id.surface_video), (SeekBar) findViewById(R.id.skb_progress));
		findViewById(R.id.btn_play).setOnClickListener(this);
		findViewById(R.id.btn_pause).setOnClickListener(this);
		findViewById(R.id.btn_stop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		VideoPlayer player = VideoPlayer.getInstance();
		switch (v.getId()) {
		case R.id.btn_play:
			// Play resumes a paused video; in any other state it starts the trimmed URL from the
			// field.
			if (player.getPlayStatus() == VideoPlayer.PLAY_STATUS_PAUSED) {
				player.start();
			} else {
				player.playUrl(mUrlEdit.getText().toString().trim());
			}
			break;
		case R.id.btn_pause:
			player.pause();
			break;
		case R.id.btn_stop:
			player.stop();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The player is shared through getInstance, so it is stopped here rather than left playing
		// after the screen goes.
		VideoPlayer.getInstance().stop();
		super.onDestroy();
	}
}

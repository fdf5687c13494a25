/*
 * Plays one ad's media and, when it ends or can't be played, opens the follow-up URL and finishes.
 * onCreate accepts only an intent whose activityStartType is MEDIA_PLAYER. It then either hands
 * mediaUrl to a VideoView or prepares a MediaPlayer asynchronously, which onPrepared starts. Both
 * paths end in onCompletion, which reads afterMediaUrl from the same intent. audioPlayer is set
 * only on the audio path, and onDestroy releases it.
 */
package com.dranedor.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

/**
 * Plays the media of an ad (extra mediaUrl, as mediaType "video" or "audio"), then opens
 * afterMediaUrl. Started by DranedorAdView with activityStartType MEDIA_PLAYER.
 */
public class AdActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = AdActivity.class.getSimpleName();
	private MediaPlayer audioPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Any other start type, or none, closes the screen before anything is parsed or played.
		if (!"MEDIA_PLAYER".equals(intent.getStringExtra("activityStartType"))) {
			finish();
			return;
		}
		Uri media = Uri.parse(intent.getStringExtra("mediaUrl"));
		// Every value but "video" takes the audio branch, including an absent mediaType.
		if ("video".equals(intent.getStringExtra("mediaType"))) {
			VideoView video = new VideoView(this);
			video.setMediaController(new MediaController(this));
			// The completion listener is registered before the URI is set, so the end of playback
			// always reaches onCompletion.
			video.setOnCompletionListener(this);
			setContentView(video);
			video.setVideoURI(media);
			video.start();
		} else {
			audioPlayer = new MediaPlayer();
			audioPlayer.setOnPreparedListener(this);
			audioPlayer.setOnCompletionListener(this);
			try {
				audioPlayer.setDataSource(this, media);
				// This returns at once; playback begins in onPrepared, so the UI thread is not
				// held while the stream loads.
				audioPlayer.prepareAsync();
			} catch (IOException e) {
				Log.e(TAG, "Cannot play " + media + ": " + e);
				// A source that can't be set counts as finished, so the user still reaches
				// afterMediaUrl and the screen closes.
				onCompletion(audioPlayer);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}

	/** The media has ended: open the page that follows it. */
	@Override
	public void onCompletion(MediaPlayer player) {
		String afterMediaUrl = getIntent().getStringExtra("afterMediaUrl");
		// An absent or empty afterMediaUrl only finishes the activity.
		if (afterMediaUrl != null && afterMediaUrl.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(afterMediaUrl)));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// The player is null on the video path and when the start-type guard finished early.
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		super.onDestroy();
	}
}

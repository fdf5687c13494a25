/*
 * Runs AdActivity under Robolectric for each media type and checks two things: playback starts on
 * the given URL, and its end opens afterMediaUrl with ACTION_VIEW and finishes the activity.
 * media() builds the intent the activity insists on, and assertOpensAfterMediaUrl checks the
 * shared ending. The video test fires the VideoView's completion listener by hand. The audio test
 * registers a 1000 ms clip with ShadowMediaPlayer and advances the main looper's clock until it
 * plays out.
 */
package com.dranedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

	private static Intent media(String type) {
		return new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
				.putExtra("mediaUrl", "http://media.example/clip").putExtra("mediaType", type)
				.putExtra("afterMediaUrl", "http://after.example/").putExtra("activityStartType", "MEDIA_PLAYER");
	}

	private static void assertOpensAfterMediaUrl(AdActivity activity) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// next started activity.
		Intent after = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, after.getAction());
		assertEquals("http://after.example/", after.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playsVideoThenOpensAfterMediaUrl() {
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, media("video")).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(0);
		assertEquals("http://media.example/clip", shadowOf(video).getVideoURIString());
		// START shows that onCreate called start() on the view.
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// A null player is enough because onCompletion ignores its argument.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertOpensAfterMediaUrl(activity);
	}

	@Test
	public void playsAudioThenOpensAfterMediaUrl() {
		// MediaInfo(1000, 0) is a 1000 ms clip with no preparation delay. It must be registered
		// before the activity sets this data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/clip"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, media("audio")).setup().get();
		// After 500 ms of the 1000 ms clip, nothing has been started and the activity is still
		// open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(activity).getNextStartedActivity() == null && !activity.isFinishing());
		// Another 600 ms brings the clock to 1100 ms, past the clip's end, so completion has
		// fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertOpensAfterMediaUrl(activity);
	}
}

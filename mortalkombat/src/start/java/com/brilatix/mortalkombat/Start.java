/*
 * Launches the app in a plain JVM by running its single JUnit test under Robolectric from main,
 * printing failure traces and exiting with 0 or 1. The test starts AdServer, points
 * dranedor.api.url and mortalkombat.imageDir at it, builds Splash and sets the device id. It then
 * polls until Splash starts its next activity and builds MortalKombat from that intent. print
 * walks each screen's content view depth first, one line per view.
 */
package com.brilatix.mortalkombat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranedor.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as a device's launcher does: the stand-in ad
 * server on 127.0.0.1 with the ad URL, imageDir and ANDROID_ID set for it, then Splash, followed
 * to MortalKombat. Prints what each screen shows. A launcher, run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code carries the result, so a caller can tell success from failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AdServer server = new AdServer();
		System.setProperty("dranedor.api.url", server.adUrl());
		// This is set before Splash is built, because MortalKombat reads it only when the class
		// first loads.
		System.setProperty("mortalkombat.imageDir", server.imageDir());
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Settings.Secure.putString(splash.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		print(splash);
		Intent next = null;
		// Polls in 50 ms steps for up to 5 s, idling the main looper each time so Splash's delayed
		// work can run and start the next screen.
		for (int waited = 0; next == null && waited < 5000; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		print(Robolectric.buildActivity(MortalKombat.class, next).setup().get());
		server.stop();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// View.NO_ID is -1, so only views with an assigned id get a resource name.
		if (view.getId() > 0) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		// An ImageView is described by its drawable, and every other view by its background.
		Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
		// Only drawables loaded from a resource report a positive id, so colour or network images
		// print nothing.
		if (image != null && shadowOf(image).getCreatedFromResId() > 0) {
			line.append(" shows ").append(view.getResources().getResourceEntryName(shadowOf(image).getCreatedFromResId()));
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level of nesting adds two spaces of indent.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

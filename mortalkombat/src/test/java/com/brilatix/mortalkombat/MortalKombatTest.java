/*
 * Walks the app's screens as a user would, under Robolectric, with AdServer answering ads and
 * images on the loopback address. start() points the ad URL and MortalKombat.imageDir at the
 * server, clears the static listJsog and jsogPath so each test loads the data itself, and sets the
 * device id. The helpers chain screens. firstLevel taps the main screen and builds the PickElement
 * it starts. next checks the started class and builds it from that same intent, while jsogPath
 * carries the navigation between screens. waitFor idles the main looper while images and ads
 * arrive from other threads.
 */
package com.brilatix.mortalkombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.dranedor.adserver.AdServer;
import com.dranedor.android.DranedorAdView;
import com.github.droidfu.widgets.WebImageView;
import com.mobfox.sdk.MobFoxView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's screens as a user walks them, with the stand-in ad server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MortalKombatTest {
	private AdServer server;

	@Before
	public void start() throws Exception {
		server = new AdServer();
		System.setProperty("dranedor.api.url", server.adUrl());
		// Assigned directly, because the system property is read only when MortalKombat is first
		// loaded.
		MortalKombat.imageDir = server.imageDir();
		// Clearing both makes the next setUpData parse menu.json again and begin with an empty
		// path.
		MortalKombat.listJsog = null;
		MortalKombat.jsogPath = null;
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Up to 1000 polls 10 ms apart, about 10 s, idling the main looper each time.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent from the queue, so each call returns the next
		// started screen.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static PickElement firstLevel() {
		MortalKombat main = Robolectric.buildActivity(MortalKombat.class).setup().get();
		main.findViewById(R.id.mainLayout).performClick();
		return next(main, PickElement.class);
	}

	private static ListAdapter grid(Activity picker) {
		return ((GridView) picker.findViewById(R.id.gridview)).getAdapter();
	}

	private static void tap(Activity picker, int position) {
		// Passing null for convertView and parent builds a fresh cell, and performClick runs the
		// same listener a tap would.
		grid(picker).getView(position, null, null).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertColours(View view, int slot) {
		// One slot index reads both tables, so background and text colour are checked as a pair.
		assertEquals(MortalKombat.bcolors[slot], ((ColorDrawable) view.getBackground()).getColor());
		assertEquals(MortalKombat.tcolors[slot], ((TextView) view).getCurrentTextColor());
	}

	private static int imageOf(View view) {
		// The resource id the image was loaded from; it is not positive when it came from
		// elsewhere.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static ExpandableList kratosMoves() {
		PickElement picker = firstLevel();
		tap(picker, 0);
		// The first tap enters the first console. The second picks its first fighter, which is the
		// last menu level, so an ExpandableList is started.
		tap(picker, 0);
		return next(picker, ExpandableList.class);
	}

	@Test
	public void splashShowsItsImageLoadsTheDataAndOpensTheMainScreenAfterTwoAndAHalfSeconds() throws Exception {
		long begin = System.currentTimeMillis();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(R.drawable.splash, imageOf(splash.findViewById(R.id.imageView1)));
		// Building Splash has already loaded the menu data into listJsog.
		assertEquals("Platform", MortalKombat.listJsog.getJSONObject("Mortal Kombat").getString("Level"));
		// Peeked rather than taken, so started() below can still consume the intent.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// At least 2500 ms passed before the next screen was started.
		assertTrue(System.currentTimeMillis() - begin >= 2500);
		assertEquals(MortalKombat.class.getName(), started(splash));
		assertTrue(splash.isFinishing());

		// Leaving the splash screen stops the wait, and coming back starts it over.
		ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup().pause().stop();
		// With the wait set to 0, a running wait would start the next screen within the 500 ms
		// sleep; nothing started shows the stopped screen isn't waiting.
		left.get()._splashTime = 0;
		Thread.sleep(500);
		assertNull(shadowOf(left.get()).peekNextStartedActivity());
		// Restarting and resuming begins the wait again, which now ends at once.
		left.restart().resume();
		waitFor(() -> shadowOf(left.get()).peekNextStartedActivity() != null);
		assertEquals(MortalKombat.class.getName(), started(left.get()));
	}

	@Test
	public void tapOnTheMainScreenOpensTheFirstLevel() {
		PickElement picker = firstLevel();
		// The tap left exactly one key, the root entry, in the path.
		assertEquals(Arrays.asList("Mortal Kombat"), MortalKombat.jsogPath);
		assertEquals("Platform", text(picker, R.id.promptTitle));
	}

	@Test
	public void pickElementShowsALevelAndDescends() throws Exception {
		PickElement picker = firstLevel();
		assertEquals("Pick your console", text(picker, R.id.prompt));
		assertColours(picker.findViewById(R.id.promptTitle), 0);
		assertColours(picker.findViewById(R.id.prompt), 1);
		// Three cells: two consoles and the Trophies button.
		assertEquals(3, grid(picker).getCount());
		ViewGroup ps3 = (ViewGroup) ((ViewGroup) grid(picker).getView(0, null, null)).getChildAt(0);
		assertEquals(R.drawable.ps3, imageOf(ps3.getChildAt(0)));
		assertEquals(" PS3 ", ((TextView) ps3.getChildAt(1)).getText().toString());
		Button trophies = (Button) grid(picker).getView(2, null, null);
		assertEquals("Trophies", trophies.getText().toString());
		// Items take slots 2 to 5 in turn, so the third item (index 2) uses slot 2 + 2 = 4.
		assertEquals(MortalKombat.tcolors[4], trophies.getCurrentTextColor());

		tap(picker, 0);
		// Tapping a cell appends its key to jsogPath and redraws this same activity, with no new
		// screen started.
		assertEquals(Arrays.asList("Mortal Kombat", "PS3"), MortalKombat.jsogPath);
		assertEquals("Fighters", text(picker, R.id.promptTitle));
		assertEquals(4, grid(picker).getCount());
		WebImageView pit = (WebImageView) ((ViewGroup) ((ViewGroup) grid(picker).getView(2, null, null)).getChildAt(0)).getChildAt(0);
		// The network image is shown as child 1 once it has loaded from imageDir.
		waitFor(() -> pit.getDisplayedChild() == 1 && ((ImageView) pit.getChildAt(1)).getDrawable() != null);
		assertTrue(grid(picker).getView(3, null, null) instanceof Button);
		tap(picker, 0);
		// A fighter at the last menu level opens an ExpandableList.
		assertEquals(ExpandableList.class.getName(), started(picker));

		picker.findViewById(R.id.resetButton).performClick();
		tap(picker, 1);
		// One tap left three keys, so the level under Xbox 360 was stepped through without being
		// shown.
		assertEquals(Arrays.asList("Mortal Kombat", "Xbox 360", "All Fighters"), MortalKombat.jsogPath);
		assertEquals(2, grid(picker).getCount());
	}

	@Test
	public void backStepsUpResetGoesToTheFirstLevelAndHelpOpensItsText() {
		PickElement picker = firstLevel();
		tap(picker, 1);
		picker.findViewById(R.id.backButton).performClick();
		// Back removed one key and redrew the first level.
		assertEquals(Arrays.asList("Mortal Kombat"), MortalKombat.jsogPath);
		assertEquals("Platform", text(picker, R.id.promptTitle));
		assertEquals(3, grid(picker).getCount());
		picker.findViewById(R.id.backButton).performClick();
		Intent home = shadowOf(picker).getNextStartedActivity();
		assertEquals(MortalKombat.class.getName(), home.getComponent().getClassName());
		// Back from the first level starts the main screen; masking checks only the CLEAR_TOP bit.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		picker = firstLevel();
		tap(picker, 0);
		picker.findViewById(R.id.resetButton).performClick();
		assertEquals("Platform", text(picker, R.id.promptTitle));
		assertEquals(3, grid(picker).getCount());

		ExpandableList moves = kratosMoves();
		moves.findViewById(R.id.backButton).performClick();
		assertTrue(moves.isFinishing());
		// Back from the list finishes it and drops the last key, returning the path to the console
		// level.
		assertEquals(Arrays.asList("Mortal Kombat", "PS3"), MortalKombat.jsogPath);
		moves = kratosMoves();
		moves.findViewById(R.id.resetButton).performClick();
		assertEquals(PickElement.class.getName(), started(moves));
		// Reset from the list starts PickElement with the path back at the root.
		assertEquals(Arrays.asList("Mortal Kombat"), MortalKombat.jsogPath);

		moves.findViewById(R.id.helpButton).performClick();
		Help help = next(moves, Help.class);
		assertTrue(text(help, R.id.help).startsWith("Tap a button"));
		assertColours(help.findViewById(R.id.helpTitle), 0);
		assertColours(help.findViewById(R.id.help), 1);
		help.findViewById(R.id.backButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void expandableListShowsEachEntryWithItsContent() throws Exception {
		ExpandableList moves = kratosMoves();
		assertEquals("Kratos", text(moves, R.id.promptTitleContent));
		assertEquals("Tap a move to see how it is done", text(moves, R.id.promptContent));
		ExpandableListView list = moves.findViewById(R.id.contentList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Five groups, one of which is an ad row.
		assertEquals(5, adapter.getGroupCount());
		LinearLayout wisdom = (LinearLayout) adapter.getGroupView(0, false, null, list);
		assertEquals(R.drawable.kratos, imageOf(wisdom.getChildAt(0)));
		assertEquals("Athena's Wisdom", ((TextView) wisdom.getChildAt(1)).getText().toString());
		assertColours(wisdom.getChildAt(1), 2);
		assertEquals("Down, Back, Square\nHold Square to charge",
				((TextView) adapter.getChildView(0, 0, true, null, list)).getText().toString());
		// Group 1 is an ad layout placed among the entries.
		assertTrue(adapter.getGroupView(1, false, null, list) instanceof AdWhirlLayout);
		LinearLayout hades = (LinearLayout) adapter.getChildView(2, 0, true, null, list);
		assertEquals("Fatality: Back, Down, Forward, Down, Triangle\nClose", ((TextView) hades.getChildAt(0)).getText().toString());
		assertEquals(R.drawable.finish_him, imageOf(hades.getChildAt(1)));
		// A content image from the network is shown once it has loaded.
		WebImageView pit = (WebImageView) ((LinearLayout) adapter.getChildView(3, 0, true, null, list)).getChildAt(1);
		waitFor(() -> ((ImageView) pit.getChildAt(1)).getDrawable() != null);
		assertTrue(((ViewGroup) adapter.getGroupView(3, false, null, list)).getChildAt(0) instanceof WebImageView);
		assertColours(adapter.getGroupView(4, false, null, list), 2);

		// An entry that lacks its image or content image is left out, and the others keep their content.
		MortalKombat.listJsog = new JSONObject("{\"No image\":{\"Content\":\"a\",\"Content Image\":\"\"},"
				+ "\"No content image\":{\"Image\":\"\",\"Content\":\"b\"},\"Throw\":{\"Image\":\"\",\"Content\":\"c\",\"Content Image\":\"\"}}");
		// Of these three entries, only the one with both Image and Content Image is kept.
		MortalKombat.jsogPath = new ArrayList<String>();
		list = Robolectric.buildActivity(ExpandableList.class).setup().get().findViewById(R.id.contentList);
		adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Throw", ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString());
		assertEquals("c", ((TextView) adapter.getChildView(0, 0, true, null, list)).getText().toString());

		// With no data loaded, ExpandableList sends the user to PickElement at the root instead of
		// showing a list.
		MortalKombat.listJsog = null;
		ExpandableList recovered = Robolectric.buildActivity(ExpandableList.class).setup().get();
		assertEquals(PickElement.class.getName(), started(recovered));
		assertEquals(Arrays.asList("Mortal Kombat"), MortalKombat.jsogPath);
	}

	@Test
	public void adsRotateFromMobFoxToTheDranedorAdAndRenewOnExpandOrCollapse() throws Exception {
		PickElement picker = firstLevel();
		ViewGroup adLayout = picker.findViewById(R.id.pickerAdLayout);
		CustomAds ads = (CustomAds) adLayout.getChildAt(0);
		// MobFox is shown first, finds no ad and rolls over to the Dranedor ad, which stays.
		waitFor(() -> server.beaconHits() == 2);
		// Two children: the first ad view, kept, and the Dranedor view added after it.
		assertEquals(2, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof MobFoxView);
		DranedorAdView ad = (DranedorAdView) ads.getChildAt(1);
		// The server's ad text names the slot, which shows dranedorKey was sent as the slot id.
		assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Ad for slot " + MortalKombat.dranedorKey));

		ExpandableList moves = kratosMoves();
		adLayout = moves.findViewById(R.id.pickerAdLayout);
		View before = adLayout.getChildAt(0);
		ExpandableListView list = moves.findViewById(R.id.contentList);
		list.expandGroup(0);
		View expanded = adLayout.getChildAt(0);
		list.collapseGroup(0);
		assertTrue(expanded instanceof CustomAds && adLayout.getChildAt(0) instanceof CustomAds);
		// Expanding a group replaced the ad with a new CustomAds.
		assertNotSame(before, expanded);
		assertNotSame(expanded, adLayout.getChildAt(0));
		// Collapsing replaced it again, and only one ad is ever held in the layout.
		assertEquals(1, adLayout.getChildCount());
	}
}

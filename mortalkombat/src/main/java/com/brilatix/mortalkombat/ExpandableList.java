/*
 * Shows the deepest menu level. It has a coloured header with title, prompt and back, reset and
 * help buttons, and below it an expandable list built from the JSON node reached by following
 * MortalKombat.jsogPath from MortalKombat.listJsog. Each sub-menu key that has "Content", "Content
 * Image" and "Image" becomes one group with a single child holding its content. setupHeader
 * resolves that node into expandableJsog, so it must run before setupExpandingList builds the
 * adapter from it. When MortalKombat.servingAds is set, the ad bar is rebuilt on create and on
 * every group expand or collapse.
 */
package com.brilatix.mortalkombat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableList extends Activity implements OnClickListener {
	private static final String TAG = ExpandableList.class.getSimpleName();

	private ExpandableListAdapter mAdapter;
	private ExpandableListView contentList;
	private Button buttonBack;
	private Button buttonReset;
	private Button buttonHelp;
	private TextView prompt;
	private TextView promptTitle;
	/**
	 * JSON node for the current menu; it is set by walking jsogPath and read when the adapter is
	 * built.
	 */
	private JSONObject expandableJsog;
	private Intent i;
	private LinearLayout adLayout;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content);
		// if the list data is missing, then something has kicked us out of the app
		//  Go back to start.
		if (MortalKombat.listJsog == null || MortalKombat.jsogPath == null) {
			// After the data is reloaded, the node that PickElement.pickElementFallThrough returns
			// for index 0 picks the starting screen: PickElement when isLastMenu is false,
			// otherwise a new ExpandableList. Execution still continues into setupHeader below.
			MortalKombat.setUpData(false);
			JSONObject tempJsog = PickElement.pickElementFallThrough(MortalKombat.listJsog, 0);
			if (!PickElement.isLastMenu(tempJsog)) {
				i = new Intent(this, PickElement.class);
				startActivity(i);
			} else {
				i = new Intent(this, ExpandableList.class);
				startActivity(i);
			}
		}
		setupHeader();
		setupExpandingList();
		if (MortalKombat.servingAds) {
			adLayout = (LinearLayout) findViewById(R.id.pickerAdLayout);
			CustomAds adWhirlLayout = new CustomAds(
					ExpandableList.this, MortalKombat.adWhirlKey);
			// Any previous ad view is removed first, so the layout holds just the new one.
			adLayout.removeAllViews();
			adWhirlLayout.setAdWhirlInterface(adWhirlLayout);
			adWhirlLayout.setMaxHeight(75); // Set max layout height in pixels
			adLayout.addView(adWhirlLayout);
			adLayout.invalidate();
		}
	}

	@Override
	protected void onResume() { // This method is called when you return to the app
		super.onResume();
		expandableJsog = MortalKombat.listJsog;
		// Keys are followed one level at a time, so the path ["A","B"] ends at listJsog.A.B. A key
		// that is missing throws and is skipped, leaving the node where it stopped for the later
		// keys.
		for (String item : MortalKombat.jsogPath) {
			try {
				expandableJsog = expandableJsog.getJSONObject(item);
			} catch (JSONException e) {
			}
		}
	}
	
	public void finish() {
		// The current node goes to PickElement.pickElementFallBack before the activity closes; the
		// back button reaches here through onClick.
		expandableJsog = PickElement.pickElementFallBack(expandableJsog);
		super.finish();
	}

	private void setupExpandingList() {  //This method sets up sub-menues, using expandable list
		// The adapter reads expandableJsog only once, when it is built, so setupHeader must
		// already have set it.
		mAdapter = new MyExpandableListAdapter(expandableJsog);
		contentList = (ExpandableListView) findViewById(R.id.contentList);
		contentList.setAdapter(mAdapter);
		// A null indicator hides the default expand arrow on each group row.
		contentList.setGroupIndicator(null);		
	}
/* These next two methods set up the header, change its colours, and listen for
 * its pushbuttons
 */
	public void setupHeader() {
		buttonHelp = (Button) findViewById(R.id.helpButton);
		buttonReset = (Button) findViewById(R.id.resetButton);
		buttonBack = (Button) findViewById(R.id.backButton);
		prompt = (TextView) findViewById(R.id.promptContent);
		promptTitle = (TextView) findViewById(R.id.promptTitleContent);
		// This is the same path walk as in onResume. Here it runs during onCreate so the node is
		// ready for setupExpandingList.
		expandableJsog = MortalKombat.listJsog;
		for (String item : MortalKombat.jsogPath) {
			try {
				expandableJsog = expandableJsog.getJSONObject(item);
			} catch (JSONException e) {
			}
		}

		promptTitle.setText(PickElement.lastTitle);
		prompt.setText(PickElement.lastPrompt);
		// Colour entries 0 and 1 are for the title and prompt; the list groups use entries 2 to 5.
		promptTitle.setBackgroundColor(MortalKombat.bcolors[0]);
		promptTitle.setTextColor(MortalKombat.tcolors[0]);
		prompt.setBackgroundColor(MortalKombat.bcolors[1]);
		prompt.setTextColor(MortalKombat.tcolors[1]);
		buttonHelp.setOnClickListener(this);
		buttonReset.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.resetButton:
			// Reset follows the same route as the missing-data case in onCreate. The new screen is
			// started without finishing this one.
			MortalKombat.setUpData(false);
			JSONObject tempJsog = PickElement.pickElementFallThrough(MortalKombat.listJsog, 0);
			if (!PickElement.isLastMenu(tempJsog)) {
				i = new Intent(this, PickElement.class);
				startActivity(i);
			} else {
				i = new Intent(this, ExpandableList.class);
				startActivity(i);
			}
			break;
		case R.id.helpButton:
			// Help opens on top of this screen.
			i = new Intent(this, Help.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * Four parallel lists, in which index i of each describes the same menu entry, so they must
	 * always grow together.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// children.get(i) holds the content for groups.get(i).
		private List<String> groups = new ArrayList<String>();
		private List<String> groupImages = new ArrayList<String>();
		private List<List<String>> children = new ArrayList<List<String>>();
		private List<List<String>> childrenImages = new ArrayList<List<String>>();

		/**
		 * Each expand builds a new CustomAds view that replaces the previous contents of
		 * pickerAdLayout before the base class handles the event.
		 */
		public void onGroupExpanded(int groupPosition) {
			if (MortalKombat.servingAds) {
				adLayout = (LinearLayout) findViewById(R.id.pickerAdLayout);
				CustomAds adWhirlLayout = new CustomAds(
						ExpandableList.this, MortalKombat.adWhirlKey);
				adLayout.removeAllViews();
				adWhirlLayout.setAdWhirlInterface(adWhirlLayout);
				adWhirlLayout.setMaxHeight(75); // Set max layout height in pixels
				adLayout.addView(adWhirlLayout);
				adLayout.invalidate();
			}
			super.onGroupExpanded(groupPosition);
		}

		public void onGroupCollapsed(int groupPosition) {
			if (MortalKombat.servingAds) {
				adLayout = (LinearLayout) findViewById(R.id.pickerAdLayout);
				CustomAds adWhirlLayout = new CustomAds(
						ExpandableList.this, MortalKombat.adWhirlKey);
				adLayout.removeAllViews();
				adWhirlLayout.setAdWhirlInterface(adWhirlLayout);
				adWhirlLayout.setMaxHeight(75); // Set max layout height in pixels
				adLayout.addView(adWhirlLayout);
				adLayout.invalidate();
			}
			// Collapse refreshes the ad in the same way as expand.
			super.onGroupCollapsed(groupPosition);
		}

		public MyExpandableListAdapter(JSONObject list) {
			// Groups keep the order of the keys returned by getSubMenues, minus any entry that is
			// skipped.
			List<String> subMenu = PickElement.getSubMenues(list);
			for (String key : subMenu) {
				List<String> cList = new ArrayList<String>();
				List<String> cImages = new ArrayList<String>();
				try {
					// Each child list gets exactly one element, so every group shows a single
					// child at index 0.
					cList.add(list.getJSONObject(key).getString("Content"));
					cImages.add(list.getJSONObject(key)
							.getString("Content Image"));
					// An entry that lacks a field is left out whole, so the lists stay aligned.
					String image = list.getJSONObject(key).getString("Image");
					groups.add(key);
					groupImages.add(image);
					children.add(cList);
					childrenImages.add(cImages);
				} catch (JSONException dummy) {
				}
			}
		}

		public Object getChild(int groupPosition, int childPosition) {
			// Only childPosition 0 exists for any group, as the constructor adds one child per
			// group.
			return children.get(groupPosition).get(childPosition);
		}

		public Object getChildImage(int groupPosition, int childPosition) {
			return childrenImages.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		/**
		 * Each call makes a new TextView with a fixed height of 64 pixels; the callers then
		 * replace its layout params to set their own heights.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(ExpandableList.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(10, 5, 5, 5);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View createdView;
			String value = 
			( (String) getChild(groupPosition, childPosition)).replaceAll("\\\\n","\n");
			String image = (String) getChildImage(groupPosition,
							childPosition);
			TextView textView;
			// An empty "Content Image" gives a text-only row; otherwise the text sits above the
			// picture in a vertical layout.
			if (image.length() > 0) {
				LinearLayout ll = new LinearLayout(ExpandableList.this);
				ll.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setBackgroundColor(MortalKombat.bcolors[1]);
				textView = getGenericView();
				textView.setText(value);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				textView.setBackgroundColor(MortalKombat.bcolors[1]);
				textView.setTextColor(MortalKombat.tcolors[1]);
				ll.addView(textView);
				String imageName = image;
				if (imageName.lastIndexOf(".") > 0) {
					imageName = imageName.substring(0, imageName.lastIndexOf("."));
				}
				// Same lookup as the group rows: a drawable named after the file without its
				// extension, with the web copy under MortalKombat.imageDir used when getIdentifier
				// returns 0.
				int resId = ExpandableList.this.getResources().getIdentifier(
						imageName, "drawable", MortalKombat.myPackage);
				if (resId == 0) {
					WebImageView webImageView = new WebImageView(ExpandableList.this,
							MortalKombat.imageDir + image, false);
					webImageView.setLayoutParams(new ViewGroup.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					webImageView.setPadding(5, 5, 5, 5);
					ImageView webImage = (ImageView) webImageView.getChildAt(1);
					webImage
							.setLayoutParams(new ViewGroup.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));
					webImage.setAdjustViewBounds(true);
					webImageView.removeViewAt(1);
					webImageView.addView(webImage);
					webImageView.loadImage();
					ll.addView(webImageView);
				} else {
					ImageView contentImage = new ImageView(
							ExpandableList.this);
					contentImage.setImageResource(resId);
					contentImage.setPadding(5, 5, 5, 5);
					contentImage
							.setLayoutParams(new ViewGroup.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT));
					contentImage.setAdjustViewBounds(true);
					ll.addView(contentImage);
				}
				// The text background and the layout background both use colour 1, so the whole
				// child area matches the prompt in the header.
				createdView = ll;
			} else {
				textView = getGenericView();
				textView.setText(value);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				textView.setBackgroundColor(MortalKombat.bcolors[1]);
				textView.setTextColor(MortalKombat.tcolors[1]);
				createdView = textView;
			}
			return createdView;
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public Object getGroupImage(int groupPosition) {
			return groupImages.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View createdView;
			String value = getGroup(groupPosition).toString().replaceAll("\\\\n","\n");
			TextView textView;
			// A group whose key equals this phrase, ignoring case, is drawn as a 64-pixel
			// AdWhirlLayout instead of a text row.
			if ("This is an add placeholder".equalsIgnoreCase(value)) {
				   AdWhirlLayout adWhirlLayout = new AdWhirlLayout(
						ExpandableList.this, MortalKombat.adWhirlKey);
				   AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 64);
				   adWhirlLayout.setLayoutParams(lp);
				   adWhirlLayout.invalidate();
				   createdView = adWhirlLayout;
			} else {
				 String image = getGroupImage(groupPosition).toString();
	               if (image.length() > 0) {
		               LinearLayout ll = new LinearLayout(ExpandableList.this);
		               ll.setLayoutParams(new AbsListView.LayoutParams(
			 						LayoutParams.FILL_PARENT, 64));
		               ll.setOrientation(LinearLayout.HORIZONTAL);
		               // Group colours cycle through entries 2 to 5; group 5 gives 5%4+2 = 3.
		               ll.setBackgroundColor(MortalKombat.bcolors[groupPosition%4+2]);
		               textView = getGenericView();
		               textView.setText(value);
		               textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		               textView.setLayoutParams(new AbsListView.LayoutParams(
								LayoutParams.FILL_PARENT, 64));
		               textView.setBackgroundColor(MortalKombat.bcolors[groupPosition%4+2]);
		               textView.setTextColor(MortalKombat.tcolors[groupPosition%4+2]);
		               String imageName = image;
		               if (imageName.lastIndexOf(".")>0) {
		            	   imageName = imageName.substring(0, imageName.lastIndexOf("."));
		               }
			           int resId=ExpandableList.this.getResources().getIdentifier(imageName,"drawable",MortalKombat.myPackage);
			           if (resId == 0){
					    	// In this branch the image is added to the horizontal row before the
					    	// text, so it sits to the left of the title.
					    	WebImageView webImageView = new WebImageView(ExpandableList.this,MortalKombat.imageDir+image, false);
					    	webImageView.setPadding(5, 5, 5, 5);
							ImageView webImage = (ImageView)webImageView.getChildAt(1);
							webImage.setAdjustViewBounds(true);
							webImageView.removeViewAt(1);
							webImageView.addView(webImage);
							webImageView.loadImage();
							ll.addView(webImageView);
		               } else {
					       ImageView titleImage = new ImageView(ExpandableList.this);
					       titleImage.setImageResource(resId);
					       titleImage.setPadding(5, 5, 5, 5);
					       titleImage.setAdjustViewBounds(true);
					       ll.addView(titleImage);
	               }
	               // The text is added after the image in both branches.
	               ll.addView(textView);
		           createdView = ll;
		           } else {
			           textView = getGenericView();
		               textView.setText(value);
		               textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		               textView.setLayoutParams(new AbsListView.LayoutParams(
								LayoutParams.FILL_PARENT, 64));
		               textView.setBackgroundColor(MortalKombat.bcolors[groupPosition%4+2]);
		               textView.setTextColor(MortalKombat.tcolors[groupPosition%4+2]);
		               createdView = textView;
		           }
			}
			return createdView;
		}

		/**
		 * Returning false makes child rows not selectable, so tapping the content does nothing.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		public boolean hasStableIds() {
			// The ids are positions in lists that are filled only in the constructor, so they do
			// not change while the adapter exists.
			return true;
		}
	}
}

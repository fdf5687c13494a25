/*
 * Turns each sub-menu key of a JSON node into one grid cell. getCount and getView both read the
 * same key list from PickElement.getSubMenues, so a position is an index into it. A key whose
 * object has an "Image" gets a picture tile with a tinted caption; any other key gets a plain
 * tinted Button. Every cell takes its position as its view id and reports clicks to the hosting
 * context, which must be a PickElement.
 */
package com.brilatix.mortalkombat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonAdapter extends BaseAdapter {
	private static final String TAG = ButtonAdapter.class.getSimpleName();
	
    private Context mContext;
    /**
     * Node whose sub-menu keys become the cells; each key maps to an object that may hold an
     * "Image" field.
     */
    private JSONObject jsog;

public ButtonAdapter(Context c) {
    mContext = c;
 }

public ButtonAdapter(Context c, JSONObject jsog) {
	mContext = c;
	this.jsog = jsog;
 }

/**
 * The count is the size of the same key list that getView indexes, so any position passed in
 * refers to an existing key.
 */
public int getCount() {
	return PickElement.getSubMenues(jsog).size();
 }

public Object getItem(int position) {
    return null;
 }

/**
 * The position doubles as the item id, matching the view id set at the end of getView.
 */
public long getItemId(int position) {
    return position;
 }

/**
 * A new view is built on every call and convertView is not reused.
 */
public View getView(int position, View convertView, ViewGroup parent) { //This is where Data is put into the button
	List<String> keys = PickElement.getSubMenues(jsog);
	String value = keys.get(position);

	View createdView;
	String image = "";
	// A missing key object or a missing "Image" field throws, is swallowed, and leaves image
	// empty, which selects the plain Button branch.
	try {
		image = jsog.getJSONObject(value).getString("Image");
	} catch (JSONException ex) {
	}
	if (image.length() > 0) {
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,200));
		FrameLayout fl = new FrameLayout(mContext);
		fl.setPadding(5, 5, 5, 5);
		fl.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		// Resource lookup uses the name without extension; the web fallback uses the full file name
		String imageName = image;
		// For example "sword.png" becomes "sword"; the check is "> 0" so a name that starts with
		// its only dot, like ".png", is kept whole.
		if (imageName.lastIndexOf(".") > 0) {
			imageName = imageName.substring(0, imageName.lastIndexOf("."));
		}
		// getIdentifier returns 0 when no drawable of that name exists in the package; only then
		// is the picture loaded from MortalKombat.imageDir plus the full file name.
		int resId = mContext.getResources().getIdentifier(imageName, "drawable", MortalKombat.myPackage);
		if (resId == 0) {
			WebImageView webImageView = new WebImageView(mContext, MortalKombat.imageDir+image, false);
			webImageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			// The WebImageView's child at index 1 is cast to ImageView, set to fill and adjust its
			// bounds, then moved to the end of the child list before loading starts.
			ImageView webImage = (ImageView)webImageView.getChildAt(1);
			webImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			webImage.setAdjustViewBounds(true);
			webImageView.removeViewAt(1);
			webImageView.addView(webImage);
			webImageView.loadImage();
			fl.addView(webImageView);
		} else {
			ImageView button = new ImageView(mContext);
			button.setImageResource(resId);
			button.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			button.setAdjustViewBounds(true);
			fl.addView(button);
		}
		TextView tv = new TextView(mContext);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		// Index position%4+2 cycles through colour entries 2 to 5; position 6 gives 6%4+2 = 4.
		// Entries 0 and 1 are used by the header in ExpandableList.
		tv.setTextColor(MortalKombat.tcolors[position%4+2]);
		tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tv.setHorizontallyScrolling(false);
		Drawable bgd = mContext.getResources().getDrawable(R.drawable.rounded_edges);
		// A LightingColorFilter with an add value of 0 multiplies the drawable's colours by the
		// chosen background colour, tinting the rounded shape.
		bgd.setColorFilter(new LightingColorFilter(MortalKombat.bcolors[position%4+2], 0));
		tv.setBackgroundDrawable(bgd);
		tv.setText(" "+value+" ");
		fl.addView(tv);
		ll.addView(fl);
		createdView = ll;
	} else {
		Button button = new Button(mContext);
		button.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,200));
		// Mutated, so the colour stays on this button and not on the background it shares
		Drawable bgd = button.getBackground().mutate();
		bgd.setColorFilter(new LightingColorFilter(MortalKombat.bcolors[position%4+2], 0));
		button.setTextColor(MortalKombat.tcolors[position%4+2]);
		button.setPadding(5, 5, 5, 5);
	    button.setText(value);
	    createdView = button;
	}
    // The id equals the position, so the click listener can map view.getId() back to the key at
    // that index.
    createdView.setId(position);
    createdView.setClickable(true);
    // This cast throws ClassCastException unless the adapter was created with a PickElement as its
    // context.
    createdView.setOnClickListener((PickElement)mContext);
    return createdView;
	}

}

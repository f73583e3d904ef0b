/*
 * Lists the models of one make. setMakeInfo supplies the make name and model count before the
 * fragment is shown, or onCreate restores them from saved state. Both feed getDataFileName, which
 * is the cache key and the download path, and the name is stamped on every parsed item. onCreate
 * sets a 435 by 60 grid size, and clicking a model opens its page through an ACTION_VIEW intent.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @var makeName String current make name
 * @var modelCount Integer current model count
 */
public class ModelsFragment extends GridListFragment {
	
	protected String makeName;
	protected int modelCount;
	/**
	 * Both values go to setItemSize in onCreate, which uses grid layout 1 and so skips the uiScale
	 * adjustment. The height of 60 is also the cache max age used by loadData and getLoadState.
	 */
	private int modelItemWidth = 435;
	protected static int defaultItemHeight = 60;

	/**
	 * buildImageUrl
	 */
	protected String buildImageUrl(NCSCustomObjects.NCSListObject item) {

		NCSApp ncsA = NCSApp.getInstance();

		// Make Foo, model Bar gives "Foo-Bar_<year>_st_01.jpg".
		String image_name = item.make + "-" + item.model + "_" + Integer.toString(item.year) + "_st_01.jpg";

		// The URL has the same shape as the makes thumbnails, with the picture count after the
		// "#".
		return NCSCustomObjects.secureUrlPrefix + ncsA.getThumbServer() + "/" +
		ncsA.buildCodedName(image_name) + "/" + image_name +
		"#" + Integer.toString(item.count);
	}
	
	/**
	 * parse the list
	 */
	protected boolean parseList(String xml_data) throws IOException, XmlPullParserException {

		ArrayList model_items = new ArrayList();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		xpp.setInput(new StringReader( NCSApp.getInstance().decodeConfig(xml_data) ));

		int doc_evt = xpp.getEventType(), att_cnt;
		boolean tags_opened = false; // if true, tag_model is being read
		String tag_name;

		while (doc_evt != XmlPullParser.END_DOCUMENT){

			if(doc_evt == XmlPullParser.START_TAG){
				tag_name = xpp.getName();

				if (tag_name.equals("models")) {
					// list tag
					tags_opened = true;
				} else if (tags_opened) {
					// attrs of <model>
					att_cnt = xpp.getAttributeCount();
					
					if (att_cnt > 0 && tag_name.equals("model")) {
						
						NCSCustomObjects.NCSListObject model_item = new NCSCustomObjects.NCSListObject();
						// the make name is not part of the models list
						model_item.make = this.makeName;
	
						for (int i = 0; i < att_cnt; i++) {
							if (xpp.getAttributeName(i).equals("year")) {
								model_item.year = Integer.parseInt(xpp.getAttributeValue(i));
							} else if (xpp.getAttributeName(i).equals("name")) {
								model_item.model = xpp.getAttributeValue(i);
							} else if (xpp.getAttributeName(i).equals("d")) {
								// Only the exact value "1" marks the item selected, and any other
								// value leaves it false.
								if (xpp.getAttributeValue(i).equals("1")) {
									model_item.selected = true;
								}
							} else if (xpp.getAttributeName(i).equals("cnt")) {
								model_item.count = Integer.parseInt(xpp.getAttributeValue(i));
							}
						}
	
						// A model needs a name, a positive year and a positive count, and a
						// non-numeric year or cnt throws from parseInt before this point.
						if (model_item.model != null && model_item.year > 0 && model_item.count > 0) {
							model_items.add(model_item);
						}
					}
				}
			} else if (doc_evt == XmlPullParser.END_TAG) {
				tag_name = xpp.getName();
	
				if (tags_opened && tag_name.equals("models")) {
					tags_opened = false;
				}
			}
	
			doc_evt = xpp.next();
		}
		// An empty result returns false and leaves the previous items untouched.
		if (model_items.isEmpty()) {
			return false;
		}

		items = new NCSCustomObjects.NCSListObject[model_items.size()];
		items = (NCSCustomObjects.NCSListObject[])model_items.toArray(items);

		return true;
	}
	

	/**
	 * sets main activity title
	 */
	protected void setActivityTitle() {

		FragmentActivity act = getActivity();
		if (act == null) return;

		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.setTitleText( NCSCustomObjects.underscoresToSpaces(makeName) );
		}
	}

	public void setMakeInfo (String name, int count) {

		this.makeName = name;
		this.modelCount = count;
	}	
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This runs before onCreateView, where updateColumnCount reads the size. For example, a
		// 1080 pixel screen without insets gives round(1080 / 435) = 2 columns, a thumb width of
		// floor((1080 - 30) / 2) = 525, and a thumb height of floor(525 / 54 * 33) = 320.
		super.setItemSize(modelItemWidth, defaultItemHeight);
	
		if (savedInstanceState != null){
			// Values are restored only when a make name was saved, and otherwise those set by
			// setMakeInfo stay.
			if (savedInstanceState.getString("mN") != null) {
				this.makeName = savedInstanceState.getString("mN");
				this.modelCount = savedInstanceState.getInt("cN");
			}
		}
	}
	

	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("mN", this.makeName);
		outState.putInt("cN", this.modelCount);
	}
	

	/**
	 * @param position int - model position
	 */
	protected void onItemSelected(int position) {

		NCSCustomObjects.NCSListObject url_model = items[position];

		// opens the model page
		startActivity(new Intent(Intent.ACTION_VIEW,
		Uri.parse(NCSApp.getInstance().buildModelUrl(url_model.make, url_model.model, url_model.year) )));
	}
	
	/**
	 * model name, year and picture count
	 */
	protected void bindViewHolder(ViewHolder holder, int position) {

		NCSApp ctx = NCSApp.getInstance();

		holder.titleView.setText( ctx.formatModelName(items[position].model) );
		holder.subtitleView.setText(Integer.toString(items[position].year));
	
		// Picture counts are positive after parseList, so only exactly 1 uses the singular string.
		if (items[position].count == 1) {
			holder.countView.setText(Integer.toString(items[position].count) + " " + ctx.getString(R.string.pic));
		} else {
			holder.countView.setText(Integer.toString(items[position].count) + " " + ctx.getString(R.string.pics));
		}
	}
	

	/**
	 * @return String
	 */
	protected String getDataFileName() {

		// Locale.US keeps the lowercasing independent of the device language. Make Foo with count
		// 12 gives "foo/list64472.xml#12", so a changed count yields a new cache key.
		return makeName.toLowerCase(Locale.US) + "/list" + Integer.toString(64472) + ".xml" + "#" + String.valueOf(this.modelCount);
	}

}

/*
 * A browsing fragment that lists makes. The constructor fixes list layout mode with a 320 by 240
 * item size. When the base loadData or its download callback passes XML to parseList, parseList
 * replaces the shared items array, which the base adapter then renders through bindViewHolder and
 * buildImageUrl. Clicking a make hands its name and count to a ModelsFragment, swaps that fragment
 * in and adds the change to the back stack.
 */
package com.evlenex.android.app;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Brands Fragment (main)
 *
 */
public class MakesFragment extends GridListFragment {

	/**
	 * default item width
	 */
	protected static int defaultItemWidth = 320;
	
	/**
	 * default item height
	 */
	protected static int defaultItemHeight = 240;

	/**
	 * default layout mode - gridView: 1 listView: 2
	 */
	protected static int defaultLayoutMode = 2;
	/**
	 * default constructor
	 */
	public MakesFragment () {

		super();
		// With layout 2 and a uiScale above 1, applyLayoutSize turns the width into round((320 -
		// 160) * uiScale + serverConfig.thumbWidth), so a scale of 2 gives 320 plus the server
		// thumb width. The height of 240 is also the max age the base class passes to the text
		// cache.
		super.applyLayoutSize(MakesFragment.defaultItemWidth, MakesFragment.defaultItemHeight, MakesFragment.defaultLayoutMode);
	}
	

	/**
	 * @param item NCSListObject - make
	 * @return String
	 */
	protected String buildImageUrl(NCSCustomObjects.NCSListObject item) {
	
		NCSApp ncsA = NCSApp.getInstance();

		// The model count follows the path after a "#", so makes differing only in count get
		// different URLs.
		String image_name = item.make + "_" + NCSCustomObjects.imageQuality + "_00.jpg";
		return NCSCustomObjects.secureUrlPrefix + ncsA.getThumbServer() + "/" +
		ncsA.buildCodedName(image_name) + "/" + image_name +
		"#" + Integer.toString(item.count);
	}
	

	/**
	 * parse the list
	 */
	protected boolean parseList(String xml_data) throws IOException, XmlPullParserException {

		ArrayList make_items = new ArrayList();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		xpp.setInput(new StringReader( NCSApp.getInstance().decodeConfig(xml_data) ));

		int doc_evt = xpp.getEventType(), att_cnt;
		boolean tags_opened = false; // if true, tag_make is being read
		String tag_name;

		// make elements count only between an opening and a closing makes tag, and make tags
		// without attributes are skipped. A non-numeric cnt makes parseInt throw, which the base
		// callers catch as a failed parse.
		while (doc_evt != XmlPullParser.END_DOCUMENT){

			if(doc_evt == XmlPullParser.START_TAG){
				tag_name = xpp.getName();

				if (tag_name.equals("makes")) {
					// list tag
					tags_opened = true;
				} else if (tags_opened) {
					// attrs of <make>
					att_cnt = xpp.getAttributeCount();
					
					if (att_cnt > 0 && tag_name.equals("make")) {
						
						NCSCustomObjects.NCSListObject make_item = new NCSCustomObjects.NCSListObject();
	
						for (int i = 0; i < att_cnt; i++) {
							if (xpp.getAttributeName(i).equals("name")) {
								make_item.make = xpp.getAttributeValue(i);
							} else if (xpp.getAttributeName(i).equals("cnt")) {
								make_item.count = Integer.parseInt(xpp.getAttributeValue(i));
							}
						}
	
						// Here count is the make's model count; entries without a name or a
						// positive count are dropped.
						if (make_item.make != null && make_item.count > 0) {
							make_items.add(make_item);
						}
					}
				}
			} else if (doc_evt == XmlPullParser.END_TAG) {
				tag_name = xpp.getName();
	
				if (tags_opened && tag_name.equals("makes")) {
					tags_opened = false;
				}
			}
	
			doc_evt = xpp.next();
		}

		// On an empty result the previous items stay in place, and the caller falls back to a
		// download or the message view.
		if (make_items.isEmpty()) {
			return false;
		}

		items = new NCSCustomObjects.NCSListObject[make_items.size()];
		items = (NCSCustomObjects.NCSListObject[]) make_items.toArray(items);

		return true;
	}

	
	/**
	 * sets NCS title
	 */
	protected void setActivityTitle() {

		FragmentActivity act = getActivity();
		if (act == null) return;

		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.setTitleRes(R.string.browse);
		}
	}


	/**
	 * opens the models of the selected make
	 */
	protected void onItemSelected(int position){

		try {
			
			// reuse the existing models fragment, or create a new one
			Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("ncsMOG");
			if (fragment == null) {
				fragment = new ModelsFragment();
			}

			ModelsFragment newFragment = (ModelsFragment)fragment;
			// The make is set before the transaction so the models fragment builds its data file
			// name from it.
			newFragment.setMakeInfo(items[position].make, items[position].count);

			getParentFragmentManager().beginTransaction()
				.replace(R.id.empty, fragment, "ncsMOG")
				// back
				.addToBackStack("ncsMOG")
				.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	protected void bindViewHolder(ViewHolder holder, int position) {

		Context ctx = NCSApp.getInstance();

		holder.titleView.setText( NCSCustomObjects.underscoresToSpaces(items[position].make) );
	
		// parseList keeps only positive counts, so every count other than 1 takes the plural
		// string.
		if (items[position].count == 1) {
			holder.subtitleView.setText(Integer.toString(items[position].count) + " " + ctx.getString(R.string.model) );
		} else {
			holder.subtitleView.setText(Integer.toString(items[position].count) + " " + ctx.getString(R.string.models) );
		}
	}
	
	
	/**
	 * @return String - data file name
	 * based on url
	 */
	protected String getDataFileName() {

		// The same name is the text cache key and the path handed to the network fetch.
		return "makes" + Integer.toString(64472) + ".xml";
	}
	
}

/*
 * Lists the latest car models in a grid, filled from an XML data file, and opens a model's web
 * page in the browser when an item is tapped. parseList decodes the text through the app, keeps
 * only complete model entries inside the models element and replaces the items array only when at
 * least one entry survives. bindViewHolder and buildImageUrl turn each entry into its captions and
 * its thumbnail URL. A sandbox flag forces a load state of 2 until the list next changes, when the
 * adapter is reattached, the flag cleared and notifications cancelled.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelListFragment extends GridListFragment {
    /**
     * Width and height passed to the base class in onCreate to size each grid item.
     */
    protected static int defaultItemHeight = 15;
    private int defaultItemWidth = 435;

    @Override
    protected String getDataFileName() {
        return "latest" + Integer.toString(64472) + ".xml";
    }

    @Override
    protected boolean parseList(String xmlString) throws IOException, XmlPullParserException {
        ArrayList modelItems = new ArrayList();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(NCSApp.getInstance().decodeConfig(xmlString)));
        boolean insideModels = false;
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType != XmlPullParser.START_TAG) {
                // Closing the models element ends the section, so model elements outside it are
                // ignored.
                if (eventType == XmlPullParser.END_TAG && insideModels && parser.getName().equals("models")) {
                    insideModels = false;
                }
            } else {
                String name = parser.getName();
                if (name.equals("models")) {
                    insideModels = true;
                } else if (insideModels) {
                    int attributeCount = parser.getAttributeCount();
                    // Only "model" elements with at least one attribute are read; other attributes
                    // are skipped and d="1" marks the item selected.
                    if (attributeCount > 0 && name.equals("model")) {
                        NCSCustomObjects.NCSListObject modelItem = new NCSCustomObjects.NCSListObject();
                        for (int i = 0; i < attributeCount; i++) {
                            if (parser.getAttributeName(i).equals("year")) {
                                modelItem.year = Integer.parseInt(parser.getAttributeValue(i));
                            } else if (parser.getAttributeName(i).equals("make")) {
                                modelItem.make = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("name")) {
                                modelItem.model = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("d")) {
                                if (parser.getAttributeValue(i).equals("1")) {
                                    modelItem.selected = true;
                                }
                            } else if (parser.getAttributeName(i).equals("cnt")) {
                                modelItem.count = Integer.parseInt(parser.getAttributeValue(i));
                            }
                        }
                        // Entries missing make or name, or with year or count not above 0, are
                        // dropped.
                        if (modelItem.make != null && modelItem.model != null && modelItem.year > 0 && modelItem.count > 0) {
                            modelItems.add(modelItem);
                        }
                    }
                }
            }
        }
        if (modelItems.isEmpty()) {
            return false;
        }
        this.items = new NCSCustomObjects.NCSListObject[modelItems.size()];
        // toArray fills the presized array, keeping document order.
        this.items = (NCSCustomObjects.NCSListObject[]) modelItems.toArray(this.items);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setItemSize(this.defaultItemWidth, defaultItemHeight);
    }

    @Override
    protected void setActivityTitle() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).setTitleRes(R.string.latest);
    }

    @Override
    protected void onItemSelected(int index) {
        NCSCustomObjects.NCSListObject item = this.items[index];
        // Opens the model's page through an ACTION_VIEW intent built from make, model and year.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NCSApp.getInstance().buildModelUrl(item.make, item.model, item.year))));
    }

    @Override
    protected void bindViewHolder(GridListFragment.ViewHolder holder, int position) {
        NCSApp app = NCSApp.getInstance();
        holder.titleView.setText(app.formatModelName(this.items[position].model));
        holder.subtitleView.setText(NCSCustomObjects.underscoresToSpaces(this.items[position].make) + ", " + Integer.toString(this.items[position].year));
        // Exactly 1 uses the singular string, any other count the plural: 1 gives "1 " plus pic,
        // 12 gives "12 " plus pics.
        if (this.items[position].count == 1) {
            holder.countView.setText(Integer.toString(this.items[position].count) + " " + app.getString(R.string.pic));
            return;
        }
        holder.countView.setText(Integer.toString(this.items[position].count) + " " + app.getString(R.string.pics));
    }

    @Override
    protected String buildImageUrl(NCSCustomObjects.NCSListObject item) {
        NCSApp app = NCSApp.getInstance();
        // For make "X", model "Y", year 2001 and count 12 the name is "X-Y_2001_st_01.jpg" and the
        // URL ends "/X-Y_2001_st_01.jpg#12".
        String imageName = item.make + "-" + item.model + "_" + item.year + "_st_01.jpg";
        return NCSCustomObjects.secureUrlPrefix + app.getThumbServer() + "/" + app.buildCodedName(imageName) + "/" + imageName + "#" + Integer.toString(item.count);
    }

    @Override
    protected void notifyListChanged() {
        super.notifyListChanged();
        if (NCSApp.isSandboxMode()) {
            if (this.gridView != null && this.itemAdapter != null) {
                this.gridView.setAdapter(this.itemAdapter);
            }
            NCSApp.setSandboxMode(false);
            NCSApp.getInstance().cancelNotifications();
        }
    }

    @Override
    protected int getLoadState() {
        // While sandbox mode is on this fixed state replaces the base class's answer.
        if (NCSApp.isSandboxMode()) {
            return 2;
        }
        return super.getLoadState();
    }
}

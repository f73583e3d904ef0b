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

/**
 * Grid of the latest models, parsed from an XML list.
 */
public class ModelListFragment extends GridListFragment {
    protected static int defaultItemHeight = 15;
    private int defaultItemWidth = 435;

    @Override // com.evlenex.android.app.GridListFragment
    protected String getDataFileName() {
        return "latest" + Integer.toString(64472) + ".xml";
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected boolean parseList(String xmlString) throws IOException, XmlPullParserException {
        ArrayList arrayList = new ArrayList();
        XmlPullParserFactory newInstance = XmlPullParserFactory.newInstance();
        newInstance.setNamespaceAware(true);
        XmlPullParser newPullParser = newInstance.newPullParser();
        // With namespace processing off, element names are compared exactly as written, including
        // any prefix.
        newPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        newPullParser.setInput(new StringReader(NCSApp.getInstance().decodeConfig(xmlString)));
        boolean z = false;
        for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
            if (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_TAG && z && newPullParser.getName().equals("models")) {
                    z = false;
                }
            } else {
                String name = newPullParser.getName();
                if (name.equals("models")) {
                    z = true;
                } else if (z) {
                    int attributeCount = newPullParser.getAttributeCount();
                    if (attributeCount > 0 && name.equals("model")) {
                        NCSCustomObjects.NCSListObject nCSListObject = new NCSCustomObjects.NCSListObject();
                        for (int i = 0; i < attributeCount; i++) {
                            if (newPullParser.getAttributeName(i).equals("year")) {
                                // A non-numeric year or cnt throws NumberFormatException out of
                                // parseList.
                                nCSListObject.year = Integer.parseInt(newPullParser.getAttributeValue(i));
                            } else if (newPullParser.getAttributeName(i).equals("make")) {
                                nCSListObject.make = newPullParser.getAttributeValue(i);
                            } else if (newPullParser.getAttributeName(i).equals("name")) {
                                nCSListObject.model = newPullParser.getAttributeValue(i);
                            } else if (newPullParser.getAttributeName(i).equals("d")) {
                                if (newPullParser.getAttributeValue(i).equals("1")) {
                                    nCSListObject.selected = true;
                                }
                            } else if (newPullParser.getAttributeName(i).equals("cnt")) {
                                nCSListObject.count = Integer.parseInt(newPullParser.getAttributeValue(i));
                            }
                        }
                        // An entry is kept only with make, name, a positive year and a positive
                        // cnt.
                        if (nCSListObject.make != null && nCSListObject.model != null && nCSListObject.year > 0 && nCSListObject.count > 0) {
                            arrayList.add(nCSListObject);
                        }
                    }
                }
            }
        }
        if (arrayList.isEmpty()) {
            return false;
        }
        NCSCustomObjects.NCSListObject[] nCSListObjectArr = new NCSCustomObjects.NCSListObject[arrayList.size()];
        this.items = nCSListObjectArr;
        this.items = (NCSCustomObjects.NCSListObject[]) arrayList.toArray(nCSListObjectArr);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setItemSize(this.defaultItemWidth, defaultItemHeight);
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected void setActivityTitle() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).setTitleRes(R.string.latest);
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected void onItemSelected(int index) {
        NCSCustomObjects.NCSListObject[] nCSListObjectArr = this.items;
        String str = nCSListObjectArr[index].make;
        String str2 = nCSListObjectArr[index].model;
        int i = nCSListObjectArr[index].year;
        // Opens the model's page from its make, name and year.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NCSApp.getInstance().buildModelUrl(str, str2, i))));
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected void bindViewHolder(GridListFragment.ViewHolder holder, int position) {
        NCSApp nCSApp = NCSApp.getInstance();
        holder.titleView.setText(nCSApp.formatModelName(this.items[position].model));
        holder.subtitleView.setText(NCSCustomObjects.underscoresToSpaces(this.items[position].make) + ", " + Integer.toString(this.items[position].year));
        // Uses the singular label only for exactly one picture.
        if (this.items[position].count == 1) {
            holder.countView.setText(Integer.toString(this.items[position].count) + " " + nCSApp.getString(R.string.pic));
            return;
        }
        holder.countView.setText(Integer.toString(this.items[position].count) + " " + nCSApp.getString(R.string.pics));
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected String buildImageUrl(NCSCustomObjects.NCSListObject item) {
        NCSApp nCSApp = NCSApp.getInstance();
        // For make m, name n and year y this gives "m-n_y_st_01.jpg", followed by "#" and the
        // picture count in the URL.
        String str = item.make + "-" + item.model + "_" + item.year + "_st_01.jpg";
        return NCSCustomObjects.secureUrlPrefix + nCSApp.getThumbServer() + "/" + nCSApp.buildCodedName(str) + "/" + str + "#" + Integer.toString(item.count);
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected void notifyListChanged() {
        super.notifyListChanged();
        // In sandbox mode the adapter is set again, then sandbox mode is cleared and notifications
        // cancelled, so this happens only once.
        if (NCSApp.isSandboxMode()) {
            if (this.gridView != null && this.itemAdapter != null) {
                this.gridView.setAdapter(this.itemAdapter);
            }
            NCSApp.setSandboxMode(false);
            NCSApp.getInstance().cancelNotifications();
        }
    }

    @Override // com.evlenex.android.app.GridListFragment
    protected int getLoadState() {
        // Sandbox mode always reports state 2.
        if (NCSApp.isSandboxMode()) {
            return 2;
        }
        return super.getLoadState();
    }
}

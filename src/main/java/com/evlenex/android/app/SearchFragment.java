/*
 * Provides a search screen on top of GridListFragment, with a query box placed in the action bar.
 * performSearch cleans the query and reloads. getDataFileName puts the query into the request, and
 * parseList turns the XML answer into items and sets searchStatus. refreshResults uses that status
 * to swap the grid between the item adapter of results and a single-cell SearchAdapter that shows
 * a logo or a message. The query and the status are kept across recreation.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.app.NCSCustomObjects.NCSListObject;

public class SearchFragment extends GridListFragment
{
	/**
	 * Both values go to setItemSize in onCreate.
	 */
	protected int defaultItemWidth = 435;
	protected static int defaultItemHeight = 5;
	private EditText searchText;
	private SearchAdapter searchAdapter;
	/**
	 * Goes into the request name built by getDataFileName and is saved in onSaveInstanceState.
	 */
	private String searchString = "";
	// 0 = nothing searched yet, 1 = results, 2 = nothing found, 3 = loading error
	private int searchStatus = 0;

/******************************************************************************/

	/**
	 * Hides the on-screen keyboard.
	 */
	private void hideKeyboard()
	{
		try
		{
			Activity a = getActivity();

			if (a != null)
			{
				InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null; the resulting NullPointerException is caught,
				// so with no focused view the keyboard is left as it is.
				imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
			};
		}
		catch (NullPointerException ex)
		{
		}
	}

/******************************************************************************/

	private void performSearch()
	{
		// Only a query that passes normalizeQuery starts a reload; otherwise the box just shows
		// what remains of the text.
		if (normalizeQuery(searchText.getText().toString()))
		{
			hideKeyboard();
			reload(false);
		};
	}

	/**
	 * Cleans up the query, writes it back to the search box and stores it
	 * as the search string; returns true if a usable query remains.
	 */
	private boolean normalizeQuery(String query)
	{
		boolean validated = false;

		if (query != null && query.length() > 0)
		{
			// Each replaceAll takes the pairs it finds in a single pass, so three spaces become
			// two; split then yields empty words, which the loops below drop.
			query = query.replaceAll("  ", " ");
			query = query.replaceAll("--", "-");
			query = query.trim();

			// Letters, digits, hyphens and spaces only; any other character rejects the query.
			if (query.length() > 0 && isValidQuery(query))
			{
				String[] words = query.split(" ");

				for (int i = 0; i < words.length; i++)
				{
					// Removes one leading hyphen and then one trailing one, for example "-abc-"
					// becomes "abc".
					if (words[i].length() > 0 && words[i].charAt(0) == '-')
					{
						words[i] = words[i].substring(1);
					};

					if (words[i].length() > 0)
					{
						// Catches a word left as a single hyphen: "---" is collapsed to "--"
						// above, its leading hyphen is removed, and it is then emptied here.
						if (words[i].length() == 1 && words[i].charAt(0) == '-')
						{
							words[i] = "";
						}
						else if (words[i].charAt(words[i].length() - 1) == '-')
						{
							words[i] = words[i].substring(0, words[i].length() - 1);
						};
					};
				};

				String tmp = "";

				// This first pass only checks whether some word has two or more characters: "a b"
				// is rejected and the box is cleared, while "a bc" passes.
				for (int i = 0; i < words.length; i++)
				{
					if (words[i].length() > 1)
					{
						tmp += words[i] + " ";
					};
				};

				if (tmp.length() > 0)
				{
					tmp = "";

					// The second pass keeps every non-empty word, single letters included, joined
					// by single spaces, so "a bc" stays "a bc".
					for (int i = 0; i < words.length; i++)
					{
						if (words[i].length() >= 1)
						{
							tmp += words[i] + " ";
						};
					};

					tmp = tmp.trim();
					searchString = tmp;
					searchText.setText(tmp);
					validated = true;
				}
				else
				{
					query = "";
				};
			};

			// On rejection the box shows the collapsed, trimmed text, or nothing when no word had
			// two characters.
			if (!validated)
			{
				searchText.setText(query);
			};
		};

		return validated;
	}

/******************************************************************************/

	private void refreshResults()
	{
		// Status 1 shows the results grid; any other status shows the placeholder cell in one
		// column.
		if (searchStatus == 1)
		{
			updateColumnCount();
			gridView.setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
		}
		else
		{
			gridView.setNumColumns(1);
			gridView.setAdapter(searchAdapter);
			searchAdapter.notifyDataSetChanged();
		};
	}

/******************************************************************************/

	public class SearchAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		SearchAdapter()
		{
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount()
		{
			// Always a single cell, and isEnabled keeps it from reacting to clicks.
			return 1;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;

			// Type 0 is the logo shown before any search; type 1 is the message layout used for
			// statuses 2 and 3.
			int type = (searchStatus > 0) ? 1 : 0;

			// A recycled cell is reused only if its Integer tag matches the type; a cell tagged
			// with a ViewHolder by the results adapter is inflated anew.
			if (convertView == null || convertView.getTag() instanceof ViewHolder || ((Integer) convertView.getTag()).intValue() != type)
			{
				if (searchStatus == 0)
				{
					convertView = inflater.inflate(R.layout.ncs_search_logo, parent, false);
				}
				else
				{
					convertView = inflater.inflate(R.layout.ncs_search_msg, parent, false);
				};
			};

			v = convertView;
			v.setTag(type);

			// Gives the cell at least the grid's inner height, so the logo or message fills the
			// grid's content area.
			int minHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
			v.setMinimumHeight(minHeight);

			if (type == 1)
			{
				TextView tv = v.findViewById(R.id.search_msg);

				if (searchStatus == 3)
				{
					tv.setText(R.string.err_no_data);
				}
				else
				{
					tv.setText(R.string.nothing_found);
				};
			};

			return v;
		}
	}

/******************************************************************************/

	@Override
	protected String buildImageUrl(NCSListObject item)
	{
		NCSApp app = NCSApp.getInstance();
		// Example: make "Audi", model "A4", year 2020 gives "Audi-A4_2020_st_01.jpg".
		String thName = item.make + "-" + item.model + "_" + item.year + "_st_01.jpg";

		// The "#" part carries the item's picture count at the end of the thumbnail URL.
		return NCSCustomObjects.secureUrlPrefix + app.getThumbServer() +	"/" + app.buildCodedName(thName) + "/" +  thName + "#" + Integer.toString(item.count);
	}

	@Override
	protected String getDataFileName()
	{
		// The query is added as it is; normalizeQuery has already limited it to letters, digits,
		// hyphens and single spaces.
		return "search" + Integer.toString(64472) + ".xml?q=" + searchString;
	}

/******************************************************************************/

	@Override
	protected boolean parseList(String xml) throws IOException, XmlPullParserException
	{
		List<NCSListObject> list = new ArrayList<NCSListObject>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// The response is passed through decodeConfig before parsing.
		parser.setInput(new StringReader(NCSApp.getInstance().decodeConfig(xml)));
		int event = parser.getEventType();
		boolean inPortion = false;

		while (event != XmlPullParser.END_DOCUMENT)
		{
			String name = null;

			switch (event)
			{
				case XmlPullParser.START_DOCUMENT:
				break;

				case XmlPullParser.START_TAG:
					name = parser.getName();

					// inPortion limits item parsing to tags inside a models element.
					if (name.equals("models"))
					{
						inPortion = true;
					}
					else if (inPortion)
					{
						int count = parser.getAttributeCount();

						if (count > 0)
						{
							if (name.equals("model"))
							{
								NCSListObject si = new NCSListObject();

								for (int i = 0; i < count; i++)
								{
									// "cnt" is the picture count. A non-numeric value throws
									// NumberFormatException out of parseList.
									if (parser.getAttributeName(i).equals("year"))
									{
										si.year = Integer.parseInt(parser.getAttributeValue(i));
									}
									else if (parser.getAttributeName(i).equals("make"))
									{
										si.make = parser.getAttributeValue(i);
									}
									else if (parser.getAttributeName(i).equals("name"))
									{
										si.model = parser.getAttributeValue(i);
									}
									else if (parser.getAttributeName(i).equals("d"))
									{
										String sel = parser.getAttributeValue(i);

										if (sel.equals("1"))
										{
											si.selected = true;
										};
									}
									else if (parser.getAttributeName(i).equals("cnt"))
									{
										si.count = Integer.parseInt(parser.getAttributeValue(i));
									};
								};

								// Entries without make or model, or with a year or count of 0 or
								// less, are skipped.
								if (si.make != null && si.model != null && si.year > 0 && si.count > 0)
								{
									list.add(si);
								};
							};
						};
					};
				break;

				case XmlPullParser.END_TAG:
					name = parser.getName();

					if (inPortion)
					{
						if (name.equals("models"))
						{
							inPortion = false;
						};
					};
				break;
			};

			event = parser.next();
		};

		if (list.isEmpty())
		{
			// items is left as it was; status 2 keeps it out of view.
			searchStatus = 2;
		}
		else
		{
			// storing
			items = new NCSListObject[list.size()];
			items = list.toArray(items);
			searchStatus = 1;
		};

		refreshResults();
		// Always returns true once parsing completes; parse errors leave by exception.
		return true;
	}

/******************************************************************************/

	@Override
	protected void setActivityTitle()
	{
		Activity a = getActivity();

		if (a != null && a instanceof NCSMainActivity)
		{
			LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the view is handed to the action bar as its custom
			// view.
			View search = inflater.inflate(R.layout.ncs_search_bar, null);

			search.findViewById(R.id.search_btn).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performSearch();
				}
			});

			// The only place searchText is set; performSearch, normalizeQuery and onCreateView all
			// use it.
			searchText = search.findViewById(R.id.search_txt);

			ActionBar actionBar = ((NCSMainActivity) a).getSupportActionBar();

			if (actionBar != null)
			{
				actionBar.setCustomView(search);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
			};
		};
	}

	@Override
	protected int getLoadState()
	{
		// Returns 1 when the status says results and a query exists but items is null or empty, as
		// after recreation, since only the query and the status are saved; otherwise it returns 0.
		return searchStatus == 1 && searchString.length() > 0 && (items == null || items.length == 0) ? 1 : 0;
	}

	@Override
	protected boolean isCacheEnabled()
	{
		return false;
	}

	@Override
	protected void showMessageView()
	{
		// Status 3 makes the placeholder show err_no_data, and the main activity is asked to
		// schedule a refresh.
		searchStatus = 3;
		refreshResults();
		FragmentActivity a = getActivity();

		if (a != null && a instanceof NCSMainActivity)
		{
			((NCSMainActivity) a).scheduleRefresh();
		};
	}

/******************************************************************************/

	public boolean isValidQuery(String value)
	{
		// The pattern uses *, so it also matches an empty string; letters are ASCII only.
		return (value.matches("^[a-zA-Z0-9\\-\\ ]*$")) ? true : false;
	}

/******************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applies this screen's item size after the base onCreate has run.
		super.setItemSize(defaultItemWidth, defaultItemHeight);

		if (savedInstanceState != null && !savedInstanceState.isEmpty())
		{
			// Restores the values that onSaveInstanceState wrote.
			searchString = savedInstanceState.getString("searchString");
			searchStatus = savedInstanceState.getInt("searchStatus", 0);
		};
	}

	@Override
	protected void applyAdapter()
	{
		refreshResults();
	}

	@Override
	protected void bindViewHolder(ViewHolder holder, int position)
	{
		NCSApp app = NCSApp.getInstance();

		holder.titleView.setText(app.formatModelName(items[position].model));
		holder.subtitleView.setText(NCSCustomObjects.underscoresToSpaces(items[position].make) + ", " + Integer.toString(items[position].year));

		// Uses the singular string for exactly one picture and the plural one otherwise.
		if (items[position].count == 1)
		{
			holder.countView.setText(Integer.toString(items[position].count) + " " + app.getString(R.string.pic));
		}
		else
		{
			holder.countView.setText(Integer.toString(items[position].count) + " " + app.getString(R.string.pics));
		};
	}

/******************************************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must exist before refreshResults runs, which uses it for every status other than 1.
		searchAdapter = new SearchAdapter();
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (searchString.length() > 0)
		{
			searchText.setText(searchString);
		};

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("searchString", searchString);
		savedInstanceState.putInt("searchStatus", searchStatus);
	}

/******************************************************************************/

	@Override
	protected void onItemSelected(int id)
	{
		// id is the grid position into items; the model page URL is opened through an ACTION_VIEW
		// intent.
		NCSListObject itemInfo = items[id];
		NCSApp app = NCSApp.getInstance();
		String modelUrl = app.buildModelUrl(itemInfo.make, itemInfo.model, itemInfo.year);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(modelUrl)));
	}
}

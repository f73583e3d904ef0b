/*
 * Shows a grid of thumbnails that subclasses fill by giving an image URL and a click action for
 * each position. onCreate builds the shared image display options and restores the car fields, and
 * onCreateView builds the grid, its adapter and the column count. updateColumns may set
 * fixedItemWidth, which getView reads when it sizes each new cell. Each cell's holder is kept in
 * recycledHolders until onDestroyView, which may cancel pending loads and release bitmaps.
 */
package com.evlenex.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public abstract class GridFragment extends Fragment
{
	/**
	 * Stored as the tag of each inflated cell, so a recycled cell reaches its image and progress
	 * bar without calling findViewById again.
	 */
	static class ViewHolder
	{
		ImageView thumb;
		ProgressBar progress;
	}

/******************************************************************************/

	protected String maker;
	protected String model;
	protected int year;

	/**
	 * In dp; updateColumns turns it into pixels for the gap between columns.
	 */
	private int spacingDp = 4;
	/**
	 * updateColumns overwrites this with the server thumbnail width and uses 160 only when that
	 * width is 0, which also keeps its divisions away from zero.
	 */
	private int minColumnWidth = 160;
	/**
	 * A value of 0 means cells take the server thumbnail width; updateColumns sets it when the
	 * screen fits an extra, narrower column.
	 */
	private int fixedItemWidth = 0;
	private int maxColumnWidth = 240;
	protected GridView gridView;
	protected GridAdapter gridAdapter;
	/**
	 * Returned by getItemCount and kept across recreation under the key "nt".
	 */
	protected int itemCount = 0;
	protected boolean hasDetails = false;
	protected boolean blurred = false;
	/**
	 * Gets every holder that getView creates, so onDestroyView can reach their image views; the
	 * list is made in onCreate, before any cell exists.
	 */
	private ArrayList recycledHolders;
	DisplayImageOptions displayOptions;

/******************************************************************************/

	public class GridAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		GridAdapter()
		{
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public Object getItem(int position)
		{
			// Cells are addressed only by position: getImageUrl and onItemSelected take the index,
			// not an item object.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			// Goes through the overridable getItemCount, so a subclass can count items without
			// touching itemCount.
			return getItemCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			final ViewHolder holder;
			NCSApp app = NCSApp.getInstance();

			// Width and height are set only when a cell is inflated, so a later change to
			// fixedItemWidth reaches only cells created after it.
			if (convertView == null)
			{
				v = inflater.inflate(R.layout.ncs_th_item, parent, false);
				holder = new ViewHolder();
				holder.thumb = v.findViewById(R.id.img_th);

				ViewGroup.LayoutParams imgParams = holder.thumb.getLayoutParams();
				if (fixedItemWidth > 0)
				{
					imgParams.width = fixedItemWidth;
				}
				else
				{
					imgParams.width = app.serverConfig.thumbWidth;
				};
				imgParams.height = app.serverConfig.thumbHeight;
				holder.thumb.setLayoutParams(imgParams);

				holder.thumb.setBackgroundResource(R.drawable.iv_border);
				holder.progress = v.findViewById(R.id.th_pb);
				// Recorded so that onDestroyView can cancel this cell's load and clear its bitmap.
				recycledHolders.add(holder);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			};

			// The listeners capture this cell's holder: each load resets the bar to 0 and shows
			// it, and both success and failure hide it again.
			getImageLoader().displayImage(getImageUrl(position), holder.thumb, displayOptions, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					holder.progress.setProgress(0);
					holder.progress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					holder.progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					holder.progress.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener()
			{
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total)
				{
					// Integer progress becomes a percentage: 512 of 2048 bytes gives 25. With
					// total 0 the float division gives NaN or infinity, which Math.round turns
					// into 0 or Integer.MAX_VALUE.
					int percent = Math.round((float) current * 100 / (float) total);
					holder.progress.setProgress(percent);
				}
			});

			return v;
		}
	}

/******************************************************************************/

	protected ImageLoader getImageLoader()
	{
		// onDestroyView cancels tasks through this same method, so an override changes the loader
		// used for both loading and cancelling.
		return NCSApp.getInstance().thumbImageLoader;
	}

/******************************************************************************/

	abstract protected String getImageUrl(int position);

	/**
	 * Called by the grid's click listener with the clicked adapter position.
	 */
	abstract protected void onItemSelected(int position);

/******************************************************************************/

	private void bindGrid()
	{
		gridView.setAdapter(gridAdapter);
	}

/******************************************************************************/

	protected int getItemCount() {
		return itemCount;
	}

/******************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		recycledHolders = new ArrayList();

		// Failed loads show ncs_err, images are cached in memory and on disk without scaling, and
		// each view is cleared before loading so a recycled cell never shows its previous picture.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ncs_err)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.NONE)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.build();

		if (savedInstanceState != null)
		{
			// State is restored only when both the maker and model strings were saved; otherwise
			// every field keeps its default.
			if (savedInstanceState.getString("maN") != null && savedInstanceState.getString("moN") != null)
			{
				maker = savedInstanceState.getString("maN");
				model = savedInstanceState.getString("moN");
				year = savedInstanceState.getInt("yr");
				itemCount = savedInstanceState.getInt("nt");
				hasDetails = savedInstanceState.getBoolean("d");
				blurred = savedInstanceState.getBoolean("bh");
			};
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ncs_th_grid, container, false);
		// Needed for onOptionsItemSelected to receive the home item.
		setHasOptionsMenu(true);
		// Uses maker, model and year as onCreate restored them.
		updateTitle();
		gridView = v.findViewById(R.id.ncs_th_grid);
		gridAdapter = new GridAdapter();
		bindGrid();

		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				onItemSelected(position);
			}
		});

		// Runs before the grid's first layout, so fixedItemWidth is already set when getView sizes
		// the first cells.
		updateColumns();

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		NCSApp app = NCSApp.getInstance();

		if (recycledHolders != null)
		{
			// Loads are cancelled and bitmaps released only on low-memory devices; the holders of
			// the destroyed view are dropped on every device.
			if (app.isLowMemoryDevice())
			{
				for (Object obj : recycledHolders)
				{
					ViewHolder h = (ViewHolder) obj;
					getImageLoader().cancelDisplayTask(h.thumb);
					h.thumb.setImageBitmap(null);
				};
			};

			recycledHolders.clear();
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow behaves like the back button.
				getActivity().onBackPressed();
			return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The keys match the ones onCreate reads back.
		savedInstanceState.putString("maN", maker);
		savedInstanceState.putString("moN", model);
		savedInstanceState.putInt("yr", year);
		savedInstanceState.putInt("nt", itemCount);
		savedInstanceState.putBoolean("d", hasDetails);
		savedInstanceState.putBoolean("bh", blurred);
	}

/******************************************************************************/

	protected void updateTitle()
	{
		FragmentActivity a = getActivity();

		// The title is set only when the host is NCSMainActivity; any other host is left
		// unchanged.
		if (a != null && a instanceof NCSMainActivity)
		{
			((NCSMainActivity) a).setTitleText(NCSApp.getInstance().buildCarTitle(maker, model, year));
		};
	}

	/**
	 * Sets the number of grid columns from the screen width and the thumbnail width.
	 */
	protected void updateColumns()
	{
		NCSApp app = NCSApp.getInstance();
		minColumnWidth = app.serverConfig.thumbWidth;

		if (minColumnWidth == 0)
		{
			minColumnWidth = 160;
		};

		try
		{
			// Converts the dp gap to pixels, for example 4 dp at density 2.0 gives 8 px.
			final int spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, getResources().getDisplayMetrics()));
			final int availWidth = app.getScreenWidth();
			// Integer division already rounds down: a width of 1080 with 160 px columns and 8 px
			// gaps gives 1080 / 168 = 6.
			int numColumns = (int) Math.round(Math.floor(availWidth / (minColumnWidth + spacing)));

			if (numColumns <= 0)
			{
				numColumns = 1;
			};

			// Counts columns with no gaps. With a width of 1000, 1000 / 168 = 5 but 1000 / 160 =
			// 6, so six columns are used, each (1000 - 6 * 8) / 6 = 158 px wide.
			int altColumns = (int) Math.round(Math.floor(availWidth / minColumnWidth));

			if (altColumns > numColumns)
			{
				fixedItemWidth = (int) Math.round(Math.floor((availWidth - (spacing * altColumns)) / altColumns));
				numColumns = altColumns;
			};

			gridView.setNumColumns(numColumns);
		}
		catch (Exception ex)
		{
			// Any exception thrown while measuring leaves the grid with a single column.
			gridView.setNumColumns(1);
		};
	}
}

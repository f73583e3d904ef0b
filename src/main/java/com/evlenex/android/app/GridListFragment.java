package com.evlenex.android.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Main list fragment
 *
 */
public abstract class GridListFragment extends Fragment {

	/**
	 * @var items
	 *			gridview items
	 */
	protected NCSCustomObjects.NCSListObject[] items;
	
	/**
	 * @var imageOptions
	 *			display options for the thumbnails
	 */
	DisplayImageOptions imageOptions;
	
	/**
	 * list item width
	 */
	private int itemWidth = 435;
	
	/**
	 * list item height, also used as the cache max age
	 */
	private int itemHeight = 240;
	
	/**
	 * @var layoutMode
	 *			1: grid layout 2: list layout
	 */
	private int layoutMode = 1;

	/**
	 * GridView and its adapters
	 */
	protected GridView gridView;
	protected ItemAdapter itemAdapter;
	protected MessageAdapter messageAdapter;
	
	/**
	 * @var holders
	 *			created view holders, released in onDestroyView
	 */
	private ArrayList holders;
	private int columnCount = 1;
	private int thumbWidth;
	private int thumbHeight;
	private int horizontalInset = 0;

	/**
	 * Simple layout message adapter
	 *
	 */
	public class MessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		MessageAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}
		
		/**
		 * a single message item
		 */
		public int getCount() {
			return 1;
		}
		
		/**
		 * returns null
		 */
		public Object getItem(int position) {
			return null;
		}
	
		/**
		 * returns the position
		 */
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * disabled view
		 */
		@Override
		public boolean isEnabled (int position) {
			return false;
		}
		
		/*
		 * create view, filling the grid's height
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.ncs_msg_item, parent, false);
			}
			// Fills the grid's visible height minus vertical padding: a 1000 px grid with 48 px
			// bottom padding gives 952. The parent's height is 0 before its first layout.
			v.setMinimumHeight(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());
			return v;
		}

	}
	

	/**
	 * Validates downloaded data by parsing it;
	 * valid data is written to the cache and the list is refreshed
	 *
	 */
	public class DataLoadCallback implements ImageFetcher.ResponseValidator {
		@Override
		public boolean isValid(String new_data, String fN) {

			try {
	
				NCSApp ncsA = NCSApp.getInstance();
				// A failed parse leaves the cache untouched and reports the data as invalid.
				if (!parseList(new_data)) return false;
				// Runs after parseList has replaced items and before the cache write; a throwing
				// write still returns false even though items already changed.
				onListLoaded();
				// commit incoming data to the cache
				ncsA.textCache.write(fN, new_data, ncsA.getApplicationContext() );
	
			} catch (Exception e) {
				// Any exception, including one from the cache write, marks the download invalid.
				e.printStackTrace();
				return false;
			}
	
			// Reached only after the data was parsed and cached.
			notifyListChanged();
			return true;
		}
	}

	/**
	 * Download failed,
	 *   reload in error mode
	 *
	 */
	public class RetryCallback implements ImageFetcher.FetchCallback {
		@Override
		public void onGiveUp() {
			// Error mode never downloads again, so giving up cannot loop back into another fetch.
			reload(true);
		}
	}
	
	/**
	 * shows the loading view of the main activity
	 */
	private void resetMainActivity() {

		FragmentActivity act = getActivity();
		if (act == null) return;

		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.showLoadingView();
		}
	}


	/**
	 * Sets main activity title text
	 * gets overwritten by subclasses
	 */
	protected void setActivityTitle() {

		FragmentActivity act = getActivity();
		if (act == null) return;

		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.setTitleRes(R.string.evlenex);
		}
	}
	

	/**
	 * @param width int - net item width
	 * @param height int
	 */
	public void setItemSize(int width, int height) {

		this.applyLayoutSize(width, height, 1);
	}
	

	/**
	 * @param width int - net item width
	 * @param height int
	 * @param layout int - layout mode
	 */
	public void applyLayoutSize(int width, int height, int layout) {

		NCSApp ncsA = NCSApp.getInstance();

		float uiScale = ncsA.uiScale;
		// Only list layout on a scaled-up UI is resized. Width 320, uiScale 1.5 and defaultWidth
		// 100 give (320 - 160) * 1.5 + 100 = 340.
		if (uiScale > 1 && layout == 2) {
			width -= 160;
			width = Math.round((width * uiScale) + ncsA.serverConfig.thumbWidth);
		}

		this.itemWidth = width;
		this.itemHeight = height;
		this.layoutMode = layout;
	}
	

	/**
	 * computes the column count and the thumbnail size
	 */
	protected void updateColumnCount() {

		// screen width without the horizontal system insets
		int def_w = NCSApp.getInstance().getScreenWidth() - horizontalInset;

		if (layoutMode == 2) {
			// List mode floors, so an item is never narrower than itemWidth; grid mode rounds.
			// With 1300 px and item 435: 2.99 gives 2 columns in list mode and 3 in grid mode.
			columnCount = (int)Math.floor(def_w / (double)getItemWidth());
		} else {
			columnCount = (int)Math.round(def_w / (double)getItemWidth());
		}

		// Zero when the usable width is below one item (list) or below half an item (grid);
		// computeColumnWidth divides by this value.
		if (columnCount == 0) {
			columnCount = 1;
		}
		// Only grid mode derives thumbnail sizes; list mode keeps the server default size set in
		// getView.
		if (layoutMode == 1) {
			thumbWidth = computeColumnWidth();
			// Thumbnails keep a 54:33 ratio: a 500 px column gives floor(305.5) = 305 px height.
			thumbHeight = (int)Math.floor(thumbWidth / 54.0 * 33.0);
		}

		gridView.setNumColumns(columnCount);
	}
	

	/**
	 * @return int - 0: loaded, 1: no items, 2: items present and the cache check succeeded
	 */
	protected int getLoadState() {

		NCSApp ncsA = NCSApp.getInstance();
	
		if (this.items == null || this.items.length == 0) {
			return 1;
		}

		if (ncsA.textCache.isExpired(getDataFileName(), getItemHeight(), ncsA.getApplicationContext()) ) {
			return 2;
		}

		return 0;
	}


	/**
	 * isCacheEnabled
	 */
	protected boolean isCacheEnabled() {

		return true;
	}


	/**
	 * shows the message view instead of the list items
	 */ 
	protected void showMessageView() {

		gridView.setNumColumns(1);
		messageAdapter = new MessageAdapter();
		// Replaces the item adapter; applyAdapter puts it back.
		gridView.setAdapter(messageAdapter);
		messageAdapter.notifyDataSetChanged();

		FragmentActivity act = getActivity();
		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.scheduleRefresh();
		}
	}
	

	/**
	 * try to download the data from server
	 */
	public void loadFromNetwork(String fN) {

		this.resetMainActivity();
		ImageFetcher.fetchNormalized( NCSApp.getInstance().getCoreServer(), false, fN, new DataLoadCallback(), new RetryCallback() );
	}


	/**
	 * called after downloaded data was parsed, before it is written to the cache
	 */
	protected void onListLoaded() {}
	
	
	/*
	 * Overrides and implementations
	 */


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A value that cannot be cast leaves items null, so onResume starts a load.
			if (savedInstanceState.containsKey("theList")) {
				try {
					this.items = (NCSCustomObjects.NCSListObject[])savedInstanceState.getParcelableArray("theList");
				} catch (Exception e) {
					this.items = null;
				}
			}
		}

		// Created in onCreate, not per view, so the holders list outlives view recreation until
		// onDestroyView clears it.
		this.holders = new ArrayList();
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ncs_err)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.NONE)
				.cacheInMemory(true)
				.cacheOnDisk(true)
		.build();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View view = inflater.inflate(getLayoutId(), container, false);
		this.setActivityTitle();
		gridView = view.findViewById(R.id.ncs_grid);

		ViewCompat.setOnApplyWindowInsetsListener(gridView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() );

			// system bar insets: padding for the sides and the bottom, margin for the top
			v.setPadding(insets.left, 0, insets.right, insets.bottom);

			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			mlp.topMargin = insets.top;
			v.setLayoutParams(mlp);

			// Invalidate column counts
			int newHorizontalInset = insets.left + insets.right;

			// Columns are recomputed only when the side insets change, not on every insets
			// dispatch.
			if (horizontalInset != newHorizontalInset) {
				horizontalInset = newHorizontalInset;
				updateColumnCount();
				gridView.invalidate();
			}

			return windowInsets;
		});

		// determine top margin, prevent it interacting with the action bar
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;

		if (getActivity() != null) {
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics() );
			}
		}

		// The grid's context must be the Activity itself, or this cast throws.
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(((Activity)gridView.getContext() ).getWindow().getDecorView() );

		// Root insets are null before the view is attached; the listener above covers later
		// changes.
		if (insets != null) {
			Insets contentInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() );

			// system bar insets: padding for the sides and the bottom,
			// top margin below the action bar
			horizontalInset = contentInsets.left + contentInsets.right;

			gridView.setPadding(contentInsets.left, 0, contentInsets.right, contentInsets.bottom);

			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			// Unlike the listener, this adds the action bar height and sets the margin on the root
			// view.
			mlp.topMargin = contentInsets.top + actionBarHeight;
			view.setLayoutParams(mlp);
		}

		itemAdapter = new ItemAdapter();
		// Needs horizontalInset from above and must run before applyAdapter so getView sees the
		// thumbnail sizes.
		updateColumnCount();
		applyAdapter();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView a, View v, int position, long id) {
				onItemSelected(position);
			}
		});

		return view;
	}


	@Override
	public void onDestroyView() {

		super.onDestroyView();
		
		// free memory up: holders of the destroyed view are dropped; on low memory devices
		// the pending image loads are cancelled and the bitmaps released first

		if (this.holders == null) {
			return;
		} else if (!(NCSApp.getInstance().isLowMemoryDevice())) {
			this.holders.clear();
			return;
		}

		NCSApp ncsA = NCSApp.getInstance();

		ViewHolder holder;
		for (Object lHolder : this.holders) {
			holder = (ViewHolder)lHolder;
			// Cancelled first so a pending load cannot set the bitmap again after it is cleared.
			ncsA.thumbImageLoader.cancelDisplayTask(holder.thumbView );
			holder.thumbView.setImageBitmap(null);
		}

		// Holders of destroyed views are dropped; getView adds new ones.
		this.holders.clear();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
	
		super.onResume();

		/* 
		 * make sure the list is loaded
		 */
		int loadState = this.getLoadState();
		// State 0 needs no load.
		if (loadState > 0) {
			if (loadState == 2) {
				// reload, skipping the cached copy
				this.loadData(false, true);
			} else {
				// trigger the initial load
				this.reload(false);
			}
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);
		if (this.items != null) {
			state.putParcelableArray("theList", this.items);
		}
	}


	protected void applyAdapter() {
		gridView.setAdapter(itemAdapter);
	}

	/**
	 * @return int
	 */
	protected int computeColumnWidth() {
		
		// screen width without the horizontal system insets
		int def_w = NCSApp.getInstance().getScreenWidth() - horizontalInset;
		// Reserves 15 px per column: 1080 px with no insets and 2 columns gives (1080 - 30) / 2 =
		// 525.
		def_w = def_w - (15 * columnCount);
	
		int columnWidth = (int)Math.floor((float)def_w / (float)columnCount);

		// Falls back to itemWidth when the gutters take the whole width.
		if (columnWidth <= 0) {
			columnWidth = this.itemWidth;
		}

		return columnWidth;
	}

	
	/**
	 * @return int - item width
	 */
	protected int getItemWidth() {

		return this.itemWidth;
	}


	/**
	 *
	 */
	protected void reload(boolean isOnError) {

		this.loadData(isOnError, false);
	}


	/**
	 * @param isOnError Boolean
	 */
	protected void loadData(boolean isOnError, boolean skip_cache) {

		String fN = this.getDataFileName();

		NCSApp ncsA = NCSApp.getInstance();

		String new_data = "";

		// isOnError is true if the last load attempt failed
		int max_age = isOnError ? 0 : getItemHeight();

		// With skip_cache or the cache disabled, new_data stays empty and the branches below
		// decide between download and message.
		if (!skip_cache && this.isCacheEnabled()) {
			// read the cached copy
			new_data = ncsA.textCache.read(fN, max_age, ncsA.getApplicationContext() );
		}

		// validate already cached data
		if (new_data.length() > 0) {
			try {
				// isOnError is true if the last load attempt failed
				if (!parseList(new_data)) {
					// Error mode never downloads, which ends the retry chain started by
					// RetryCallback.
					if (!isOnError) {
						// probably invalid cached data, try to download
						this.loadFromNetwork(fN);
					} else {
						// no data available, show message
						this.showMessageView();
					}
				}
			} catch (Exception e) {
				// parsing failure
				if (!isOnError) {
					this.loadFromNetwork(fN);
				} else {
					// trigger message adapter
					this.showMessageView();
				}
			}
			// Usable cached data was parsed into items; the network is not contacted.
			return;
		} else if (!isOnError) {
			// no cached data, download it
			this.loadFromNetwork(fN);
			return;
		}

		// isOnError is true if the last load attempt failed
		this.showMessageView();
	}

	/**
	 * @return int
	 */
	protected int getLayoutId() {

		return R.layout.ncs_grid;
	}
	

	/**
	 * @return int
	 */
	protected int getItemHeight() {
		
		return this.itemHeight;
	}
	

	/**
	 * 
	 */
	protected void notifyListChanged() {

		FragmentActivity act = getActivity();
		if (act instanceof NCSMainActivity) {
			NCSMainActivity ma = (NCSMainActivity)act;
			ma.scheduleRefresh();
		}

		// itemAdapter is created in onCreateView and must exist before this runs.
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * @return String - data file name
	 * based on url
	 */
	protected abstract String getDataFileName();


	/**
	 * @return String
	 */
	protected abstract String buildImageUrl(NCSCustomObjects.NCSListObject item);


	/**
	 * 
	 */
	protected abstract boolean parseList(String new_data) throws IOException, XmlPullParserException;


	/**
	 * triggered on an item click
	 * @param position int
	 */
	protected abstract void onItemSelected(int position);


	/**
	 * Binds data to list item's view components
	 * @param holder ViewHolder
	 * @param position int
	 */
	protected abstract void bindViewHolder(ViewHolder holder, int position);


	static class ViewHolder {
		ImageView thumbView;
		ProgressBar progressBar;
		TextView titleView;
		TextView subtitleView;
		TextView countView;
	}

	/**
	 * gridview adapter
	 * @see MakesFragment
	 * @see ModelsFragment
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		ItemAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {

			if (items != null) {
				return items.length;
			}

			return 0;
		}
	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			NCSApp ncsA = NCSApp.getInstance();

			ViewHolder holder;
			View v = convertView;
			
			if (v == null) {
				if (layoutMode == 2) {
					v = inflater.inflate(R.layout.ncs_list_item, parent, false);
				} else {
					v = inflater.inflate(R.layout.ncs_list_item_hd, parent, false);
				}

				holder = new ViewHolder();

				holder.thumbView = v.findViewById(R.id.ma_img_th);
				holder.progressBar = v.findViewById(R.id.ma_thumb_pb);
				holder.titleView = v.findViewById(R.id.ma_txt);
				holder.subtitleView = v.findViewById(R.id.ma_txt_b);
				holder.countView = v.findViewById(R.id.ma_txt_c);

				// kept for the cleanup in onDestroyView
				holders.add(holder);

				v.setTag(holder);
			}else {
				holder = (ViewHolder)v.getTag();
			}

			// thumbnail size, computed when layoutMode is 1
			ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
			// Recycled views keep earlier params, so the defaults are reset on every bind.
			lp.height = ncsA.serverConfig.thumbHeight;
			lp.width = ncsA.serverConfig.thumbWidth;

			if (layoutMode == 1) {
				lp.width = thumbWidth;
				lp.height = thumbHeight;
			}

			holder.thumbView.setLayoutParams(lp);
		
			bindViewHolder(holder, position);

			ncsA.thumbImageLoader.displayImage(buildImageUrl(items[position]), holder.thumbView, imageOptions,
			new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.progressBar.setProgress(0);
					holder.progressBar.setVisibility(View.VISIBLE);
				}
	
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.progressBar.setVisibility(View.GONE);
				}
	
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.progressBar.setVisibility(View.GONE);
				}
			},
			new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// Float division: 512 of 2048 bytes gives 25; a total of 0 does not throw.
					holder.progressBar.setProgress(Math.round(100.0f * current / total));
				}
			});
	
			return v;
		}	
	}

}

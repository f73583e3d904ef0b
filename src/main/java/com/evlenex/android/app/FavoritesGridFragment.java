/*
 * Shows the user's favorites as an image grid built on GridFragment. The favorite count and
 * thumbnail keys come from the NCSApp singleton, and images load through the shared favorites
 * image loader. When there are no favorites, refreshGrid swaps in a one-cell placeholder adapter
 * that shows a logo. Tapping a favorite opens FavoritesPagerFragment at that position and pushes
 * it on the back stack.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FavoritesGridFragment extends GridFragment{
	private int actionBarHeight = 0;
	/**
	 * Single-cell adapter used instead of gridAdapter when the list is empty; it is created in
	 * onCreateView, so refreshGrid must not run before that.
	 */
	private LogoAdapter placeholderAdapter;
	
	/**
	 * Always reports one disabled item, so the empty grid shows one logo cell that cannot be
	 * tapped.
	 */
	public class LogoAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		LogoAdapter(){
			inflater = LayoutInflater.from(FavoritesGridFragment.this.getActivity());    
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.ncs_search_logo, parent, false);
			}

			// Stretches the cell to the grid's inner height: a 900-pixel grid with 30 pixels of
			// padding top and bottom gives 840. Before the grid's first layout its height is 0, so
			// the minimum stays 0 until the grid is laid out again.
			int fullHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
		    v.setMinimumHeight(fullHeight); //fits whatever space is available vertically
			
		    return v;	
		}
		
		@Override
		public boolean isEnabled(int pos){
			return false;
		};

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	private void refreshGrid(){
		// Picks the adapter from the favorite count on each call, so it also switches back to the
		// real grid once favorites exist; one column lets the placeholder span the full width.
		if(getItemCount() > 0){
			updateColumns();
			gridView.setAdapter(gridAdapter);
			gridAdapter.notifyDataSetChanged();
		}
		else{
			gridView.setNumColumns(1);
			gridView.setAdapter(placeholderAdapter);
			placeholderAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected ImageLoader getImageLoader(){
		return NCSApp.getInstance().favImageLoader;
	}

	@Override
	protected int getItemCount() {
		return NCSApp.getInstance().getFavoriteCount();
	}

	@Override
	protected void onItemSelected(int position) {
	   Fragment ffs;
	   // Reuses a pager already registered under the same tag or creates one; either way
	   // setPosition runs before the transaction, so the pager opens on the tapped item.
	   FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
       ffs = fragmentManager.findFragmentByTag("ncsFFS");
       if(ffs == null){
       	ffs = new FavoritesPagerFragment();
       }
       
       	// On low-memory devices, the thumbnails in memory are cleared before the pager opens.
       	if(NCSApp.getInstance().isLowMemoryDevice()){
       		NCSApp.getInstance().thumbImageLoader.clearMemoryCache();
       	}

	   ((FavoritesPagerFragment)ffs).setPosition(position, hasDetails);
       // replace swaps the grid out of R.id.empty, and addToBackStack lets Back return to the
       // grid.
       getFragmentManager().beginTransaction()
	   				  .replace(R.id.empty, ffs, "ncsFFS")
				  	  .addToBackStack("ncsFFS")
				  	  .commit();
	}

	@Override
	protected String getImageUrl(int position) {
		NCSApp ncsApp = NCSApp.getInstance();
		// The image URL handed to the base grid is the thumbnail cache key of the favorite at this
		// position, loaded through favImageLoader.
		return ncsApp.buildThumbCacheKey(ncsApp.getFavorite(position));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
	    View v = super.onCreateView(inflater, parent, savedInstanceState);
		// Must exist before refreshGrid below, which may install it.
		placeholderAdapter = new LogoAdapter();
		
	    //Read the action bar height from the theme
	    TypedValue tv = new TypedValue();
        if(getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            // Converts the theme's complex action bar size into pixels for the current display
            // density; it stays 0 when there is no activity or the attribute does not resolve.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

		refreshGrid();
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void updateTitle(){
		FragmentActivity fa = getActivity();
		// The title is set only when the host is NCSMainActivity; other hosts are left unchanged.
		if(fa != null && fa instanceof NCSMainActivity){
			((NCSMainActivity)fa).setTitleRes(R.string.fav);
		}
	}
}

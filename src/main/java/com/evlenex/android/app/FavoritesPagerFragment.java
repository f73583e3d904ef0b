/*
 * Full-size pager over the favorites list, overriding FullSizeFragment hooks so that image paths,
 * page count, share text and URLs come from NCSApp's favorites. The grid calls setPosition before
 * the fragment is shown. setFavPosition then takes make, model and year from the selected favorite
 * and sets whether the description menu item is visible. toggleFavorite here only removes entries
 * and keeps currentIndex inside the shrunken list.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.evlenex.android.app.NCSCustomObjects.NCSFavObject;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FavoritesPagerFragment extends FullSizeFragment{
	
	@Override
	protected boolean isMessageOnly(){
		return true;
	}

	@Override
	protected String buildImagePath(int position){
		// The full-size image path is the HD cache key of the favorite at this position.
		NCSFavObject favorite = app.getFavorite(position);
		return app.buildHdCacheKey(favorite);
	}
	
	@Override
	protected void setModelTitle(){
		FragmentActivity fa = getActivity();
		if(fa != null && fa instanceof NCSMainActivity){
			((NCSMainActivity)fa).setTitleRes(R.string.fav);
		}
	}

	@Override
	protected void setFavPosition(int position){
		favorite = app.getFavorite(position);
		// The description is the current favorite's.
		maker = favorite.make;
		model = favorite.model;
		year = favorite.year;
		// The description item is visible only for favorites whose hasDescription is set.
		descItem.setVisible(favorite.hasDescription);
	}
	
	protected void openInBrowser(){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildItemUrl(currentIndex)));
		startActivity(intent);
	}
	
	/**
	 * Builds the model page URL from the favorite at currentIndex and appends a fixed fragment;
	 * openInBrowser sends it out as an ACTION_VIEW intent.
	 */
	protected String buildItemUrl(int index){
		NCSFavObject favorite = app.getFavorite(currentIndex);
		return app.buildModelUrl(favorite.make, favorite.model, favorite.year) + "#nvB";
	}
	
	public void setPosition(int currentIndex, boolean hasDescription){
		// Maker and model are blanked until setFavPosition takes them from the favorite; share
		// text and URLs here come from the favorite entry instead.
		maker = "";
		model = "";
		this.hasDescription = hasDescription;
		this.currentIndex = currentIndex;
	}

	@Override
	protected void toggleFavorite(){
		// Only removes: a favorite not found in the list (index -1) leaves the pager and the index
		// untouched.
		int favIndex = app.indexOfFavorite(favorite);
		if(favIndex > -1){
			app.removeFavorite(favIndex);
			
			// The count has already dropped, so removing the last page steps back. With 3
			// favorites on index 2, removal leaves 2 and moves to 1; removing the only favorite
			// gives -1, which skips setCurrentItem.
			if(currentIndex == getPageCount()){
				currentIndex--;
			}

			pagerAdapter.notifyDataSetChanged();
			if(currentIndex >= 0){
				pager.setCurrentItem(currentIndex);
			}
		}
	}
	
	@Override
	protected ImageLoader getImageLoader(){
		return app.favImageLoader;
	}
	
	@Override
	protected String pageUrl(int position){
		NCSFavObject favorite = app.getFavorite(currentIndex);
		return app.buildWallpaperUrl(favorite.make, favorite.model, favorite.year, favorite.index);
	}
	
	@Override
	protected int getPageCount(){
		// Reads the live favorites count, so a removal in toggleFavorite shrinks the pager once
		// notifyDataSetChanged runs.
		return NCSApp.getInstance().getFavoriteCount();
	}
	
	@Override
	protected String buildShareText(int position){
		NCSFavObject favorite = app.getFavorite(currentIndex);
		// Share text is the car title, a CRLF line break, then the wallpaper URL for that
		// favorite's image index.
		return app.buildCarTitle(favorite.make, favorite.model, favorite.year) + "\r\n" + app.buildWallpaperUrl(favorite.make, favorite.model, favorite.year, favorite.index);
	}
}

/*
 * Shows a car model's full-size pictures in a swipeable pager, one page per picture, or a single
 * message page when the count is zero. The pager adapter loads each page from the URL built by
 * buildImagePath, showing a cached thumbnail while the full image downloads and re-enabling save
 * when a load finishes. Page selection updates currentIndex, which the favorite, share, browser,
 * save and slide-show actions all read. Three Handlers run delayed work: an idle action-bar hide,
 * a self-reposting slide advance under a screen wake lock, and a save that copies the disk-cached
 * file into the public Pictures folder. Maker, model, year, count and position survive recreation
 * through the saved instance state.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class FullSizeFragment extends Fragment {
    /**
     * Static, so one lock is shared by every instance of this fragment; acquireWakeLock reuses it
     * and releaseWakeLock drops it back to null.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Holds every TouchImageView the adapter has created and not yet destroyed; onPageSelected
     * walks it to reset zoom and onDestroy walks it to cancel loads.
     */
    private ArrayList imageViews;
    protected String maker;
    protected String model;
    protected int year;
    /**
     * Built in onCreateView; isFavorite and toggleFavorite dereference it, so both rely on the
     * view having been created first.
     */
    protected NCSCustomObjects.NCSFavObject favorite = null;
    protected MenuItem favItem = null;
    protected MenuItem descItem = null;
    protected MenuItem shareItem = null;
    protected MenuItem browserItem = null;
    protected MenuItem slideItem = null;
    protected MenuItem saveItem = null;
    private ShareActionProvider shareProvider;
    protected ViewPager pager = null;
    protected FullSizePagerAdapter pagerAdapter = null;
    NCSApp app = NCSApp.getInstance();
    private DisplayImageOptions displayOptions;
    /**
     * Applied only after a picture finishes loading; while loading the limit is held at 1.0 so the
     * placeholder cannot be zoomed.
     */
    private final float maxZoom = 2.0f;
    /**
     * Number of pictures for the model; 0 makes the adapter show one message page instead of
     * images.
     */
    protected int pageCount = 0;
    protected boolean hasDescription = false;
    protected int currentIndex = 0;
    /**
     * Mirrors the favorite icon currently shown, so updateMenu only touches the menu item when the
     * favorite state actually flips.
     */
    private boolean isFavorited = false;
    /**
     * Refreshed from countUsage in each onResume; setSaveEnabled ANDs every request with it, so
     * false keeps saving off regardless of load state.
     */
    private boolean saveEnabled = true;
    /**
     * From getSizeMatchCode: any value above 0 fits the image to the centre during loading, then 1
     * switches to CENTER_INSIDE and 2 to CENTER once loaded.
     */
    private int scaleMode = 0;
    private Handler saveHandler = new Handler();
    /**
     * Posted by the save action rather than run inline; onPause removes it so a save still queued
     * does not start after the fragment is paused.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            FullSizeFragment.this.saveImage();
        }
    };
    private Handler barHandler = new Handler();
    /**
     * Posted 3000 ms after onResume when the action bar is showing; hideActionBar and onPause
     * remove it.
     */
    private Runnable barRunnable = new Runnable() {
        @Override
        public void run() {
            FullSizeFragment.this.hideBarIfIdle();
        }
    };
    private Handler slideHandler = new Handler();
    /**
     * Each run of advanceSlide posts it again, so the slide show continues until stopSlideShow
     * removes it.
     */
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            FullSizeFragment.this.advanceSlide();
        }
    };

    /**
     * Returns false here, so the page-count pruning at the top of updateMenu is skipped and the
     * thumbnail placeholder path in the loader is allowed.
     */
    protected boolean isMessageOnly() {
        return false;
    }

    /**
     * Does nothing unless the host is NCSMainActivity; the pending idle hide is removed because
     * the bar is already being hidden.
     */
    private void hideActionBar() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).hideActionBarIfShown();
        this.barHandler.removeCallbacks(this.barRunnable);
    }

    /**
     * Moves the shared favorite to the current page (1-based) before looking it up, so favorite
     * status is tracked per picture, not per model.
     */
    private boolean isFavorite() {
        setFavPosition(this.currentIndex);
        return this.app.indexOfFavorite(this.favorite) > -1;
    }

    /**
     * Wraps to the first page after the last: with 5 pages and currentIndex 4 the next index is 0.
     * setCurrentItem fires onPageSelected, which updates currentIndex before the next run 3000 ms
     * later; with one page or none the chain stops.
     */
    private void advanceSlide() {
        if (getPageCount() > 1) {
            int nextIndex = this.currentIndex + 1 < getPageCount() ? this.currentIndex + 1 : 0;
            this.pager.setCurrentItem(nextIndex, false);
            this.slideHandler.postDelayed(this.slideRunnable, 3000L);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * Brings the menu in line with the current page; every item is null-checked because this runs
     * before onCreateOptionsMenu has looked up all items.
     */
    private void updateMenu() {
        if (isMessageOnly()) {
            // Only when isMessageOnly is true: one picture hides the slide-show item, and no
            // pictures hide favorite, description, share and browser.
            if (getPageCount() == 1) {
                if (this.slideItem != null) {
                    this.slideItem.setVisible(false);
                }
            } else if (getPageCount() == 0) {
                if (this.favItem != null) {
                    this.favItem.setVisible(false);
                }
                if (this.descItem != null) {
                    this.descItem.setVisible(false);
                }
                if (this.shareItem != null) {
                    this.shareItem.setVisible(false);
                }
                if (this.browserItem != null) {
                    this.browserItem.setVisible(false);
                }
            }
        }
        // The icon changes only when the looked-up state differs from isFavorited; with zero pages
        // the page is treated as not favorited.
        if (getPageCount() > 0 && isFavorite()) {
            if (!this.isFavorited) {
                this.isFavorited = true;
                if (this.favItem != null) {
                    this.favItem.setIcon(R.drawable.ic_fav_on);
                    this.favItem.setTitle(R.string.action_fav_rm);
                    return;
                }
                return;
            }
            return;
        }
        // Reached when the page is not a favorite; switches back to the add icon and title only if
        // the previous state was favorited.
        if (this.isFavorited) {
            this.isFavorited = false;
            if (this.favItem != null) {
                this.favItem.setIcon(R.drawable.ic_fav);
                this.favItem.setTitle(R.string.action_fav_add);
            }
        }
    }

    /**
     * Effective state is enabled AND saveEnabled: a finished load passing true while countUsage
     * returned false still shows the error icon and leaves the item disabled. Before the menu
     * exists nothing happens.
     */
    private void setSaveEnabled(boolean enabled) {
        if (this.saveItem != null) {
            if (!enabled || !this.saveEnabled) {
                enabled = false;
            }
            this.saveItem.setEnabled(enabled);
            if (enabled) {
                this.saveItem.setIcon(R.drawable.ic_save);
            } else {
                this.saveItem.setIcon(R.drawable.ic_save_err);
            }
        }
    }

    /**
     * Silently ignored until onCreateOptionsMenu has obtained the provider.
     */
    private void onShareIntent(Intent intent) {
        if (this.shareProvider != null) {
            this.shareProvider.setShareIntent(intent);
        }
    }

    /**
     * Replaces the provider's intent on each page change so the share target always receives the
     * text for the picture on screen; index is 0-based and converted to 1-based here.
     */
    private void share(int index) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(index + 1));
        intent.setType("text/plain");
        onShareIntent(intent);
    }

    /**
     * Needs at least one page; the first advance happens 3000 ms after start, and the wake lock
     * keeps the screen bright meanwhile.
     */
    private void startSlideShow() {
        if (getPageCount() > 0) {
            hideActionBar();
            this.slideHandler.postDelayed(this.slideRunnable, 3000L);
            acquireWakeLock();
        }
    }

    private void stopSlideShow() {
        this.slideHandler.removeCallbacks(this.slideRunnable);
        releaseWakeLock();
    }

    /**
     * A new task instance per request, since an AsyncTask can be executed only once.
     */
    private void saveImage() {
        new SaveImageTask().execute(new Void[0]);
    }

    /**
     * An existing lock is released if held and then acquired again; otherwise one is created from
     * the activity. setReferenceCounted(false) means one release frees it however many times it
     * was acquired. With no lock and no activity, nothing is acquired.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "EvleNexWLSS");
                wakeLock.setReferenceCounted(false);
            }
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Asks the host NCSMainActivity to schedule a refresh after each save attempt, whether it
     * succeeded or not.
     */
    private void onSaveFinished() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).scheduleRefresh();
    }

    protected boolean isActionBarShown() {
        ActionBar supportBar;
        FragmentActivity activity = getActivity();
        // False unless the host is NCSMainActivity with a non-null support bar that is showing.
        return (activity == null || !(activity instanceof NCSMainActivity) || (supportBar = ((NCSMainActivity) activity).getSupportActionBar()) == null || !supportBar.isShowing()) ? false : true;
    }

    /**
     * Puts the host NCSMainActivity into fullscreen; called at the end of onCreateView and undone
     * by onFullSizeClosed in onDestroy.
     */
    protected void updateActionBar() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).enterFullscreen();
    }

    /**
     * Image names use the 1-based index as two lowercase hex digits, so index 9 gives "0a" and
     * index 0 gives "01". The "#" plus pageCount suffix makes the string the same key the disk
     * cache uses, which SaveImageTask relies on to find the downloaded file.
     */
    protected String buildImagePath(int index) {
        String imageName = this.maker + "-" + this.model + "_" + this.year + "_" + this.app.serverConfig.hdId + "_" + String.format("%02x", index + 1) + ".jpg";
        return NCSCustomObjects.secureUrlPrefix + this.app.getHdServer() + "/" + this.app.buildCodedName(imageName) + "/" + imageName + "#" + Integer.toString(this.pageCount);
    }

    /**
     * Leaves fullscreen on the host NCSMainActivity; runs from onDestroy.
     */
    protected void onFullSizeClosed() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).exitFullscreen();
    }

    /**
     * When toggleActionBar returns false the pending idle hide is removed; when it returns true
     * the queued runnable is left in place.
     */
    protected void hideBarIfIdle() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity) || ((NCSMainActivity) activity).toggleActionBar()) {
            return;
        }
        this.barHandler.removeCallbacks(this.barRunnable);
    }

    /**
     * Takes the last path segment with its leading slash, swaps the full-size id for the thumbnail
     * id, then hashes "/" + the coded name of the bare file name followed by the whole segment,
     * and appends "_1x1". Returns an empty string when the URL has no slash or no "#", which makes
     * the caller skip the thumbnail lookup.
     */
    protected String thumbnailKey(String url) {
        int slash = url.lastIndexOf("/");
        if (slash >= 0) {
            String segment = url.substring(slash).replaceAll("_" + this.app.serverConfig.hdId + "_", "_" + this.app.serverConfig.thumbId + "_");
            int hash = segment.lastIndexOf("#");
            if (hash >= 0) {
                return NCSCustomObjects.md5("/" + this.app.buildCodedName(segment.substring(1, hash)) + segment) + "_1x1";
            }
        }
        return "";
    }

    protected void setModelTitle() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof NCSMainActivity)) {
            return;
        }
        ((NCSMainActivity) activity).setTitleText(this.app.buildCarTitle(this.maker, this.model, this.year));
    }

    /**
     * displayIndex is already 1-based: page 3 of 10 gives the title, " picture 3 of 10", a CRLF,
     * then the page URL.
     */
    protected String buildShareText(int displayIndex) {
        return this.app.buildCarTitle(this.maker, this.model, this.year) + " picture " + String.valueOf(displayIndex) + " of " + String.valueOf(this.pageCount) + "\r\n" + this.app.buildWallpaperUrl(this.maker, this.model, this.year, displayIndex);
    }

    /**
     * Converts the 0-based pager index to the 1-based index stored in the favorite.
     */
    protected void setFavPosition(int index) {
        this.favorite.setIndex(index + 1);
    }

    protected ImageLoader getImageLoader() {
        return this.app.fullImageLoader;
    }

    protected int getPageCount() {
        return this.pageCount;
    }

    /**
     * Reuses a description fragment already registered under "ncsDS" and only builds a new one
     * otherwise; adding the transaction to the back stack lets Back return to the pictures.
     */
    protected void showDescription() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ncsDS");
        if (fragment == null) {
            fragment = new ModelDescFragment();
            ((ModelDescFragment) fragment).setModelInfo(this.maker, this.model, this.year, this.pageCount);
        }
        getFragmentManager().beginTransaction().replace(R.id.empty, fragment, "ncsDS").addToBackStack("ncsDS").commit();
    }

    /**
     * Converts the 0-based pager index to the 1-based index the URL builder takes.
     */
    protected String pageUrl(int index) {
        return this.app.buildWallpaperUrl(this.maker, this.model, this.year, index + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.imageViews = new ArrayList();
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ncs_err_l).imageScaleType(ImageScaleType.NONE).cacheInMemory(false).cacheOnDisk(true).build();
        if (savedInstanceState == null || savedInstanceState.getString("maN") == null || savedInstanceState.getString("moN") == null) {
            return;
        }
        this.maker = savedInstanceState.getString("maN");
        this.model = savedInstanceState.getString("moN");
        this.year = savedInstanceState.getInt("yr");
        this.pageCount = savedInstanceState.getInt("nt");
        this.hasDescription = savedInstanceState.getBoolean("d");
        this.currentIndex = savedInstanceState.getInt("cp");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // updateMenu runs before share, slide, browser and save items are looked up, so on first
        // creation it can only affect the favorite and description items.
        menuInflater.inflate(R.menu.ncs_fullsize, menu);
        this.descItem = menu.findItem(R.id.action_desc);
        this.favItem = menu.findItem(R.id.action_fav);
        if (!this.hasDescription) {
            if (this.descItem != null) {
                this.descItem.setVisible(false);
            }
        }
        updateMenu();
        this.shareItem = menu.findItem(R.id.action_share);
        this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(this.shareItem);
        // Seeds the share provider with the page that is current when the menu is built.
        share(this.currentIndex);
        this.slideItem = menu.findItem(R.id.action_slide_show);
        // Hidden with fewer than two pictures; slideItem is used without a null check, so the
        // inflated menu must contain action_slide_show.
        if (getPageCount() < 2) {
            this.slideItem.setVisible(false);
        }
        this.browserItem = menu.findItem(R.id.action_open_in_browser);
        this.saveItem = menu.findItem(R.id.action_save);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ncs_fullsize, container, false);
        // Options menu is requested here, so onCreateOptionsMenu follows view creation and finds
        // favorite already set.
        setHasOptionsMenu(true);
        setModelTitle();
        this.scaleMode = this.app.getSizeMatchCode();
        this.pager = view.findViewById(R.id.ncs_fs_pager);
        this.pagerAdapter = new FullSizePagerAdapter();
        this.pager.setAdapter(this.pagerAdapter);
        // Set before the listener is attached, so restoring the position does not run
        // onPageSelected.
        this.pager.setCurrentItem(this.currentIndex);
        this.favorite = new NCSCustomObjects.NCSFavObject(this.maker, this.model, this.year, this.currentIndex + 1, this.pageCount, this.hasDescription);
        // Forced to false so the next updateMenu sets the favorite icon if this picture is already
        // a favorite.
        this.isFavorited = false;
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex, favorite state and share intent in step with the visible
                // page.
                FullSizeFragment.this.currentIndex = position;
                FullSizeFragment.this.updateMenu();
                FullSizeFragment.this.share(FullSizeFragment.this.currentIndex);
                // Reset the zoom of images on pages other than the selected one
                Iterator it = FullSizeFragment.this.imageViews.iterator();
                while (it.hasNext()) {
                    ImageView imageView = (ImageView) it.next();
                    Object tag = imageView.getTag();
                    // Tags are position + 1000 as strings, so selecting position 2 spares the view
                    // tagged "1002" and resets zoom on every other zoomed image.
                    if (imageView instanceof TouchImageView && tag != null && !tag.equals(Integer.toString(position + 1000))) {
                        TouchImageView touchImageView = (TouchImageView) imageView;
                        if (touchImageView.isZoomed()) {
                            touchImageView.resetZoom();
                        }
                    }
                }
            }
        });
        // Enters fullscreen only after the pager and listener are in place.
        updateActionBar();
        return view;
    }

    @Override
    public void onDestroy() {
        if (this.imageViews != null) {
            Iterator it = this.imageViews.iterator();
            while (it.hasNext()) {
                ImageView imageView = (ImageView) it.next();
                getImageLoader().cancelDisplayTask(imageView);
                imageView.setImageBitmap(null);
            }
            this.imageViews.clear();
        }
        onFullSizeClosed();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection stops the slide show first; choosing the slide-show item then starts
        // it again from a fresh 3000 ms delay.
        stopSlideShow();
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_desc:
                showDescription();
                return true;
            case R.id.action_fav:
                // updateMenu follows so the icon and title reflect the new state immediately.
                toggleFavorite();
                updateMenu();
                return true;
            case R.id.action_open_in_browser:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl(this.currentIndex))));
                return true;
            case R.id.action_slide_show:
                startSlideShow();
                return true;
            case R.id.action_save:
                // Posted through saveHandler so onPause can remove it if it has not yet run.
                this.saveHandler.post(this.saveRunnable);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.barHandler.removeCallbacks(this.barRunnable);
        this.saveHandler.removeCallbacks(this.saveRunnable);
        stopSlideShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume; the returned value gates the save item through
        // setSaveEnabled.
        this.saveEnabled = this.app.countUsage(false);
        if (isActionBarShown()) {
            this.barHandler.postDelayed(this.barRunnable, 3000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("maN", this.maker);
        outState.putString("moN", this.model);
        outState.putInt("yr", this.year);
        outState.putInt("nt", this.pageCount);
        outState.putBoolean("d", this.hasDescription);
        outState.putInt("cp", this.currentIndex);
    }

    /**
     * Acts on the favorite's current index, which setFavPosition last set during updateMenu;
     * onPageSelected calls updateMenu, so the index matches the visible page.
     */
    protected void toggleFavorite() {
        int indexOfFavorite = this.app.indexOfFavorite(this.favorite);
        if (indexOfFavorite > -1) {
            this.app.removeFavorite(indexOfFavorite);
            Toast.makeText(this.app.getApplicationContext(), getResources().getString(R.string.fav_rm), Toast.LENGTH_SHORT).show();
        } else {
            this.app.addFavorite(this.favorite);
            Toast.makeText(this.app.getApplicationContext(), getResources().getString(R.string.fav_add), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onPreExecute resolves the cache file on the main thread for the page current at tap time;
     * the copy runs in the background and the result is reported back on the main thread.
     */
    private class SaveImageTask extends AsyncTask {
        File targetFile = null;

        @Override
        protected File doInBackground(Object[] params) {
            return saveToGallery((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSaveResult((File) result);
        }

        @Override
        protected void onPreExecute() {
            // Null when the picture has not been cached yet, in which case saveToGallery returns
            // null and an error toast is shown.
            this.targetFile = FullSizeFragment.this.getImageLoader().getDiskCache().get(FullSizeFragment.this.buildImagePath(FullSizeFragment.this.currentIndex));
        }

        /**
         * Returns null when the cache file is missing or any exception occurs; createTempFile
         * picks a unique "NCS_...jpg" name in the public Pictures folder.
         */
        protected File saveToGallery(Void... voids) {
            File file = this.targetFile;
            if (file != null && file.exists()) {
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                try {
                    File savedFile = File.createTempFile("NCS_", ".jpg", picturesDir);
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(this.targetFile);
                        outputStream = new FileOutputStream(savedFile);
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            // read returns -1 at end of stream, so any value of 0 or less ends the
                            // copy.
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        throw th;
                    }
                    inputStream.close();
                    outputStream.close();
                    return savedFile;
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * A non-null file is announced to the media scanner so gallery apps index it; either way
         * onSaveFinished runs afterwards.
         */
        protected void showSaveResult(File result) {
            if (result != null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(result));
                FullSizeFragment.this.app.sendBroadcast(intent);
                Toast.makeText(FullSizeFragment.this.app.getApplicationContext(), FullSizeFragment.this.getResources().getString(R.string.save_img_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FullSizeFragment.this.app.getApplicationContext(), FullSizeFragment.this.getResources().getString(R.string.save_img_error), Toast.LENGTH_SHORT).show();
            }
            FullSizeFragment.this.onSaveFinished();
        }
    }

    /**
     * Builds pages on demand from the fragment's page count and shares imageViews, displayOptions
     * and scaleMode with it.
     */
    protected class FullSizePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        /**
         * Created from the activity when the adapter is constructed in onCreateView.
         */
        private LayoutInflater inflater = LayoutInflater.from(FullSizeFragment.this.getActivity());

        FullSizePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ImageView imageView = view.findViewById(R.id.ncs_fs_img);
            if (imageView != null) {
                FullSizeFragment.this.getImageLoader().cancelDisplayTask(imageView);
                FullSizeFragment.this.imageViews.remove(imageView);
            }
            container.removeView(view);
        }

        @Override
        public int getCount() {
            // Zero pictures still produce one page, which instantiateItem fills with the message
            // layout.
            int pageCount = FullSizeFragment.this.getPageCount();
            if (pageCount == 0) {
                return 1;
            }
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt whenever the adapter is notified of a change.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            // Position 0 with no pictures gets the message layout; every other case gets an image
            // page.
            if (position == 0 && FullSizeFragment.this.getPageCount() == 0) {
                page = this.inflater.inflate(R.layout.ncs_fullsize_msg, container, false);
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FullSizeFragment.this.hideBarIfIdle();
                    }
                });
            } else {
                page = this.inflater.inflate(R.layout.ncs_fullsize_item, container, false);
                final TouchImageView touchImageView = page.findViewById(R.id.ncs_fs_img);
                // Tag is position + 1000 as a string: page 0 is tagged "1000", which
                // onPageSelected compares against.
                touchImageView.setTag(Integer.toString(position + 1000));
                touchImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FullSizeFragment.this.hideBarIfIdle();
                    }
                });
                // Returning false leaves the event to the image view's own gesture handling while
                // any touch still ends the slide show.
                touchImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        FullSizeFragment.this.stopSlideShow();
                        return false;
                    }
                });
                FullSizeFragment.this.imageViews.add(touchImageView);
                final ProgressBar progressBar = page.findViewById(R.id.ncs_fs_pb);
                // Loads from buildImagePath with disk caching, reporting start, completion,
                // failure and progress to the listeners below.
                FullSizeFragment.this.getImageLoader().displayImage(FullSizeFragment.this.buildImagePath(position), touchImageView, FullSizeFragment.this.displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        touchImageView.setMaxZoom(1.0f);
                        // The save item is shared by all pages, so a load starting on any page
                        // disables it until a load completes.
                        FullSizeFragment.this.setSaveEnabled(false);
                        if (FullSizeFragment.this.scaleMode > 0) {
                            touchImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        if (!FullSizeFragment.this.isMessageOnly() && !FullSizeFragment.this.app.isLowMemoryDevice()) {
                            // Show the cached thumbnail while the full-size image loads
                            String thumbnailKey = FullSizeFragment.this.thumbnailKey(imageUri);
                            // Shows the thumbnail from the thumbnail loader's memory cache when
                            // present, otherwise an empty placeholder.
                            if (thumbnailKey.length() > 0) {
                                Bitmap bitmap = NCSApp.getInstance().thumbImageLoader.getMemoryCache().get(thumbnailKey);
                                if (bitmap != null) {
                                    touchImageView.setImageBitmap(bitmap);
                                } else {
                                    touchImageView.setImageResource(R.drawable.img_empty);
                                }
                            }
                        } else {
                            touchImageView.setImageResource(R.drawable.img_empty);
                        }
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        FullSizeFragment.this.setSaveEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        if (FullSizeFragment.this.scaleMode == 1) {
                            touchImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else if (FullSizeFragment.this.scaleMode == 2) {
                            touchImageView.setScaleType(ImageView.ScaleType.CENTER);
                        }
                        touchImageView.setMaxZoom(FullSizeFragment.this.maxZoom);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Scales bytes read to a percentage: 512 of 2048 gives 25.
                        progressBar.setProgress(Math.round((current * 100.0f) / total));
                    }
                });
            }
            // addView at index 0 puts the new page first in the container's child list.
            container.addView(page, 0);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}

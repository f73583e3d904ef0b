/*
 * Shows the about screen: a web view of a bundled license page with JavaScript off, and a button
 * that clears the app's image and text caches on a background thread. The button stays disabled
 * from the click until the clearing task finishes, so clears cannot overlap. The root view is
 * padded for the system bars, plus the action bar height on top when the theme defines one. The
 * home item navigates back.
 */
package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evlenex.android.app.NCSApp;
import com.evlenex.android.app.NCSMainActivity;
import com.evlenex.android.app.R;

public class AboutFragment extends Fragment {
    /**
     * Null when the layout has no clear_cache_btn; set in onCreateView.
     */
    private Button clearCacheButton;

    private class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
        private ClearCacheTask() {
        }

        /**
         * Runs off the main thread. It clears the disk caches of both image loaders, the thumbnail
         * memory cache and the text cache, then reports true.
         */
        protected Boolean doInBackground(Void... params) {
            NCSApp app = NCSApp.getInstance();
            app.fullImageLoader.clearDiskCache();
            app.thumbImageLoader.clearDiskCache();
            app.thumbImageLoader.clearMemoryCache();
            app.textCache.clear();
            return true;
        }

        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the null check covers a layout without the button.
            if (AboutFragment.this.clearCacheButton != null) {
                AboutFragment.this.clearCacheButton.setEnabled(true);
            }
        }
    }

    private void clearCache() {
        // Called only from the button's listener, so the button is non-null here.
        this.clearCacheButton.setEnabled(false);
        new ClearCacheTask().execute(new Void[0]);
    }

    protected void showAboutTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof NCSMainActivity)) {
            ((NCSMainActivity) activity).setTitleRes(R.string.about);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ncs_about, container, false);
        showAboutTitle();
        setHasOptionsMenu(true);
        WebView aboutText = v.findViewById(R.id.about_web_view);
        aboutText.getSettings().setJavaScriptEnabled(false);
        aboutText.loadUrl("file:///android_asset/license.htm");
        this.clearCacheButton = v.findViewById(R.id.clear_cache_btn);
        if (this.clearCacheButton != null) {
            this.clearCacheButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.clearCache();
                }
            });
        }
        // Later inset dispatches replace the padding with the bar insets alone, without the
        // toolbar height added below.
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        int toolbarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme resolves the action bar size, it becomes extra top padding. Otherwise
        // the padding stays 0.
        if (getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // For a 56 dp action bar at density 3, this gives 168 px.
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Assumes the view's context is an Activity; otherwise the cast throws.
        android.view.Window window = ((Activity) v.getContext()).getWindow();
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(window.getDecorView());
        // Root insets are null until the window is attached; in that case only the listener pads
        // the view.
        if (rootInsets != null) {
            Insets sysInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sysInsets.left, sysInsets.top + toolbarHeight, sysInsets.right, sysInsets.bottom);
        }
        return v;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item goes to default handling. Home (up) goes back through the activity.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().onBackPressed();
        return true;
    }
}

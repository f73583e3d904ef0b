/*
 * Shows the main menu as a grid of title-and-icon cells from NCSApp's menu arrays, with one column
 * in portrait and two otherwise. Tapping one of the first four cells swaps the R.id.empty
 * container to that section's fragment, reusing one already registered under the section's tag,
 * and adds the swap to the back stack. Any later cell asks the main activity to show its loading
 * view and schedule a refresh. The about item opens the about screen the same way. The grid is
 * padded for the system bars, plus the action bar height on top.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evlenex.android.app.FavoritesGridFragment;
import com.evlenex.android.app.MakesFragment;
import com.evlenex.android.app.ModelListFragment;
import com.evlenex.android.app.NCSApp;
import com.evlenex.android.app.NCSMainActivity;
import com.evlenex.android.app.R;
import com.evlenex.android.app.SearchFragment;

public class MainMenuFragment extends Fragment {
    /**
     * Cell gap in pixels: 3 dp converted in onCreateView and subtracted from each cell's minimum
     * height.
     */
    private float gapPx;
    private GridView grid;
    /**
     * Set by updateColumns before the grid lays out; the adapter reads it to size cells.
     */
    private int columns;

    /**
     * Stays 0 when the theme has no action bar size.
     */
    private int toolbarHeight = 0;

    /**
     * Needs grid to be set, so it runs only after the grid is found in onCreateView.
     */
    private void updateColumns() {
        if (NCSApp.getInstance().isPortrait()) {
            this.columns = 1;
        } else {
            this.columns = 2;
        }
        this.grid.setNumColumns(this.columns);
    }


    public class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(MainMenuFragment.this.getActivity());

        /**
         * There are no item objects; each cell is built from its position alone.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; only their height, text and icon are reset.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.ncs_mm_item, parent, false);
            }
            TextView text = convertView.findViewById(R.id.mm_text);
            // A quarter of the grid's inner height times the column count, less the cell gap
            int nh = (int) Math.round(Math.floor(((double) ((parent.getHeight() - parent.getPaddingTop()) - parent.getPaddingBottom())) / 4.0d * ((double) MainMenuFragment.this.columns)) - MainMenuFragment.this.gapPx);
            convertView.setMinimumHeight(nh);
            // Positions index both arrays directly, so the arrays must have equal length; getCount
            // uses the title array's length.
            text.setText(NCSApp.menuTitleIds[position]);
            text.setCompoundDrawablesWithIntrinsicBounds(NCSApp.menuIconIds[position], 0, 0, 0);
            return convertView;
        }

        public int getCount() {
            return NCSApp.menuTitleIds.length;
        }
    }

    protected void openSection(int position) {
        // Position 0 is ModelListFragment, 1 MakesFragment, 2 FavoritesGridFragment and 3
        // SearchFragment, each under its own tag and back-stack name.
        if (position == 0) {
            Fragment lg = getActivity().getSupportFragmentManager().findFragmentByTag("ncsLG");
            if (lg == null) {
                lg = new ModelListFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.empty, lg, "ncsLG").addToBackStack("ncsLG").commit();
        } else if (position == 1) {
            Fragment mag = getActivity().getSupportFragmentManager().findFragmentByTag("ncsMAG");
            if (mag == null) {
                mag = new MakesFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.empty, mag, "ncsMAG").addToBackStack("ncsMAG").commit();
        } else if (position == 2) {
            Fragment fg = getActivity().getSupportFragmentManager().findFragmentByTag("ncsFG");
            if (fg == null) {
                fg = new FavoritesGridFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.empty, fg, "ncsFG").addToBackStack("ncsFG").commit();
        } else if (position == 3) {
            Fragment src = getActivity().getSupportFragmentManager().findFragmentByTag("ncsSRC");
            if (src == null) {
                src = new SearchFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.empty, src, "ncsSRC").addToBackStack("ncsSRC").commit();
        } else {
            // Reached for position 4 and up; nothing happens unless the host is the main activity.
            FragmentActivity activity = getActivity();
            if (activity != null && (activity instanceof NCSMainActivity)) {
                NCSMainActivity main = (NCSMainActivity) activity;
                main.showLoadingView();
                main.scheduleRefresh();
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity.
     */
    protected void showMainBar() {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof NCSMainActivity)) {
            NCSMainActivity main = (NCSMainActivity) activity;
            main.setLogoActionBar();
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ncs_main_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ncs_phone_menu, container, false);
        // Without this call, the fragment's menu callbacks are not invoked.
        setHasOptionsMenu(true);
        showMainBar();
        this.grid = v.findViewById(R.id.mm_grid);
        this.grid.setAdapter(new MenuAdapter());
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View arg1, int position, long id) {
                MainMenuFragment.this.openSection(position);
            }
        });
        // The 3 dp gap is 9 px at density 3.
        this.gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());

        TypedValue tv = new TypedValue();
        // If the theme resolves the action bar size, it is added to the top padding.
        // Otherwise 0 is added.
        if (getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // For example, a 48 dp action bar at density 2.5 resolves to 120 px.
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Pads the grid by the selected insets, plus the toolbar's height on top, each time new
        // insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(grid, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top + toolbarHeight, bars.right, bars.bottom);
            return insets;
        });
        // Requires the grid's context to be an Activity.
        android.view.Window window = ((Activity) grid.getContext()).getWindow();
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(window.getDecorView());
        // Before the window is attached there are no root insets, and the padding waits for the
        // listener.
        if (rootInsets != null) {
            Insets sysInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // combine the system‐bar height plus the toolbar’s height
            grid.setPadding(
                    sysInsets.left,
                    sysInsets.top + toolbarHeight,
                    sysInsets.right,
                    sysInsets.bottom
            );
        }

        // Runs last so the column count is in place before the grid first lays out its cells.
        updateColumns();
        return v;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to default handling.
        if (item.getItemId() != R.id.action_about) {
            return super.onOptionsItemSelected(item);
        }
        openAbout();
        return true;
    }

    protected void openAbout() {
        // Reuses an about fragment already registered under the ncsAB tag.
        Fragment ab = getActivity().getSupportFragmentManager().findFragmentByTag("ncsAB");
        if (ab == null) {
            ab = new AboutFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.empty, ab, "ncsAB").addToBackStack("ncsAB").commit();
    }
}

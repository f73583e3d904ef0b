package com.evlenex.android.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * list state views: progress, error message and retry button
 */
public abstract class ListStateViews {

	/**
	 * retry listener
	 */
	public interface RetryListener {
		void onRetry();
	}

	/**
	 * @param act Activity
	 * @param listener - will be triggered upon user's decision
	 */
	public static void showErrorWithRetry(Activity act, final RetryListener listener) {

		// All three views must exist in the activity's layout, or setVisibility throws on null.
		ProgressBar statusBar = act.findViewById(R.id.lv_progress_bar);
		TextView statusText = act.findViewById(R.id.lv_err_msg);
		Button tryAgain = act.findViewById(R.id.lv_try_again);
		
		statusText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the space, so the layout does not shift between states.
		statusBar.setVisibility(View.INVISIBLE);

		// The label may still read "Update" from showUpdatePrompt.
		tryAgain.setText("Try again");
		// Each call replaces the previous click listener.
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRetry();
			}
		});
	}

	public static void showProgress(Activity act) {

		ProgressBar statusBar = act.findViewById(R.id.lv_progress_bar);
		TextView statusText = act.findViewById(R.id.lv_err_msg);
		Button tryAgain = act.findViewById(R.id.lv_try_again);

		// The message text is hidden but kept for the next error.
		statusText.setVisibility(View.INVISIBLE);
		tryAgain.setVisibility(View.INVISIBLE);
		statusBar.setVisibility(View.VISIBLE);
	}

	public static void showErrorMessage(Activity act, String err_msg) {

		ProgressBar statusBar = act.findViewById(R.id.lv_progress_bar);
		TextView statusText = act.findViewById(R.id.lv_err_msg);
		Button tryAgain = act.findViewById(R.id.lv_try_again);

		statusText.setText(err_msg);

		statusText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.INVISIBLE);
		statusBar.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * @param act {Activity}
	 * @param err_msg {String} - what happened? (for display)
	 * @param listener {RetryListener} - will be triggered upon user's decision
	 */
	public static void showUpdatePrompt(Activity act, String err_msg, final RetryListener listener) {
	
		ProgressBar statusBar = act.findViewById(R.id.lv_progress_bar);
		TextView statusText = act.findViewById(R.id.lv_err_msg);
		Button tryAgain = act.findViewById(R.id.lv_try_again);
	
		statusText.setText(err_msg);
	
		// showErrorWithRetry sets the label back; showProgress keeps it.
		tryAgain.setText("Update");
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRetry();
			}
		});
	
		statusText.setVisibility(View.VISIBLE);
		tryAgain.setVisibility(View.VISIBLE);
		statusBar.setVisibility(View.INVISIBLE);
	}
	
}

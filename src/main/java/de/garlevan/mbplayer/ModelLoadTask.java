package de.garlevan.mbplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.model.VisuFile;

/**
 *  A background task that loads the current model; on success the display
 *  is prepared, otherwise an error dialog is shown.
 */

public class ModelLoadTask extends AsyncTask<Void, Integer, Integer> {
	private DisplayActivity activity;
	private String modelPath;
	private VisuFile visuFile;
	
	public ModelLoadTask(final DisplayActivity activity, final String modelPath, final VisuFile visuFile) {
		this.activity = activity;
		this.modelPath = modelPath;
		this.visuFile = visuFile;
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected Integer doInBackground(Void... args) {
		if (null == activity) {
			return -1;
		}
		// Starts at 1 so an exception counts as failure. Only 0 means loaded.
		int result = 1;
		try {
			// Rendering stays paused only while loading and resumes on both the normal and the
			// exception path.
			activity.setRenderPaused(true);
			activity.clearAutoSpin();
			int loaded = DisplayActivity.loadModel(-1, 2);
			activity.setRenderPaused(false);
			result = loaded;
		} catch (Exception e) {
			activity.setRenderPaused(false);	// loading aborted starting state
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		activity.setLoadingVisible(false);
		// Any value other than 0, including -1 and the 1 left after an exception, shows the
		// model-too-big dialog.
		if (0 == result.intValue()) {
			if (activity != null) {
				activity.setAutoSpin();
				activity.applyCameraSettings();
				activity.refreshView();
				activity.resetView();
				activity.exportPreview();
			}
		}
		else if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.error_model_too_big))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						 dialog.dismiss();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		System.gc();
	}	

	@Override
	public void onProgressUpdate(final Integer... values) {}
}

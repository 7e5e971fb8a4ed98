/*
 * Base for screen controllers bound to an Activity and a root view; the view helpers look up ids
 * only under that root. updateAsync runs update on a new background thread, then posts updateUI
 * through the Handler created in the constructor. Subclasses override these two hooks for work off
 * and on the UI thread. onFinish and onCancel are only stored here for callers and subclasses to
 * use.
 */
package de.elvevio.android.kickitout.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class BaseController {

	protected Handler handler;
	protected View root;
	protected Runnable onFinish;
	protected Runnable onCancel;
	protected Activity activity;

	

	public BaseController(Activity activity, View root) {
		this.activity = activity;
		// Handler() binds to the constructing thread's Looper, so the controller must be built on
		// the UI thread for runOnUiThread to reach it.
		handler = new Handler();
		this.root = root;
	}

	/**
	 * The id must exist under root and be a TextView; otherwise the cast or the null lookup
	 * throws.
	 */
	protected void fillTextView(int viewId, String text) {
		((TextView) root.findViewById(viewId)).setText(text);
	}

	public void update() {
		// to be overwritten, called outside the UI thread
	}

	/**
	 * Each call starts its own thread with no ordering between calls, so overlapping calls can run
	 * update concurrently.
	 */
	public void updateAsync() {
		executeInBackground(new Runnable() {
			@Override
			public void run() {
				update();
				BaseController.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			}
		});
	}
	
	public void updateUI() {
		// will be executed in the UI thread
	}

	/**
	 * GONE drops the view from layout, while hideView's INVISIBLE keeps its space; an id missing
	 * under root is silently ignored.
	 */
	protected void vanishView(int viewId) {
		View v = root.findViewById(viewId);
		if (v!=null)
			v.setVisibility(View.GONE);		
	}
	protected void hideView(int viewId) {
		View v = root.findViewById(viewId);
		if (v!=null)
			v.setVisibility(View.INVISIBLE);		
	}
	protected void showView(int viewId) {
		View v = root.findViewById(viewId);
		if (v!=null)
			v.setVisibility(View.VISIBLE);		
	}

	
	protected void fillEditText(int viewId, String content) {
		((EditText)root.findViewById(viewId)).setText(content);
	}

	protected String readFromEditText(int viewId) {
		return ((EditText)root.findViewById(viewId)).getText().toString();
	}

	/**
	 * Returns the started thread so a caller can join or inspect it.
	 */
	protected Thread executeInBackground(Runnable runnable) {
		Thread t = new Thread(runnable);
		t.start();
		return t;
	}
	
	protected void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	public void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	public Runnable getOnFinish() {
		return onFinish;
	}

	public void setOnCancel(Runnable onCancel) {
		this.onCancel = onCancel;
	}

	public Runnable getOnCancel() {
		return onCancel;
	}
}

/*
 * Manages one shared custom web view laid over an activity's window, driven by callers on any
 * thread. show attaches a new view to the decor view, or only updates margins if one is already
 * attached; goUrl loads a page into it; close, or the view's own empty callback, detaches and
 * clears it. show, goUrl and close touch the customWebView field inside tasks run on the main
 * thread, and each reports back through an optional NPListener.
 */
package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.board.result.NXCloseCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXPGoUrlCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXShowCustomWebResult;
import kr.co.callalin.toy.android.ui.board.view.NXPCustomWebView;
import kr.co.callalin.toy.listener.NPListener;

public class NXPCustomWebViewManager implements NXPCustomWebView.NXPCustomWebViewCloseListener {

	private NXPCustomWebView customWebView;

	/**
	 * The holder class builds the instance on the first getInstance call, and JVM class
	 * initialization makes that happen once.
	 */
	private static class Singleton {
		private static final NXPCustomWebViewManager instance = new NXPCustomWebViewManager();
	}

	private NXPCustomWebViewManager() {

	}

	public static NXPCustomWebViewManager getInstance() {
		return Singleton.instance;
	}

	/**
	 * The Rect's edges become layout margins, so Rect(0, 100, 0, 0) leaves the top 100 pixels of
	 * the window uncovered.
	 */
	public void show(@NonNull final Activity activity, @NonNull final Rect margin, @Nullable final NPListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When already attached, only the existing layout params change; if they are null
				// no margin is applied, yet a show result is still dispatched.
				if (isShowing()) {
					ViewGroup.LayoutParams layoutParam = customWebView.getLayoutParams();
					ToyLog.dd("layoutParam :" + layoutParam);

					if (layoutParam != null) {
						ToyLog.dd("layoutParam class name:" + layoutParam.getClass().getName());
						setMargin(layoutParam, margin);
						customWebView.invalidate();
						customWebView.requestLayout();
					}

					dispatchResult(listener, new NXShowCustomWebResult());
				} else {
					// Registering this manager as close listener lets the view trigger
					// onEmptyWebView later.
					customWebView = new NXPCustomWebView(activity);
					customWebView.setCloseListener(NXPCustomWebViewManager.this);
					FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					setMargin(lParam, margin);
					customWebView.setLayoutParams(lParam);
					getDecorView(activity).addView(customWebView);
					dispatchResult(listener, new NXShowCustomWebResult());
				}
			}
		});
	}

	/**
	 * True only when a view exists and has a parent; a view removed from its parent elsewhere
	 * counts as not showing.
	 */
	public boolean isShowing() {
		if( customWebView == null) {
			return false;
		}

		if( customWebView.getParent() != null) {
			return true;
		}

		return false;
	}

	public void goUrl(@NonNull final String url, @Nullable final String postData, @Nullable final NPListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener still gets a result, with no load attempted.
				if (!isShowing()) {
					dispatchResult(listener, new NXPGoUrlCustomWebResult());
					return;
				}

				// Success and error both dispatch the same result type; error details are only
				// logged.
				customWebView.loadUrl(url, postData, new NXPCustomWebView.NXPCustomWebViewListener() {
					@Override
					public void onLoadCompleted(String url) {
						dispatchResult(listener, new NXPGoUrlCustomWebResult());
					}

					@Override
					public void onError(int errorCode, String description, String url) {
						ToyLog.dd("onError, code:"+ errorCode + ", description:" + description + ", failUrl:" +url);
						dispatchResult(listener, new NXPGoUrlCustomWebResult());
					}
				});
			}
		});
	}

	public boolean canGoBack() {
		return false;
	}

	public void goBack(@Nullable final NPListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isShowing()) {
					return;
				}
			}
		});
	}

	public void close(@Nullable final NPListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no view present removal does nothing, and the close result is still
				// dispatched.
				removeCustomViewFromParent();
				dispatchResult(listener, new NXCloseCustomWebResult());
			}
		});
	}

	/**
	 * On the main thread the task runs before this returns; otherwise it is posted and runs later.
	 */
	private void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	private boolean removeCustomViewFromParent() {
		if (customWebView == null) {
			return false;
		}

		ViewGroup parent = getParentViewGroup(customWebView);
		if (parent != null) {
			parent.removeView(customWebView);
		}

		customWebView.clear();
		// Dropping the reference makes the next show build a fresh view.
		customWebView = null;

		return true;
	}

	private void setMargin(ViewGroup.LayoutParams params, Rect margin) {
		// The cast requires FrameLayout.LayoutParams; any other params type throws
		// ClassCastException.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)params;
		layoutParams.topMargin = margin.top;
		layoutParams.bottomMargin = margin.bottom;
		layoutParams.leftMargin = margin.left;
		layoutParams.rightMargin = margin.right;
	}

	private ViewGroup getDecorView(@NonNull Activity activity) {
		return (ViewGroup)activity.getWindow().getDecorView();
	}

	@Nullable
	private ViewGroup getParentViewGroup(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			return (ViewGroup) parent;
		}

		return null;
	}

	private void dispatchResult(@Nullable NPListener listener, NXToyResult result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	public void onEmptyWebView() {
		removeCustomViewFromParent();
	}
}

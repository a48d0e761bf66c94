/*
 * Holds the settings for opening a web page: URL, full-screen and event flags, title, optional
 * POST body, request headers and a list of scheme/listener pairs. Values can be set through the
 * setters, the all-fields constructor, or the nested Builder, which wraps one instance and hands
 * it back from build. Scheme actions are inner NXPSchemeAction objects appended by
 * addSchemeAction.
 */
package kr.co.callalin.mdev.android.web;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NXPWebInfo {

	private String url;
	private boolean fullScreen;
	private String title;
	private String postData;
	private boolean eventWeb;
	private Map<String, String> headers;
	private List<NXPSchemeAction> schemeActions;

	public NXPWebInfo(String url) {
		this.url = url;
	}

	/**
	 * The headers map and schemeActions list are kept as the very references passed in, so later
	 * caller changes and later addSchemeAction calls act on those same objects.
	 */
	public NXPWebInfo(String url, boolean fullScreen, String title, String postData, boolean eventWeb, Map<String, String> headers, List<NXPSchemeAction> schemeActions) {
		this(url);
		setFullScreen(fullScreen);
		setTitle(title);
		setPostData(postData);
		setEventWeb(eventWeb);
		setHeaders(headers);
		this.schemeActions = schemeActions;
	}

	/**
	 * Unlike the other setters this one returns this, so it can be chained.
	 */
	public NXPWebInfo setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setTitle(@Nullable String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPostData(@Nullable String postData) {
		this.postData = postData;
	}

	public String getPostData() {
		return postData;
	}

	public void setEventWeb(boolean eventWeb) {
		this.eventWeb = eventWeb;
	}

	public boolean isEventWeb() {
		return eventWeb;
	}

	public void setHeaders(@NonNull Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The list is created on the first call, so getSchemeActions returns null until an action is
	 * added or a list is passed to the constructor; a repeated scheme is appended, not replaced.
	 */
	public void addSchemeAction(@Nullable String scheme, @Nullable NXPWebSchemeActionListener schemeActionListener) {
		if (schemeActions == null) {
			schemeActions = new ArrayList<NXPSchemeAction>();
		}

		schemeActions.add(new NXPSchemeAction(scheme, schemeActionListener));
	}

	public List<NXPSchemeAction> getSchemeActions() {
		return schemeActions;
	}

	/**
	 * As an inner, non-static class, each instance is bound to an enclosing NXPWebInfo.
	 */
	public class NXPSchemeAction {
		private String scheme;
		private NXPWebSchemeActionListener schemeActionListener;

		public NXPSchemeAction(@NonNull String scheme, NXPWebSchemeActionListener schemeActionListener) {
			this.scheme = scheme;
			this.schemeActionListener = schemeActionListener;
		}

		public String getScheme() {
			return scheme;
		}

		public NXPWebSchemeActionListener getSchemeActionListener() {
			return schemeActionListener;
		}

		public void setSchemeActionListener(NXPWebSchemeActionListener schemeActionListener) {
			this.schemeActionListener = schemeActionListener;
		}
	}


	@Override
	public String toString() {
		return "url:" + url + " fullScreen:" + fullScreen + " title:" + title + " eventWeb:" +eventWeb+ " postData:" +postData+ " headers:" + headers + " schemeActions:" + schemeActions;
	}

	/**
	 * Every call forwards to the one instance made in the constructor, and build returns that same
	 * object, not a copy, so Builder calls after build still change it.
	 */
	public static class Builder {
		private NXPWebInfo instance;

		public Builder(String url) {
			instance = new NXPWebInfo(url);
		}

		public Builder setFullScreen(boolean fullScreen) {
			instance.setFullScreen(fullScreen);
			return this;
		}

		public Builder setTitle(@Nullable String title) {
			instance.setTitle(title);
			return this;
		}

		public Builder setPostData(@Nullable String postData) {
			instance.setPostData(postData);
			return this;
		}

		public Builder setEventWeb(boolean eventWeb) {
			instance.setEventWeb(eventWeb);
			return this;
		}

		/**
		 * Call order matters: setPostData("a=1") then setHeaders(h) leaves postData null, while
		 * setHeaders(h) then setPostData("a=1") keeps "a=1".
		 */
		public Builder setHeaders(@NonNull Map<String, String> headers) {
			instance.setHeaders(headers);
			instance.setPostData(null);	// header 설정시 postData 는 null 로 초기화
			return this;
		}

		public Builder addScheme(@NonNull String scheme, NXPWebSchemeActionListener schemeActionListener) {
			instance.addSchemeAction(scheme, schemeActionListener);
			return this;
		}

		public NXPWebInfo build() {
			return instance;
		}
	}
}

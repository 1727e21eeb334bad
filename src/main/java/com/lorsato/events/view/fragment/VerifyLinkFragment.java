package com.lorsato.events.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.interfaces.StringCallback;
import com.lorsato.events.util.Utils;

/**
 * Create event's ticket-link pane. The host types the link, can open it below to check it is the
 * right page, and Done hands it back through the callback and closes the pane.
 */
public class VerifyLinkFragment extends Fragment {

	public static final String TAG = VerifyLinkFragment.class.getSimpleName();

	private StringCallback callback;
	private EditText linkText;
	private WebView webview;

	public static VerifyLinkFragment newInstance(StringCallback callback) {
		VerifyLinkFragment fragment = new VerifyLinkFragment();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.verify_link, container, false);
		linkText = (EditText) view.findViewById(R.id.verify_link_url);
		webview = (WebView) view.findViewById(R.id.verify_link_webview);
		// Pages open inside the preview, not in a browser app.
		webview.setWebViewClient(new WebViewClient());

		linkText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
					String link = getLink();
					if (link != null) {
						webview.loadUrl(link);
					}
					return true;
				}
				return false;
			}
		});

		view.findViewById(R.id.verify_link_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = getLink();
				if (link != null) {
					if (callback != null) {
						callback.done(link);
					}
					getFragmentManager().popBackStack();
				}
			}
		});
		return view;
	}

	/**
	 * The typed link with "http://" added when it has no scheme, or null (after a toast) when it
	 * is not a web address.
	 */
	private String getLink() {
		String link = linkText.getText().toString().trim();
		if (!link.matches("(?i)^https?://.*")) {
			link = "http://" + link;
		}
		if (!Patterns.WEB_URL.matcher(link).matches()) {
			Utils.showToast(getActivity(), "Please enter a valid link");
			return null;
		}
		return link;
	}
}

/*
 * Shows a web page from a URL argument in a WebView and handles the back button through a URL
 * history it keeps. The WebViewClient records each finished URL and, on a navigation to a new
 * path, pushes the last URL onto previous. While the view exists, a back listener pops and loads
 * the newest saved URL. When the list is empty, it unregisters itself and lets the activity handle
 * back. The host must be both a DrawerActivity and an EventActivity.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsato.events.R;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.OnBackPressedListener;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;

import java.util.ArrayList;
import java.util.List;

public class WebFragment extends Fragment {

    public static final String TAG = WebFragment.class.getSimpleName();

    /**
     * Null when no arguments were set, and then a toast is shown instead of loading a page.
     */
    private String mUrl;
    private Activity activity;
    private WebView webview;

    // keep previous urls
    private List<String> previous = new ArrayList<>();
    /**
     * Holds the URL that last finished loading or was navigated to; its path is compared with each
     * new URL to decide whether to push it.
     */
    private String mLastUrl;

    public static WebFragment newInstance(String url) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and can hide the search item.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString("url");
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracking
        TrackingHelper.trackViewedPane("Offers Pane", null);

        // Set actionbar title
        ((DrawerActivity) activity).setActionBarTitle(getString(R.string.app_name));

        View view = inflater.inflate(R.layout.webview_layout, container, false);

        if (Utils.safeNullCheck(mUrl)) {
            webview = (WebView) view.findViewById(R.id.webview);

            // A color of 0 is fully transparent, so the layout behind shows through.
            webview.setBackgroundColor(0);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setDatabaseEnabled(true);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mLastUrl = url;
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String newPath = null;
                    String lastPath = null;
                    // A parse failure leaves a path null; for example, before the first page
                    // finishes, mLastUrl is null, lastPath stays null and nothing is pushed.
                    try {
                        newPath = Uri.parse(url).getPath();
                        lastPath = Uri.parse(mLastUrl).getPath();
                    } catch (Exception e) {
                    }

                    // Only a path change is saved: going from /a#x to /a#y pushes nothing, while
                    // going from /a to /b pushes the /a URL.
                    if (lastPath != null && !lastPath.equals(newPath)) {
                        // previous AND not a fragment change => save as previous
                        previous.add(mLastUrl);
                    }
                    mLastUrl = url;
                    // The superclass result lets the WebView load the URL itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }

            });
            webview.loadUrl(mUrl);
        } else {
            Utils.showToast(activity, "We are unable to load the web page...");
        }

        ((EventActivity) activity).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                // Back pops the most recent saved URL and loads it.
                int size = previous.size();

                if (size > 0) {

                    webview.loadUrl(previous.get(size - 1));
                    previous.remove(size - 1);
                } else {
                    ((EventActivity) activity).setOnBackPressedListener(null);
                    // The listener is removed first so the activity's back handling does not call
                    // doBack again.
                    activity.onBackPressed();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The back listener drives this view's web view, so it goes with the view; onCreateView
        // sets it again when the view comes back.
        ((EventActivity) activity).setOnBackPressedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is hidden while a web page is shown.
        menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }
}

/*
 * Hosts friend lists in a DialogFragment, which runs either as a framed dialog or full-screen.
 * Subclasses supply the page titles, one adapter per page, the click listener and the layout
 * choices. onAttach caches the titles and adapters, and onViewCreated puts a FriendsPagerFragment
 * in the list_fragment container through the child fragment manager. On each page callback,
 * curAdapter follows the selected page, so subclasses can act on the list the user is viewing.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.lorsato.events.R;
import com.lorsato.events.adapter.friends.FriendBaseAdapter;
import com.lorsato.events.interfaces.CountCallback;

public abstract class AbstractFriendListFragment extends DialogFragment {
    String[] titles;
    /**
     * Indexed in parallel with titles: the adapter at index i belongs to page i.
     */
    FriendBaseAdapter[] adapters;
    /**
     * Starts as the first adapter and is replaced whenever the pager reports a new page.
     */
    FriendBaseAdapter curAdapter;

    public abstract String[] getTitles();
    public abstract FriendBaseAdapter[] getAdapters();
    public abstract String getDialogTitle();
    public abstract AdapterView.OnItemClickListener clickListener();
    public abstract boolean showDoneButtons();
    public abstract boolean isFullScreen();
    public abstract void populateView(View view);

    /**
     * Defaults to null, so subclasses that do not override it only get the curAdapter update.
     */
    public CountCallback viewPagerCallback() { return null; }

    @Override
    public void onAttach(Activity activity) {
        titles = getTitles();
        adapters = getAdapters();
        // getAdapters() must return at least one adapter, or this index throws.
        curAdapter = adapters[0];
        // The dialog is built before onCreateView, so its style has to be set by now.
        if (isFullScreen())
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The soft keyboard is kept hidden when the list opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.friends_list_layout_tab, container, false);

        // Without the done buttons, the whole button row is hidden.
        if (!showDoneButtons())

            rootView.findViewById(R.id.button_layout).setVisibility(View.GONE);

        populateView(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is shown as an ordinary embedded fragment, so the
        // title is set only in dialog mode.
        if (dialog != null)
            dialog.setTitle(getDialogTitle());

        FragmentManager fm = getChildFragmentManager();
        // Uses replace rather than add, so a repeated onViewCreated swaps the old pager for a new
        // one instead of stacking them.
        fm.beginTransaction()
                .replace(R.id.list_fragment, FriendsPagerFragment.newInstance(titles, adapters, clickListener(), new CountCallback() {
                    @Override
                    public void done(int page, Exception e) {
                        if (viewPagerCallback() != null)
                            viewPagerCallback().done(page, e);
                        // Runs after the subclass callback, so during that callback curAdapter
                        // still refers to the previous page's adapter.
                        curAdapter = adapters[page];
                    }
                })).commit();
    }
}

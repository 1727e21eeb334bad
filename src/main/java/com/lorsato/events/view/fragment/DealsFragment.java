/*
 * Shows a list of deals inside a DrawerActivity and scrolls to the deal at the index given to
 * newInstance. Tapping a deal records the tap and opens its URL in a web view; an empty or missing
 * list shows a placeholder instead. The deals and the selected index are passed through setters,
 * not the arguments bundle, so a fragment recreated by the framework starts with no deals.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsato.events.R;
import com.lorsato.events.adapter.DealsAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.model.Deal;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;

import java.util.List;

public class DealsFragment extends Fragment {

    public static final String TAG = DealsFragment.class.getSimpleName();

    /**
     * Kept from onAttach for building the adapter, reading strings and opening links.
     */
    private Activity activity;
    private List<Deal> deals;
    /**
     * List position to scroll to on creation; an index past the end is left to ListView to handle.
     */
    private int selected;

    public static DealsFragment newInstance(List<Deal> deals, int selected) {
        DealsFragment frag = new DealsFragment();
        frag.setDeals(deals);
        frag.setSelected(selected);
        return frag;
    }

    public void setDeals(List<Deal> deals) {
        this.deals = deals;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu, where the search action is hidden.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingHelper.trackViewedPane("Offers Pane", null);

        ((DrawerActivity)getActivity()).setActionBarTitle(activity.getString(R.string.deals));

        View view = inflater.inflate(R.layout.deals_fragment, container, false);

        // Both a null list and an empty list show the no-deals view and hide the list.
        if (deals == null || deals.size() == 0) {
            view.findViewById(R.id.deals_fragment_nodeals).setVisibility(View.VISIBLE);
            view.findViewById(R.id.deals_fragment_list).setVisibility(View.GONE);

        } else {
            ListView listView = (ListView) view.findViewById(R.id.deals_fragment_list);
            listView.setAdapter(new DealsAdapter(activity, R.layout.item_detailed_deal, deals));
            listView.setSelection(selected);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The tapped position is used directly as an index into deals, so adapter rows
                    // must match the list order one to one.
                    if (deals != null) {
                        String url = deals.get(position).url;
                        TrackingHelper.trackClickedOffers(url);

                        Utils.openUrlInWebview(activity, url);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Assumes the host activity has already inflated a menu containing the search item; this
        // screen only hides it.
        menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
}

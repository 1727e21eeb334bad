/*
 * Supplies events matching a filter; the refresh variant also receives an ArrayAdapter of events
 * to work with.
 */
package com.lorsato.events.interfaces;

import android.widget.ArrayAdapter;

import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;

import java.util.List;

public interface DataSourceProvider {
    public List<Event> getDataSource(Filter filter);

    public List<Event> refreshSource(Filter filter, ArrayAdapter<Event> adapter);
}

package com.lorsato.events.model;

import java.util.List;

/**
 * A place. Event JSON fills id, name, distance and location; the venue pane fills the rest.
 */
public class Venue {

    public String id;
    public String name;
    public String street;
    public String address;
    public String picture;
    public Double distance;
    public Location location;
    public List<ImageInfo> photos;
    public List<Event> events;

    public Venue() {
    }

    @Override
    public String toString() {
        return "Venue [id=" + id + ", name=" + name + ", location=" + location + "]";
    }
}

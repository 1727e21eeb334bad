package com.lorsato.events.model;

/**
 * A place to buy tickets for an event: the seller's name and its link.
 */
public class TicketSeller {

    private String name;
    private String link;

    public TicketSeller(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    /**
     * The seller's name, as list dialogs show it.
     */
    @Override
    public String toString() {
        return name;
    }
}

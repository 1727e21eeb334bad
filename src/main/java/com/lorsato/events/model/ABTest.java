/*
 * Lists the A/B experiments the app can run, each with a readable label and the variant names a
 * user may be assigned. toString returns that label instead of the constant name, so any code that
 * prints a constant gets the label.
 */
package com.lorsato.events.model;

public enum ABTest {
    POPULAR_VS_FRIENDS("popular vs friends on open 2014-07",
            new String[]{"popular", "default"}),
    CLIENT_SIDE_SMS("client side SMS 2014-08", new String[]{"client", "server"}),
    CLIENT_SIDE_SMS_INCLUDE_FRIENDS("client side SMS for include friends 2014-09",
            new String[]{"client", "server"}),
    SELECT_CONTACTS("select all contacts 2014-08",
            new String[]{"on", "off"}),
    SUGGESTED_COUNT("suggested contacts 2014-08",
            new String[]{"0", "10"}),
    SHARE_BUTTON("Card Share Button 2014-08",
            new String[]{"on", "off"}),
    SMS_CONFIRM("Client SMS No Dialog 2014-09", new String[]{"A", "B"}),
    FTUE_2014("Android FTUE 2014-10", new String[]{"on", "off"}),
    FTUE_MORE_FRIENDS("FTUE More Friends", new String[]{"on", "off"}),
    FTUE_EXPLORE_EVENTS("FTUE Explore Events", new String[]{"on", "off"}),
    FTUE_INCLUDE_FRIENDS("FTUE Include Friends", new String[]{"on", "off"}),
    NOTIF_SETTINGS("Android Notif Settings 2014-11-20", new String[]{"on", "off"}),
    INCLUDE_FRIENDS_ON_INTEREST("Android Include Friends 2014-11-20", new String[]{"on", "off"});


    private final String text;

    /**
     * Variant labels in declaration order, such as on/off or client/server; this is a public,
     * writable field.
     */
    public String[] choices;
    public boolean isRemote;

    private ABTest(String text, String[] choices, boolean isRemote) {
        this.text = text;
        this.choices = choices;
        this.isRemote = isRemote;
    }

    /**
     * Every constant above is declared through this constructor, so each one has isRemote set to
     * true.
     */
    private ABTest(String text, String[] choices) {
        this(text, choices, true);
    }

    @Override
    public String toString() {
        return this.text;
    }
}

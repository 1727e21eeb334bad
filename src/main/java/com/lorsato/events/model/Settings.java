/*
 * Carries settings values in public fields: store link, A/B test choices, login permissions,
 * tracking values and invite and share texts. ABTests starts with a default for every test so
 * readers always find a key. toString prints the booleans always, most other fields only when
 * non-null, and then every A/B test entry.
 */
package com.lorsato.events.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Settings {
    public String appStoreUrl;
    /**
     * The anonymous EnumMap subclass runs its initializer at construction and puts each test's
     * first choice as its default, so every ABTest key is present before any value replaces it.
     */
    public Map<ABTest, String> ABTests = new EnumMap<ABTest, String>(ABTest.class) {
        {
            for (ABTest test : ABTest.values()) {
                put( test, test.choices[0] );
            }
        }
    };

    /**
     * Starts null rather than empty, so readers must check for null before use.
     */
    public List<String> facebookReadPermissions = null;

    public List<Integer> donottrack_users ;
    public String mixpanelToken;

    public String inviteButtonOld;
    public String inviteButtonYoung;
    public Integer inviteButtonAgeSplit;

    public String inviteTitleText;
    public String inviteSubtitleText;
    public String inviteButtonText;
    public String inviteDefaultMessage;
    public String smsConfirmationText;
    public String smsInviteMessage;
    public boolean smsShowConfirmation;
    public boolean invitePreselectAll;
    public int inviteContactInitialLoadLimit;
    public boolean instagramAvailable;
    public boolean ftueGetFriends;

    public String twitterShare;


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Settings [");
        if (appStoreUrl != null) {
            builder.append("appStoreUrl=").append(appStoreUrl).append(", ");
        }
        if (donottrack_users != null) {
            builder.append("donottrack_users=").append(donottrack_users).append(", ");
        }
        // These booleans are printed whatever their value.
        builder.append("ftueGetFriends=").append(ftueGetFriends).append(", instagramAvailable=")
                .append(instagramAvailable).append(", ");
        if (inviteButtonText != null) {
            builder.append("inviteButtonText=").append(inviteButtonText).append(", ");
        }
        if (inviteDefaultMessage != null) {
            builder.append("inviteDefaultMessage=").append(inviteDefaultMessage).append(", ");
        }
        builder.append("invitePreselectAll=").append(invitePreselectAll).append(", ");
        if (inviteSubtitleText != null) {
            builder.append("inviteSubtitleText=").append(inviteSubtitleText).append(", ");
        }
        if (inviteTitleText != null) {
            builder.append("inviteTitleText=").append(inviteTitleText).append(", ");
        }
        if (mixpanelToken != null) {
            builder.append("mixpanelToken=").append(mixpanelToken).append(", ");
        }
        if (twitterShare != null) {
            builder.append("twitterShare=").append(twitterShare).append(", ");
        }
        // EnumMap iterates in ABTest declaration order, so the output order is stable.
        for (Map.Entry<ABTest, String> entry : ABTests.entrySet() ) {
            builder.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( ", " );
        }
        builder.append(']');
        return builder.toString();
    }
}

/*
 * Chooses the sharing and chat base per environment; its STAGING entry is the same URL as
 * MobileAPI's STAGING entry.
 */
package com.lorsato.events.api;

public enum SharingAPI {
    STAGING("https://staging.stagesite.example/mobile"),
    PROD("https://m.appsite.example");

    private String apiUrl;

    private SharingAPI(String url) {
        apiUrl = url;
    }

    public String getUrl(String endPoint) {
        return API.rebase(apiUrl) + endPoint;
    }
}

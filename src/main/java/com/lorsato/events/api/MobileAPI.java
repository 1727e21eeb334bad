/*
 * Chooses the mobile JSON API base per environment; getUrl rebases it on each call, then appends
 * the endpoint path.
 */
package com.lorsato.events.api;

public enum MobileAPI {
    STAGING("https://staging.stagesite.example/mobile"),
    PROD("https://api.appsite.example/mobile");

    private String apiUrl;

    private MobileAPI(String url) {
        apiUrl = url;
    }

    public String getUrl(String endPoint) {
        return API.rebase(apiUrl) + endPoint;
    }
}

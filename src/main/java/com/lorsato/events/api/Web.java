/*
 * Chooses the public web host per environment; getUrl rebases it on each call and appends the page
 * path.
 */
package com.lorsato.events.api;

public enum Web {
    STAGING("https://www.staging.stagesite.example"),
    PROD("https://www.appsite.example");

    private String apiUrl;

    private Web(String url) {
        apiUrl = url;
    }

    public String getUrl(String endPoint) {
        return API.rebase(apiUrl) + endPoint;
    }
}

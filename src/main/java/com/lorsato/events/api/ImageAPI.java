/*
 * Chooses the image-upload host per environment; getUrl rebases that host on each call, then
 * appends the endpoint.
 */
package com.lorsato.events.api;

public enum ImageAPI {
    STAGING("https://img.stagesite.example"),
    PROD("https://img.appsite.example");

    private String apiUrl;

    private ImageAPI(String url) {
        apiUrl = url;
    }

    public String getUrl(String endPoint) {
        return API.rebase(apiUrl) + endPoint;
    }
}

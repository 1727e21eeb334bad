package com.lorsato.events.model;

import java.io.Serializable;

/**
 * One user photo of an event or venue. created_time is a decimal string of Unix seconds.
 * Serializable, because the photo list travels in fragment arguments.
 */
public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String created_time;
    public String username;
    public String url;

    public ImageInfo() {
    }

    /**
     * Equal when all three fields match, so a photo parsed twice is kept once.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ImageInfo))
            return false;
        ImageInfo other = (ImageInfo) obj;
        return same(url, other.url) && same(username, other.username)
                && same(created_time, other.created_time);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        result = prime * result + ((created_time == null) ? 0 : created_time.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ImageInfo [created_time=" + created_time + ", username=" + username + ", url=" + url + "]";
    }
}

package com.tonyodev.fetch2;

/**
 * Stand-in for fetch2's request: a URL to download into a file, with an id made from both.
 */
public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}

package com.telneren.volleydemo.model;

/**
 * One photo of a Flickr photo list (an element of FlickrResponse's "photo" array).
 */
public class FlickrImage {
    public String id;
    public String owner;
    public String secret;
    public String server;
    public int farm;
    public String title;
}

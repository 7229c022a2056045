package model;

/**
 * A photo given by its address.
 */
public class Photo {
    public String url;
}

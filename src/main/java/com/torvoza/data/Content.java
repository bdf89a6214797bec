package com.torvoza.data;

/**
 * One content item; type is the name of a com.cfw.contentactivityfactory.ContentType constant.
 */
public class Content {
    public String id;
    public String title;
    public String type;
    public String url;
    public String text;
}

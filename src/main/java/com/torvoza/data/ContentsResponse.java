package com.torvoza.data;

import java.util.List;

/**
 * Contents of the requested category; success == 1 means some were found.
 */
public class ContentsResponse {
    public int success;
    public List<Content> contents;
}

/*
 * Category entry of a CategoriesResponse, holding its id and title.
 */
package com.torvoza.data;

public class Category {
    public String id;
    public String title;
}

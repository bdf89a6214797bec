package com.torvoza.data;

import java.util.List;

/**
 * Subcategories of the requested category; success == 1 means the category was found.
 */
public class CategoriesResponse {
    public int success;
    public List<Category> categories;
}

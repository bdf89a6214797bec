package com.cfw.listviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.partytonight.R;
import com.torvoza.data.Category;
import com.torvoza.data.Content;

import unnamed.OtroClickListener;

/**
 * One row of the main list: a category or a content, shown by its title. A click hands the item
 * to the listener.
 */
public class ContentItemOtro {

    public interface OtroListener {
        void onOtroClick(ContentItemOtro item);
    }

    private final Category category;
    private final Content content;
    private final OtroListener listener;
    private final TextView view;

    public ContentItemOtro(ViewGroup parent, Category category, OtroListener listener) {
        this(parent, category, null, category.title, listener);
    }

    public ContentItemOtro(ViewGroup parent, Content content, OtroListener listener) {
        this(parent, null, content, content.title, listener);
    }

    private ContentItemOtro(ViewGroup parent, Category category, Content content, String title, OtroListener listener) {
        this.category = category;
        this.content = content;
        this.listener = listener;
        view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_otro, parent, false);
        view.setText(title);
        view.setOnClickListener(new OtroClickListener(this));
    }

    public static OtroListener getListener(ContentItemOtro item) {
        return item.listener;
    }

    public View getView() {
        return view;
    }

    /**
     * Null for a content row.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Null for a category row.
     */
    public Content getContent() {
        return content;
    }
}

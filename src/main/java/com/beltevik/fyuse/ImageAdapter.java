package com.beltevik.fyuse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.beltevik.fyuse.data.GalleryLocalItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of local fyuses (the gallery and the fyuse picker of a conversation): one
 * CheckableLayout cell per item, in the order the items were added.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<GalleryLocalItem> items = new ArrayList<GalleryLocalItem>();

    public ImageAdapter(Context context) {
        this.context = context;
    }

    public void resetList() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addToList(GalleryLocalItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A cell shows the item it was made with, so each position gets its own cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return new CheckableLayout(context, items.get(position));
    }
}

package com.beltevik.fyuse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.data.GalleryLocalItem;

/**
 * Grid cell for a local gallery item. Its checked state is shown by a selection overlay.
 */
public class CheckableLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    private View indicator;

    /**
     * Inflation and the indicator lookup happen only in the item constructor.
     */
    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, GalleryLocalItem item) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.grid_item, this, true);
        ImageView imageView = (ImageView) findViewById(R.id.gridItemImage);
        imageView.setImageBitmap(item.getBitmap());

        View uploadedImageView = findViewById(R.id.uploadedItem);
        if (item.isUploaded())
            uploadedImageView.setVisibility(VISIBLE);
        else
            uploadedImageView.setVisibility(View.INVISIBLE);

        indicator = findViewById(R.id.selectorOverlay);
    }

    @Override
    public void setChecked(boolean checked) {
        if (AppController.isLocalItemsMultiSelect()) {
            mChecked = checked;
            indicator.setVisibility(checked ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // setChecked may ignore the call, so toggling can leave the state unchanged.
        setChecked(!mChecked);
    }
}

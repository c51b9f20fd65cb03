/*
 * Fills a list of gallery rows and turns taps on them into navigation or into calls on an
 * OnGalleryAction listener. getItemViewType picks the row kind, and getView inflates that kind's
 * layout only when no recycled view is passed in, then binds data and installs handlers. When own
 * is set, position 0 becomes a new-gallery row that opens a GalleryFragment and reports the result
 * through onGalleryAdd. Other rows open the gallery on tap and show an options dialog on long
 * press. The debounced handlers share one timestamp, so an accepted click on any row blocks clicks
 * on all rows for a second.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.List;

/**
 * Class that populates a list of galleries
 */
public class GalleryAdapter extends BaseAdapter {
    /**
     * Minimum gap in milliseconds between accepted clicks. For example, after a click accepted at
     * 5000, one at 5600 is ignored and one at 6000 passes, because 6000-1000 >= 5000.
     */
    private static final long CLICK_FREEZE_TIME = 1000;

    /**
     * Must be a TabActivity, because the tap handlers cast it to call segueWithArgs.
     */
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Held by reference and read by getCount, getItem and getView, so changes to the list show on
     * the next bind.
     */
    private List<GalleryItem> items;
    private String username = "";
    /**
     * May stay null; the add, edit and remove callbacks are then skipped, while the dialog still
     * closes.
     */
    private OnGalleryAction listener = null;
    /**
     * Shared by every row and handler, and updated only when a click passes the CLICK_FREEZE_TIME
     * check.
     */
    private long lastClickTimeStamp = 0;

    private final static int TYPE_VIEWALL = 0;

    /**
     * Besides controlling the edit and remove options, it turns position 0 into the new-gallery
     * row.
     */
    private boolean own = false;   //indicates whether the galleries belong to the current user


    private final static int TYPE_NEWGALLERY = 1;
    private final static int TYPE_ITEM = 2;


    /**
     * Leaves items and context null, so getCount and getView need the two-argument constructor.
     */
    public GalleryAdapter(){}

    public GalleryAdapter(Activity context, List<GalleryItem> items) {
        this.items = items;
        this.context = context;
    }

    public void setListener(OnGalleryAction listener){

        this.listener = listener;

    }
    @Override
    public int getViewTypeCount() {

        // ListView expects view types in 0 to count-1; the types returned here are 1 and 2, so the
        // count must stay above 2.
        return 3;

    }
    @Override
    public int getItemViewType(int position) {
        // With own true, position 0 gives TYPE_NEWGALLERY and position 1 gives TYPE_ITEM; with own
        // false, every position gives TYPE_ITEM.
        if(position==0 && own){
            return TYPE_NEWGALLERY;
        }else{
            return TYPE_ITEM;
        }


    }
    /**
     * Takes effect for rows bound after the call, since it changes the view type of position 0 and
     * which dialog options appear.
     */
    public void setOwn(boolean own){
        this.own = own;

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // Created lazily from the activity on the first bind and reused for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read for every position, including the new-gallery row, so items needs an entry at index
        // 0 even when own is true.
        final GalleryItem item = items.get(position);
        // A recycled view is reused as is; ListView hands back only a view of the type
        // getItemViewType reported, so the layout matches.
        if (v == null) {
            switch(getItemViewType(position)){
                case TYPE_VIEWALL:
                    v = inflater.inflate(R.layout.gallery_item_viewall, parent, false);
                    break;
                case TYPE_NEWGALLERY:
                    v = inflater.inflate(R.layout.gallery_item_new, parent, false);

                    break;
                default:
                    v = inflater.inflate(R.layout.gallery_item, parent, false);
            }
        }



        switch(getItemViewType(position)){
            case TYPE_VIEWALL:
                TextView allfyuses = (TextView)ViewHolder.get(v, R.id.allfyuses);
                allfyuses.setText(IOHelper.humanReadableNumbers(item.getFyuses()));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        long currentTime = System.currentTimeMillis();
                        if(currentTime-CLICK_FREEZE_TIME>=lastClickTimeStamp) {

                            Bundle arguments = new Bundle();
                            arguments.putString("type", "viewall");
                            arguments.putString("username", username);
                            ((TabActivity) context).segueWithArgs(arguments, "" + System.currentTimeMillis());
                            lastClickTimeStamp = currentTime;
                        }


                    }
                });
                break;
            case TYPE_NEWGALLERY:

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same one-second debounce as the other rows, sharing the same timestamp.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                            Bundle arguments = new Bundle();
                            // The fragment starts from an empty item with a fyuse count of 0.
                            GalleryItem newGalleryItem = new GalleryItem();
                            newGalleryItem.setFyuses(0);

                            arguments.putSerializable("galleryItem", newGalleryItem);

                            GalleryChangedListener onGalleryChangedListener = new GalleryChangedListener() {
                                @Override
                                public void onGalleryChangedListener(GalleryItem galleryItem) {
                                    // Builds a fresh item from the edited fields with 0 fyuses,
                                    // rather than passing the fragment's object on.
                                    GalleryItem newItem = new GalleryItem();
                                    newItem.setCategoryPublic(galleryItem.isCategoryPublic());
                                    newItem.setTitle(galleryItem.getTitle());
                                    newItem.setDescription(galleryItem.getDescription());
                                    newItem.setFilePath(galleryItem.getFilePath());
                                    newItem.setFyuses(0);
                                    if(listener!=null){
                                        listener.onGalleryAdd(newItem);
                                    }

                                }
                            };
                            com.beltevik.fyuse.explore.GalleryFragment ft = new com.beltevik.fyuse.explore.GalleryFragment();
                            ft.setIsNewGallery(true);
                            ft.setListener(onGalleryChangedListener);
                            ft.setArguments(arguments);
                            // items is not changed here; only the listener receives the new item.
                            ComponentUtils.transactionToFragment(ft, context, "gallery");
                            lastClickTimeStamp = currentTime;
                        }
                    }
                });
                break;
            default:


                final LatoTextView title = (LatoTextView) ViewHolder.get(v, R.id.title);
                final TextView fyuses = (TextView) ViewHolder.get(v, R.id.fyuses);
                final VolleyImageView thumb = (VolleyImageView)ViewHolder.get(v, R.id.thumb);
                View privateIndicator = ViewHolder.get(v, R.id.privateIndicator);
                // Set on every bind because a recycled view keeps the previous row's visibility.
                privateIndicator.setVisibility(item.isCategoryPublic() ? View.INVISIBLE : View.VISIBLE);

                // Skips setText when the recycled view already shows this title.
                if (!title.getText().equals(item.getTitle()))
                    title.setText(item.getTitle());
                fyuses.setText(IOHelper.humanReadableNumbers(item.getFyuses()));
                // Set on every bind so a recycled view does not keep another gallery's image.
                thumb.setImageUrl(item.getThumb());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                            Bundle arguments = new Bundle();
                            arguments.putString("type", "gallery");
                            arguments.putString("uid", item.getUid());
                            arguments.putString("title", item.getTitle());
                            // Copies an already loaded bitmap onto the item; if the image has not
                            // loaded, the item's thumbnail stays unchanged.
                            if (thumb != null && thumb.getBitmap() != null) {
                                item.setThumbnail(thumb.getBitmap());
                            }
                            // The item is published through a static setter on TabActivity in
                            // addition to the bundle arguments.
                            TabActivity.setActiveGalleryItem(item);

                            ((TabActivity) context).segueWithArgs(arguments, "" + System.currentTimeMillis());
                            lastClickTimeStamp = currentTime;
                        }
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A new dialog is built on each long press, and its handlers capture item,
                        // so they act on the pressed row.
                        final Dialog d = new Dialog(context);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.gallery_options);
                        d.setCancelable(true);

                        View closeBtn = d.findViewById(R.id.closeBtn);

                        final View galleryEdit = d.findViewById(R.id.galleryEdit);
                        final View galleryRemove = d.findViewById(R.id.galleryRemove);

                        final View galleryCopy = d.findViewById(R.id.galleryCopy);

                        final View subscribeToChannel = d.findViewById(R.id.subscribeToChannel);
                        final View unsubscribeFromChannel = d.findViewById(R.id.unsubscribeFromChannel);

                        // Subscribe and unsubscribe are hidden for every gallery shown in this
                        // dialog.
                        subscribeToChannel.setVisibility(View.GONE);
                        unsubscribeFromChannel.setVisibility(View.GONE);



                        closeBtn.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view)
                            {

                                d.cancel();

                            }
                        });


                        //if this gallery is someone else's , then the edit and remove options will be not be shown
                        if(own) {
                            // Each handler dismisses the dialog after forwarding item, even when
                            // no listener is set, and then records the click time.
                            galleryEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    long currentTime = System.currentTimeMillis();
                                    if(currentTime-CLICK_FREEZE_TIME>=lastClickTimeStamp) {

                                        if(listener!=null){
                                            listener.onGalleryShowEdit(item);
                                        }
                                        d.dismiss();
                                        lastClickTimeStamp = currentTime;
                                    }


                                }
                            });
                            galleryRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    long currentTime = System.currentTimeMillis();
                                    if(currentTime-CLICK_FREEZE_TIME>=lastClickTimeStamp) {
                                        if(listener!=null){
                                            listener.onGalleryShowRemove(item);
                                        }

                                        d.dismiss();
                                        lastClickTimeStamp = currentTime;
                                    }

                                }
                            });

                            galleryEdit.setVisibility(View.VISIBLE);
                            galleryRemove.setVisibility(View.VISIBLE);
                        }else{
                            // Left without handlers and hidden, so another user's gallery offers
                            // only copy and close.
                            galleryEdit.setVisibility(View.GONE);
                            galleryRemove.setVisibility(View.GONE);
                        }
                        galleryCopy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Private galleries only show a toast, and this branch is
                                // debounced; the public branch below neither checks nor updates
                                // lastClickTimeStamp.
                                if (!item.isCategoryPublic()) {

                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                                        String alertText = d.getContext().getResources().getString(R.string.m_CANNOT_SHARE_PRIV);
                                        Toast toast = Toast.makeText(AppController.getInstance().getApplicationContext(), alertText, Toast.LENGTH_SHORT);
                                        toast.show();
                                        lastClickTimeStamp = currentTime;
                                    }
                                } else {
                                    String alertText = d.getContext().getResources().getString(R.string.m_SHARED);
                                    Toast toast = Toast.makeText(AppController.getInstance().getApplicationContext(), alertText, Toast.LENGTH_SHORT);
                                    toast.show();
                                    // The shared text is this base with the gallery uid appended,
                                    // sent as plain text through the system chooser.
                                    String fyuseUrlBase = "http://share.example/c/";
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, fyuseUrlBase + item.getUid());
                                    sendIntent.setType("text/plain");
                                    v.getContext().startActivity(Intent.createChooser(sendIntent, "send"));
                                    d.dismiss();

                                }
                            }
                        });



                        // Shown before the window attributes change; width is then stretched to
                        // the parent while height wraps the content.
                        d.show();

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        Window window = d.getWindow();
                        window.setGravity(Gravity.CENTER);
                        // Copies the current attributes first, so only width and height differ
                        // from what the window already has.
                        lp.copyFrom(window.getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);

                        // Returning true consumes the long press.
                        return true;
                    }
                });
        }
        return v;
    }
    public void setUsername(String username){
        this.username = username;
    }
}

/*
 * Adapts a list of chat messages to a ListView, with one view type per MessType. getView maps each
 * message's type id to a layout, inflates it when no recycled row is supplied, and binds it.
 * Notices get formatted text, uploads get a thumbnail, a stop button and a progress bar, text
 * messages get linked text, and incoming rows get a relative date, sender name and avatar. Sender
 * names and avatars come from the participants list first, then from the app's cached users.
 * Upload rows remove their own message from the shared list and refresh when stopped or finished.
 */
package com.beltevik.fyuse.messaging;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.CachedUsers;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.PutFileListener;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.data.Message;
import com.beltevik.fyuse.feed.FeedImageView;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.CustomDateUtils;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    public static final Boolean VERBOSE = false;
    /**
     * False by default; while false, getView hands recycled rows back without binding them again.
     */
    private boolean afterAnimation = false;
    /**
     * Null or empty sends every name and avatar lookup straight to the cached users.
     */
    private ArrayList<FeedUserItem> participants;
    Activity context;
    HashTags hashTags;
    //List of Messages
    private List<Message> messages;

    public void setParticipants(ArrayList<FeedUserItem> participants) {
        this.participants = participants;
    }

    public MessageAdapter(Activity context, List<Message> messages) {
        this.context = context;
        this.layoutInflater = context.getLayoutInflater();
        // The caller's list is kept as is, so removals made by upload rows change that list too.
        this.messages = messages;
        hashTags = new HashTags();
    }

    private LayoutInflater layoutInflater;

    public void setAfterAnimation(boolean afterAnimation) {
        this.afterAnimation = afterAnimation;
    }

    public boolean isAfterAnimation() {
        return afterAnimation;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when an upload message is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of MessType values, since getItemViewType returns their ids 0 to 5
        // and ListView needs every type to be below this count.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getMessType().getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Before setAfterAnimation(true), a recycled row is returned as it is and none of the
        // binding below runs; only freshly inflated rows get bound.
        if (!isAfterAnimation()) {
            if (convertView != null) {
                return convertView;
            }
        }
        // Turns the id back into a MessType; an id with no match falls back to INFORMATION.
        int direction = getItemViewType(position);
        MessType messType = MessType.INFORMATION;
        for (MessType ms : MessType.values()) {
            if (direction == ms.getId()) {
                messType = ms;
                break;
            }
        }

        Log.d("MessageAdapter", "getView " + position + "  " + messType);

        // ListView only passes a recycled row of the same view type, so a non-null convertView
        // already has the layout for messType.
        if (convertView == null) {

            int res = R.layout.message_info;

            switch (messType) {
                case DIRECTION_INCOMING:
                    res = R.layout.message_left;
                    break;
                case DIRECTION_OUTGOING:
                    res = R.layout.message_right;
                    break;

                case FYUSE_INCOMING:
                    res = R.layout.message_fyuse_left;
                    break;

                case FYUSE_OUTGOING:
                    res = R.layout.message_fyuse_right;
                    break;
                case FYUSE_UPLOAD:
                    res = R.layout.message_upload;
                    break;
                default:
                    res = R.layout.message_info;
            }

            System.currentTimeMillis();
            convertView = layoutInflater.inflate(res, parent, false);
        }


        // get current item to be displayed
        Message message = messages.get(position);
        if (messType == MessType.INFORMATION) {

            TextView information = ViewHolder.get(convertView, R.id.information);
            // MESSAGE has no case, so the text view keeps what the layout or a recycled row holds.
            // Added and kicked notices format two values, getU and getK; a left notice formats
            // only getU.
            switch (message.getMessageType()) {
                case ADDED_TO_CONVERSATION:
                    information.setText(String.format(AppController.getInstance().getApplicationContext().getResources().getString(R.string.m_MSG_ADDED), message.getU(), message.getK()));
                    break;
                case KICKED_FROM_CONVERSATION:
                    information.setText(String.format(AppController.getInstance().getApplicationContext().getResources().getString(R.string.m_MSG_KICKED), message.getU(), message.getK()));
                    break;
                case LEFT_CONVERSATION:
                    information.setText(String.format(AppController.getInstance().getApplicationContext().getResources().getString(R.string.m_MSG_LEFT), message.getU()));
                    break;
            }
            return convertView;
        } else if (messType == MessType.FYUSE_UPLOAD) {
            Log.d("getView" , "FYUSE_UPLOAD");
            ImageView thumbImg = ViewHolder.get(convertView, R.id.thumbImg);
            View stopUpload = ViewHolder.get(convertView, R.id.stopUpload);
            final ProgressBar progressBar = ViewHolder.get(convertView, R.id.progressBar);


            // decodeFile returns null for a missing or unreadable path, and the thumbnail is then
            // left unchanged.
            Bitmap bitmap = BitmapFactory.decodeFile(message.getThumb());
            if (bitmap != null) {
                thumbImg.setImageBitmap(bitmap);
            }

            // Stopping also removes the message and refreshes, so the upload row disappears at
            // once.
            stopUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //stop upload fyuse in background
                    message.getUploadFyuseTask().stopUpload();
                    messages.remove(message);
                    notifyDataSetChanged();
                }
            });

            // Each bind makes a new listener tied to this row's progress bar; a finished upload
            // removes the message whether it succeeded or not.
            PutFileListener listener = new PutFileListener() {

                @Override
                public void onResponse(String response) {

                }

                @Override
                public void finishedUploadWithResult(boolean success) {
                    messages.remove(message);
                    notifyDataSetChanged();
                }

                @Override
                public void onProgress(long transferredBytes, long totalSize) {
                    // For example 300 of 1200 bytes sets max 1200 and progress 300, a quarter-full
                    // bar.
                    progressBar.setMax((int) totalSize);
                    progressBar.setProgress((int) transferredBytes);

                }
            };
            message.getUploadFyuseTask().setPutFileListener(listener);

            return convertView;
        } else if (messType == MessType.DIRECTION_OUTGOING) {

            TextView txtMessage = ViewHolder.get(convertView, R.id.txtMessage);
            txtMessage.setText(message.getTextBody());
            hashTags.setLinks(txtMessage);
            // Outgoing text rows end here and skip the date and sender block used for incoming
            // rows.
            return convertView;

        } else if (messType == MessType.DIRECTION_INCOMING) {

            // Incoming text rows go on below to get their date and sender.
            TextView txtMessage = ViewHolder.get(convertView, R.id.txtMessage);
            txtMessage.setText(message.getTextBody());
            hashTags.setLinks(txtMessage);

        }

        if (messType == MessType.FYUSE_INCOMING || messType == MessType.DIRECTION_INCOMING) {
            TextView date = ViewHolder.get(convertView, R.id.date);

            // The message date is taken as seconds and multiplied by 1000, so 1500 becomes
            // 1,500,000 ms before the span to now is computed.
            CharSequence timeAgo =
                    CustomDateUtils.getRelativeTimeSpanString(
                            (Long.valueOf(message.getDate()) * 1000), System.currentTimeMillis(), 1L, 1, context);

            date.setText(timeAgo);

            TextView sender = ViewHolder.get(convertView, R.id.sender);
            // The FeedUserItem carries the sender's user name and resolved display name, and is
            // also set as the avatar's tag.
            FeedUserItem feedUser = new FeedUserItem();
            feedUser.setUserName(message.getSender());
            feedUser.setDisplayName(getDisplayNameFromParticipants(feedUser.getUserName()));
            sender.setText(feedUser.getDisplayName());
            FeedProfileImageView profilePic = ViewHolder.get(convertView, R.id.profilePic);
            profilePic.setImageUrl(this.getThumbFromParticipants(message.getSender()));
            profilePic.setTag(feedUser);
        }

        FeedImageView feedImageView = ViewHolder.get(convertView, R.id.feedImageView);

        if (messType == MessType.FYUSE_INCOMING || messType == MessType.FYUSE_OUTGOING) {

            FeedItem feedItem = message.getFeedItem();

            feedImageView.setSquare(true);

            File cacheDir = AppController.getInstance().getApplicationContext().getCacheDir();
            File newFolder = null;
            // A cache folder named after the feed item id is made before the item is set on the
            // image view; mkdirs leaves an existing folder as it is.
            newFolder = new File(cacheDir + "/" + feedItem.getId());
            newFolder.mkdirs();

            feedImageView.setItem(feedItem);
        }

        return convertView;
    }

    private String getDisplayNameFromParticipants(String currentMessageUsername) {
        // Returns the display name of the first participant with this user name, otherwise the
        // cached user's display name, otherwise the user name itself.
        String displayName = currentMessageUsername;
        if (participants != null && participants.size() > 0) {
            for (FeedUserItem item : participants) {
                if (item.getUserName().equals(currentMessageUsername)) {
                    return item.getDisplayName();
                }
            }
        }
        // not among the participants: fall back to the cached users
        CachedUsers cachedUsers = AppController.getInstance().getCachedUsers();
        FeedUserItem cachedUser = cachedUsers.getUser(displayName);
        if (cachedUser != null)
            displayName = cachedUser.getDisplayName();
        return displayName;
    }

    private String getThumbFromParticipants(String currentMessageUsername) {
        // Same lookup order as getDisplayNameFromParticipants, but the result is null when neither
        // source knows the user.
        String thumb = null;
        if (participants != null && participants.size() > 0) {
            for (FeedUserItem item : participants) {
                if (item.getUserName().equals(currentMessageUsername)) {
                    return item.getThumb();
                }
            }
        }
        // not among the participants: fall back to the cached users
        CachedUsers cachedUsers = AppController.getInstance().getCachedUsers();
        FeedUserItem cachedUser = cachedUsers.getUser(currentMessageUsername);
        if (cachedUser != null)
            thumb = cachedUser.getThumb();
        return thumb;
    }

    private boolean checkAndStartFyuse(FeedItem item) {
        boolean anySliceExist = true;
        File cacheDir = AppController.getInstance().getApplicationContext().getCacheDir();
        File newFolder = new File(cacheDir + "/" + item.getId());

        File mp4File = new File(newFolder, "fyuse_h264_" + item.getMagic().getThumbSlice() + ".mp4");
        if (mp4File.exists() && (mp4File.length() == item.getSliceLength(item.getMagic().getThumbSlice()))) {
            if (VERBOSE)
                DLog.d("FeedListAdapter", "Slice file exist for fyuseId: " + item.getId());
            if (item.getMagic().hasTweens()) {
                File interpDataFile = new File(newFolder, GlobalConstants.g_TWEENING_DATA_FILE);
                if (interpDataFile.exists()) {
                    if (VERBOSE)
                        DLog.d("FeedListAdapter", "checkAndStartFyuse - starting processing for fyuseId: " + item.getId());
                } else
                    anySliceExist = false;
            }
        } else
            anySliceExist = false;
        return anySliceExist;
    }
}

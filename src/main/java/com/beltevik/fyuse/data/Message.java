/*
 * Mutable bean for one message: its text, sender, two enum classifications, ownership and date,
 * plus optional fyuse details such as id, thumbnail, magic, feed item and upload task. Every field
 * is private and reached through plain getters and setters with no checks, so any mix of values
 * can be stored. Nothing ties the fyuse flag to the fyuse fields, so a message can hold a fyuse id
 * while isFyuse returns false.
 */
package com.beltevik.fyuse.data;

import com.beltevik.fyuse.Magic;
import com.beltevik.fyuse.UploadFyuseTask;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.messaging.MessType;
import com.beltevik.fyuse.messaging.MessageType;

/**
 * Class holding information about a message.
 *
 */
public class Message {
    private String textBody;
    private String sender;
    /**
     * Defaults to MESSAGE and INFORMATION until a setter replaces them; the setters accept null,
     * so these getters can return null.
     */
    private MessageType messageType = MessageType.MESSAGE;
    private MessType messType = MessType.INFORMATION;
    private boolean ownMessage;
    private String u;
    private String k;
    //If it's a link to fyuse
    private boolean fyuse = false;
    //Magic for the message fyuse
    private Magic magic = null;
    private String fyuseId;
    private String thumb;
    //Feed item of the message
    private FeedItem feedItem = null;
    //Date of message
    private int date;
    //The fyuse and upload task
    private String path;
    /**
     * Stays null until setUploadFyuseTask is called, so callers must handle a null task for
     * messages with no upload.
     */
    private UploadFyuseTask uploadFyuseTask = null;

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return this.messageType;
    }

    public boolean isOwnMessage() {
        return ownMessage;
    }

    public void setOwnMessage(boolean ownMessage) {
        this.ownMessage = ownMessage;
    }

    public void setU(String u) {this.u = u;}

    public void setK(String k) {this.k = k;}

    public String getU() {
        return this.u;
    }

    public String getK() {return this.k;}

    public boolean isFyuse() {
        return this.fyuse;
    }

    public void setFyuse(boolean value) {
        this.fyuse = value;
    }

    public Magic getMagic() {return this.magic;}

    public void setMagic(Magic magic) {this.magic = magic;}

    public void setFyuseId(String id) {this.fyuseId = id;}

    public String getFyuseId() {return this.fyuseId;}

    public void setThumb(String thumb) {this.thumb = thumb;}

    public String getThumb() {return this.thumb;}

    public void setFeedItem(FeedItem feedItem) {this.feedItem = feedItem;}

    public FeedItem getFeedItem() {return this.feedItem;}

    /**
     * The date is stored as the int given, with no conversion or range check.
     */
    public void setDate(int date) {this.date = date;}

    public int getDate() {return this.date;}

    public void setMessType(MessType messType) {this.messType = messType;}

    public MessType getMessType() {return messType;}

    public void setUploadFyuseTask(UploadFyuseTask uploadFyuseTask) {this.uploadFyuseTask = uploadFyuseTask;}

    public UploadFyuseTask getUploadFyuseTask() {return uploadFyuseTask;}
}

package com.beltevik.fyuse;

/**
 * How an upload is made (UploadFyuseTask): the conversation it is sent to, if any, whether the
 * fyuse is public, the service it is shared to and the turn of its thumbnail.
 */
public class UploadItemSettings {
    private String messageUID = "";
    private boolean isPublic = true;
    private ShareService shareService = ShareService.FYUSE;
    private int thumbRotate = 0;

    public String getMessageUID() {
        return messageUID;
    }

    public void setMessageUID(String messageUID) {
        this.messageUID = messageUID;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public ShareService getShareService() {
        return shareService;
    }

    public int getThumbRotate() {
        return thumbRotate;
    }
}

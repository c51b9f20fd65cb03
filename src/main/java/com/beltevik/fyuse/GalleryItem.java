package com.beltevik.fyuse;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery Item object that is the Java representation for the gallery items in
 * a Listview. When you have to get a list of gallery items we have to know each
 * element and the associated values with it. This class contains the string
 * UID, String title, the Thumbnail, the boolean categoryPublic, the boolean
 * subscribed, the string thumb, the int fyuses, int date, the String
 * description, the string filePath, and the boolean subscribable.
 * 
 */

public class GalleryItem implements Serializable
{
    /**
     * Never read from JSON; only setOwnGalleries changes it, so items parsed from a server entry
     * start as not own.
     */
    private boolean ownGalleries = false;
    
    /**
     * Default to "", so an item built with the empty constructor returns "" rather than null.
     * description and filePath default to null.
     */
    private String uid = "";
    private String title = "";
    private String thumb = "";
    
    private boolean categoryPublic = false;
    private int fyuses = 0;
    private int date = 0;
    private boolean subscribed = false;
    private String description;
    private String filePath;
    /**
     * Transient, so the serialized form leaves out the bitmap. An item restored from a Bundle has
     * a null thumbnail, which is why callers check it before use.
     */
    private transient Bitmap thumbnail = null;
    
    private boolean subscribeable = false;
    

    public GalleryItem()
    {
    }

    /**
     * All eight keys are required; a missing one throws JSONException and no item is built. "p"
     * and "s" are read as ints and turned into flags.
     */
    public GalleryItem(JSONObject entry) throws JSONException
    {
        setUid(entry.getString("i"));
        setTitle(entry.getString("t"));
        setThumb(entry.getString("g"));
        setDate(entry.getInt("d"));
        setFyuses(entry.getInt("f"));
        setCategoryPublic(entry.getInt("p"));
        setDescription(entry.getString("c"));
        setSubscribeable(entry.getInt("s"));		        	
    }
    
    public void setThumbnail(Bitmap thumbnail)
    {
    	this.thumbnail = thumbnail;
    }
    
    public Bitmap getThumbnail()
    {
    	return thumbnail;
    }
    
    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isCategoryPublic()
    {
        return categoryPublic;
    }

    public void setCategoryPublic(boolean categoryPublic)
    {
        this.categoryPublic = categoryPublic;
    }
    /**
     * Any positive value is true; 0 and negative values are false, e.g. 1 gives true and 0 gives
     * false.
     */
    public void setCategoryPublic(int categoryPublic)
    {
        this.categoryPublic = categoryPublic > 0;
    }

    public int getFyuses()
    {
        return fyuses;
    }

    public void setFyuses(int fyuses)
    {
        this.fyuses = fyuses;
    }

    public String getThumb()
    {
        return thumb;
    }

    public void setThumb(String thumb)
    {
        this.thumb = thumb;
    }

    public int getDate()
    {
        return date;
    }

    public void setDate(int date)
    {
        this.date = date;
    }

	public void setOwnGalleries(boolean ownGalleries) {
		this.ownGalleries = ownGalleries;
	}

	public boolean isOwnGalleries() {
		return ownGalleries;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isSubscribeable()
	{
		return subscribeable;
	}

	public void setSubscribeable(boolean subscribeable)
	{
		this.subscribeable = subscribeable;
	}
	 /**
	  * Same rule as setCategoryPublic(int): only values above 0 count as true.
	  */
	 public void setSubscribeable(int subscribeable)
	    {
	        this.subscribeable = subscribeable > 0;
	    }
	 
	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	@Override
	public String toString()
	{
		return "GalleryItem{" +
				"ownGalleries=" + ownGalleries +
				", uid='" + uid + '\'' +
				", title='" + title + '\'' +
				", thumb='" + thumb + '\'' +
				", categoryPublic=" + categoryPublic +
				", fyuses=" + fyuses +
				", date=" + date +
				", subscribed=" + subscribed +
				", subscribeable=" + subscribeable +
				", description='" + description + '\'' +
				", filePath='" + filePath + '\'' +
				'}';
	}
}

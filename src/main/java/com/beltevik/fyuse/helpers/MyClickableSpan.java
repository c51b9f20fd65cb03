/*
 * A clickable text span that holds one target (a hashtag, a web link or a user) and a Bundle of
 * arguments describing it. On a tap, it passes that Bundle to the hosting activity: a full-screen
 * feed screen returns it as its result and closes, while a TabActivity receives it through
 * segueWithArgs. setType classifies matched text by its first character and fills in the flags and
 * the Bundle. updateDrawState removes the underline and colors non-user spans orange.
 */
package com.beltevik.fyuse.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.FeedFullScreenActivity;

/**
 * A class with extensions to handle links.
 */
public class MyClickableSpan extends ClickableSpan {


    private String url;
    private String display;
    private Boolean hash = false;
    private Boolean link = false;
    private Boolean user = false;



    /**
     * The setters only add keys and never clear any, so if several setters run, the last "type"
     * written wins.
     */
    private Bundle args = new Bundle();


    public void setUrl(String url){
        this.url = url;
    }


    public String getUrl(){
        return this.url;
    }


    public String getDisplay(){
        return this.display;
    }


    @Override
    public void onClick(View v){
        // The url is written at click time; for hashtags it no longer has the leading '#'.
        args.putString("url",getUrl());


        Intent i = new Intent();
        i.putExtra("SEGUE_TO_HASH_TAGS", args);

        // The view's context must be an Activity, since it is cast before the type check; any
        // other activity type does nothing.
        if((Activity)v.getContext() instanceof FeedFullScreenActivity){
            ((Activity)v.getContext()).setResult(23981, i);
            ((Activity)v.getContext()).finish();
        }else if((Activity)v.getContext() instanceof TabActivity){
            ((TabActivity)v.getContext()).segueWithArgs(args,"asdasd");
        }
    }



    private void setHash(String url){
        // "#sun" is stored as url "sun".
        this.setUrl(url.substring(1));
        args.putString("type","hashtag");
        args.putString("hashtag",getUrl());
        this.hash = true;
    }


    private void setLink(String url){
        this.setUrl(url);
        args.putString("type","link");
        args.putString("link",getUrl());
        this.link = true;
    }


    public void setUser(String username, String display){
        this.setUrl(username);
        this.display = display;
        args.putString("type","username");
        args.putString("username",getUrl());
        args.putString("display",display);
        this.user = true;
    }


    public Boolean isHash(){
        return this.hash;
    }


    public Boolean isLink(){
        return this.link;
    }

    public Boolean isUser(){
        return this.user;
    }



    public void setType(String text){
        // The text must be non-empty, because charAt(0) throws on "".
        Character c = text.charAt(0);
        this.setUrl(text);


        switch(c){
            case '#':
                this.setHash(text);
                break;
            case '@':
                // Mentions look like "@[username~display]]"
                if (text.length() > 4 && text.contains("~")) {
                    // For "@[ann~Ann B]]", removing two characters from each end leaves "ann~Ann
                    // B", which splits into "ann" and "Ann B"; the limit of -1 keeps a trailing
                    // empty string, so "@[ann~]]" yields an empty display name.
                    String[] temps = text.substring(2, text.length() - 2).split("~", -1);
                    this.setUser(temps[0], temps[1]);
                }
                break;
            default:
                this.setLink(text);
                break;
        }


    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        // An alpha of zero makes the background fully transparent.
        ds.bgColor = 0x00FFFFFF;

        // Because super is not called, user spans keep the paint's current color rather than a
        // link color.
        if (!this.isUser()){
            ds.setColor(AppController.getInstance().getApplicationContext().getResources().getColor(R.color.g_COLOR_ORANGE));
        }
    }
}

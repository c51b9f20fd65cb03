/*
 * Turns server JSON into app data objects for chat threads, chat messages and explore-tab carousel
 * entries, and restores media files whose first 2048 bytes are XOR-masked. parseMessage builds a
 * Message and, when the entry carries an "s" object, also a Magic and a FeedItem, which it
 * registers with the AppController. parseCarouselEntry picks a target kind from the numeric "v"
 * code and hands the "d" payload to the Gson-based convertJSONTo methods. All of those conversions
 * share one lazily built Gson from getBuilder, so they read dates the same way.
 */
package com.beltevik.fyuse.util;

import android.util.Log;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.Magic;
import com.beltevik.fyuse.data.FyuseEntry;
import com.beltevik.fyuse.data.Location;
import com.beltevik.fyuse.data.Message;
import com.beltevik.fyuse.data.MessageThread;
import com.beltevik.fyuse.data.UserCategory;
import com.beltevik.fyuse.data.YoutubeEntry;
import com.beltevik.fyuse.explore.CarouselEntry;
import com.beltevik.fyuse.explore.ChannelItem;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.messaging.MessType;
import com.beltevik.fyuse.messaging.MessageType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains static methods necessary for parsing data structures that
 * come from JSON and outputting files.
 */
public class ParseUtils {

  private static final String TAG = "ParseUtils";
  private static final boolean VERBOSE = false;

  /**
   * Created on first use by getBuilder and then reused by every Gson conversion in this class.
   */
  private static Gson gson;

  /**
   * Deobfuscates a file, returning a temporary file (if no filepath is given).
   * If a filepath is given, the file is saved there.
   * @param inputFile         The file to be deobfuscated.
   * @param outputFilepath    The path where the file should be written (if empty, the file will
   *                          instead be written in a temporary location).
   * @return                  The file written after deobfuscating the input.
   */
  public static File parseFyuseFile(File inputFile, String outputFilepath) {
    File outputFile;
    try {
      int ENCRYPTED_LENGTH = 2048;
      byte ENCRYPTION_MASK = 0x43; // 'C'

      // A file no longer than the masked header is rejected with null, which also keeps the tail
      // buffer at least one byte long; for example, a 2048-byte file returns null and a 2049-byte
      // file gives a 1-byte tail.
      if (inputFile.length() <= ENCRYPTED_LENGTH) {
        return null;
      }
      FileInputStream in = new FileInputStream(inputFile);

      byte[] inData = new byte[ENCRYPTED_LENGTH];
      byte[] inData2 = new byte[(int)inputFile.length() - inData.length];

      in.read(inData, 0, inData.length);
      in.read(inData2, 0, inData2.length);
      in.close();

      // XOR with the same mask is its own inverse, so this restores the header bytes; everything
      // after byte 2048 is copied unchanged.
      for (int i = 0; i < ENCRYPTED_LENGTH; i++) {
        inData[i] ^= ENCRYPTION_MASK;
      }

      // A null or empty path writes to a newly created temp file in the default temp directory
      // instead of a named location.
      if (outputFilepath == null || outputFilepath.equals(""))
        outputFile = File.createTempFile("temp", ".tmp");
      else
        outputFile = new File(outputFilepath);

      FileOutputStream out = new FileOutputStream(outputFile);
      out.write(inData, 0, inData.length);
      out.write(inData2, 0, inData2.length);
      out.close();

    } catch (Exception e) {
      // Any read or write failure returns null, the same result as a too-short file, so callers
      // have to null-check the returned file.
      e.printStackTrace();
      return null;
    }
    return outputFile;
  }

  public static Gson getBuilder() {
    if (gson == null)
      gson = new GsonBuilder().setDateFormat("dd-MMM-yyyy").create();
    return gson;
  }



  /*****************/
  //reading messages
  /*****************/
  public static MessageThread parseMessageThread(JSONObject entry) throws JSONException {
    MessageThread item                    = new MessageThread();
    // Every key except "s" is read with getString or getInt, so a missing or mistyped field throws
    // JSONException to the caller.
    item.setId(entry.getString("i"));
    item.setDisplayName(entry.getString("g"));
    item.setLastMessage(entry.getString("l"));
    item.setUserThumbURL(entry.getString("t"));
    item.setDate(entry.getInt("d"));
    item.setUnreadCount(entry.getInt("u"));
    item.setUserCount(entry.getInt("r"));
    int notification                      = entry.getInt("n");
    // Only the value 1 turns notifications on; any other value turns them off.
    item.setReceiveNotification(notification == 1);
    //if it is a group chat, we also get a name
    if (entry.has("s"))
      item.setConversationName(entry.getString("s"));

    return item;
  }

  public static Message parseMessage(JSONObject entry) throws JSONException {

    Message message = new Message();
    //textbody of message
    message.setTextBody(entry.getString("c"));

    //sender "0" means a system message, so get system message type
    if (entry.getString("u").equals("0")) {
      // For system messages, "c" is read again as a nested object, and its "a" code is matched
      // against each MessageType id; the optional "u" and "k" values are copied only for the type
      // that matches.
      for (MessageType ms : MessageType.values()) {
        if (entry.getJSONObject("c").getInt("a") == ms.getId()) {
          message.setMessageType(ms);

          if (entry.getJSONObject("c").has("u"))
            message.setU(entry.getJSONObject("c").getString("u"));

          if (entry.getJSONObject("c").has("k"))
            message.setK(entry.getJSONObject("c").getString("k"));
        }
      }
    } else
    {
      // A message counts as the user's own only when the sender equals the logged-in user's
      // username.
      if (AppController.getInstance().getMe().getUsername().equals(entry.getString("u")))
        message.setOwnMessage(true);
    }
    message.setSender(entry.getString("u"));

    //date
    if (entry.has("d"))
      message.setDate(entry.getInt("d"));

    //fyuse json message is encapsed in the S part
    if (entry.has("s")) {
      // An "s" object marks a fyuse attachment; its "fy" object holds the playback parameters
      // copied into Magic.
      JSONObject jsonF  = entry.getJSONObject("s");
      message.setFyuse(true);
      Magic magic       = new Magic();

      JSONObject magicjson  = jsonF.getJSONObject("fy");

      magic.setDirectionX((float) magicjson.getDouble("dx"));
      magic.setDirectionY((float) magicjson.getDouble("dy"));
      magic.setNumProcessedFrames(magicjson.getInt("f"));
      magic.setCurvature((float) magicjson.getDouble("cv"));
      magic.setThumbnailIndex(magicjson.getInt("t"));
      magic.setFrontCamera(magicjson.getInt("fr"));

      JSONArray lens = magicjson.getJSONArray("l");
      if (lens != null) {
        int[] lensArray = new int[lens.length()];
        for (int x = 0; x < lens.length(); x++) {
          lensArray[x] = lens.optInt(x);
        }
        magic.setBounds(lensArray);
      }

      JSONArray slices = magicjson.getJSONArray("s");
      if (slices != null) {
        magic.setSlicesLength(slices.length());
        for (int x = 0; x < slices.length(); x++) {
          JSONArray dots = slices.getJSONArray(x);
          magic.addSlice(dots.getInt(0), dots.getInt(1), dots.getInt(2));
        }
      }
      if (magicjson.has("so"))
        magic.setStabilizationDataFrameOffset(magicjson.getInt("so"));
      // A positive "m" means horizontal; otherwise width and height are swapped, so w=1280 and
      // h=720 give width 720 and height 1280.
      magic.setHoriz(magicjson.getInt("m") > 0);
      magic.setRotation_mode(magicjson.getInt("r"));

      if (magic.getHoriz()) {
        magic.setWidth(magicjson.getInt("w"));
        magic.setHeight(magicjson.getInt("h"));
      } else {
        magic.setWidth(magicjson.getInt("h"));
        magic.setHeight(magicjson.getInt("w"));
      }

      // Camera size is optional: a missing "cw" leaves both values unset, while a missing "ch"
      // leaves only the height unset.
      try {
        magic.setCameraWidth(magicjson.getInt("cw"));
        magic.setCameraHeight(magicjson.getInt("ch"));
      } catch (JSONException e) {
      }

      try {
        // Flags default to 0 when "p" is absent or not an int.
        magic.setFlags(magicjson.getInt("p"));
      } catch (JSONException e) {
        magic.setFlags(0);
      }

      FeedItem item   = new FeedItem();
      // The "path" value is the base from which the thumbnail, slice video and magic file URLs are
      // all built by appending suffixes.
      String fUrl     = (jsonF.isNull("path") ? null : jsonF.getString("path"));
      String fThumb   = fUrl + GlobalConstants.g_THUMBNAIL_SMALL;

      message.setFyuseId(jsonF.getString("id"));
      message.setThumb(fThumb);

      item.setMagic(magic);
      item.setId(jsonF.getString("id"));
      item.setImage(fThumb);
      // The slice URL joins the base path, the H.264 prefix, an underscore, the thumbnail slice
      // index from Magic and ".mp4".
      item.setSliceUrl(fUrl + GlobalConstants.g_FYUSE_H264_PREFIX + "_" + magic.getThumbSlice() + ".mp4");
      item.setMagicUrl(fUrl + GlobalConstants.g_FYUSE_MAGIC);
      item.setS3path(fUrl);
      // Each "h264size" entry is added as one slice length, and the number of slices equals the
      // array length.
      JSONArray jsizearr = jsonF.getJSONArray("h264size");
      item.setSlices(jsizearr.length());
      for (int x = 0; x < jsizearr.length(); x++) {
        item.addSliceLength(jsizearr.getInt((x)));
      }
      message.setFeedItem(item);
      AppController.getInstance().addFeedItem(item);
    }
    // Own messages become fyuse or text outgoing. Other messages become INFORMATION when their
    // message type id is above 0, and otherwise fyuse or text incoming.
    if (message.isOwnMessage()) {
      if (message.isFyuse())
        message.setMessType(MessType.FYUSE_OUTGOING);
      else
        message.setMessType(MessType.DIRECTION_OUTGOING);
    } else
    {
      if (message.getMessageType().getId()>0)
        message.setMessType(MessType.INFORMATION);
      else
      if (message.isFyuse())
        message.setMessType(MessType.FYUSE_INCOMING);
      else
        message.setMessType(MessType.DIRECTION_INCOMING);
    }

    return message;
  }

  //explore tab
  public static CarouselEntry parseCarouselEntry(JSONObject jsonObj) throws JSONException {


    CarouselEntry entry = new CarouselEntry();

    // Every field is optional, and a missing key leaves the CarouselEntry default in place.
    if (jsonObj.has("g"))
      entry.thumb = jsonObj.getString("g");

    if (jsonObj.has("t"))
        entry.title = jsonObj.getString("t");

    if (jsonObj.has("i"))
        entry.uid = jsonObj.getString("i");

    if (jsonObj.has("c"))
        entry.desc = jsonObj.getString("c");

    // The type and target are set only when both "v" and "d" are present; otherwise both keep the
    // CarouselEntry defaults.
    if (jsonObj.has("v")) { //what kind of target this carousel entry has

      int t = jsonObj.getInt("v");
      if (jsonObj.has("d")) { //the target
        JSONObject d = jsonObj.getJSONObject("d");

        // Codes 0, 3, 5 and 7 map the whole "d" string into an object through Gson. Codes 1, 2 and
        // 4 take one string field from "d", code 6 sets no target, and any other code gives
        // DEFAULT.
        switch (t) {
          case 0: //fyuse
            entry.type = CarouselEntry.CarouselType.CarouselFyuse;
            entry.target = convertJSONToFyuseEntry(jsonObj.getString("d"));
            break;
          case 1: //user
            entry.type = CarouselEntry.CarouselType.CarouselUser;
            if (d.has("e"))
              entry.target = d.getString("e");
            break;
          case 2: //tag
            entry.type = CarouselEntry.CarouselType.CarouselTag;
            if (d.has("a"))
              entry.target = d.getString("a");
            break;
          case 3: //category
            entry.type = CarouselEntry.CarouselType.CarouselCategory;
            entry.target = convertJSONToUserCategory(jsonObj.getString("d"));
            break;
          case 4: //web link
            entry.type = CarouselEntry.CarouselType.CarouselWeb;
            if (d.has("a"))
              entry.target = d.getString("a");
            break;
          case 5: //location
            entry.type = CarouselEntry.CarouselType.CarouselLocation;
            entry.target = convertJSONToLocation(jsonObj.getString("d"));
            break;
          case 6: //tutorial
            entry.type = CarouselEntry.CarouselType.CarouselTutorial;
            break;
          case 7: //youtube
            entry.type = CarouselEntry.CarouselType.CarouselYoutube;
            entry.target = convertJSONToYoutubeEntry(jsonObj.getString("d"));
            break;

          default:
            entry.type = CarouselEntry.CarouselType.DEFAULT;
            break;
        }
      }
    }

    return entry;
  }



  /********************************************/
  //all the JSONstuff into POJOs conversions
  /********************************************/
  public static ArrayList<ChannelItem> convertJSONArrayToChannelItems(String jsonArray) {
    // Gson maps the JSON array into a ChannelItem array, which is then wrapped in a modifiable
    // ArrayList and written to the debug log.
    ChannelItem[] events = getBuilder().fromJson(jsonArray, ChannelItem[].class);
    ArrayList<ChannelItem> eventsList = new ArrayList<>(Arrays.asList(events));
    Log.d(TAG, eventsList.toString());
    return eventsList;
  }

  public static UserCategory convertJSONToUserCategory(String jsonObj) {

    // Like the other conversions here, this uses the shared Gson from getBuilder, so malformed
    // input raises Gson's unchecked JsonSyntaxException rather than JSONException.
    UserCategory entry = getBuilder().fromJson(jsonObj,UserCategory.class);

    return entry;
  }
  
  public static FyuseEntry convertJSONToFyuseEntry(String jsonObj) {

    FyuseEntry entry = getBuilder().fromJson(jsonObj,FyuseEntry.class);

    return entry;
  }

  public static YoutubeEntry convertJSONToYoutubeEntry(String jsonObj) {

    YoutubeEntry entry = getBuilder().fromJson(jsonObj, YoutubeEntry.class);

    return entry;
  }

  public static Location convertJSONToLocation(String jsonObj) {

    Location entry = getBuilder().fromJson(jsonObj,Location.class);

    return entry;
  }



}

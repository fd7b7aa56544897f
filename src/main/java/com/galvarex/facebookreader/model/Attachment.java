/*
 * Turns JSON attachment records into Attachment objects, one per array element, and lets an image
 * bitmap be attached later through HasBitmap. constructListFromResponse pulls the "data" array
 * from a Graph response and passes it to constructListFromJSONArray, which maps each element
 * through createAttachmentFromJSONObject. Text fields are read leniently, so absent keys do not
 * abort parsing.
 */
package com.galvarex.facebookreader.model;

import android.graphics.Bitmap;

import com.facebook.Response;
import com.galvarex.facebookreader.util.HasBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements HasBitmap {
    public String name;
    public String href;
    public String caption;
    public String description;
    /**
     * media and properties are not set by the parser and start as null.
     */
    public List<String> media;
    public Map<String, String> properties;
    public String icon;
    public String fbObjectType;
    public String fbObjectId;
    public List<String> taggedIds;
    /**
     * The parser always overwrites this with optString, so the null default only remains for
     * objects built another way.
     */
    public String stickerId=null;

    /**
     * Not parsed from JSON; filled later through setBitmap.
     */
    private Bitmap imageBitmap;

    public static List<Attachment> constructListFromJSONArray(JSONArray data) throws JSONException{
        List<Attachment> attachments = new ArrayList<Attachment>();
        for(int i=0; i<data.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, aborting the
            // whole list.
            JSONObject threadObject = data.getJSONObject(i);
            Attachment attachment = createAttachmentFromJSONObject(threadObject);
            attachments.add(attachment);
        }
        return attachments;
    }

    public static List<Attachment> constructListFromResponse(Response response) throws JSONException{
        // The response must have a graph object whose "data" property is a JSONArray.
        JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
        return constructListFromJSONArray(data);
    }

    public static Attachment createAttachmentFromJSONObject(JSONObject jsonObj) throws JSONException {
        Attachment attachment = new Attachment();
        // optString does not throw for a missing key, so one absent field leaves the rest of the
        // parse intact.
        attachment.name = jsonObj.optString("name");
        attachment.href = jsonObj.optString("href");
        attachment.caption= jsonObj.optString("caption");
        attachment.description= jsonObj.optString("description");
        attachment.icon= jsonObj.optString("icon");
        attachment.fbObjectType= jsonObj.optString("fb_object_type");
        attachment.fbObjectId= jsonObj.optString("fb_object_id");
        attachment.stickerId= jsonObj.optString("sticker_id");

        // taggedIds stays null when the key is absent but becomes an empty list for "tagged_ids":
        // [].
        JSONArray taggedIds = jsonObj.optJSONArray("tagged_ids");
        if (taggedIds != null) {
            attachment.taggedIds = new ArrayList<String>();
            for (int i = 0; i < taggedIds.length(); i++) {
                attachment.taggedIds.add(taggedIds.optString(i));
            }
        }
        return attachment;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return imageBitmap;
    }
}

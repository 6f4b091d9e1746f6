/*
 * Holds one scheduled local notification and converts it to and from a compact JSONObject keyed by
 * the single-letter constants below. The JSON constructor reads back exactly the seven fields
 * getJSON writes, so the two must change together, and a missing or mistyped key makes it throw
 * JSONException. The scheduling constructor turns a relative delay into an absolute wall-clock
 * time in milliseconds and starts the entry as not fired.
 */
package com.gallavik.Fluff;

import org.json.JSONException;
import org.json.JSONObject;

class FluffNotification
{
    public String id;
    public int  groupId;
    public String titleText;
    public String bodyText;
    public String buttonText;
    public long time;
    public boolean fired;

    private static final String ID = "I";
    private static final String GROUPID = "G";
    private static final String TITLE = "L";
    private static final String BODYTEXT = "M";
    private static final String BUTTONTEXT = "B";
    private static final String TIME = "T";
    private static final String FIRED = "F";

    JSONObject getJSON() throws JSONException {
        return new JSONObject()
            .put(ID,id)
            .put(GROUPID,groupId)
            .put(TITLE,titleText)
            .put(BODYTEXT,bodyText)
            .put(BUTTONTEXT,buttonText)
            .put(TIME,time)
            .put(FIRED,fired);
    }

    FluffNotification(JSONObject o) throws JSONException
    {
        id = o.getString(ID);
        groupId = o.getInt(GROUPID);
        titleText = o.getString(TITLE);
        bodyText = o.getString(BODYTEXT);
        buttonText = o.getString(BUTTONTEXT);
        time = o.getLong(TIME);
        fired = o.getBoolean(FIRED);
    }

    FluffNotification(String _id, int _groupId, String _titleText, String _bodyText, String _buttonText, long _secondsAfterNow)
    {
        id = _id;
        groupId = _groupId;
        titleText = _titleText;
        bodyText = _bodyText;
        buttonText = _buttonText;
        // Seconds become milliseconds: a delay of 90 gives now plus 90000.
        time = System.currentTimeMillis() + (_secondsAfterNow*1000);
        fired = false;
    }
}

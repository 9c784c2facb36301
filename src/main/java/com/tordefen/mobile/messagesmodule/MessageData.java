/*
 * Serializable holder for one message's fields. The detail screen reads it from the intent extras
 * under MESSAGE_KEY and uses it to fill its texts, pick icons and place the map pin.
 */
package com.tordefen.mobile.messagesmodule;

import com.tordefen.mobile.cobraserverlibrary.models.LatLng;

import java.io.Serializable;
import java.util.Date;

public class MessageData implements Serializable{

    public String contractId;
    public String msg;
    public String code;
    public int eventType = 0;
    public int priority = 0;
    public Date eventDateTime = new Date();
    public LatLng position;
    public String place;
    public String status;

    public boolean showMap = false;
    public boolean isExpanded;
    public boolean isRead;

    public double speedAlert;



    public String theftReason;
}

/*
 * Serializable status of one sent command. The two checks compare highStatus against fixed
 * strings, so a null or any other highStatus is neither success nor pending.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

public class CommandStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public CommandStatus() {
    }
    
    public CommandStatus(String commandId, String status, String highStatus) {
        super();
        this.commandId = commandId;
        this.status = status;
        this.highStatus = highStatus;
    }
    public String commandId;
    public String status;
    public String highStatus;
    public String translationCode;
    /**
     * statusDate starts at construction time, and both constructors leave translationCode, ack and
     * the SMS count at their defaults.
     */
    public Date statusDate = new Date();
    public int SMSCountAvailable = -1;
    public String ack;
    
    public boolean isSuccess() { return "SUCCESS".equals(highStatus); }
    public boolean isPending() { return "PENDING".equals(highStatus); }
}

/*
 * Network event announcing a change of the allowed network mode. It carries the new
 * CobraServerLibrary.ALLOWED_NETWORK_MODE value beside the inherited source, and a setter can
 * replace that value after construction.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class AllowedNetworkModeChangedEvent extends NetworkEvent {

    private CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode;

    public CobraServerLibrary.ALLOWED_NETWORK_MODE getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
        this.networkMode = networkMode;
    }

    public AllowedNetworkModeChangedEvent(Object source, CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
        super(source);
        this.networkMode = networkMode;
    }
}

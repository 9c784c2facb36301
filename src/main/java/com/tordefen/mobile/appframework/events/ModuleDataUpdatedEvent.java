package com.tordefen.mobile.appframework.events;

/** Posted when a module's data changed, so that its dashboard widget refreshes. */
public class ModuleDataUpdatedEvent extends AppEvent {

    public String moduleName;

    public ModuleDataUpdatedEvent(String moduleName) {
        this.moduleName = moduleName;
    }
}

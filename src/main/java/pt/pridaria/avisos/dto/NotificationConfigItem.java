/*
 * Immutable row of notification settings: an area id that click callbacks report back, plus an
 * area name and an active-types string that the config list shows as given.
 */
package pt.pridaria.avisos.dto;

public class NotificationConfigItem {
    private final String areaID;
    private final String areaName;
    private final String activeTypes;

    public NotificationConfigItem(final String areaID, final String areaName, final String activeTypes) {
        this.areaID = areaID;
        this.areaName = areaName;
        this.activeTypes = activeTypes;
    }

    public String getAreaID() {
        return areaID;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getActiveTypes() {
        return activeTypes;
    }
}

/*
 * Holds one side menu row's title and image resource id for SideMenuAdapter; the one-argument
 * constructor sets only widgetToggleImageId, leaving the title null and the image id 0.
 */
package com.lorrotia.erezmobile;

public class SideMenu
{
    private String widgetTitle;
    private int widgetImageId;
    private int widgetToggleImageId;

    public SideMenu(String widgetTitle, int widgetImageId)
    {
        this.widgetTitle = widgetTitle;
        this.widgetImageId = widgetImageId;
    }

    public SideMenu(int widgetToggleImageId)
    {
        this.widgetToggleImageId = widgetToggleImageId;
    }

    public String getWidgetTitle()
    {
        return widgetTitle;
    }

    public int getWidgetImageId()
    {
        return widgetImageId;
    }
}

/*
 * Holds one monitor's entry in the layout PDU: ten int fields that sendMonitorParams writes in
 * declaration order as 32-bit values, 40 bytes per monitor. The fields are package-private so
 * DisplayChannel can clamp width and height in place before writing them.
 */
package solvotix.tsweb.juergenwagner.channel.display;

public final class MonitorParams
{
    int flags = 1;
    int left = 0;
    int top = 0;
    int width;
    int height;
    int physicalWidth;
    int physicalHeight;
    int orientation = 0;
    int desktopScale = 1;
    int deviceScale = 1;

    //flags, left, top, orientation and both scales always take fixed values
    public MonitorParams(int flags, int left, int top,
        int width, int height, int physicalWidth, int physicalHeight,
        int orientation, int desktopScale, int deviceScale)
    {
        this.flags = 1;
        this.left = 0;
        this.top = 0;
        this.width = width;
        this.height = height;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.orientation = 0;
        this.desktopScale = 1;
        this.deviceScale = 1;
    }
}

package solvotix.tsweb.juergenwagner.channel.display;

public final class MonitorParams
{
    int flags = 1;
    int index = 0;
    int offset = 0;
    int x;
    int y;
    int width;
    int height;
    int depth = 0;
    int scale = 1;
    int rotation = 1;

    //flags, index, offset, depth, scale and rotation always take fixed values
    public MonitorParams(int flags, int index, int offset,
        int x, int y, int width, int height,
        int depth, int scale, int rotation)
    {
        this.flags = 1;
        this.index = 0;
        this.offset = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.depth = 0;
        this.scale = 1;
        this.rotation = 1;
    }
}

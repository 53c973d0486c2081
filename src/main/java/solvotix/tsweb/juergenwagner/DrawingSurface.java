/*
 * Keeps a local frame buffer of a remote desktop screen and applies drawing orders to it. It also
 * turns pointer shapes into cursor images. Every drawing method trims its rectangle to the clip
 * bounds that setClip or resetClip last stored, changes the pixels, and then reports the changed
 * rectangle through screenSession.refreshRegion. Pixels are changed either through
 * java.awt.Graphics for plain copies and solid fills, or through BitmapRenderer with a raster-op
 * code. Source pixels come from the canvas itself or from cacheManager. The cursor methods hash
 * the mask and pixel bytes to pick a shape flag, and sometimes replacement pixels. They build an
 * ARGB image and hand it to screenSession.setCursorImage. screenSession and cacheManager must be
 * assigned before drawing, and both setOrderProcessor and setDecoder must run before
 * requestRefresh.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import com.selranex.socketjw.BrowserClient;
import solvotix.tsweb.juergenwagner.codec.Decoder;
import solvotix.tsweb.juergenwagner.orders.Bounds;
import solvotix.tsweb.juergenwagner.Brush;
import solvotix.tsweb.juergenwagner.orders.DestBltOrder;
import solvotix.tsweb.juergenwagner.orders.MemBltOrder;
import solvotix.tsweb.juergenwagner.orders.PatBltOrder;
import solvotix.tsweb.juergenwagner.orders.ScreenBltOrder;
import solvotix.tsweb.juergenwagner.orders.TriBltOrder;

/**
 * Subclasses inherit all drawing and cursor logic; getCursor is the only overridable step in the
 * shown code. All methods share the mutable clip fields and scratch arrays below, so calls are
 * expected one at a time in order.
 */
public abstract class DrawingSurface
{
    public BrowserClient browserClient = null;
    /**
     * Receives every refreshRegion and setCursorImage call. It is dereferenced without a check, so
     * it must be assigned before the first drawing or cursor call.
     */
    public RdpScreenSession screenSession = null;
    private BitmapRenderer bitmapRenderer = null;
    /**
     * The frame buffer that all drawing targets; resize replaces it with a new instance, so never
     * hold a reference to an old one.
     */
    Canvas canvas;
    public RdpContext context = null;
    private InputHandler inputHandler = null;
    /**
     * Raster-op codes handed to BitmapRenderer and drawImage. drawImage compares against opCopy to
     * choose a direct Graphics copy. drawTriBlt combines these codes in fixed sequences.
     */
    private static int opCopy = 12;
    private static int opXor = 6;
    private static int opAnd = 8;
    private static int opXnor = 9;
    private static int opClear = 0;
    private Decoder decoder = null;
    public int width = 0;
    public int height = 0;
    /**
     * Supplies cached bitmaps for drawMemBlt and drawTriBlt; a cache id of 255 selects an
     * offscreen BufferedImage instead of a Bitmap.
     */
    private CacheManager cacheManager = null;
    private OrderProcessor orderProcessor = null;
    /**
     * The four clip bounds are inclusive pixel coordinates. For a full 800x600 surface they are
     * left 0, top 0, right 799 and bottom 599.
     */
    private int clipTop = 0;
    private int clipLeft = 0;
    private int clipRight = 0;
    private int clipBottom = 0;
    /**
     * Recomputed at the start of every drawLine call from its ROP, so its value only matters
     * inside that call.
     */
    private boolean solidFill = false;
    /**
     * Scratch buffer that fillBrushPattern overwrites on every patterned fill with the inverted,
     * row-reversed brush bytes.
     */
    private byte[] brushBits = new byte[8];
    /**
     * Refresh rectangle for drawBitmapMask, stored as x, y, width and height. plotPixel replaces
     * single entries with a clip edge when a pixel falls outside, and drawBitmapMask later turns
     * those edges back into a width or height.
     */
    private int[] clipBox = new int[4];
    //cursors
    private String cursorDataDefault = "Z1278:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z69:F51:Z69:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z255";
    /**
     * These strings are run-length pixel data in the Z/F format read by loadCursorData. They are
     * chosen by mask hash and written over the caller's xor bytes, so each total must fit the
     * buffer it is written into.
     */
    private String cursorDataSmall = "Z435:F6:Z15:F9:Z66:F6:Z12:F3:Z9:F3:Z60:F6:Z12:F3:Z15:F3:Z57:F6:Z15:F3:Z9:F3:Z57:F6:Z21:F9:Z48:F3:Z9:F6:Z18:F3:Z9:F3:Z45:F6:Z3:F6:Z21:F3:Z9:F3:Z45:F15:Z21:F3:Z9:F3:Z45:F24:Z15:F3:Z9:F3:Z42:F21:Z3:F15:Z3:F3:Z9:F3:Z39:F18:Z6:F3:Z9:F3:Z6:F3:Z9:F3:Z36:F15:Z9:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F12:Z12:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F9:Z15:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F6:Z21:F3:Z9:F6:Z12:F3:Z36:F3:Z27:F3:Z21:F3:Z72:F21:Z1065";
    private String cursorDataIBeam = "Z1086:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F12:Z3:F12:Z63:F6:Z9:F3:Z3:F3:Z9:F6:Z54:F3:Z3:F3:Z9:F3:Z3:F3:Z9:F3:Z3:F3:Z48:F3:Z6:F3:Z9:F3:Z3:F3:Z9:F3:Z6:F3:Z42:F3:Z9:F15:Z3:F15:Z9:F3:Z36:F3:Z57:F3:Z36:F3:Z9:F15:Z3:F15:Z9:F3:Z42:F3:Z6:F3:Z9:F3:Z3:F3:Z9:F3:Z6:F3:Z48:F3:Z3:F3:Z9:F3:Z3:F3:Z9:F3:Z3:F3:Z54:F6:Z9:F3:Z3:F3:Z9:F6:Z63:F12:Z3:F12:Z69:F3:Z21:F3:Z72:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z63";
    private String cursorDataWait = "Z1839:F12:Z84:F12:Z84:F12:Z84:F12:Z72:F36:Z60:F36:Z60:F36:Z60:F36:Z72:F12:Z84:F12:Z84:F12:Z84:F12:Z165";
    private String cursorDataCross = "Z1008:F6:Z90:F3:Z3:F3:Z69:F21:Z6:F3:Z66:F3:Z27:F3:Z63:F3:Z30:F3:Z60:F3:Z27:F3:Z63:F21:Z6:F3:Z84:F3:Z3:F3:Z87:F6:Z1290";
    private String cursorDataArrow = "Z1002:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F9:Z9:F9:Z75:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F15:Z1005";
    private String cursorDataHand = "Z1314:F6:Z90:F6:Z93:F6:Z90:F6:Z93:F6:Z90:F6:Z12:F3:Z78:F6:Z6:F6:Z78:F6:Z3:F9:Z78:F18:Z69:F27:Z72:F24:Z75:F21:Z78:F18:Z81:F15:Z84:F12:Z87:F9:Z90:F6:Z93:F3:Z99";
    private String cursorDataMove = "Z246:F6:Z90:F6:Z87:F6:Z90:F6:Z87:F6:Z75:F3:Z12:F6:Z75:F6:Z6:F6:Z78:F9:Z3:F6:Z78:F18:Z78:F27:Z69:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z1212";
    private String cursorDataSizeNS = "Z1635:F18:Z3:F18:Z57:F18:Z3:F18:Z57:F12:Z15:F12:Z57:F15:Z9:F15:Z57:F18:Z3:F18:Z57:F39:Z345:F39:Z57:F18:Z3:F18:Z57:F15:Z9:F15:Z57:F12:Z15:F12:Z57:F18:Z3:F18:Z57:F18:Z3:F18:Z54";
    private String cursorDataSizeEW = "Z1557:F12:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z69:F18:Z6:F18:Z54:F3:Z36:F3:Z54:F3:Z36:F3:Z54:F18:Z6:F18:Z69:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F12:Z255";
    private String cursorDataNo = "Z1644:F6:Z27:F6:Z54:F3:Z3:F3:Z27:F3:Z3:F3:Z48:F3:Z6:F3:Z27:F3:Z6:F3:Z42:F3:Z9:F33:Z9:F3:Z36:F3:Z57:F3:Z36:F3:Z9:F33:Z9:F3:Z42:F3:Z6:F3:Z27:F3:Z6:F3:Z48:F3:Z3:F3:Z27:F3:Z3:F3:Z54:F6:Z27:F6:Z621";
    private String cursorDataResize = "Z1368:F6:Z87:F3:Z6:F3:Z81:F3:Z12:F3:Z75:F3:Z18:F3:Z72:F9:Z6:F9:Z78:F3:Z6:F3:Z84:F3:Z6:F3:Z63:F24:Z6:F24:Z42:F3:Z48:F3:Z42:F3:Z48:F3:Z42:F24:Z6:F24:Z63:F3:Z6:F3:Z84:F3:Z6:F3:Z78:F9:Z6:F9:Z72:F3:Z18:F3:Z75:F3:Z12:F3:Z81:F3:Z6:F3:Z87:F6:Z66";
    private String cursorDataCustom = "Z225:F24:Z72:F24:Z69:F30:Z66:F30:Z63:F33:Z63:F36:Z57:F39:Z57:F3:Z3:F33:Z54:F6:Z3:F33:Z51:F9:Z3:F33:Z51:F6:Z6:F24:Z3:F6:Z63:F6:Z3:F6:Z3:F6:Z3:F6:Z63:F6:Z3:F6:Z3:F6:Z3:F3:Z66:F6:Z3:F6:Z3:F6:Z72:F6:Z3:F6:Z81:F6:Z90:F6:Z90:F6:Z90:F6:Z90:F6:Z1020";
    private String cursorDataLink = "Z1353:F21:Z75:F3:Z15:F3:Z75:F3:Z12:F3:Z78:F3:Z9:F3:Z81:F3:Z6:F3:Z3:F3:Z78:F3:Z3:F3:Z3:F3:Z3:F3:Z75:F6:Z9:F3:Z3:F3:Z90:F3:Z3:F3:Z90:F3:Z3:F3:Z9:F6:Z75:F3:Z3:F3:Z3:F3:Z3:F3:Z78:F3:Z3:F3:Z6:F3:Z81:F3:Z9:F3:Z78:F3:Z12:F3:Z75:F3:Z15:F3:Z75:F21:Z330";
    private String cursorDataPen = "Z1377:F21:Z75:F3:Z15:F3:Z78:F3:Z12:F3:Z81:F3:Z9:F3:Z78:F3:Z3:F3:Z6:F3:Z75:F3:Z3:F3:Z3:F3:Z3:F3:Z72:F3:Z3:F3:Z9:F6:Z69:F3:Z3:F3:Z69:F6:Z9:F3:Z3:F3:Z72:F3:Z3:F3:Z3:F3:Z3:F3:Z75:F3:Z6:F3:Z3:F3:Z78:F3:Z9:F3:Z81:F3:Z12:F3:Z78:F3:Z15:F3:Z75:F21:Z354";
    private String cursorDataText = "Z1074:F27:Z165:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z69:F6:Z3:F3:Z3:F3:Z3:F6:Z69:F9:Z3:F3:Z3:F9:Z69:F12:Z3:F12:Z72:F21:Z78:F6:Z3:F6:Z84:F9:Z90:F3:Z93:F3:Z90:F3:Z3:F3:Z84:F15:Z78:F9:Z3:F9:Z72:F9:Z3:F3:Z3:F9:Z69:F6:Z3:F3:Z3:F3:Z3:F6:Z69:F27:Z69:F27:Z165:F27:Z147";
    private String cursorDataHelp = "Z1086:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F12:Z3:F12:Z78:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z78:F12:Z3:F12:Z69:F3:Z21:F3:Z72:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z63";
    private String cursorDataUp = "Z246:F6:Z90:F6:Z87:F6:Z90:F6:Z15:F18:Z54:F6:Z75:F3:Z12:F6:Z21:F3:Z3:F3:Z3:F3:Z39:F6:Z6:F6:Z21:F3:Z3:F3:Z3:F6:Z39:F9:Z3:F6:Z21:F6:Z3:F9:Z39:F18:Z24:F12:Z42:F27:Z18:F6:Z45:F24:Z24:F3:Z45:F21:Z24:F6:Z45:F18:Z24:F3:Z3:F6:Z42:F15:Z24:F9:Z3:F6:Z39:F12:Z27:F18:Z39:F9:Z30:F18:Z39:F6:Z90:F3:Z36:F18:Z1158";
    private String cursorDataBusy = "Z1365:F12:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z72:F6:Z6:F3:Z6:F3:Z6:F6:Z57:F3:Z3:F3:Z6:F3:Z6:F3:Z6:F3:Z3:F3:Z51:F3:Z6:F12:Z6:F12:Z6:F3:Z45:F3:Z48:F3:Z42:F3:Z48:F3:Z45:F3:Z6:F12:Z6:F12:Z6:F3:Z51:F3:Z3:F3:Z6:F3:Z6:F3:Z6:F3:Z3:F3:Z57:F6:Z6:F3:Z6:F3:Z6:F6:Z72:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F12:Z63";
    private String cursorDataDrag = "Z225:F27:Z69:F9:Z3:F15:Z69:F6:Z3:F18:Z69:F6:Z6:F15:Z69:F6:Z9:F3:Z3:F6:Z45:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F9:Z12:F6:Z42:F3:Z3:F3:Z3:F3:Z3:F3:Z6:F12:Z9:F6:Z45:F3:Z21:F9:Z12:F6:Z42:F3:Z24:F27:Z45:F3:Z90:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z3:F3:Z6:F6:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F6:Z6:F3:Z3:F3:Z72:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z282";
    private String cursorDataGrip = "Z528:F6:Z90:F6:Z87:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z66:F3:Z3:F21:Z66:F3:Z6:F18:Z66:F3:Z9:F15:Z69:F9:Z3:F12:Z84:F9:Z66:F6:Z15:F6:Z6:F6:Z54:F3:Z3:F3:Z15:F3:Z9:F3:Z3:F3:Z48:F3:Z6:F12:Z9:F12:Z6:F3:Z42:F3:Z18:F3:Z9:F3:Z18:F3:Z42:F3:Z6:F12:Z9:F12:Z6:F3:Z48:F3:Z3:F3:Z9:F9:Z9:F3:Z3:F3:Z54:F6:Z9:F3:Z3:F3:Z9:F6:Z72:F3:Z3:F3:Z81:F9:Z3:F9:Z75:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z66";
    private String cursorDataSplit = "Z615:F18:Z72:F6:Z18:F6:Z63:F3:Z30:F3:Z57:F3:Z12:F15:Z9:F3:Z51:F3:Z9:F6:Z15:F3:Z9:F3:Z45:F3:Z9:F3:Z18:F3:Z15:F3:Z42:F3:Z6:F3:Z18:F3:Z9:F3:Z6:F3:Z39:F3:Z9:F3:Z15:F3:Z9:F6:Z9:F3:Z36:F3:Z6:F3:Z15:F3:Z9:F3:Z6:F3:Z6:F3:Z36:F3:Z6:F3:Z12:F3:Z9:F3:Z9:F3:Z6:F3:Z36:F3:Z6:F3:Z9:F3:Z9:F3:Z12:F3:Z6:F3:Z36:F3:Z6:F3:Z6:F3:Z9:F3:Z15:F3:Z6:F3:Z36:F3:Z9:F6:Z9:F3:Z15:F3:Z9:F3:Z39:F3:Z6:F3:Z9:F3:Z18:F3:Z6:F3:Z42:F3:Z15:F3:Z18:F3:Z9:F3:Z45:F3:Z9:F6:Z12:F6:Z9:F3:Z51:F3:Z12:F12:Z12:F3:Z57:F3:Z30:F3:Z63:F6:Z18:F6:Z72:F18:Z615";
    private String cursorDataPointer = "Z717:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z75:F9:Z3:F9:Z81:F3:Z3:F3:Z69:F45:Z339:F45:Z69:F3:Z3:F3:Z81:F9:Z3:F9:Z75:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z816";
    private String cursorDataAlt = "Z681:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z27:F3:Z60:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z3:F3:Z6:F6:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F6:Z6:F3:Z3:F3:Z72:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z282";
    private String cursorDataZoom = "Z1368:F6:Z87:F3:Z6:F3:Z81:F3:Z12:F3:Z75:F3:Z18:F3:Z72:F9:Z6:F9:Z78:F3:Z6:F3:Z63:F24:Z6:F24:Z42:F3:Z48:F3:Z42:F54:Z42:F54:Z42:F3:Z48:F3:Z42:F24:Z6:F24:Z63:F3:Z6:F3:Z78:F9:Z6:F9:Z72:F3:Z18:F3:Z75:F3:Z12:F3:Z81:F3:Z6:F3:Z87:F6:Z66";
    private String cursorDataRotate = "Z1362:F18:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z69:F6:Z3:F3:Z3:F6:Z3:F3:Z3:F6:Z57:F3:Z3:F3:Z3:F3:Z3:F6:Z3:F3:Z3:F3:Z3:F3:Z51:F3:Z6:F9:Z3:F6:Z3:F9:Z6:F3:Z45:F3:Z21:F6:Z21:F3:Z42:F3:Z21:F6:Z21:F3:Z45:F3:Z6:F9:Z3:F6:Z3:F9:Z6:F3:Z51:F3:Z3:F3:Z3:F3:Z3:F6:Z3:F3:Z3:F3:Z3:F3:Z57:F6:Z3:F3:Z3:F6:Z3:F3:Z3:F6:Z69:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F18:Z60";
    private String cursorDataFrame = "Z1365:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z84:F9:Z3:F9:Z246";
    private String cursorDataFrameAlt = "Z699:F21:Z165:F33:Z165:F21:Z165:F33:Z261:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z84:F9:Z3:F9:Z48";
    private String cursorDataFrameWide = "Z1398:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z54:F18:Z21:F3:Z93:F3:Z42:F30:Z21:F3:Z93:F3:Z54:F18:Z21:F3:Z93:F3:Z42:F30:Z12:F9:Z3:F9:Z213";
    private String cursorDataFrameTall = "Z1344:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z21:F18:Z54:F3:Z93:F3:Z21:F30:Z42:F3:Z93:F3:Z21:F18:Z54:F3:Z84:F9:Z3:F9:Z12:F30:Z225";
    private String cursorDataFrameBox = "Z1056:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z21:F24:Z48:F3:Z93:F3:Z21:F30:Z42:F3:Z93:F3:Z21:F24:Z48:F3:Z84:F9:Z3:F9:Z27:F15:Z72:F3:Z87:F12:Z90:F3:Z246";

    /**
     * The clip starts as the whole surface: a 1024x768 surface gets clipRight 1023 and clipBottom
     * 767. The renderer is built before the fields it might read are assigned, because it only
     * receives context.
     */
    public DrawingSurface(int width, int height, RdpContext context)
    {
        bitmapRenderer = new BitmapRenderer(context);
        this.width = width;
        this.height = height;
        clipRight = width - 1;
        clipBottom = height - 1;
        this.context = context;
        canvas = new Canvas(this.width, this.height, 1);
    }

    /**
     * Resets the clip to the new full size and always replaces the canvas. The new image is
     * initialised only if the old canvas already had a BufferedImage, so a surface that was never
     * shown stays lazy.
     */
    public final void resize(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
        clipRight = newWidth - 1;
        clipBottom = newHeight - 1;

        boolean recreate = false;
        if ((canvas != null) && (canvas.bufferedImage != null))
            recreate = true;
        canvas = new Canvas(newWidth, newHeight, 1);
        if (recreate)
        {
            try
            {
                // Any failure here is swallowed, which leaves the new canvas without an
                // initialised image.
                canvas.initImage();
            }
            catch (Throwable e)
            {
            }
        }
    }

    public final void setColorModel(IndexColorModel colorModel)
    {
        // Applies to the current canvas only; a later resize creates a new Canvas and does not
        // carry this model over.
        canvas.colorModel = colorModel;
    }

    /**
     * @param orderProcessor The order processor to set.
     */
    public final void setOrderProcessor(OrderProcessor orderProcessor)
    {
        // Whichever of setOrderProcessor and setDecoder runs second creates the input handler, so
        // they may be called in either order. Calling either one again replaces the handler.
        this.orderProcessor = orderProcessor;
        if (decoder != null)
            inputHandler = new AudioHandler(this, orderProcessor, decoder);
    }

    /**
     * @param decoder The decoder to set.
     */
    public final void setDecoder(Decoder decoder)
    {
        this.decoder = decoder;
        if (orderProcessor != null)
            inputHandler = new AudioHandler(this, orderProcessor, decoder);
    }

    public final void setCacheManager(CacheManager pc)
    {
        cacheManager = pc;
    }

    /**
     * Copies caller-supplied ARGB ints straight into the image. scanWidth is the row stride in
     * cachedPixels, so a 10x4 block taken from a 64-wide array uses scanWidth 64. Clipping is not
     * applied and no region is refreshed here. Any exception, such as a block outside the image or
     * an image not yet created, is dropped silently.
     */
    public final void putPixels(int[] cachedPixels, int scanWidth, int x1, int y1, int width, int height)
    {
        try
        {
            canvas.bufferedImage.setRGB(x1, y1, width, height, cachedPixels, 0, scanWidth);
        }
        catch (Exception e)
        {
        }
    }

    public final void resetClip()
    {
        // Restores the clip to the whole surface using the current width and height, so it stays
        // correct after resize.
        clipTop = 0;
        clipLeft = 0;
        clipRight = (width - 1);
        clipBottom = (height - 1);
    }

    public final void setClip(Bounds clip)
    {
        // Bounds values are taken as inclusive edges, the same convention as resetClip.
        clipTop = clip.getTop();
        clipLeft = clip.getLeft();
        clipRight = clip.getRight();
        clipBottom = clip.getBottom();
    }

    /**
     * Rejects rectangles that start beyond the right or bottom clip edge, then trims the rest.
     * With a clip of 0..799 and x1 = 790, width = 20, right becomes 799 and width becomes 10. A
     * rectangle lying wholly left of or above the clip ends with width or height of zero or less,
     * which Graphics.fillRect paints as nothing.
     */
    public final void fillRect(int x1, int y1, int width, int height, int color)
    {
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int right = x1 + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x1 < clipLeft)
            x1 = clipLeft;
        width = right - x1 + 1;

        int bottom = y1 + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y1 < clipTop)
            y1 = clipTop;
        height = bottom - y1 + 1;

        Graphics graphics = canvas.image.getGraphics();
        // Color(int) reads only the low 24 bits and is always opaque, so any alpha bits in color
        // are ignored.
        graphics.setColor(new Color(color));
        graphics.fillRect(x1, y1, width, height);
        screenSession.refreshRegion(x1, y1, width, height);
    }

    /**
     * ROP 0, 12, 3 and 15 are drawn as solid colours: 0, the pen colour, the inverted pen colour,
     * and options.whiteColor. Every other ROP is applied pixel by pixel through
     * bitmapRenderer.drawPixel with the original pen colour. Lines with both dx and dy non-zero
     * take the stepping path below; horizontal, vertical and single-point lines use the span paths
     * further down.
     */
    public final void drawLine(int startx, int starty, int endx, int endy, int pencolor, int ROP)
    {
        int col = pencolor;
        switch (ROP)
        {
            case 0:
                solidFill = true;
                col = 0;
                break;
            case 12:
                solidFill = true;
                col = pencolor;
                break;
            case 3:
                solidFill = true;
                col = ~pencolor;
                break;
            case 15:
                solidFill = true;
                col = context.options.whiteColor;
                break;
            default:
                solidFill = false;
                break;
        }
        if ((startx != endx) && (starty != endy))
        {
            Graphics szGraphics = canvas.image.getGraphics();
            int endxx = endx;
            int endyy = endy;
            int strtxx = startx;
            int strtyy = starty;
            double slopeSign = 1.0D;
            // Normalises the direction so x never decreases along the walk. If both coordinates
            // decrease, the endpoints are swapped and y then increases. If only one decreases,
            // slopeSign becomes -1, meaning y falls as x rises, and the endpoints are swapped only
            // when x was the decreasing one.
            if ((startx >= endx) || (starty >= endy))
            {
                if ((endx < startx) && (endy < starty))
                {
                    endxx = startx;
                    endyy = starty;
                    strtxx = endx;
                    strtyy = endy;
                    slopeSign = 1.0D;
                }
                else
                {
                    slopeSign = -1.0D;
                    if (endx < startx)
                    {
                        endxx = startx;
                        endyy = starty;
                        strtxx = endx;
                        strtyy = endy;
                    }
                }
            }
            // xdiff and ydiff are absolute extents after the swap, and the loops below take
            // exactly that many steps. The far endpoint itself is never plotted.
            int xdiff = 0;
            int ydiff = 0;
            if (endxx > strtxx)
                xdiff = endxx - strtxx;
            else
                xdiff = strtxx - endxx;
            if (endyy > strtyy)
                ydiff = endyy - strtyy;
            else
            {
                ydiff = strtyy - endyy;
            }
            double slope = 0.0D;
            double minorOffset = 0.0D;
            int xx = 0;
            int yy = 0;
            int jj = 0;
            if ((xdiff <= 0) || (ydiff <= 0))
                return;
            // In the x-major case there is one pixel per column, and y is the truncated running
            // sum of the slope. Example: (0,0) to (4,2) gives slope 0.5 and pixels (0,0), (1,0),
            // (2,1) and (3,1). With slopeSign -1 the offset is negative and the int cast truncates
            // toward zero, so -0.5 maps back to the start row.
            if (xdiff > ydiff)
            {
                slope = (double) ydiff / xdiff * slopeSign;
                minorOffset = 0.0D;
                if (solidFill)
                    for (int ii = 0; ii < xdiff; ii++)
                    {
                        xx = strtxx + ii;
                        yy = (int) (strtyy + minorOffset);
                        if (isInsideClip(xx, yy))
                        {
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(xx, yy, 1, 1);
                        }
                        minorOffset += slope;
                    }
                else
                    for (int ii = 0; ii < xdiff; ii++)
                    {
                        xx = strtxx + ii;
                        yy = (int) (strtyy + minorOffset);
                        if (isInsideClip(xx, yy))
                            bitmapRenderer.drawPixel(ROP, canvas, xx, yy, pencolor);
                        minorOffset += slope;
                    }
            }
            else
            {
                // In the y-major case the x slope is always positive because x was made
                // non-decreasing, and yStep carries the direction. Example: (0,0) to (1,3) gives
                // slope 1/3, so x offsets are 0, 0.33 and 0.67, which all truncate to column 0, on
                // rows 0, 1 and 2.
                slope = (double) xdiff / ydiff;
                minorOffset = 0.0D;
                // Casting 1.0 or -1.0 gives a row step of +1 or -1, so jj walks up or down from
                // strtyy.
                int yStep = (int) (1.0D * slopeSign);
                jj = 0;
                if (solidFill)
                    for (int ii = 0; ii < ydiff; ii++)
                    {
                        xx = (int) (strtxx + minorOffset);
                        yy = strtyy + jj;
                        if (isInsideClip(xx, yy))
                        {
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(xx, yy, 1, 1);
                        }
                        minorOffset += slope;
                        jj += yStep;
                    }
                else
                    for (int ii = 0; ii < ydiff; ii++)
                    {
                        xx = (int) (strtxx + minorOffset);
                        yy = strtyy + jj;
                        if (isInsideClip(xx, yy))
                            bitmapRenderer.drawPixel(ROP, canvas, xx, yy, pencolor);
                        minorOffset += slope;
                        jj += yStep;
                    }
            }
            // The refresh covers the inclusive bounding box of the original endpoints, regardless
            // of how many pixels the clip let through.
            int updateX = startx < endx ? startx : endx;
            int updateX2 = startx > endx ? startx : endx;
            int updateY = starty < endy ? starty : endy;
            int updateY2 = starty > endy ? starty : endy;
            screenSession.refreshRegion(updateX, updateY, updateX2 - updateX + 1, updateY2 - updateY + 1);
            return;
        }
        int inc = 0;
        // x2 is an exclusive end. Bumping it when x1 >= x2 turns a single point into count 1.
        // Example: x1 = 7, x2 = 7 gives x2 = 8 and one pixel. For a right-to-left line with x1 =
        // 10 and x2 = 5, x2 becomes 6 and the else branch paints 4 pixels, 6 through 9.
        if (starty == endy)
        {
            int x1 = startx;
            int x2 = endx;
            int y = starty;
            if (x1 >= x2)
                x2++;
            // A horizontal line lying wholly above or below the clip paints nothing and reports no
            // refresh.
            if ((y >= clipTop) && (y <= clipBottom))
                if (x2 > x1)
                {
                    if (x1 < clipLeft)
                        x1 = clipLeft;
                    if (x2 > clipRight)
                        x2 = clipRight + 1;
                    int count;
                    if ((count = x2 - x1) > 0)
                    {
                        if (solidFill)
                        {
                            Graphics szGraphics = canvas.image.getGraphics();
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(x1, y, count, 1);
                        }
                        else
                        {
                            while (inc < count)
                            {
                                bitmapRenderer.drawPixel(ROP, this.canvas, x1 + inc, y, pencolor);
                                inc++;
                            }
                        }
                        screenSession.refreshRegion(x1, y, count + 1, 1);
                        return;
                    }
                }
                else
                {
                    // Mirror of the left-to-right branch with the roles swapped: x2 is the low end
                    // and x1 the exclusive high end.
                    if (x2 < clipLeft)
                        x2 = clipLeft;
                    if (x1 > clipRight)
                        x1 = clipRight + 1;
                    int count;
                    if ((count = x1 - x2) > 0)
                    {
                        if (solidFill)
                        {
                            Graphics szGraphics = canvas.image.getGraphics();
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(x2, y, count, 1);
                        }
                        else
                        {
                            while (inc < count)
                            {
                                bitmapRenderer.drawPixel(ROP, this.canvas, x2 + inc, y, pencolor);
                                inc++;
                            }
                        }
                        screenSession.refreshRegion(x2, y, count + 1, 1);
                        return;
                    }
                }
        }
        else
        {
            // The vertical span path repeats the horizontal logic on the y axis. y2 is exclusive
            // and is bumped when y1 >= y2, and the column must lie inside the clip horizontally.
            int x = startx;
            int y1 = starty;
            int y2 = endy;
            if (y1 >= endy)
                y2++;
            if ((x >= clipLeft) && (x <= clipRight))
                if (y2 > y1)
                {
                    if (y1 < clipTop)
                        y1 = clipTop;
                    // y2 is exclusive, so it is clamped to one past the bottom clip edge.
                    if (y2 > clipBottom)
                        y2 = clipBottom + 1;
                    int count;
                    if ((count = y2 - y1) > 0)
                    {
                        if (solidFill)
                        {
                            Graphics szGraphics = canvas.image.getGraphics();
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(x, y1, 1, count);
                        }
                        else
                        {
                            while (inc < count)
                            {
                                bitmapRenderer.drawPixel(ROP, this.canvas, x, y1 + inc, pencolor);
                                inc++;
                            }
                        }
                        screenSession.refreshRegion(x, y1, 1, count + 1);
                        return;
                    }
                }
                else
                {
                    if (y2 < clipTop)
                        y2 = clipTop;
                    if (y1 > clipBottom)
                        y1 = clipBottom + 1;
                    int count;
                    if ((count = y1 - y2) > 0)
                    {
                        if (solidFill)
                        {
                            Graphics szGraphics = canvas.image.getGraphics();
                            szGraphics.setColor(new Color(col));
                            szGraphics.fillRect(x, y2, 1, count);
                        }
                        else
                        {
                            while (inc < count)
                            {
                                bitmapRenderer.drawPixel(ROP, this.canvas, x, y2 + inc, pencolor);
                                inc++;
                            }
                        }
                        screenSession.refreshRegion(x, y2, 1, count + 1);
                        return;
                    }
                }
        }
    }

    /**
     * Applies the order's opcode to the destination only. The null pixel array and zero source
     * stride tell BitmapRenderer there is no source image. The clipping steps match fillRect, but
     * an empty result returns before any drawing or refresh.
     */
    public final void drawDestBlt(DestBltOrder oc)
    {
        int x1 = oc.getX();
        int y1 = oc.getY();
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int width = oc.getWidth();
        int height = oc.getHeight();
        int right = x1 + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x1 < clipLeft)
            x1 = clipLeft;
        width = right - x1 + 1;

        int bottom = y1 + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y1 < clipTop)
            y1 = clipTop;
        height = bottom - y1 + 1;
        if ((width <= 0) || (height <= 0))
            return;

        bitmapRenderer.drawPixels(oc.getOpcode(), canvas, this.width, x1, y1, width, height, null, 0, 0, 0);
        screenSession.refreshRegion(x1, y1, width, height);
    }

    /**
     * Copies a block of the screen onto another spot of the same screen. Both the source and the
     * target are this canvas.
     */
    public final void drawScreenBlt(ScreenBltOrder oc)
    {
        int x1 = oc.getX();
        int y1 = oc.getY();
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int width = oc.getWidth();
        int height = oc.getHeight();
        int scanx = oc.getSrcX();
        int scany = oc.getSrcY();
        int right = x1 + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x1 < clipLeft)
            x1 = clipLeft;
        width = right - x1 + 1;

        int bottom = y1 + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y1 < clipTop)
            y1 = clipTop;
        height = bottom - y1 + 1;
        if ((width <= 0) || (height <= 0))
            return;

        // Shifts the source point by the amount the clip moved the target. Example: clipLeft 10,
        // order x 4 and srcX 100 give x1 10 and scanx 106, so the pixels still line up.
        scanx += x1 - oc.getX();
        scany += y1 - oc.getY();
        // canvas.copyViaRenderer chooses between a renderer pass over the canvas pixels with
        // surface-width stride and the Graphics-based drawImage path.
        if (canvas.copyViaRenderer)
            bitmapRenderer.drawPixels(oc.getOpcode(), canvas, this.width, x1, y1, width, height, null, this.width, scanx, scany);
        else
            drawImage(oc.getOpcode(), bitmapRenderer, canvas, canvas.bufferedImage, x1, y1, width, height, scanx, scany, this.width);
        screenSession.refreshRegion(x1, y1, width, height);
    }

    /**
     * For opCopy, Graphics.drawImage copies the source rectangle at the same size. Every other ROP
     * reads the source block with getRGB and blends it through the renderer. w1 replaces width
     * unless scanw is smaller than width and positive; in that case the narrower scanw is used
     * both for reading and for drawing.
     */
    private static void drawImage(int ROP, BitmapRenderer renderer, Canvas targetCanvas, BufferedImage sourceImage, int x1, int y1, int width,
                                  int height, int scanx, int scany, int scanw)
    {
        if (ROP == opCopy)
            targetCanvas.image.getGraphics().drawImage(sourceImage, x1, y1, x1 + width, y1 + height, scanx, scany, scanx + width, scany + height, null);
        else
        {
            int w1 = scanw;
            if ((w1 >= width) || (w1 <= 0))
            {
                w1 = width;
            }
            int[] intarray = sourceImage.getRGB(scanx, scany, w1, height, null, 0, w1);
            renderer.drawPixels(ROP, targetCanvas, w1, x1, y1, w1, height, intarray, w1, 0, 0);
        }
    }

    /**
     * Draws a cached bitmap through the clipped rectangle. The source offset is adjusted the same
     * way as in drawScreenBlt.
     */
    public final void drawMemBlt(MemBltOrder bdata)
    {
        int x1 = bdata.getX();
        int y1 = bdata.getY();
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int width = bdata.getWidth();
        int height = bdata.getHeight();
        int scanx = bdata.getSrcX();
        int scany = bdata.getSrcY();
        int right = x1 + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x1 < clipLeft)
            x1 = clipLeft;
        width = right - x1 + 1;

        int bottom = y1 + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y1 < clipTop)
            y1 = clipTop;
        height = bottom - y1 + 1;
        if ((width <= 0) || (height <= 0))
            return;

        scanx += x1 - bdata.getX();
        scany += y1 - bdata.getY();

        try
        {
            // Cache id 255 selects an offscreen image, drawn through drawImage. Other ids fetch a
            // Bitmap whose own width is the stride for its pixel array.
            if (bdata.getCacheId() == 255)
            {
                BufferedImage offscreenbmp = cacheManager.getOffscreenBitmap(bdata.getCacheIndex());
                drawImage(bdata.getOpcode(), bitmapRenderer, canvas, offscreenbmp, x1, y1, width, height, scanx, scany,
                          this.width);
            }
            else
            {
                Bitmap b = cacheManager.getBitmap(bdata.getCacheId(), bdata.getCacheIndex());
                bitmapRenderer.drawPixels(bdata.getOpcode(), canvas, this.width, x1, y1, width, height, b.getPixels(), b.getWidth(), scanx, scany);
            }
            // The refresh is inside the try, so a failed lookup or draw skips both the drawing and
            // the refresh without any signal.
            screenSession.refreshRegion(x1, y1, width, height);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Clips without the early rejection the public callers perform first, then builds a full pixel
     * block for the renderer. Style 2 draws nothing, style 0 fills with forecolor, and style 3
     * tiles an 8x8 pattern. Any other style is only logged.
     */
    private void fillBrushPattern(int op, int x, int y, int width, int height, int forecolor, int backcolor,
                                  Brush brush)
    {
        int right = x + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x < clipLeft)
            x = clipLeft;
        width = right - x + 1;

        int bottom = y + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y < clipTop)
            y = clipTop;
        height = bottom - y + 1;
        if ((width <= 0) || (height <= 0))
            return;

        switch (brush.getStyle())
        {
            case 2:
                break;
            case 0:
                // The solid style ignores backcolor and lets op decide how forecolor combines with
                // the canvas.
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++)
                {
                    pixels[i] = forecolor;
                }
                bitmapRenderer.drawPixels(op, canvas, this.width, x, y, width, height, pixels, width, 0, 0);
                screenSession.refreshRegion(x, y, width, height);
                break;
            case 3:
                int xorigin = brush.getXOrigin();
                int yorigin = brush.getYOrigin();
                // The pattern rows are read bottom-up and inverted into the shared brushBits
                // buffer. Example: nbits[0] = ~bits[7], so a bit that was clear in the last source
                // row selects forecolor in row 0.
                byte[] bits = brush.getPattern();
                byte[] nbits = brushBits;
                for (int i = 0; i < 8; i++)
                {
                    nbits[i] = ((byte) ~bits[(7 - i)]);
                }
                pixels = new int[width * height];
                int pixelindex = 0;
                for (int yi = 0; yi < height; yi++)
                {
                    for (int xi = 0; xi < width; xi++)
                    {
                        // Masking with 7 keeps pattern coordinates in 0..7 even for negative
                        // differences, because in two's complement (-1) & 7 = 7. The tile is
                        // therefore anchored at the brush origin rather than at the rectangle
                        // corner.
                        int xx = (x + xi - xorigin) & 7;
                        int yy = (y + yi - yorigin) & 7;
                        // xx is below 8, so xx / 8 is 0 and the byte is nbits[yy]. Because >>
                        // binds tighter than &, the test is bit 128 >> xx, with the most
                        // significant bit leftmost. Example: x = 3, y = 10, origin 0 gives xx 3,
                        // yy 2, and tests 0x10 of nbits[2].
                        if ((nbits[(yy + xx / 8)] & 128 >> xx % 8) != 0)
                            pixels[pixelindex] = forecolor;
                        else
                            pixels[pixelindex] = backcolor;
                        pixelindex++;
                    }
                }
                bitmapRenderer.drawPixels(op, canvas, this.width, x, y, width, height, pixels, width, 0, 0);
                screenSession.refreshRegion(x, y, width, height);
                break;
            default:
                System.out.println("Unsupported brush style " + brush.getStyle());
        }
    }

    /**
     * Only the start-point rejection happens here; fillBrushPattern trims the rest of the
     * rectangle.
     */
    public final void drawPatBlt(PatBltOrder pb)
    {
        Brush brush = pb.getBrush();
        int x1 = pb.getX();
        int y1 = pb.getY();
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int width = pb.getWidth();
        int height = pb.getHeight();
        int forecolor = pb.getForeColor();
        int backcolor = pb.getBackColor();

        fillBrushPattern(pb.getOpcode(), x1, y1, width, height, forecolor, backcolor, brush);
    }

    /**
     * Combines a cached source bitmap with the order's brush in fixed op sequences chosen by the
     * order's opcode. The source offset follows the clip shift as in drawMemBlt. Only the
     * fillBrushPattern calls report refresh regions.
     */
    public final void drawTriBlt(TriBltOrder tb)
    {
        int x1 = tb.getX();
        int y1 = tb.getY();
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int width = tb.getWidth();
        int height = tb.getHeight();
        int scanx = tb.getSrcX();
        int scany = tb.getSrcY();
        int forecolor = tb.getForeColor();
        int backcolor = tb.getBackColor();
        Brush brush = tb.getBrush();

        int right = x1 + width - 1;
        if (right > clipRight)
            right = clipRight;
        if (x1 < clipLeft)
            x1 = clipLeft;
        width = right - x1 + 1;

        int bottom = y1 + height - 1;
        if (bottom > clipBottom)
            bottom = clipBottom;
        if (y1 < clipTop)
            y1 = clipTop;
        height = bottom - y1 + 1;
        if ((width <= 0) || (height <= 0))
            return;

        scanx += x1 - tb.getX();
        scany += y1 - tb.getY();

        int cacheid = tb.getCacheId();
        int cacheindex = tb.getCacheIndex();
        try
        {
            Bitmap b = null;
            BufferedImage offscreenbmp = null;
            // The source is fetched once up front. Exactly one of offscreenbmp and b is set, and
            // the id test is repeated in each case to pick the matching draw call.
            if (cacheid == 255)
                offscreenbmp = cacheManager.getOffscreenBitmap(cacheindex);
            else
                b = cacheManager.getBitmap(cacheid, cacheindex);
            switch (tb.getOpcode())
            {
                // Opcode 184 runs three passes over the same rectangle: the pattern with opXor,
                // the source with opAnd, then the pattern with opXor again. The pattern is rebuilt
                // for the second pass.
                case 184:
                    fillBrushPattern(opXor, x1, y1, width, height, forecolor, backcolor, brush);
                    if (cacheid == 255)
                    {
                        drawImage(opAnd, bitmapRenderer, canvas, offscreenbmp, x1, y1, width, height, scanx, scany,
                                  this.width);
                    }
                    else
                    {
                        bitmapRenderer.drawPixels(opAnd, canvas, this.width, x1, y1, width, height, b.getPixels(), b.getWidth(), scanx, scany);
                    }
                    fillBrushPattern(opXor, x1, y1, width, height, forecolor, backcolor, brush);
                    break;
                // Opcode 192 copies the source and then applies the pattern with opAnd.
                case 192:
                    if (cacheid == 255)
                    {
                        drawImage(opCopy, bitmapRenderer, canvas, offscreenbmp, x1, y1, width, height, scanx, scany,
                                  this.width);
                    }
                    else
                    {
                        bitmapRenderer.drawPixels(opCopy, canvas, this.width, x1, y1, width, height, b.getPixels(), b.getWidth(), scanx, scany);
                    }
                    fillBrushPattern(opAnd, x1, y1, width, height, forecolor, backcolor, brush);
                    break;
                // Opcode 105 applies the source with opXor and then the pattern with opXnor.
                case 105:
                    if (cacheid == 255)
                        drawImage(opXor, bitmapRenderer, canvas, offscreenbmp, x1, y1, width, height, scanx, scany,
                                  this.width);
                    else
                    {
                        bitmapRenderer.drawPixels(opXor, canvas, this.width, x1, y1, width, height, b.getPixels(), b.getWidth(), scanx, scany);
                    }
                    fillBrushPattern(opXnor, x1, y1, width, height, forecolor, backcolor, brush);
                    break;
                // Unlisted opcodes are logged and fall back to a plain source copy with no brush
                // pass.
                default:
                    System.out.println("Unimplemented Triblt opcode:" + tb.getOpcode());
                    if (cacheid == 255)
                        drawImage(opCopy, bitmapRenderer, canvas, offscreenbmp, x1, y1, width, height, scanx, scany,
                                  this.width);
                    else
                    {
                        bitmapRenderer.drawPixels(opCopy, canvas, this.width, x1, y1, width, height, b.getPixels(), b.getWidth(), scanx, scany);
                    }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Reads a one- or two-byte signed integer and advances offset[0], which is a one-element array
     * so the caller's position moves with it. Bit 7 of the first byte asks for a second byte. Bit
     * 6 is the sign: when set, ORing with -64 sign-extends, otherwise the low six bits are kept.
     * Examples: 0x05 gives 5, 0x7F gives -1, 0x81 0x00 gives 256, and 0xC0 0x00 gives -64 << 8 =
     * -16384.
     */
    static int readCompressedInt(byte[] deltas, int[] offset)
    {
        int leading = deltas[offset[0]] & 0xFF;
        offset[0] += 1;
        int twoBytes = leading & 0x80;
        if ((leading & 0x40) != 0)
            leading |= -64;
        else
            leading &= 63;
        if (twoBytes != 0)
        {
            leading <<= 8;
            leading |= deltas[offset[0]] & 0xFF;
            offset[0] += 1;
        }
        return leading;
    }

    /**
     * All four bounds are inclusive, matching the clip fields.
     */
    private boolean isInsideClip(int x, int y)
    {
        if ((x >= clipLeft) && (x <= clipRight) && (y >= clipTop) && (y <= clipBottom))
            return true;
        return false;
    }

    /**
     * Writes the pixel only inside the clip. For a pixel outside, it records the first clip edge
     * crossed into clipBox, using slot 0 for left, 1 for top, 2 for right and 3 for bottom.
     * Because the tests form an else chain, a pixel outside two edges records only one of them.
     */
    private void plotPixel(int x, int y, int col)
    {
        if (x < clipLeft)
        {
            clipBox[0] = clipLeft;
            return;
        }
        if (x > clipRight)
        {
            clipBox[2] = clipRight;
            return;
        }
        if (y < clipTop)
        {
            clipBox[1] = clipTop;
            return;
        }
        if (y > clipBottom)
        {
            clipBox[3] = clipBottom;
            return;
        }
        canvas.setPixel(x, y, col);
    }

    /**
     * Expands a 1-bit mask with the most significant bit first, where every row starts on a fresh
     * byte. Example: width 10 uses bytes 0 and 1 for row 0, then row 1 starts at byte 2. ROP 0
     * paints only set bits in forecolor and leaves clear bits untouched. Any other ROP paints
     * clear bits in backcolor as well, and the ROP value is not otherwise applied. The mask must
     * hold at least one byte, since it is read before the loop.
     */
    public final void drawBitmapMask(int ROP, int x1, int y1, int width, int height, byte[] mask, int backcolor,
                                     int forecolor)
    {
        if ((x1 > clipRight) || (y1 > clipBottom))
        {
            return;
        }
        int ii = x1;
        int yy = y1;
        int bitmask = 128;

        int maskIndex = 0;
        int x_orig = ii;
        clipBox[0] = x_orig;
        clipBox[1] = yy;
        clipBox[2] = width;
        clipBox[3] = height;
        int origwidth = width;
        byte bits = mask[maskIndex];
        if (ROP == 0)
        {
            for (int jj = 0; jj < height; jj++)
            {
                for (int ww = 0; ww < width; ww++)
                {
                    if (bitmask == 0)
                    {
                        maskIndex++;
                        bitmask = 128;
                        bits = mask[maskIndex];
                    }
                    if ((bits & bitmask) != 0)
                        plotPixel(ii, yy, forecolor);
                    ii++;
                    bitmask >>= 1;
                }
                ii = x_orig;
                yy++;
                maskIndex++;
                bitmask = 128;
                // Only row starts wrap. A mask shorter than height rows repeats from its first
                // byte, but a row that runs past the end within a row is not wrapped.
                if (maskIndex == mask.length)
                    maskIndex = 0;
                bits = mask[maskIndex];
            }
        }
        else
        {
            for (int jj = 0; jj < height; jj++)
            {
                for (int ww = 0; ww < width; ww++)
                {
                    if (bitmask == 0)
                    {
                        maskIndex++;
                        bitmask = 128;
                        bits = mask[maskIndex];
                    }
                    if ((bits & bitmask) != 0)
                        plotPixel(ii, yy, forecolor);
                    else
                        plotPixel(ii, yy, backcolor);
                    ii++;
                    bitmask >>= 1;
                }
                ii = x_orig;
                yy++;
                maskIndex++;
                bitmask = 128;
                if (maskIndex == mask.length)
                    maskIndex = 0;
                bits = mask[maskIndex];
            }
        }
        // If plotPixel stored clipRight in the width slot, subtracting x gives the clipped width.
        // Example: x 790, width 20 and clipRight 799 give 799 - 790 = 9. A result of zero or less
        // means nothing visible changed, so no refresh is sent.
        if (origwidth != clipBox[2])
        {
            clipBox[2] -= clipBox[0];
            if (clipBox[2] <= 0)
                return;
        }
        // Same conversion for height. It applies when plotPixel replaced the height slot with
        // clipBottom.
        if (height != clipBox[3])
        {
            clipBox[3] -= clipBox[1];
            if (clipBox[3] <= 0)
                return;
        }
        screenSession.refreshRegion(clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
    }

    /**
     * Uses the same 31-based formula and the same null result of 0 as
     * java.util.Arrays.hashCode(byte[]). Equal arrays always give equal values, but different
     * arrays can collide, so a match identifies a shape only probabilistically.
     */
    private static int hashBytes(byte[] array)
    {
        if (array == null) return 0;
        int result = 1;
        int len = array.length;
        for (int i = 0; i < len; i++)
            result = 31 * result + array[i];
        return result;
    }

    /**
     * Looks up the mask hash and, on a match, overwrites the caller's bits array with a stored
     * run-length pattern, replacing the sent pixel bytes. It returns a shape flag of 0 or 1, which
     * createXorCursor forwards to setCursorImage. An unmatched hash leaves cursorData empty, so
     * bits are untouched and the flag is 0.
     */
    private int loadCursorData(byte[] mask, byte[] bits)
    {
        // use a hash to tag cursors
        String cursorData = "";
        int cursorId = hashBytes(mask);
        int cursorShape = 0;
        switch (cursorId)
        {
            case -2082431439:
                cursorData = cursorDataGrip;
                break;
            case -2052739942:
                cursorData = cursorDataHand;
                break;
            case -1986565913:
                cursorData = cursorDataZoom;
                break;
            case -1966895063:
                cursorData = cursorDataResize;
                break;
            case -1699224270:
                cursorData = cursorDataArrow;
                break;
            case -1695388951:
                cursorData = cursorDataIBeam;
                break;
            case -1648865055:
                cursorData = cursorDataCustom;
                break;
            case -1033301620:
                cursorData = cursorDataSplit;
                break;
            case -396178465:
                cursorData = cursorDataHelp;
                break;
            case 186850443:
                cursorData = cursorDataSizeEW;
                break;
            case 186857633:
                cursorData = cursorDataDrag;
                break;
            case 263180858:
                cursorData = cursorDataWait;
                break;
            case 443788946:
                cursorData = cursorDataCross;
                break;
            case 466617545:
                cursorData = cursorDataPen;
                break;
            case 574206665:
                cursorData = cursorDataLink;
                break;
            case 730613216:
                cursorData = cursorDataAlt;
                break;
            case 1094686018:
                cursorData = cursorDataUp;
                break;
            case 1115752341:
                // replace the start of the mask with a fixed one
                byte[] smallCursor = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, 0x0F,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, 0x0F,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, 0x0F,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x07,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x07,
                        (byte) 0xFF, (byte) 0xFF, 0x00, 0x07,
                        (byte) 0xFF, (byte) 0xFF, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xFE, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xFE, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xFC, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xF8, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xF8, 0x00, 0x03,
                        (byte) 0xFF, (byte) 0xF8, (byte) 0x80, 0x03,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x07,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x0F,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x3F,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x81, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x87, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x87, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x87, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0x87, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xCF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF};
                // Copies at most 128 table bytes over the caller's mask. A shorter mask is
                // overwritten in full, and bytes past index 127 keep their values.
                int arrLength = mask.length;
                if (arrLength > 128)
                {
                    arrLength = 128;
                }
                for (int i = 0; i < arrLength; i++)
                {
                    mask[i] = smallCursor[i];
                }
                cursorData = cursorDataCustom;
                break;
            case 1116596225:
                cursorShape = 1;
                // For this one mask hash, the bits hash picks the pattern and the flag starts at
                // 1. Unknown bits keep flag 1 with no replacement, and one listed value resets the
                // flag to 0.
                switch (hashBytes(bits))
                {
                    case -196620281:
                        cursorData = cursorDataFrame;
                        break;
                    case -1614165701:
                        cursorData = cursorDataFrameWide;
                        break;
                    case 336480445:
                        cursorData = cursorDataFrameBox;
                        break;
                    case 1192931849:
                        cursorData = cursorDataFrameTall;
                        break;
                    case -1935432261:
                        cursorData = cursorDataFrameAlt;
                        break;
                    case -1173855:
                        cursorShape = 0;
                        cursorData = cursorDataDefault;
                        break;
                    default:
                        cursorShape = 1;
                        break;
                }
                break;
            case 1315644117:
                cursorData = cursorDataText;
                break;
            case 1386228155:
                cursorData = cursorDataNo;
                break;
            case 1393170513:
                cursorData = cursorDataRotate;
                break;
            case 1545824917:
                cursorData = cursorDataBusy;
                break;
            case 1598704975:
                cursorData = cursorDataSizeNS;
                break;
            case 1653952369:
                cursorData = cursorDataSmall;
                break;
            case 1713924773:
                cursorData = cursorDataPointer;
                break;
            case 2136201410:
                cursorData = cursorDataMove;
                break;
            default:
                break;
        }
        // run-length data: "Zn" writes n zero bytes, "Fn" writes n 0xFF bytes
        if (cursorData.length() > 5)
        {
            // Writing starts at index 0 of bits. Example: "Z3:F6" writes three 0x00 bytes then six
            // 0xFF bytes. createXorCursor reads three bytes per pixel, so an F3 run sets one
            // pixel's colour bytes all to 0xFF. Segments starting with neither letter are skipped.
            String[] commands = cursorData.split(":");
            int byteIndex = 0;
            // If the runs total more bytes than bits holds, the index exception is caught and the
            // array stays partly overwritten.
            try
            {
                int z = 0;
                int f = 0;
                for (int commandIndex = 0; commandIndex < commands.length; commandIndex++)
                {
                    if (commands[commandIndex].startsWith("Z"))
                    {
                        z = Integer.parseInt(commands[commandIndex].substring(1));
                        for (int k = 0; k < z; k++)
                        {
                            bits[byteIndex] = ((byte) 0X00);
                            byteIndex += 1;
                        }
                    }
                    else if (commands[commandIndex].startsWith("F"))
                    {
                        f = Integer.parseInt(commands[commandIndex].substring(1));
                        for (int k = 0; k < f; k++)
                        {
                            bits[byteIndex] = ((byte) 0XFF);
                            byteIndex += 1;
                        }
                    }
                }
            }
            catch (Exception c)
            {
            }
        }
        return cursorShape;
    }

    /**
     * Read-only counterpart of loadCursorData: it never touches the arrays and only returns flag 1
     * for listed pairs of mask hash and bits hash, 0 otherwise. Within each inner switch, several
     * labels fall through to one shared assignment.
     */
    private int matchCursorMask(byte[] mask, byte[] bits)
    {
        int cursorShape = 0;
        int maskId = hashBytes(mask);
        int bitsId = hashBytes(bits);
        // use a hash to tag cursors
        switch (maskId)
        {
            case 1116596225:
                cursorShape = 1;
                switch (bitsId)
                {
                    case -1136692327:
                    case 87006639:
                    case 1357602776:
                    case 1672796897:
                    case 1212761765:
                    case 1666792705:
                    case -1439622729:
                    case -2006213759:
                    case -1230157999:
                    case -1986744873:
                    case -567824457:
                        break;
                    default:
                        cursorShape = 0;
                }
                break;
            case 1853233243:
                switch (bitsId)
                {
                    case -2006213759:
                    case 1243323:
                        cursorShape = 1;
                }
                break;
            case 1377963937:
                switch (bitsId)
                {
                    case 1403275521:
                        cursorShape = 1;
                        break;
                    case -1210663001:
                        cursorShape = 1;
                }
                break;
            case 680891589:
                switch (bitsId)
                {
                    case 1529952979:
                        cursorShape = 1;
                }
                break;
            case 1109121643:
                switch (bitsId)
                {
                    case 1666792705:
                        cursorShape = 1;
                        break;
                    case -912197457:
                        cursorShape = 1;
                }
                break;
            case 1547293117:
                switch (bitsId)
                {
                    case 962946177:
                        cursorShape = 1;
                        break;
                    case -466551401:
                        cursorShape = 1;
                }
                break;
            case -887382737:
                switch (bitsId)
                {
                    case -2042300309:
                        cursorShape = 1;
                }
                break;
            case -1844638241:
                switch (bitsId)
                {
                    case -107104748:
                        cursorShape = 1;
                }
                break;

        }
        return cursorShape;
    }

    /**
     * Create a monochrome cursor from its XOR bits and AND mask
     *
     * @param mask            The XOR bits
     * @param andMask The AND mask
     * @param cursorId        A number identifying the cursor
     * @return the cursor returned by getCursor
     */
    private Cursor createMaskedCursor(int hsx, int hsy, int width, int height, byte[] mask, byte[] andMask,
                                      int cursorId, int bitsPixel)
    {
        // Here mask carries the XOR bits and andMask the AND bits, and both use rows padded to
        // whole bytes. Any failure, such as an array too short for width and height, falls back to
        // a 1x1 cursor built by createXorCursor.
        boolean transparent = false;

        // use a hash to tag cursors
        int cursorShape = matchCursorMask(andMask, mask);
        try
        {
            // create an image map from the mask and andMask
            int scanline = (int) Math.floor((width + 7) / 8);
            // Integer division already truncates, so the floor has no effect; the value is
            // ceil(width / 8). Example: width 20 gives 3 bytes per row, and pixel x 17 of row 2
            // reads byte 2*3 + 2 = 8 at bit 1, which is 0x40.
            int[] pixeldata = new int[width * height];

            for (int i = 0; i < height; i++)
            {
                for (int ii = 0; ii < width; ii++)
                {
                    // Any clear AND bit marks the cursor as having see-through handling. Setting i
                    // and ii to their limits ends both loops at the first such bit.
                    if (!isBitSet(andMask[(i * scanline + ii / 8)], ii % 8))
                    {
                        transparent = true;
                        i = height;
                        ii = width;
                    }
                }
            }

            // In this mode a set XOR bit gives -1, which is opaque white in ARGB. Otherwise a
            // clear AND bit gives opaque black and a set AND bit gives 0, which is fully
            // transparent.
            if (transparent)
            {
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        int idx = y * width + x;
                        int bitno = x % 8;
                        int offset2 = y * scanline + x / 8;

                        // check mask bit
                        int pixel = 0;
                        if (isBitSet(mask[offset2], bitno))
                            pixel = -1;

                        // check andMask bit
                        if (!isBitSet(andMask[offset2], bitno) && (pixel != -1))
                            pixel = 0xFF000000;

                        pixeldata[idx] = pixel;
                    }
                }
            }
            else
            {
                // When every AND bit is set, XOR bits alone decide: set gives opaque black, clear
                // gives transparent.
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        int idx = y * width + x;
                        int bitno = x % 8;
                        int offset2 = y * scanline + x / 8;
                        int pixel = 0;
                        if (isBitSet(mask[offset2], bitno))
                            pixel = 0xFF000000;
                        pixeldata[idx] = pixel;
                    }
                }
            }
            // MemoryImageSource with no colour model uses the default ARGB model, so alpha 0
            // pixels are transparent and 0xFF000000 is opaque black.
            Image cursor = java.awt.Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(width, height, pixeldata, 0, width));

            screenSession.setCursorImage(hasOpaquePixel(pixeldata), cursor, cursorId, width, height, cursorShape, hsx, hsy);
        }
        catch (Exception e)
        {
            byte[] onebit = new byte[1];
            byte[] therest = new byte[24];
            onebit[0] = Byte.MIN_VALUE;
            return createXorCursor(0, 0, 1, 1, onebit, therest, cursorId);
        }
        // An id of -1 is mapped to 0 before the lookup. Both get the default cursor from the shown
        // getCursor, which returns the wait cursor only for 1.
        if (cursorId == -1) cursorId = 0;
        return getCursor(cursorId);
    }

    /**
     * Create a cursor from an AND mask and colour pixel data
     *
     * @param mask      The AND mask
     * @param xorData   The cursor pixel data
     * @param cursorId  A number identifying the cursor
     * @param bitsPixel The colour depth of the pixel data
     * @return the cursor returned by getCursor
     */
    public final Cursor createColorCursor(int hsx, int hsy, int width, int height, byte[] mask, byte[] xorData,
                                          int cursorId, int bitsPixel)
    {
        // One-bit data goes to createMaskedCursor with the arguments swapped into its order:
        // xorData as the XOR bits and mask as the AND bits.
        if (bitsPixel == 1)
        {
            return createMaskedCursor(hsx, hsy, width, height, xorData, mask, cursorId, 8);
        }

        // use a hash to tag cursors
        int cursorShape = matchCursorMask(mask, xorData);

        try
        {
            // create an image map from the mask and xorData
            int Bpp = (bitsPixel + 7) / 8; // 2 bytes at 15 bpp
            // Bytes per pixel rounds up, giving 2 at 15 or 16 bpp, 3 at 24 and 4 at 32. The AND
            // mask uses byte-padded rows, as in createMaskedCursor, while pixel rows are packed
            // with no padding.
            int scanline = (int) Math.floor((width + 7) / 8);

            int[] pixeldata = new int[width * height];

            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int idx = y * width + x;
                    int bitno = x % 8;
                    int offset2 = y * scanline + x / 8;
                    int offset = idx * Bpp;

                    // check for non-transparent pixel
                    int pixel = readPixel(xorData, offset, bitsPixel);

                    // Any non-zero colour is made fully opaque. A zero colour is opaque black when
                    // its AND bit is clear and stays fully transparent when the bit is set.
                    if (pixel != 0)
                    {
                        // clear transparent bits
                        pixel |= 0xFF000000;
                    }
                    else
                    {
                        // check mask bit (only if not transparent)
                        if (!isBitSet(mask[offset2], bitno))
                            pixel = 0xFF000000;
                    }
                    pixeldata[idx] = pixel;
                }
            }
            // Flips the image vertically because the source rows are stored bottom-up. With height
            // 32, source row 0 becomes output row 31. A width of 0 makes the division throw, which
            // the catch below turns into the fallback cursor.
            int w = width;
            int[] src = pixeldata;
            int h = src.length / w;
            int[] trg = new int[src.length];
            Object[] linesSrc = new Object[h];
            // copy and reverse lines

            for (int y = 0; y < h; y++)
            {
                int[] lineSrc = new int[w];
                int pos = y * w;
                for (int x = 0; x < w; x++)
                {
                    lineSrc[x] = src[x + pos];
                }
                linesSrc[y] = lineSrc;
            }
            Object[] linesTrg = new Object[h];

            for (int y = 0, y2 = h - 1; y < h; y++, y2--)
            {
                linesTrg[y2] = linesSrc[y];
            }
            for (int y = 0; y < h; y++)
            {
                int[] lineTrg = (int[]) linesTrg[y];
                int pos = y * w;
                for (int x = 0; x < w; x++)
                {
                    trg[x + pos] = lineTrg[x];
                }
            }
            Image cursor = java.awt.Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(width, height, trg, 0, width));

            screenSession.setCursorImage(hasOpaquePixel(trg), cursor, cursorId, width, height, cursorShape, hsx, hsy);
        }
        catch (Exception e)
        {
            byte[] onebit = new byte[1];
            byte[] therest = new byte[24];
            onebit[0] = Byte.MIN_VALUE;
            return createXorCursor(0, 0, 1, 1, onebit, therest, cursorId);
        }
        return getCursor(cursorId);
    }


    // helper method for cursor reconstruction
    private static int readPixel(byte[] xorData, int offset, int bitsPixel)
    {
        // Colour bytes are little-endian, blue first. 32 bpp reads the same three bytes as 24 bpp
        // and ignores the fourth. 15 and 16 bpp assemble a two-byte word and let Bitmap convert
        // it. Index errors in the 32 and 16 bpp paths reach the caller's catch, while the 15 bpp
        // and default paths return 0.
        if (bitsPixel == 32)
        {
            return ((xorData[offset + 2] << 16) & 0x00ff0000) | ((xorData[offset + 1] << 8) & 0x0000ff00)
                | (xorData[offset] & 0x000000ff);
        }
        else if (bitsPixel == 16)
        {
            return Bitmap.convert16BitColor(((xorData[offset + 1] << 8) & 0x0000ff00) | (xorData[offset] & 0x000000ff));
        }
        else if (bitsPixel == 15)
        {
            try
            {
                return Bitmap.convert15BitColor((((xorData[offset + 1] << 8) & 0x0000ff00) | (xorData[offset] & 0x000000ff)));
            }
            catch (Exception c)
            {
                return 0;
            }
        }
        else
        {
            try
            {
                return ((xorData[offset + 2] << 16) & 0x00ff0000) | ((xorData[offset + 1] << 8) & 0x0000ff00)
                    | (xorData[offset] & 0x000000ff);
            }
            catch (Exception c)
            {
                return 0;
            }
        }
    }

    // helper method for cursor reconstruction
    private static boolean isBitSet(byte b, int bit)
    {
        // Bit 0 is the most significant bit. The byte is sign-extended, but masking with a single
        // bit of at most 0x80 leaves a non-negative value, so the test works for negative bytes
        // too.
        if ((b & (1 << (7 - bit))) > 0) return true;
        return false;
    }

    /**
     * loadCursorData runs first and may overwrite both mask and xorData with stored data before
     * decoding. Nothing here catches exceptions, so arrays shorter than width and height imply
     * throw to the caller.
     */
    public final Cursor createXorCursor(int hsx, int hsy, int width, int height, byte[] mask, byte[] xorData,
                                        int cursorId)
    {
        // use a hash to tag cursors
        int cursorShape = loadCursorData(mask, xorData);
        int offset1 = 0;
        int offset2 = 0;
        Point p = new Point(hsx, hsy);
        // create an image map from the mask and xorData
        int scanline = width / 8;
        byte[] maskarray = new byte[width * height];
        int[] pixelarray = new int[width * height];

        // decode the mask
        int databuffersize = (width * height) - width;
        // Rows are written bottom-up: source row y lands at output row height-1-y. A clear AND bit
        // is stored as 1.
        for (int y = 0; y < height; y++)
        {
            int index = databuffersize - y * width;
            for (int x = 0; x < scanline; x++)
            {
                for (int bitmask = 0x80; bitmask > 0; bitmask >>= 1)
                {
                    if ((mask[offset2] & bitmask) == 0)
                        maskarray[index] = 1;
                    else
                        maskarray[index] = 0;
                    index++;
                }
                offset2++;
            }
        }
        // decode the pixels
        databuffersize = (width * height) - width;
        // Pixels are three bytes each, blue first, with no row padding, and are flipped vertically
        // the same way as the mask.
        for (int y = 0; y < height; y++)
        {
            int index = databuffersize - y * width;
            for (int x = 0; x < width; x++)
            {
                pixelarray[index] = ((xorData[offset1 + 2] << 16) & 0x00ff0000)
                    | ((xorData[offset1 + 1] << 8) & 0x0000ff00) | (xorData[offset1] & 0x000000ff);
                offset1 += 3;
                index++;
            }
        }
        // now synthesise the data
        int mask_idx = 0;
        int pixel_idx = 0;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // An AND bit that was set together with a non-zero colour inverts the colour and
                // makes it opaque. Example: 0x00FFFFFF XOR all ones gives 0xFF000000, which
                // becomes opaque black. An AND bit that was clear makes the pixel opaque even when
                // the colour is 0. An AND bit that was set with colour 0 stays 0, which is
                // transparent.
                if ((maskarray[mask_idx] == 0) && (pixelarray[pixel_idx] != 0))
                {
                    // xor pixel is present
                    pixelarray[pixel_idx] ^= 0xffffffff;
                    pixelarray[pixel_idx] |= 0xff000000;
                }
                else if ((maskarray[mask_idx] == 1) || (pixelarray[pixel_idx] != 0))
                {
                    pixelarray[pixel_idx] |= 0xff000000;
                }
                pixel_idx++;
                mask_idx++;
            }
        }
        Image cursor = java.awt.Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(width, height, pixelarray, 0, width));
        screenSession.setCursorImage(hasOpaquePixel(pixelarray), cursor, cursorId, width, height, cursorShape, hsx, hsy);
        return getCursor(cursorId);
    }

    // false only for a fully transparent cursor of more than 1000 pixels
    private static boolean hasOpaquePixel(int[] pixels)
    {
        boolean hasOpaquePixel = false;
        for (int pixel : pixels)
        {
            if (pixel != 0)
            {
                hasOpaquePixel = true;
                break;
            }
        }
        // Example: an all-zero 32x32 cursor has 1024 pixels and returns false, while an all-zero
        // 16x16 cursor has 256 pixels and still returns true.
        if (!hasOpaquePixel && pixels.length > 1000)
        {
            return false;
        }
        return true;
    }

    protected Cursor getCursor(int cursorId)
    {
        // Only id 1 maps to a predefined AWT cursor. The custom image goes to screenSession
        // separately, and this return value is what every create method hands back.
        if (cursorId == 1)
        {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        return Cursor.getDefaultCursor();
    }

    public final void requestRefresh()
    {
        // inputHandler exists only after both setOrderProcessor and setDecoder have run; before
        // that this call throws NullPointerException.
        inputHandler.requestRefresh();
    }
}

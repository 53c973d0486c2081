/*
 * Starts and configures a Netty-based gateway that serves a browser client and keeps a list of
 * RDP, RDG, SSH, VNC and flash targets. main reads files from the data folder and positional
 * arguments, repairs the client's settings.js and language.js, and starts a local sub web server.
 * Then it creates one NSIOServer per listening address and port; each instance owns a
 * ServerBootstrap, registers itself in the static servers map, adds a shutdown hook and binds in
 * startServer. Nearly all configuration is kept in public static fields that other classes read,
 * so main must finish parsing before the instances and background threads rely on them.
 */
package com.selranex.socketjw;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.example.http.snoop.HttpSnoopServer;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * One instance per listening address and port. Static members hold the configuration shared by
 * every instance and by other classes, and main fills them and creates the instances.
 */
public class NSIOServer {
    /**
     * Guards the tls.bin check in loadTlsFlag.
     */
    private static final Object tlsLock = new Object();
    /**
     * Held while the secure constructor installs the cert.jks bytes into TlsKeyStore.keyStoreData.
     */
    public static final Object sslKeyLock = new Object();
    /**
     * Starts as the JVM's current directory. main collapses doubled separators and strips trailing
     * ones, and the wwwroot property can cut it back to a parent folder.
     */
    private static String workingDir = System.getProperty("user.dir");
    static final Object html5Lock = new Object();
    private static final Object settingsLock = new Object();
    private static final Object targetsLock = new Object();
    private static final Object sslCheckLock = new Object();
    private static final Object rdgLock = new Object();
    private static final Object rdpListLock = new Object();
    static final Object fileLock = new Object();
    static final Object printLock = new Object();
    public static Object[] printers = null;
    public static boolean debugFlag = false;
    public static String pcl6Printer = "";
    public static long pcl6Time = 0L;
    public static long pcl6Count = 0L;
    public static long pcl6Size = 0L;
    public static byte[] pcl6Data = null;
    /**
     * Argument template with %source% and %target% placeholders; the ps and xps templates below
     * start out the same.
     */
    public static String pcl6Args = "%source% %target%";
    public static String psPrinter = "";
    public static long psTime = 0L;
    public static long psCount = 0L;
    public static long psSize = 0L;
    public static byte[] psData = null;
    public static String psArgs = "%source% %target%";
    public static String xpsPrinter = "";
    public static long xpsTime = 0L;
    public static long xpsCount = 0L;
    public static long xpsSize = 0L;
    public static byte[] xpsData = null;
    public static String xpsArgs = "%source% %target%";
    public static boolean disablePrintPolling = false;
    public static boolean disableCgi = false;
    public static boolean rdpSslEnabled = true;
    public static boolean rdpCredSspEnabled = true;
    /**
     * Raw HashMap, replaced by a new empty map on every loadSettings call.
     */
    public static HashMap settingsMap = new HashMap<>();
    public static boolean hstsDisabled = true;
    public static boolean allowHttpOnFlash = false;
    public static boolean disableHttpOnHttps = false;
    public static boolean forceMutualAuth = false;
    public static boolean disableRdpCompression = false;
    public static boolean disableBrowserCompression = false;
    public static boolean disableOffscreenCache = false;
    public static boolean disableXhr = false;
    public static boolean disableNonNativeClients = false;
    public static boolean disableThirdPartRemove = false;
    /**
     * Set by set_clip_send_limit in settings.bin; loadSettings resets it to 102400 and stores -1
     * for any negative value.
     */
    public static int clipSendLimit = 102400;
    public static boolean disableHttpOnly = false;
    public static String httpOnlyDomainForward = "";
    public static String httpOnlyPortForward = "";
    public static String rdpList = "";
    /**
     * Overwritten by loadSslModule with the first three characters of java.version read as a
     * number.
     */
    public static double javaVersion = 1.6;
    public static int bufferSize = 65536;
    public static int halfBufferSize = 32768;
    public static boolean disableIpBalanceHeader = false;
    public static boolean disableXForward = false;
    public static boolean disableThirdPermMoved = false;
    public static String bindHost = "";
    public static int extraSubServerPort = 0;
    public static boolean rdpPortSuffix = false;
    /**
     * Two slots: main puts the RDP host in slot 0 and an int[] holding the RDP port in slot 1.
     */
    public static Object[] rdpTarget = new Object[2];
    public static WebSocketServerHandler webSocketHandler = null;
    public static long credentialsModified = -1L;
    public static String credentialsText = "";
    /**
     * Stays empty until getDataDir finds the jar's folder; only a successful lookup is cached
     * here.
     */
    public static String dataDir = "";
    /**
     * Folder under workingDir that holds the web content. dirpath.bin, the wwwroot property and
     * argument 10 can change it; subFolderUrl is the same path with forward slashes, written into
     * settings.js as W.startfolder.
     */
    public static String subFolder = "software";
    private static String subFolderUrl = "software";
    public static String webSubFolder = "";
    public static String webSubFolderPath = "";
    public static boolean shuttingDown = false;
    public static boolean balanceEnabled = false;
    public static boolean autoPortsEnabled = false;
    public static boolean domainBalanceEnabled = false;
    /**
     * Random UUID set at the start of main and printed with the startup line.
     */
    public static String instanceId = "";
    public static BufferedImage[] images = null;
    /**
     * Shared pool created in main; the first instance to shut down stops it and clears the field,
     * so later shutdowns skip it.
     */
    public static ExecutorService taskPool = null;
    public static String hostList = "";
    /**
     * Semicolon-separated host:port list, built once in main under targetsLock.
     */
    public static String allowedTargets = "";
    /**
     * main stores the http port at index 0 and the https port at index 1.
     */
    public static int[] ports = null;
    /**
     * Host and port of the sub web server. Arguments 4 and 5 set them, and a port of zero or less
     * makes main start a sub server itself on a free local port.
     */
    public static String subServerHost = "127.0.0.1";
    public static int subServerPort = 81;
    /**
     * Equals subServerPort unless main starts a separate HSTS server, which then gets its own free
     * port.
     */
    public static int hstsServerPort = 81;
    private static String localServerHost = "127.0.0.1";
    public static int localServerPort = 81;
    public static String sshHost = "127.0.0.1";
    public static int sshPort = 22;
    public static String rdpHost = "127.0.0.1";
    public static int rdpPort = 3389;
    public static boolean rdpPortNegated = false;
    public static String rdgHost = "127.0.0.1";
    public static int rdgPort = 443;
    public static String vncHost = "127.0.0.1";
    public static int vncPort = 5900;
    private static String flashHost = "127.0.0.1";
    public static int flashPort = 843;
    /**
     * Guards lazy creation of the client factories, the shared timer and the single
     * WebSocketServerHandler.
     */
    private static Object factoryLock = new Object();
    public static Object balanceLock = new Object();
    public static int httpPort = 80;
    public static int httpsPort = 443;
    public static boolean externalSubServer = true;
    /**
     * True unless tls.bin exists in the data folder; see loadTlsFlag.
     */
    public static boolean defaultTls = true;
    /**
     * Set on the first loadSslModule call, so the TLS module is loaded at most once per JVM.
     */
    private static boolean sslLoaded = false;
    /**
     * Per-instance Netty state, created in startServer and released in shutdown.
     */
    private ServerBootstrap bootstrap = null;
    private ExecutorService bossExecutor = null;
    private ExecutorService workerExecutor = null;
    private PipelineFactory pipelineFactory = null;
    private Channel channel;
    private String host = "";
    private int port;
    /**
     * True once startServer gets past the port check, even when the bind itself failed; shutdown
     * acts only when it is set.
     */
    private boolean started;
    public static ConcurrentHashMap<Channel, PortUnificationHandler> channelSessions = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, String> printServers = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Object[]> balanceRoutes = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, ContentHandler> contentHandlers = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, TasksContainer> sessionEntries = new ConcurrentHashMap<>();
    /**
     * One client channel factory per caller key, made on demand by getClientFactory.
     */
    private static ConcurrentHashMap<String, ClientSocketChannelFactory> clientFactories = new ConcurrentHashMap<>();
    /**
     * Instances keyed by port text. Instances on the same port but different hosts replace one
     * another here, and the last one started stays.
     */
    private static ConcurrentHashMap<String, NSIOServer> servers = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Object[]> loginHandles = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Object[]> hostPrinters = new ConcurrentHashMap<>();
    /**
     * Shared timer with a 250 ms tick for all client factories, created together with the first
     * factory.
     */
    private static HashedWheelTimer timer = null;
    public static String statusMessage = "";

    public static String getWorkingDir() {
        return workingDir;
    }

    /**
     * Returns the factory cached under key and creates it on first use. The unlocked lookup serves
     * the common case; the second lookup under factoryLock makes two threads racing on a new key
     * share one factory. A new factory gets its own cached boss pool, a worker pool of twice the
     * processor count (8 workers on 4 cores) and the shared timer.
     */
    public static ClientSocketChannelFactory getClientFactory(String key) {
        ClientSocketChannelFactory factory;
        if((factory = clientFactories.get(key)) == null) {
            synchronized(factoryLock) {
                // The timer is made once, inside the lock, before the first factory needs it.
                if(timer == null) {
                    timer = new HashedWheelTimer(Executors.defaultThreadFactory(), 250L, TimeUnit.MILLISECONDS);
                }

                ClientSocketChannelFactory existing;
                if((existing = clientFactories.get(key)) == null) {
                    // availableProcessors() << 1 doubles the processor count for the worker pool
                    // size.
                    NioClientSocketChannelFactory created = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), 1, new NioWorkerPool(Executors.newCachedThreadPool(), Runtime.getRuntime().availableProcessors() << 1), timer);
                    clientFactories.put(key, created);
                    return created;
                }
                return existing;
            }
        }
        return factory;
    }

    /**
     * Returns true when path is null or blank, when the folder already exists, or when it can be
     * made; any failure gives false. A trailing separator is added and then cut off again, so
     * "a/b" and "a/b/" both test the folder a/b.
     */
    public static boolean ensureDir(String path) {
        if(path != null && path.trim().length() != 0) {
            if(path != null && !path.endsWith(File.separator)) {
                path = path + File.separator;
            }

            try {
                File dir;
                // Only existence is checked, so a plain file with this name also returns true.
                if((dir = new File(path.substring(0, path.length() - 1))).exists()) {
                    return true;
                }
                try {
                    // false when the folder could not be made; one made meanwhile by another thread counts
                    return dir.mkdirs() || dir.isDirectory();
                } catch (Throwable e) {
                }
                return false;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    // Loads an image and scales it to a square whose side is a multiple of 4
    private static BufferedImage loadSquareImage(String path, boolean opaque) {
        // Any read or draw failure gives null, including the case where ImageIO.read returns null
        // because no reader fits the file.
        try {
            BufferedImage source;
            int width = (source = ImageIO.read(new File(path))).getWidth(null);
            int height = source.getHeight(null);
            // The longer side wins, then both sides are rounded up to the next multiple of 4: a
            // 10x7 image becomes 12x12, and the source is stretched to fill it.
            if(width > height) {
                height = width;
            } else if(width < height) {
                width = height;
            }

            while(width % 4 != 0) {
                ++width;
            }

            while(height % 4 != 0) {
                ++height;
            }

            BufferedImage result;
            Graphics2D graphics = (result = new BufferedImage(width, height, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB)).createGraphics();
            // For the opaque RGB target the Src composite copies pixels instead of blending them.
            if(opaque) {
                graphics.setComposite(AlphaComposite.Src);
            }

            graphics.drawImage(source, 0, 0, width, height, null);
            graphics.dispose();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Cuts the image into 4x4 tiles written as name_01.png ... name_16.png
    public static BufferedImage splitImageToTiles(String name, String folder, String subFolderName, boolean unused) {
        // A trailing ".png" in any case and any trailing dots are cut from name. The image is read
        // from folder/name.png and its tiles go into folder/subFolderName. The squared image is
        // returned, or null when the name ends up empty, the image cannot be loaded or the folder
        // cannot be made.
        if(name.toLowerCase().endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }

        while(name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }

        if(name.length() <= 0) {
            System.out.println("Imagename to short");
            return null;
        }

        String separator = System.getProperty("file.separator");
        BufferedImage image;
        if((image = loadSquareImage(folder + separator + name + ".png", false)) != null) {
            if(!ensureDir(folder + separator + subFolderName)) {
                System.out.println("Creating folder failed: " + folder + separator + subFolderName);
                return null;
            }

            int tileNumber = 0;
            // The image is square with a side divisible by 4, so every tile is a quarter of that
            // side in both directions: a 12x12 image gives 3x3 tiles.
            int tileWidth = image.getWidth(null) / 4;
            int tileHeight = image.getHeight(null) / 4;

            for(int row = 0; row < 4; row++) {
                for(int column = 0; column < 4; column++) {
                    try {
                        // Tiles are numbered row by row, so the first row holds 01 to 04 and tile
                        // 16 is the bottom-right one. The counter is raised before the write, so a
                        // tile that fails still uses up its number.
                        ++tileNumber;
                        BufferedImage tile = image.getSubimage(column * tileWidth, row * tileWidth, tileWidth, tileHeight);
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
                        ImageOutputStream imageStream = ImageIO.createImageOutputStream(buffer);
                        writer.setOutput(imageStream);
                        writer.write(null, new IIOImage(tile, null, null), null);
                        imageStream.flush();
                        buffer.flush();
                        byte[] bytes = buffer.toByteArray();
                        imageStream.close();
                        writer.dispose();
                        // Numbers below 10 get a leading zero, so the names run _01 to _16 and
                        // sort in order.
                        String suffix = tileNumber < 10 ? "0" + tileNumber : "" + tileNumber;

                        FileOutputStream output;
                        (output = new FileOutputStream(folder + separator + subFolderName + separator + name + "_" + suffix + ".png")).write(bytes);
                        output.close();
                    } catch (Exception e) {
                        System.out.println("Error> " + e.getMessage());
                    }
                }
            }
        }
        return image;
    }

    /**
     * Reads the whole file into an array sized from File.length(), looping because one read may
     * return fewer bytes. If the stream ends before the array is full, an exception names the
     * file.
     */
    public static byte[] readFileBytes(String path) throws Exception {
        File file = new File(path);
        InputStream input = new FileInputStream(file);
        byte[] bytes = new byte[(int)file.length()];
        int offset = 0;

        int read;
        while(offset < bytes.length && (read = input.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += read;
        }

        if(offset < bytes.length) {
            throw new Exception("Could not completely read file " + file.getName());
        }
        input.close();
        return bytes;
    }

    // Web folder (served files); the *.bin files live in getDataDir()
    public static String getBaseDir() {
        return getWorkingDir();
    }

    // Folder of the jar that contains dummy.txt
    public static synchronized String getDataDir() {
        // Synchronized, so the first caller resolves the folder while others wait; once cached,
        // the value is returned at once.
        if(dataDir.length() > 0) {
            return dataDir;
        }

        String dir;
        try {
            // file.encoding is set to UTF-8 around the decode and then put back to its previous
            // value.
            String encoding = System.getProperty("file.encoding");
            System.setProperty("file.encoding", "UTF-8");
            String resource = URLDecoder.decode(new Helpers().getClass().getClassLoader().getResource("dummy.txt").getFile(), "UTF-8");
            System.setProperty("file.encoding", encoding);
            // The resource path has the jar form "file:/opt/gw/app.jar!/dummy.txt". 5 drops
            // "file:", the '!' ends the jar path, and the jar's parent "/opt/gw" plus a separator
            // becomes dataDir. Outside a jar there is no '!', the substring throws and the
            // fallback is used.
            String parent = new File(resource.substring(5, resource.lastIndexOf("!"))).getParent().toString();
            dir = dataDir = parent + System.getProperty("file.separator");
        } catch (Exception e) {
            dir = workingDir + System.getProperty("file.separator") + subFolder + System.getProperty("file.separator");
        }
        return dir;
    }

    /**
     * The secure flag is not read here. Registers a shutdown hook for this instance and binds at
     * once, so construction returns only after startServer has finished.
     */
    private NSIOServer(int port, boolean secure, String[] args) {
        this.port = port;
        this.started = false;
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        this.startServer(args);
    }

    /**
     * Instance bound to host; when host is empty or does not resolve, startServer binds to all
     * local addresses instead.
     */
    private NSIOServer(int port, boolean secure, String[] args, String host) {
        this.host = host;
        // Runs only for the secure instance with at least two args. main passes four, so args[2]
        // and args[3] (default "secret") replace the passwords.
        if(args.length > 1 && secure) {
            System.out.println("SSL LAYER ACTIVATED!!!");
            // cert.jks is looked for in the data folder.
            String certPath = getDataDir() + "cert.jks";
            File certFile;
            // Without cert.jks only instructions are printed, and the key store data is left as it
            // was.
            if((certFile = new File(certPath)).exists()) {
                try {
                    byte[] bytes;
                    // Each byte is widened to a short with its sign, so 0xFF becomes -1; the array
                    // is exactly as long as the file.
                    short[] key = new short[(bytes = readFileBytes(certPath)).length];

                    for(int i = 0; i < key.length; ++i) {
                        key[i] = (short)bytes[i];
                    }

                    synchronized(sslKeyLock) {
                        org.jboss.netty.example.a.TlsKeyStore.keyStoreData = key;
                    }

                    System.out.println("Key set from cert.jks!!!");
                } catch (Exception e) {
                    System.out.println("Error while reading file!!!");
                }
            } else {
                System.out.println("cert.jks in html5 directory not found, use included key");
                System.out.println("but you can generate own key by using following syntax");
                System.out.println("keytool -genkey -alias jwts -keysize 2048 -validity 36500 -keyalg RSA -keypass secret -storepass secret -keystore cert.jks");
            }

            // also when cert.jks comes later (reread on request): there is no built-in key
            if(args.length > 3) {
                System.out.println("Using now own passwords for cert.jks");
                org.jboss.netty.example.a.TlsKeyStore.keyPassword = args[2];
                org.jboss.netty.example.a.TlsKeyStore.storePassword = args[3];
            }

            // The TLS module is loaded only after the key bytes and passwords are in place.
            loadSslModule();
        }

        // Both constructors end the same way: store the port, register a ShutdownHook, then bind.
        this.port = port;
        this.started = false;
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        this.startServer(args);
    }

    private static void printPortDisabled() {
        System.out.println("Server port was disabled!");
    }

    /**
     * Builds a Netty NIO server bootstrap with its own cached boss and worker pools, registers
     * this instance under its port and binds. Accepted sockets get TCP_NODELAY, and their receive
     * buffers adapt between 1 KB and 64 KB, starting at 1 KB.
     */
    private synchronized void startServer(String[] args) {
        this.bossExecutor = Executors.newCachedThreadPool();
        this.workerExecutor = Executors.newCachedThreadPool();
        this.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(this.bossExecutor, this.workerExecutor));
        this.bootstrap.setOption("child.tcpNoDelay", true);
        this.bootstrap.setOption("child.receiveBufferSizePredictorFactory", new AdaptiveReceiveBufferSizePredictorFactory(1024, 1024, 65536));
        // The instance is registered before binding, so the entry exists even when the bind fails.
        servers.put("" + this.port, this);

        // One WebSocketServerHandler serves all instances; the first instance to start creates and
        // initializes it.
        synchronized(factoryLock) {
            if(webSocketHandler == null) {
                (webSocketHandler = new WebSocketServerHandler()).init();
            }
        }

        // The pipeline factory is given this instance before the bind, so every accepted
        // connection gets a pipeline from it.
        this.pipelineFactory = new PipelineFactory(this);
        this.bootstrap.setPipelineFactory(this.pipelineFactory);
        String label = "";

        try {
            // With a host, it is resolved first. A host that does not resolve is dropped, the log
            // label is cleared and the bind falls back to the wildcard address on the same port.
            if(this.host.length() > 0) {
                label = this.host + ":";
                InetSocketAddress address;
                try {
                    address = new InetSocketAddress(this.host, this.port);
                } catch (Exception e) {
                    address = null;
                }

                if(address == null || address.isUnresolved()) {
                    this.host = "";
                    label = "";
                    if(this.port > 0) {
                        address = new InetSocketAddress(this.port);
                    }
                }

                // A port of zero or less disables the instance: it logs, returns and leaves
                // started false, so shutdown does nothing for it.
                if(this.port <= 0) {
                    printPortDisabled();
                    return;
                }

                this.channel = this.bootstrap.bind(address);
            } else {
                if(this.port <= 0) {
                    printPortDisabled();
                    return;
                }

                this.channel = this.bootstrap.bind(new InetSocketAddress(this.port));
            }

            System.out.println("Server Started at port [" + label + this.port + "]");
        } catch (Exception e) {
            System.out.println("Error binding to port [" + label + this.port + "]");
        }

        this.started = true;
    }

    /**
     * Called from the ShutdownHook registered for each instance. The global shuttingDown flag and
     * the shared taskPool are handled before the started check, so even an instance that never
     * bound takes part in them.
     */
    public final void shutdown() {
        shuttingDown = true;
        if(taskPool != null) {
            taskPool.shutdown();
            taskPool = null;
        }

        if(!this.started) {
            return;
        }

        System.out.println("Server shutting down: " + this.port);
        // Every started instance cancels WebSocketServerHandler's timers on its own shutdown.
        WebSocketServerHandler.cancelTimers();
        // null when the bind failed; the bootstrap's threads are released all the same
        if(this.channel != null) {
            this.channel.close();
        }
        // Releases the resources the bootstrap owns, including the boss and worker pools given to
        // its channel factory.
        this.bootstrap.releaseExternalResources();
        this.channel = null;
        this.bootstrap = null;
        this.started = false;
    }

    /**
     * Sets defaultTls to false when tls.bin exists in the data folder and to true otherwise, so
     * calling it again follows the file being added or removed.
     */
    public static void loadTlsFlag() {
        synchronized(tlsLock) {
            if((new File(getDataDir() + "tls.bin")).exists()) {
                defaultTls = false;
            } else {
                defaultTls = true;
            }
        }
    }

    /**
     * Runs one BalanceTimer pass with the flag true on the calling thread, unlike the thread main
     * starts with the no-argument form.
     */
    public static void startBalanceTimer() {
        new BalanceTimer(true).run();
    }

    /**
     * Resets every flag it manages to its default, then rereads settings.bin from the data folder,
     * so removing a key or the file undoes earlier settings. Keys are found anywhere in the
     * lower-cased text, written either as key=true or as key = true; other spacing is not
     * recognized. With keepHstsState the current hstsDisabled value is kept and enable_hsts_https
     * is ignored.
     */
    public static void loadSettings(boolean keepHstsState) {
        synchronized(settingsLock) {
            disablePrintPolling = false;
            disableCgi = false;
            rdpSslEnabled = true;
            rdpCredSspEnabled = true;
            settingsMap = new HashMap<>();
            if(!keepHstsState) {
                hstsDisabled = true;
            }

            allowHttpOnFlash = false;
            disableHttpOnHttps = false;
            forceMutualAuth = false;
            disableRdpCompression = false;
            disableBrowserCompression = false;
            disableOffscreenCache = false;
            disableXhr = false;
            disableNonNativeClients = false;
            disableThirdPartRemove = false;
            disableXForward = false;
            disableIpBalanceHeader = false;
            disableThirdPermMoved = false;
            disableHttpOnly = false;
            httpOnlyDomainForward = "";
            httpOnlyPortForward = "";
            clipSendLimit = 102400;

            String text;
            // A missing or empty file leaves all defaults in place.
            if(new File(getDataDir() + "settings.bin").exists() && (text = TextUtil.readText(getDataDir() + "settings.bin")).length() > 0) {
                String lower;
                if((lower = text.toLowerCase()).indexOf("disable_third_part_remove=true") >= 0 || lower.indexOf("disable_third_part_remove = true") >= 0) {
                    disableThirdPartRemove = true;
                    System.out.println("Disable subdomain removing for third server!");
                }

                if(lower.indexOf("disable_print_polling=true") >= 0 || lower.indexOf("disable_print_polling = true") >= 0) {
                    disablePrintPolling = true;
                    System.out.println("Disable printer polling for Universal Printer.");
                }

                if(lower.indexOf("disable_x_forward=true") >= 0 || lower.indexOf("disable_x_forward = true") >= 0) {
                    disableXForward = true;
                    System.out.println("Disable X-for header auto attaching when using third web server.");
                }

                if(lower.indexOf("disable_ip_balance_header=true") >= 0 || lower.indexOf("disable_ip_balance_header = true") >= 0) {
                    disableIpBalanceHeader = true;
                    System.out.println("Disable IP-balance.bin headers!");
                }

                if(lower.indexOf("disable_third_perm_moved=true") >= 0 || lower.indexOf("disable_third_perm_moved = true") >= 0) {
                    disableThirdPermMoved = true;
                    System.out.println("Disable subserver root slash handling!");
                }

                if(lower.indexOf("force_mutual_auth_on_https=true") >= 0 || lower.indexOf("force_mutual_auth_on_https = true") >= 0) {
                    forceMutualAuth = true;
                    System.out.println("Enabled mutual https authentification on port: " + httpsPort);
                }

                if(lower.indexOf("disable_http_on_https=true") >= 0 || lower.indexOf("disable_http_on_https = true") >= 0) {
                    disableHttpOnHttps = true;
                    System.out.println("Disabled http on https port: " + httpsPort);
                }

                if(lower.indexOf("allow_http_on_flash=true") >= 0 || lower.indexOf("allow_http_on_flash = true") >= 0) {
                    allowHttpOnFlash = true;
                    System.out.println("Http on flash port allowed!");
                }

                // Turning RDP SSL off also turns CredSSP off; enabled_rdp_credssp=false turns off
                // CredSSP alone.
                if(lower.indexOf("enabled_rdp_ssl=false") >= 0 || lower.indexOf("enabled_rdp_ssl = false") >= 0) {
                    rdpSslEnabled = false;
                    rdpCredSspEnabled = false;
                    System.out.println("Disabled RDP SSL + CredSSP!");
                }

                if(lower.indexOf("enabled_rdp_credssp=false") >= 0 || lower.indexOf("enabled_rdp_credssp = false") >= 0) {
                    rdpCredSspEnabled = false;
                    System.out.println("Disabled RDP CredSSP only!");
                }

                // enable_hsts_https clears hstsDisabled only on a full load, when keepHstsState is
                // false.
                if(!keepHstsState && (lower.indexOf("enable_hsts_https=true") >= 0 || lower.indexOf("enable_hsts_https = true") >= 0)) {
                    hstsDisabled = false;
                    System.out.println("Enabled HSTS HTTPS header!");
                }

                if(lower.indexOf("disable_cgi=true") >= 0 || lower.indexOf("disable_cgi = true") >= 0) {
                    disableCgi = true;
                    System.out.println("Disabled internal webserver CGI!");
                }

                if(lower.indexOf("disable_rdp_compression=true") >= 0 || lower.indexOf("disable_rdp_compression = true") >= 0) {
                    disableRdpCompression = true;
                    System.out.println("Disabled compression ncrush/mppc for browser and server!");
                }

                // The key disable_browser_rdp_compression does not contain disable_rdp_compression
                // as text, so each of the two keys sets only its own flag.
                if(lower.indexOf("disable_browser_rdp_compression=true") >= 0 || lower.indexOf("disable_browser_rdp_compression = true") >= 0) {
                    disableBrowserCompression = true;
                    System.out.println("Disabled compression ncrush/mppc for browser only!");
                }

                if(lower.indexOf("disable_offscreen_cache=true") >= 0 || lower.indexOf("disable_offscreen_cache = true") >= 0) {
                    disableOffscreenCache = true;
                    System.out.println("Disabled offscreen caching!");
                }

                if(lower.indexOf("disable_xhr=true") >= 0 || lower.indexOf("disable_xhr = true") >= 0) {
                    disableXhr = true;
                    System.out.println("Disabled xhr!");
                }

                // Disabling non-native clients also disables xhr.
                if(lower.indexOf("disable_non_native_clients=true") >= 0 || lower.indexOf("disable_non_native_clients = true") >= 0) {
                    disableNonNativeClients = true;
                    disableXhr = true;
                    System.out.println("Disabled non native clients!");
                }

                // The value is the first double-quoted text on the rest of the line after the key:
                // 'set_clip_send_limit = "50000"' gives 50000. The line is cut at the first CRLF;
                // in a file with bare LF endings the quote search can run on into later lines.
                if(lower.indexOf("set_clip_send_limit") >= 0) {
                    String line;
                    int lineEnd;
                    if((lineEnd = (line = lower.substring(lower.indexOf("set_clip_send_limit") + 19)).indexOf("\r\n")) >= 0) {
                        line = line.substring(0, lineEnd);
                    }

                    int openQuote;
                    String afterQuote;
                    int closeQuote;
                    if((openQuote = line.indexOf("\"")) >= 0 && (closeQuote = (afterQuote = line.substring(openQuote + 1)).indexOf("\"")) >= 0) {
                        String value;
                        // Spaces, slashes and backslashes are peeled off both ends in three
                        // rounds; the disable_http_only value below is trimmed the same way.
                        for(value = afterQuote.substring(0, closeQuote); value.startsWith(" "); value = value.substring(1)) {
                        }
                        for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                        }
                        for(; value.startsWith("/"); value = value.substring(1)) {
                        }
                        for(; value.endsWith("/"); value = value.substring(0, value.length() - 1)) {
                        }
                        for(; value.startsWith(" "); value = value.substring(1)) {
                        }
                        for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                        }
                        for(; value.startsWith("\\"); value = value.substring(1)) {
                        }
                        for(; value.endsWith("\\"); value = value.substring(0, value.length() - 1)) {
                        }
                        for(; value.startsWith(" "); value = value.substring(1)) {
                        }
                        for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                        }

                        // An empty quoted value leaves the limit at its default; a non-number
                        // gives 102400, and any negative number is stored as -1.
                        if(value.length() > 0) {
                            int limit;
                            try {
                                limit = Integer.parseInt(value);
                            } catch (Exception e) {
                                limit = 102400;
                            }

                            if(limit < 0) {
                                limit = -1;
                            }

                            clipSendLimit = limit;
                            System.out.println("Set clipboard size limit: " + limit);
                        }
                    }
                }

                // A plain disable_http_only=true only sets the flag. Any other use reads a quoted
                // value from the same line: ":8080" forwards to port 8080, and anything not
                // starting with a colon is taken as a forward domain, lower-cased like the whole
                // file.
                if(lower.indexOf("disable_http_only") >= 0) {
                    if(lower.indexOf("disable_http_only=true") < 0 && lower.indexOf("disable_http_only = true") < 0) {
                        String line;
                        int lineEnd;
                        if((lineEnd = (line = lower.substring(lower.indexOf("disable_http_only") + 17)).indexOf("\r\n")) >= 0) {
                            line = line.substring(0, lineEnd);
                        }

                        int openQuote;
                        String afterQuote;
                        int closeQuote;
                        if((openQuote = line.indexOf("\"")) >= 0 && (closeQuote = (afterQuote = line.substring(openQuote + 1)).indexOf("\"")) >= 0) {
                            String value;
                            for(value = afterQuote.substring(0, closeQuote); value.startsWith(" "); value = value.substring(1)) {
                            }
                            for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                            }
                            for(; value.startsWith("/"); value = value.substring(1)) {
                            }
                            for(; value.endsWith("/"); value = value.substring(0, value.length() - 1)) {
                            }
                            for(; value.startsWith(" "); value = value.substring(1)) {
                            }
                            for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                            }
                            for(; value.startsWith("\\"); value = value.substring(1)) {
                            }
                            for(; value.endsWith("\\"); value = value.substring(0, value.length() - 1)) {
                            }
                            for(; value.startsWith(" "); value = value.substring(1)) {
                            }
                            for(; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
                            }

                            if(value.length() > 0) {
                                if(value.startsWith(":")) {
                                    String portText = value.substring(1);
                                    int forwardPort;
                                    try {
                                        forwardPort = Integer.parseInt(portText);
                                    } catch (Exception e) {
                                        forwardPort = 0;
                                    }

                                    // Only ports from 1 to 65534 are taken; an unparsable or
                                    // out-of-range port leaves disableHttpOnly false.
                                    if(portText.length() > 0 && forwardPort > 0 && forwardPort <= 65534) {
                                        httpOnlyPortForward = portText;
                                        disableHttpOnly = true;
                                        System.out.println("Disabled http only with port forwarding to: " + portText);
                                    }
                                } else {
                                    httpOnlyDomainForward = value;
                                    disableHttpOnly = true;
                                    System.out.println("Disabled http only with domain forwarding to: " + value);
                                }
                            }
                        }
                    } else {
                        disableHttpOnly = true;
                        System.out.println("Disabled http only!");
                    }
                }
            }
        }
    }

    /**
     * Starts a ConfigFileReloader thread for path; an empty path does nothing, and a failure to
     * start the thread is swallowed.
     */
    public static void startBackgroundTask(String path) {
        if(path.length() > 0) {
            try {
                (new Thread(new ConfigFileReloader(path))).start();
                return;
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Startup sequence, and its order matters. The subfolder and working directory are settled
     * first because every later path is built from them. settings.bin is loaded before the sub
     * server starts, since that step reads hstsDisabled. The sub server ports are known before
     * allowedTargets is built. The listening instances come last, followed by a request to the own
     * https port.
     */
    public static void main(String[] args) {
        instanceId = UUID.randomUUID().toString();
        System.out.println("Version: v4.47 >>> " + instanceId + " >>> Java: " + System.getProperty("java.version"));
        System.out.println("Default charset: " + Charset.defaultCharset().name());
        String separator = System.getProperty("file.separator");
        // JavaScript-escaped quote and apostrophe, used inside the default HTML strings below.
        String escapedQuote = "\\\"";
        String escapedApostrophe = "\\'";
        String dirPath;
        // dirpath.bin overrides the subfolder: "/web/app/" gives subFolder "web\app" (Windows) and
        // subFolderUrl "web/app".
        if(new File(getDataDir() + "dirpath.bin").exists() && (dirPath = TextUtil.readText(getDataDir() + "dirpath.bin")).length() > 0) {
            String folder;
            subFolder = folder = normalizeFolder(dirPath);
            subFolderUrl = TextUtil.replaceAll(folder, "\\", "/");
            System.out.println("Forced subfolder by file: " + subFolder);
        }

        // Doubled separators of either kind are collapsed once, then trailing separators are cut,
        // so later code can always append a separator and a name.
        workingDir = (workingDir = workingDir.replace("\\\\", "\\")).replace("//", "/");
        while(workingDir.endsWith(separator)) {
            workingDir = workingDir.substring(0, workingDir.length() - 1);
        }

        try {
            String rootDepth;
            // The wwwroot property gives how many trailing folders of the working directory belong
            // to the web path. With pieces A, B, C, D and depth 1, workingDir becomes A/B/C,
            // webSubFolder becomes D and subFolder becomes D/ followed by the old subFolder. The
            // depth must leave at least two pieces for the root, and a non-number is dropped by
            // the catch.
            if((rootDepth = System.getProperty("wwwroot")) != null && rootDepth.length() > 0) {
                String dir = getWorkingDir();
                int depth;
                String[] parts;
                if((depth = Integer.parseInt(rootDepth)) > 0 && (parts = TextUtil.split(dir, separator.charAt(0))).length - depth > 1) {
                    int i = 0;
                    String root = "";
                    for(; i < parts.length - depth; i++) {
                        root = root + parts[i] + separator;
                    }
                    for(; root.endsWith(separator); root = root.substring(0, root.length() - 1)) {
                    }
                    workingDir = root;
                    String sub = "";
                    for(; i < parts.length; i++) {
                        sub = sub + parts[i] + separator;
                    }
                    for(; sub.endsWith(separator); sub = sub.substring(0, sub.length() - 1)) {
                    }
                    subFolderUrl = TextUtil.replaceAll(subFolder = normalizeFolder(sub + "/" + subFolder), "\\", "/");
                    webSubFolder = normalizeFolder(sub);
                    webSubFolderPath = webSubFolder + separator;
                    System.out.println("Forced subfolder on path: " + subFolder);
                }
            }
        } catch (Exception e) {
        }

        // html5 and java/img must exist under the subfolder before settings.js and port.bin are
        // read or written there.
        ensureDir(getWorkingDir() + separator + subFolder + separator + "html5" + separator);
        ensureDir(getWorkingDir() + separator + subFolder + separator + "java" + separator + "img" + separator);
        // false: at startup the HSTS state is taken from settings.bin.
        loadSettings(false);

        // From here on the printer and balance-config checks run on their own threads; a failure
        // to start them is only logged.
        try {
            (new Thread(new PrinterChecker(), "service@mail.example Printer check thread")).start();
            (new Thread(new BalanceConfigLoader(), "service@mail.example Balance Check thread")).start();
        } catch (Throwable e) {
            System.out.println("Thread error: " + e.getMessage());
        }

        String settingsPath = getWorkingDir() + separator + subFolder + separator + "html5" + separator + "settings.js";
        String portFilePath = getWorkingDir() + separator + subFolder + separator + "java" + separator + "img" + separator + "port.bin";
        // The whole settings.js as text. The repair loop below works on this copy and writes it
        // back after each repair.
        String content = TextUtil.readText(settingsPath);
        int changed = 0;
        // The same three bom bytes in two forms: as characters, to test what readText returns, and
        // as raw bytes that writeText puts in front of every rewrite.
        String bomText = "\u00ef\u00bb\u00bf";
        byte[] bom;
        (bom = new byte[3])[0] = -17;
        bom[1] = -69;
        bom[2] = -65;
        // A file starting with bomText is reread as UTF-8 with its bom (one char then) dropped.
        // Any other file is marked changed, so it is rewritten with the bom bytes in
        // front.
        if(content.startsWith(bomText)) {
            content = TextUtil.readTextUtf8(settingsPath).substring(1);
        } else {
            changed = 1;
        }

        // drop garbage in front of the first "W." entry
        int firstLineEnd;
        String firstLine;
        int firstEq;
        int firstPrefix;
        // Applies only when the first line does not start with W. but has a W. before its first =
        // sign: 'xxW.user = "";' loses its two leading characters, and the file counts as changed.
        if((firstLineEnd = content.indexOf("\r\n")) >= 0 && !(firstLine = content.substring(0, firstLineEnd)).startsWith("W.") && (firstEq = firstLine.indexOf("=")) >= 0 && (firstPrefix = firstLine.substring(0, firstEq).lastIndexOf("W.")) >= 0) {
            content = content.substring(firstPrefix);
            changed = 1;
        }

        // Every key the browser client expects, with its default value and comment. A key is the
        // text before the first space of its entry, and any key not found in the file gets its
        // whole entry appended, so every entry must contain a space.
        String[] defaults = {"W.user = \"\";", "W.pass = \"\";", "W.server = \"\";",
                "W.port = \"3389\"; //correct for localhost, please no 80/443 by localhost!!!\r\n",
                "W.portvnc = \"5900\"; //performs well with DFMirage and TightVNC Server\r\n                  //example to prefer vnc connection, in server field instead home.server.com add # at begin -> #home.server.com\r\n",
                "W.domain = \"\"; //domain, if present",
                "W.lang = \"as_browser\"; //initial values \"as_browser\" or \"as_gateway\" or own like \"de_de\", \"en_us\", \"fr_fr\"\r\n",
                "W.clipboard = \"yes\"; //or \"no\"",
                "W.clipansicode = \"windows-1252\"; //conversation table for ansi clip text, no value means auto or windows-1252\r\n",
                "W.clippasteimage = true; //or false to disable it, paste images into clipboard if supported.\r\n",
                "W.showClipMenu = true; //or false to disable it.\r\n", "W.filetransfer = \"yes\"; //yes or \"no\"",
                "W.filelisting = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.filehtmluploadbutton = \"all\"; //no, all, pc, mobile, ios - is also fast access upload button for quick file upload to rdp session\r\n",
                "W.filerdpuploadbutton = \"all\"; //no, all, pc, mobile, ios - is also rdp session side upload to user's browser\r\n",
                "W.force_download_dialog = \"all\"; //no, all, pc, mobile, ios - forces the dialog for file downloading\r\n",
                "W.fake_file_extension = false; //if set to true and file dialog forced, this will add fake file extension on downloadable files\r\n",
                "W.dropboxonnewfile = 2; //when you create new file inside rdp session,\r\n                      //1 the drop box opens automatically/refresh dropbox\r\n                      //2 try to download file/refresh dropbox\r\n                      //0 disabled\r\n",
                "W.f5_for_refresh = true; //send F5 after file upload to refresh programs listening to F5 button\r\n",
                "W.openonclipblur = false; //when set to true and clipboard data arrived, the changing focus of window will popup the window to access clipboard\r\n",
                "W.rdpfilesdelete = \"yes\"; //or \"no\" delete user files stored on the gateway after exiting rdp session\r\n                        //shared folder is not involved! files stored there remain until removed by someone\r\n",
                "W.attachloginonfolder = \"yes\"; //to access files remotely the login name can be attached to unique folder for administrators purpose.\r\n                             //set to no if you experience problems with logins containing non latin characters.\r\n",
                "W.sharedfolder = \"no\"; //or yes.. include sharedfolder to be accessible by every user\r\n",
                "W.xhrreverse = true; //use xhr instead websockets, if recognized the usage of reverse proxies in environment, it may help 50/50,\r\n                   //old reverse proxies do not allow persistent connections for each request, neither websocket are supported by them\r\n                   //this option does not ensure the auto recognizing of the reverse proxy usage by browser\r\n                   //if reverse proxy does not support Websockets, try to set below> disable_web_socket = true\r\n",
                "W.xhrmaxsize = 40000; //max size of xhr packet\r\n",
                "W.disablewebsocket = false; //IMPORTANT, disabling Websockets is very dangerous due instability of used XHR-polling instead\r\n                          //especially on long distances, use it on your own risk!\r\n                          //Do not touch, if Websocket connection can be established! Xhr-polling helps sometimes by reverse proxies.\r\n",
                "W.forcesslforxhr = true; //force always ssl for xhr due stability on long ping distances\r\n                       //the HTML5 RDP client supports on same port https and http\r\n                       //so if user calls http page, it reloads the page to https alternative on same port\r\n                       //as example, before http://server.com/software/html5.html (port 80 by default)\r\n                       //after https://server.com:80/software/html5.html\r\n                       //websockets are not handled like xhr, so wished layer is used by default main portal protocol.\r\n",
                "W.forcealways_ssl = false; //if set to true, the page will always forward to https address enforcing secured connection (on same port)\r\n",
                "W.startfolder = \"software\"; //this variable will be changed automatically for subpath processing\r\n",
                "W.showinputbutton = true; //for fast input access of mobile keyboard show input field when user enters an\r\n                         //editable area. Very useful, if user wants to reposition the cursor fast\r\n",
                "W.InputButtonPosSize = { width: 30, height: 30, top: 28, left: -20, border: \"1px solid #FF0000\" }; //Input button specific values\r\n",
                "W.show_button_prefer_soft = true; //When software keyboard activated, prefer it in place of native keyboard\r\n",
                "W.fastButtonSoftNative = true; //When software keyboard activated and visible, fast input button calls native keyboard\r\n",
                "W.usebinaryifpossible = \"yes\"; //use binary transfer for websocket, when possible and supported by browser environment.\r\n                             //set to no if problems experienced with such browsers\r\n",
                "W.showmainmenu = \"all\";      //possible all, no, mobile > when set to mobile, the menu is displayed only on mobile devices.\r\n",
                "W.newstylemenu = true;       //new style menu (work on Native Android browser partially only -> newstyleforceon_bad_browsers)\r\n",
                "W.newstyleforceonbadbrowsers = false; //not recommended, when set to true, the Android 2.* mobile will reuse it too\r\n                                    //but the menu will not be displayed when zoomed, therefore false to stay by old design for these browsers\r\n",
                "W.nowarnings = false; //when set to true, you will get no warnings at all, or set to false to inform about\r\n",
                "W.followcursor = true; //when set to true, the round menu will follow cursor on mobile browsers\r\n",
                "W.imgsizemobile = 9; //=1/9 of screen size (size of mouse menu)",
                "W.imgsizepc = 17;    //=1/17 of screen size",
                "W.imgswitchpos = 75; //initial position of mouse icon on 75% of left side, where supported\r\n",
                "W.actionnewposition = 50; //50% position of action button on screen for new design\r\n",
                "W.imgswitchposnewdesign = 90; //initial position of mouse notify icon(moving, clicking etc) by new design for compatibility purpose\r\n",
                "W.ctraltdel = \"mobile\";      //possible all, no, mobile -> handles if the menu entry should initiate the action\r\n",
                "W.imgswitchpospersistent = true; //when set to true, after moving the mouse icon the position will be saved persistently\r\n                               //on new style menu the action button position will be saved.\r\n",
                "W.imgtomenuratio = 0.8;   //the size of menu images in correlation to mouse image on mobile devices",
                "W.imgtomenuratiopc = 1.1; //the size of menu images in correlation to mouse image on pc devices",
                "W.imgtomenurationewdesign = 1.2;   //the size of round icon in correlation to \"imgtomenuratio\" for new design\r\n",
                "W.onkeybnewdesignhide = true; //to avoid static toolbar bug in iOS Safari when entering keyboard mode on new design the toolbar gets auto hidden\r\n",
                "W.imgmenuresize = false; //when set to true, the round menu-icon will adjust its size to device view\r\n                       //when set to false, the menu-icon will resize with the rest page.\r\n",
                "W.imgcurtomenutop = 2.8; //divider 100/3 = 33% cursor covering image position in correlation to each other from top",
                "W.imgcurtomenuleft = 2.8; //divider 100/3 = 33% cursor covering image position in correlation to each other from left\r\n",
                "W.menucenterdouble = false; //when set to true, short touch inside mouse menu produces double click\r\n                          //when set to false, just mouse down/up, also usual click.\r\n",
                "W.showprintbutton = \"all\"; //mobile, all, no",
                "W.lefttopasmiddlepoint = false; //the left top corner of mouse pad should act as screen or as pad middle point",
                "W.showmousescroll = \"yes\"; //yes or no, refers only to mobile version old style, by default off on pc (mouse scroll icon in menu)",
                "W.showmouseoncebegin = \"new\"; //show mouse icon on session entering only once: \"both\", \"old\", \"new\", \"none\" (mobile browsers only)",
                "W.addspacebymousepad = true; //when mouse pad is displayed, the body view gets 50% of size added\r\n",
                "W.preferchars = true;  //makes sense only on PC browsers! Mobile browsers use it by default!\r\n                     //when set to true, than the keys are retrieved from chars instead keycodes, this method should be used,\r\n                     //when keycodes deliver wrong codes and the target system uses only one language.\r\n                     //but if everything works fine by default with \"false\", do not change than!\r\n",
                "W.cmdline = \"\"; //initial parameter\r\n",
                "W.clickoutofcursor = true; //or false, when set to true the touching out of cursor area will move mouse + produce mouse down mouse up action on end.\r\n                         //when set to false the touching out of cursor will just move the cursor to wished position\r\n                         //touching on cursor area will always produce mouse down mouse up action. Fast double touches are not involved.\r\n",
                "W.mousefollowontouches = true; //follow mouse on touches, true or false\r\n",
                "W.extrakeypadhandling = 2; //0 disable, 1 keypad without conversion, 2 keypad without conversion + auto numlock activation\r\n",
                "W.logintoconsole = false; //win2003 etc.",
                "W.sendidlemovements = false; //send idle movements to avoid disconnection\r\n",
                "W.allowtheming = 2;    //0 = disable all, 3 = maximal, 2 = default\r\n",
                "W.default_color = 16; //15, 16, 24, 32\r\n                      //maximal depth default for mobile devices is 16bit, 24 or 32 bit may exceed mobile device memory\r\n                      //to enforce 24 or 32 on mobile devices, set 32:32 or 24:24, first value for PC, second for mobile browsers.\r\n",
                "W.forceoldprintstyle = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.forceprinttext = \"<p><strong><font color=" + escapedQuote + "#68838B" + escapedQuote + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;view&nbsp;PDF&nbsp;<\\/center><\\/p>\";",
                "W.downfiletext = \"<p><strong><font color=" + escapedQuote + "#68838B" + escapedQuote + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;download&nbsp;file&nbsp;<\\/center><\\/p>\";\r\n",
                "W.forceoldfilestyle = \"no\"; //no, all, pc, mobile, ios\r\n",
                "W.forcefiletext = \"<p><strong><font color=" + escapedQuote + "#68838B" + escapedQuote + ">POPUP&nbsp;BLOCKED!&nbsp;CLICK&nbsp;PLEASE!<\\/font><\\/strong><\\/p>\";\r\n",
                "W.flipprintprot = false; //flip protocol for printing, avoid some browser connection limits",
                "W.flipfileprot = false; //flip protocol for file download, avoid some browser connection limits\r\n",
                "W.playsound = true; //true or false to play sound",
                "W.MacHandleRightAlt = true; //when Mac used, extra handle right alt for correct char displaying @#",
                "W.glyphcachedisabled = \"mobile\"; //disable glyph cache to accelerate drawing",
                "W.offscreendisabled = \"yes\"; //disable offscreen cache to accelerate drawing",
                "W.offscreensimulated = \"no\"; //when offscreen enabled, use simulated offscreen instead browser canvas",
                "W.polylinedisabled = \"no\"; //set to yes, if AutoCAD makes troubles, RDP bug on Win7/2008 even with mstsc.exe",
                "W.playSoundFlashFallback = true; //If no one Web audio api supported, use Flash fallback!",
                "W.fillBufferMax = 3; //number of prebufferred audio packets before playing\r\n",
                "W.reconnectonresize = false; //when true, the resizing will cause reconnect enforcing new session size\r\n                             //when dynamic resize supported and allowed, reconnection will be disabled.\r\n",
                "W.allowdynamicresize = \"all\"; //when set to all and supported by server (win8, win2012 and higher) the resizing will set new session size.",
                "W.full_screen = 0; //when 0, usual mode, 1 = full screen with fixed task bar, 2 = full screen size, by no fullscreen support it gets disabled.",
                "W.macSafariFullDisable = true; //when true, full screen will be disabled for Mac Safari browser due Safari browser security bug.",
                "W.mobilescroll = 0; //scrolling direction on mobile devices, 0 = default, 1 = opposite direction",
                "W.callparentclose = false; //if page runs under iframe, call parents close on page closing.\r\n",
                "W.preferunicode = true; //by unrecognized char code map or chinese, japanese, korean etc. prefer direct unicode input.",
                "W.handlecapslock = false; //if true, the capslock activated out of focus may be so recognized.\r\n",
                "W.newmenuopacity = \"60\"; //by default 60% opacity\r\n",
                "W.smartfit = true; //only for PCs in RDP mode, when set to true, the html5 client will try to fit the session into screen and it will be squeezed into available area and will be resized by changing the browsers dimensions.\r\n                   //smart fit will be disabled when dynamic resize supported and allowed\r\n",
                "W.server_follow = false; //when true, the page will reload to real server if differs allowing so direct connection.\r\n",
                "W.webport = \"\"; //when set, port will be preferred to follow instead recognized from main server.\r\n",
                "W.gooutofiframe = true; //if true, the client will reload to top layer.\r\n",
                "W.splashonclickremove = true; //if true, the splash screen can be fast removed by onclick event.\r\n",
                "W.viewportwidth = \"1024\"; //initial width of session on mobile devices, height gets computed by browser. REAL MOBILE DEVICES ONLY.\r\n",
                "W.viewportminheight = \"200\"; //when computed height is lesser than this value, the height will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY.\r\n",
                "W.connectiontimeout = \"40\"; //between 20-160 seconds in 10 seconds step, or 0 to disable timeout.",
                "W.connectionmessage = true; //if true, the message countdown for any new connection will be shown.\r\n",
                "W.disconnectmessage = true; //if true, the message on disconnect will be shown.\r\n",
                "W.send_logoff = true; //if true, by event of browser closing (if notificated by browser), the session disconnets and logoff command gets sent to session.\r\n",
                "W.printenabled = true; //if false, the printing gets disabled.\r\n",
                "W.disableprintpolling = false; //if true, this will stop to poll for new prints, requires support of print events via webime-rdp channel.\r\n",
                "W.topButtonWidth = \"100%\"; //top menu icons size\r\n",
                "W.ios_cursor_into_view = true; //if true, this may avoid iPhone scrolling to touched finger but scroll to cursor instead.\r\n",
                "W.fix_iOS_screenwidthbug = true; //on iOS9 for some older iPads Apple introduced screen overflowing bug with viewport, true activates workaround.\r\n",
                "W.ienewcursor = true; //if true, the IE data url cursors activated, PC IE10+ only.\r\n",
                "W.ienewcursorForAll = true; //if true, data url cursors for all browsers activated, fixes bug with hotpoint on Chrome.\r\n",
                "W.base64onbinary = false; //if true, the binary transfer will use base64 encoding.\r\n",
                "W.emulate_tab = \"ios\"; //on iOS devices the switching button for editable fields will emulate Tab button, other systems do not have such extra buttons.\r\n",
                "W.write_via_temp_file = false; //if true, the file written to rdp drive will be written firstly to temporary file before moving to final file.\r\n",
                "W.frame_numbers = \"80:120\"; //frame tiles number low and upper limit.\r\n",
                "W.showrightclick = false; //mobile only, if true, the right click button in new menu visible.\r\n",
                "W.showmousedrag = false; //mobile only, the mouse drag button in new menu visible.\r\n",
                "W.softMobileKeyboard = \"mobile\"; //use software emulated keyboard.\r\n",
                "W.softMKOpacity = \"60\"; //transparency of software keyboard, default 80%.\r\n",
                "W.newMenuHideOnSoftKeybShow = true; //When new menu used and soft keyboard called, unroll the menu after keyboard appeared.\r\n",
                "W.sendTimeZone = true; //Send browsers time offset - requests activated time zone redirection with gpedit.msc on server\r\n",
                "W.show_fix_keyb_button = true; //When true, the button for pinning the soft keyboard displayed.\r\n",
                "W.maxLoudness = 0.2; //Max loudness which will be auto adjusted.\r\n",
                "W.upnDeleteDomain = true; //Delete domain if user has UPN style login.\r\n",
                "W.printclickpopup = \"no\"; //no, all, pc, mobile, when enabled, popup with pdf opens always initiated by onclick event, this may help to force pdf file to open in view mode instead being downloaded, as example on Mobile Chrome.\r\n",
                "W.nativerdp = \"all\"; //no, all, pc, mobile, when enabled, the native rdp protocol will be forced (Websockets only, xhr is too fragil for native RDP).\r\n",
                "W.nativerdp_compression_level = 4; //0=no compression, 9=max compression, higher values are not really better.\r\n",
                "W.pageUnloadMessage = \"\"; //Dialog to return when page unloads.\r\n           //1. Important notice, own dialogs are not supported in all browsers. \r\n           //2. HTML standard does not distinguish between page refresh and page close action, the dialog will popup on page refresh too.\r\n",
                "W.touch3_keyboard_show = true; //Mobile only, when true, and editable cursor displayed, as example in editable field, any 3 fingers touching will call keyboard if 3 touch supported by device.\r\n",
                "W.splashscreencontent = \"<br /><br /><br /><TABLE BGCOLOR=" + escapedApostrophe + "#FFFFFF" + escapedApostrophe + " BORDER=0 BORDERCOLOR=" + escapedApostrophe + "#FFFFFF" + escapedApostrophe + " CELLPADDING=0 CELLSPACING=0 width=" + escapedApostrophe + "100%" + escapedApostrophe + "><TR><TD WIDTH=" + escapedApostrophe + "100%" + escapedApostrophe + " HEIGHT=" + escapedApostrophe + "100%" + escapedApostrophe + " BGCOLOR=" + escapedApostrophe + "#FFFFFF" + escapedApostrophe + " ALIGN=" + escapedApostrophe + "CENTER" + escapedApostrophe + " VALIGN=" + escapedApostrophe + "MIDDLE" + escapedApostrophe + "><br /><br /><h1 font-family: Segue UI; style=" + escapedApostrophe + "color:#68838B" + escapedApostrophe + "> Your online security is important to us.<br /> Please wait while we secure your connection ...</h1><br /><IMG SRC=" + escapedApostrophe + "html5/imgs/ring64.gif" + escapedApostrophe + " BORDER=0><br /><br /></TD></TR></TABLE>\"; //splash screen message\r\n",
                "W.splashscreentime = 5000; //splash screen play time.\r\n",
                "W.popupBlockedCallBack = function(link) { return false; }; //customer callback when popup blocked\r\n                         //example: function(link) { if(!window.CUSTOMER_CALLBACK) { return false; } return window.CUSTOMER_CALLBACK(link); }; //return true or positive value to disable internal blocker handling!\r\n",
                "W.customerScripts = { }; //example\r\n                         // { 0: \"../custom1.js\", 1: \"../custom2.js\" };  // \"../*\" is web root\r\n                         //Important notice: the third part JavaScripts and any issues/incompatibilities caused by it's usage are not covered by support and any help on it will be discarded!",
                "W.customerPrintHandling = function(link) { return false; }; //customer callback for own print handling, return true or positive value to disable it. //example function like by popup blocker handling\r\n",
                "W.postponeOnload = false; //set time in milliseconds after onload event the page should continue loading.\r\n                          //If necessary to inject own DIVs on body, add ID to allowed list in W.allowedIDs = \"divid1;divid2;etc;\";\r\n",
                "W.fileFramePosition = { w: 2.5, h: 2, opac: \".4\" }; //File frame position divider, screen_width/divider and screen_height/divider, { 1, 1 } would mean almost full size.\r\n  ",
                "W.goToLinkOnClose = \"\"; //if you wish to forward to specified link on close, as example \"../index.html\" \r\n",
                "W.FetchFromGlobal = [ 1, \"user\", \"pass\", \"domain\", \"cmdline\", \"server\", \"port\", \"lang\" ]; //fetch variables from global window object, extend array if need more variables \r\n                   //[0] == 1, fetch before window.name evaluation, [0] == 2, fetch after, [0] == 0 means disable fetching.\r\n\r\n",
                "W.setDocuTitle = function() { try { document.title = \"HTML5\"; } catch(b) { } }(); \r\n"};

        // pass 0 repairs settings.js, pass 1 repairs language.js
        for(int pass = 0; pass < 2; pass++) {
            // lines, needsFix and fixCount live across restarts of the scan loop below and are
            // reset each time a repaired file is written.
            String[] lines = null;
            int needsFix = 0;
            int fixCount = 0;
            // Each round either writes a repaired file and starts over, or finds nothing to change
            // and breaks out.
            scan:
            while(true) {
                // Runs of three or more line breaks are collapsed to one blank line, written at
                // once, and the scan restarts on the shorter text.
                if(content.indexOf("\r\n\r\n\r\n") >= 0) {
                    for(; content.indexOf("\r\n\r\n\r\n") >= 0; content = TextUtil.replaceAll(content, "\r\n\r\n\r\n", "\r\n\r\n")) {
                    }
                    TextUtil.writeText(settingsPath, content, bom, true);
                    needsFix = 0;
                    fixCount = 0;
                    continue;
                }

                try {
                    // CR and LF both become LF and doubled breaks are reduced before the text is
                    // split on LF.
                    lines = TextUtil.split(TextUtil.replaceAll(TextUtil.replaceAll(content, "\r", "\n"), "\n\n", "\n"), '\n');
                } catch (Exception e) {
                }

                String[] searchFor = null;
                String[] replaceWith = null;
                if(lines != null) {
                    // Room for two queued replacements per line.
                    searchFor = new String[lines.length << 1];
                    replaceWith = new String[lines.length << 1];

                    for(int li = 0; li < lines.length; li++) {
                        String original = lines[li];
                        int assignment = 0;
                        int eqIndex = lines[li].indexOf("=");
                        int semiIndex = lines[li].indexOf(";");
                        int commentIndex = lines[li].indexOf("//");
                        // A line is an assignment when its first = comes before its first ; and
                        // any // starts after both: 'W.user = "";' qualifies, while 'x; y = 1' and
                        // '// a = b;' do not.
                        if(eqIndex >= 0 && semiIndex >= 0 && eqIndex < semiIndex && (commentIndex == -1 || commentIndex > eqIndex && commentIndex > semiIndex)) {
                            assignment = 1;
                            while(lines[li].startsWith(" ")) {
                                lines[li] = lines[li].substring(1);
                            }
                        }

                        // A leading var is dropped before the W. prefix check.
                        while(lines[li].startsWith("var ")) {
                            lines[li] = lines[li].substring(4);
                        }

                        if(lines[li].length() > 0) {
                            // assignments without the "W." prefix get it added
                            if(assignment != 0 && !lines[li].startsWith("W.")) {
                                // The trimmed text is replaced inside the original line, so
                                // indentation survives: '  user = "";' becomes '  W.user = "";'.
                                // No new replacement is queued when an earlier queued one already
                                // contains this line.
                                String prefixed = TextUtil.replaceAll(original, lines[li], "W." + lines[li]);
                                needsFix = 1;
                                int known = 0;

                                for(int k = 0; k < fixCount; k++) {
                                    if(searchFor[k].indexOf(original) >= 0) {
                                        known = 1;
                                        break;
                                    }
                                }

                                if(known == 0) {
                                    searchFor[fixCount] = original;
                                    replaceWith[fixCount] = prefixed;
                                    fixCount++;
                                }
                            }

                            String code;
                            int codeEnd;
                            // Only the code before any // is checked for format.
                            if((codeEnd = (code = lines[li]).indexOf("//")) >= 0) {
                                code = code.substring(0, codeEnd);
                            }

                            if(assignment != 0) {
                                for(; code.endsWith(" "); code = code.substring(0, code.length() - 1)) {
                                }
                            }

                            // badly formatted assignments are removed
                            if(assignment != 0 && (code.indexOf(" =  ") >= 0 || code.indexOf("  = ") >= 0 || code.indexOf(" = ") == -1 || code.startsWith("=") || code.endsWith("="))) {
                                // The code part must read as key, one space, =, one space, value:
                                // 'W.user="";' and 'W.user  = "";' are queued for removal,
                                // together with the following CRLF when the file has one, and the
                                // default entry appended later brings the key back.
                                needsFix = 1;
                                String broken = original;
                                if(content.indexOf(broken + "\r\n") >= 0) {
                                    broken = broken + "\r\n";
                                }

                                int known = 0;

                                for(int k = 0; k < fixCount; k++) {
                                    if(searchFor[k].indexOf(broken) >= 0) {
                                        known = 1;
                                        break;
                                    }
                                }

                                if(known == 0) {
                                    searchFor[fixCount] = broken;
                                    replaceWith[fixCount] = "";
                                    fixCount++;
                                }
                            }
                        }

                        // The port check works on the line as it was read.
                        lines[li] = original;
                        int portEnd;
                        // For lines starting with port or W.port (W.portvnc included), the
                        // characters from the first ; after index 5 back down to index 5 are
                        // searched for a double quote. Finding none means an unquoted value such
                        // as 'W.port = 3389;': every copy of the line is removed, the file written
                        // and the scan restarted, and the default then adds W.port = "3389" back.
                        if((lines[li].startsWith("port") || lines[li].startsWith("W.port")) && (portEnd = lines[li].indexOf(";", 5)) >= 0) {
                            for(; portEnd > 4; portEnd--) {
                                if(lines[li].charAt(portEnd) == '"') {
                                    portEnd = -2;
                                    break;
                                }
                            }

                            if(portEnd != -2) {
                                for(; content.indexOf(lines[li] + "\r\n") >= 0; content = TextUtil.replaceAll(content, lines[li] + "\r\n", "")) {
                                }
                                for(; content.indexOf(lines[li]) >= 0; content = TextUtil.replaceAll(content, lines[li], "")) {
                                }
                                TextUtil.writeText(settingsPath, content, bom, true);
                                System.out.println("Wrong port entry found without enclosed quotations:");
                                needsFix = 0;
                                fixCount = 0;
                                continue scan;
                            }
                        }
                    }
                }

                // All queued replacements are applied in order: added W. prefixes and removals of
                // badly formatted lines.
                if(needsFix != 0) {
                    for(int k = 0; k < fixCount; k++) {
                        if(searchFor[k].length() > 0) {
                            content = TextUtil.replaceAll(content, searchFor[k], replaceWith[k]);
                        }
                    }

                    try {
                        lines = TextUtil.split(TextUtil.replaceAll(TextUtil.replaceAll(content, "\r", "\n"), "\n\n", "\n"), '\n');
                    } catch (Exception e) {
                    }

                    if(lines != null) {
                        String before = content;

                        for(int li = 0; li < lines.length; li++) {
                            int eqIndex = lines[li].indexOf("=");
                            int semiIndex = lines[li].indexOf(";");
                            int commentIndex = lines[li].indexOf("//");
                            int assignment = 0;
                            if(eqIndex >= 0 && semiIndex >= 0 && eqIndex < semiIndex && (commentIndex == -1 || commentIndex > eqIndex && commentIndex > semiIndex)) {
                                assignment = 1;
                            }

                            if(assignment != 0 && lines[li].length() > 1) {
                                String checked = lines[li];

                                // checked ends up empty when the line has at least one non-space
                                // character, so only lines with content are tested for duplicates.
                                for(int c = 0; c < checked.length(); c++) {
                                    if(checked.charAt(c) != ' ') {
                                        checked = "";
                                        break;
                                    }
                                }

                                // only a line that occurs more than once is a double entry
                                if(checked.length() == 0 && content.indexOf("\n" + lines[li]) != content.lastIndexOf("\n" + lines[li])) {
                                    // Only the first occurrence is cut and the later copy stays.
                                    // Matching needs a preceding LF, so a copy on the file's very
                                    // first line is not seen.
                                    content = TextUtil.replaceLimited(content, "\n" + lines[li], "\n", 1);
                                }
                            }
                        }

                        // Doubled W. prefixes are collapsed to one, and lines that hold only W.
                        // are removed.
                        for(; content.indexOf("W.W.") >= 0; content = TextUtil.replaceAll(content, "W.W.", "W.")) {
                        }
                        content = TextUtil.replaceAll(content, "W.\r\n", "");
                        if(!before.equals(content)) {
                            System.out.println("Settings second double entries found, fix it!");
                        }
                    }

                    TextUtil.writeText(settingsPath, content, bom, true);
                    needsFix = 0;
                    fixCount = 0;
                    continue;
                }

                // Without split lines there is nothing more to check.
                if(lines == null) {
                    break;
                }

                // The same duplicate pass as after a repair, run on its own when nothing was
                // queued; an unchanged result ends the loop.
                String before = content;

                for(int li = 0; li < lines.length; li++) {
                    int eqIndex = lines[li].indexOf("=");
                    int semiIndex = lines[li].indexOf(";");
                    int commentIndex = lines[li].indexOf("//");
                    int assignment = 0;
                    if(eqIndex >= 0 && semiIndex >= 0 && eqIndex < semiIndex && (commentIndex == -1 || commentIndex > eqIndex && commentIndex > semiIndex)) {
                        assignment = 1;
                    }

                    if(assignment != 0 && lines[li].length() > 1) {
                        String checked = lines[li];

                        for(int c = 0; c < checked.length(); c++) {
                            if(checked.charAt(c) != ' ') {
                                checked = "";
                                break;
                            }
                        }

                        if(checked.length() == 0 && content.indexOf("\n" + lines[li]) != content.lastIndexOf("\n" + lines[li])) {
                            content = TextUtil.replaceLimited(content, "\n" + lines[li], "\n", 1);
                        }
                    }
                }

                for(; content.indexOf("W.W.") >= 0; content = TextUtil.replaceAll(content, "W.W.", "W.")) {
                }
                content = TextUtil.replaceAll(content, "W.\r\n", "");
                if(before.equals(content)) {
                    break;
                }

                System.out.println("Settings double entries found, fix it!");
                TextUtil.writeText(settingsPath, content, bom, true);
                needsFix = 0;
                fixCount = 0;
            }

            // entries without comments, used to find missing defaults
            String cleaned = "";
            // cleaned holds every line with any // comment, leading var and surrounding spaces
            // removed, one per CRLF, so keys can be found as their text followed by a space.
            if(lines != null) {
                for(int li = 0; li < lines.length; li++) {
                    int commentIndex;
                    if((commentIndex = lines[li].indexOf("//")) >= 0) {
                        lines[li] = lines[li].substring(0, commentIndex);

                        while(lines[li].startsWith("var ")) {
                            lines[li] = lines[li].substring(4);
                        }

                        while(lines[li].startsWith(" ")) {
                            lines[li] = lines[li].substring(1);
                        }

                        while(lines[li].endsWith(" ")) {
                            lines[li] = lines[li].substring(0, lines[li].length() - 1);
                        }

                        if(lines[li].length() > 0) {
                            cleaned = cleaned + lines[li] + "\r\n";
                        }
                    } else {
                        while(lines[li].startsWith("var ")) {
                            lines[li] = lines[li].substring(4);
                        }

                        while(lines[li].startsWith(" ")) {
                            lines[li] = lines[li].substring(1);
                        }

                        while(lines[li].endsWith(" ")) {
                            lines[li] = lines[li].substring(0, lines[li].length() - 1);
                        }

                        if(lines[li].length() > 0) {
                            cleaned = cleaned + lines[li] + "\r\n";
                        }
                    }
                }
            }

            // Each default key is tested against cleaned in three ways: not found at all, found
            // right after a character other than CR, LF, space or ; (as inside 'xW.user = 1'), or
            // found with more text than the key before its = sign. In each of these cases the full
            // default entry is appended to the file.
            for(int d = 0; d < defaults.length; d++) {
                String key = defaults[d].substring(0, defaults[d].indexOf(" "));
                int keyIndex;
                if((keyIndex = cleaned.indexOf(key + " ")) < 0) {
                    changed = 1;
                    content = content + "\r\n" + defaults[d];
                } else {
                    String previousChar;
                    if(keyIndex > 0 && !(previousChar = cleaned.substring(keyIndex - 1, keyIndex)).equals("\r") && !previousChar.equals("\n") && !previousChar.equals(" ") && !previousChar.equals(";")) {
                        changed = 1;
                        content = content + "\r\n" + defaults[d];
                    } else {
                        String rest;
                        int restEq;
                        // Only the first occurrence of the key plus a space is examined.
                        if((restEq = (rest = cleaned.substring(keyIndex)).indexOf("=")) >= 0) {
                            String foundKey;
                            for(foundKey = rest.substring(0, restEq); foundKey.endsWith(" "); foundKey = foundKey.substring(0, foundKey.length() - 1)) {
                            }

                            if(!key.equals(foundKey)) {
                                changed = 1;
                                content = content + "\r\n" + defaults[d];
                            }
                        }
                    }
                }
            }

            int folderIndex;
            String afterKey;
            int folderEnd;
            // Pass 0 only: the value of the first startfolder entry, stripped of spaces, = and
            // plain or escaped quotes, is set to subFolderUrl. With subFolderUrl "web/app",
            // 'W.startfolder = "software";' becomes 'W.startfolder = "web/app";'. The offset 12
            // skips the 11 letters of startfolder plus one more character.
            if(pass == 0 && (folderIndex = content.indexOf("startfolder")) >= 0 && (folderEnd = (afterKey = content.substring(folderIndex + 12)).indexOf(";")) >= 0) {
                String entry = "";
                try {
                    // entry runs from startfolder up to, but not including, the ;.
                    entry = content.substring(folderIndex, folderEnd + folderIndex + 12);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                String folder;
                for(folder = afterKey.substring(0, folderEnd); folder.startsWith(" "); folder = folder.substring(1)) {
                }
                for(; folder.startsWith("="); folder = folder.substring(1)) {
                }
                for(; folder.startsWith(" "); folder = folder.substring(1)) {
                }
                for(; folder.endsWith(" "); folder = folder.substring(0, folder.length() - 1)) {
                }
                for(; folder.startsWith("\\\""); folder = folder.substring(2)) {
                }
                for(; folder.startsWith("\""); folder = folder.substring(1)) {
                }
                for(; folder.endsWith("\\\""); folder = folder.substring(0, folder.length() - 2)) {
                }
                for(; folder.endsWith("\""); folder = folder.substring(0, folder.length() - 1)) {
                }

                if(folder.length() > 0 && !subFolderUrl.equals(folder)) {
                    content = TextUtil.replaceAll(content, entry, TextUtil.replaceAll(entry, folder, subFolderUrl));
                    changed = 1;
                    System.out.println("Auto changed html5/settings.js: " + folder + " >>> " + subFolder);
                }
            }

            // A leading CRLF, which appending to an empty file produces, is cut, and the written
            // file always ends with CRLF.
            if(changed != 0) {
                if(content.startsWith("\r\n")) {
                    content = content.substring(2);
                }

                if(!content.endsWith("\r\n")) {
                    content = content + "\r\n";
                }

                TextUtil.writeText(settingsPath, content, bom, true);
                changed = 0;
            }

            // After pass 0 the same checks are set up for language.js: settingsPath now names that
            // file, so every write in pass 1 goes there, and defaults become its W.langstring
            // entries. Pass 1 skips the startfolder step.
            if(pass <= 0) {
                if((content = TextUtil.readText(settingsPath = getWorkingDir() + separator + subFolder + separator + "html5" + separator + "language.js")).startsWith(bomText)) {
                    content = TextUtil.readTextUtf8(settingsPath).substring(1);
                } else {
                    changed = 1;
                }

                int langLineEnd;
                String langFirstLine;
                int langEq;
                int langPrefix;
                if((langLineEnd = content.indexOf("\r\n")) >= 0 && !(langFirstLine = content.substring(0, langLineEnd)).startsWith("W.") && (langEq = langFirstLine.indexOf("=")) >= 0 && (langPrefix = langFirstLine.substring(0, langEq).lastIndexOf("W.")) >= 0) {
                    content = content.substring(langPrefix);
                    changed = 1;
                }

                defaults = new String[]{"W.langstring.y1 = \"<font color=\\\"#00C000\\\">HTML5 Internet Access</font>\";",
                        "W.langstring.y2 = \"<font color=\\\"#FF0000\\\">Warning - Compatibility mode!</font>\";",
                        "W.langstring.y3 = \"\\r\\nHTML page wrong version!\\r\\nPlease fix your installation and do not replace html5.html with older versions!\\r\\n\\r\\nReload it?\";",
                        "W.langstring.e1 = \"Establish connection\";",
                        "W.langstring.e2 = \"Check your connection! You have reached the maximal timeout\";",
                        "W.langstring.e3 = \"Establish connection\";",
                        "W.langstring.p1 = \"Polling connection is used now! That may lead to connection interrupts and unpredictable client behaviour. Installing Flash and deleting cookies may upgrade this connection to Flashsocket! (Not all mobile systems support flashsockets) or choose another browser\";",
                        "W.langstring.f1 = \"Flashsocket is used, no native Websocket implementation, slower responsivity may be experienced! Choose another browser\";",
                        "W.langstring.r1 = \"Forced disconnect of client due data timeout\";",
                        "W.langstring.c1 = \"Connection interrupted!\";", "W.langstring.i1 = \"No logon info found!\";",
                        "W.langstring.cp = \"You seem to have cache problem! Refresh the page!\";",
                        "W.langstring.u1 = \"ClipBoard text is over 500kb\\r\\nUpload it per file!\\r\\nShift+F11\";",
                        "W.langstring.f2 = \"Function disabled!\";", "W.langstring.toime = \"To IME\";",
                        "W.langstring.clear = \"Clear\";", "W.langstring.toclip = \"To clip\";",
                        "W.langstring.close = \"Close\";", "W.langstring.space = \"Space\";",
                        "W.langstring.k1 = \"Close this window!\";", "W.langstring.ka1 = \"KeyBoard\";",
                        "W.langstring.ka2 = \"Left DoubleClick\";", "W.langstring.ka3 = \"Right Click\";",
                        "W.langstring.ka4 = \"Move or Drag\";", "W.langstring.ka5 = \"Print (Ctrl+P)\";",
                        "W.langstring.ka6 = \"From PC to Server\";", "W.langstring.ka7 = \"ClipBoard\";",
                        "W.langstring.ka8 = \"From Server to PC\";", "W.langstring.ka9 = \"FileManager\";",
                        "W.langstring.nl1 = \"Network Level Authentication\\r\\n         Wrong credentials!\";",
                        "W.langstring.ml1 = \"Connected!<br>Open session now!\";"};
            }
        }

        // todel.txt in the data folder lists ;-separated names to delete under downloads. The list
        // file is deleted before the names are processed, so a name that fails to delete is not
        // tried again on the next start.
        String downloadsDir = getWorkingDir() + separator + webSubFolderPath + "downloads" + separator;
        File deleteListFile;
        if((deleteListFile = new File(getDataDir() + "todel.txt")).exists()) {
            String deleteList = TextUtil.readText(getDataDir() + "todel.txt");
            deleteListFile.delete();
            String[] names = TextUtil.split(deleteList, ';');

            for(int i = 0; i < names.length; i++) {
                File target = new File(downloadsDir + names[i]);
                if(names[i].length() > 0 && target.exists()) {
                    FileRemover.remove(target, true);
                }
            }
        }

        // On every start print5 is removed with the flag true and prints with the flag false.
        String print5Dir = getWorkingDir() + separator + webSubFolderPath + "print5";
        File print5Folder;
        if((print5Folder = new File(print5Dir)).exists()) {
            FileRemover.remove(print5Folder, true);
        }

        String printsDir = getWorkingDir() + separator + webSubFolderPath + "prints";
        File printsFolder;
        if((printsFolder = new File(printsDir)).exists()) {
            FileRemover.remove(printsFolder, false);
        }

        // The two empty image slots and the shared task pool are ready before any server instance
        // starts.
        images = new BufferedImage[2];
        taskPool = Executors.newCachedThreadPool();
        int argOffset = 0;
        int httpPortArg = 80;
        // Positional arguments, all shifted by one when the first is "direct": http host:port,
        // https port, key password, store password, sub server host, sub server port with an
        // optional :extra port, ssh host, ssh port, rdp host, rdp port, subfolder, flash host,
        // flash port, vnc host, vnc port.
        if(args.length > 0 && args[0].equalsIgnoreCase("direct")) {
            argOffset++;
        }

        if(args.length > argOffset) {
            int colon;
            // The part before a colon becomes bindHost and is removed from the argument in place:
            // "myhost:8080" gives bindHost myhost and port 8080.
            if((colon = args[argOffset].indexOf(":")) >= 0) {
                bindHost = args[argOffset].substring(0, colon);
                args[argOffset] = args[argOffset].substring(colon + 1);
            }

            httpPortArg = Integer.parseInt(args[argOffset]);
            if(bindHost.length() > 0) {
                InetSocketAddress address;
                try {
                    address = new InetSocketAddress(bindHost, httpPortArg);
                } catch (Exception e) {
                    address = null;
                }

                // A bind host that does not resolve is dropped, so every instance binds to all
                // interfaces.
                if(address == null || address.isUnresolved()) {
                    bindHost = "";
                }
            }
        }

        httpPort = httpPortArg;
        int httpsPortArg = 443;
        if(args.length > argOffset + 1) {
            int colon;
            // For the https argument only the port after a colon is used; a host part is thrown
            // away.
            if((colon = args[argOffset + 1].indexOf(":")) >= 0) {
                args[argOffset + 1] = args[argOffset + 1].substring(colon + 1);
            }

            httpsPortArg = Integer.parseInt(args[argOffset + 1]);
        }

        httpsPort = httpsPortArg;
        // Both passwords default to "secret" and always reach the secure instance as its third and
        // fourth arguments.
        String keyPass = "secret";
        if(args.length > argOffset + 2) {
            keyPass = args[argOffset + 2];
        }

        String storePass = "secret";
        if(args.length > argOffset + 3) {
            storePass = args[argOffset + 3];
        }

        if(args.length > argOffset + 4) {
            // Sets both the sub server host and the local server host; the local one may be
            // changed again below.
            localServerHost = subServerHost = args[argOffset + 4];
        }

        if(args.length > argOffset + 5) {
            int colon;
            // A port written as "81:82" makes 82 the extra sub server port. An unparsable extra
            // port is ignored, and one equal to the main port is cleared.
            if((colon = args[argOffset + 5].indexOf(":")) >= 0) {
                String extraPort = args[argOffset + 5].substring(colon + 1);
                args[argOffset + 5] = args[argOffset + 5].substring(0, colon);
                try {
                    extraSubServerPort = Integer.parseInt(extraPort);
                } catch (Exception e) {
                }
            }

            // hstsServerPort and localServerPort start out equal to the sub server port.
            hstsServerPort = subServerPort = Integer.parseInt(args[argOffset + 5]);
            localServerPort = subServerPort;
            if(subServerPort == extraSubServerPort) {
                extraSubServerPort = 0;
            }
        }

        if(subServerPort <= 0) {
            extraSubServerPort = 0;
            subServerHost = "127.0.0.1";
            localServerHost = "127.0.0.1";
            externalSubServer = false;
            // count down from 15360 to the first free local port
            int probePort = 15361;
            ServerStarter starter;
            // another gateway starting at the same time may bind the free port first: then the next one down
            do {
                // isPortOpen is true when something accepts connections, so the loop steps down
                // past busy ports: with 15360 and 15359 taken, the sub server gets 15358.
                for(probePort--; probePort > 0 && isPortOpen(subServerHost, probePort); probePort--) {
                }

                subServerPort = probePort;
                localServerPort = probePort;
                // ServerStarter runs on this thread with the working directory and host:port; its
                // bound field decides whether the next lower port is tried.
                String[] starterArgs = {getWorkingDir(), subServerHost + ":" + subServerPort};
                (starter = new ServerStarter(starterArgs)).run();
            } while(!starter.bound && probePort > 1);
            int waits = 0;

            // Waits for the port to answer, in 5 ms waits on the starter for at most 1000 rounds,
            // about five seconds, and then only logs the failure.
            while(!isPortOpen(subServerHost, subServerPort) && waits < 1000) {
                waits++;
                try {
                    synchronized(starter) {
                        starter.wait(5L);
                    }
                } catch (Exception e) {
                }
            }

            if(waits == 1000) {
                System.out.println("Failed to wait for starting server at: " + subServerHost + ":" + subServerPort);
            }

            // Without HSTS the HSTS port is the sub server itself. With HSTS a second server gets
            // the next free port below and an extra "HSTS" argument.
            if(hstsDisabled) {
                hstsServerPort = subServerPort;
            } else {
                probePort--;
                for(; probePort > 0 && isPortOpen(subServerHost, probePort); probePort--) {
                }

                hstsServerPort = probePort;
                String[] hstsArgs = {getWorkingDir(), subServerHost + ":" + hstsServerPort, "HSTS"};
                ServerStarter hstsStarter;
                (hstsStarter = new ServerStarter(hstsArgs)).run();
                int hstsWaits = 0;

                while(!isPortOpen(subServerHost, hstsServerPort) && hstsWaits < 1000) {
                    hstsWaits++;
                    try {
                        synchronized(hstsStarter) {
                            hstsStarter.wait(5L);
                        }
                    } catch (Exception e) {
                    }
                }

                if(hstsWaits == 1000) {
                    System.out.println("Failed to wait for starting server at: " + subServerHost + ":" + hstsServerPort);
                }
            }
        } else {
            localServerHost = "127.0.0.2";
            int probePort;
            for(probePort = 15360; probePort > 0 && isPortOpen(localServerHost, probePort); probePort--) {
            }

            localServerPort = probePort;
            String[] starterArgs = {getWorkingDir(), localServerHost + ":" + localServerPort};
            ServerStarter starter;
            (starter = new ServerStarter(starterArgs)).run();
            int waits = 0;

            while(!isPortOpen(localServerHost, localServerPort) && waits < 1000) {
                waits++;
                try {
                    synchronized(starter) {
                        starter.wait(5L);
                    }
                } catch (Exception e) {
                }
            }

            if(waits == 1000) {
                System.out.println("Failed to wait for starting server at: " + localServerHost + ":" + localServerPort);
            }
        }

        // port.bin under java/img records the sub server port as "<port>:http".
        TextUtil.writeText(portFilePath, subServerPort + ":http", true);
        if(args.length > argOffset + 6) {
            sshHost = args[argOffset + 6];
        }

        if(args.length > argOffset + 7) {
            sshPort = Integer.parseInt(args[argOffset + 7]);
        }

        if(args.length > argOffset + 8) {
            rdpHost = args[argOffset + 8];
        }

        // A trailing - on the RDP port, as in "3389-", is cut off and sets rdpPortSuffix; a
        // negative port such as "-3389" becomes 3389 with rdpPortNegated set.
        if(args.length > argOffset + 9 && args[argOffset + 9].endsWith("-")) {
            String rdpPortArg = args[argOffset + 9];
            args[argOffset + 9] = rdpPortArg.substring(0, rdpPortArg.length() - 1);
            rdpPortSuffix = true;
        }

        if(args.length > argOffset + 9) {
            rdpPort = Integer.parseInt(args[argOffset + 9]);
        }

        if(rdpPort < 0) {
            rdpPort = -rdpPort;
            rdpPortNegated = true;
        }

        if(args.length > argOffset + 10) {
            // This and the later arguments are read after the folders, settings.js and port.bin
            // were handled with the earlier subFolder.
            subFolder = args[argOffset + 10];
        }

        if(args.length > argOffset + 11) {
            flashHost = args[argOffset + 11];
        }

        if(args.length > argOffset + 12) {
            flashPort = Integer.parseInt(args[argOffset + 12]);
        }

        if(args.length > argOffset + 13) {
            vncHost = args[argOffset + 13];
        }

        if(args.length > argOffset + 14) {
            vncPort = Integer.parseInt(args[argOffset + 14]);
        }

        // RDG host:port and the RDP list are loaded from the data folder before the target list is
        // built.
        loadRdgForward();
        loadRdpList();
        if(subServerHost.equals("localhost")) {
            subServerHost = "127.0.0.1";
        }

        if(localServerHost.equals("localhost")) {
            localServerHost = "127.0.0.1";
        }

        if(sshHost.equals("localhost")) {
            sshHost = "127.0.0.1";
        }

        if(rdpHost.equals("localhost")) {
            rdpHost = "127.0.0.1";
        }

        if(rdgHost.equals("localhost")) {
            rdgHost = "127.0.0.1";
        }

        if(flashHost.equals("localhost")) {
            flashHost = "127.0.0.1";
        }

        if(vncHost.equals("localhost")) {
            vncHost = "127.0.0.1";
        }

        (ports = new int[2])[0] = httpPortArg;
        ports[1] = httpsPortArg;
        int snoopPort;
        synchronized(targetsLock) {
            allowedTargets = subServerHost + ":" + subServerPort + ";";
            if(extraSubServerPort > 0) {
                allowedTargets = allowedTargets + subServerHost + ":" + extraSubServerPort + ";";
            }

            if(localServerPort > 0 && (subServerHost != localServerHost || subServerPort != localServerPort)) {
                allowedTargets = allowedTargets + localServerHost + ":" + localServerPort + ";";
            }

            allowedTargets = allowedTargets + sshHost + ":" + sshPort + ";";
            allowedTargets = allowedTargets + rdpHost + ":" + rdpPort + ";";
            allowedTargets = allowedTargets + rdgHost + ":" + rdgPort + ";";
            allowedTargets = allowedTargets + flashHost + ":" + flashPort + ";";
            if(bindHost.length() > 0) {
                allowedTargets = allowedTargets + bindHost + ":" + ports[0] + ";";
                allowedTargets = allowedTargets + bindHost + ":" + ports[1] + ";";
            }

            allowedTargets = allowedTargets + "127.0.0.1:" + ports[0] + ";";
            allowedTargets = allowedTargets + "127.0.0.1:" + ports[1];
            snoopPort = 15367;
        }

        try {
            for(; snoopPort > 0 && isPortOpen("127.0.0.2", snoopPort); snoopPort--) {
            }
            HttpSnoopServer.listen(snoopPort);
        } catch (Exception e) {
            System.out.println("Failed to bind snoopserver");
        }

        // rdpTarget gets the final RDP host and port: the host in slot 0, a one-element int array
        // in slot 1.
        if(rdpTarget != null) {
            rdpTarget[0] = rdpHost;
            int[] rdpPorts;
            (rdpPorts = new int[1])[0] = rdpPort;
            rdpTarget[1] = rdpPorts;
        }

        // Only this instance is secure and gets the four TLS arguments; it binds the https port on
        // bindHost, or on all interfaces when bindHost is empty.
        new NSIOServer(httpsPortArg, true, new String[]{"" + httpsPortArg, "1", keyPass, storePass}, bindHost);
        // A separate plain instance for http exists only when the two ports differ.
        if(httpsPortArg != httpPortArg) {
            new NSIOServer(httpPortArg, false, new String[]{"" + httpPortArg}, bindHost);
        }

        if(bindHost.length() > 0 && !bindHost.equals("127.0.0.1") && !bindHost.equals("localhost")) {
            new NSIOServer(httpsPortArg, false, new String[]{"" + httpsPortArg}, "127.0.0.1");
            if(httpsPortArg != httpPortArg) {
                new NSIOServer(httpPortArg, false, new String[]{"" + httpPortArg}, "127.0.0.1");
            }
        }

        if(bindHost.length() > 0 && !bindHost.equals("::1") && !bindHost.equals("0:0:0:0:0:0:0:1") && !bindHost.equals("localhost")) {
            new NSIOServer(httpsPortArg, false, new String[]{"" + httpsPortArg}, "0:0:0:0:0:0:0:1");
            if(httpsPortArg != httpPortArg) {
                new NSIOServer(httpPortArg, false, new String[]{"" + httpPortArg}, "0:0:0:0:0:0:0:1");
            }
        }

        try {
            (new Thread(new BalanceTimer(), "service@mail.example Balance Thread minutes")).start();
        } catch (Throwable e) {
            System.out.println("Thread error: " + e.getMessage());
        }

        // The flash port gets its own instance on all interfaces unless it equals the http or
        // https port.
        if(flashPort != httpsPortArg && flashPort != httpPortArg) {
            new NSIOServer(flashPort, false, new String[]{"" + flashPort});
        } else {
            System.out.println("Port " + flashPort + " already in use for http/https instance!");
        }

        // ExitHook is registered after all instances, in addition to each instance's own
        // ShutdownHook.
        Runtime.getRuntime().addShutdownHook(new ExitHook());
        String sslCheckUrl = "https://127.0.0.1:" + ports[1] + "/";
        if(bindHost.length() > 0) {
            sslCheckUrl = "https://" + bindHost + ":" + ports[1] + "/";
        }

        // request the own https port once, with mutual auth switched off for this call
        synchronized(sslCheckLock) {
            // The saved value is put back right after the fetch, and the lock keeps two such
            // checks from overlapping.
            boolean mutualAuth = forceMutualAuth;
            forceMutualAuth = false;
            ByteArrayOutputStream response = TextUtil.fetchUrl(sslCheckUrl);
            forceMutualAuth = mutualAuth;
            // A null or empty response is only logged, and startup goes on either way.
            if(response != null && response.toString().length() > 0) {
                System.out.println("SSL instance started successfully!");
            } else {
                System.out.println("SSL instance did not deliver any data!");
            }
        }

        // headers.bin is read last, after all instances are up.
        loadHeaders();
    }

    /**
     * Passes the headers.bin text to FileServerHandler as default headers when it holds more than
     * two characters; otherwise nothing is passed.
     */
    public static void loadHeaders() {
        String headers;
        if((headers = TextUtil.readText(getDataDir() + "headers.bin")).length() > 2) {
            org.jboss.netty.example.http.a.FileServerHandler.loadDefaultHeaders(headers);
        }
    }

    /**
     * Reads host:port from the first line of rdgp.bin, trimmed of spaces. An empty host or port
     * part keeps the current value and an unparsable port is ignored, so ":4443" changes only the
     * port. A line without a colon changes nothing and logs nothing.
     */
    public static void loadRdgForward() {
        synchronized(rdgLock) {
            if(new File(getDataDir() + "rdgp.bin").exists()) {
                String line;
                if((line = TextUtil.readText(getDataDir() + "rdgp.bin")).length() > 0) {
                    int lineEnd;
                    if((lineEnd = line.indexOf("\r\n")) >= 0) {
                        line = line.substring(0, lineEnd);
                    }

                    for(; line.startsWith(" "); line = line.substring(1)) {
                    }
                    for(; line.endsWith(" "); line = line.substring(0, line.length() - 1)) {
                    }

                    int colon;
                    if((colon = line.indexOf(":")) >= 0) {
                        String hostPart;
                        if((hostPart = line.substring(0, colon)).length() > 0) {
                            rdgHost = hostPart;
                        }

                        String portPart;
                        if((portPart = line.substring(colon + 1)).length() > 0) {
                            try {
                                rdgPort = Integer.parseInt(portPart);
                            } catch (Exception e) {
                            }
                        }

                        System.out.println("RDG forward: " + rdgHost + ":" + rdgPort);
                    }
                }

                if(rdgHost.equals("localhost")) {
                    rdgHost = "127.0.0.1";
                }
            }
        }
    }

    /**
     * Rebuilds rdpList from rdplist.bin: one entry per line (split on LF, or on CR when the file
     * has no LF), trimmed of spaces and line breaks and joined with a trailing ;, so "srv1\r\n
     * srv2\r\n" gives "srv1;srv2;". The list is cleared first, so a missing file, or one of a
     * single character, leaves it empty.
     */
    public static void loadRdpList() {
        synchronized(rdpListLock) {
            rdpList = "";
            String text;
            if(new File(getDataDir() + "rdplist.bin").exists() && (text = TextUtil.readText(getDataDir() + "rdplist.bin")).length() > 1) {
                String[] entries;
                if(text.indexOf('\n') >= 0) {
                    entries = TextUtil.split(text, '\n');
                } else {
                    entries = TextUtil.split(text, '\r');
                }

                String list = "";

                for(int i = 0; i < entries.length; ++i) {
                    while(entries[i].startsWith("\r")) {
                        entries[i] = entries[i].substring(1);
                    }

                    while(entries[i].startsWith("\n")) {
                        entries[i] = entries[i].substring(1);
                    }

                    while(entries[i].startsWith(" ")) {
                        entries[i] = entries[i].substring(1);
                    }

                    while(entries[i].endsWith("\n")) {
                        entries[i] = entries[i].substring(0, entries[i].length() - 1);
                    }

                    while(entries[i].endsWith("\r")) {
                        entries[i] = entries[i].substring(0, entries[i].length() - 1);
                    }

                    while(entries[i].endsWith(" ")) {
                        entries[i] = entries[i].substring(0, entries[i].length() - 1);
                    }

                    if(entries[i].length() > 0) {
                        list = list + entries[i] + ";";
                    }
                }

                if(list.length() > 1) {
                    rdpList = list;
                }
            }
        }
    }

    /**
     * Loads the TLS module once per JVM. sslLoaded is set before the attempt, so a failed load is
     * not tried again. javaVersion comes from the first three characters of java.version: text
     * starting "1.6" gives 1.6, and text starting "11." parses as 11.0. Above 1.3 the module
     * class's static main is called by reflection with one empty argument, followed by a 50 ms
     * sleep, and any error in that step is swallowed.
     */
    static synchronized void loadSslModule() {
        if(!sslLoaded) {
            sslLoaded = true;
            String version;
            double parsed;
            javaVersion = parsed = Double.parseDouble((version = System.getProperty("java.version").toLowerCase()).substring(0, Math.min(3, version.length())));
            if(parsed > 1.3) {
                try {
                    String[] moduleArgs = {""};
                    Class.forName("com.selranex.socketjw.ssl14").getMethod("main", String[].class).invoke(null, new Object[]{moduleArgs});
                    Thread.sleep(50L);
                    return;
                } catch (Throwable e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true when a TCP connection to host:port succeeds, meaning something is listening,
     * and closes that socket at once; an unknown host or a failed connect gives false. A null or
     * empty host means 127.0.0.1. The method is static and synchronized, so probes from all
     * threads run one at a time.
     */
    public static synchronized boolean isPortOpen(String host, int port) {
        Socket socket = null;
        boolean open;

        try {
            socket = new Socket(host != null && host.length() > 0 ? host : "127.0.0.1", port);
            open = true;
        } catch (UnknownHostException e) {
            open = false;
        } catch (IOException e) {
            open = false;
        }

        if(open) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        return open;
    }

    /**
     * Strips leading and trailing slashes and backslashes and turns '/' into the platform's
     * separator: "/a/b/" gives "a\b" on Windows, "a/b" elsewhere.
     */
    private static String normalizeFolder(String folder) {
        // Backslashes are stripped before slashes at each end, so "/\a" keeps its backslash and
        // gives "\a".
        for(; folder.startsWith("\\"); folder = folder.substring(1)) {
        }
        for(; folder.startsWith("/"); folder = folder.substring(1)) {
        }
        for(; folder.endsWith("\\"); folder = folder.substring(0, folder.length() - 1)) {
        }
        for(; folder.endsWith("/"); folder = folder.substring(0, folder.length() - 1)) {
        }
        return TextUtil.replaceAll(folder, "/", System.getProperty("file.separator"));
    }

    /**
     * Converts each dot-separated label with ContentHandler.encodePunycode. A dash at the end of
     * the encoder's output is dropped, and a label whose output still differs from the input gets
     * the xn-- prefix, so a label equal to its output stays as it is. An empty result or any
     * exception returns the input unchanged.
     */
    public static String toPunycode(String domain) {
        String result = "";

        try {
            if(domain.indexOf(".") >= 0) {
                String[] labels = TextUtil.split(domain, '.');

                for(int i = 0; i < labels.length; ++i) {
                    String encoded;
                    if((encoded = ContentHandler.encodePunycode(labels[i])).endsWith("-")) {
                        encoded = encoded.substring(0, encoded.length() - 1);
                    }

                    if(!encoded.equals(labels[i])) {
                        encoded = "xn--" + encoded;
                    }

                    result = result + encoded + ".";
                }

                // Only the single dot added after the last label is removed.
                if(result.endsWith(".")) {
                    result = result.substring(0, result.length() - 1);
                }
            } else {
                String encoded;
                if((encoded = ContentHandler.encodePunycode(domain)).endsWith("-")) {
                    encoded = encoded.substring(0, encoded.length() - 1);
                }

                if(!encoded.equals(domain)) {
                    encoded = "xn--" + encoded;
                }

                result = encoded;
            }

            if(result.length() != 0) {
                return result;
            }
            return domain;
        } catch (Exception e) {
            return domain;
        }
    }

    /**
     * Resolves host:port; if that throws or the host does not resolve, the wildcard address on the
     * same port is used instead. Returns null only when that fails too, as for a port outside 0 to
     * 65535.
     */
    public static InetSocketAddress makeAddress(String host, int port) {
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(host, port);
        } catch (Exception e) {
            address = null;
        }

        if(address == null || address.isUnresolved()) {
            try {
                address = new InetSocketAddress(port);
            } catch (Exception e) {
                address = null;
            }
        }

        return address;
    }

    /**
     * Runs one balance-config check on the calling thread, apart from the thread main starts.
     */
    public static void runBalanceCheck() {
        (new BalanceConfigLoader()).run();
    }

    /**
     * Runs one printer check on the calling thread, apart from the thread main starts.
     */
    public static void runPrinterCheck() {
        (new PrinterChecker()).run();
    }

    // Parses "type:name;name;..." into {name, type} pairs; type is guessed from the name if missing
    public static Object[] parsePrinters(String text) {
        // Results are collected in a fixed array of 1000 and copied out at the end; null is
        // returned when no entry qualifies.
        int count = 0;
        String summary = "";
        Object[] found = new Object[1000];

        for(; text.startsWith(" "); text = text.substring(1)) {
        }
        for(; text.endsWith(" "); text = text.substring(0, text.length() - 1)) {
        }

        if(text.length() > 0) {
            // Only the whole text is trimmed, so spaces next to a ; stay part of the names.
            String[] entries = text.split(";");

            for(int i = 0; i < entries.length; ++i) {
                // Entries of four characters or fewer are skipped. A colon in the first five
                // characters marks an explicit type, so "PS:Office Laser" gives type PS and name
                // "Office Laser". Without one the type is guessed: " XPS" gives XPS, " PCL 6" or "
                // PCL6" gives PCL6 (checked before PS), " PS" or the second PS marker gives PS,
                // and anything else gives PDF.
                if(entries[i].length() > 4) {
                    String type = "PDF";
                    int colon;
                    if((colon = entries[i].substring(0, 5).indexOf(":")) >= 0) {
                        type = entries[i].substring(0, colon);
                        entries[i] = entries[i].substring(colon + 1);
                    } else if(entries[i].indexOf(" XPS") >= 0) {
                        type = "XPS";
                    } else if(entries[i].indexOf(" PCL 6") < 0 && entries[i].indexOf(" PCL6") < 0) {
                        if(entries[i].indexOf(" PS") >= 0) {
                            type = "PS";
                        } else if(entries[i].indexOf("MS Publisher ") >= 0) {
                            type = "PS";
                        }
                    } else {
                        type = "PCL6";
                    }

                    String lowerType;
                    // PDF entries are always kept; XPS, PCL6 and PS entries need xpsPrinter,
                    // pcl6Printer or psPrinter set. A colon at index 0 gives an empty type, which
                    // matches none of them, so the entry is dropped.
                    if(entries[i].length() > 0 && ((lowerType = type.toLowerCase()).equals("xps") && xpsPrinter.length() > 0 || lowerType.equals("pcl6") && pcl6Printer.length() > 0 || lowerType.equals("ps") && psPrinter.length() > 0 || lowerType.equals("pdf"))) {
                        String[] pair;
                        (pair = new String[2])[0] = entries[i];
                        pair[1] = lowerType;
                        // Each kept entry is a two-string array: the printer name, then the
                        // lower-cased type.
                        found[count++] = pair;
                        summary = summary + lowerType + ":" + entries[i] + "; ";
                    }
                }
            }
        }

        if(count > 0) {
            Object[] result = new Object[count];

            for(int i = 0; i < count; ++i) {
                result[i] = found[i];
            }

            System.out.println("Custom printers: " + summary);
            return result;
        }

        return null;
    }
}

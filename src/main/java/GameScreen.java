/*
 * Runs the game's startup and main loop on a full-screen Canvas. A worker thread shows splash
 * images and a progress bar, loads image banks, tables, themes and packed data, builds the objects
 * that draw and simulate the game, reads a saved profile, and then loops over frames. Each frame
 * ends in flushFrame, which requests a repaint and waits until paint has copied frameImages[1] to
 * the screen, so the worker and the UI thread take turns. Key events become small digit codes in
 * lastKey for the loop to read. Hide and pause only set flags, and updateInput checks them at the
 * start of each frame to hold the loop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    private boolean running;
    private long frameStartTime;
    private long frameEndTime;
    aow2 midlet;
    private ActorSimulator map;
    private TextLayout textRenderer;
    GameScreen2 editor;
    private AppProperties appInfo;
    private NetworkTask task;
    /**
     * Soft key codes; mapKey accepts each with either sign, so -6 and 6 both give code 10.
     */
    private int leftSoftKey = -6;
    private int rightSoftKey = -7;
    /**
     * paint adds these offsets to the blit only in fast mode and zeroes them after every paint, so
     * a shake lasts one frame.
     */
    int shakeX = 0;
    int shakeY = 0;
    /**
     * Index 1 is the 206x228 image paint shows, index 0 is a second 206x228 image copied under
     * each frame on screens 0 and 2, and index 2 is 41x41.
     */
    Image[] frameImages = new Image[3];
    Graphics[] frameGraphics = new Graphics[3];
    private byte phase = 0;
    private MusicPlayer music;
    /**
     * These options start true. run sets them all false, and screenMode to 1, once the record
     * store has been read, unless that step throws first.
     */
    boolean fastMode = true;
    boolean animateLists = true;
    boolean animateMenus = true;
    boolean pauseOnHide = true;
    boolean radarOn = true;
    boolean keysLocked = true;
    boolean wasPaused = true;
    byte screenMode = 3;
    byte[] damageDivisors = new byte[2];
    /**
     * Filled by loadResources, where entry i spans offsets[i] up to offsets[i + 1].
     */
    byte[] dataTable;
    short[] offsets;
    short[] itemValues;
    short[] valueOffsets;
    byte[][] tileMap = new byte[128][128];
    short[][] unitMap = new short[128][128];
    int[][][] tileLayers;
    byte[][] unitLists = new byte[5][51];
    byte[][] objectHeads;
    byte[] objectNext;
    byte[][] creatureSlots;
    byte viewCol;
    byte viewRow;
    byte[] stateTable = new byte[7272];
    byte[][] effectSlots = new byte[7][50];
    byte[][] effectGrid = new byte[13][9];
    short[][] counters = new short[2][11];
    byte currentScreen = 0;
    byte[][] unitStats = new byte[5][19];
    byte[][] actorStats = new byte[3][25];
    byte lastScreen = 0;
    int tickCount;
    String versionString;
    int versionCode;
    /**
     * The five progress rectangles are drawn in order at 53,200 plus these offsets. Bar 0 is a
     * 100x5 frame in colour 0, black, bar 1 is 98x3, and bars 2 to 4 take their width from
     * drawProgress.
     */
    private int[] progressColors = {0, 5251341, 16704820, 16033043, 12010496};
    private byte[] progressOffsetX = {0, 1, 1, 1, 1};
    private byte[] progressOffsetY = {0, 1, 1, 2, 3};
    private byte[] progressWidths = {100, 98, 0, 0, 0};
    private byte[] progressHeights = {5, 3, 1, 1, 1};
    /**
     * Set by flushFrame and cleared by paint, which hands each frame from the worker to the UI
     * thread.
     */
    private boolean repaintPending;
    /**
     * -1 means no key. keyPressed sets the code and resets keyHoldTicks. pendingAction becomes 3
     * on the first press of 1, 3, 5, 7 or 9 on screen 1, and 4 if it is already nonzero.
     */
    byte lastKey = -1;
    boolean keyIdle = true;
    int keyHoldTicks = 0;
    byte pendingAction = 0;
    Image[][] imageBanks;
    /**
     * Only bankCounts[0] is read: 44 images, so the image stream holds up to 88 entries.
     */
    private byte[] bankCounts = {44, 44, 44};
    private static String imageResourcePath = "/i0";
    byte[][] tableA = new byte[26][];
    short[][] tableB = new short[18][];
    short[][] themeSpriteIds;
    short[][] themeSpriteRanges;
    /**
     * pauseGame sets paintSuspended and pauseRequested. showNotify or resumeGame clear
     * paintSuspended, and updateInput clears the others once the loop has waited.
     */
    private boolean paintSuspended = false;
    private boolean pauseRequested = false;
    private boolean started = false;
    private boolean stopped;

    /**
     * The constructor only switches to full screen. start launches the worker that does all
     * loading.
     */
    public GameScreen(aow2 midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * The loop sees running false only at its next check, so the current frame finishes before
     * notifyDestroyed takes effect.
     */
    public final void exitApp() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    /**
     * value is clamped to 98 so bars 2 to 4 never exceed bar 1's width. drawProgress(100) draws
     * them 98 px wide, and drawProgress(50) draws them 50 px wide. The call returns only after the
     * frame is painted.
     */
    private void drawProgress(int value) {
        if (value > 98) {
            value = 98;
        }
        // Bars 2 to 4 share the width.
        byte clamped = (byte) value;
        this.progressWidths[4] = clamped;
        this.progressWidths[3] = clamped;
        this.progressWidths[2] = clamped;
        for (int bar = 0; bar < 5; bar++) {
            frameGraphics[1].setColor(progressColors[bar]);
            frameGraphics[1].fillRect(53 + progressOffsetX[bar], 200 + progressOffsetY[bar], this.progressWidths[bar], progressHeights[bar]);
        }
        flushFrame();
    }

    /**
     * /a holds 132 entries, each with a 16-bit little-endian length, then 9 groups of 16-bit
     * values. /d adds entries 132 to 134 with fixed sizes 33, 32 and 92. The total must fit
     * dataTable's 5000 bytes.
     */
    private void loadResources() {
        // Frees memory before allocating the tables below.
        System.gc();
        Thread.yield();
        this.dataTable = new byte[5000];
        this.offsets = new short[135];
        this.itemValues = new short[1000];
        this.valueOffsets = new short[9];
        try {
            InputStream aStream;
            if ((aStream = getClass().getResourceAsStream("/a")) != null) {
                this.offsets[0] = 0;
                // Each entry is a little-endian length followed by that many bytes
                for (int index = 0; index < 132; index++) {
                    int lo = aStream.read() & 255;
                    int count = ((aStream.read() & 255) << 8) + lo;
                    // Offsets are cumulative, so entry i spans offsets[i] to offsets[i+1].
                    // Lengths 3 and 5 give offsets 0, 3, 8.
                    this.offsets[index + 1] = (short) (this.offsets[index] + count);
                    if (count > 0) {
                        new DataInputStream(aStream).readFully(this.dataTable, this.offsets[index], count);
                    }
                }
                // valueOffsets[0] stays 0 from array creation. Each value is a little-endian
                // short, and every index must stay below itemValues' 1000 slots.
                for (int index = 0; index < 9; index++) {
                    int lo = aStream.read() & 255;
                    int count = ((aStream.read() & 255) << 8) + lo;
                    // valueOffsets has 9 slots, so the end of the ninth group is not stored.
                    if (index < 8) {
                        this.valueOffsets[index + 1] = (short) (this.valueOffsets[index] + count);
                    }
                    for (int j = 0; j < count; j++) {
                        int value = aStream.read() & 255;
                        this.itemValues[this.valueOffsets[index] + j] = (short) (((aStream.read() & 255) << 8) + value);
                    }
                }
            }
            aStream.close();
            InputStream dStream;
            // The /d entries have no length prefix. If offsets[132] is 4800, entry 132 covers 4800
            // to 4832, entry 133 starts at 4833, and entry 134 starts at 4865 and runs 92 bytes.
            if ((dStream = getClass().getResourceAsStream("/d")) != null) {
                for (int index = 132; index < 135; index++) {
                    int width = 33;
                    switch (index) {
                        case 133:
                            width = 32;
                            break;
                        case 134:
                            width = 92;
                            break;
                        default:
                            break;
                    }
                    // offsets has 135 slots, so the end of entry 134 is not stored.
                    if (index < 134) {
                        this.offsets[index + 1] = (short) (this.offsets[index] + width);
                    }
                    new DataInputStream(dStream).readFully(this.dataTable, this.offsets[index], width);
                }
            }
            dStream.close();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Links editor, map, task and textRenderer to one another. It must run after run has
     * constructed all of them, and loadProperties runs before the version is read.
     */
    private void initGame() {
        this.editor.map = this.map;
        this.editor.textRenderer = this.textRenderer;
        this.map.editor = this.editor;
        this.editor.task = this.task;
        this.appInfo.loadProperties();
        this.task.editor = this.editor;
        this.appInfo.pendingText = this.appInfo.midlet.getAppProperty("MIDlet-Version");
        // Version "x.y.zz" becomes the number xyzz
        this.versionCode = Integer.parseInt(this.appInfo.pendingText.substring(0, 1) + this.appInfo.pendingText.substring(2, 3) + this.appInfo.pendingText.substring(4, 6));
        this.versionString = this.appInfo.pendingText;
        // Loads text tables 0, 1 and 2 in order.
        for (int i = 0; i < 3; i++) {
            this.textRenderer.loadTable(i);
        }
    }

    /**
     * Worker thread: splash screens, loading with progress from 5 to 100, profile read, then the
     * frame loop until running is false or any exception escapes.
     */
    public final void run() {
        try {
            this.frameImages[1] = Image.createImage(206, 228);
            this.frameGraphics[1] = this.frameImages[1].getGraphics();
            // Splash images /l0 to /l2 are centred at 103,114, and the display is set
            // at the first one. They wait 2 s, 2 s and 50 ms, and a missing image skips its wait.
            for (byte level = 0; level < 3; level++) {
                boolean ok = true;
                try {
                    // 16777215 is white in 0xRRGGBB.
                    this.frameGraphics[1].setColor(16777215);
                    this.frameGraphics[1].fillRect(0, 0, 176, 208);
                    this.frameGraphics[1].drawImage(Image.createImage("/l" + level), 103, 114,
                            Graphics.HCENTER | Graphics.VCENTER);
                } catch (IOException ex) {
                    ok = false;
                }
                // The canvas becomes current at the first splash even if /l0 is missing, so later
                // flushFrame calls can be painted.
                if (level == 0) {
                    this.midlet.display.setCurrent(this);
                } else if (ok) {
                    repaint();
                }
                if (ok) {
                    sleep(level == 0 ? 2000L : level == 1 ? 2000 : 50);
                }
            }
            drawProgress(5);
            // A single bank that loadImages fills.
            this.imageBanks = new Image[1][];
            loadImages();
            System.gc();
            sleep(10L);
            loadTables();
            System.gc();
            sleep(10L);
            loadThemes();
            // The off-screen images are created after the splash, because only frameImages[1] is
            // needed up to this point.
            this.frameImages[0] = Image.createImage(206, 228);
            this.frameGraphics[0] = this.frameImages[0].getGraphics();
            this.frameImages[2] = Image.createImage(41, 41);
            this.frameGraphics[2] = this.frameImages[2].getGraphics();
            this.objectHeads = new byte[128][128];
            this.objectNext = new byte[90];
            this.creatureSlots = new byte[7][90];
            if (this.screenMode < 2) {
                this.tileLayers = new int[2][4][128];
            }
            loadResources();
            drawProgress(50);
            // Each constructor receives this screen and may read the tables loaded above, so this
            // order follows the loading. Progress advances after each one.
            this.editor = new GameScreen2(this);
            drawProgress(60);
            this.map = new ActorSimulator(this);
            drawProgress(70);
            this.textRenderer = new TextLayout(this);
            drawProgress(80);
            this.task = new NetworkTask();
            drawProgress(90);
            this.appInfo = new AppProperties(this.midlet);
            drawProgress(95);
            this.phase = 0;
            // getState is -1 without a player, so a missing, closed or unrealized player is
            // replaced.
            if (this.music == null || (this.music.player == null ? -1 : this.music.player.getState()) <= Player.UNREALIZED) {
                stopMusic();
                this.music = new MusicPlayer("/s0", "audio/midi");
            }
            this.music.play(0);
            initGame();
            try {
                boolean ok = true;
                // The store is created if absent. Record 1 holds an int profileId followed by a
                // byte unlockedSlots.
                this.editor.store = RecordStore.openRecordStore("aowme211", true);
                if (this.editor.store.getNumRecords() > 0) {
                    byte[] record = this.editor.store.getRecord(1);
                    try {
                        ByteArrayInputStream stream = new ByteArrayInputStream(record);
                        this.editor.inStream = new DataInputStream(stream);
                        this.editor.profileId = this.editor.inStream.readInt();
                        this.editor.unlockedSlots = this.editor.inStream.readByte();
                    } catch (Exception ex) {
                        ok = false;
                    }
                    // The stream is closed even when the read failed partway.
                    if (this.editor.inStream != null) {
                        this.editor.inStream.close();
                    }
                } else {
                    ok = false;
                }
                this.editor.store.closeRecordStore();
                // Masking with Integer.MAX_VALUE makes the value non-negative before %, so the id
                // falls in 100000000..999999999.
                if (!ok) {
                    // No saved profile: pick a random nine-digit id
                    this.editor.profileId = 100000000 + (this.map.random.nextInt() & Integer.MAX_VALUE) % 900000000;
                    this.editor.unlockedSlots = 0;
                }
                this.fastMode = false;
                this.animateLists = false;
                this.animateMenus = false;
                this.pauseOnHide = false;
                this.radarOn = false;
                this.keysLocked = false;
                this.wasPaused = false;
                this.screenMode = 1;
                this.map.stage = 7;
                this.editor.lastTurn = -100;
            } catch (Exception ex) {}
            drawProgress(100);
            // started lets pauseGame stop music from now on.
            this.started = true;
            this.running = true;
            while (this.running) {
                this.frameStartTime = System.currentTimeMillis();
                // updateInput can block here for as long as the game is paused.
                updateInput();
                this.viewCol = this.map.viewCol;
                this.viewRow = this.map.viewRow;
                this.editor.update();
                // Screens 0 and 2 draw menu and map views, and screen 1 runs the game render. Any
                // other value only flushes.
                switch (this.currentScreen) {
                    case 0:
                        {
                            // scrollState other than -1 asks for the background to be redrawn into
                            // buffer 0 once. Setting it to -1 keeps later frames from redrawing it
                            // until it is set again.
                            if (editor.scrollState != -1) {
                                editor.bufferIndex = 0;
                                // 946 has bits 1, 4, 5, 7, 8 and 9 set, so screenId 4 renders and
                                // screenId 2 draws layer 2180 with the profile id. screenId -1
                                // shifts by 63 because a long shift uses the low six bits, so it
                                // takes the else branch.
                                if ((946L & 1L << editor.screenId) != 0L) {
                                    editor.render(false);
                                    editor.blocked = false;
                                } else {
                                    editor.drawLayer(2180, 0, 0);
                                    editor.blocked = true;
                                    editor.textRenderer.addLine(88, 197, 1, String.valueOf(editor.profileId), -1);
                                    editor.textRenderer.drawLines(editor.buffers[editor.bufferIndex]);
                                }
                                editor.scrollState = -1;
                            }
                            // Every frame starts buffer 1 from frameImages[0], and the overlays
                            // below are drawn on top.
                            editor.bufferIndex = 1;
                            editor.buffers[editor.bufferIndex].drawImage(this.frameImages[0], 0, 0, 0);
                            if (editor.selectedItem >= 0) {
                                editor.drawSprite(293, 0, 0, editor.selectedItem, -1);
                            }
                            if (editor.activeAnimation >= 0) {
                                editor.drawSprite(editor.activeAnimation, 88, 104, editor.animFrame, -1);
                            } else if ((992L & 1L << editor.screenId) == 0L) {
                                editor.showsText = false;
                                editor.drawObjects(139, 88, 104 + (editor.blocked ? 5 : 0), 1, 0);
                                // (highlightWidth - 40) / 10 truncates toward zero, so values below
                                // 50 use layer 1971 and 75 uses 1974. List rows are 12 px apart.
                                editor.drawLayer(1971 + Math.max((editor.highlightWidth - 40) / 10, 0), -2,
                                        editor.listY + (editor.selectedIndex - editor.scrollOffset) * 12 + 6 * editor.scrollDelta + 3 - 2 - 60);
                            } else {
                                editor.showsText = true;
                                editor.drawObjects(139, 88, 104 + (editor.blocked ? 5 : 0), 1, 0);
                            }
                            // The bottom strip is drawn at y 208 on every screen-0 frame.
                            editor.drawObjects(143, 0, 208, 1, 0);
                            break;
                        }
                    case 1:
                        // Exceptions from the game render are swallowed so one bad frame does not
                        // end the loop. tickCount counts only screen-1 frames.
                        try {
                            this.editor.render(true);
                        } catch (Exception ex) {}
                        this.tickCount++;
                        break;
                    case 2:
                        {
                            if (editor.scrollState != -1) {
                                editor.bufferIndex = 0;
                                editor.paint();
                            }
                            editor.bufferIndex = 1;
                            editor.buffers[editor.bufferIndex].drawImage(this.frameImages[0], 0, 0, 0);
                            // Clipping limits layer 2108 to the view window. It is placed by the
                            // camera position relative to the scroll, scaled by zoom, and the clip
                            // is then widened to 500x500 for later drawing.
                            editor.buffers[editor.bufferIndex]
                                    .setClip(15 + editor.offsetX + editor.viewX, 10 + editor.offsetY + editor.viewY, editor.viewWidth, editor.viewHeight);
                            editor.drawLayer(2108, editor.viewX + (editor.cameraCol - editor.scrollX) * editor.zoom - 200,
                                    editor.viewY + (editor.cameraRow - editor.scrollY) * editor.zoom - 200);
                            editor.buffers[editor.bufferIndex].setClip(0, 0, 500, 500);
                            break;
                        }
                }
                flushFrame();
                this.frameEndTime = System.currentTimeMillis();
                // Fast mode splits the 100 ms frame into two 50 ms halves and adds an actor
                // update, a cell rebuild and a render in the second half. A first half that took
                // 30 ms sleeps 20 ms.
                if (this.fastMode && this.currentScreen == 1) {
                    // Fast mode runs an extra simulation step per frame
                    sleep(50L - (this.frameEndTime - this.frameStartTime));
                    this.frameStartTime = System.currentTimeMillis();
                    this.map.updateActors(false);
                    this.map.rebuildCellHeads();
                    this.editor.render(true);
                    flushFrame();
                    this.frameEndTime = System.currentTimeMillis();
                    sleep(50L - (this.frameEndTime - this.frameStartTime));
                } else {
                    // A frame that took 120 ms passes -20 here, which sleep raises to 1 ms.
                    sleep(100L - (this.frameEndTime - this.frameStartTime));
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The worker does not continue until paint has run on the UI thread and cleared
     * repaintPending.
     */
    private void flushFrame() {
        this.repaintPending = true;
        repaint();
        // Wait until paint() has consumed the frame
        while (this.repaintPending) {
            Thread.yield();
        }
    }

    /**
     * The -15,-10 offset shifts the 206x228 image so its margin falls off the top left of the
     * screen.
     */
    protected final void paint(Graphics graphics) {
        if (this.fastMode) {
            graphics.drawImage(this.frameImages[1], -15 + this.shakeX, -10 + this.shakeY, 0);
        } else {
            graphics.drawImage(this.frameImages[1], -15, -10, 0);
        }
        this.shakeY = 0;
        this.shakeX = 0;
        this.repaintPending = false;
    }

    /**
     * An unmapped key puts back the previous lastKey, so a stray key does not cancel the one held.
     * On screen 1, pressing 5 with pendingAction 0 sets 3, and a second such press before it is
     * cleared sets 4.
     */
    protected final void keyPressed(int keyCode) {
        byte previousKey = this.lastKey;
        this.lastKey = mapKey(keyCode);
        if ((this.lastKey == 5 || this.lastKey == 1 || this.lastKey == 3 || this.lastKey == 7 || this.lastKey == 9) && this.currentScreen == 1) {
            if (this.pendingAction == 0) {
                this.pendingAction = 3;
            } else {
                this.pendingAction = 4;
            }
        }
        if (this.lastKey != -1) {
            this.keyIdle = false;
            this.keyHoldTicks = 0;
            return;
        }
        this.lastKey = previousKey;
    }

    /**
     * Only releasing the key stored in lastKey counts. 0xeaa has bits 1, 3, 5, 7, 9, 10 and 11
     * set, so after a hold keys 0, 2, 4, 6 and 8 are cleared on release, while the others stay for
     * the loop to consume.
     */
    protected final void keyReleased(int keyCode) {
        if (this.lastKey != mapKey(keyCode)) {
            return;
        }
        this.keyIdle = true;
        if (this.keyHoldTicks > 0 && this.lastKey != -1 && (0xeaa & 1 << this.lastKey) == 0) {
            this.lastKey = -1;
        }
    }

    /**
     * Touch input is ignored, and every control comes through keyPressed and keyReleased.
     */
    protected final void pointerPressed(int x, int y) {}

    protected final void pointerReleased(int x, int y) {}

    protected final void pointerDragged(int x, int y) {}

    // Maps a key code to a keypad digit, 10 for the left soft key / '*', 11 for the right soft key / '#'
    private byte mapKey(int keyCode) {
        int action = -1;
        // Soft keys match either sign of their code, as do '*' and '#'. An unmapped key
        // returns -1.
        if (keyCode != this.leftSoftKey && keyCode != -this.leftSoftKey && keyCode != KEY_STAR) {
            if (keyCode != this.rightSoftKey && keyCode != -this.rightSoftKey && keyCode != KEY_POUND) {
                // KEY_NUM0 gives 0 here. A key whose game action is UP skips the switch and gives
                // 2 below.
                switch (keyCode) {
                    case KEY_NUM0:
                        action = 0;
                        break;
                    case KEY_NUM1:
                        action = 1;
                        break;
                    case KEY_NUM3:
                        action = 3;
                        break;
                    case KEY_NUM7:
                        action = 7;
                        break;
                    case KEY_NUM9:
                        action = 9;
                        break;
                    default:
                        break;
                }
                if (action != -1) {
                    return (byte) action;
                }
                int gameAction;
                // FIRE, UP, DOWN, LEFT and RIGHT map to the same digits as keys 5, 2, 8, 4 and 6.
                // Digits 0, 1, 3, 7 and 9 are checked first.
                if ((gameAction = getGameAction(keyCode)) != FIRE && keyCode != KEY_NUM5) {
                    if (gameAction != UP && keyCode != KEY_NUM2) {
                        if (gameAction != DOWN && keyCode != KEY_NUM8) {
                            if (gameAction != LEFT && keyCode != KEY_NUM4) {
                                if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                                    action = 6;
                                }
                            } else {
                                action = 4;
                            }
                        } else {
                            action = 8;
                        }
                    } else {
                        action = 2;
                    }
                } else {
                    action = 5;
                }
            } else {
                action = 11;
            }
        } else {
            action = 10;
        }
        return (byte) action;
    }

    /**
     * Non-positive times become 1 ms, so the frame math can pass a negative remainder and still
     * yield. An interrupt just ends the sleep early.
     */
    private static void sleep(long millis) {
        if (millis <= 0L) {
            millis = 1L;
        }
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Each stream entry has a 3-byte big-endian length, so 0x00 0x01 0x2C means 300 bytes. A first
     * byte of 255 ends the list early. Even entries are images and odd entries are masks for the
     * image before them. Entries 14 to 27 are read but not decoded, so images 7 to 13 stay null.
     */
    private void loadImages() {
        byte count = this.bankCounts[0];
        this.imageBanks[0] = new Image[count];
        Image image = null;
        // A masked image may have at most 17415 pixels, and an entry at most 33000 bytes.
        int[] pixels = new int[17415];
        byte[] alphas = new byte[17415];
        byte[] data = new byte[33000];
        int loaded = 0;
        for (int pass = 0; pass < 1; pass++) {
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(imageResourcePath));
                int marker;
                for (int index = 0; index < count << 1 && (marker = stream.readByte() & 255) != 255; index++) {
                    int length;
                    if ((length = marker << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255) > 0) {
                        stream.readFully(data, 0, length);
                    }
                    try {
                        if ((index < 14 || index >= 28) && length > 0) {
                            if ((index & 1) == 0) {
                                this.imageBanks[0][index >> 1] = Image.createImage(data, 0, length);
                            } else {
                                // Odd entries are alpha masks applied to the preceding image
                                image = Image.createImage(data, 0, length);
                                int width = this.imageBanks[0][index >> 1].getWidth();
                                int height = this.imageBanks[0][index >> 1].getHeight();
                                image.getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int p = 0; p < width * height; p++) {
                                    // The mask's low byte, its blue channel, becomes the alpha.
                                    // Mask pixel 0xFF8040 gives alpha 0x40.
                                    alphas[p] = (byte) pixels[p];
                                }
                                this.imageBanks[0][index >> 1].getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int p = 0; p < width * height; p++) {
                                    pixels[p] = alphas[p] << 24 | pixels[p] & 16777215;
                                }
                                // The old image is dropped and garbage collected before its RGB
                                // copy is created, so both are not held at once.
                                this.imageBanks[0][index >> 1] = null;
                                System.gc();
                                sleep(10L);
                                this.imageBanks[0][index >> 1] = Image.createRGBImage(pixels, width, height, true);
                            }
                        }
                    } catch (Exception ex) {}
                    System.gc();
                }
                stream.close();
                System.gc();
            } catch (Exception ex) {}
        }
    }

    /**
     * /d0 holds 26 byte tables and then 18 short tables, each preceded by a short count. A read
     * error keeps the tables filled so far.
     */
    private void loadTables() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d0"));
            for (int index = 0; index < 26; index++) {
                short count = stream.readShort();
                this.tableA[index] = new byte[count];
                for (int j = 0; j < count; j++) {
                    this.tableA[index][j] = stream.readByte();
                }
            }
            for (int index = 0; index < 18; index++) {
                short count = stream.readShort();
                this.tableB[index] = new short[count];
                for (int j = 0; j < count; j++) {
                    this.tableB[index][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * /ml starts with a byte count. Each entry then has a short-counted short table followed by 30
     * range shorts.
     */
    private void loadThemes() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ml"));
            byte themeCount = stream.readByte();
            this.themeSpriteIds = new short[themeCount][];
            // Every theme has exactly 30 range values after its variable-length id list.
            this.themeSpriteRanges = new short[themeCount][30];
            for (int index = 0; index < themeCount; index++) {
                short count = stream.readShort();
                this.themeSpriteIds[index] = new short[count];
                for (int j = 0; j < count; j++) {
                    this.themeSpriteIds[index][j] = stream.readShort();
                }
                for (int j = 0; j < 30; j++) {
                    this.themeSpriteRanges[index][j] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Hiding the canvas is handled the same way as a pause.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Only lets the held loop continue. pauseRequested stays set until updateInput consumes it.
     */
    public final void showNotify() {
        this.paintSuspended = false;
    }

    /**
     * stopped keeps music from being stopped twice in one pause, and started skips the stop during
     * loading. Nothing in these methods creates the music again.
     */
    public final void pauseGame() {
        this.paintSuspended = true;
        this.pauseRequested = true;
        if (this.started && !this.stopped) {
            stopMusic();
        }
        this.stopped = true;
    }

    public final void resumeGame() {
        this.paintSuspended = false;
    }

    /**
     * Sets music to null after stopping it, so a repeat call does nothing.
     */
    private void stopMusic() {
        if (this.music != null) {
            this.music.stop();
            // A CLOSED player is not closed again. Setting music to null lets run create a new
            // one.
            if (this.music.player != null && this.music.player.getState() != Player.CLOSED) {
                this.music.player.close();
            }
            this.music = null;
        }
    }

    /**
     * Each frame first sleeps 10 ms. A pause on screen 1 switches to screen 0, sets screenId to -1
     * and calls setScreen(1, true). The loop then waits until paintSuspended is cleared, and
     * clearing stopped lets the next pause stop music again.
     */
    private void updateInput() {
        sleep(10L);
        if (this.pauseRequested && this.currentScreen == 1) {
            this.currentScreen = 0;
            this.editor.screenId = -1;
            this.editor.setScreen(1, true);
        }
        if (this.pauseRequested) {
            while (this.paintSuspended) {
                Thread.yield();
                sleep(10L);
            }
            this.pauseRequested = false;
            this.stopped = false;
        }
    }
}

/*
 * Runs the networked map screen: it reads the world and its player and neighbour data from server
 * streams, moves and depth-sorts the objects each frame, draws parallax backgrounds, objects,
 * health bars and the HUD, and turns key and pointer input into paths and messages sent back to
 * the server. load fills a singly linked list of WorldObject through readObject and addObject,
 * readStep changes those objects in place, removeObject only marks them, and update later unlinks
 * them. The static methods lock on GameManager.controller, the World that update and render act
 * on, so stream reads, simulation and drawing do not interleave. Much of the menu and neighbour
 * state is static and shared by every call path.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Button;
import unnamed.ColorSwatch;
import unnamed.ImageWidget;
import unnamed.ScrollPanel;
import unnamed.ScrollingLabel;
import unnamed.Widget;
import unnamed.WidgetListener;

/**
 * <p/>
 * Represents game level / network map / gameplay screen.
 */
public final class World implements LoadListener, WidgetListener {

    /**
     * Colour per neighbour slot, indexed like neighbourIds; the menu swatches and other owners'
     * health bars use the same index, and slots 5 to 7 are black.
     */
    final static int[] NEIGHBOUR_COLORS = {
            0xFFFF0000, 0xFF8000FF, 0xFFFF00FF, 0xFFFF8000, 0xFFFFFF00, 0xFF000000, 0xFF000000, 0xFF000000
    };

    /**
     * Head of the object list, whose order is the draw order; update reorders it a little each
     * frame.
     */
    private WorldObject objects = null;
    private WorldObject selectedObject = null;

    public static int playerId = 0;
    private static int timerEnd;
    private static int state;

    /**
     * Neighbour ids per slot, -1 when empty; readState and load fill only slots 0 to 4.
     */
    public static int[] neighbourIds = new int[8];
    private static String[] neighbourNames = new String[8];

    /**
     * World-coordinate points of the path being drawn, each an int[]{x, y}; pointerDragged caps it
     * at 200 and sendPath empties it after sending.
     */
    private static Vector pathPoints = new Vector();
    /**
     * Slot of the neighbour chosen in the menu, or -1 when none is chosen; it decides whether
     * initMenu lists every neighbour or shows the message buttons.
     */
    private static int selectedNeighbour = -1;

    /**
     * Size of the playable world in world units; pointerDragged only accepts points within half of
     * it from the origin, and clearObjects resets it to 0.
     */
    private int gridSize;
    /**
     * Leftover time from update so that panning speed changes once per 50 units of delta, whatever
     * the frame rate.
     */
    private static int frameAccum;

    private int scrollX;
    private int scrollY;

    private static int coins;

    private static int velocityX;
    private static int velocityY;

    private static Image backgroundImage;
    private static Image overlayImage;

    private static boolean panUp;
    private static boolean panDown;
    private static boolean panLeft;
    private static boolean panRight;

    private static int animTime;
    private static int stateTime;


    /**
     * Creates new instance of world.
     */
    World() {
    }

    /**
     * Resets neighbours and requests the background layers.
     */
    static void initialize() {
        // Every slot is marked empty so that no stale neighbour shows in the menu before the first
        // state arrives.
        for (int i = 0; i < neighbourIds.length; i++)
            neighbourIds[i] = -1;

        // Picks the image size set from the screen height, one step per 220 pixels, capped at 3; a
        // 480-pixel screen gives 2.
        int sizeIndex = Math.min(3, GameManager.screenHeight / 220);

        // The third argument comes back as the code in onLoaded, where 9 is stored as the
        // background and 8 as the overlay.
        ImageLoader.load(sizeIndex + 24, 9, 9, GameManager.controller);
        ImageLoader.load(sizeIndex + 24, 8, 8, GameManager.controller);
    }

    /**
     * Releases every object and empties the list and selection, so a newly loaded world starts
     * without leftovers.
     */
    private synchronized void clearObjects() {
        for (WorldObject object = objects; object != null; object = object.next)
            object.release();

        objects = null;
        selectedObject = null;

        gridSize = 0;
    }

    /**
     * Reads a state byte and the player id, then either a device signature (state 0) or five
     * neighbour entries, and finally rebuilds the menu; the lock keeps render from seeing
     * half-read neighbours.
     */
    static void readState(InputStream in) throws IOException {
        synchronized (GameManager.controller) {
            state = DataIO.readByte(in);

            System.out.println("setState " + state + " " + in.available());

            playerId = DataIO.readInt(in);

            // In state 0 no neighbour entries follow on the stream, so the five slots are cleared
            // rather than read.
            if (state == 0) {
                // Stores the current time in seconds into credits before saving the game.
                GameManager.credits = (int) (System.currentTimeMillis() / 1000);
                GameManager.deviceSignature = DataIO.readString(in);

                GameManager.saveGame();

                for (int i = 0; i < 5; i++) {
                    neighbourIds[i] = -1;
                    neighbourNames[i] = "";
                }
            } else {
                // Each entry is an int id followed by a string name, read in slot order.
                for (int i = 0; i < 5; i++) {
                    neighbourIds[i] = DataIO.readInt(in);
                    neighbourNames[i] = DataIO.readString(in);
                    System.out.println("Neighbour " + i + " " + neighbourIds[i] + " " + neighbourNames[i]);
                }
            }

            initMenu();
        }
    }

    /**
     * Initializes menu.
     */
    public static void initMenu() {
        // Rebuilds the whole widget list on the board from the neighbour and selection state;
        // readState, load, a "c" widget, sendMessage and selectNeighbourByKey all call it after
        // changing that state.
        System.out.println("World.initMenu " + GameManager.board.hasItems() + " " + state);

        GameManager.board.reset();

        Vector menu = new Vector();

        // The menu button takes its picture from the shared menu image and is placed in the
        // top-right corner.
        Button menuButton = Button.createImage("menu", MenuScreen.backgroundImage,
                GameManager.gridHeight * 3, GameManager.gridHeight, GameManager.gridHeight, GameManager.gridHeight);
        menuButton.setPosition(GameManager.screenWidth - GameManager.gridHeight, 0);
        menu.addElement(menuButton);

        // Neighbour rows start three grid heights down and each row moves the next one down by one
        // grid height.
        int nextMenuItem = GameManager.gridHeight * 3;

        // With no neighbour chosen, every filled slot except the player's own is listed; once one
        // is chosen, only that slot's row remains.
        for (int i = 0; i < neighbourNames.length; i++)
            if ((selectedNeighbour == -1 && neighbourIds[i] != -1 && neighbourIds[i] != playerId) || selectedNeighbour == i) {

                ColorSwatch swatch = new ColorSwatch(
                        MenuScreen.backgroundImage,
                        GameManager.gridHeight,
                        GameManager.gridHeight * 4,
                        GameManager.gridHeight,
                        GameManager.gridHeight,
                        NEIGHBOUR_COLORS[i]);
                swatch.setPosition(0, nextMenuItem);
                menu.addElement(swatch);

                // The button label "c" plus the slot index is what onWidgetEvent parses to toggle
                // the choice.
                Button neighbour = Button.createImage("c" + i, MenuScreen.backgroundImage,
                        0, GameManager.gridHeight, GameManager.gridHeight * 2, GameManager.gridHeight);
                neighbour.setPosition(GameManager.gridHeight, nextMenuItem);
                menu.addElement(neighbour);

                ScrollingLabel label = new ScrollingLabel(neighbourNames[i]);
                label.setPosition(GameManager.gridHeight * 17 / 16, nextMenuItem);
                label.setSize(GameManager.gridHeight * 15 / 8, GameManager.gridHeight);
                menu.addElement(label);

                nextMenuItem += GameManager.gridHeight;
            }

        // Once a neighbour is chosen, a second column of message buttons is added from one grid
        // height down.
        if (selectedNeighbour != -1) {

            nextMenuItem = GameManager.gridHeight;

            // The loop runs to labels.length inclusive: the extra last button, shown with the
            // custom text, opens a prompt instead of sending a fixed message.
            for (int i = 0; i <= GameManager.labels.length; i++) {

                Button temp = Button.createImage("t" + i, MenuScreen.backgroundImage,
                        0, GameManager.gridHeight, GameManager.gridHeight * 2, GameManager.gridHeight);
                temp.setPosition(GameManager.gridHeight * 3, nextMenuItem);
                menu.addElement(temp);

                ScrollingLabel label = new ScrollingLabel(
                        i == GameManager.labels.length ? BitmapFont.textCustom : GameManager.labels[i]);
                label.setPosition(GameManager.gridHeight * 49 / 16, nextMenuItem);
                label.setSize(GameManager.gridHeight * 15 / 8, GameManager.gridHeight);

                menu.addElement(label);

                nextMenuItem += GameManager.gridHeight;
            }
        }

        // The centred icon marks the screen middle, the point where FIRE selects and where update
        // adds path points while the pointer is up.
        if (!GameManager.pointerDown) {

            ImageWidget icon = new ImageWidget(MenuScreen.backgroundImage,
                    GameManager.gridHeight * 4, GameManager.gridHeight * 2, GameManager.gridHeight, GameManager.gridHeight);
            icon.setPosition((GameManager.screenWidth - GameManager.gridHeight) / 2, (GameManager.screenHeight - GameManager.gridHeight) / 2);
            menu.addElement(icon);
        }

        Widget[] widgets = new Widget[menu.size()];

        for (int i = 0; i < widgets.length; i++)
            widgets[i] = (Widget) menu.elementAt(i);

        // The controller becomes the listener of panel events, so widget clicks arrive at
        // onWidgetEvent.
        ScrollPanel.listener = GameManager.controller;
        GameManager.board.selectable = true;
        GameManager.board.setChildren(widgets);
    }

    /**
     * Reads a whole world: the state block, the world size, then a counted list of objects, and
     * centres the camera on the player's objects.
     */
    public final void load(InputStream in) throws IOException { synchronized (GameManager.controller) {
        System.out.println("World.init");

        clearObjects();

        // An empty stream means no world: the neighbours are cleared, state goes to 0 and the menu
        // is shown only if the board is empty.
        if (in.available() == 0) {
            System.out.println("World clear");

            for (int i = 0; i < 5; i++) {
                neighbourIds[i] = -1;
                neighbourNames[i] = "";
            }

            state = 0;

            if (!GameManager.board.hasItems())
                initMenu();

            return;
        }

        // The state timer restarts with each loaded world.
        stateTime = 0;

        readState(in);

        gridSize = DataIO.readShort(in);

        int count = DataIO.readShort(in);

        int camAccumX = 0;
        int camAccumY = 0;
        int camCount = 0;

        System.out.println("World.init2 " + gridSize + " " + count);

        // Each object is linked into the list by readObject; the player's own objects are summed
        // for the camera position.
        for (int i = 0; i < count; i++) {
            WorldObject object = readObject(in);
            if (object.owner == playerId) {
                camAccumX += object.x;
                camAccumY += object.y;

                camCount++;
            }
        }

        // Dividing by at least 1 avoids a zero divide; with no own objects the sums are 0, and the
        // world origin lands at the screen centre.
        camCount = Math.max(1, camCount);

        // World units convert to pixels at gridWidth per 64, so with own objects at x 128 and 256
        // and gridWidth 32, the mean is 384*32/64/2 = 96 pixels, and the screen half-width is
        // subtracted to centre it.
        scrollX = camAccumX * GameManager.gridWidth / 64 / camCount - GameManager.screenWidth / 2;
        scrollY = camAccumY * GameManager.gridWidth / 64 / camCount - GameManager.screenHeight / 2;
    }
    }

    /**
     * Applies one server step: a count, then for each object its id, a bit mask, and the fields
     * that the set bits say follow.
     */
    public final synchronized void readStep(InputStream in) {
        int count = DataIO.readShort(in);

        System.out.println("World step " + count);

        for (int i = 0; i < count; i++) {
            int id = DataIO.readInt(in);

            WorldObject dyn = findObject(id);

            // An unknown id ends the step at once, and the rest of its bytes are left unread on
            // the stream.
            if (dyn == null) {
                System.err.println("Not found object " + id);
                return;
            }

            int mask = DataIO.readByte(in);

            // Bit 1 starts a move from the current pose to a new target, which the object
            // interpolates over 520 units of elapsed time.
            if ((mask & 1) != 0) {
                dyn.startX = dyn.x;
                dyn.startY = dyn.y;
                dyn.startAngle = dyn.angle;
                dyn.endX = DataIO.readCoordinate(in);
                dyn.endY = DataIO.readCoordinate(in);
                // The wire angle is doubled; the checks below treat the result as degrees with 360
                // a full turn.
                dyn.endAngle = DataIO.readAngle(in) << 1;

                // Shifting the start angle by a full turn makes the turn take the short way: from
                // 350 to 10 the start becomes -10, so it turns 20 degrees and not 340.
                if (dyn.startAngle - dyn.endAngle >= 180) {
                    dyn.startAngle -= 360;
                } else if (dyn.startAngle - dyn.endAngle < -180) {
                    dyn.startAngle += 360;
                }

                dyn.elapsed = 0;
                dyn.duration = 520;
            }

            // Bit 2 sets a new frame and code; the change in code is kept in pulsing, which render
            // shows as a signed number over the health bar.
            if ((mask & 2) != 0) {
                dyn.frameIndex = DataIO.readByte(in);
                int oldCode = dyn.code;
                dyn.code = DataIO.readByte(in);
                dyn.pulsing = dyn.code - oldCode;
                dyn.pulseTime = 0;
            }

            // Bit 4 passes a short value to the object's schedule.
            if ((mask & 4) != 0)
                dyn.schedule(DataIO.readShort(in));
        }
    }

    /**
     * Updates game simulation.
     *
     * @param delta delta
     */
    public static void update(int delta) { synchronized (GameManager.controller) {
        // Moves the camera, advances every object and keeps the list roughly sorted for drawing,
        // all under the controller lock.
        World self = GameManager.controller;

        // While the board has items, panning stops so keys held before the menu opened do not keep
        // scrolling.
        if (GameManager.board.hasItems()) {
            panUp = false;
            panDown = false;
            panLeft = false;
            panRight = false;
        }

        int judgeX = 0;
        int judgeY = 0;
        int judgeW = 0;
        int judgeH = 0;

        if (GameManager.controller == self) {

            frameAccum += delta;

            // Velocity changes in 50-unit ticks: a held direction adds gridCells per tick up to 10
            // times gridCells, and a released one decays to 80 percent each tick, so 10 becomes 8,
            // then 6, then 4, and later 0 through integer rounding.
            if (frameAccum >= 50) {

                frameAccum -= 50;

                if (panLeft) {
                    if (velocityX > -10 * GameManager.gridCells)
                        velocityX -= GameManager.gridCells;
                } else {
                    if (panRight) {
                        if (velocityX < 10 * GameManager.gridCells)
                            velocityX += GameManager.gridCells;
                    } else {
                        velocityX = velocityX * 8 / 10;
                    }
                }

                if (panUp) {
                    if (velocityY > -10 * GameManager.gridCells)
                        velocityY -= GameManager.gridCells;
                } else {
                    if (panDown) {
                        if (velocityY < 10 * GameManager.gridCells)
                            velocityY += GameManager.gridCells;
                    } else {
                        velocityY = velocityY * 8 / 10;
                    }
                }

                self.scrollX += velocityX;
                self.scrollY += velocityY;

                // While an object is selected and the pointer is up, the screen centre is fed to
                // pointerDragged, so keyboard panning lays down path points.
                if (!GameManager.pointerDown && GameManager.controller.selectedObject != null) {
                    self.pointerDragged(GameManager.screenWidth / 2, GameManager.screenHeight / 2);
                }
            }
        }

        // Update positions of moving items and find display list bounds
        // Dynamic bubble sort to sort items by Y for depth test

        WorldObject prev = null;

        // One bubble pass per frame: each object is compared with its next, and the pair is
        // swapped when out of order; an object drifting forward moves one place per frame, while
        // one drifting back can move several places in one pass.
        for (WorldObject obj = self.objects; obj != null; obj = obj.next) {

            if (obj.next != null) {
                boolean endedThis = obj.isEnded();
                boolean endedNext = obj.next.isEnded();

                // Ended objects go before live ones and are ordered by id among themselves, so
                // they are drawn first; live ones are ordered by y, so lower ones are drawn over
                // higher ones.
                if ((!endedThis && !endedNext && obj.y > obj.next.y) || (!endedThis && endedNext) ||
                        (endedThis && endedNext && obj.id > obj.next.id)) {
                    WorldObject tmp = obj.next;
                    if (prev == null) {
                        self.objects = tmp;
                    } else {
                        prev.next = tmp;
                    }

                    WorldObject after = obj.next.next;
                    obj.next.next = obj;
                    obj.next = after;
                    // After the swap, the loop goes on with the object now in this place, and the
                    // one moved back is compared with its new next on the following step.
                    obj = tmp;
                }
            }

            obj.update(delta);

            // Objects marked by removeObject (id -1) are unlinked only once their pendingSlot is
            // also -1; prev stays put, so the next object links in its place.
            if (obj.id == -1 && obj.pendingSlot == -1) {
                System.out.println("Found to remove");
                if (prev == null) {
                    self.objects = obj.next;
                } else {
                    prev.next = obj.next;
                }
            } else {
                // For unowned objects with a sprite, the sprite box for the current rotation is
                // read from six values per rotation: width and height at 2 and 3, offsets at 4 and
                // 5.
                if (obj.owner == 0 && obj.sprite != null) {
                    int index = obj.getRotationIndex();

                    final int left = obj.x * GameManager.gridWidth / 64 + obj.sprite.data[index * 6 + 4];
                    final int top = obj.y * GameManager.gridWidth / 64 + obj.sprite.data[index * 6 + 5];

                    judgeX = Math.min(judgeX, left);
                    judgeY = Math.min(judgeY, top);
                    judgeW = Math.max(judgeW, left + obj.sprite.data[index * 6 + 2]);
                    judgeH = Math.max(judgeH, top + obj.sprite.data[index * 6 + 3]);
                }
                prev = obj;
            }
        }

        // Both timers grow by delta every call, whatever the board or camera state.
        animTime += delta;
        stateTime += delta;
    }
    }

    /**
     * Renders game objects and user interface layer.
     */
    public static void render(Graphics g) { synchronized (GameManager.controller) {
        // Draws the two tiled background layers, the objects in list order, the drawn path, then
        // the coins and timer HUD when no menu is open.
        if (backgroundImage != null && overlayImage != null) {
            int parallaxScale = backgroundImage.getWidth() / 8;

            int imageWidth = backgroundImage.getWidth();
            int imageHeight = backgroundImage.getHeight();

            // The time-based drift runs at full speed in state 0 and at a fifth of it otherwise.
            int spaceTime = animTime / (state == 0 ? 1 : 5);

            // This is parallax. The background moves at parallaxScale/2048 of the scroll and the
            // overlay at /1024, twice as fast, where parallaxScale is the image width / 8.
            // Java % keeps the sign, so one image width is taken off and % applied again: tiling
            // starts within one image width left of the edge. The drift is five times faster in
            // state 0.
            for (int xx = ((-GameManager.controller.scrollX - spaceTime) * parallaxScale / 2048 % imageWidth - imageWidth) % imageWidth;
                 xx < GameManager.screenWidth; xx += imageWidth) {
                // Each layer repeats in columns and rows until it covers the screen.
                for (int yy = 0; yy < GameManager.screenHeight; yy += imageHeight) {
                    g.drawImage(backgroundImage, xx, yy, Graphics.TOP | Graphics.LEFT);
                }
            }

            imageWidth = overlayImage.getWidth();
            imageHeight = overlayImage.getHeight();

            for (int xx = ((-GameManager.controller.scrollX - spaceTime) * parallaxScale / 1024 % imageWidth - imageWidth) % imageWidth;
                 xx < GameManager.screenWidth; xx += imageWidth) {
                for (int yy = 0; yy < GameManager.screenHeight; yy += imageHeight) {
                    g.drawImage(overlayImage, xx, yy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Every object is drawn at its world position converted to screen pixels; an exception on
        // one object is printed and does not stop the others.
        World self = GameManager.controller;

        final int grid = self.gridSize;

        // Render objects
        for (WorldObject object = self.objects; object != null; object = object.next) {
            try {
                int x = self.toScreenX(object);
                int y = self.toScreenY(object);

                final Sprite sprite = object.sprite;

                // A view of -1 marks an object removed by removeObject, so its sprite is no longer
                // drawn.
                if (sprite != null && object.view != -1) {

                    g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);

                    // Live objects with an owner get a health bar: a black frame two grid widths
                    // wide and half a grid width tall, above the sprite top given by data[5].
                    if (object.owner != 0 && !object.isEnded()) {

                        final int left = x - GameManager.gridWidth;

                        final int top = y + sprite.data[5] - (GameManager.gridWidth << 2) / 6;

                        g.setColor(0xFF000000);

                        g.fillRect(left, top,
                                GameManager.gridWidth << 1,
                                GameManager.gridWidth / 2);

                        // Another owner's bar takes the colour of the neighbour slot holding that
                        // id; if no slot matches, the colour set for the frame stays in use.
                        if (object.owner != playerId) {
                            for (int i = 0; i < neighbourIds.length; i++) {
                                if (neighbourIds[i] == object.owner) {
                                    g.setColor(NEIGHBOUR_COLORS[i]);
                                    break;
                                }
                            }
                        } else {
                            g.setColor(object.owner == playerId ? 0xFF00FF00 : 0xFFFF0000);
                        }

                        // The fill is gridWidth*code*15/800 wide with a margin of gridWidth/16:
                        // with gridWidth 32 and code 100 it is 60 pixels inside a 64-pixel frame,
                        // 2 pixels in from each side, and it never drops below 1 pixel.
                        g.fillRect(
                                left + GameManager.gridWidth / 16,
                                top + GameManager.gridWidth / 16,
                                Math.max(1, GameManager.gridWidth * object.code * 15 / 800),
                                GameManager.gridWidth * 3 / 8);

                        if (object.pulsing != 0) {
                            // A positive change is shown with a "+", a negative one already
                            // carries its "-".
                            String msg = (object.pulsing > 0 ? "+" : "") + object.pulsing;
                            GameManager.tiles[0].drawText(g, msg, x - GameManager.tiles[0].measureWidth(msg) / 2, top - GameManager.tiles[0].glyphHeight);
                        }
                    }

                    object.sprite.paint(g, object.frameValue, x, y);
                }

                if (object.overlay != null) {
                    // A frame of -1 means the overlay animation is over, so the overlay is dropped
                    // rather than drawn.
                    int frame = WorldObject.getFrameValue(object.overlay, 0, object.overlayTime, false);
                    if (frame != -1) {
                        object.overlay.paint(g, frame, x, y);
                    } else {
                        object.clearOverlay();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GameManager.controller.drawPath(g);

        // Render menu
        g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);

        // Vertical offset that centres a line of text in a HUD cell one grid height tall.
        final int verticalCenter = (GameManager.gridHeight - GameManager.tiles[0].glyphHeight) / 2;
        // Screens narrower than ten grid heights put the timer below the coins rather than beside
        // them.
        final boolean narrow = GameManager.screenWidth < GameManager.gridHeight * 10;

        // An open menu covers the HUD, so nothing further is drawn.
        if (GameManager.board.hasItems()) {
            return;
        }

        if (state == 0) {

            // The coins HUD is an icon cell and a two-cell plate, each cut from the shared menu
            // image by a clip rectangle, with the count centred on the plate.
            final int coinsLeft = GameManager.gridHeight;
            g.setClip(coinsLeft - GameManager.gridHeight, 0, GameManager.gridHeight, GameManager.gridHeight);
            g.drawImage(MenuScreen.backgroundImage, coinsLeft - GameManager.gridHeight * 3, -GameManager.gridHeight, Graphics.TOP | Graphics.LEFT);

            g.setClip(coinsLeft, 0, GameManager.gridHeight << 1, GameManager.gridHeight);
            g.drawImage(MenuScreen.backgroundImage, coinsLeft, -GameManager.gridHeight, Graphics.TOP | Graphics.LEFT);

            String text = String.valueOf(coins);
            GameManager.tiles[0].drawText(g, text, coinsLeft + GameManager.gridHeight - GameManager.tiles[0].measureWidth(text) / 2, verticalCenter);
        }

        // Seconds left until the end time set by setTimer; the timer shows only in state 0 and
        // while this is not negative.
        int timeLeft = (int) (timerEnd - System.currentTimeMillis() / 1000L);

        if (state == 0 && timeLeft >= 0) {
            int timerLeft = narrow ? GameManager.gridHeight : (GameManager.gridHeight * 9 / 2);
            int timerTop = narrow ? (GameManager.gridHeight * 3 / 2) : 0;

            g.setClip(timerLeft - GameManager.gridHeight, timerTop, GameManager.gridHeight, GameManager.gridHeight);
            g.drawImage(MenuScreen.backgroundImage, timerLeft - GameManager.gridHeight, timerTop, Graphics.TOP | Graphics.LEFT);

            g.setClip(timerLeft, timerTop, GameManager.gridHeight << 1, GameManager.gridHeight);
            g.drawImage(MenuScreen.backgroundImage, timerLeft, timerTop - GameManager.gridHeight, Graphics.TOP | Graphics.LEFT);

            // Formats as minutes and zero-padded seconds, so 125 seconds reads "2:05".
            String text = String.valueOf(timeLeft / 60) +
                    ':' + ((timeLeft % 60 < 10) ? "0" : "") + timeLeft % 60;
            GameManager.tiles[0].drawText(g, text, timerLeft + GameManager.gridHeight - GameManager.tiles[0].measureWidth(text) / 2, timerTop + verticalCenter);
        }
    }
    }

    /**
     * Draws each path point as a marker one grid height square, centred on the point, cut from the
     * shared menu image by the clip.
     */
    private void drawPath(Graphics g) {
        if (selectedObject != null) {
            for (Enumeration e = pathPoints.elements(); e.hasMoreElements();) {

                int[] node = (int[]) e.nextElement();
                int x = node[0] * GameManager.gridWidth / 64 - GameManager.controller.scrollX - GameManager.gridHeight / 2;
                int y = node[1] * GameManager.gridWidth / 64 - GameManager.controller.scrollY - GameManager.gridHeight / 2;

                g.setClip(x, y, GameManager.gridHeight, GameManager.gridHeight);
                g.drawImage(MenuScreen.backgroundImage, x - (GameManager.gridHeight << 2), y - GameManager.gridHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Arrow actions set the pan flags that update turns into velocity; keys 2, 4, 6 and 8 are left
     * out because keyReleased uses the digits to choose neighbours and messages.
     */
    public final synchronized void keyPressed(int keyCode) {
        int action = -1;

        try {
            action = Main.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            System.out.println("Cannot get gameAction.");
        }

        if (action == Canvas.UP && keyCode != '2') {
            panUp = true;
            return;
        }

        if (action == Canvas.DOWN && keyCode != '8') {
            panDown = true;
            return;
        }

        if (action == Canvas.LEFT && keyCode != '4') {
            panLeft = true;
            return;
        }

        if (action == Canvas.RIGHT && keyCode != '6') {
            panRight = true;
            return;
        }
    }

    /**
     * Digits 1 to 9 are handled first as menu choices; after them come pan releases, FIRE for
     * selecting and sending a path, and the soft keys for the menu request.
     */
    public final synchronized void keyReleased(int keyCode) {
        int action = -1;

        try {
            action = Main.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            System.out.println("Cannot get gameAction.");
        }

        if (keyCode == '1') {
            selectNeighbourByKey(1);
            return;
        }

        if (keyCode == '2') {
            selectNeighbourByKey(2);
            return;
        }

        if (keyCode == '3') {
            selectNeighbourByKey(3);
            return;
        }

        if (keyCode == '4') {
            selectNeighbourByKey(4);
            return;
        }

        if (keyCode == '5') {
            selectNeighbourByKey(5);
            return;
        }

        if (keyCode == '6') {
            selectNeighbourByKey(6);
            return;
        }

        if (keyCode == '7') {
            selectNeighbourByKey(7);
            return;
        }

        if (keyCode == '8') {
            selectNeighbourByKey(8);
            return;
        }

        if (keyCode == '9') {
            selectNeighbourByKey(9);
            return;
        }

        if (action == Canvas.UP) {
            panUp = false;
            return;
        }

        if (action == Canvas.DOWN) {
            panDown = false;
            return;
        }

        if (action == Canvas.LEFT) {
            panLeft = false;
            return;
        }

        if (action == Canvas.RIGHT) {
            panRight = false;
            return;
        }

        // With an object selected, FIRE sends the path; without one, it presses at the screen
        // centre on the panel and on the map so that FIRE can select the player's object there.
        if (action == Canvas.FIRE) {
            if (GameManager.controller.selectedObject != null) {
                sendPath();
                return;
            }

            ScrollPanel.pointerPress(0, GameManager.screenWidth / 2, GameManager.screenHeight / 2);
            pointerPressed(GameManager.screenWidth / 2, GameManager.screenHeight / 2);
            if (GameManager.controller.selectedObject == null) {
                sendPath();
            }

            return;
        }

        if (keyCode == GameManager.softKeyLeft || keyCode == GameManager.softKeyRight) {
            sendMenuRequest();
        }
    }

    /**
     * Selects the player's object whose screen position lies strictly within one grid width of the
     * press; when several do, the last one in the list, which is drawn on top, wins.
     */
    public final synchronized void pointerPressed(int x, int y) {
        selectedObject = null;

        for (WorldObject obj = objects; obj != null; obj = obj.next) {

            int dx = toScreenX(obj) - x;
            int dy = toScreenY(obj) - y;

            if (obj.owner == playerId && dx * dx + dy * dy < GameManager.gridWidth * GameManager.gridWidth) {
                selectedObject = obj;
            }
        }
    }

    public final synchronized void onLongPress(int x, int y) {
        System.out.println("Long press " + x + " " + y);
    }

    /**
     * Sends the selected object's id, the point count as one byte and each point's coordinates as
     * message type 7; the 200-point cap in pointerDragged keeps the count within a byte.
     */
    public final synchronized void sendPath() {
        if (selectedObject == null) {
            return;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            DataIO.writeInt(out, selectedObject.id);

            DataIO.writeByte(out, pathPoints.size());
            for (Enumeration e = pathPoints.elements(); e.hasMoreElements();) {
                int[] node = (int[]) e.nextElement();
                DataIO.writeCoordinate(out, node[0]);
                DataIO.writeCoordinate(out, node[1]);
            }

            byte[] request = out.toByteArray();

            GameManager.connection.send((byte) 7, request);

            out.close();

            // The path is emptied only after a successful send, while the selection below is
            // cleared either way.
            pathPoints.removeAllElements();
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameManager.controller.selectedObject = null;
    }

    /**
     * With an object selected, it turns the screen point into world units and adds it to the path;
     * otherwise it scrolls the view by how far the pointer moved from GameManager.pointerX and
     * pointerY.
     */
    public final synchronized void pointerDragged(int x, int y) {
        int dx, dy;

        if (GameManager.controller.selectedObject != null) {
            if (pathPoints.size() < 200) {
                // Screen plus scroll, times 64, over gridWidth: with gridWidth 32 and scrollX 0, x
                // 100 gives 200 world units.
                dx = ((x + scrollX) << 6) / GameManager.gridWidth;
                dy = ((y + scrollY) << 6) / GameManager.gridWidth;

                // Points more than half the world size from the origin on either axis are ignored.
                if (Math.abs(dx) <= gridSize / 2 && Math.abs(dy) <= gridSize / 2) {
                    // A new point is kept only if its squared distance from the last one is at
                    // least 512, about 22.6 units, so (0,0) followed by (16,16) is just kept.
                    if (pathPoints.size() == 0 ||
                            (((((int[]) pathPoints.elementAt(pathPoints.size() - 1))[0] - dx) *
                                            (((int[]) pathPoints.elementAt(pathPoints.size() - 1))[0] - dx)
                                    + ((((int[]) pathPoints.elementAt(pathPoints.size() - 1))[1] - dy) *
                                    (((int[]) pathPoints.elementAt(pathPoints.size() - 1))[1] - dy)))
                                    >= 512)) {
                        pathPoints.addElement(new int[]{dx, dy});
                    }
                }
            }
        } else {
            scrollX += GameManager.pointerX - x;
            scrollY += GameManager.pointerY - y;
        }
    }

    /**
     * Handles only type 1 events: null sends the board's first item as a message, "menu" asks for
     * the menu, "c" toggles the chosen neighbour, and "t" sends a fixed message or opens the
     * prompt for the last button.
     */
    public final void onWidgetEvent(Widget widget, int type) {
        System.out.println("World.uiCommand " + widget + " " + type);

        if (type != 1) return;

        if (widget == null) {

            sendMessage(GameManager.board.getItemLabel(0));

            return;
        }

        if (widget.label.equals("menu")) {
            sendMenuRequest();
            return;
        }

        if (widget.label.startsWith("s")) {
            int index = Integer.parseInt(widget.label.substring(1));

            return;
        }

        if (widget.label.startsWith("c")) {
            if (selectedNeighbour == -1) {
                // The number after "c" is the neighbour slot set by initMenu; a second click on
                // any shown row clears the choice.
                selectedNeighbour = Integer.parseInt(widget.label.substring(1));
            } else {
                selectedNeighbour = -1;
            }

            initMenu();
            return;
        }

        if (widget.label.startsWith("t")) {
            int index = Integer.parseInt(widget.label.substring(1));

            // The extra last button added by initMenu opens the text prompt instead of sending a
            // fixed label.
            if (index == GameManager.labels.length) {

                GameManager.level.showPrompt();

                return;
            }

            sendMessage(GameManager.labels[index]);
            return;
        }
    }

    /**
     * Reads one object in wire order (id, x, y, doubled angle, owner, view, frame, code), starts
     * loading its sprite with the object as listener and links it at the head of the list.
     */
    final WorldObject readObject(InputStream in) {
        WorldObject object = new WorldObject();

        object.id = DataIO.readInt(in);
        object.x = DataIO.readCoordinate(in);
        object.y = DataIO.readCoordinate(in);
        object.angle = DataIO.readAngle(in) << 1;
        object.owner = DataIO.readInt(in);

        object.view = DataIO.readShort(in);
        object.frameIndex = DataIO.readByte(in);
        object.code = DataIO.readByte(in);

        System.out.println("Obj " + object.view);

        // The size index follows the grid width, gridWidth/16 - 1, so a 32-pixel grid asks for
        // index 1.
        ImageLoader.load(0 + GameManager.gridWidth / 16 - 1, object.view, 0, object);

        System.out.println("addObject " + object.id);

        addObject(object);

        return object;
    }

    /**
     * Linear search by id; null when no object matches, which makes readStep end the step.
     */
    private WorldObject findObject(int id) {
        WorldObject object = null;

        for (object = objects; object != null; object = object.next) {
            if (object.id == id) {
                return object;
            }
        }

        return null;
    }

    /**
     * Releases the first object with the id and marks it with id and view -1, leaving it in the
     * list so update can unlink it once it has finished; a code other than 0xFFFF is handed to its
     * schedule.
     */
    final void removeObject(int id, int code) {
        synchronized (GameManager.controller) {
            System.out.println("removeObject " + id + " " + code);

            WorldObject object = null;

            for (object = objects; object != null; object = object.next) {
                if (object.id == id) {
                    System.out.println("Found with view " + object.view);

                    object.release();

                    object.id = -1;
                    object.view = -1;

                    // 0xFFFF means nothing to schedule
                    if (code != 0xFFFF) {
                        object.schedule(code);
                    }

                    return;
                }
            }

            System.out.println("Not found!!!");
        }
    }

    /**
     * Any older object with the same id is marked for removal first, and the new one is put at the
     * head, where update moves it into its sorted place over later frames.
     */
    private void addObject(WorldObject object) {
        // An older object with the same id is replaced
        removeObject(object.id, 0xFFFF);

        synchronized (GameManager.controller) {
            object.next = objects;
            objects = object;
        }

        System.out.println("addObject done");
    }

    /**
     * Type 5 starts the sound; image codes 9 and 8 fill the background and overlay layers asked
     * for by initialize, and render draws neither until both have arrived.
     */
    public final void onLoaded(int type, int code, Object data) {
        if (type == 5) {
            SoundPlayer.play(false);
            return;
        }

        if (data instanceof Image) {
            if (code == 9) {
                backgroundImage = (Image) data;
                System.out.println("Back width " + backgroundImage.getWidth());
            } else if (code == 8) {
                overlayImage = (Image) data;
            }
        }
    }

    /**
     * World units to screen pixels at gridWidth per 64, less the scroll; toScreenY does the same
     * for y.
     */
    public final int toScreenX(WorldObject object) {
        return object.x * GameManager.gridWidth / 64 - scrollX;
    }

    public final int toScreenY(WorldObject object) {
        return (object.y * GameManager.gridWidth / 64 - scrollY);
    }

    public static final void setCoins(int amount) {
        coins = amount;
    }

    /**
     * Keeps the end time as absolute seconds, so render can count down without more updates from
     * the server.
     */
    public static final void setTimer(int time) {
        timerEnd = time + (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Sends message type 17 with an empty body.
     */
    private static void sendMenuRequest() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            GameManager.connection.send((byte) 17, out.toByteArray());

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen neighbour's id and the text as message type 10, then clears the choice and
     * rebuilds the menu; it reads neighbourIds at selectedNeighbour, so a neighbour is expected to
     * be chosen.
     */
    public static void sendMessage(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            DataIO.writeInt(out, neighbourIds[selectedNeighbour]);
            DataIO.writeString(out, text);

            GameManager.connection.send((byte) 10, out.toByteArray());

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        selectedNeighbour = -1;

        initMenu();
    }

    /**
     * With no neighbour chosen, key n picks the n-th filled slot that is not the player's: with
     * slots {-1, 7, own id, 9}, key 2 skips slot 2 and picks slot 3; otherwise the key chooses a
     * message or the prompt.
     */
    private static void selectNeighbourByKey(int index) {
        if (selectedNeighbour == -1) {
            for (int i = 0; i < neighbourNames.length; i++) {
                if (neighbourIds[i] != -1 && neighbourIds[i] != playerId) {
                    // The count keeps falling after the match, so no later slot can match again in
                    // the same call.
                    if (--index == 0) {
                        selectedNeighbour = i;
                        initMenu();
                    }
                }
            }
        } else {
            // A key equal to labels.length opens the prompt, like the extra last button in
            // onWidgetEvent.
            if (index == GameManager.labels.length) {

                GameManager.level.showPrompt();

                return;
            }

            sendMessage(GameManager.labels[index]);
        }
    }
}

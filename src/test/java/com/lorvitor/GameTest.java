/*
 * Drives the game view with a session logged in once for the whole class as "pilot", feeding
 * pointer and key events straight into Main.canvas. The tests check the world object list,
 * rendered pixels, the HUD widgets and the screen positions the controller reports. All tests
 * share that one world, so each one picks its own ship through a different own() index. Results
 * that only show up later are polled with Client.waitFor rather than asserted at once.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ColorSwatch;
import unnamed.Widget;

public class GameTest {
    @BeforeClass
    public static void logIn() throws Exception {
        Client.startLoggedIn("pilot");
    }

    /**
     * Takes the player's objects except id -1, sorted by ascending id, and returns the one at the
     * given index; get() throws if fewer than index + 1 exist.
     */
    private static WorldObject own(int index) {
        return Client.objects().stream().filter(o -> o.owner == World.playerId && o.id != -1)
                .sorted((a, b) -> a.id - b.id).skip(index).findFirst().get();
    }

    /**
     * Gives the first object, in Client.objects() order, that the given owner holds; it throws if
     * that owner has none.
     */
    private static WorldObject neighbour(int owner) {
        return Client.objects().stream().filter(o -> o.owner == owner).findFirst().get();
    }

    /** Drags on empty space: the view moves by (dx, dy). */
    private static void pan(int dx, int dy) {
        // Press and release at (4, 4) with the drag point offset by minus (dx, dy), so pan(30, 0)
        // drags from (4, 4) to (-26, 4) and every screen x drops by 30.
        Main.canvas.pointerPressed(4, 4);
        Main.canvas.pointerDragged(4 - dx, 4 - dy);
        Main.canvas.pointerReleased(4 - dx, 4 - dy);
    }

    @Test
    public void gameViewDrawsTheWorldInDepthOrder() throws Exception {
        // The list must become sorted by y, smallest first; equal y values count as in order.
        Client.waitFor("depth order", () -> {
            List<WorldObject> objects = Client.objects();
            for (int i = 1; i < objects.size(); i++)
                if (objects.get(i - 1).y > objects.get(i).y)
                    return false;
            return true;
        });
        // The rendered frame must contain the own bar colour 0xFF00FF00 and each of the four
        // neighbour colours somewhere.
        int[] pixels = Client.render();
        assertTrue("own health bars", Client.shows(pixels, 0xFF00FF00));
        for (int slot = 0; slot < 4; slot++)
            assertTrue("neighbour " + slot + "'s bars", Client.shows(pixels, World.NEIGHBOUR_COLORS[slot]));
        // Only the board's direct children are counted, and exactly four must be ColorSwatch, one
        // per neighbour slot.
        int swatches = 0;
        for (Widget widget : GameManager.board.getChildren())
            swatches += widget instanceof ColorSwatch ? 1 : 0;
        assertEquals("the neighbours' HUD", 4, swatches);
    }

    @Test
    public void dragFromOwnShipSendsPathAndCapturesWhatLiesAtItsEnd() throws Exception {
        WorldObject ship = own(0), target = neighbour(World.neighbourIds[0]);
        int x = GameManager.controller.toScreenX(ship), y = GameManager.controller.toScreenY(ship);
        int tx = GameManager.controller.toScreenX(target), ty = GameManager.controller.toScreenY(target);
        // These are captured before the drag so the lambdas below compare against them; paths must
        // rise by exactly one.
        int code = ship.code, targetX = target.x, targetY = target.y, paths = Client.count(7);
        Main.canvas.pointerPressed(x, y);
        // Eight drag points step evenly from the ship to the target, e.g. step 4 is halfway;
        // integer division truncates each point.
        for (int step = 1; step <= 8; step++)
            Main.canvas.pointerDragged(x + (tx - x) * step / 8, y + (ty - y) * step / 8);
        Main.canvas.pointerReleased(tx, ty);
        Client.waitFor("the path sent", () -> Client.count(7) == paths + 1);
        Client.waitFor("the step with its -5 text", () -> ship.pulsing == -5);
        assertEquals(code - 5, ship.code);
        // duration == -1 is the condition the test takes as the move having ended.
        Client.waitFor("the move", () -> ship.x == targetX && ship.y == targetY && ship.duration == -1);
        // The target must leave the list, and exactly two own objects must stand at its old x: the
        // moved ship and the object left in its place.
        Client.waitFor("the capture", () -> !Client.objects().contains(target)
                && Client.objects().stream().filter(o -> o.owner == World.playerId && o.x == targetX).count() == 2);
    }

    @Test
    public void withoutTouchFireSelectsTheCentreShipAndKeysDrawItsPath() throws Exception {
        WorldObject ship = own(1);
        // Pans by the ship's offset from the screen centre so the ship ends up centred, e.g. a
        // ship at x 200 on a 240-wide screen pans by 80.
        pan(GameManager.controller.toScreenX(ship) - GameManager.screenWidth / 2,
                GameManager.controller.toScreenY(ship) - GameManager.screenHeight / 2);
        GameManager.pointerDown = false;
        int startX = ship.x;
        // FIRE selects the centre ship, RIGHT held for 600 ms draws its path, and the second FIRE
        // sends it; the ship must end more than 64 units right of its start.
        Client.action(Canvas.FIRE);
        Main.canvas.keyPressed(Main.canvas.getKeyCode(Canvas.RIGHT));
        Thread.sleep(600);
        Main.canvas.keyReleased(Main.canvas.getKeyCode(Canvas.RIGHT));
        Thread.sleep(300);
        Client.action(Canvas.FIRE);
        Client.waitFor("the move right", () -> ship.x > startX + 64 && ship.duration == -1);
        GameManager.pointerDown = true;
    }

    @Test
    public void dragOnEmptySpaceAndHeldKeysPanTheView() throws Exception {
        WorldObject ship = own(2);
        int x = GameManager.controller.toScreenX(ship);
        pan(30, 0);
        assertEquals(x - 30, GameManager.controller.toScreenX(ship));

        x = GameManager.controller.toScreenX(ship);
        int key = Main.canvas.getKeyCode(Canvas.LEFT);
        // Holding LEFT for 400 ms must move the ship right on screen, so the view moves opposite
        // to the key.
        Main.canvas.keyPressed(key);
        Thread.sleep(400);
        Main.canvas.keyReleased(key);
        int released = GameManager.controller.toScreenX(ship);
        assertTrue("held keys pan", released > x);
        // After release the view must keep moving for 150 ms, then be still: two readings 200 ms
        // apart after a 1.5 s wait must match.
        Thread.sleep(150);
        assertTrue("the view glides on", GameManager.controller.toScreenX(ship) > released);
        Thread.sleep(1500);
        int stopped = GameManager.controller.toScreenX(ship);
        Thread.sleep(200);
        assertEquals("and slows to a stop", stopped, GameManager.controller.toScreenX(ship));

        // Left of the origin, where the background's tiling offset is half an image width.
        int state = (Integer) Client.field(World.class, "state", null);
        // animTime is divided by 5 unless state is 0; the pan then cancels this value and scrollX,
        // e.g. state 0, animTime 100 and scrollX 50 give a pan of -8342.
        int spaceTime = (Integer) Client.field(World.class, "animTime", null) / (state == 0 ? 1 : 5);
        pan(-8192 - spaceTime - (Integer) Client.field(World.class, "scrollX", GameManager.controller), 0);
        int[] pixels = Client.render(), leftEdge = new int[GameManager.screenHeight];
        // Takes column 0 of the frame, one pixel per row; the background colour 0xFF0B1830 must
        // appear in it.
        for (int y = 0; y < leftEdge.length; y++)
            leftEdge[y] = pixels[y * GameManager.screenWidth];
        assertTrue("the background reaches the left edge", Client.shows(leftEdge, 0xFF0B1830));
    }
}

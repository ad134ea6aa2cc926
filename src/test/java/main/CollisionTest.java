package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.TileMap;

/**
 * Collision rules of Actor.moveWithCollision / collideHorizontal / collideVertical and the camera clamp.
 * Tiles and camera on /maps/walls.DAT (20x24 tiles of 16 px) while the game waits at the title, so no
 * map actor is loaded; blocking actors on map 307 of a new game (last).
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollisionTest {

    /**
     * The title is reached once per run; later tests only reload the map.
     */
    private static boolean atTitle;

    private static void testMap() {
        if (!atTitle) {
            Player.toTitle();
            atTitle = true;
        }
        TileMap.loadMap("/maps/walls.DAT");
    }

    /** A body 12 px wide and 8 px high standing on its feet at x,y (px). */
    private static Actor body(int x, int y) {
        Actor a = new Actor();
        a.index = 99;
        a.type = 1;
        // Bounds are relative to the feet: x -6..6, y -8..0, so the feet are the bottom centre.
        a.bounds[0] = -6;
        a.bounds[1] = -8;
        a.bounds[2] = 6;
        a.bounds[3] = 0;
        // Positions and speeds are in 1/256 px: 70 px is 70 << 8 = 17920.
        a.posX = x << 8;
        a.posY = y << 8;
        return a;
    }

    /** Moves the body one frame by vx,vy px and returns it. */
    private static Actor move(int x, int y, int vx, int vy) {
        Actor a = body(x, y);
        a.velX = vx << 8;
        a.velY = vy << 8;
        a.moveWithCollision(false);
        return a;
    }

    private static void assertAt(Actor a, int x, int y) {
        // >> 8 drops the fraction, so a position between pixels reads as its whole pixel.
        assertEquals("x", x, a.posX >> 8);
        assertEquals("y", y, a.posY >> 8);
    }

    @Test
    public void a_wallsAndTheMapEdgeStopABodyFromEverySide() {
        testMap();
        // wall tile (5,2): x 80..95, y 32..47
        Actor a = move(70, 45, 8, 0);
        // One pixel before the wall at x 80, less the half width 6: x 73. The hit fields hold the
        // type of what was struck (3 here).
        assertAt(a, 80 - 1 - 6, 45);
        assertEquals(3, a.hitRight);
        a = move(104, 45, -8, 0);
        // The left side (x - 6) stops on the wall's right edge 96: x 102.
        assertAt(a, 96 + 6, 45);
        assertEquals(3, a.hitLeft);
        a = move(88, 28, 0, 8);
        assertAt(a, 88, 31);
        assertEquals(3, a.hitDown);
        a = move(88, 58, 0, -8);
        // The head (feet - 8) stops at the tile's bottom 48: feet at 56.
        assertAt(a, 88, 48 + 8);
        assertEquals(3, a.hitUp);
        // outside the map counts as wall
        assertAt(move(8, 100, -8, 0), 6, 100);
        assertAt(move(40, 10, 0, -8), 40, 8);
        // The map is 320 x 384 px: x stops at 320 - 6 - 1 = 313, y at 383.
        assertAt(move(314, 380, 8, 8), 313, 383);
        // a body beside a wall touches it without moving
        a = body(73, 45);
        assertTrue(a.collideHorizontal(1, true));
        assertFalse(a.collideHorizontal(-1, true));
        assertAt(a, 73, 45);
        // no collision for a body that is not solid
        a = body(70, 45);
        a.solid = false;
        a.velX = 8 << 8;
        a.moveWithCollision(false);
        assertAt(a, 78, 45);
    }

    @Test
    public void b_oneWayFloorsStopOnlyDownwardMovement() {
        testMap();
        // one-way tile (10,2): x 160..175, y 32..47
        Actor a = move(168, 28, 0, 8);
        assertAt(a, 168, 31);
        assertEquals(4, a.hitDown);
        a = move(168, 58, 0, -8);
        assertAt(a, 168, 50);
        a = move(150, 45, 8, 0);
        // sideways it lets the body in, and a body with its feet inside stands on it
        assertAt(a, 158, 31);
    }

    @Test
    public void c_slopesLiftTheFeetAsTheBodyWalksIn() {
        testMap();
        // half slope, type 5 at (3,10) (x 48..63, y 160..175): half a pixel up per pixel into the tile, under the right edge
        Actor a = move(40, 175, 10, 0);
        // Feet end at x 50, right edge 56: 56 % 16 = 8, 8 / 2 + 1 = 5, so y 170.
        assertAt(a, 50, 175 - ((56 % 16) / 2 + 1));
        assertEquals(5, a.hitDown);
        // type 6 at (4,10) continues it over the tile's upper half
        a = move(60, 167, 8, 0);
        // Right edge 74: 74 % 16 = 10, 10 / 2 + 1 + 8 = 14, so y 161.
        assertAt(a, 68, 175 - ((74 % 16) / 2 + 1 + 8));
        assertEquals(6, a.hitDown);
        // half slopes do not hold a body moving up
        a = move(40, 175, 10, -1);
        assertAt(a, 50, 174);
        // mirrored type 5 at (9,10) (x 144..159) under the left edge: going down to the right
        a = move(146, 170, 4, 0);
        // Left edge 144: 144 % 16 = 0, 0 / 2 + 8 = 8, so y 159 + 8 = 167.
        assertAt(a, 150, 160 - 1 + ((144 % 16) / 2 + 8));
        // diagonal, type 9 at (3,16) (x 48..63, y 256..271): one pixel up per pixel, also when moving up
        a = move(44, 271, 2, 0);
        // Right edge 52: 52 % 16 + 1 = 5, so y 271 - 5 = 266.
        assertAt(a, 46, 272 - 1 - (52 % 16 + 1));
        a = move(44, 271, 2, -1);
        assertAt(a, 46, 272 - 1 - (52 % 16 + 1));
        // mirrored diagonal at (9,16) (x 144..159) under the left edge: one pixel down per pixel
        a = move(152, 266, 2, 0);
        assertAt(a, 154, 256 - 1 + (148 % 16));
    }

    @Test
    public void d_theCameraStaysInsideTheMapAndKeepsItsTargetInside() {
        testMap();
        Camera.setFullBounds();
        Actor a = body(300, 380);
        Camera.scrollTo(true, a);
        // The view is 240 x 320 px here: the camera stops at 80, 64.
        assertEquals(320 - 240, GameState2.cameraX);
        assertEquals(384 - 320, GameState2.cameraY);
        assertAt(a, 300, 380);
        a = body(10, 10);
        Camera.scrollTo(true, a);
        assertEquals(0, GameState2.cameraX);
        assertEquals(0, GameState2.cameraY);
        assertAt(a, 10, 10);
        // a target past an edge is put back inside
        a = body(318, 390);
        Camera.scrollTo(true, a);
        // x 318 goes back to 320 - 6 = 314 and y 390 to 384.
        assertAt(a, 320 - 6, 384);
        a = body(2, 4);
        Camera.scrollTo(true, a);
        assertAt(a, 6, 8);
        // narrower bounds: x 32..300
        Camera.setBounds(32, 300);
        a = body(10, 200);
        Camera.scrollTo(true, a);
        assertEquals(32, GameState2.cameraX);
        assertAt(a, 32 + 6, 200);
        a = body(310, 200);
        Camera.scrollTo(true, a);
        assertEquals(300 - 240, GameState2.cameraX);
        assertAt(a, 300 - 6, 200);
        Camera.setFullBounds();
    }

    @Test
    public void e_actorsFlaggedBlockingStopABodyOthersDoNot() {
        // a new game from the title (Player.newGame without its way to the title)
        testMap();
        // The steps of Player.newGame after the title.
        Player.press(Player.FIRE);
        Player.waitForScreen(18);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.pressUntilScreen(Player.FIRE, 7);
        Player.waitUntil("the player on map 307", new Player.Until() {
            public boolean done() {
                return GameState2.activeSprites != null && GameState2.activeSprites[1] != null && !GameState2.storyPlaying;
            }
        });
        // talk NPC (slot 1, flag 0x200) at (40,48), body x 34..46, y 40..48
        Actor a = move(40, 62, 0, -8);
        // Stops one pixel below the NPC's bottom 48 plus the head 8: y 57.
        assertAt(a, 40, 48 + 8 + 1);
        assertEquals(12, a.hitUp);
        a = move(58, 48, -8, 0);
        assertAt(a, 46 + 6 + 1, 48);
        assertEquals(12, a.hitLeft);
        a = move(22, 48, 8, 0);
        assertAt(a, 34 - 6 - 1, 48);
        assertEquals(12, a.hitRight);
        a = move(40, 34, 0, 8);
        assertAt(a, 40, 40 - 1);
        assertEquals(12, a.hitDown);
        // the ledge (slot 11, not blocking) at (48,200), body x 32..64, y 192..200
        a = move(48, 215, 0, -8);
        // Not blocking: the body moves the full 8 px, from 215 to 207.
        assertAt(a, 48, 207);
    }
}

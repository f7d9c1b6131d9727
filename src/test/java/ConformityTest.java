/*
 * Exercises a Processing sketch headlessly, asserting on the sketch's own fields. The inner
 * subclass builds its graphics and surface, then runs setup. It advances frames and injects mouse
 * and key events by writing the input fields the handlers read and then calling those handlers.
 * Each test gets a fresh sketch that has already drawn one frame, so game state never carries over
 * between tests.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PSurfaceNone;

/** Drives the sketch without a window: off-screen Java2D graphics, then setup, draw and the handlers. */
public class ConformityTest {

    /**
     * The constructor orders its steps so that the size is set before the graphics is sized from
     * it, and setup runs last, once the graphics and surface it draws with are in place.
     */
    static class Sketch extends conformityJam2 {
        Sketch() {
            width = 800;
            height = 600;
            PGraphicsJava2D pg = new PGraphicsJava2D();
            pg.setParent(this);
            // The graphics is not the primary surface, so nothing is shown on screen.
            pg.setPrimary(false);
            pg.setSize(width, height);
            g = pg;
            surface = new PSurfaceNone(pg);
            surface.initOffscreen(this);
            sketchPath();
            setup();
        }

        /**
         * Each frame is bracketed by beginDraw and endDraw, as the sketch loop would do around
         * draw.
         */
        void frames(int n) {
            for (int i = 0; i < n; i++) {
                g.beginDraw();
                draw();
                g.endDraw();
            }
        }

        /**
         * The position and button are written before the handler runs, so the handler sees the new
         * values. An unrecognised event string only updates the fields, and moves pass button 0.
         */
        void mouse(String event, int button, int x, int y) {
            mouseButton = button;
            mouseX = x;
            mouseY = y;
            if (event.equals("press")) mousePressed();
            if (event.equals("release")) mouseReleased();
            if (event.equals("move")) mouseMoved();
        }

        /**
         * Only keyCode is set, so the handlers are driven by it alone.
         */
        void key(boolean press, int code) {
            keyCode = code;
            if (press) keyPressed(); else keyReleased();
        }

        /**
         * The point (400, 125) is where the title test sees the button colour turn red.
         */
        void clickStart() {
            mouse("press", LEFT, 400, 125);
            mouse("release", LEFT, 400, 125);
        }
    }

    Sketch s;

    @Before
    public void start() {
        s = new Sketch();
        s.frames(1);
    }

    @Test
    public void startShowsTitleWithoutEnemies() {
        assertTrue(s.title);
        assertEquals("CONFORMITY", s.BigText);
        assertEquals("click to start", s.SmallText);
        assertEquals(0, s.numEnemies);
    }

    @Test
    public void titleButtonLightsUpAndPlayerAims() {
        // The cursor is straight above the player, who starts at (400, 300), so the aim direction
        // is expected to be (0, -1).
        s.mouse("move", 0, 400, 125);
        assertEquals(s.color(255, 0, 0), s.hitCol);
        assertEquals(0, s.player.dir.x, 1e-4);
        assertEquals(-1, s.player.dir.y, 1e-4);
        s.mouse("move", 0, 100, 125);
        assertEquals(s.color(0, 0, 0), s.hitCol);
    }

    @Test
    public void clicksStartFiveLevelsThenWrapToTitle() {
        for (int level = 1; level <= 5; level++) {
            s.clickStart();
            assertEquals(level, s.level);
            assertFalse(s.title);
            assertTrue(s.numGreens > 0);
            for (int i = 0; i < s.numEnemies; i++) {
                assertTrue(s.ValidPlacement(s.enemies[i].pos));
            }
            // Putting the title back skips playing each level. The sixth click is then expected to
            // wrap to level 0.
            s.title = true;
        }
        s.clickStart();
        assertEquals(0, s.level);
        assertEquals("CONFORMITY", s.BigText);
        assertEquals(0, s.numEnemies);
    }

    @Test
    public void keysMoveThreePixelsWithinEightyOfCentre() {
        s.key(true, 'W');
        s.frames(1);
        // One frame with W held moves y from 300 to 297.
        assertEquals(297, s.player.pos.y, 1e-3);
        s.key(true, 'S');
        s.key(false, 'W');
        // With S still held after W is released, the vertical input is expected to be -1.
        assertEquals(-1, s.player.dv, 0);
        s.key(false, 'S');
        s.key(true, 'D');
        s.frames(40);
        // Forty frames at 3 px would be 120 px, but the offset is expected to stop at 80.
        assertEquals(80, s.player.pos.x - 400, 0.5);
        s.key(false, 'D');
        s.frames(1);
        assertEquals(0, s.player.vel.Length(), 0);
    }

    @Test
    public void leftButtonFiresEveryFiveFramesAndBulletsLeaveTheScreen() {
        s.mouse("move", 0, 400, 0);
        s.mouse("press", s.LEFT, 400, 0);
        s.frames(6);
        // Six frames with the button held give two bullets, one on the first frame and one five
        // frames later.
        assertEquals(2, s.numBullets);
        assertEquals(-5, s.bulletArray[0].vel.y, 1e-4);
        s.mouse("release", s.LEFT, 400, 0);
        s.frames(70);
        assertEquals(0, s.numBullets);
    }

    @Test
    public void bulletStretchesNodeSpendingEnergyUntilTheSnap() {
        s.mouse("move", 0, 800, 300);
        shootOnceRight();
        float last = 0;
        for (int i = 0; i < 10; i++) {
            s.frames(1);
            // later hits do not extend the countdown started by the first one
            if (last > 0) assertEquals(last - 1, s.player.snapTime, 0);
            last = s.player.snapTime;
        }
        conformityJam2.ConformityNode node = s.nodes[0];
        // The first hit grows node 0. Its radius tracks its cost, r = o + 4·eCost, and each node's
        // cost is taken from the 1000 energy.
        assertTrue(node.eCost > 1);
        assertEquals(node.o + 4 * node.eCost, node.r, 1e-3);
        int spent = 0;
        for (conformityJam2.ConformityNode n : s.nodes) spent += n.eCost;
        assertEquals(1000 - spent, s.player.maxE);

        s.frames(100);
        // After the snap, the countdown reads -1, the node is back at rest and all energy is
        // returned.
        assertEquals(-1, s.player.snapTime, 0);
        assertEquals(node.o, node.r, 0);
        assertEquals(1000, s.player.maxE);
        s.frames(100); // the net settles

        // with no energy left a hit only pushes the node out
        s.player.maxE = 0;
        shootOnceRight();
        float furthest = 0;
        for (int i = 0; i < 12; i++) {
            s.frames(1);
            // The x coordinate is tracked to catch the push even though r never changes.
            furthest = Math.max(furthest, node.x);
        }
        assertEquals(node.o, node.r, 0);
        assertEquals(0, node.eCost);
        assertTrue(furthest > node.o + 10);
    }

    /** One bullet toward node 0, to the right of the player. */
    void shootOnceRight() {
        s.mouse("press", s.LEFT, 800, 300);
        s.frames(1);
        s.mouse("release", s.LEFT, 800, 300);
    }

    @Test
    public void rightClickSnapsTheNetAndCapturesEnemiesInsideByType() {
        s.clickStart();
        int greens = s.numGreens;
        // Six enemies are placed: three NORMAL, which count as dudes worth 300 each, then one
        // DAMAGE (-10 life), one ENERGYUP (+25 energy) and one SNAPUP (snap 110).
        snapAround(s.NORMAL, s.NORMAL, s.NORMAL, s.DAMAGE, s.ENERGYUP, s.SNAPUP);
        assertEquals(60, s.numEnemies);
        assertEquals(3, s.dudes);
        assertEquals(greens, s.numGreens);
        assertEquals(900, s.targetscore);
        assertEquals(90, s.player.life);
        assertEquals(1025, s.player.maxE);
        assertEquals(110, s.player.maxSnap, 0);
        s.frames(1);
        // The score climbs toward the target, 100 after one frame and 900 after nine frames in
        // total.
        assertEquals(100, s.score);
        s.frames(8);
        assertEquals(900, s.score);

        s.player.life = 95;
        snapAround(s.HEALTH);
        // HEALTH from 95 is expected to stop at 100.
        assertEquals(100, s.player.life);
    }

    /** Puts enemies of the given types 35 px from the player, inside the resting net, and right-clicks. */
    void snapAround(int... types) {
        for (int i = 0; i < types.length; i++) {
            // The angles are evenly spaced, so the enemies ring the player at 35 px.
            float a = s.TWO_PI * i / types.length;
            s.AddEnemy(s.new Vector2D(400 + 35 * s.cos(a), 300 + 35 * s.sin(a)),
                    s.new Vector2D(0, 0), types[i], s.MOVENORMAL);
        }
        s.frames(1);
        s.mouse("press", s.RIGHT, 400, 400);
    }

    @Test
    public void negativeBulletsRefundTheNodeWhileRightIsHeld() {
        s.mouse("move", 0, 800, 300);
        s.mouse("press", s.LEFT, 800, 300);
        s.mouse("press", s.RIGHT, 800, 300);
        conformityJam2.ConformityNode node = s.nodes[0];
        // The node is stretched by hand in line with r = o + 4·eCost, and its cost is taken from
        // 1000 to give 997.
        node.r = node.o + 12;
        node.eCost = 3;
        s.player.maxE = 997;
        s.frames(1);
        // With the right button held, bullets take this colour and refund the node instead of
        // stretching it.
        assertEquals(s.color(255, 255, 200), s.bulletArray[0].Color);
        s.frames(9);
        assertEquals(node.o, node.r, 0);
        assertEquals(0, node.eCost);
        assertEquals(1000, s.player.maxE);
        s.mouse("release", s.RIGHT, 800, 300);
        assertFalse(s.player.firing);
    }

    @Test
    public void touchingAnEnemyCostsOneLifeAndRemovesIt() {
        s.clickStart();
        int n = s.numEnemies;
        // This enemy is 10 px from the player's starting point, close enough to touch.
        s.AddEnemy(s.new Vector2D(410, 300), s.new Vector2D(0, 0), s.DAMAGE, s.MOVENORMAL);
        s.frames(1);
        assertEquals(n, s.numEnemies);
        assertEquals(99, s.player.life);
        // a green one touching the player leaves the count of greens still to catch
        int greens = s.numGreens;
        s.AddEnemy(s.new Vector2D(410, 300), s.new Vector2D(0, 0), s.NORMAL, s.MOVENORMAL);
        s.frames(1);
        assertEquals(greens, s.numGreens);
    }

    @Test
    public void levelCompletesWhenNoNormalEnemiesAreLeftOrOnSpace() {
        s.clickStart();
        // Widening every node to 320 is expected to place all the level's enemies inside the net.
        for (conformityJam2.ConformityNode node : s.nodes) node.r = 320;
        s.frames(150);
        assertFalse(s.title);
        s.mouse("press", s.RIGHT, 400, 400);
        assertEquals(60, s.dudes);
        s.frames(1);
        assertEquals("LEVEL COMPLETE", s.BigText);
        assertEquals("next level", s.SmallText);

        s.clickStart();
        // Releasing space during play ends the level at once, with the level-complete text.
        s.key(false, 32);
        s.frames(1);
        assertTrue(s.title);
        assertEquals("LEVEL COMPLETE", s.BigText);
    }

    @Test
    public void gameOverStopsPlayThenAClickReturnsToTitle() {
        s.clickStart();
        // Life 0 turns on game over at the next frame.
        s.player.life = 0;
        s.frames(1);
        assertTrue(s.gameover);
        s.mouse("press", s.LEFT, 400, 0);
        s.frames(5);
        assertEquals(0, s.numBullets);
        // A release straight after game over does not leave it. After 100 frames, a release
        // returns to the title with life restored to 100.
        s.mouse("release", s.LEFT, 400, 125);
        assertTrue(s.gameover);
        s.frames(100);
        s.mouse("release", s.LEFT, 400, 0);
        assertFalse(s.gameover);
        assertTrue(s.title);
        assertEquals("CONFORMITY", s.BigText);
        assertEquals(100, s.player.life);
    }
}

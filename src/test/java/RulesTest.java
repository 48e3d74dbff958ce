/*
 * Builds tiny levels and sprite sets as byte arrays in memory and drives TileScene, Sprite, Actor
 * and GameCanvas directly, with no emulator. Sprite data must be loaded through Actor.loadSprite
 * before a Sprite plays it or an Actor is created from it. The tests share GameCanvas statics
 * (paused, entities, difficulty and the key fields), so each test that changes one puts it back at
 * its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules that need no resources, run on the game's classes outside the emulator. */
public class RulesTest {
    /**
     * The map has a 4-byte header holding the column count at byte 1 and the row count at byte 3,
     * then one byte per cell. Cells cycle 0 to 6, so any lookup is predictable: cell 23 holds 23 %
     * 7 = 2.
     */
    private static TileScene scene(int cols, int rows) {
        byte[] map = new byte[4 + cols * rows];
        map[1] = (byte) cols;
        map[3] = (byte) rows;
        for (int i = 0; i < cols * rows; i++) {
            map[4 + i] = (byte) (i % 7);
        }
        // a 192x96 sheet: the last two shorts are its width and height
        short[] sheet = new short[192 * 96 + 2];
        sheet[sheet.length - 2] = 192;
        sheet[sheet.length - 1] = 96;
        return new TileScene(sheet, map);
    }

    @Test
    public void viewScrollsFourPixelsAFrameWithinTheLevelAndItsLimits() {
        // Reset because the shake test leaves paused set to true while it runs.
        GameCanvas.paused = false;
        TileScene s = scene(20, 1);
        // A 20-column level is 960 px wide. A target of 100 moves the view only 4 px in one call,
        // and viewY stays 0 because the level is a single row.
        s.clampView(100, 50);
        assertEquals(4, s.viewX);
        assertEquals(0, s.viewY);
        for (int i = 0; i < 300; i++) {
            s.clampView(400, 0);
        }
        assertEquals(400, s.viewX);
        // never back more than 40 px from the furthest point reached
        for (int i = 0; i < 300; i++) {
            s.clampView(0, 0);
        }
        assertEquals(360, s.viewX);
        for (int i = 0; i < 300; i++) {
            s.clampView(2000, 0);
        }
        // The view stops at the level's right edge: 960 - 128 = 832.
        assertEquals(960 - 128, s.viewX);

        TileScene locked = scene(20, 1);
        // With clamped set, limit caps viewX at 30. Once locked is also set, the view no longer
        // moves back toward 0.
        locked.clamped = true;
        locked.limit = 30;
        for (int i = 0; i < 50; i++) {
            locked.clampView(500, 0);
        }
        assertEquals(30, locked.viewX);
        locked.locked = true;
        locked.clampView(0, 0);
        assertEquals(30, locked.viewX);
    }

    @Test
    public void shakeRunsDownEvenWhilePausedAndStaysInsideTheLevel() {
        TileScene s = scene(20, 1);
        GameCanvas.paused = true;
        // While paused, a target of 20 leaves viewX at 0. After shake(3), each call lowers
        // shakeFrames by one (3 to 2 to 1) while viewX goes to 5 and then to 9.
        s.clampView(20, 0);
        assertEquals(0, s.viewX);
        s.shake(3);
        s.clampView(20, 0);
        assertEquals(2, s.shakeFrames);
        assertEquals(4 + 1, s.viewX);
        s.clampView(20, 0);
        assertEquals(1, s.shakeFrames);
        assertEquals(9, s.viewX);
        assertEquals(0, s.viewY);
        GameCanvas.paused = false;
    }

    @Test
    public void tileLookupGivesTheCellOrMinusOneOutsideTheGrid() {
        TileScene s = scene(20, 2);
        // pixelWidth and pixelHeight are static and follow the last scene built: 20 columns × 48 =
        // 960 and 2 rows give 192.
        assertEquals(960, TileScene.pixelWidth);
        assertEquals(192, TileScene.pixelHeight);
        assertEquals(3, s.tileAt(3, 0));
        assertEquals(23 % 7, s.tileAt(3, 1));
        assertEquals(-1, s.tileAt(21, 0));
        assertEquals(-1, s.tileAt(0, 3));
        // Row 2 lies past the last row, so the lookup gives -1 even though the column is in range.
        assertEquals(-1, s.tileAt(5, 2));
        // a column count whose low byte is 128 or more
        TileScene wide = scene(130, 1);
        assertEquals(130 * 48, TileScene.pixelWidth);
        // A count of 130 stored in one byte reads as negative if taken as signed, so these values
        // pass only when the header byte is read unsigned.
        assertEquals(129 % 7, wide.tileAt(129, 0));
    }

    /**
     * Writes v as two bytes, low byte first.
     */
    private static void le16(java.io.ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /** Sprite set `set`: layer 1, kind 0, one graphic; 3 frames with the hitbox, 2 states. */
    private static byte[] spriteSet(int set, int... box) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(set);
        out.write(1);
        out.write(0);
        out.write(1);
        le16(out, 3);
        le16(out, 2);
        out.write(new byte[] {0, 0, 8, 8}, 0, 4);
        int[] durations = {2, 3, 1};
        for (int d : durations) {
            // Each frame record is prefixed by its length of 10 bytes: the duration, a 1, the four
            // hitbox bytes, then four zeros.
            le16(out, 10);
            out.write(new byte[] {(byte) d, 1, (byte) box[0], (byte) box[1], (byte) box[2], (byte) box[3], 0, 0, 0, 0}, 0, 10);
        }
        // a state is its frame count, then the frames: state 0 plays 0 and 1, state 1 plays 2
        int[][] states = {{2, 0, 1}, {1, 2}};
        for (int[] st : states) {
            // The length is given in bytes, two per value.
            le16(out, st.length * 2);
            for (int v : st) {
                le16(out, v);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void spriteStepsThroughItsFramesAndLoops() {
        Actor.loadSprite(spriteSet(40, -2, -4, 2, 0));
        Sprite sp = new Sprite();
        sp.play((byte) 40, (byte) 0);
        assertEquals(0, sp.frame);
        assertEquals(2, sp.frameDuration);
        // Frame 0 lasts 2 ticks and frame 1 lasts 3, after which state 0 loops back to frame 0.
        int[] expected = {0, 0, 1, 1, 1, 0, 0, 1};
        for (int i = 1; i < expected.length; i++) {
            sp.update(false);
            assertEquals("tick " + i, expected[i], sp.frame);
        }
        // The new stateIndex takes effect on the next update, which switches to state 1 and its
        // only frame, 2.
        sp.stateIndex = 1;
        sp.update(false);
        assertEquals(2, sp.frame);
        assertEquals(1, sp.playingState);
    }

    @Test
    public void anActorFacingLeftStartsWithItsHitboxMirrored() {
        Actor.loadSprite(spriteSet(3, -4, -10, 6, 0));
        // kind 3 at (10, 20) px, sprite state 0, render flags 1: facing left
        Actor a = Actor.create(new byte[] {3, 2, 0, 0, 10, 0, 20, 0, 0, 1, 0, 0});
        // Facing left negates and swaps the horizontal edges: -4..6 becomes -6..4, while the
        // vertical edges -10..0 stay as they are.
        assertArrayEquals(new short[] {-6, -10, 4, 0}, a.bounds);
        assertTrue(a.overlaps(2, 12, 2, 2));
    }

    @Test
    public void aShadowWithNoParentDies() {
        Actor.loadSprite(spriteSet(18, 0, 0, 0, 0));
        // tick reads the entity table, so an empty one is set up here and cleared afterwards.
        GameCanvas.entities = new Actor[40];
        Actor shadow = Actor.create(new byte[] {18, 2, 0, 0, 10, 0, 20, 0, 0, 0, 0, 0});
        shadow.tick();
        assertEquals(0, shadow.flags & 2);
        GameCanvas.entities = null;
    }

    @Test
    public void aTapInsideOneFrameCountsOnceAndHeldKeysDoNotRepeat() {
        // A key that went down and up between two frames, showing only in releasedKeys, still
        // counts as pressed for exactly one update.
        GameCanvas.lastKeys = 0;
        GameCanvas.releasedKeys = 32;
        GameCanvas.updateKeys(0);
        assertEquals(32, GameCanvas.pressedKeys);
        GameCanvas.updateKeys(0);
        assertEquals(0, GameCanvas.pressedKeys);

        GameCanvas.updateKeys(2 | 8);
        // Reading the press consumes it and leaves pressedKeys at 0, so the held key does not fire
        // again.
        assertTrue(GameCanvas.wasDownPressed());
        assertEquals(0, GameCanvas.pressedKeys);
        GameCanvas.updateKeys(2 | 8);
        assertFalse(GameCanvas.wasDownPressed());
        // a key consumed while another is held: neither fires again while both stay held
        GameCanvas.updateKeys(2 | 32 | 8);
        assertTrue(GameCanvas.wasActionPressed());
        GameCanvas.updateKeys(2 | 32 | 8);
        assertEquals(0, GameCanvas.pressedKeys);
        GameCanvas.updateKeys(0);
    }

    @Test
    public void maxHealthFollowsDifficultyTheOtherWayForTheHero() {
        Actor hero = new Actor();
        Actor brute = new Actor();
        brute.kind = 2;
        brute.params = new int[] {0, 0, 0, 1};
        // The hero's maximum health falls with difficulty (40, 30, 20), while kind 2 with param 1
        // rises (60, 90, 134).
        int[][] expected = {{40, 60}, {30, 90}, {20, 134}};
        for (int d = 0; d < 3; d++) {
            GameCanvas.difficulty = d;
            assertEquals(expected[d][0], GameCanvas.getMaxHealth(hero));
            assertEquals(expected[d][1], GameCanvas.getMaxHealth(brute));
        }
        GameCanvas.difficulty = 1;
    }
}

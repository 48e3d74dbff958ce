/*
 * Plays the game's menus and level flow through Emulator key presses and field reads, in the order
 * JUnit's NAME_ASCENDING sorting gives the method names, so a_ runs first and z_ last. Each test
 * first puts the game in a known place with restart, mainMenu or newGame, then polls with ok.
 * Screens are told apart by the number Emulator.screen returns, and menus by Emulator.menu's
 * comma-joined text with the selected entry in brackets. Only a_ restarts, and z_ stops the
 * emulator, so z_ must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's jobs, played in the emulator through its keys. The start comes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Gives each check 5 s; the longer waits at level ends call Emulator.waitFor directly.
     */
    static boolean ok(Emulator.Check check) throws Exception {
        return Emulator.waitFor(5000, check);
    }

    @Test
    public void a_startShowsLogoCopyrightLoadingThenTitleWhoseKeyOpensTheMenu() throws Exception {
        Emulator.restart();
        // The start is screen 16 on subIndex 0; once stateTime passes 3, 5 moves subIndex to 1 on
        // the same screen.
        assertTrue(ok(() -> Emulator.screen() == 16));
        assertEquals(0, Emulator.get("GameCanvas", "subIndex"));
        assertTrue(ok(() -> (Integer) Emulator.get("GameCanvas", "stateTime") > 3));
        // 5 reaches the game through keyPressed, mapKey and updateKeys: the logo gives way
        Emulator.key(53);
        assertTrue(ok(() -> (Integer) Emulator.get("GameCanvas", "subIndex") == 1));
        assertEquals(16, Emulator.screen());
        // -7 leaves the start; screen 13 may show before the title, screen 0, so the first wait
        // accepts either.
        Emulator.key(-7);
        assertTrue(ok(() -> Emulator.screen() == 13 || Emulator.screen() == 0));
        assertTrue(ok(() -> Emulator.screen() == 0));
        // The title's effectSprite is of kind 25.
        assertEquals(25, Emulator.num(Emulator.get("GameCanvas", "effectSprite"), "kind"));
        Object menu = Emulator.get("GameCanvas", "background");
        // The background shows frame 0 until a key; 8 after 200 ms switches it to frame 1, the
        // main menu, with NEW GAME selected.
        assertEquals(0, Emulator.shown(menu));
        Thread.sleep(200);
        Emulator.key(56);
        assertTrue(ok(() -> Emulator.shown(menu) == 1));
        assertEquals("[NEW GAME],SOUND : ON,CONTROLS,ABOUT,EXIT", Emulator.menu());
    }

    @Test
    public void b_mainMenuMovesAndWraps() throws Exception {
        Emulator.mainMenu();
        Thread.sleep(300);
        // each key moves the selection on the game's next frame
        Emulator.key(50);
        // From NEW GAME, 2 wraps up to EXIT and -2 wraps down to NEW GAME; 8 then -1 goes down and
        // back up, and -2 lands on SOUND.
        assertTrue(ok(() -> Emulator.menu().equals("NEW GAME,SOUND : ON,CONTROLS,ABOUT,[EXIT]")));
        Emulator.key(-2);
        assertTrue(ok(() -> Emulator.menu().equals("[NEW GAME],SOUND : ON,CONTROLS,ABOUT,EXIT")));
        Emulator.key(56);
        Emulator.key(-1);
        Emulator.key(-2);
        assertTrue(ok(() -> Emulator.menu().equals("NEW GAME,[SOUND : ON],CONTROLS,ABOUT,EXIT")));
    }

    @Test
    public void c_soundSwitchesAndNoSoundPlaysWhileOff() throws Exception {
        Emulator.mainMenu();
        // Sets the static Actor.selectedIdx directly to pick the entry, so select acts on it
        // without key moves.
        Emulator.set("Actor", "selectedIdx", 1);
        Emulator.select();
        assertTrue(ok(() -> Emulator.menu().contains("[SOUND : OFF]")));
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundOn"));
        Object[] sounds = (Object[]) Emulator.get("GameCanvas", "sounds");
        // With sound off, no player may report state 0 after playSound(4); with sound on, player 4
        // reports 0.
        Emulator.call(Emulator.canvas().getClass(), "playSound", 4);
        for (Object sound : sounds) {
            assertNotEquals(0, Emulator.call(sound, "getState"));
        }
        Emulator.select();
        assertTrue(ok(() -> Emulator.menu().contains("[SOUND : ON]")));
        Emulator.call(Emulator.canvas().getClass(), "playSound", 4);
        assertEquals(0, Emulator.call(sounds[4], "getState"));
    }

    @Test
    public void d_controlsTurnPagesStopAtTheLastAndGoBack() throws Exception {
        Emulator.mainMenu();
        // Index 2 is CONTROLS; 5 turns to subIndex 1, and nine more keys alternating -7 and 5
        // would reach 10, but the pages stop at 7.
        Emulator.set("Actor", "selectedIdx", 2);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 11));
        Thread.sleep(300);
        Emulator.key(53);
        assertTrue(ok(() -> (Integer) Emulator.get("GameCanvas", "subIndex") == 1));
        for (int i = 0; i < 9; i++) {
            Thread.sleep(250);
            Emulator.key(i % 2 == 0 ? -7 : 53);
        }
        assertTrue(ok(() -> (Integer) Emulator.get("GameCanvas", "subIndex") == 7));
        // -6 goes back from the controls to the title.
        Emulator.key(-6);
        assertTrue(ok(() -> Emulator.screen() == 0));
    }

    @Test
    public void e_aboutScrollsTheCreditsAndReturnsToTheTitle() throws Exception {
        Emulator.mainMenu();
        Emulator.set("Actor", "selectedIdx", 3);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 12));
        // After 1 s, 5 ends the scrolling credits early.
        Thread.sleep(1000);
        Emulator.key(53);
        assertTrue(ok(() -> Emulator.screen() == 0));
        Emulator.mainMenu();
        Emulator.set("Actor", "selectedIdx", 3);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 12));
        // by itself once the last line has scrolled past the top
        Emulator.set("GameCanvas", "stateTime", 600);
        // A stateTime of 600 puts the last line past the top, so the title comes back without a
        // key.
        assertTrue(ok(() -> Emulator.screen() == 0));
    }

    @Test
    public void f_newGameSetsTheDifficultyThenIntroLoadingAndLevelOne() throws Exception {
        Emulator.mainMenu();
        Emulator.set("Actor", "selectedIdx", 0);
        Emulator.select();
        assertTrue(Emulator.menu(), ok(() -> Emulator.menu().equals("[EASY],NORMAL,HARD,MAIN MENU")));
        // After 400 ms, two presses of 8 move from EASY to HARD, which sets difficulty 2 and
        // screen 4.
        Thread.sleep(400);
        Emulator.key(56);
        Emulator.key(56);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 4));
        assertEquals(2, Emulator.get("GameCanvas", "difficulty"));
        // After 1.2 s, 5 moves on; screen 6 may show before the game screen 2, which starts on
        // levelIndex 1.
        Thread.sleep(1200);
        Emulator.key(53);
        assertTrue(ok(() -> Emulator.screen() == 6 || Emulator.screen() == 2));
        assertTrue(ok(() -> Emulator.screen() == 2));
        assertEquals(1, Emulator.get("GameCanvas", "levelIndex"));
        // the name banner is shown from the level's first frames until its timer runs out
        Object[] banner = {null};
        // The array lets the lambda hand the banner found in slot 29 back to the test.
        assertTrue(ok(() -> (banner[0] = Emulator.entity(29)) != null && Emulator.shown(banner[0]) == 1));
        assertEquals("LEVEL 1& WENCESLAS SQUARE", Emulator.get(banner[0], "text"));
        // On HARD the hero starts with 20 health, the same as difficulty 2 in FightTest's table.
        assertEquals(20, Emulator.num(Emulator.hero(), "timer"));
    }

    @Test
    public void g_heroDropsInWalksJumpsAndStrikes() throws Exception {
        Emulator.newGame(1);
        Object hero = Emulator.hero();
        Object scene = Emulator.get("GameCanvas", "tileScene");
        // x is in 1/256 px units, so 60 px further is x + 15360 (60 << 8).
        int x = Emulator.num(hero, "x");
        // Holding 6 walks right; the first hint pauses the game and sets pausedActor.
        Emulator.call(Emulator.canvas(), "keyPressed", 54);
        // the first hint stops the hero; a key after hintDelay frames plays on
        assertTrue(ok(() -> (Boolean) Emulator.get("GameCanvas", "paused") && Emulator.get("GameCanvas", "pausedActor") != null));
        Emulator.call(Emulator.canvas(), "keyReleased", 54);
        Object hint = Emulator.get("GameCanvas", "pausedActor");
        // The hint's stateFrames must pass hintDelay before 5 can dismiss it.
        assertTrue(ok(() -> Emulator.num(hint, "stateFrames") > (Integer) Emulator.get("GameCanvas", "hintDelay")));
        Emulator.key(53);
        assertTrue(ok(() -> !(Boolean) Emulator.get("GameCanvas", "paused")));
        // held until the hero has walked 60 px and the view follows
        assertTrue(Emulator.holdUntil(54, 5000, () -> Emulator.num(hero, "x") > x + (60 << 8) && Emulator.num(scene, "viewX") > 30));
        // back to the start: the view stops at 0 and the hero at its left edge
        Emulator.call(Emulator.canvas(), "keyPressed", 52);
        // Holding 4 for 4 s walks left; viewX must not go below 0 nor the hero below 7 px.
        Thread.sleep(4000);
        Emulator.call(Emulator.canvas(), "keyReleased", 52);
        assertTrue(Emulator.num(scene, "viewX") >= 0);
        assertTrue(Emulator.num(hero, "x") >> 8 >= 7);
        // 2 and 8 are each held 2.5 s: with 2 the hero's y goes below 75 px and with 8 it does
        // not, and after release y stays within 70 to 96.
        for (int key : new int[] {50, 56}) {
            Emulator.call(Emulator.canvas(), "keyPressed", key);
            Thread.sleep(2500);
            // still held: a slow game may not have crossed y 75 yet
            assertTrue(ok(() -> (Emulator.num(hero, "y") >> 8 < 75) == (key == 50)));
            Emulator.call(Emulator.canvas(), "keyReleased", key);
            int y = Emulator.num(hero, "y") >> 8;
            assertTrue(y >= 70 && y <= 96);
        }
        // 3 jumps, so y drops below z while in the air; after landing in state 0, 5 after 300 ms
        // shows frame 4.
        Emulator.key(51);
        assertTrue(ok(() -> Emulator.num(hero, "y") < Emulator.num(hero, "z")));
        assertTrue(ok(() -> Emulator.num(hero, "curState") == 0));
        Thread.sleep(300);
        Emulator.key(53);
        assertTrue(ok(() -> Emulator.shown(hero) == 4));
    }

    @Test
    public void h_pausePageResumesShowsControlsAndLeaves() throws Exception {
        Emulator.newGame(1);
        // -7 pauses and opens the pause menu, whose first entry, RESUME, unpauses.
        Emulator.key(-7);
        assertTrue(ok(() -> (Boolean) Emulator.get("GameCanvas", "paused")));
        assertEquals("[RESUME],MAIN MENU,CONTROLS,SOUND : ON,EXIT", Emulator.menu());
        Emulator.select();
        assertTrue(ok(() -> !(Boolean) Emulator.get("GameCanvas", "paused")));
        // hideNotify pauses the game like the key does.
        Emulator.call(Emulator.canvas(), "hideNotify");
        assertTrue(ok(() -> (Boolean) Emulator.get("GameCanvas", "paused")));
        // CONTROLS, index 2, opens screen 11; -6 returns to game screen 2, still paused, with the
        // background on frame 1.
        Emulator.set("Actor", "selectedIdx", 2);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 11));
        Emulator.key(-6);
        assertTrue(ok(() -> Emulator.screen() == 2));
        assertTrue((Boolean) Emulator.get("GameCanvas", "paused"));
        assertEquals(1, Emulator.shown(Emulator.get("GameCanvas", "background")));
        // MAIN MENU, index 1, leaves the game for the title.
        Emulator.set("Actor", "selectedIdx", 1);
        Emulator.select();
        assertTrue(ok(() -> Emulator.screen() == 0));
    }

    /**
     * Walks the hero from near the end of the level to its end, where the level-ending lock is,
     * once the level's enemies, which the locks wait for, are marked finished.
     */
    static void walkToTheEnd() throws Exception {
        // From slot 34 up, a kind-13 actor lists params[2] slot numbers starting at params[3], and
        // those slots get the reserve marker; with params[2] 2, params[3] 47 and params[4] 48,
        // slots 47 and 48 are replaced. Any actor whose kind's digits appear in the string, which
        // covers the enemy kinds 1, 2, 12, 16 and 19, is replaced too.
        Object[] entities = (Object[]) Emulator.get("GameCanvas", "entities");
        for (int i = 34; i < entities.length; i++) {
            int[] params = entities[i] == null ? null : (int[]) Emulator.get(entities[i], "params");
            for (int j = 0; entities[i] != null && Emulator.num(entities[i], "kind") == 13 && j < params[2]; j++) {
                entities[params[3 + j]] = Emulator.get("GameCanvas", "reserveActor");
            }
            if (entities[i] != null && "1 2 12 16 19".contains("" + Emulator.num(entities[i], "kind"))) {
                entities[i] = Emulator.get("GameCanvas", "reserveActor");
            }
        }
        Object hero = Emulator.hero();
        // The hero starts at 750 px (750 << 8 is 192000) with the view at 700, and 6 is held until
        // state 19 at the level-ending lock, then frame 37 follows.
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 700);
        Emulator.set(hero, "x", 750 << 8);
        Emulator.call(Emulator.canvas(), "keyPressed", 54);
        assertTrue(Emulator.waitFor(20000, () -> Emulator.num(hero, "curState") == 19));
        Emulator.call(Emulator.canvas(), "keyReleased", 54);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.shown(hero) == 37));
    }

    @Test
    public void i_levelEndsClearedThenTheNextUpToTheCredits() throws Exception {
        Emulator.newGame(1);
        walkToTheEnd();
        Object[] entities = (Object[]) Emulator.get("GameCanvas", "entities");
        // LEVEL CLEARED appears in slot 29, then screen 7 waits for a key that starts level 2.
        assertTrue(ok(() -> entities[29] != null && "LEVEL CLEARED".equals(Emulator.get(entities[29], "text"))));
        assertTrue(ok(() -> Emulator.screen() == 7));
        Thread.sleep(300);
        Emulator.key(53);
        assertTrue(Emulator.waitFor(8000, () -> Emulator.screen() == 2 && (Integer) Emulator.get("GameCanvas", "levelIndex") == 2));
        boolean[] through14 = {false};
        // Levels 2 to 6 each wait for the hero to stand in state 0 before walking to the end.
        for (int level = 2; level <= 6; level++) {
            assertTrue(Emulator.waitFor(8000, () -> Emulator.hero() != null && Emulator.num(Emulator.hero(), "curState") == 0));
            walkToTheEnd();
            assertTrue(Emulator.waitFor(8000, () -> Emulator.screen() == 7));
            Thread.sleep(300);
            Emulator.call(Emulator.canvas(), "keyPressed", 53);
            // After level 4, screen 14 may show only briefly, so 5 stays held while it is watched
            // for and |= keeps a sighting.
            if (level == 4) {
                assertTrue(Emulator.waitFor(3000, () -> through14[0] |= Emulator.screen() == 14));
            }
            Emulator.call(Emulator.canvas(), "keyReleased", 53);
            int next = level + 1;
            // After level 6 the next screen is 12, the credits; otherwise it is game screen 2 on
            // the next levelIndex.
            assertTrue(Emulator.waitFor(8000, () -> next > 6 ? Emulator.screen() == 12
                    : Emulator.screen() == 2 && (Integer) Emulator.get("GameCanvas", "levelIndex") == next));
        }
        // After 1 s, 5 leaves the credits for the title.
        Thread.sleep(1000);
        Emulator.key(53);
        assertTrue(ok(() -> Emulator.screen() == 0));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        Emulator.mainMenu();
        // EXIT, index 4, stops the emulator and clears GameCanvas.running.
        Emulator.set("Actor", "selectedIdx", 4);
        Emulator.select();
        assertTrue(ok(() -> !Emulator.running()));
        assertFalse((Boolean) Emulator.get("GameCanvas", "running"));
    }
}

/*
 * Drives the running game through Emulator helpers: each test loads a level, reads and writes
 * actor fields by name, sends MIDP key codes (53 is the 5 key, 54 is 6, 51 is 3, 49 is 1) and
 * polls until a condition holds. Positions are fixed point with 8 fraction bits, so they are
 * shifted right by 8 to compare in pixels, and the timer field is read as health. fight is the
 * shared path for the enemy tests: it lets the enemy attack, lands a strike, then forces a
 * finishing punch and watches the enemy's slot for the reserve marker. Tests that change fields
 * mid-game set the paused flag, sleep so the loop sees it, change the fields, then clear it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, the hero's fights, locks, death and continue, played in the emulator. */
public class FightTest {
    /**
     * Wraps Emulator.waitFor with a per-call time limit; every caller asserts the result, so a
     * false result fails the test.
     */
    static boolean ok(long millis, Emulator.Check check) throws Exception {
        return Emulator.waitFor(millis, check);
    }

    /**
     * Position fields read this way come back in 1/256 pixel units, which is why callers shift
     * them right by 8.
     */
    static int n(Object actor, String field) throws Exception {
        return Emulator.num(actor, field);
    }

    static Object marker() throws Exception {
        // fight treats an enemy's slot that holds this object as the enemy having left the scene.
        return Emulator.get("GameCanvas", "reserveActor");
    }

    /** A hint that pauses the game is dismissed with 5 once it takes keys; always true. */
    static boolean playOn() throws Exception {
        // The 800 ms sleep gives the hint time to start taking keys, as the doc comment requires,
        // before 5 is sent.
        if ((Boolean) Emulator.get("GameCanvas", "paused")) {
            Thread.sleep(800);
            Emulator.key(53);
        }
        // Returning true lets callers put this first in a && chain so that it runs on every poll.
        return true;
    }

    /**
     * The hero stands by the enemy until the enemy has hurt it, then strikes it (5) until it takes
     * a strike; a punch on its last point of health finishes it, and its death effect drops a
     * pickup (kind 5).
     */
    static Object fight(int level, int kind, int slot) throws Exception {
        // The second argument is the difficulty; 1 is the middle of the three that
        // difficultyChangesHealthTheHerosTheOtherWay checks.
        Emulator.level(level, 1);
        Object hero = Emulator.hero();
        // A positive slot picks a fixed entity slot, as the boss test passes; 0 finds an enemy of
        // the given kind.
        Object enemy = slot > 0 ? Emulator.entity(slot) : Emulator.find(kind);
        int x = n(enemy, "x") >> 8;
        // Scrolls the view to 90 px left of the enemy and puts the hero 30 px left of it at depth
        // 85; an enemy at x 72704 (284 px) gives viewX 194 and a hero at 254 px.
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", x - 90);
        Emulator.put(hero, x - 30, 85);
        Emulator.set(enemy, "age", 60);
        // The hero's health falling below 30 shows the enemy has attacked; playOn runs first on
        // each poll so a boss hint cannot stall the wait.
        assertTrue(ok(20000, () -> {
            // a boss's hint pauses the game until a key
            return playOn() && n(hero, "timer") < 30;
        }));
        // With 1000 health the hero survives the enemy's attacks through the long strike loop.
        Emulator.set(hero, "timer", 1000);
        int health = n(enemy, "timer");
        // A one-element array, because the lambdas below may only capture effectively final locals
        // but must record a drop.
        boolean[] dropped = {false};
        assertTrue(ok(60000, () -> {
            // it took a strike
            if (n(enemy, "timer") < health) {
                return true;
            }
            // the hero closes in and strikes, facing the enemy
            int dx = (n(enemy, "x") - n(hero, "x")) >> 8;
            // The hero is only moved while it is more than 14 px away and in state 0, so a move in
            // progress is left alone; it lands 12 px on its own side of the enemy at the enemy's
            // depth.
            if (Math.abs(dx) > 14 && n(hero, "curState") == 0) {
                Emulator.put(hero, (n(enemy, "x") >> 8) - (dx > 0 ? 12 : -12), n(enemy, "z") >> 8);
            }
            // Bit 0 of renderFlags is set when the enemy is to the left and cleared otherwise, so
            // the hero faces the enemy before each 5; the value is written back as a short.
            int flags = n(hero, "renderFlags") & ~1;
            Emulator.set(hero, "renderFlags", (short) (dx < 0 ? flags | 1 : flags));
            Emulator.key(53);
            // Returning false keeps the wait polling, so the hero strikes again on each poll until
            // the enemy's health drops.
            return false;
        }));
        // a punch (1) on its last point of health finishes it, with no more strikes; a defeated
        // flying boss lies in view until the view leaves it
        assertTrue(ok(5000, () -> playOn() && !(Boolean) Emulator.get("GameCanvas", "paused")));
        // The preceding wait ensures no hint holds the pause, so this pause is the test's own; the
        // 200 ms sleep lets the loop stop before fields change.
        Emulator.set("GameCanvas", "paused", true);
        Thread.sleep(200);
        // One point of health left, the hero as target, and a hit of -1 make the finishing punch
        // the comment above describes.
        Emulator.set(enemy, "timer", 1);
        Emulator.set(enemy, "target", hero);
        Emulator.call(enemy, "applyHit", -1);
        Emulator.set("GameCanvas", "paused", false);
        assertTrue(ok(10000, () -> {
            // The pickup is looked for on every poll and |= keeps a sighting even if the pickup
            // disappears before the wait ends.
            dropped[0] |= Emulator.shared(5, 3, 5) != null;
            // The flying boss (kind 16) also counts as done in state 6, where a defeated flying
            // boss lies in view instead of leaving its slot.
            return playOn() && (Emulator.entity(n(enemy, "slot")) == marker() || kind == 16 && n(enemy, "curState") == 6);
        }));
        // the flying boss's second variant leaves nothing behind
        if (kind != 16 || ((int[]) Emulator.get(enemy, "params"))[0] == 0) {
            // Only the flying boss with params[0] other than 0 skips this check; every other enemy
            // must have dropped a kind-5 pickup.
            assertTrue(ok(2000, () -> dropped[0] |= Emulator.shared(5, 3, 5) != null));
        }
        // Returned so bossesShowTheirHealthBarAndDie can read the boss's barWidth afterwards.
        return enemy;
    }

    @Test
    public void walkersAttackTakeStrikesAndDie() throws Exception {
        fight(1, 1, 0);
    }

    @Test
    public void guardsAttackTakeStrikesAndDie() throws Exception {
        fight(2, 12, 0);
    }

    @Test
    public void brutesAttackTakeStrikesAndDie() throws Exception {
        fight(4, 2, 0);
    }

    @Test
    public void flyersAttackTakeStrikesAndDie() throws Exception {
        fight(3, 19, 0);
    }

    @Test
    public void theFlyingBossAttacksTakesStrikesAndDies() throws Exception {
        fight(6, 16, 0);
    }

    @Test
    public void bossesShowTheirHealthBarAndDie() throws Exception {
        // the brute boss of level 4, the guard boss and the flying boss (second variant) of level 5
        int[][] bosses = {{4, 2, 40}, {5, 12, 39}, {5, 16, 36}};
        // Each row is level, kind and entity slot, in fight's argument order, so a positive slot
        // skips the kind search.
        for (int[] b : bosses) {
            Object boss = fight(b[0], b[1], b[2]);
            assertTrue(n(boss, "barWidth") > 0);
        }
    }

    /** Level 1's first walker, standing 14 px in front of the hero, who faces it. */
    static Object walker() throws Exception {
        // Hero at 270 px and walker at 284 px are 14 px apart at the same depth, with the view at
        // 200 so they stand 70 and 84 px into it.
        Emulator.level(1, 1);
        Object enemy = Emulator.find(1);
        Emulator.put(Emulator.hero(), 270, 85);
        Emulator.put(enemy, 284, 85);
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 200);
        return enemy;
    }

    @Test
    public void comboCountsHitsBlockCountersAndTheJumpKickStrikes() throws Exception {
        Object enemy = walker();
        Object hero = Emulator.hero();
        // Three quick presses of 5 form a chain; the static Actor.hitChain counter must reach at
        // least 2.
        for (int i = 0; i < 3; i++) {
            Emulator.key(53);
        }
        assertTrue(ok(2000, () -> (Integer) Emulator.get("Actor", "hitChain") >= 2));
        assertTrue(ok(2000, () -> {
            // The combo text may sit in either slot 29 or slot 30, so both are tried.
            Object text = Emulator.entity(29) != null ? Emulator.entity(29) : Emulator.entity(30);
            return text != null && String.valueOf(Emulator.get(text, "text")).endsWith(" HITS");
        }));
        // block: 5 held; the walker's punch is parried, and 5 counter-attacks
        Emulator.put(hero, 270, 85);
        // The walker is 20 px ahead with 10 health; keyPressed without keyReleased keeps 5 held,
        // which the block needs.
        Emulator.put(enemy, 290, 85);
        Emulator.set(enemy, "timer", 10);
        Emulator.call(Emulator.canvas(), "keyPressed", 53);
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 5));
        // State 3 makes the walker punch; the hero reaching state 6 shows the punch was parried.
        Emulator.call(enemy, "setNextState", 3);
        assertTrue(ok(3000, () -> n(hero, "curState") == 6));
        // Releasing 5 and waiting 150 ms makes the next 5 a fresh press, which gives the
        // counter-attack, state 7 on frame 24.
        Emulator.call(Emulator.canvas(), "keyReleased", 53);
        Thread.sleep(150);
        Emulator.key(53);
        assertTrue(ok(2000, () -> n(hero, "curState") == 7 && Emulator.shown(hero) == 24));
        // the jump kick
        assertTrue(ok(5000, () -> n(hero, "curState") == 0));
        // The walker stands 40 px ahead, forced into state 0 with 10 health; 3 starts the jump
        // kick (frame 11) and the walker's health dropping below 10 proves it struck.
        Emulator.put(hero, 260, 85);
        Emulator.put(enemy, 300, 85);
        Emulator.set(enemy, "timer", 10);
        Emulator.call(enemy, "setNextState", 0);
        Emulator.key(51);
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 11));
        assertTrue(ok(3000, () -> n(enemy, "timer") < 10));
        // with the two arena walkers ahead, the jump heads for the nearer, at the hero's depth
        assertTrue(ok(8000, () -> playOn() && n(hero, "curState") == 0));
        // The view sits at 512, the arena lock's limit; slot 44 stands 15 px ahead at the hero's
        // depth 85 and slot 45 40 px ahead at depth 95.
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 512);
        Emulator.put(hero, 570, 85);
        Emulator.put(Emulator.entity(44), 585, 85);
        Emulator.put(Emulator.entity(45), 610, 95);
        Emulator.key(51);
        // velX 768 is 3 px in 1/256 units and dy 0 keeps the hero at depth 85, so the jump heads
        // for slot 44, not slot 45.
        assertTrue(ok(5000, () -> playOn() && n(hero, "curState") == 2));
        assertEquals(768, n(hero, "velX"));
        assertEquals(0, n(hero, "dy"));
    }

    /** The enemy is stunned (frame 24), then the hero, facing it, grabs it with 6 (state 17). */
    static void grab(Object hero, Object enemy) throws Exception {
        // 6 is held only until state 17 begins, then released so later keys arrive as fresh
        // presses.
        Emulator.call(enemy, "setNextState", 12);
        assertTrue(ok(2000, () -> Emulator.shown(enemy) == 24));
        Emulator.call(Emulator.canvas(), "keyPressed", 54);
        assertTrue(ok(3000, () -> n(hero, "curState") == 17));
        Emulator.call(Emulator.canvas(), "keyReleased", 54);
    }

    @Test
    public void aStunnedEnemyIsGrabbedAndThrownAndTheHeroGetsUpOrKicksFromTheGround() throws Exception {
        Object enemy = walker();
        Object hero = Emulator.hero();
        grab(hero, enemy);
        // The facing bit is taken before the throw; after 1 throws (frame 33 then 31) the hero's
        // facing is the opposite one, checked as 1 - facing.
        int facing = n(hero, "renderFlags") & 1;
        Emulator.key(49);
        assertTrue(ok(2000, () -> Emulator.shown(hero) == 33));
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 31));
        assertEquals(1 - facing, n(hero, "renderFlags") & 1);
        // knocked down: lying, it gets up by itself, or kicks with 5 (the kick of furies)
        assertTrue(ok(5000, () -> n(hero, "curState") == 0));
        // Forcing state 11 with the walker as target knocks the hero down onto frame 16;
        // untouched, it returns to state 0 by itself.
        Emulator.set(hero, "target", enemy);
        Emulator.call(hero, "setNextState", 11);
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 16));
        assertTrue(ok(3000, () -> n(hero, "curState") == 0));
        // Knocked down a second time, 5 gives state 20 on frame 34, the kick from the ground.
        Emulator.call(hero, "setNextState", 11);
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 16));
        Emulator.key(53);
        assertTrue(ok(2000, () -> n(hero, "curState") == 20 && Emulator.shown(hero) == 34));
        // the held enemy's slot empties, and the hold runs out: the hero lets go
        assertTrue(ok(5000, () -> n(hero, "curState") == 0));
        // Resets the walker 14 px ahead with 10 health and the hero facing right, so grab can stun
        // and seize it again.
        Emulator.put(hero, 270, 85);
        Emulator.put(enemy, 284, 85);
        Emulator.set(hero, "renderFlags", (short) (n(hero, "renderFlags") & ~1));
        Emulator.set(enemy, "timer", 10);
        grab(hero, enemy);
        // With the loop paused, the held enemy is deactivated and stateFrames set to 31 before one
        // tick is run by hand; nextState 0 shows the hero lets go.
        Emulator.set("GameCanvas", "paused", true);
        Thread.sleep(200);
        Emulator.call(enemy, "deactivate");
        Emulator.set(hero, "stateFrames", 31);
        Emulator.call(hero, "tick");
        assertEquals(0, n(hero, "nextState"));
        Emulator.set("GameCanvas", "paused", false);
    }

    @Test
    public void heldByABruteTheHeroBreaksFreeWithTwoStrikes() throws Exception {
        Emulator.level(4, 1);
        Object hero = Emulator.hero();
        Object brute = Emulator.find(2);
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 240);
        Emulator.put(hero, 300, 86);
        Emulator.put(brute, 330, 86);
        Emulator.set(hero, "timer", 1000);
        assertTrue(ok(30000, () -> {
            // While both stand in state 0, the brute is put 22 px to the hero's right at its depth
            // and started in state 1; the wait ends once the hero is in state 21 and the brute in
            // state 6.
            if (n(hero, "curState") == 0 && n(brute, "curState") == 0) {
                Emulator.put(brute, (n(hero, "x") >> 8) + 22, n(hero, "z") >> 8);
                Emulator.call(brute, "setNextState", 1);
            }
            return n(hero, "curState") == 21 && n(brute, "curState") == 6;
        }));
        assertTrue(ok(2000, () -> Emulator.shown(hero) == 35));
        // Two separate press and release pairs, 80 ms apart, count as two strikes; state 22 shows
        // the hero broke free.
        for (int i = 0; i < 2; i++) {
            Emulator.call(Emulator.canvas(), "keyPressed", 53);
            Thread.sleep(80);
            Emulator.call(Emulator.canvas(), "keyReleased", 53);
            Thread.sleep(80);
        }
        assertTrue(ok(2000, () -> n(hero, "curState") == 22));
    }

    @Test
    public void arenaLockHoldsTheViewUntilItsEnemiesAreFinishedAndAWaveComesOnTouch() throws Exception {
        Emulator.level(1, 1);
        Object hero = Emulator.hero();
        Object scene = Emulator.get("GameCanvas", "tileScene");
        Object[] arena = {Emulator.entity(44), Emulator.entity(45)};
        Emulator.set(scene, "viewX", 400);
        Emulator.put(hero, 470, 85);
        Emulator.set(hero, "timer", 1000);
        // With the hero at 470 px the scene clamps the view and sets its limit to 512.
        assertTrue(ok(3000, () -> (Boolean) Emulator.get(scene, "clamped")));
        assertEquals(512, Emulator.get(scene, "limit"));
        // Holding 6 for 3 s pushes right, yet viewX must not pass the limit.
        Emulator.hold(54, 3000);
        assertTrue(n(scene, "viewX") <= 512);
        for (Object enemy : arena) {
            Emulator.call(enemy, "finish");
        }
        // Finishing both arena walkers places a kind-15 actor in slot 15 and releases the clamp.
        assertTrue(ok(2000, () -> Emulator.entity(15) != null && n(Emulator.entity(15), "kind") == 15));
        assertTrue(!(Boolean) Emulator.get(scene, "clamped"));
        // the wave trigger at 760 brings in slots 47 and 48
        assertEquals(null, Emulator.entity(47));
        // Slot 47 is empty before the trigger; the hero starts at 740 px and walks right until
        // both slots 47 and 48 fill.
        assertTrue(ok(5000, () -> n(hero, "curState") == 0));
        Emulator.set(scene, "viewX", 690);
        Emulator.put(hero, 740, 85);
        assertTrue(Emulator.holdUntil(54, 3000, () -> Emulator.entity(47) != null && Emulator.entity(48) != null));
        // The wave walker in slot 47 has bit 1 of its flags set.
        assertEquals(2, n(Emulator.entity(47), "flags") & 2);
    }

    @Test
    public void aLevelEndsOnceTheEnemiesItsLockListsAreFinished() throws Exception {
        Emulator.level(1, 1);
        Object hero = Emulator.hero();
        Object scene = Emulator.get("GameCanvas", "tileScene");
        Emulator.set(scene, "viewX", 700);
        Emulator.put(hero, 740, 85);
        Emulator.set(hero, "timer", 1000);
        Emulator.hold(54, 3000);
        assertTrue(ok(2000, () -> Emulator.entity(47) != null && Emulator.entity(48) != null));
        // hitDelay stays -1 until the level ends; the hero is then moved to 860 px and walked
        // right until hitDelay is 0 or more.
        assertEquals(-1, Emulator.get("GameCanvas", "hitDelay"));
        Emulator.call(Emulator.entity(47), "finish");
        Emulator.call(Emulator.entity(48), "finish");
        Emulator.put(hero, 860, 85);
        assertTrue(Emulator.holdUntil(54, 6500, () -> (Integer) Emulator.get("GameCanvas", "hitDelay") >= 0));
        // level 6 ends once the flying boss is defeated
        Emulator.level(6, 1);
        // Finishing the level 6 boss by itself sends the hero to state 19 and shows the closing
        // text in slot 29.
        Object boss = Emulator.find(16);
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 780);
        Emulator.put(Emulator.hero(), 800, 85);
        Emulator.put(boss, 840, 85);
        Emulator.set(Emulator.hero(), "timer", 1000);
        Emulator.call(boss, "finish");
        assertTrue(ok(8000, () -> n(Emulator.hero(), "curState") == 19));
        assertTrue(ok(5000, () -> Emulator.entity(29) != null && "THE NIGHTMARE&IS OVER!".equals(Emulator.get(Emulator.entity(29), "text"))));
    }

    /** Kills the hero as an enemy's blow would. */
    static void kill() throws Exception {
        Object hero = Emulator.hero();
        // Waits for the hero to stand in state 0 with the static Actor.cooldown below 0; a -1000
        // hit from a level 1 walker then far exceeds the 20 to 40 health a hero starts with.
        assertTrue(ok(8000, () -> n(hero, "curState") == 0 && (Integer) Emulator.get("Actor", "cooldown") < 0));
        Emulator.set(hero, "target", Emulator.find(1));
        Emulator.call(hero, "applyHit", -1000);
    }

    @Test
    public void deathCostsALifeThenContinueOrGameOver() throws Exception {
        Emulator.level(1, 1);
        Object hero = Emulator.hero();
        kill();
        // Frame 18 is shown on death and state 12 follows, leaving 1 life.
        assertTrue(ok(3000, () -> Emulator.shown(hero) == 18));
        assertTrue(ok(5000, () -> n(hero, "curState") == 12));
        assertEquals(1, Emulator.get("GameCanvas", "lives"));
        // With no lives, death leads to screen 8, where credits read 4; coins is set to 7 to check
        // that continuing clears it.
        Emulator.set("GameCanvas", "lives", 0);
        Emulator.set("GameCanvas", "coins", 7);
        kill();
        assertTrue(ok(8000, () -> Emulator.screen() == 8));
        assertEquals(4, Emulator.get("GameCanvas", "credits"));
        // -7 is sent only after stateTime has passed -80; it continues from level 1 with hero
        // health 30, 2 lives and 0 coins.
        assertTrue(ok(3000, () -> (Integer) Emulator.get("GameCanvas", "stateTime") > -80));
        Emulator.key(-7);
        assertTrue(ok(3000, () -> Emulator.screen() == 2));
        assertEquals(1, Emulator.get("GameCanvas", "levelIndex"));
        assertEquals(30, n(hero, "timer"));
        assertEquals(2, Emulator.get("GameCanvas", "lives"));
        assertEquals(0, Emulator.get("GameCanvas", "coins"));
        // NO, then a key: the title
        Emulator.set("GameCanvas", "lives", 0);
        kill();
        assertTrue(ok(8000, () -> Emulator.screen() == 8));
        // -6 gives screen 15, and 5 after 300 ms returns to the title, screen 0.
        Emulator.key(-6);
        assertTrue(ok(3000, () -> Emulator.screen() == 15));
        Thread.sleep(300);
        Emulator.key(53);
        assertTrue(ok(3000, () -> Emulator.screen() == 0));
        // the count running out, and no credits left
        Emulator.level(1, 1);
        Emulator.set("GameCanvas", "lives", 0);
        kill();
        assertTrue(ok(8000, () -> Emulator.screen() == 8));
        // Without a key, screen 8 moves on to screen 15 by itself within 30 s.
        assertTrue(ok(30000, () -> Emulator.screen() == 15));
        Emulator.level(1, 1);
        Emulator.set("GameCanvas", "lives", 0);
        // With one credit left, death skips screen 8 and goes straight to screen 15.
        Emulator.set("GameCanvas", "credits", 1);
        kill();
        assertTrue(ok(8000, () -> Emulator.screen() == 15));
    }

    @Test
    public void difficultyChangesHealthTheHerosTheOtherWay() throws Exception {
        // Rows are difficulty 0, 1 and 2, each holding the hero's health then the level 1
        // walker's; the hero's falls as the walker's rises.
        int[][] health = {{40, 6}, {30, 10}, {20, 15}};
        for (int d = 0; d < 3; d++) {
            Emulator.level(1, d);
            assertEquals(health[d][0], n(Emulator.hero(), "timer"));
            assertEquals(health[d][1], n(Emulator.find(1), "timer"));
        }
    }

    @Test
    public void trapsHurtWhoeverTouchesThemAndHitsRunTheVibra() throws Exception {
        Emulator.level(4, 1);
        Object hero = Emulator.hero();
        Object trap = Emulator.find(17);
        Object brute = Emulator.find(2);
        // Clearing the DeviceControl field lastDuration means a positive value later can only come
        // from this test's hits.
        Emulator.set("com.nokia.mid.ui.DeviceControl", "lastDuration", 0L);
        // where the view lists both the trap and the first brute
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", 470);
        // The trap moves to 540 px at its own depth and the hero, on 30 health, onto it.
        int z = n(trap, "z") >> 8;
        Emulator.put(trap, 540, z);
        Emulator.set(hero, "timer", 30);
        Emulator.put(hero, 540, z);
        assertTrue(ok(5000, () -> n(hero, "timer") < 30));
        assertTrue(ok(1000, () -> (Long) Emulator.get("com.nokia.mid.ui.DeviceControl", "lastDuration") > 0));
        // The hero steps back to 490 px and the brute goes onto the trap; the brute's health must
        // fall too.
        int health = n(brute, "timer");
        Emulator.put(hero, 490, 86);
        Emulator.put(brute, 540, z);
        assertTrue(ok(5000, () -> n(brute, "timer") < health));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pickups, power-ups, boxes, hints and the skills they unlock, played in the emulator. */
public class ItemTest {
    static boolean ok(Emulator.Check check) throws Exception {
        return Emulator.waitFor(6000, check);
    }

    static int n(Object actor, String field) throws Exception {
        return Emulator.num(actor, field);
    }

    static int game(String field) throws Exception {
        return ((Number) Emulator.get("GameCanvas", field)).intValue();
    }

    static boolean paused() throws Exception {
        return (Boolean) Emulator.get("GameCanvas", "paused");
    }

    /** The hint in the slot is shown and the game paused; a key plays on only after hintDelay. */
    static void dismiss(int slot) throws Exception {
        Object hint = Emulator.entity(slot);
        assertTrue(ok(() -> paused() && Emulator.get("GameCanvas", "pausedActor") == hint && Emulator.shown(hint) == 1));
        Emulator.key(53);
        assertTrue(paused());
        assertTrue(ok(() -> n(hint, "stateFrames") > game("hintDelay")));
        Emulator.key(53);
        assertTrue(ok(() -> !paused()));
        assertSame(Emulator.get("GameCanvas", "reserveActor"), Emulator.entity(slot));
    }

    /** Stands the hero at x, facing right, the view 51 px to its left. */
    static void place(int x) throws Exception {
        Object hero = Emulator.hero();
        assertTrue(ok(() -> n(hero, "curState") == 0));
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", Math.max(0, x - 51));
        Emulator.put(hero, x, 85);
        Emulator.call(hero, "setRenderFlags", 0);
        Thread.sleep(150);
    }

    @Test
    public void healthBallsCoinsAndHintFiveOnceWithTheSoundLeftOff() throws Exception {
        Emulator.level(1, 1);
        Object hero = Emulator.hero();
        Emulator.set("GameCanvas", "soundOn", false);
        Emulator.set(hero, "timer", 25);
        Emulator.call(hero, "spawnEffect", 0);
        assertTrue(ok(() -> game("keys") == 1));
        assertEquals(30, n(hero, "timer"));
        dismiss(35);
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundOn"));
        Emulator.call(hero, "spawnEffect", 0);
        assertTrue(ok(() -> game("keys") == 2));
        Thread.sleep(300);
        assertFalse(paused());
        // the tenth coin gives a life with 1UP; the first coin shows hint 2
        Emulator.set("GameCanvas", "coins", 9);
        int lives = game("lives");
        Emulator.call(hero, "spawnEffect", 1);
        assertTrue(ok(() -> game("coins") == 10));
        assertEquals(lives + 1, game("lives"));
        Object up = Emulator.shared(27, 29, 30);
        assertEquals("1UP", Emulator.get(up, "text"));
        dismiss(34);
    }

    @Test
    public void skillBallsShowTheirHintAndUnlockTheirSkills() throws Exception {
        boolean[] skills = null;
        for (int level = 1; level <= 3; level++) {
            Emulator.level(level, 1);
            Object hero = Emulator.hero();
            Emulator.call(hero, "spawnEffect", 2);
            dismiss(36);
            skills = (boolean[]) Emulator.get("GameCanvas", "skills");
            assertTrue(skills[level - 1]);
            place(40);
            if (level == 1) {
                // the double jump: a jump to the right, then a jump again in the air
                Emulator.key(51);
                Emulator.key(51);
                assertTrue(ok(() -> Emulator.shown(hero) == 12));
            } else if (level == 2) {
                // the bloody ballerina: 2, then 5
                Emulator.key(50);
                Emulator.key(53);
                assertTrue(ok(() -> n(hero, "curState") == 4 && Emulator.shown(hero) == 22));
            } else {
                // lost judgement: 7 costs 3 health
                Emulator.set(hero, "timer", 30);
                Emulator.key(55);
                assertTrue(ok(() -> n(hero, "curState") == 9 && Emulator.shown(hero) == 23));
                assertTrue(n(hero, "timer") <= 27);
            }
        }
    }

    /** Strikes the box in the slot open, unless it is already, and takes its power-up with 5. */
    static void take(int slot, int type) throws Exception {
        Object box = Emulator.entity(slot);
        if (box != Emulator.get("GameCanvas", "reserveActor")) {
            int x = n(box, "x") >> 8;
            place(x - 12);
            Emulator.put(Emulator.hero(), x - 12, n(box, "z") >> 8);
            assertTrue(ok(() -> {
                Emulator.key(53);
                return Emulator.entity(slot) == Emulator.get("GameCanvas", "reserveActor");
            }));
        }
        Object[] item = {null};
        assertTrue(ok(() -> {
            item[0] = Emulator.shared(7, 13, 14);
            return item[0] != null && Emulator.shown(item[0]) == type * 3 + 1;
        }));
        place(n(item[0], "x") >> 8);
        assertTrue(ok(() -> {
            if (n(Emulator.hero(), "curState") == 0) {
                Emulator.put(Emulator.hero(), n(item[0], "x") >> 8, n(item[0], "z") >> 8);
                Emulator.key(53);
            }
            return (Integer) Emulator.get("Actor", "specialMode") == type;
        }));
    }

    @Test
    public void powerUpsTakenWithFiveSetTheirModeAndFire() throws Exception {
        // the gun: 15 shots, 3 a press
        Emulator.level(1, 1);
        take(43, 0);
        assertEquals(15, Emulator.get("Actor", "specialTimer"));
        place(260);
        Emulator.key(53);
        assertTrue(ok(() -> n(Emulator.hero(), "curState") == 10));
        assertTrue(ok(() -> (Integer) Emulator.get("Actor", "specialTimer") == 12));
        // the shot breaks the bomb's box open; the bomb blasts
        Emulator.level(4, 1);
        take(36, 2);
        place(470);
        Emulator.key(53);
        assertTrue(ok(() -> n(Emulator.hero(), "curState") == 13));
        assertTrue(ok(() -> Emulator.entity(38) == Emulator.get("GameCanvas", "reserveActor")));
        take(38, 3);
        place(470);
        // the bomb needs a free slot beside the power-ups still in flight
        assertTrue(ok(() -> Emulator.entity(13) == null || Emulator.entity(14) == null));
        Emulator.key(53);
        assertTrue(ok(() -> Emulator.shared(6, 16, 17) != null));
        // the freeze turns the walker in view into a block until it runs out
        Emulator.level(5, 1);
        Object walker = Emulator.find(1);
        int slot = n(walker, "slot");
        Emulator.put(walker, 370, 85);
        take(38, 1);
        assertTrue(ok(() -> Emulator.entity(slot) == null && Emulator.shared(8, 10, 12) != null));
        assertEquals(slot, n(Emulator.shared(8, 10, 12), "ownerSlot"));
        assertTrue(Emulator.waitFor(30000, () -> (Integer) Emulator.get("Actor", "specialMode") == -1));
        assertTrue(ok(() -> Emulator.entity(slot) != null));
    }

    @Test
    public void boxesGiveTheirEnemyOrExplodeAndTheTrapBallSetsATrap() throws Exception {
        Emulator.level(2, 1);
        Object hero = Emulator.hero();
        Emulator.set(hero, "timer", 1000);
        assertEquals(null, Emulator.entity(40));
        for (int slot : new int[] {41, 42}) {
            Object box = Emulator.entity(slot);
            place((n(box, "x") >> 8) - 12);
            Emulator.put(hero, (n(box, "x") >> 8) - 12, n(box, "z") >> 8);
            // the second box can take most of ok()'s 6 s on an idle machine
            assertTrue(Emulator.waitFor(20000, () -> {
                Emulator.key(53);
                return Emulator.entity(slot) == Emulator.get("GameCanvas", "reserveActor");
            }));
        }
        assertTrue((n(Emulator.entity(40), "flags") & 2) != 0);
        assertTrue(ok(() -> Emulator.shared(6, 16, 17) != null));
        // the trap ball: a trap in slot 27 or 28 that fires by itself, then goes
        Emulator.set(hero, "timer", 1000);
        Emulator.call(hero, "spawnEffect", 3);
        assertTrue(ok(() -> Emulator.shared(17, 27, 28) != null && Emulator.shown(Emulator.shared(17, 27, 28)) == 8));
        Object trap = Emulator.shared(17, 27, 28);
        assertTrue(ok(() -> Emulator.shown(trap) == 10));
        assertTrue(ok(() -> (n(trap, "flags") & 2) == 0));
    }
}

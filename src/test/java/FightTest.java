import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, the hero's fights, locks, death and continue, played in the emulator. */
public class FightTest {
    static boolean ok(long millis, Emulator.Check check) throws Exception {
        return Emulator.waitFor(millis, check);
    }

    static int n(Object actor, String field) throws Exception {
        return Emulator.num(actor, field);
    }

    static Object marker() throws Exception {
        return Emulator.get("GameCanvas", "reserveActor");
    }

    /** Whether an active actor of the kind stands in the shared slots from..to. */
    static boolean shared(int kind, int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            Object a = Emulator.entity(i);
            if (a != null && n(a, "kind") == kind && (n(a, "flags") & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hero stands by the enemy until the enemy has hurt it, then strikes it (5) until it is
     * finished; its death effect drops a pickup (kind 5).
     */
    static void fight(int level, int kind) throws Exception {
        Emulator.level(level, 1);
        Object hero = Emulator.hero();
        Object enemy = Emulator.find(kind);
        int slot = n(enemy, "slot");
        int x = n(enemy, "x") >> 8;
        Emulator.set(Emulator.get("GameCanvas", "tileScene"), "viewX", x - 90);
        Emulator.put(hero, x - 30, 85);
        Emulator.set(enemy, "age", 60);
        assertTrue(ok(20000, () -> n(hero, "timer") < 30));
        Emulator.set(hero, "timer", 1000);
        int health = n(enemy, "timer");
        boolean[] dropped = {false};
        assertTrue(ok(60000, () -> {
            // finished; a defeated flying boss lies in view until the view leaves it
            if (Emulator.entity(slot) == marker() || kind == 16 && n(enemy, "curState") == 6) {
                return true;
            }
            dropped[0] |= shared(5, 3, 5);
            if (n(enemy, "timer") < health && n(enemy, "timer") > 2) {
                // it took a strike: the next one finishes it
                Emulator.set(enemy, "timer", 1);
            }
            // the hero closes in and strikes, facing the enemy
            int dx = (n(enemy, "x") - n(hero, "x")) >> 8;
            if (Math.abs(dx) > 14 && n(hero, "curState") == 0) {
                Emulator.put(hero, (n(enemy, "x") >> 8) - (dx > 0 ? 12 : -12), n(enemy, "z") >> 8);
            }
            int flags = n(hero, "renderFlags") & ~1;
            Emulator.set(hero, "renderFlags", (short) (dx < 0 ? flags | 1 : flags));
            Emulator.key(53);
            return false;
        }));
        assertTrue(ok(2000, () -> dropped[0] |= shared(5, 3, 5)));
    }

    @Test
    public void walkersAttackTakeStrikesAndDie() throws Exception {
        fight(1, 1);
    }

    @Test
    public void guardsAttackTakeStrikesAndDie() throws Exception {
        fight(2, 12);
    }

    @Test
    public void brutesAttackTakeStrikesAndDie() throws Exception {
        fight(4, 2);
    }

    @Test
    public void flyersAttackTakeStrikesAndDie() throws Exception {
        fight(3, 19);
    }

    @Test
    public void theFlyingBossAttacksTakesStrikesAndDies() throws Exception {
        fight(6, 16);
    }
}

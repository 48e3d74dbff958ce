import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resources: data.bin (sprite sets, tile maps, level layouts, the shared entity
 * records), sound.bin and the images. Run by the build as
 * {@code java src/data/DataGen.java target/classes}. The art is placeholder: every image is one
 * flat colour per palette row. Formats: Actor.loadSprite, Sprite, Actor.init, GameCanvas.loadLevel,
 * readTileGroups, readResourceEntry and loadImage.
 */
public class DataGen {
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        images();
        byte[][] entries = new byte[44][];
        for (SpriteSet set : sets()) {
            entries[set.index] = set.bytes();
        }
        for (int level = 1; level <= 6; level++) {
            entries[29 + level] = tileMap(20);
            entries[36 + level] = layout(level);
        }
        entries[43] = sharedBlock();
        write("data.bin", archive(entries));
        byte[][] sounds = new byte[13][];
        for (int i = 0; i < sounds.length; i++) {
            // a short tone sequence each; the Sound stand-in keeps the bytes and plays nothing
            sounds[i] = new byte[] {2, 74, 58, (byte) (64 + i), 0};
        }
        write("sound.bin", archive(sounds));
    }

    // ---------------------------------------------------------------- archives and images

    /**
     * A little-endian count, then that many offsets counted from the end of the table: one per
     * entry and a closing one, so that entry i runs from offset i to offset i + 1.
     */
    static byte[] archive(byte[][] entries) {
        Bytes b = new Bytes();
        b.le32(entries.length + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.le32(offset);
            offset += e == null ? 0 : e.length;
        }
        b.le32(offset);
        for (byte[] e : entries) {
            if (e != null) {
                b.write(e, 0, e.length);
            }
        }
        return b.toByteArray();
    }

    /** Big-endian palette count, palette size, width, height, the ARGB 4444 palettes, 4-bit pixels. */
    static void image(String name, int width, int height, int... rowColours) throws IOException {
        Bytes b = new Bytes();
        b.be16(rowColours.length);
        b.be16(1);
        b.be16(width);
        b.be16(height);
        for (int colour : rowColours) {
            b.be16(colour);
        }
        b.write(new byte[(width * height + 1) / 2], 0, (width * height + 1) / 2);
        write(name + ".bin", b.toByteArray());
    }

    static void images() throws IOException {
        image("gameloft", 64, 32, 0xF24A);
        // tile sheets: one 40x80 cell, 48x96 once scaled
        image("street", 40, 80, 0xF675);
        image("sewer", 40, 80, 0xF465);
        image("churchyard", 40, 80, 0xF557);
        // img0: the hero, the HUD and screens 7 and 8 (113x143 once scaled)
        image("img0", 100, 120, 0xF9CF);
        image("img1", 100, 120, 0xFC44, 0xF4A4, 0xFA4C);
        image("img2", 100, 120, 0xFB73, 0xFE92);
        image("img3", 100, 120, 0xFFE4, 0xF4EE);
        image("img4", 100, 120, 0xFF80, 0xFFF8);
        image("img5", 100, 120, 0xF8C4, 0xF484);
        image("img6", 100, 120, 0xFC8F, 0xF84C);
        image("img7", 100, 120, 0xF4CC, 0xF088);
        image("img8", 100, 120, 0xF222, 0xF444);
        // img9: the title picture, 128x112 once scaled by 410/256
        image("img9", 80, 70, 0xF822);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    static class Bytes extends ByteArrayOutputStream {
        void le16(int v) {
            write(v & 0xFF);
            write((v >> 8) & 0xFF);
        }

        void be16(int v) {
            write((v >> 8) & 0xFF);
            write(v & 0xFF);
        }

        void le32(int v) {
            le16(v);
            le16(v >> 16);
        }

        void bytes(int... v) {
            for (int x : v) {
                write(x);
            }
        }
    }

    // ---------------------------------------------------------------- sprite sets

    /**
     * One sprite set, written as Actor.loadSprite reads it. A state is its frame count, its
     * frames, then for a set with motion (odd kind byte) the mode and the values that
     * Actor.applyModeValues reads for it.
     */
    static class SpriteSet {
        final int index;
        final int layer;
        final boolean motion;
        final List<int[]> graphics = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();
        final List<int[]> states = new ArrayList<>();

        SpriteSet(int index, int layer, boolean motion) {
            this.index = index;
            this.layer = layer;
            this.motion = motion;
        }

        /** A graphic: a rectangle of the layer's image, in scaled pixels. */
        int graphic(int x, int y, int w, int h) {
            graphics.add(new int[] {x, y, w, h});
            return graphics.size() - 1;
        }

        /** A frame: duration, hitbox (left, top, right, bottom) and parts (graphic, flip, dx, dy). */
        int frame(int duration, int[] box, int... parts) {
            Bytes b = new Bytes();
            b.bytes(duration, parts.length / 4, box[0], box[1], box[2], box[3]);
            b.bytes(parts);
            frames.add(b.toByteArray());
            return frames.size() - 1;
        }

        /** A state without motion values. */
        void state(int... frameList) {
            motion(frameList, 0);
        }

        /** A state: its frames, then the mode and the values that it reads. */
        void motion(int[] frameList, int mode, int... values) {
            int[] s = new int[1 + frameList.length + (motion ? 1 + values.length : 0)];
            s[0] = frameList.length;
            System.arraycopy(frameList, 0, s, 1, frameList.length);
            if (motion) {
                s[1 + frameList.length] = mode;
                System.arraycopy(values, 0, s, 2 + frameList.length, values.length);
            }
            states.add(s);
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.bytes(index, layer, motion ? 1 : 0, graphics.size());
            b.le16(frames.size());
            b.le16(states.size());
            for (int[] g : graphics) {
                b.bytes(g);
            }
            for (byte[] f : frames) {
                b.le16(f.length);
                b.write(f, 0, f.length);
            }
            for (int[] s : states) {
                b.le16(s.length * 2);
                for (int v : s) {
                    b.le16(v);
                }
            }
            return b.toByteArray();
        }
    }

    static int[] f(int... frames) {
        return frames;
    }

    static int[] box(int l, int t, int r, int b) {
        return new int[] {l, t, r, b};
    }

    static final int[] NO_BOX = box(0, 0, 0, 0);

    static List<SpriteSet> sets() {
        List<SpriteSet> sets = new ArrayList<>();
        sets.add(hero());
        sets.add(kind1());
        sets.add(kind2());
        sets.add(kind3());
        sets.add(kind4());
        sets.add(kind5());
        sets.add(kind6());
        sets.add(kind7());
        sets.add(kind8());
        sets.add(kind10());
        sets.add(kind11());
        sets.add(kind12());
        sets.add(kind13());
        sets.add(kind15());
        sets.add(kind16());
        sets.add(kind17());
        sets.add(kind19());
        sets.add(kind20());
        sets.add(kind21());
        sets.add(kind24());
        sets.add(kind26());
        sets.add(frameless(9, 2));
        sets.add(shadow());
        sets.add(title());
        sets.add(frameless(27, 8));
        sets.add(frameless(28, 2));
        return sets;
    }

    /** A set whose states draw no frames: menus, timed text, locks. */
    static SpriteSet frameless(int index, int stateCount) {
        SpriteSet s = new SpriteSet(index, 0, false);
        for (int i = 0; i < stateCount; i++) {
            s.state();
        }
        return s;
    }

    /** Set 0, the hero: 39 states, the feet at the origin, motion in 8.8 fixed point facing right. */
    static SpriteSet hero() {
        SpriteSet s = new SpriteSet(0, 0, true);
        int body = s.graphic(0, 0, 12, 24);
        int low = s.graphic(0, 0, 12, 14);
        int limb = s.graphic(0, 30, 10, 4);
        int lying = s.graphic(0, 40, 24, 6);
        int wide = s.graphic(0, 50, 48, 4);
        int[] bodyBox = box(-5, -22, 5, 0);
        int idle = s.frame(4, bodyBox, body, 0, -6, -24);
        int step = s.frame(2, bodyBox, body, 0, -6, -23);
        int wind = s.frame(1, bodyBox, body, 0, -6, -24);
        int strike = s.frame(2, box(-5, -22, 16, 0), body, 0, -6, -24, limb, 0, 6, -17);
        int strike3 = s.frame(2, box(-5, -22, 19, 0), body, 0, -6, -24, limb, 0, 9, -17);
        int block = s.frame(2, bodyBox, body, 0, -6, -24, limb, 0, 2, -22);
        int jump = s.frame(2, box(-5, -18, 5, 0), low, 0, -6, -16);
        int kick = s.frame(2, box(-4, -18, 15, 2), low, 0, -6, -16, limb, 0, 5, -4);
        int crouch = s.frame(2, box(-5, -14, 5, 0), low, 0, -6, -14);
        int hurt = s.frame(3, bodyBox, body, 0, -7, -24);
        int lie = s.frame(4, box(-12, -6, 12, 0), lying, 0, -12, -6);
        int spin = s.frame(2, box(-14, -22, 14, 0), body, 0, -6, -24, wide, 0, -14, -14);
        int judgement = s.frame(3, box(-24, -28, 24, 2), body, 0, -6, -24, wide, 0, -24, -14);
        int counter = s.frame(2, box(-5, -22, 18, 0), body, 0, -6, -24, limb, 0, 8, -17);
        int furies = s.frame(2, box(-6, -20, 16, 2), low, 0, -6, -16, limb, 0, 6, -6);
        int victory = s.frame(4, bodyBox, body, 0, -6, -24, limb, 0, -5, -30);
        s.state(idle);                                            // 0 idle
        s.motion(f(idle, step), 4, 512);                          // 1 walk, forward
        s.motion(f(idle, step), 5, 256);                          // 2 walk down the band
        s.motion(f(idle, step), 5, -256);                         // 3 walk up the band
        s.state(wind, strike);                                    // 4 strike 1
        s.state(block);                                           // 5 block
        s.motion(f(block, block), 4, -256);                       // 6 blocked a hit, slides back
        s.motion(f(jump, jump), 13, -1536, 1536, 256);            // 7 jump: rises, then falls
        s.motion(f(jump), 10, 1536, 256);                         // 8 in the air, falling
        s.motion(f(jump), 13, 256, 1536, 128);                    // 9 fall, the drop-in
        s.state(crouch, crouch);                                  // 10 lands, gets up
        s.motion(f(kick), 10, 1536, 256);                         // 11 jump kick
        s.motion(f(jump, jump), 13, -1280, 1536, 256);            // 12 double jump
        s.motion(f(kick), 10, 2048, 384);                         // 13 dive kick
        s.state(hurt);                                            // 14 flinch
        s.motion(f(hurt), 11, -512, -1024, 0, 0, 1536, 256);      // 15 knocked down
        s.state(lie);                                             // 16 lying
        s.state(idle);                                            // 17 (not played)
        s.state(hurt, lie, lie);                                  // 18 death
        s.state(strike);                                          // 19 shoots the gun
        s.state(wind, strike);                                    // 20 strike 2
        s.state(wind, strike3);                                   // 21 strike 3
        s.motion(f(spin), 11, 256, -1280, 0, 0, 1536, 192);       // 22 bloody ballerina
        s.state(judgement, judgement, judgement, judgement);      // 23 lost judgement
        s.motion(f(counter), 4, 256);                             // 24 counter-attack, lunge
        s.state(counter);                                         // 25 counter-attack, blow
        s.state(idle);                                            // 26 (not played)
        s.state(strike, strike, strike);                          // 27 throws a shot
        s.state(jump);                                            // 28 clings to the edge
        s.motion(f(jump, jump), 13, -1024, 1536, 256);            // 29 launches off the edge
        s.motion(f(jump, jump), 11, -512, -1024, 0, 0, 1536, 256); // 30 back-flip out of a hold
        s.state(block);                                           // 31 holds an enemy
        s.state(strike, strike);                                  // 32 knee strike
        s.motion(f(jump), 11, 512, -1280, 0, 0, 1536, 256);       // 33 throws the enemy over
        s.motion(f(furies), 13, -1024, 1536, 128);                // 34 kick of furies
        s.state(hurt);                                            // 35 held
        s.motion(f(hurt), 11, -768, -1280, 0, 0, 1536, 256);      // 36 knocked down hard
        s.state(victory);                                         // 37 victory pose
        s.state(hurt);                                            // 38 stunned
        return s;
    }

    /**
     * Set 26, hints (layer 0, no motion). updateCheckpoint (A:5480); render draws the text in
     * state 1 (A:325). State 2 is not named by the code: a record that starts in it is never
     * touched and waits for playAt (A:3004) or a guard follow-up (A:2869).
     */
    static SpriteSet kind26() {
        SpriteSet s = new SpriteSet(26, 0, false);
        s.state(s.frame(10, box(-4, -100, 4, 100)));  // 0 invisible trigger: touching it pauses and shows the text
        s.state();                                    // 1 text shown; a key after hintDelay ticks finishes it
        s.state();                                    // 2 armed for playAt only (no touch)
        return s;
    }

    /** Set 18, the shadow on the ground line: 0 under a standing parent, 1 under a jumping one. */
    static SpriteSet shadow() {
        SpriteSet s = new SpriteSet(18, 8, false);
        int wide = s.graphic(0, 0, 14, 4);
        int small = s.graphic(0, 0, 10, 3);
        s.state(s.frame(10, NO_BOX, wide, 0, -7, -2));
        s.state(s.frame(10, NO_BOX, small, 0, -5, -2));
        return s;
    }

    /** Set 25, the title picture: two halves of the 128x112 image, each narrower than 128. */
    static SpriteSet title() {
        SpriteSet s = new SpriteSet(25, 9, false);
        int left = s.graphic(0, 0, 64, 112);
        int right = s.graphic(64, 0, 64, 112);
        s.state(s.frame(10, NO_BOX, left, 0, 0, 0, right, 0, 64, 0));
        return s;
    }

    /**
     * Set 1, walkers and throwers (layer 1, 3 palette rows): 25 states, feet at the origin, motion
     * in 8.8 fixed point written facing right (forward = toward the hero, since chooseAttack turns
     * it to face the hero on every state change). updateChase sets z = y every tick outside logic
     * states 10 and 14, so only state 2 may move vertically as a fall; 4 and 6 move in depth.
     */
    static SpriteSet kind1() {
        SpriteSet s = new SpriteSet(1, 1, true);
        int body = s.graphic(0, 0, 12, 24);
        int bodyB = s.graphic(16, 0, 14, 26);   // the second look (params[5] = 1)
        int low = s.graphic(0, 0, 12, 14);
        int limb = s.graphic(0, 30, 10, 4);
        int lying = s.graphic(0, 40, 24, 6);
        int[] bodyBox = box(-6, -23, 6, 0);
        int stand = s.frame(4, bodyBox, body, 0, -6, -24);
        int step = s.frame(3, bodyBox, body, 0, -6, -23);
        int wind = s.frame(2, bodyBox, body, 0, -7, -24);
        int punch = s.frame(4, box(-6, -23, 18, 0), body, 0, -6, -24, limb, 0, 6, -17);
        int hurt = s.frame(3, bodyBox, body, 0, -5, -23);
        int fly = s.frame(4, box(-10, -14, 10, 0), lying, 0, -12, -12);
        int down = s.frame(4, box(-12, -6, 12, 0), lying, 0, -12, -6);
        int crouch = s.frame(3, box(-6, -14, 6, 0), low, 0, -6, -14);
        int gone = s.frame(2, box(0, -100, 1, -99));              // no parts; box kept out of view
        int high = s.frame(3, bodyBox, body, 0, -6, -54);         // drawn 30 px up: dropping in
        int toss = s.frame(6, bodyBox, body, 0, -6, -24, limb, 0, 2, -28);
        int armsUp = s.frame(6, bodyBox, body, 0, -6, -24, limb, 0, -5, -30);
        int standB = s.frame(4, bodyBox, bodyB, 0, -7, -26);
        int stepB = s.frame(3, bodyBox, bodyB, 0, -7, -25);
        s.state(stand);                                   // 0 idle (logic 0); stops any walk
        s.state(armsUp);                                  // 1 rides under a kind-19 partner (logic 14); code places it
        s.motion(f(hurt), 13, 128, 1536, 128);            // 2 drops off the partner (logic 14) until y > z
        s.motion(f(stand, step), 4, 512);                 // 3 walks toward the hero (logic 1, 2)
        s.motion(f(stand, step), 5, 256);                 // 4 walks down the band (logic 1, 2)
        s.state(wind);                                    // 5 waits on guard (logic 7, 50 ticks)
        s.motion(f(stand, step), 5, -256);                // 6 walks up the band (logic 1, 2)
        s.motion(f(standB, stepB), 4, 512);               // 7 walks, second look (3 + variant 4)
        s.state(stand);                                   // 8 (not played)
        s.state(standB);                                  // 9 waits, second look (5 + variant 4)
        s.state(stand);                                   // 10 (not played)
        s.motion(f(stand, step), 4, 512);                 // 11 walks back into the view (logic 13)
        s.motion(f(wind, punch), 4, 1280);                // 12 lunging punch (logic 3, tryAttack every tick)
        s.state(punch);                                   // 13 punch landed, hero pulled in front (logic 4)
        s.state(wind, toss, stand);                       // 14 throws: shots at ticks 4 and 10, ends at 12
        s.motion(f(hurt), 4, -256);                       // 15 flinches (logic 6), back to 0
        s.motion(f(fly, down, crouch), 4, -640);          // 16 knocked flying, hits other enemies (logic 6)
        s.motion(f(hurt, down, down), 4, -128);           // 17 dies: drop at frame 3, finish() at 11
        s.state(high, crouch);                            // 18 drops in / reappears (logic 7)
        s.state(crouch, gone);                            // 19 vanishes (logic 7, trapped)
        s.motion(f(fly, down, down), 4, -768);            // 20 dies knocked flying (ranged hit)
        s.state(gone);                                    // 21 hidden until tick 50 (logic 7)
        s.state(hurt);                                    // 22 held by the hero (logic 10)
        s.state(crouch);                                  // 23 knee strike taken while held, back to 22
        s.state(hurt, stand);                             // 24 dazed, marker above (logic 12)
        return s;
    }

    /**
     * Set 3, wave triggers (layer 8, no motion, invisible). updateGuard (A:2819) needs a box in
     * state 0 to detect the hero (typeWeight 100: depth never matters, only x and y).
     */
    static SpriteSet kind3() {
        SpriteSet s = new SpriteSet(3, 8, false);
        s.state(s.frame(100, box(-4, -100, 4, 100)));   // 0 waits for the hero's touch (no parts)
        s.state();                                     // 1 fires on its first tick (record state 1, or a follow-up)
        return s;
    }

    /**
     * Set 4, what kind 1 throws (layer 4): thrown from 30 px up, 3 px/tick forward, falling.
     * updateIdle: 0 flies and hurts the hero after 5 frames; y > z lands it in 1; 1 dies after 20
     * frames; die() plays 2.
     */
    static SpriteSet kind4() {
        SpriteSet s = new SpriteSet(4, 4, true);
        int ball = s.graphic(0, 0, 6, 6);
        int flying = s.frame(2, box(-3, -3, 3, 3), ball, 0, -3, -3);
        int resting = s.frame(10, box(-3, -6, 3, 0), ball, 0, -3, -6);
        s.motion(f(flying), 11, 768, 0, 0, 0, 1536, 48);  // 0 in flight: forward, gravity 48
        s.state(resting);                                 // 1 on the ground; stops
        s.state(resting);                                 // 2 played by die(), never drawn
        return s;
    }

    /**
     * Set 5, pickups (layer 7, motion). Spawned by spawnEffect (A:743) 15 px above the ground line;
     * updateJump (A:2895) hops them and hovers them at 15 px (gap window 3840..4351, A:2909), picks
     * them up on contact (A:2924) and flies them to the HUD (A:2996). Types: 0 health, 1 coin,
     * 2 skill (blue) ball, 3 trap ball; states 3t (hop), 3t+1 (hover, pickup), 3t+2 (flies away).
     * The hop [-768, +128/tick] returns to exactly its start height after 13 ticks, so it always
     * re-enters the 15..17 px window; the hover must be mode 0.
     */
    static SpriteSet kind5() {
        SpriteSet s = new SpriteSet(5, 7, true);
        int[] g = {s.graphic(0, 0, 8, 8), s.graphic(8, 0, 6, 6), s.graphic(14, 0, 7, 7), s.graphic(21, 0, 8, 6)};
        int[] hw = {4, 3, 4, 4};
        int[] hh = {4, 3, 4, 3};
        for (int t = 0; t < 4; t++) {
            int fr = s.frame(4, box(-5, -5, 5, 5), g[t], 0, -hw[t], -hh[t]);
            s.motion(f(fr), 13, -768, 1536, 128);   // 3t   hop: up 11 px and back to 15 px in 13 ticks
            s.state(fr);                             // 3t+1 hover at 15 px; touched = picked up
            s.state(fr);                             // 3t+2 flies to the HUD (code moves it), dies off view
        }
        return s;
    }

    /**
     * Set 6, explosions (layer 4, no motion): updateSpecial hurts both sides while stateFrames < 4
     * and calls die() when state 0 ends; die() plays 1.
     */
    static SpriteSet kind6() {
        SpriteSet s = new SpriteSet(6, 4, false);
        int big = s.graphic(0, 10, 24, 24);
        int small = s.graphic(0, 40, 16, 16);
        int[] blast = box(-12, -24, 12, 2);
        int flash = s.frame(2, blast, small, 0, -8, -16);
        int burst = s.frame(2, blast, big, 0, -12, -24);
        int smoke = s.frame(2, box(-8, -16, 8, 0), small, 0, -8, -18);
        s.state(flash, burst, smoke);                     // 0 blast: 6 ticks, then die()
        s.state(smoke);                                   // 1 played by die(), never drawn
        return s;
    }

    /**
     * Set 24, markers (layer 4, no motion): updateFollowChild puts it 30 px above a kind-1 owner
     * (25 hero, 40 kinds 2/16, 20 others); die() plays 1.
     */
    static SpriteSet kind24() {
        SpriteSet s = new SpriteSet(24, 4, false);
        int star = s.graphic(0, 60, 7, 5);
        int a = s.frame(3, box(-3, -5, 3, 0), star, 0, -3, -5);
        int b = s.frame(3, box(-3, -5, 3, 0), star, 0, -4, -6);
        s.state(a, b);                                    // 0 shown above the owner's head, blinks
        s.state(a);                                       // 1 played by die(), never drawn
        return s;
    }

    /**
     * Set 7, power-ups and the hero's thrown specials (layer 7, motion). updateFly (A:3079).
     * Types: 0 gun, 1 freeze, 2 shot, 3 bomb; states 3t (pops out and falls, y > z lands),
     * 3t+1 (lies; key 5 while touching takes it), 3t+2 (flies to the HUD). 12 the shot (mode 2),
     * 13..15 the bomb (mode 3), 16 the frame die() loads (A:1514).
     */
    static SpriteSet kind7() {
        SpriteSet s = new SpriteSet(7, 7, true);
        int[] g = {s.graphic(0, 10, 12, 6), s.graphic(12, 10, 8, 8), s.graphic(20, 10, 8, 8), s.graphic(28, 10, 7, 7)};
        int shotG = s.graphic(0, 20, 8, 4);
        for (int t = 0; t < 4; t++) {
            int w = s.graphics.get(g[t])[2];
            int h = s.graphics.get(g[t])[3];
            int fr = s.frame(4, box(-6, -10, 6, 0), g[t], 0, -w / 2, -h);
            s.motion(f(fr), 13, -768, 1536, 128);   // 3t   pops 11 px up, lands after 14 ticks (y > z)
            s.state(fr);                             // 3t+1 lies on the ground; 5 while touching takes it
            s.state(fr);                             // 3t+2 flies to the HUD (code moves it), dies off view
        }
        int shot = s.frame(2, box(-6, -4, 6, 4), shotG, 0, -4, -2);
        int bomb = s.frame(2, box(-4, -4, 4, 4), g[3], 0, -3, -3);
        int blank = s.frame(2, box(-4, -4, 4, 4));
        s.motion(f(shot), 4, 1024);                              // 12 shot: 4 px/tick forward, -30 per tick of contact
        s.motion(f(bomb), 11, 512, -1024, 0, 0, 1536, 128);      // 13 bomb thrown: arc, lands ~20 ticks / 40 px ahead
        s.motion(f(bomb), 11, 256, -512, 0, 0, 1536, 128);       // 14 bomb bounces once (lands after 10 ticks)
        s.state(bomb, blank);                                    // 15 bomb lies and blinks; explodes after 10 frames
        s.state();                                               // 16 gone (die)
        return s;
    }

    /**
     * Set 10, boxes (layer 7, motion). updateSpawn (A:3324), create case 10 (A:560), hit reaction
     * updateRetreat (A:3392), hittable unless showing 1, 3, 4, 5 (isNotSpecial A:3403). Every box
     * must have a real (non-zero) hitbox: isInView (T:280) rejects a zero-size box.
     */
    static SpriteSet kind10() {
        SpriteSet s = new SpriteSet(10, 7, true);
        int crate = s.graphic(40, 0, 14, 14);
        int lid = s.graphic(40, 14, 16, 4);
        int barrel = s.graphic(56, 0, 12, 14);
        int flash = s.graphic(68, 0, 20, 20);
        int[] crateBox = box(-7, -14, 7, 0);
        int closed = s.frame(4, crateBox, crate, 0, -7, -14);
        int opening = s.frame(3, crateBox, crate, 0, -7, -14, lid, 0, -8, -20);
        int broken = s.frame(3, crateBox, lid, 0, -8, -4);
        int keg = s.frame(4, box(-6, -14, 6, 0), barrel, 0, -6, -14);
        int blast = s.frame(3, box(-10, -20, 10, 0), flash, 0, -10, -20);
        s.state(closed);                            // 0 closed box, waits to be struck
        s.state(opening, broken);                   // 1 breaks open (6 ticks), then item/enemy, finish()
        s.state(keg);                               // 2 explosive box, waits to be struck
        s.state(keg, blast);                        // 3 explodes (7 ticks), then kind-6 blast, finish()
        s.state(closed);                            // 4 carried by a kind-19 partner (code places it)
        s.motion(f(closed), 13, 0, 1536, 128);      // 5 dropped: falls, y > z -> 0
        s.state(keg);                               // 6 explosive, carried
        s.motion(f(keg), 13, 0, 1536, 128);         // 7 explosive, dropped: falls, y > z -> 2
        return s;
    }

    /**
     * Set 11, the hero's gun bullets (layer 4, motion). spawnBullet (A:2408) places them 4 px ahead
     * and 24 px up; updateRelease (A:3033). The flying box must have width and height (isInView
     * rejects a zero-size box and the bullet would die on its first tick); it is symmetric because
     * the facing is set after the frame loaded.
     */
    static SpriteSet kind11() {
        SpriteSet s = new SpriteSet(11, 4, true);
        int slug = s.graphic(0, 100, 6, 3);
        int spark = s.graphic(6, 100, 8, 8);
        int fly = s.frame(4, box(-4, -3, 4, 12), slug, 0, -3, -1);
        int hit = s.frame(2, NO_BOX, spark, 0, -4, -4);
        s.motion(f(fly), 4, 1536);                  // 0 flies 6 px/tick; hits (-3) or leaves the view -> die
        s.state(hit, hit);                          // 1 spark after a hit (4 ticks), then die
        return s;
    }

    /**
     * Set 12, guards (layer 3, motion). Handlers: chooseAttackBehavior (A:3834, entry of each
     * curState), updateCombat (A:3887), updateMovement (A:4242, hop), handleCounter (A:4160),
     * canBeHit (A:4274). 25 states 0..24, feet at the origin, motion 8.8 written facing right.
     * Boss variant (params[2] == 2) uses the same states; only the palette row (1) differs.
     */
    static SpriteSet kind12() {
        SpriteSet s = new SpriteSet(12, 3, true);
        int body = s.graphic(0, 0, 12, 26);
        int low = s.graphic(0, 30, 12, 18);
        int blade = s.graphic(0, 52, 14, 3);
        int lying = s.graphic(0, 60, 26, 8);
        int[] bodyBox = box(-6, -26, 6, 0);
        int idle = s.frame(4, bodyBox, body, 0, -6, -26);
        int crouch = s.frame(2, box(-6, -18, 6, 0), low, 0, -6, -18);
        int wind = s.frame(2, bodyBox, body, 0, -6, -26, blade, 0, -8, -28);
        int slash = s.frame(3, box(-6, -26, 20, 0), body, 0, -6, -26, blade, 0, 6, -16);
        int lunge = s.frame(4, box(-6, -26, 12, 0), body, 0, -4, -26, blade, 0, 4, -18);
        int dive = s.frame(3, box(-14, -26, 14, 4), body, 0, -6, -26, blade, 0, -7, 0);
        int hurt = s.frame(3, bodyBox, body, 0, -7, -25);
        int lie = s.frame(4, box(-13, -8, 13, 0), lying, 0, -13, -8);
        int toss = s.frame(6, bodyBox, body, 0, -6, -26, blade, 0, -2, -30);
        s.state(idle);                                            // 0 stands, faces the hero (cs0)
        s.state(idle);                                            // 1 hovers at the jump apex (cs7), must stop the rise
        s.state(crouch);                                          // 2 hop take-off, code moves x/y/z 2 px/tick, left after 2 ticks
        s.motion(f(idle), 13, -512, 1536, 256);                   // 3 hop in the air: y back past z on tick 6 -> 4
        s.state(crouch);                                          // 4 hop landing, anim (2 ticks) -> movement done
        s.motion(f(idle), 4, 768);                                // 5 hover: tracks the hero's x at 3 px/tick
        s.motion(f(idle), 5, 256);                                // 6 hover: sinks 1 px/tick (z = mirrorY drops 2 px)
        s.motion(f(idle), 5, -256);                               // 7 hover: rises 1 px/tick (z = mirrorY grows 2 px)
        s.motion(f(idle), 13, 256, 2048, 256);                    // 8 falls from the apex without striking, land -> 10
        s.motion(f(crouch), 5, -1792);                            // 9 jump take-off: rises 7 px/tick until y < topY
        s.state(crouch);                                          // 10 lands after the jump, 8 ticks -> cs0
        s.motion(f(idle), 13, 256, 2048, 256);                    // 11 fall (only reachable via 20 in cs7), land -> cs8
        s.motion(f(dive), 13, 256, 2048, 256);                    // 12 dive strike onto the hero, tryAttack after 5 ticks, land -> 10
        s.motion(f(lunge, lunge), 4, 768);                        // 13 grab lunge, 24 px in 8 ticks, tryCharge each tick
        s.state(lunge);                                           // 14 holds the hero (1 dmg at stateFrames 7 -> knockdown)
        s.state(wind, slash);                                     // 15 sword strike, tryAttack from tick 2, anim 5 ticks -> cs0
        s.state(hurt);                                            // 16 flinch (cs10), 6 ticks -> cs0
        s.motion(f(hurt), 4, -512);                               // 17 knocked back by a jump/finisher/judgement (cs10)
        s.state(hurt);                                            // 18 held by the hero (cs11)
        s.state(hurt);                                            // 19 kneed while held, anim 3 ticks -> 18
        s.motion(f(hurt), 11, -512, -512, 0, 0, 1536, 256);       // 20 struck out of the jump (cs10 after cs7), land -> 21
        s.motion(f(lie), 13, -512, 1536, 256);                    // 21 bounce on the ground, land -> cs0 or 23
        s.state(hurt);                                            // 22 stunned under a marker (cs8, 26 ticks)
        s.state(hurt, lie, lie);                                  // 23 death, effect on tick 3, anim 11 ticks -> finish
        s.motion(f(toss, toss), 4, -256);                         // 24 steps back and throws the sword (kind 21) on tick 10; 12 ticks
        return s;
    }

    /** Set 13, arena and level-end locks (layer 8): updateCapture (A:3410) uses no sprite data. */
    static SpriteSet kind13() {
        SpriteSet s = new SpriteSet(13, 8, false);
        s.state();   // 0 invisible lock
        s.state();   // 1 only if a guard names the lock as its follow-up (setAnimFrame(1), A:2869)
        return s;
    }

    /** Set 15, the GO sign (layer 8): placeAtTop (A:3450) pins it to view (108, 15), dies after 31 ticks. */
    static SpriteSet kind15() {
        SpriteSet s = new SpriteSet(15, 8, false);
        int letter = s.graphic(100, 20, 9, 10);
        int on = s.frame(4, NO_BOX, letter, 0, -10, 0, letter, 0, 1, 0);
        int off = s.frame(3, NO_BOX);
        s.state(on, off);   // 0 blinks
        return s;
    }

    /**
     * Set 16, the flying boss (layer 2, 2 palette rows; row 1 when params[0] != 0). Motion set.
     * chooseNextCharge (A:4614, entry), setPhase (A:4679), updateBoss (A:4757, tick),
     * maintainAltitude/adjustHover (A:5106-5127), handleStrike (A:5137), canActNow (A:5156).
     * Hover height is 5..6 px (adjustHover: above 6 px sink = 3, below 5 px rise = 2).
     */
    static SpriteSet kind16() {
        SpriteSet s = new SpriteSet(16, 2, true);
        int body = s.graphic(0, 0, 24, 28);
        int wing = s.graphic(0, 30, 40, 6);
        int head = s.graphic(0, 40, 10, 8);
        int flat = s.graphic(0, 50, 36, 10);
        int star = s.graphic(0, 62, 8, 8);
        int[] bodyBox = box(-12, -32, 12, 0);
        int hover = s.frame(4, bodyBox, body, 0, -12, -28, wing, 0, -20, -26, head, 0, 2, -36);
        int flap = s.frame(4, bodyBox, body, 0, -12, -28, wing, 0, -20, -18, head, 0, 2, -36);
        int sleep = s.frame(8, box(-16, -14, 16, 0), flat, 0, -18, -10, head, 0, 8, -16);
        int crouch = s.frame(3, box(-12, -26, 12, 0), body, 0, -12, -24, wing, 0, -20, -22, head, 0, 4, -30);
        int leap = s.frame(4, box(-10, -30, 22, 2), body, 0, -12, -28, wing, 0, -20, -24, head, 0, 8, -30);
        int pass = s.frame(4, box(-14, -30, 16, 0), body, 0, -12, -26, wing, 0, -20, -24, head, 0, 8, -26);
        int hurt = s.frame(3, bodyBox, body, 0, -11, -28, head, 0, -2, -36);
        int lie = s.frame(6, box(-16, -10, 16, 0), flat, 0, -18, -10);
        int dizzy = s.frame(4, box(-12, -28, 12, 0), body, 0, -12, -26, star, 0, -4, -40);
        int beam = s.frame(30, box(0, -53, 127, 6), body, 0, -12, -28, wing, 0, -20, -26, head, 0, 6, -38);
        s.state(sleep);                                     // 0 dormant (logic 10, params[0] 0): waits for the hero within 50 px
        s.motion(f(crouch), 5, -64);                        // 1 wakes (logic 10): 31 ticks, then logic 0
        s.motion(f(hover), 5, -128);                        // 2 hover, rising
        s.motion(f(flap), 5, 128);                          // 3 hover, sinking
        s.motion(f(flap), 5, -256);                         // 4 hop (logic 7, 8 ticks; code moves depth)
        s.state(crouch);                                    // 5 pounce wind-up, 5 ticks
        s.motion(f(leap), 11, 768, -1024, 0, 0, 1536, 192); // 6 pounce leap, tryAttack, lands (y > z) -> 9
        s.motion(f(hurt), 11, -768, -768, 0, 0, 1536, 192); // 7 blocked: recoils, lands -> 8
        s.motion(f(hurt), 13, -512, 1536, 192);             // 8 bounce, lands (logic 4 -> 7/9; logic 5 -> 21)
        s.motion(f(crouch), 13, -768, 1536, 128);           // 9 after the pounce: rises; moveY > 0 -> logic 0
        s.motion(f(flap), 5, 256);                          // 10 sinks below 10 px before a pass
        s.state(hover, flap);                               // 11 waits 21 ticks at the view edge
        s.motion(f(pass), 4, 1024);                         // 12 pass: 4 px/tick across and out, drops a fire
        s.state(dizzy);                                     // 13 dizzy 21 ticks (grabbable: logic 9)
        s.motion(f(hover, flap), 5, -768);                  // 14 rises 8 ticks (anim), logic 11
        s.motion(f(leap), 13, 512, 2048, 256);              // 15 drops until y > z, then 16
        s.motion(f(leap), 13, -1024, 1536, 128);            // 16 pounce hop (17 ticks), code aims 2 px/tick
        s.state(hurt);                                      // 17 held by the hero (logic 8)
        s.state(hurt);                                      // 18 kneed while held, back to 17
        s.motion(f(hurt, hurt), 4, -256);                   // 19 flinch 6 ticks (anim), then logic 0
        s.motion(f(hurt), 11, 512, -1024, 0, 0, 1536, 192); // 20 knocked away (heavy or last hit), lands -> 8
        s.state(lie);                                       // 21 down 11 ticks (logic 5); defeated (logic 6)
        s.state(hover);                                     // 22 waits out of view (stops the pass)
        s.state(crouch);                                    // 23 beam charge, 5 ticks
        s.state(beam);                                      // 24 beam 21 ticks; render adds the banded box
        return s;
    }

    /**
     * Set 17, traps (layer 8, no motion). create case 17 (A:599) picks the state from params[0];
     * y = z = 67 px for variants 0, 1, 4, 5, 6. updateLurk (A:5192) hurts the hero (tryAttack) and
     * enemies except the boss (attackNearby) in every state but 4, 8 and 9. Outside state 0 the depth
     * band is 40 px, so boxes at y 67 span the band: hero feet 70..96, body 22 px tall.
     */
    static SpriteSet kind17() {
        SpriteSet s = new SpriteSet(17, 8, false);
        int flame = s.graphic(20, 0, 16, 6);
        int column = s.graphic(40, 0, 16, 70);
        int spikes = s.graphic(60, 0, 16, 30);
        int plate = s.graphic(80, 0, 20, 4);
        int sweep = s.graphic(0, 80, 56, 6);
        int[] band = box(-8, -20, 8, 30);
        int fireA = s.frame(3, box(-8, -8, 8, 2), flame, 0, -8, -6);
        int fireB = s.frame(3, box(-8, -8, 8, 2), flame, 0, -7, -5);
        int strike = s.frame(3, box(-28, -40, 28, 30), column, 0, -8, -40, sweep, 0, -28, -12);
        int pillar = s.frame(8, box(-8, -40, 8, 30), column, 0, -8, -40);
        int spike = s.frame(8, band, spikes, 0, -8, 0);
        int armed = s.frame(8, band, plate, 0, -10, 26);
        int fuse = s.frame(2, band, plate, 0, -10, 26, flame, 0, -8, 20);
        s.state(fireA, fireB);       // 0 ground fire at its own depth: boss drop (params -1, dies after 31 ticks); params 3
        s.state(strike, strike);     // 1 springs (6 ticks, anim) -> 2; reaches 28 px, hurts a jumping hero too
        s.state(spike);              // 2 sprung, keeps hurting
        s.state(spike);              // 3 params 1: permanent hazard
        s.state(armed);              // 4 params 0: harmless until the hero is within 30 px -> 1
        s.state(spike);              // 5 params 2 / other: permanent hazard; also the die() state
        s.state(spike);              // 6 params 5: permanent hazard
        s.state(pillar);             // 7 params 4: permanent hazard
        s.state(armed);              // 8 params 6 / item 10: armed plate, 2 ticks of contact -> 9
        s.state(fuse);               // 9 fuse, 16 ticks (harmless) -> 10
        s.state(strike, strike);     // 10 goes off (6 ticks, anim), hurts a jumping hero too -> 8 (or dies)
        return s;
    }

    /**
     * Set 19, flyers (layer 6, 2 palette rows; row 1 when params[2] == 1). Motion set: values are
     * 8.8 fixed point written facing right, negative y = up. create puts the feet (y) 16 px above the
     * ground line z; the ramped hover states 0/1 then settle at about 12-15 px. Code: updateShooter (A:3508, entry), updateFloat (A:3567, tick),
     * keepAltitude (A:3547), handleSwing (A:3790), isNotHolding (A:3808). States 2, 4 and 6 are never
     * played (frameless placeholders; indexes are positional).
     */
    static SpriteSet kind19() {
        SpriteSet s = new SpriteSet(19, 6, true);
        int body = s.graphic(0, 0, 16, 10);
        int wing = s.graphic(0, 12, 22, 4);
        int flat = s.graphic(0, 20, 18, 6);
        int puff = s.graphic(0, 30, 16, 14);
        int[] bodyBox = box(-8, -12, 8, 0);
        int up = s.frame(3, bodyBox, body, 0, -8, -10, wing, 0, -11, -13);
        int down = s.frame(3, bodyBox, body, 0, -8, -10, wing, 0, -11, -7);
        int dive = s.frame(4, box(-8, -10, 12, 4), body, 0, -8, -8, wing, 0, -13, -9);
        int hurt = s.frame(3, bodyBox, body, 0, -7, -11, wing, 0, -9, -4);
        int lie = s.frame(4, box(-9, -6, 9, 0), flat, 0, -9, -6);
        int gone = s.frame(8, box(-8, -14, 8, 0), puff, 0, -8, -14);
        int shoot = s.frame(4, bodyBox, body, 0, -8, -10, wing, 0, -11, -13, flat, 1, -3, -2);
        s.motion(f(up), 10, -256, -32);                    // 0 hover: speeds up toward rising 1 px/tick (keeps curB)
        s.motion(f(down), 10, 256, 32);                    // 1 hover: speeds up toward sinking 1 px/tick
        s.motion(f(), 0);                                  // 2 (not played)
        s.motion(f(up, down), 5, 256);                     // 3 dive prep: down the band, z follows (z < hero z)
        s.motion(f(), 0);                                  // 4 (not played)
        s.motion(f(up, down), 5, -256);                    // 5 dive prep: up the band (z > hero z)
        s.motion(f(), 0);                                  // 6 (not played)
        s.motion(f(up, down), 13, -768, 256, 64);          // 7 takes off (logic 3, 7 ticks): about 16 px, still rising
        s.motion(f(up), 3, -128, -128);                    // 8 dive wind-up, 8 ticks back and up
        s.motion(f(dive), 3, 1280, 640);                   // 9 swoop, 6 ticks: 30 px on, 15 px down
        s.motion(f(up), 11, 768, -1024, 0, 0, 256, 192);   // 10 climbs out, 4 ticks (about 12 px), then logic 0
        s.motion(f(dive, dive, dive), 4, 1280);            // 11 skims 12 ticks (anim) at 5 px/tick
        s.motion(f(hurt), 4, -384);                        // 12 flinch in the air, 5 ticks, then logic 3
        s.motion(f(hurt), 11, -512, -512, 0, 0, 1536, 256); // 13 knocked out of the air / dying, lands
        s.state(lie);                                      // 14 lies on the ground 16 ticks (grabbable)
        s.motion(f(lie), 11, -256, -768, 0, 0, 1536, 256); // 15 bounce after the fall, lands again
        s.state(lie, gone, gone);                          // 16 dies: drop at tick 3, finish() at tick 20
        s.state(shoot);                                    // 17 hovers and throws a bomb (logic 7)
        s.state(hurt);                                     // 18 held by the hero (logic 8)
        s.state(hurt);                                     // 19 kneed while held, back to 18
        return s;
    }

    /**
     * Set 20, the flyer's bomb (layer 4, motion). Acquired from slots 23-24 by a kind-19 in logic 7
     * (A:3753) at the flyer's x, y, z with its facing; tick updateKnock (A:3815). Box symmetric:
     * setRenderFlags comes after init and does not re-mirror bounds.
     */
    static SpriteSet kind20() {
        SpriteSet s = new SpriteSet(20, 4, true);
        int bomb = s.graphic(100, 0, 6, 6);
        int fire = s.graphic(100, 8, 14, 8);
        int ball = s.frame(4, box(-3, -6, 3, 0), bomb, 0, -3, -6);
        int flameA = s.frame(3, box(-7, -8, 7, 0), fire, 0, -7, -8);
        int flameB = s.frame(3, box(-7, -8, 7, 0), fire, 0, -6, -6);
        s.motion(f(ball), 11, 512, -256, 0, 0, 1536, 192);   // 0 thrown: arcs 2 px/tick forward, lands (y > z)
        s.motion(f(flameA, flameB), 0);                      // 1 burns on the ground 26 ticks, then die()
        s.motion(f(), 0);                                    // 2 die() frame (deactivated at once)
        return s;
    }

    /**
     * Set 21, the guard's thrown sword (layer 4, motion). Shared slots 31-32, record state 0
     * (acquireSprite sets no frame). updateEnd (A:5503); die() plays state 2 (A:1500).
     */
    static SpriteSet kind21() {
        SpriteSet s = new SpriteSet(21, 4, true);
        int blade = s.graphic(40, 0, 16, 4);
        int[] bladeBox = box(-8, -6, 8, 3);   // symmetric: the facing is copied after init, without a frame reload
        s.motion(f(s.frame(2, bladeBox, blade, 0, -8, -4)), 4, 768); // 0 flies forward 3 px/tick, tryAttack, dies after 31 ticks
        s.state(s.frame(2, bladeBox, blade, 1, -8, -4));             // 1 struck the hero: stops, dies after 8 ticks
        s.state();                                                   // 2 death (loaded once by die())
        return s;
    }

    /**
     * Set 2, brutes (layer 5, motion). Handlers: updateAttackPattern (A:4352, entry of each
     * curState), updateApproach (A:4399), handleBlock (A:4588), isNotRunning (A:4607).
     * updateApproach sets z = y every tick outside cs5, so vertical motion moves along the band.
     * 17 states 0..16. Boss variant (params[3] == 1) uses the same states (palette row 1).
     */
    static SpriteSet kind2() {
        SpriteSet s = new SpriteSet(2, 5, true);
        int body = s.graphic(0, 0, 20, 32);
        int low = s.graphic(0, 36, 20, 24);
        int arm = s.graphic(0, 64, 14, 6);
        int wave = s.graphic(0, 74, 60, 4);
        int lying = s.graphic(0, 82, 34, 10);
        int[] bodyBox = box(-10, -32, 10, 0);
        int idle = s.frame(4, bodyBox, body, 0, -10, -32);
        int step = s.frame(4, bodyBox, body, 0, -10, -31);
        int dash = s.frame(2, box(-10, -32, 16, 0), body, 0, -8, -32, arm, 0, 4, -24);
        int lift = s.frame(3, bodyBox, body, 0, -10, -32, arm, 0, -4, -40);
        int slam = s.frame(3, box(-10, -32, 18, 0), body, 0, -10, -32, arm, 0, 6, -10);
        int stomp = s.frame(4, box(-28, -24, 28, 0), body, 0, -10, -32, wave, 0, -30, -4);
        int grab = s.frame(3, bodyBox, body, 0, -10, -32, arm, 0, 4, -26);
        int squeeze = s.frame(6, bodyBox, body, 0, -10, -31, arm, 0, 3, -26);
        int hurt = s.frame(6, bodyBox, body, 0, -11, -31);
        int lie = s.frame(5, box(-17, -10, 17, 0), lying, 0, -17, -10);
        int crouch = s.frame(4, box(-10, -24, 10, 0), low, 0, -10, -24);
        s.state(idle);                                            // 0 stands (cs0 schedule, cs7 roar with marker)
        s.motion(f(idle, step), 4, 384);                          // 1 walks at the hero 1.5 px/tick; grabs an idle hero it touches
        s.motion(f(idle, step), 5, 256);                          // 2 walks down the band to the hero's depth
        s.motion(f(idle, step), 5, -256);                         // 3 walks up the band
        s.state(dash);                                            // 4 charge dash: code moves 4 px/tick, tryAttack each tick
        s.state(idle);                                            // 5 (not played)
        s.state(idle);                                            // 6 (not played)
        s.state(lift, slam);                                      // 7 slams the held hero: 4 dmg at stateFrames 2; anim 6 ticks -> cs0
        s.motion(f(hurt), 4, -256);                               // 8 hit in view, pushed back; anim 6 ticks
        s.state(hurt);                                            // 9 hit outside the inner view band; anim 6 ticks
        s.state(hurt, lie, lie, lie);                             // 10 death: effect(s) on ticks 1/3/8/13/18; anim 21 ticks -> finish
        s.state(lift, stomp);                                     // 11 stomp: tryAttack from tick 2, rocks on tick 4, > 40 ticks
        s.state(hurt);                                            // 12 held by the hero (cs5)
        s.state(hurt);                                            // 13 kneed while held, anim 6 ticks -> 12
        s.state(grab);                                            // 14 seizes the hero, anim 3 ticks -> 15
        s.state(squeeze, squeeze);                                // 15 holds the hero up, anim 12 ticks -> 7 (escape window)
        s.state(crouch);                                          // 16 charge wind-up / turn at the view edge (10 ticks)
        return s;
    }

    /**
     * Set 8, falling rocks (stomp) and freeze blocks (layer 7, motion). updateFight (A:3199),
     * resumeWander (A:3191), goIdle (A:3313, hit -> 2), isNotWandering (A:3317), die -> 4.
     */
    static SpriteSet kind8() {
        SpriteSet s = new SpriteSet(8, 7, true);
        int block = s.graphic(60, 0, 20, 30);
        int rock = s.graphic(60, 32, 16, 14);
        int bit = s.graphic(60, 48, 6, 6);
        int blockF = s.frame(6, box(-10, -30, 10, 0), block, 0, -10, -30);
        int rockF = s.frame(4, box(-8, -14, 8, 0), rock, 0, -8, -14);
        int crackF = s.frame(3, box(-10, -30, 10, 0), block, 0, -10, -28);
        int bitsF = s.frame(2, box(-8, -14, 8, 0), bit, 0, -9, -6, bit, 0, 3, -8, bit, 0, -3, -14);
        s.state(blockF);                                          // 0 freeze block on the ground; thaws (3) when specialTimer <= 0
        s.motion(f(rockF), 13, 512, 2560, 256);                   // 1 falls (rock: tryAttack; block in the air): y > z -> 3 / 0
        s.state(crackF, bitsF);                                   // 2 block shatters when struck, anim 5 ticks -> owner finished, die
        s.state(bitsF, bitsF);                                    // 3 thaw (enemy back on tick 4) / rock crumbles; anim 4 ticks -> die
        s.state();                                                // 4 death (loaded once by die())
        return s;
    }

    // ---------------------------------------------------------------- levels

    /** One row of tiles, all from the sheet's one cell. */
    static byte[] tileMap(int columns) {
        Bytes b = new Bytes();
        b.be16(columns);
        b.be16(1);
        for (int i = 0; i < columns; i++) {
            b.write(0);
        }
        return b.toByteArray();
    }

    static final int SHARED = 33;
    static final int HERO = SHARED;

    /** An entity record: kind, flags, slot, x, y (pixels), first state, render flags, params. */
    static byte[] record(int kind, int flags, int slot, int x, int y, int state, int render, int... params) {
        Bytes b = new Bytes();
        b.bytes(kind, flags);
        b.le16(slot);
        b.le16(x);
        b.le16(y);
        b.bytes(state, render, 0, 0);
        b.bytes(params);
        return b.toByteArray();
    }

    /** The kind of each shared slot, in the order of GameCanvas.categoryCounts. */
    static final int[] SHARED_KINDS = {
        4, 4, 4, 5, 5, 5, 11, 11, 11, 11, 8, 8, 8, 7, 7, 15, 6, 6,
        18, 18, 18, 18, 18, 20, 20, 24, 24, 17, 17, 27, 27, 21, 21};

    static byte[] sharedBlock() {
        Bytes b = new Bytes();
        b.le16(SHARED);
        for (int slot = 0; slot < SHARED; slot++) {
            int kind = SHARED_KINDS[slot];
            byte[] r = kind == 17 ? record(kind, 0, slot, 0, 0, 0, 0, -1)
                    : record(kind, 0, slot, 0, 0, kind == 27 ? 7 : 0, 0);
            b.le16(r.length);
            b.write(r, 0, r.length);
        }
        return b.toByteArray();
    }

    /**
     * A level's own records, from slot 33 on: the hero, then what the level adds. Each record is
     * listed in the tile groups (one per 128 px of view) from which it should act.
     */
    static class Level {
        static final int GROUPS = (960 - 128) / 128 + 1;
        final List<byte[]> records = new ArrayList<>();
        final List<int[]> groups = new ArrayList<>();

        Level() {
            add(0, GROUPS - 1, record(0, 2, HERO, 40, 85, 0, 0));
        }

        /** Adds a record for the next slot, listed in groups first..last; returns its slot. */
        int add(int first, int last, byte[] record) {
            int slot = SHARED + records.size();
            record[2] = (byte) slot;
            records.add(record);
            groups.add(new int[] {first, last});
            return slot;
        }

        /** An actor at x, listed in the groups whose view reaches it, and one more. */
        int at(int x, byte[] record) {
            return add(Math.max(0, (x - 128) / 128), Math.min(GROUPS - 1, x / 128 + 1), record);
        }

        /**
         * 4 unused bytes, the size of the tile groups, the groups (the level's records first, so
         * that an enemy ticks before the hero, then the hero, then the shared slots), an unused
         * short, then the level's records, which follow the shared ones in GameCanvas.entities.
         */
        byte[] layout() {
            Bytes g = new Bytes();
            g.le16(128);
            g.le16(96);
            g.write(GROUPS);
            for (int group = 0; group < GROUPS; group++) {
                List<Integer> ids = new ArrayList<>();
                for (int i = 1; i < records.size(); i++) {
                    if (groups.get(i)[0] <= group && group <= groups.get(i)[1]) {
                        ids.add(SHARED + i);
                    }
                }
                ids.add(HERO);
                for (int slot = 0; slot < SHARED; slot++) {
                    ids.add(slot);
                }
                g.write(ids.size());
                for (int id : ids) {
                    g.write(id);
                }
            }
            Bytes b = new Bytes();
            b.le32(0);
            b.le16(g.size());
            b.write(g.toByteArray(), 0, g.size());
            b.le16(0);
            b.le16(SHARED + records.size());
            for (byte[] r : records) {
                b.le16(r.length);
                b.write(r, 0, r.length);
            }
            return b.toByteArray();
        }
    }

    /** The level-ending lock at the right end: params[1] = 1, and the slots it waits for. */
    static byte[] endLock(int... slots) {
        byte[] r = record(13, 2, 0, 960, 80, 0, 0, 0, 1, slots.length);
        byte[] withSlots = java.util.Arrays.copyOf(r, r.length + slots.length);
        for (int i = 0; i < slots.length; i++) {
            withSlots[r.length + i] = (byte) slots[i];
        }
        return withSlots;
    }

    /** A hint: a touch trigger at x in state 0, or, in state 2, one that only the code shows. */
    static byte[] hint(int x, int state, int text) {
        return record(26, 2, 0, x, 85, state, 0, text);
    }

    /** A level's layout. Flags 2 creates a record as the level loads; 0 leaves it to its caller. */
    static byte[] layout(int level) {
        Level l = new Level();
        int last = Level.GROUPS - 1;
        // hints shown by the code: the first coin (2), the first health ball (5), the blue ball
        l.add(0, last, hint(0, 2, 2));
        l.add(0, last, hint(0, 2, 5));
        if (level <= 3) {
            l.add(0, last, hint(0, 2, 6 + level));
        }
        int[] ending = {};
        switch (level) {
            case 1: {
                l.at(70, hint(70, 0, 0));
                l.at(150, hint(150, 0, 1));
                l.at(220, hint(220, 0, 4));
                // walkers: params drop, drop-in, row, throwing, double health, second look
                l.at(300, record(1, 2, 0, 300, 85, 0, 1, 0, 0, 0, 0, 0, 0));
                l.at(420, record(1, 2, 0, 420, 80, 0, 1, 1, 0, 1, 2, 0, 0));
                l.at(460, hint(460, 0, 3));
                l.at(490, record(10, 2, 0, 490, 88, 0, 0, 0, 0, 0));
                // an arena: the view stops until both walkers are finished, then GO
                int a = l.add(3, 4, record(1, 2, 0, 560, 90, 0, 1, 1, 0, 0, 0, 1, 0));
                int b = l.add(3, 4, record(1, 2, 0, 600, 78, 0, 1, 2, 1, 1, 0, 0, 1));
                l.add(3, 4, lock(640, a, b));
                // a wave: touching the trigger brings in two walkers, whom the level's end waits for
                int c = l.add(4, last, record(1, 0, 0, 860, 84, 0, 1, 1, 1, 1, 0, 0, 0));
                int d = l.add(4, last, record(1, 0, 0, 900, 76, 0, 1, 0, 0, 0, 1, 0, 0));
                l.add(4, last, record(3, 2, 0, 760, 85, 0, 0, 0, 0, 0, 2, c, d));
                ending = new int[] {c, d};
                break;
            }
            case 2: {
                l.at(200, record(1, 2, 0, 200, 84, 0, 1, 2, 0, 1, 1, 0, 0));
                // guards: params drop, schedule row (1 jumps first), 1 throws the sword
                l.at(330, record(12, 2, 0, 330, 84, 0, 1, 1, 0, 0));
                l.at(450, record(12, 2, 0, 450, 80, 0, 1, 3, 1, 0));
                // a box that releases a walker, and an explosive one
                int e = l.add(3, 5, record(1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0));
                l.add(3, 5, record(10, 2, 0, 560, 86, 0, 0, -1, e, 0));
                l.at(620, record(10, 2, 0, 620, 78, 2, 0, -1, 0, 1));
                int g = l.add(4, 5, record(12, 2, 0, 740, 84, 0, 1, 1, -1, 1));
                l.add(4, 5, lock(800, g));
                break;
            }
            case 3: {
                l.at(180, record(1, 2, 0, 180, 84, 0, 1, 2, 0, 0, 0, 0, 0));
                // flyers: params drop, row, second look, the slot it carries
                l.at(300, record(19, 2, 0, 300, 86, 0, 1, 1, 0, 0, 0));
                int rider = l.add(2, 5, record(1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0));
                l.add(2, 5, record(19, 2, 0, 420, 80, 0, 1, 0, 0, 1, rider));
                int crate = l.add(3, 5, record(10, 0, 0, 0, 0, 4, 0, 1, 0, 0));
                l.add(3, 5, record(19, 2, 0, 560, 84, 0, 1, 1, 0, 0, crate));
                l.at(680, record(17, 2, 0, 680, 86, 0, 0, 0));
                l.at(760, record(12, 2, 0, 760, 84, 0, 1, 1, 1, 1));
                break;
            }
            case 4: {
                l.at(250, record(10, 2, 0, 250, 86, 0, 0, 2, 0, 0));
                // brutes: params drop, schedule row, stomps, 1 for the boss
                l.at(380, record(2, 2, 0, 380, 86, 0, 1, 0, 0, 1, 0));
                l.at(520, record(10, 2, 0, 520, 80, 0, 0, 3, 0, 0));
                l.at(600, record(17, 2, 0, 600, 86, 0, 0, 1));
                int boss = l.add(4, last, record(2, 2, 0, 880, 86, 0, 1, 1, 0, 1, 1));
                l.add(4, last, hint(0, 2, 11));
                ending = new int[] {boss};
                break;
            }
            case 5: {
                // the flying boss's second variant comes first: loading its layer frees 4, 5, 7
                int flyer = l.add(5, last, record(16, 2, 0, 880, 80, 0, 1, 1));
                l.at(200, record(1, 2, 0, 200, 84, 0, 1, 1, 1, 0, 1, 1, 1));
                l.at(300, record(10, 2, 0, 300, 86, 0, 0, 1, 0, 0));
                int guard = l.add(2, 4, record(12, 2, 0, 560, 84, 0, 1, 1, 0, 2));
                l.add(2, 4, hint(0, 2, 10));
                l.add(2, 4, lock(620, guard));
                l.add(5, last, hint(0, 2, 13));
                ending = new int[] {flyer};
                break;
            }
            default: {
                int boss = l.add(4, last, record(16, 2, 0, 860, 84, 0, 1, 0));
                l.add(4, last, hint(0, 2, 12));
                l.add(4, last, hint(0, 2, 13));
                int rider = l.add(1, 3, record(1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0));
                l.add(1, 3, record(19, 2, 0, 330, 80, 0, 1, 0, 0, 1, rider));
                l.at(450, record(17, 2, 0, 450, 86, 0, 0, 5));
                ending = new int[] {boss};
                break;
            }
        }
        l.add(last, last, endLock(ending));
        return l.layout();
    }

    /** An arena lock at x: the view stops 128 px before it until the listed slots are finished. */
    static byte[] lock(int x, int... slots) {
        byte[] r = endLock(slots);
        r[4] = (byte) x;
        r[5] = (byte) (x >> 8);
        r[13] = 0;
        return r;
    }
}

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
        sets.add(frameless(9, 2));
        sets.add(frameless(13, 2));
        sets.add(goSign());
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

    /** Set 15, the GO sign pinned to the view's top right: it blinks. */
    static SpriteSet goSign() {
        SpriteSet s = new SpriteSet(15, 0, false);
        int sign = s.graphic(0, 60, 24, 10);
        s.state(s.frame(4, NO_BOX, sign, 0, -12, 0), s.frame(3, NO_BOX));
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
     * A level's layout: 4 unused bytes, the tile groups (one per 128 px of view), an unused
     * short, then the level's entity records, which follow the shared ones in GameCanvas.entities.
     */
    static byte[] layout(int level) {
        List<byte[]> records = new ArrayList<>();
        records.add(record(0, 2, HERO, 40, 85, 0, 0));
        int endLock = SHARED + records.size();
        // the level-ending lock at the right end: params[1] = 1, no enemies listed
        records.add(record(13, 2, endLock, 960, 80, 0, 0, 0, 1, 0));
        int groups = (960 - 128) / 128 + 1;
        Bytes g = new Bytes();
        g.le16(128);
        g.le16(96);
        g.write(groups);
        for (int group = 0; group < groups; group++) {
            List<Integer> ids = new ArrayList<>();
            ids.add(HERO);
            for (int slot = 0; slot < SHARED; slot++) {
                ids.add(slot);
            }
            if (group == groups - 1) {
                ids.add(endLock);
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

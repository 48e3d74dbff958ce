/*
 * Game entities built from byte records and advanced one tick at a time. create decodes a record
 * through init, copies the bytes after the twelfth into params and applies setup for each kind,
 * while loadSprite fills the shared SpriteData pools the animations read. tick() advances the
 * counters and runs the behaviour for the kind, which queues states with setNextState;
 * applyNextState commits them and runs the entry routine for the sprite set; update() steps the
 * Sprite and moves x and y. Contact goes through tryAttack, attackNearby and tryGrab into
 * applyHit. Statics such as player, scene, pendingTarget, hitPass and the menu fields are shared
 * by all actors.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * One instance per entity. Instance fields hold position, hitbox, state machine counters and links
 * to other slots. The static fields lower down (combo, specialMode, cooldown, hitChain,
 * pendingTarget and the menu fields) have one copy for every Actor, so any actor that writes them
 * changes what the others read.
 */
public class Actor {

    /**
     * Record byte 0, read as unsigned. It selects the tick behaviour, the render branch and the
     * GameCanvas.typeWeight entry used by depthDistance.
     */
    short kind;
    /**
     * Record byte 1, reduced to its low six bits in init. Bit value 2 marks the actor as active:
     * render, isActive and the target scans all test it, and deactivate clears it.
     */
    short flags;
    /**
     * Index of this actor in GameCanvas.entities, read little-endian from record bytes 2 and 3.
     * deactivate and finish write to this entry, and other actors store it in childSlot,
     * markerSlot, ownerSlot and pendingTarget.
     */
    int slot;
    // Positions are fixed-point values with 8 fractional bits.
    int x;
    /**
     * Height coordinate. Behaviours treat y > z as having reached the ground and snap y back to z.
     * While y < z the actor is in the air, and verticalGap returns z - y.
     */
    int y;
    /**
     * Ground line, or depth lane, in the same fixed-point units. Lane tests in depthDistance and
     * clampDepth use z, while hitbox tests use x and y.
     */
    int z;
    /**
     * Hitbox offsets in whole pixels from (x >> 8, y >> 8): [0] left, [1] top, [2] right, [3]
     * bottom. update and init rebuild it from Sprite.params and mirror it when the actor is
     * flipped.
     */
    short[] bounds = new short[4];

    /**
     * Inclusive rectangle test against a box given as left, top, width and height. An empty hitbox
     * (left equals right, or top equals bottom) or a zero width or height never overlaps. Example:
     * x = 10 << 8 with bounds {-4, -8, 4, 0} gives aRight = 14. A box with left 14 then touches,
     * and the method returns true.
     */
    final boolean overlaps(int left, int top, int width, int height) {
        if (bounds[0] == bounds[2] || bounds[1] == bounds[3] || width == 0 || height == 0) {
            return false;
        }
        // The arithmetic shift turns fixed point into whole pixels and rounds toward negative
        // infinity, so x = -1 gives -1, not 0.
        int aLeft = (x >> 8) + bounds[0];
        int aTop = (y >> 8) + bounds[1];
        int aRight = (x >> 8) + bounds[2];
        int aBottom = (y >> 8) + bounds[3];
        int bRight = left + width;
        int bBottom = top + height;
        if (aRight < left || bRight < aLeft) {
            return false;
        }
        return aBottom >= top && bBottom >= aTop;
    }

    /**
     * Loads the motion registers from values supplied by the Sprite. Mode 0 stops both axes. Modes
     * 3 to 7 set the current speeds curA and curB. Modes 8 to 10 set ramps (end and step). Modes
     * 11 to 13 set both, then store themselves as 8, 9 or 10 so advanceSteps treats them like
     * plain ramps. vals must be long enough for the case: mode 11 reads six entries.
     */
    private final void applyModeValues(short newMode, short[] vals) {
        // Mode 2 returns before anything is stored, so the previous mode and all registers stay as
        // they were.
        if (newMode == 2) {
            return;
        }
        // The mode is stored before the switch so that cases 11, 12 and 13 can overwrite it with
        // the ramp mode they reduce to. A value with no case is stored and nothing else changes.
        mode = newMode;
        switch (mode) {
            case 0:
                curB = 0;
                curA = 0;
                stepB = 0;
                stepA = 0;
                break;
            case 3:
                curA = vals[0];
                curB = vals[1];
                break;
            case 4:
                curA = vals[0];
                curB = 0;
                break;
            case 5:
                curB = vals[0];
                curA = 0;
                break;
            case 6:
                curA = vals[0];
                break;
            case 7:
                curB = vals[0];
                break;
            case 8:
                endA = vals[0];
                stepA = vals[1];
                endB = vals[2];
                stepB = vals[3];
                break;
            case 9:
                endA = vals[0];
                stepA = vals[1];
                break;
            case 10:
                endB = vals[0];
                stepB = vals[1];
                break;
            case 11:
                curA = vals[0];
                curB = vals[1];
                mode = 8;
                endA = vals[2];
                stepA = vals[3];
                endB = vals[4];
                stepB = vals[5];
                break;
            case 12:
                curB = 0;
                curA = vals[0];
                endA = vals[1];
                stepA = vals[2];
                mode = 9;
                break;
            case 13:
                curA = 0;
                curB = vals[0];
                endB = vals[1];
                stepB = vals[2];
                mode = 10;
                break;
        }
    }

    /**
     * Runs once per tick from update while renderFlags bit 32 is set. Mode 8 ramps both axes, 9
     * ramps A only and 10 ramps B only. Each step adds to the current speed until it passes the
     * end value, then clamps to the end and zeroes the step, which ends the ramp. Example: curA 0,
     * stepA 100, endA 256 gives 100, 200, then 300, which is clamped to 256.
     */
    private final void advanceSteps() {
        if ((mode == 8 || mode == 9) && stepA != 0) {
            curA += stepA;
            // Which way the overshoot is tested depends on the sign of endA, not of stepA.
            if ((endA > 0 && curA > endA) || (endA < 0 && curA < endA)) {
                curA = endA;
                stepA = 0;
            }
        }
        if ((mode == 8 || mode == 10) && stepB != 0) {
            curB += stepB;
            if ((endB > 0 && curB > endB) || (endB < 0 && curB < endB)) {
                curB = endB;
                stepB = 0;
            }
        }
    }

    /**
     * Sprite record layout: table index byte, layer byte, kind byte, count byte, LE16 frame count
     * (kept in frameCount), LE16 state count, count * 4 raw bytes, then each frame as LE16 length
     * plus its bytes, then each state as LE16 byte length plus length / 2 LE16 values. Everything
     * is appended to the shared pools; nothing is bounds-checked beyond the arrays themselves.
     */
    static final void loadSprite(byte[] data) {
        int off = 0;
        if (data == null) {
            return;
        }
        // Byte 0 is the slot in spriteTable. A slot that is already filled returns at once, so a
        // second load of the same record changes nothing.
        int idx = data[off++] & 0xFF;
        if (spriteTable[idx] != null) {
            return;
        }
        SpriteData entry = new SpriteData();
        spriteTable[idx] = entry;
        entry.layer = data[off++];
        entry.kind = (short) (data[off++] & 0xFF);
        entry.count = data[off++];
        entry.frameCount = GameCanvas.readShortLE(data, off);
        off += 2;
        entry.stateCount = GameCanvas.readShortLE(data, off);
        off += 2;
        // The SpriteData cursors are shared by every loaded sprite, so offsets are absolute into
        // the common pools. Each load appends its data behind the previous one.
        entry.gfxOffset = (short) SpriteData.sourceIndex;
        SpriteData.sourceIndex += entry.count * 4;
        // The pools are created on first use with fixed sizes of 8700 bytes and 1800 shorts, and
        // later loads keep writing into the same arrays.
        if (SpriteData.rawBytes == null) {
            SpriteData.rawBytes = new byte[8700];
        }
        if (SpriteData.rawShorts == null) {
            SpriteData.rawShorts = new short[1800];
        }
        for (int i = 0; i < entry.count * 4; i++) {
            SpriteData.rawBytes[entry.gfxOffset + i] = data[off++];
        }
        entry.frameOffsets = new short[entry.frameCount];
        for (int i = 0; i < entry.frameCount; i++) {
            short len = GameCanvas.readShortLE(data, off);
            off += 2;
            // Each frame is copied whole into rawBytes, and its start index is recorded so later
            // drawing can find the frame by number.
            entry.frameOffsets[i] = (short) SpriteData.sourceIndex;
            SpriteData.sourceIndex += len;
            System.arraycopy(data, off, SpriteData.rawBytes, entry.frameOffsets[i], len);
            off += len;
        }
        entry.stateOffsets = new short[entry.stateCount];
        for (int i = 0; i < entry.stateCount; i++) {
            short len = GameCanvas.readShortLE(data, off);
            off += 2;
            // Each state takes len / 2 + 1 shorts: one header short, then the LE16 values.
            // Example: len 6 reserves 4 shorts at pos, pos + 1, pos + 2 and pos + 3. isAnimDone
            // reads the entry at pos + 1 as the number of frames in the state.
            int pos = entry.stateOffsets[i] = (short) SpriteData.shortCount;
            SpriteData.shortCount += (len / 2) + 1;
            SpriteData.rawShorts[pos++] = (short) (byte) len;
            for (int j = 0; j < len / 2; j++) {
                SpriteData.rawShorts[pos++] = GameCanvas.readShortLE(data, off);
                off += 2;
            }
        }
    }

    /**
     * True only on the last tick of the last frame, and only when the state being asked for
     * (stateIndex) is also the one playing (playingState). Right after setAnimFrame the two differ,
     * so a fresh request never reads as done.
     */
    private final boolean isAnimDone() {
        if (sprite.stateIndex != sprite.playingState) {
            return false;
        }
        // The offset recorded by loadSprite for the requested state. The entry after its header is
        // read as the frame count.
        short anim = spriteTable[sprite.spriteSet].stateOffsets[sprite.stateIndex];
        short len = SpriteData.rawShorts[anim + 1];
        // Example: with frameDuration 3 and a 4-frame state, the method returns true only when
        // ticks is 2 and frameIndex is 3. Any earlier tick or frame returns false.
        if (sprite.ticks + 1 < sprite.frameDuration || sprite.frameIndex + 1 < len) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick motion. It advances the Sprite, takes up any new motion mode or hitbox the Sprite
     * reports, converts curA and curB into this tick's displacement, and adds it to x and y. z is
     * not moved here, so motion from the Sprite changes height and horizontal position but not the
     * lane.
     */
    final void update() {
        // Sprite.flags is static and shared with every other actor's Sprite, so it is cleared
        // before this actor's update to keep another actor's bits from being read here.
        Sprite.flags = 0;
        sprite.update(true);
        if ((Sprite.flags & 1) != 0) {
            applyModeValues(Sprite.extra, Sprite.slots);
            // Bit 32 turns on mode-driven movement from now on. setRenderFlags keeps every bit
            // above the low two, so later facing changes do not clear it.
            renderFlags |= 32;
        }
        if ((Sprite.flags & 2) != 0) {
            // When flipped horizontally, left and right swap and change sign. Example: params {-4,
            // -10, 8, 0} facing left give bounds[0] = -8 and bounds[2] = 4. Bit 2 mirrors top and
            // bottom the same way.
            if ((renderFlags & 1) != 0) {
                bounds[0] = (short) (-Sprite.params[2]);
                bounds[2] = (short) (-Sprite.params[0]);
            } else {
                bounds[0] = Sprite.params[0];
                bounds[2] = Sprite.params[2];
            }
            if ((renderFlags & 2) != 0) {
                bounds[1] = (short) (-Sprite.params[3]);
                bounds[3] = (short) (-Sprite.params[1]);
            } else {
                bounds[1] = Sprite.params[1];
                bounds[3] = Sprite.params[3];
            }
        }
        // When the actor faces left, the horizontal speed is negated, so a positive curA always
        // moves forward in the facing direction.
        if ((renderFlags & 32) != 0 && (renderFlags & 1) != 0) {
            moveX = (short) (-curA);
        } else {
            moveX = curA;
        }
        if ((renderFlags & 32) != 0 && (renderFlags & 2) != 0) {
            moveY = (short) (-curB);
        } else {
            moveY = curB;
        }
        // The ramp advances after moveX and moveY are copied, so this tick moves at the speed from
        // before the step.
        if ((renderFlags & 32) != 0) {
            advanceSteps();
        }
        // Only actors on sprite set 0 have their motion stopped at the view edges and at the lane
        // limits, using the flags computeClampFlags fills.
        if (sprite.spriteSet == 0) {
            computeClampFlags();
            if (clampedX) {
                moveX = 0;
            }
            if (clampedY) {
                moveY = 0;
            }
        }
        x += moveX;
        y += moveY;
    }

    final void render(int camX, int camY, int canvasW, int canvasH, Graphics g) {
        // Returns early for inactive actors and for those with renderFlags bit 8 set.
        if ((flags & 2) == 0 || (renderFlags & 8) != 0) {
            return;
        }
        int sx = x >> 8;
        int sy = y >> 8;
        // Kinds 27, 28 and 26 draw text or the menu in place of their sprite. The state being
        // played picks the text position.
        if (kind == 27) {
            switch (sprite.playingState) {
                case 0:
                    GameCanvas.drawText(text, 123, 6, g, 1, 255);
                    break;
                case 1:
                case 2:
                    GameCanvas.drawText(text, 0, 28, g, 2, 255);
                    break;
                case 4:
                case 5:
                    GameCanvas.drawText(text, screenX(), screenY(), g, 1, 255);
                    break;
            }
        } else if (kind == 28) {
            if (sprite.playingState == 1) {
                paintMenu(g);
            }
        } else if (kind == 26 && sprite.playingState == 1) {
            GameCanvas.drawText(text, 10, 20, g, 2, 255);
        } else if (cooldown <= 0 || kind != 0 || (cooldown % 3) != 0 || GameCanvas.paused) {
            sprite.draw(sx, sy, renderFlags & 3, g);
        }
        // Kind 16 in state 24 draws three filled bands 128 pixels wide beside itself, on the side
        // it faces: a 32-pixel base with two 10-pixel strips at offsets 5 and 20. The clip is
        // reset to the 128 by 128 view first.
        if (kind == 16 && sprite.playingState == 24) {
            int cx;
            if (facingSign() < 0) {
                cx = screenX() - 128 - 34;
            } else {
                cx = screenX() + 34;
            }
            int cy = screenY() - 53;
            g.setClip(0, 0, 128, 128);
            g.setColor(90, 174, 255);
            g.fillRect(cx, cy, 128, 32);
            g.setColor(206, 255, 255);
            g.fillRect(cx, cy + 5, 128, 10);
            g.fillRect(cx, cy + 5 + 10 + 5, 128, 10);
        }
        // Bars are drawn only for these kind and params combinations. The colours differ, and
        // drawBar draws nothing once timer is negative.
        if (kind == 2 && params[3] == 1) {
            drawBar(57, 125, 206, 74, 223, 222, g);
        } else if (kind == 12 && params[2] == 2) {
            drawBar(206, 0, 41, 255, 158, 0, g);
        } else if (kind == 16 && params[0] == 0) {
            drawBar(156, 109, 173, 222, 174, 173, g);
        } else if (kind == 16 && params[0] == 1) {
            drawBar(107, 0, 0, 255, 158, 0, g);
        }
    }

    /**
     * finish sets timer to -1, so any actor that has finished draws no bar.
     */
    private final boolean isTimed() {
        return timer >= 0;
    }

    /**
     * The frame is right-aligned at x = 123 and is barWidth wide. The fill is barWidth * timer /
     * getMaxHealth wide. Example: barWidth 40, timer 15 and maximum 30 give a fill width of 20,
     * drawn 19 pixels wide and one pixel inside the frame. When timer is 0, the fill width is -1
     * and MIDP fillRect draws nothing.
     */
    private final void drawBar(int bgR, int bgG, int bgB, int fgR, int fgG, int fgB, Graphics g) {
        if (!isTimed()) {
            return;
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(bgR, bgG, bgB);
        g.fillRect(123 - barWidth, 3, barWidth, 5);
        g.setColor(0, 0, 0);
        g.drawRect(123 - barWidth, 3, barWidth, 5);
        int width = (barWidth * timer) / GameCanvas.getMaxHealth(this);
        g.setColor(fgR, fgG, fgB);
        g.fillRect((123 - barWidth) + 1, 4, width - 1, 4);
    }

    /**
     * Replaces only the two flip bits with those of flagsVal, and ORs every higher bit already set
     * back in. Any higher bits in flagsVal are added too, so copying another actor's renderFlags
     * (as shots and bullets do) also copies its bit 32.
     */
    private final void setRenderFlags(int flagsVal) {
        short keep = (short) (renderFlags & ~3);
        renderFlags = (short) flagsVal;
        renderFlags |= keep;
    }

    /**
     * Record layout: byte 0 kind, byte 1 flags, bytes 2 and 3 slot, bytes 4 and 5 x, bytes 6 and 7
     * y (both little-endian pixels), byte 8 initial state, byte 9 renderFlags. Bytes 10 and 11 are
     * not read here, and create starts params at byte 12.
     */
    private final void init(byte[] data) {
        int p = 0;
        kind = (short) (data[p++] & 0xFF);
        flags = (short) (data[p++] & 0xFF);
        slot = (data[p++] & 0xFF) + ((data[p++] & 0xFF) * 256);
        x = (data[p++] & 0xFF) + ((data[p++] & 0xFF) * 256);
        // Values above 32768 are treated as negative 16-bit numbers, while 32768 itself stays
        // positive. Example: bytes F6 FF give 65526, which becomes -10 and then -2560 after the
        // shift to fixed point.
        if (x > 32768) {
            x -= 65536;
        }
        x <<= 8;
        y = (data[p++] & 0xFF) + ((data[p++] & 0xFF) * 256);
        if (y > 32768) {
            y -= 65536;
        }
        y <<= 8;
        // z starts equal to y, so a new actor stands on its own ground line with a verticalGap of
        // 0.
        z = y;
        flags &= 63;
        short initState = (short) (data[p++] & 0xFF);
        renderFlags = (short) (data[p++] & 0xFF);
        curB = 0;
        curA = 0;
        stepB = 0;
        stepA = 0;
        endB = 0;
        endA = 0;
        // Cleared before play so the tests below see only what this call reports. The two blocks
        // below do the same as in update: take up the reported mode and hitbox, mirrored by the
        // flip bits that byte 9 just set.
        Sprite.flags = 0;
        sprite.play((byte) kind, (byte) initState);
        if ((Sprite.flags & 1) != 0) {
            applyModeValues(Sprite.extra, Sprite.slots);
            renderFlags |= 32;
        }
        if ((Sprite.flags & 2) != 0) {
            if ((renderFlags & 1) != 0) {
                bounds[0] = (short) (-Sprite.params[2]);
                bounds[2] = (short) (-Sprite.params[0]);
            } else {
                bounds[0] = Sprite.params[0];
                bounds[2] = Sprite.params[2];
            }
            if ((renderFlags & 2) != 0) {
                bounds[1] = (short) (-Sprite.params[3]);
                bounds[3] = (short) (-Sprite.params[1]);
            } else {
                bounds[1] = Sprite.params[1];
                bounds[3] = Sprite.params[3];
            }
        }
        // update recomputes both from curA and curB before they are used. Zeroing them here leaves
        // nothing stale for code that reads them first, such as the moveY tests in keepAltitude
        // and updateBoss.
        moveX = 0;
        moveY = 0;
    }

    /**
     * Hitbox overlap that also requires the same lane: depthDistance must be 0. The edges are
     * inclusive, so boxes that only touch count. A null other returns false.
     */
    private final boolean overlapsActor(Actor other) {
        if (other == null || depthDistance(other) != 0) {
            return false;
        }
        if ((other.x >> 8) + other.bounds[2] < (x >> 8) + bounds[0]) {
            return false;
        }
        if ((x >> 8) + bounds[2] < (other.x >> 8) + other.bounds[0]) {
            return false;
        }
        if ((y >> 8) + bounds[3] < (other.y >> 8) + other.bounds[1]) {
            return false;
        }
        if ((y >> 8) + bounds[1] > (other.y >> 8) + other.bounds[3]) {
            return false;
        }
        return true;
    }

    /**
     * Builds an actor from a record. init reads the header and each byte from index 12 on becomes
     * one params entry. A record of 12 bytes or fewer leaves params null, and every kind that
     * reads params then needs it present.
     */
    static final Actor create(byte[] data) {
        Actor a = new Actor();
        a.init(data);
        int extra = data.length - 12;
        if (extra > 0) {
            a.params = new int[extra];
            for (int i = 0; i < extra; i++) {
                // Each byte is sign-extended, so 0xFF gives -1. Negative params such as
                // updateChase's targets or updateLurk's params[0] < 0 rely on this.
                a.params[i] = data[i + 12];
            }
        }
        // Signed copy of byte 0 for the switch below. It equals kind for every case value listed.
        byte type = data[0];
        a.timer = GameCanvas.getMaxHealth(a);
        // scheduleStep starts at -1, and pickEntry moves it on by one through GameCanvas.wrapIndex
        // before reading the table.
        a.scheduleStep = -1;
        // Every actor first queues state 0. The cases below may replace it with their own first
        // state.
        a.setNextState(0);
        // stagger is a random delay added to scheduled delays and timeouts, so actors of one kind
        // fall out of step.
        a.stagger = GameCanvas.randomRange(0, 20);
        switch (type) {
            case 0:
                // Kind 0 is also stored as GameCanvas.hero, given a shadow through spawnChild, and
                // started in state 23, which enterState hides off screen until state 12 brings it
                // back.
                GameCanvas.hero = a;
                a.z = a.y;
                a.setNextState(23);
                a.spawnChild();
                break;
            case 1: {
                a.stagger = GameCanvas.randomRange(0, 10);
                if (a.params[1] == 1) {
                    a.setNextState(7);
                } else {
                    a.setNextState(0);
                }
                // The two flags select tableIdx across all four combinations: (1, 0) gives 0, (0,
                // 0) gives 1, (1, 1) gives 2 and (0, 1) gives 3. params[4] also selects image row
                // 2 and doubles timer before barWidth is computed from it.
                boolean flag0 = a.params[2] == 1;
                boolean flag1 = a.params[4] == 1;
                if (flag0 && !flag1) {
                    a.tableIdx = 0;
                } else if (!flag0 && !flag1) {
                    a.tableIdx = 1;
                } else if (flag0 && flag1) {
                    a.tableIdx = 2;
                } else if (!flag0 && flag1) {
                    a.tableIdx = 3;
                }
                int palette = 0;
                if (flag1) {
                    palette = 2;
                } else if (a.params[3] == 1) {
                    palette = 1;
                }
                GameCanvas.setImage(type, palette, 308, 308);
                if (flag1) {
                    a.timer *= 2;
                }
                // variant 4 moves chooseAttack and updateChase to frames 7 and 9 in place of 3 and
                // 5.
                a.variant = a.params[5] == 1 ? 4 : 0;
                break;
            }
            case 2:
                // params[3] == 1 overrides the row to 3, removes the stagger and uses image row 1.
                // render also draws a bar for kind 2 in that case.
                a.tableIdx = a.params[1];
                int palette = 0;
                if (a.params[3] == 1) {
                    a.tableIdx = 3;
                    a.stagger = 0;
                    palette = 1;
                }
                GameCanvas.setImage(type, palette, 308, 308);
                break;
            case 9:
                a.x = 0;
                a.y = 0;
                a.z = 25600;
                break;
            case 10:
                // The starting frame depends on params[2]. A kind-19 partner may later override it
                // with frame 4 or 6.
                if (a.params[2] >= 1) {
                    a.setAnimFrame((byte) 2);
                } else {
                    a.setAnimFrame((byte) 0);
                }
                break;
            case 12: {
                int imgRow = 0;
                // The sign of params[1] picks the row: 0 gives row 0, a positive value gives row 1
                // and queues state 7, and a negative value gives row 3. params[2] == 2 then forces
                // row 2 and image row 1, which render pairs with a bar.
                if (a.params[1] == 0) {
                    a.tableIdx = 0;
                } else if (a.params[1] > 0) {
                    a.tableIdx = 1;
                    a.setNextState(7);
                } else {
                    a.tableIdx = 3;
                }
                if (a.params[2] == 2) {
                    imgRow = 1;
                    a.tableIdx = 2;
                }
                GameCanvas.setImage(type, imgRow, 308, 308);
                break;
            }
            case 15:
                a.z = 25600;
                break;
            case 16: {
                a.stagger = GameCanvas.randomRange(0, 5);
                int eyeRow = 0;
                // params[0] 0 starts in state 10, where updateBoss waits for the player, and keeps
                // image row 0. Any other value starts in state 0 with row 1.
                if (a.params[0] == 0) {
                    a.setNextState(10);
                } else {
                    eyeRow = 1;
                    a.setNextState(0);
                }
                GameCanvas.setImage(type, eyeRow, 308, 308);
                break;
            }
            case 17:
                // params[0] picks the starting frame. Values 0, 1, 4, 5 and 6 also put y and z at
                // 17152 (67 pixels). Values without a branch here, including 2, get frame 5.
                if (a.params[0] == 0) {
                    a.setAnimFrame((byte) 4);
                    a.y = 17152;
                    a.z = a.y;
                } else if (a.params[0] == 1) {
                    a.setAnimFrame((byte) 3);
                    a.y = 17152;
                    a.z = a.y;
                } else if (a.params[0] == 3) {
                    a.setAnimFrame((byte) 0);
                } else if (a.params[0] == 4) {
                    a.setAnimFrame((byte) 7);
                    a.y = 17152;
                    a.z = a.y;
                } else if (a.params[0] == 5) {
                    a.setAnimFrame((byte) 6);
                    a.y = 17152;
                    a.z = a.y;
                } else if (a.params[0] == 6) {
                    a.setAnimFrame((byte) 8);
                    a.y = 17152;
                    a.z = a.y;
                } else {
                    a.setAnimFrame((byte) 5);
                }
                break;
            case 19: {
                // The shooter starts 16 pixels above its ground line: verticalGap 4096, the height
                // keepAltitude holds.
                a.stagger = GameCanvas.randomRange(0, 3);
                a.z = a.y;
                a.y -= 4096;
                a.setNextState(0);
                int shooterImg = 0;
                // params[1] of 1 or 2 together with params[2] choose one of four rows in
                // animTableB. params[2] == 1 also selects image row 1.
                if (a.params[1] == 1 || a.params[1] == 2) {
                    if (a.params[2] == 1) {
                        a.tableIdx = 3;
                    } else {
                        a.tableIdx = 1;
                    }
                } else if (a.params[2] == 1) {
                    a.tableIdx = 2;
                } else {
                    a.tableIdx = 0;
                }
                int linked = a.params[3];
                // A positive params[3] loads that slot and links the two actors both ways. The
                // linked actor is put into a riding state: kind 1 in state 14, kind 10 on frame 4
                // or 6. updateShooter clears this actor's partner once age passes 6, and the
                // rider, which checks partner.partner, then falls.
                if (linked > 0) {
                    GameCanvas.loadEntities(false, linked);
                    Actor other = GameCanvas.entities[linked];
                    a.partner = other;
                    other.partner = a;
                    switch (other.kind) {
                        case 1:
                            other.setNextState(14);
                            break;
                        case 10:
                            if (other.params[2] == 1 || other.params[2] == 2) {
                                other.setAnimFrame((byte) 6);
                            } else {
                                other.setAnimFrame((byte) 4);
                            }
                            break;
                    }
                }
                if (a.params[2] == 1) {
                    shooterImg = 1;
                }
                GameCanvas.setImage(type, shooterImg, 308, 308);
                break;
            }
            case 25:
                a.x = 0;
                a.y = 0;
                a.z = 0;
                break;
            case 26:
                // The hint text is taken from GameCanvas.hints by params[0].
                a.text = GameCanvas.hints[a.params[0]];
                a.z = 25601;
                break;
            case 27:
                a.z = 25600;
                a.setAnimFrame((byte) 7);
                break;
        }
        // barWidth is 4/5, 3/5 or 2/5 of the starting timer for difficulty 0, 1 or other, then
        // scaled by 4/3, with integer division at each step. Example: timer 30 at difficulty 1
        // gives 18, then 24.
        if (GameCanvas.difficulty == 0) {
            a.barWidth = (a.timer * 4) / 5;
        } else if (GameCanvas.difficulty == 1) {
            a.barWidth = (a.timer * 3) / 5;
        } else {
            a.barWidth = (a.timer * 2) / 5;
        }
        a.barWidth = (a.barWidth * 4) / 3;
        return a;
    }

    private final void pickEntry(int table[][][], int idx) {
        // Each table row is a cycle of {delay ticks, next state} pairs. Example: animTableA[1][1]
        // = {10, 1} with stagger 5 sets scheduleDue 15, so state 1 is queued once stateTicks passes
        // 15.
        scheduleStep = GameCanvas.wrapIndex(scheduleStep, table[idx].length, 1);
        // scheduleDue is compared against stateTicks, which applyNextState resets to 0, so the
        // delay counts from entry into the state.
        scheduleDue = table[idx][scheduleStep][0];
        scheduleDue += stagger;
    }

    /**
     * Queues the row's next state once stateTicks is greater than scheduleDue. It keeps queuing
     * the same state on every later tick until applyNextState commits it. Example: animTableD row
     * 1 starts {10, 3}; with stagger 4, state 3 is queued when stateTicks reaches 15.
     */
    private final boolean tryTableStep(int table[][][], int idx) {
        if (stateTicks > scheduleDue) {
            setNextState(table[idx][scheduleStep][1]);
            return true;
        }
        return false;
    }

    /**
     * Keeps z between 17920 (70 pixels) and pixelHeight in fixed point, and moves y by the same
     * amount so the height above ground does not change. Example: z 17000 and y 15000 become z
     * 17920 and y 15920.
     */
    private final void clampDepth() {
        int offset = z - y;
        if (z < 17920) {
            z = 17920;
            y = z - offset;
        } else if (z > (TileScene.pixelHeight << 8)) {
            z = TileScene.pixelHeight << 8;
            y = z - offset;
        }
    }

    /**
     * Runs the effect on the tick when stateFrames equals 3. setAnimFrame resets stateFrames, so a
     * new death animation fires it once more.
     */
    private final void tryEffect() {
        if (stateFrames != 3) {
            return;
        }
        spawnEffect(params[0]);
    }

    /**
     * Takes an actor from sprite group 1 and puts it 3 pixels (768) ahead in the facing direction
     * and 15 pixels (3840) above this actor's ground line, with z + 1. Type 4 picks frame 0 or 3
     * from randomRange(0, 1). Types without a case keep whatever frame the acquired actor already
     * had.
     */
    private final void spawnEffect(int type) {
        Actor a = GameCanvas.acquireSprite(1);
        if (a != null) {
            a.x = x + (768 * facingSign());
            a.z = z + 1;
            a.y = z - 3840;
            switch (type) {
                case 0:
                    a.setAnimFrame((byte) 0);
                    break;
                case 1:
                    a.setAnimFrame((byte) 3);
                    break;
                case 2:
                    a.setAnimFrame((byte) 6);
                    break;
                case 3:
                    a.setAnimFrame((byte) 9);
                    break;
                case 4:
                    a.setAnimFrame((byte) (3 * GameCanvas.randomRange(0, 1)));
                    break;
            }
        }
    }

    /**
     * margin is 7 pixels, doubled for kinds 16 and 19. With right true, the result is true when
     * screenX lies outside [margin, 128 - margin], so an actor near either edge counts. With right
     * false, it is true only outside [-margin, 128 + margin]. Example: margin 7 and screenX 125
     * give true and false.
     */
    private final boolean isOffView(boolean right) {
        int margin = 7;
        if (kind == 16 || kind == 19) {
            margin *= 2;
        }
        if (((screenX() <= 128 - margin && screenX() >= margin) || !right)
                && ((screenX() <= 128 + margin && screenX() >= -margin) || right)) {
            return false;
        }
        return true;
    }

    private final boolean isNear(int a, int b, int shift) {
        // The shift is 8 + shift, so the test is true when the distance is under 2^shift pixels.
        // Example: shift 2 accepts a distance under 1024, that is 4 pixels.
        if ((Math.abs(a - b) >> 8 + shift) == 0) {
            return true;
        }
        return false;
    }

    private final boolean isAlignedWithPlayer() {
        // The horizontal tolerance is edgeDist for kind 16 and farDist for kind 1. Other kinds get
        // 0, and offsetFrom then returns 0 only for an exact match of screen columns.
        byte range = 0;
        if (kind == 16) {
            range = edgeDist;
        } else if (kind == 1) {
            range = farDist;
        }
        if (depthDistance(Actor.player) != 0 || offsetFrom(Actor.player.screenX(), range) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Every tick advances the four counters for all kinds, then runs the behaviour for the kind.
     * Kinds without a case (9, 14, 22, 23, 25) only count.
     */
    final void tick() {
        age++;
        stateTicks++;
        stateFrames++;
        actionCount++;
        switch (kind) {
            case 0:
                updateBehavior();
                break;
            case 1:
                updateChase();
                break;
            case 2:
                updateApproach();
                break;
            case 3:
                updateGuard();
                break;
            case 4:
                updateIdle();
                break;
            case 5:
                updatePickup();
                break;
            case 6:
                updateSpecial();
                break;
            case 7:
                updateFly();
                break;
            case 8:
                updateFight();
                break;
            case 10:
                updateSpawn();
                break;
            case 11:
                updateRelease();
                break;
            case 12:
                updateCombat();
                break;
            case 13:
                updateCapture();
                break;
            case 15:
                placeAtTop();
                break;
            case 16:
                updateBoss();
                break;
            case 17:
                updateLurk();
                break;
            case 18:
                followParent();
                break;
            case 19:
                updateFloat();
                break;
            case 20:
                updateKnock();
                break;
            case 21:
                updateEnd();
                break;
            case 24:
                updateMarker();
                break;
            case 26:
                updateHint();
                break;
            case 27:
                countdown();
                break;
            case 28:
                updateMenu();
                break;
        }
    }

    /**
     * Ends a hold from this actor's side. Kind 0 decides its next state in releaseHold. Kinds 1,
     * 2, 12, 16 and 19 clear the shared pendingTarget and queue state 0. Other kinds do nothing.
     */
    private final void resolveCancel() {
        switch (kind) {
            case 0:
                releaseHold();
                return;
            case 1:
                resetTarget();
                return;
            case 2:
                cancelTargetLock();
                return;
            case 12:
                cancelTarget();
                return;
            case 16:
                cancelAndIdle();
                return;
            case 19:
                resetAndHold();
                return;
            default:
                return;
        }
    }

    /**
     * Height curve for the jump of updateCombat state 7, derived from the ground line:
     * ((pixelHeight - z_px) / 2 + 25) pixels. Example: with pixelHeight 100 and z at 80 pixels,
     * (20 / 2 + 25) gives 35 pixels, 8960 in fixed point.
     */
    private final int topY() {
        return ((TileScene.pixelHeight - (z >> 8)) / 2 + 25) << 8;
    }

    /**
     * Inverse of topY: for y = topY(z) it returns z, so updateCombat can move the lane while the
     * height stays on the curve. Example: with pixelHeight 100, y at 35 pixels gives 100 - 20 = 80
     * pixels.
     */
    private final int mirrorY() {
        return (TileScene.pixelHeight - ((y >> 8) - 25) * 2) << 8;
    }

    /**
     * v is negative for damage. Except for kind 0, the sound is 3 while the player is not in a
     * state isRangedTarget reports and timer is still positive; otherwise it is 8. The reaction is
     * then chosen by sprite set, and sets without a case only lose timer.
     */
    private final void applyHit(int v) {
        timer += v;
        if (kind != 0) {
            if (!isRangedTarget() && timer > 0) {
                GameCanvas.playSound(3);
            } else {
                GameCanvas.playSound(8);
            }
        }
        switch (sprite.spriteSet) {
            case 0:
                onHeroHit();
                break;
            case 1:
                handleDefense();
                break;
            case 2:
                handleBlock();
                break;
            case 8:
                goIdle();
                break;
            case 10:
                updateRetreat();
                break;
            case 12:
                handleCounter();
                break;
            case 16:
                handleStrike();
                break;
            case 19:
                handleSwing();
                break;
        }
    }

    /**
     * Sprite sets without a case can always be hit.
     */
    private final boolean isHittable() {
        boolean ok = true;
        switch (sprite.spriteSet) {
            case 0:
                ok = heroCanBeHit();
                break;
            case 1:
                ok = isNotBusy();
                break;
            case 2:
                ok = isNotRunning();
                break;
            case 8:
                ok = isNotWandering();
                break;
            case 10:
                ok = isNotSpecial();
                break;
            case 12:
                ok = canBeHit();
                break;
            case 16:
                ok = canActNow();
                break;
            case 19:
                ok = isNotHolding();
                break;
        }
        return ok;
    }

    private final boolean playerBlocks() {
        // The player blocks when it plays state 5 and faces opposite to this actor: a negative
        // facingSign product. Positions are not compared, only facing.
        if (Actor.player.sprite.playingState == 5
                && facingSign() * Actor.player.facingSign() < 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when this actor has already queued its own hit reaction for this tick: the
     * state that handleDefense, handleBlock, handleCounter or handleSwing queues. An actor being
     * hit therefore does not land its attack on the same tick.
     */
    private final boolean notBlocked() {
        boolean ok = true;
        switch (kind) {
            case 1:
                if (nextState == 6) {
                    ok = false;
                }
                break;
            case 2:
                if (nextState == 4) {
                    ok = false;
                }
                break;
            case 12:
                if (nextState == 10) {
                    ok = false;
                }
                break;
            case 19:
                if (nextState == 4) {
                    ok = false;
                }
                break;
        }
        return ok;
    }

    private final boolean tryAttack() {
        // The player's target is set before any applyHit, because onHeroHit reads it to choose
        // the reaction.
        if (!overlapsActor(Actor.player) || !Actor.player.isHittable() || !notBlocked()) {
            return false;
        }
        Actor.player.target = this;
        // Damage depends on this actor's sprite set. Where the player blocks, the player goes to
        // state 6 and this actor usually recoils. The method returns true after any valid contact,
        // even where no damage is applied, as with set 19 against player state 11 or sets without
        // a case.
        switch (sprite.spriteSet) {
            case 1:
                if (playerBlocks()) {
                    Actor.player.setNextState(6);
                    setNextState(0);
                } else {
                    Actor.player.applyHit(-2);
                    setNextState(4);
                }
                break;
            case 2:
                if (playerBlocks()) {
                    Actor.player.setNextState(6);
                    setNextState(0);
                } else {
                    Actor.player.applyHit(-4);
                }
                break;
            case 4:
                if (playerBlocks()) {
                    Actor.player.setNextState(6);
                } else {
                    Actor.player.applyHit(-1);
                }
                // Set 4 removes itself through finish after any contact, blocked or not.
                finish();
                break;
            case 6:
                Actor.player.applyHit(-12);
                break;
            case 8:
                Actor.player.applyHit(-2);
                break;
            case 12:
                if (playerBlocks()) {
                    Actor.player.setNextState(6);
                    setNextState(0);
                } else {
                    Actor.player.applyHit(-3);
                }
                break;
            case 16:
                // In this actor's state 2 the hit cannot be blocked.
                if (curState != 2 && playerBlocks()) {
                    Actor.player.setNextState(6);
                    setNextState(4);
                } else {
                    Actor.player.applyHit(-3);
                }
                break;
            case 17:
                // Set 17 always hurts a player in state 0 or 10. In other states it hurts only
                // while playing states 10 or 1.
                if (Actor.player.curState != 0 && Actor.player.curState != 10) {
                    if (sprite.playingState == 10 || sprite.playingState == 1) {
                        Actor.player.applyHit(-5);
                    }
                } else {
                    Actor.player.applyHit(-5);
                }
                break;
            case 19:
                if (Actor.player.sprite.playingState != 11) {
                    if (playerBlocks()) {
                        Actor.player.setNextState(6);
                    } else {
                        Actor.player.applyHit(-2);
                    }
                }
                break;
            case 20:
                if (playerBlocks()) {
                    Actor.player.setNextState(6);
                } else {
                    Actor.player.applyHit(-1);
                }
                break;
            case 21:
                Actor.player.applyHit(-1);
                setAnimFrame((byte) 1);
                break;
        }
        return true;
    }

    /**
     * Scans the actors in the current tile group for one to grab. A candidate must be active, in
     * view, in an enemy sprite set, overlapping and hittable. It must also face this actor, or
     * face the same way with this actor behind it. The first that passes its own test below is
     * held.
     */
    private final boolean tryGrab() {
        byte[] group = GameCanvas.tileEntityIds[GameCanvas.tileIndex];
        for (int i = 0; i < group.length; i++) {
            Actor victim = GameCanvas.entities[group[i]];
            if (victim != null && victim.isActive() && Actor.scene.isInView(victim)
                    && (victim.sprite.spriteSet == 1 || victim.sprite.spriteSet == 12
                    || victim.sprite.spriteSet == 19 || victim.sprite.spriteSet == 2
                    || victim.sprite.spriteSet == 16)
                    && overlapsActor(victim) && victim.isHittable()
                    && (facingSign() * victim.facingSign() < 0
                    || facingSign() < 0 && victim.facingSign() < 0 && x - victim.x > 0
                    || facingSign() > 0 && victim.facingSign() > 0 && x - victim.x < 0)) {
                switch (victim.kind) {
                    case 1:
                        // Each kind accepts a grab only in its own states. A continue skips to the
                        // next candidate and a break commits the grab.
                        if (victim.sprite.playingState != 13) {
                            victim.setNextState(10);
                            break;
                        }
                        continue;
                    case 2:
                        // Kind 2 can always be grabbed from behind. From the front, it can be
                        // grabbed only in states 0 or 3, or while playing 0 or 16.
                        if (facingSign() * victim.facingSign() <= 0 && victim.curState != 0
                                && victim.curState != 3 && victim.sprite.playingState != 0
                                && victim.sprite.playingState != 16) {
                            continue;
                        }
                        victim.setNextState(5);
                        break;
                    case 12:
                        if (victim.curState != 0 && victim.curState != 8 && victim.sprite.playingState != 21) {
                            continue;
                        }
                        victim.setNextState(11);
                        break;
                    case 16:
                        if (victim.sprite.playingState == 13) {
                            victim.setNextState(8);
                            break;
                        }
                        continue;
                    case 19:
                        if (victim.curState == 4 && (victim.sprite.playingState == 14 || victim.sprite.playingState == 15)) {
                            victim.setNextState(8);
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                // The victim is set 11 pixels (2816) ahead, at the same height, and one unit
                // further down in z. The static pendingTarget records its slot, and state 17
                // starts the hold in updateBehavior.
                victim.x = x + (facingSign() * 2816);
                victim.y = y;
                victim.z = z + 1;
                pendingTarget = group[i];
                setNextState(17);
                return true;
            }
        }
        // Only a successful grab returns true above.
        return false;
    }

    private final boolean tryGrabPlayer() {
        // Only a player in state 0 can be grabbed.
        if (Actor.player.curState != 0) {
            return false;
        }
        switch (kind) {
            case 2:
                // Kind 2 also needs the player in front of it in its facing direction. Kind 12
                // needs overlap only.
                if (overlapsActor(Actor.player)
                        && ((facingSign() > 0 && x - Actor.player.x < 0)
                        || (facingSign() < 0 && x - Actor.player.x > 0))) {
                    Actor.player.x = x + (facingSign() * 2816);
                    Actor.player.z = y - 1;
                    Actor.player.y = z - 2560;
                    Actor.player.setNextState(21);
                    Actor.player.faceTowards(this);
                    // Both slots go into statics: updateBehavior state 21 reads pendingAttacker to
                    // see whether the holder still holds, and onHeroHit reads pendingTarget.
                    pendingTarget = Actor.player.slot;
                    pendingAttacker = slot;
                    return true;
                }
                break;
            case 12:
                if (overlapsActor(Actor.player)) {
                    Actor.player.x = x + (facingSign() * 2816);
                    Actor.player.y = y;
                    Actor.player.z = z - 1;
                    Actor.player.setNextState(21);
                    Actor.player.faceTowards(this);
                    pendingTarget = Actor.player.slot;
                    pendingAttacker = slot;
                    return true;
                }
                break;
        }
        return false;
    }

    private final void forceAttack(Actor victim) {
        // hitPass is true only during this call, so the reaction handlers (handleDefense and the
        // others) take their held-hit branch and leave the hold in place. An ordinary hit sees
        // false.
        hitPass = true;
        victim.applyHit(-3);
        hitPass = false;
    }

    /**
     * Hits at most one actor per call: the first one in the tile group that is active, in view, in
     * an enemy sprite set, overlapping and hittable. The method returns after it. Damage comes
     * from this actor's sprite set, and for set 0 from the state it is playing.
     */
    private final void attackNearby() {
        byte[] group = GameCanvas.tileEntityIds[GameCanvas.tileIndex];
        int i = 0;
        while (i < group.length) {
            Actor victim = GameCanvas.entities[group[i]];
            if (victim == null || !victim.isActive() || !Actor.scene.isInView(victim)
                    || (victim.sprite.spriteSet != 1 && victim.sprite.spriteSet != 10
                    && victim.sprite.spriteSet != 8 && victim.sprite.spriteSet != 19
                    && victim.sprite.spriteSet != 12 && victim.sprite.spriteSet != 2
                    && victim.sprite.spriteSet != 16)
                    || !overlapsActor(victim) || !victim.isHittable()) {
                i++;
                continue;
            }
            // target is set before applyHit because the reactions (onHeroHit, chooseAttack state
            // 6) read it to choose an animation.
            victim.target = this;
            switch (sprite.spriteSet) {
                case 0:
                    if (sprite.playingState == 4) {
                        victim.applyHit(-1);
                    } else if (sprite.playingState == 20) {
                        victim.applyHit(-2);
                    } else if (sprite.playingState == 21) {
                        victim.applyHit(-3);
                    } else if (sprite.playingState == 22) {
                        victim.applyHit(-5);
                    } else if (sprite.playingState == 11) {
                        victim.applyHit(-3);
                    } else if (sprite.playingState == 24) {
                        victim.applyHit(-3);
                    } else if (sprite.playingState == 25) {
                        victim.applyHit(-6);
                    } else if (sprite.playingState == 23) {
                        victim.applyHit(-8);
                    } else if (sprite.playingState == 13) {
                        victim.applyHit(-6);
                    } else if (sprite.playingState == 34) {
                        victim.applyHit(-2);
                    }
                    break;
                case 1:
                    victim.applyHit(-2);
                    break;
                case 6:
                    victim.applyHit(-12);
                    break;
                // Set 7 deals 30 while playing 12. While playing 13 it spawns a group-6 effect and
                // removes itself in place of damaging.
                case 7:
                    if (sprite.playingState == 12) {
                        victim.applyHit(-30);
                    } else if (sprite.playingState == 13) {
                        Actor eff = GameCanvas.acquireSprite(6);
                        if (eff != null) {
                            eff.x = x;
                            eff.y = y;
                            eff.z = z;
                        }
                        die();
                    }
                    break;
                case 11:
                    // Set 11 stops after its hit: frame 1 plays until updateRelease removes it,
                    // and z is moved to 51200.
                    victim.applyHit(-3);
                    setAnimFrame((byte) 1);
                    z = 51200;
                    break;
                case 12:
                    victim.applyHit(-2);
                    break;
                case 17:
                    if (victim.kind != 16) {
                        victim.applyHit(-5);
                    }
                    break;
            }
            // Kinds 0, 11 and 6 count hits in a chain. A hit less than 1200 ms after the previous
            // one adds to hitChain, and from the second such hit a new "N HITS" message replaces
            // the old one. Example: hits at 0, 500 and 1500 ms give 2 HITS, then 3 HITS, because
            // the window restarts at each hit.
            hitFlag = true;
            if (kind == 0 || kind == 11 || kind == 6) {
                long now = System.currentTimeMillis();
                if (now - lastHitTime < 1200) {
                    hitChain++;
                    if (hitChain > 1) {
                        if (hitsMessage != null && hitsMessage.isActive()) {
                            hitsMessage.die();
                        }
                        Actor msg = GameCanvas.acquireSprite(13);
                        if (msg != null) {
                            msg.text = hitChain + " HITS";
                            msg.timer = 10;
                            msg.setAnimFrame((byte) 0);
                            hitsMessage = msg;
                            GameCanvas.needsRedraw = true;
                        }
                    }
                } else {
                    hitChain = 1;
                }
                lastHitTime = now;
            }
            return;
        }
    }

    /**
     * Returns 0 when this actor's screen column is within dist pixels of other, otherwise the
     * signed difference. Example: screenX 50 and other 60 give 0 for dist 20 and -10 for dist 8.
     */
    private final int offsetFrom(int other, byte dist) {
        if (Math.abs(screenX() - other) < dist) {
            return 0;
        }
        return screenX() - other;
    }

    private final int screenX() {
        return (x >> 8) - Actor.scene.getViewX();
    }

    private final int screenY() {
        return (y >> 8) - Actor.scene.getViewY();
    }

    /**
     * Height above the ground line in fixed point while airborne. It returns 0 on or below the
     * line.
     */
    private final int verticalGap() {
        if (y >= z) {
            return 0;
        }
        return Math.abs(z - y);
    }

    /**
     * Also restarts the per-animation counters stateFrames and animCounter, so frame-based timers
     * count from the new request.
     */
    final void setAnimFrame(byte f) {
        sprite.stateIndex = f;
        stateFrames = 0;
        animCounter = 0;
    }

    /**
     * Only queues the state: applyNextState commits it, and the last value written before that
     * wins. tryEvade and updateFloat also write nextState directly.
     */
    final void setNextState(int s) {
        nextState = s;
    }

    final void applyNextState() {
        // -1 means nothing is queued.
        if (nextState == -1) {
            return;
        }
        // Any marker made by spawnMarker is removed when the state changes.
        cancelChild();
        prevState = curState;
        curState = nextState;
        nextState = -1;
        stateTicks = 0;
        // Kind 3 gets -1, which updateGuard treats as waiting for the player. Other kinds start
        // their phase counter at 0.
        if (kind == 3) {
            subState = -1;
        } else {
            subState = 0;
        }
        // The entry routine for the sprite set sets the new state's animation and aims. nextState
        // is already -1, so the routine may queue a further state.
        switch (sprite.spriteSet) {
            case 0:
                enterState();
                break;
            case 1:
                chooseAttack();
                break;
            case 2:
                updateAttackPattern();
                break;
            case 8:
                resumeWander();
                break;
            case 12:
                chooseAttackBehavior();
                break;
            case 16:
                chooseNextCharge();
                break;
            case 19:
                updateShooter();
                break;
        }
    }

    /**
     * Returns the lane difference in pixels only when it is at least five times the larger
     * typeWeight of the two kinds; otherwise it returns 0, meaning the same lane. Example: weights
     * 2 and 3 give a threshold of 15, so 14 gives 0 and -20 gives -20. Kind 17 playing any state
     * but 0 uses weight 8. A null other counts as the same lane.
     */
    private final int depthDistance(Actor other) {
        if (other == null) {
            return 0;
        }
        int diff = (z - other.z) / 256;
        byte weight = GameCanvas.typeWeight[kind];
        if (kind == 17 && sprite.playingState != 0) {
            weight = 8;
        }
        if (diff / (5 * Math.max(weight, GameCanvas.typeWeight[other.kind])) != 0) {
            return diff;
        }
        return 0;
    }

    final boolean isActive() {
        return (flags & 2) != 0;
    }

    final void activate() {
        flags |= 2;
    }

    final void deactivate() {
        // For kind 0, flags ends as 252: -2 masked with 0xFD keeps every bit except 1 and 2.
        if (kind == 0) {
            flags = -2;
        }
        flags &= 0xFD;
        if (GameCanvas.entities != null) {
            GameCanvas.entities[slot] = null;
        }
    }

    /**
     * Final removal. It drops the shadow, picks the last frame for the kind, runs update() once so
     * the Sprite takes up that frame, then deactivates. curState -1 keeps it from being read as
     * any live state.
     */
    private final void die() {
        // Kind 18 is the shadow, whose childSlot points back at its parent. Releasing it would
        // remove the parent.
        if (kind != 18) {
            releaseChild();
        }
        switch (kind) {
            case 4:
                setAnimFrame((byte) 2);
                break;
            case 6:
                setAnimFrame((byte) 1);
                break;
            case 7:
                setAnimFrame((byte) 16);
                break;
            case 8:
                setAnimFrame((byte) 4);
                break;
            case 17:
                setAnimFrame((byte) 5);
                break;
            case 20:
                setAnimFrame((byte) 2);
                break;
            case 21:
                setAnimFrame((byte) 2);
                break;
            case 24: {
                // A marker breaks its owner's link first, so the owner's cancelChild no longer
                // finds it.
                Actor link = GameCanvas.entities[markerSlot];
                if (link != null) {
                    link.markerSlot = -1;
                }
                setAnimFrame((byte) 1);
                break;
            }
            case 27:
                setAnimFrame((byte) 7);
                break;
        }
        stateTicks = 0;
        subState = 0;
        curState = -1;
        update();
        deactivate();
    }

    private final void finish() {
        partner = null;
        releaseChild();
        deactivate();
        // This has to come after deactivate(), which nulls the same slot. The reserveActor
        // placeholder marks the slot as finished rather than empty; allSlotsReady and updateFight
        // rely on telling the two apart.
        GameCanvas.entities[slot] = GameCanvas.reserveActor;
        // -1 stops isTimed, so no bar is drawn for this actor.
        timer = -1;
        switch (kind) {
            case 26: {
                int idx = params[0] - 7;
                if (idx >= 0 && idx < 3) {
                    // Hints 7, 8 and 9 unlock skills 0, 1 and 2 when they are dismissed.
                    GameCanvas.skills[idx] = true;
                }
                break;
            }
        }
        GameCanvas.needsRedraw = true;
    }

    private final void faceTowards(Actor other) {
        // An equal x also faces left.
        if (other.x <= x) {
            setRenderFlags(1);
        } else {
            setRenderFlags(0);
        }
    }

    private final void faceRightIfFar() {
        // In the right half of the 128-pixel view it sets flip bit 1 (facingSign -1); otherwise it
        // clears it. The actor therefore faces column 64.
        if (screenX() > 64) {
            setRenderFlags(1);
        } else {
            setRenderFlags(0);
        }
    }

    private final void flipFacing() {
        if ((renderFlags & 1) != 0) {
            setRenderFlags(0);
        } else {
            setRenderFlags(1);
        }
    }

    private final int facingSign() {
        if ((renderFlags & 1) != 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Entry routine for sprite set 0, run by applyNextState. It picks each state's opening frame,
     * plays sounds, and sets up the state: jump aim, combo step, bullet, respawn position.
     */
    private final void enterState() {
        switch (curState) {
            case 0:
                setAnimFrame((byte) 0);
                break;
            case 1:
                GameCanvas.playSound(3);
                GameCanvas.vibrate(0);
                setAnimFrame((byte) 14);
                break;
            case 2:
                setAnimFrame((byte) 7);
                // Each jump starts with both extra moves available again, and aimAtTarget sets
                // velX and dy for the jump.
                movingExtraUsed = false;
                standingExtraUsed = false;
                aimAtTarget();
                break;
            case 3:
                GameCanvas.playSound(12);
                hitFlag = false;
                // The combo picks frames 4, 20 and 21 for steps 0, 1 and 2. Any other value starts
                // again at 0.
                if (combo == 0) {
                    setAnimFrame((byte) 4);
                } else if (combo == 1) {
                    setAnimFrame((byte) 20);
                } else if (combo == 2) {
                    setAnimFrame((byte) 21);
                } else {
                    combo = 0;
                    setAnimFrame((byte) 4);
                }
                break;
            case 4:
                GameCanvas.playSound(10);
                setAnimFrame((byte) 22);
                break;
            case 5:
                if (y < z) {
                    setAnimFrame((byte) 9);
                } else {
                    setAnimFrame((byte) 10);
                }
                break;
            case 6:
                GameCanvas.vibrate(0);
                GameCanvas.playSound(10);
                setAnimFrame((byte) 6);
                break;
            case 7:
                GameCanvas.playSound(9);
                setAnimFrame((byte) 24);
                break;
            case 8:
                setAnimFrame((byte) 18);
                break;
            case 9:
                GameCanvas.playSound(9);
                setAnimFrame((byte) 23);
                // State 9 costs 3 timer. tryFlee allows it only while timer is above 3, so the
                // cost cannot bring timer to 0.
                timer -= 3;
                GameCanvas.needsRedraw = true;
                break;
            case 10:
                setAnimFrame((byte) 19);
                spawnBullet();
                break;
            case 11:
                GameCanvas.playSound(8);
                // target is the last attacker, set before applyHit. A hit from kind 2 not on
                // sprite set 4 uses frame 36; other hits use 15.
                faceTowards(target);
                GameCanvas.vibrate(1);
                if (target.kind == 2 && target.sprite.spriteSet != 4) {
                    setAnimFrame((byte) 36);
                } else {
                    setAnimFrame((byte) 15);
                }
                break;
            case 12:
                // Respawn: placed 30 pixels into the view and high above the ground, with the
                // scene locked until the landing in updateBehavior state 12. A cooldown of 40
                // makes render blink and heroCanBeHit refuse hits.
                x = (Actor.scene.getViewX() + 30) << 8;
                y = -5120;
                z = 21760;
                Actor.scene.locked = true;
                setAnimFrame((byte) 9);
                cooldown = 40;
                break;
            case 13:
                setAnimFrame((byte) 27);
                break;
            case 17:
                setAnimFrame((byte) 31);
                break;
            case 19:
                z = y;
                setAnimFrame((byte) 0);
                break;
            case 20:
                GameCanvas.playSound(10);
                setAnimFrame((byte) 34);
                break;
            case 21:
                setAnimFrame((byte) 35);
                break;
            case 22:
                setAnimFrame((byte) 28);
                break;
            case 23:
                Actor.scene.locked = true;
                setAnimFrame((byte) 0);
                // Out of sight at -100 pixels on both axes, with the scene locked, until
                // updateBehavior moves to state 12 after 30 ticks.
                x = -25600;
                y = -25600;
                break;
            case 24:
                setAnimFrame((byte) 38);
                // The marker lasts 140 frames. updateBehavior state 24 removes it early through
                // cancelChild.
                spawnMarker(140);
                break;
        }
    }

    private final void releaseHold() {
        // subState reaches 2 after two hits in a hold or a final press (updateBehavior state 17).
        // It then ends in combo step 2, the third combo frame. A hold released in the air lands
        // through state 5.
        if (subState >= 2) {
            combo = 2;
            setNextState(3);
        } else if (y < z) {
            setNextState(5);
        } else {
            setNextState(0);
        }
        subState = 0;
    }

    /**
     * Per-tick logic for kind 0. Timers count down first, a dodge or flee can replace the current
     * state, and then the current state reads the keys and steps its animations, mostly by queuing
     * the next state when an animation ends or the actor lands.
     */
    private final void updateBehavior() {
        // cooldown counts down to -1 and then stays there.
        if (cooldown >= 0) {
            cooldown--;
        }
        // GameCanvas.hurtFrames counts down from 10 (set in onHeroHit) and asks for one redraw when
        // it passes zero.
        if (GameCanvas.hurtFrames >= 0) {
            GameCanvas.hurtFrames--;
            if (GameCanvas.hurtFrames < 0) {
                GameCanvas.needsRedraw = true;
            }
        }
        // strikeHeldTicks counts consecutive ticks with key 32 held; after 6 it switches to frame 5.
        if ((GameCanvas.lastKeys & 32) != 0) {
            strikeHeldTicks++;
        } else {
            strikeHeldTicks = 0;
        }
        // Special mode 1 (set in updateFly) runs out after its timer. The same static specialTimer
        // also makes updateFight's placeholders turn back.
        if (specialMode == 1) {
            specialTimer--;
            if (specialTimer <= 0) {
                specialMode = -1;
            }
        }
        // The time of the last press of key 4 opens the 1500 ms window that tryEvadeWindow tests.
        if ((GameCanvas.pressedKeys & 4) != 0) {
            lastTapTime = System.currentTimeMillis();
        }
        // On the ground and outside the level-clear state 19, a dodge or flee replaces everything
        // below for this tick.
        if (verticalGap() == 0 && curState != 19 && (tryDodge() || tryFlee())) {
            return;
        }
        switch (curState) {
            case 0:
                // forceExit sends the actor into the level-clear sequence, state 19.
                if (forceExit) {
                    setNextState(19);
                    break;
                }
                z = y;
                // More than 10 ticks standing resets the combo, so the chain needs quick presses.
                if (stateTicks > 10) {
                    combo = 0;
                }
                // A grab is tried only while playing states 1, 2 or 3. If none is made, the keys
                // below are read in priority order, and the first key held decides the tick.
                if (sprite.playingState != 1 && sprite.playingState != 2 && sprite.playingState != 3 || !tryGrab()) {
                    if ((GameCanvas.lastKeys & 1) != 0) {
                        setAnimFrame((byte) 1);
                        setRenderFlags(1);
                        break;
                    }
                    if ((GameCanvas.lastKeys & 2) != 0) {
                        setAnimFrame((byte) 1);
                        setRenderFlags(0);
                        break;
                    }
                    if ((GameCanvas.lastKeys & 4) != 0) {
                        setAnimFrame((byte) 3);
                        break;
                    }
                    if ((GameCanvas.lastKeys & 8) != 0) {
                        setAnimFrame((byte) 2);
                        break;
                    }
                    if ((GameCanvas.lastKeys & 16) != 0) {
                        setRenderFlags(0);
                        setNextState(2);
                        break;
                    }
                    if ((GameCanvas.lastKeys & 4096) != 0) {
                        setRenderFlags(1);
                        setNextState(2);
                        break;
                    }
                    // Key 32 while held: after 6 ticks frame 5 is shown. A new press attacks
                    // (state 3), or uses the active special mode: mode 0 fires bullets (state 10),
                    // modes 2 and 3 throw one shot each. Mode 1 only has a timer and never counts
                    // as an extra mode here.
                    if ((GameCanvas.lastKeys & 32) != 0) {
                        boolean hasExtraMode = false;
                        if (specialMode >= 0 && specialMode != 1) {
                            hasExtraMode = true;
                        }
                        if (strikeHeldTicks > 6) {
                            setAnimFrame((byte) 5);
                        }
                        if ((GameCanvas.pressedKeys & 32) != 0) {
                            if (!hasExtraMode) {
                                setNextState(3);
                                break;
                            }
                            switch (specialMode) {
                                case 0:
                                    setNextState(10);
                                    break;
                                case 2: {
                                    // The shot starts 10 pixels above this actor's height, takes
                                    // its facing, and spends one use. Mode 3 uses frame 13 from 13
                                    // pixels up.
                                    Actor shot = GameCanvas.acquireSprite(4);
                                    if (shot != null) {
                                        shot.x = x;
                                        shot.z = z;
                                        shot.y = y - 2560;
                                        shot.setAnimFrame((byte) 12);
                                        shot.setRenderFlags(renderFlags);
                                    }
                                    specialTimer--;
                                    if (specialTimer <= 0) {
                                        specialMode = -1;
                                    }
                                    GameCanvas.needsRedraw = true;
                                    setNextState(13);
                                    GameCanvas.playSound(7);
                                    break;
                                }
                                case 3: {
                                    Actor shot = GameCanvas.acquireSprite(4);
                                    if (shot != null) {
                                        shot.x = x;
                                        shot.z = z;
                                        shot.y = y - 3328;
                                        shot.setAnimFrame((byte) 13);
                                        shot.setRenderFlags(renderFlags);
                                    }
                                    specialTimer--;
                                    if (specialTimer <= 0) {
                                        specialMode = -1;
                                    }
                                    GameCanvas.needsRedraw = true;
                                    setNextState(13);
                                    GameCanvas.playSound(7);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    setAnimFrame((byte) 0);
                }
                break;
            case 1:
                if (stateTicks > 3) {
                    setNextState(0);
                }
                break;
            case 2:
                // clampToScreen runs before the move, so velX and dy are already zero where they
                // would cross the edge. y and z both move by dy, which changes lane without
                // changing height.
                clampToScreen();
                x += velX;
                z += dy;
                y += dy;
                if (velX == 0 && moveX == 0) {
                    // Each of the two extra moves can start only once per jump: the standing one
                    // through standingExtraUsed, the moving one through movingExtraUsed.
                    if (GameCanvas.wasSelectPressed() && !standingExtraUsed) {
                        setAnimFrame((byte) 28);
                        standingExtraUsed = true;
                    }
                } else if (!movingExtraUsed && GameCanvas.skills[0] && GameCanvas.wasSelectPressed()) {
                    movingExtraUsed = true;
                    setAnimFrame((byte) 12);
                }
                // Jump sequence: 7 rises, 8 falls and on its second frame switches to 11 or 13
                // depending on the moving extra, and landing (y > z) goes to state 5. 12, 28 and
                // 29 are the extra moves, which end by feeding 11 or 13.
                switch (sprite.playingState) {
                    case 7:
                        if (isAnimDone()) {
                            setAnimFrame((byte) 8);
                        }
                        break;
                    case 8:
                        if (stateFrames == 2) {
                            if (!movingExtraUsed) {
                                setAnimFrame((byte) 11);
                            } else {
                                setAnimFrame((byte) 13);
                            }
                        }
                        if (y > z) {
                            y = z;
                            setNextState(5);
                        }
                        break;
                    case 11:
                        if (stateFrames == 1) {
                            GameCanvas.playSound(12);
                        }
                        if (stateFrames > 9) {
                            setAnimFrame((byte) 8);
                        }
                        attackNearby();
                        if (y > z) {
                            y = z;
                            setNextState(5);
                        }
                        break;
                    case 12:
                        if (isAnimDone()) {
                            setAnimFrame((byte) 13);
                        }
                        break;
                    case 13:
                        if (stateFrames == 1) {
                            GameCanvas.playSound(12);
                        }
                        attackNearby();
                        if (y > z) {
                            y = z;
                            // The screen shakes only on the first landing tick; the player stays
                            // grounded 3 more ticks before recovering.
                            if (animCounter == 0) {
                                Actor.scene.shake(2);
                            }
                            animCounter++;
                        }
                        if (animCounter > 3) {
                            setNextState(5);
                        }
                        break;
                    case 28:
                        // The standing extra turns the actor around and aims again. With the
                        // moving extra also used it continues into 29 after 5 frames; otherwise it
                        // returns to the rise frame 7 after 3.
                        if (movingExtraUsed && stateFrames > 5) {
                            setAnimFrame((byte) 29);
                            flipFacing();
                            aimAtTarget();
                            break;
                        }
                        if (stateFrames > 3) {
                            flipFacing();
                            aimAtTarget();
                            setAnimFrame((byte) 7);
                        }
                        break;
                    case 29:
                        if (isAnimDone()) {
                            if (!movingExtraUsed) {
                                setAnimFrame((byte) 11);
                            } else {
                                setAnimFrame((byte) 13);
                            }
                        }
                        break;
                }
                break;
            case 3:
                attackNearby();
                if (isAnimDone()) {
                    // hitFlag is set by attackNearby when any hit landed during this attack. A hit
                    // moves to the next combo step: frames 4, 20 and 21 in enterState, then a
                    // fourth step wraps to 0 there. A miss resets it.
                    if (hitFlag) {
                        combo++;
                    } else {
                        combo = 0;
                    }
                    setNextState(0);
                }
                break;
            case 4:
                attackNearby();
                if (y > z) {
                    y = z;
                    setNextState(5);
                }
                break;
            case 5:
                switch (sprite.playingState) {
                    case 9:
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 10);
                        }
                        break;
                    case 10:
                        if (isAnimDone()) {
                            setNextState(0);
                        }
                        break;
                }
                break;
            case 6:
                if (isAnimDone()) {
                    setAnimFrame((byte) 5);
                }
                // In the blocked state 6 a fresh press of key 32 starts the counter state 7.
                // Without one, the actor returns to state 0 after 20 ticks.
                if ((GameCanvas.pressedKeys & 32) != 0) {
                    setNextState(7);
                }
                if (stateTicks > 20) {
                    setNextState(0);
                }
                break;
            case 7:
                attackNearby();
                // The counter switches to frame 25 on tick 9 and ends after tick 15, hitting
                // nearby actors all the time.
                if (stateTicks == 9) {
                    setAnimFrame((byte) 25);
                    GameCanvas.playSound(10);
                    break;
                }
                if (stateTicks > 15) {
                    setNextState(0);
                }
                break;
            case 8:
                if (isAnimDone()) {
                    // With no lives left, credits is spent to choose between game states 8 and
                    // 15; otherwise one life is used and the player respawns through state 12.
                    if (GameCanvas.lives <= 0) {
                        GameCanvas.credits--;
                        if (GameCanvas.credits > 0) {
                            GameCanvas.instance.setNextState(8);
                            break;
                        }
                        GameCanvas.instance.setNextState(15);
                        break;
                    }
                    GameCanvas.lives--;
                    GameCanvas.resetPlayer();
                    setNextState(12);
                }
                break;
            case 9:
                if (isAnimDone()) {
                    setNextState(0);
                }
                attackNearby();
                break;
            case 10:
                // A new press with uses left restarts state 10 and returns. Otherwise a bullet
                // follows every 4 ticks after the one from enterState, and after the second the
                // state ends 3 ticks later: at most three bullets per press, each spending one
                // use.
                if ((GameCanvas.pressedKeys & 32) != 0 && specialTimer > 0) {
                    GameCanvas.consumeInput();
                    setNextState(10);
                    return;
                }
                if (stateTicks > 3) {
                    spawnBullet();
                    subState++;
                    stateTicks = 0;
                }
                if (subState > 1 && stateTicks > 2) {
                    setNextState(0);
                }
                break;
            case 11:
                switch (sprite.playingState) {
                    case 10:
                        if (isAnimDone()) {
                            setNextState(0);
                        }
                        break;
                    case 15:
                        // A knockdown lands with a shake. With timer left it gets up (16), and a
                        // press after its first frame turns that into the rising attack, state 20.
                        // With none left, state 8 is death.
                        if (y > z) {
                            y = z;
                            Actor.scene.shake(2);
                            if (timer > 0) {
                                setAnimFrame((byte) 16);
                            } else {
                                setNextState(8);
                            }
                        }
                        break;
                    case 16:
                        if (stateFrames > 1 && (GameCanvas.pressedKeys & 32) != 0) {
                            setNextState(20);
                        }
                        if (stateFrames > 5) {
                            setAnimFrame((byte) 10);
                        }
                        break;
                    case 36:
                        if (y > z) {
                            y = z;
                            Actor.scene.shake(2);
                            if (timer > 0) {
                                setAnimFrame((byte) 16);
                            } else {
                                setNextState(8);
                            }
                        }
                        break;
                }
                break;
            case 12:
                // Respawn landing: the scene lock set in enterState is released here.
                if (y > z) {
                    GameCanvas.vibrate(0);
                    y = z;
                    setNextState(5);
                    Actor.scene.locked = false;
                    Actor.scene.shake(2);
                }
                break;
            case 13:
                if (isAnimDone()) {
                    setNextState(0);
                }
                break;
            case 17: {
                Actor held = null;
                if (pendingTarget > 0) {
                    held = GameCanvas.entities[pendingTarget];
                }
                // When nobody is held, or the held actor has left its held state, the hold is
                // broken from this side; with nobody held, nothing below runs.
                if (held == null || held.kind == 1 && held.curState != 10
                        || held.kind == 12 && held.curState != 11
                        || held.kind == 19 && held.curState != 8
                        || held.kind == 2 && held.curState != 5
                        || held.kind == 16 && held.curState != 8) {
                    resolveCancel();
                    if (held == null) {
                        break;
                    }
                }
                // A hold lasts at most 30 frames unless the throw (33) is playing. Then both sides
                // let go.
                if (stateFrames > 30 && Actor.player.sprite.playingState != 33) {
                    subState = 0;
                    resolveCancel();
                    held.resolveCancel();
                    break;
                }
                switch (sprite.playingState) {
                    case 31:
                    case 32:
                        // Pressing the direction that turns away from the held actor lets go.
                        if ((facingSign() < 0 && (GameCanvas.pressedKeys & 2) != 0)
                                || (facingSign() > 0 && (GameCanvas.pressedKeys & 1) != 0)) {
                            subState = 0;
                            resolveCancel();
                            held.resolveCancel();
                            break;
                        }
                        if (GameCanvas.wasSelectPressed()) {
                            setAnimFrame((byte) 33);
                        } else if ((GameCanvas.pressedKeys & 32) != 0 && sprite.playingState != 32) {
                            // Up to two hits are made while the held actor has at least 4 timer.
                            // The next press, or a weak victim, sets subState 2, and releaseHold
                            // then finishes with the third combo step.
                            if (subState < 2 && held.timer >= 4) {
                                setAnimFrame((byte) 32);
                                subState++;
                                forceAttack(held);
                                stateTicks = 0;
                            } else {
                                subState = 2;
                                resolveCancel();
                                held.resolveCancel();
                            }
                        }
                        if (sprite.playingState == 32 && isAnimDone()) {
                            setAnimFrame((byte) 31);
                        }
                        break;
                    case 33:
                        // The throw lands with the actor turned around and the held actor moved to
                        // the new front, facing the player.
                        if (y > z) {
                            y = z;
                            flipFacing();
                            setAnimFrame((byte) 31);
                            held.x = x + (facingSign() * 2816);
                            held.faceTowards(Actor.player);
                        }
                        break;
                }
                break;
            }
            case 19:
                // Level clear: frame 37 at tick 10, the message and sound at tick 25, and
                // GameCanvas state 7 after tick 60. levelIndex 6 gets different text.
                if (stateTicks == 10) {
                    setAnimFrame((byte) 37);
                } else if (stateTicks == 25) {
                    Actor msg = GameCanvas.acquireSprite(13);
                    if (msg != null) {
                        msg.timer = 40;
                        if (GameCanvas.levelIndex == 6) {
                            msg.text = "THE NIGHTMARE&IS OVER!";
                        } else {
                            msg.text = "LEVEL CLEARED";
                        }
                        msg.setAnimFrame((byte) 2);
                    }
                    GameCanvas.playSound(2);
                }
                if (stateTicks > 60) {
                    GameCanvas.instance.setNextState(7);
                }
                break;
            case 20:
                attackNearby();
                if (y > z) {
                    y = z;
                    setNextState(5);
                }
                break;
            case 21: {
                // Being held by an enemy: presses are counted in subState. Kind 2 holds while in
                // state 6 and kind 12 while playing 14. When the holder lets go, or
                // pendingAttacker is unset, the actor drops to state 5.
                tryDodge();
                if ((GameCanvas.pressedKeys & 32) != 0) {
                    subState++;
                    GameCanvas.consumeInput();
                }
                boolean held = false;
                if (pendingAttacker > 0) {
                    Actor holder = GameCanvas.entities[pendingAttacker];
                    switch (holder.kind) {
                        case 2:
                            if (holder.curState == 6) {
                                held = true;
                            }
                            break;
                        case 12:
                            if (holder.sprite.playingState == 14) {
                                held = true;
                            }
                            break;
                    }
                }
                if (!held) {
                    setNextState(5);
                }
                switch (sprite.playingState) {
                    case 14:
                        if (stateFrames > 5) {
                            setAnimFrame((byte) 35);
                        }
                        break;
                    case 35:
                        // Two presses while playing 35 break free into state 22.
                        if (subState > 1) {
                            setNextState(22);
                        }
                        break;
                }
                break;
            }
            case 22:
                switch (sprite.playingState) {
                    case 8:
                        if (y > z) {
                            y = z;
                            setNextState(5);
                        }
                        break;
                    case 28:
                        if (stateFrames > 2) {
                            setAnimFrame((byte) 30);
                        }
                        break;
                    case 30:
                        if (isAnimDone()) {
                            setAnimFrame((byte) 8);
                        }
                        break;
                }
                break;
            case 23:
                if (stateTicks > 30) {
                    setNextState(12);
                }
                break;
            case 24:
                // State 24 follows a hit by kind 21: frame 38 for 15 frames, then 16, then state 0
                // after 5 more. The marker from enterState is removed there.
                switch (sprite.playingState) {
                    case 16:
                        if (stateFrames > 5) {
                            setNextState(0);
                            cancelChild();
                        }
                        break;
                    case 38:
                        if (stateFrames > 15) {
                            setAnimFrame((byte) 16);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * True while the player is in state 2 or 9 or plays state 21. applyHit uses it for the sound,
     * and the death and knock choices use it for the animation.
     */
    private final boolean isRangedTarget() {
        if (Actor.player.curState != 2 && Actor.player.sprite.playingState != 21 && Actor.player.curState != 9) {
            return false;
        }
        return true;
    }

    private final boolean tryDodge() {
        // A dodge needs skills[1], a tap within the window, and a state outside 8, 11 and 2; in
        // state 5 only after its first 2 ticks.
        if (GameCanvas.skills[1] && tryEvadeWindow()
                && curState != 8 && curState != 11
                && (curState != 5 || stateTicks > 2) && curState != 2) {
            setNextState(4);
            return true;
        }
        return false;
    }

    private final boolean tryEvadeWindow() {
        // lastTapTime is zeroed so that one tap of key 4 allows only one dodge.
        if ((GameCanvas.pressedKeys & 32) != 0 && System.currentTimeMillis() - lastTapTime < 1500) {
            lastTapTime = 0L;
            return true;
        }
        return false;
    }

    private final boolean tryFlee() {
        // Needs skill 2 and a press of key 64, and is refused in states 9 and 2. timer must exceed
        // 3 because enterState state 9 takes 3.
        if (GameCanvas.skills[2] && (GameCanvas.pressedKeys & 64) != 0
                && curState != 9 && timer > 3 && curState != 2) {
            setNextState(9);
            return true;
        }
        return false;
    }

    private final void aimAtTarget() {
        // Without a target in range, the jump goes straight ahead at 3 pixels per tick with no
        // lane change.
        Actor t = findNearestTarget();
        if (t != null) {
            aimAt(t.x, t.z, 768);
        } else {
            velX = 768 * facingSign();
            dy = 0;
        }
    }

    /**
     * Splits speed between velX and dy in proportion to the x and z distances, so their sizes add
     * up to about speed. Example: dx 3000, dz 1000 and speed 768 give velX 576 and dy 192.
     */
    private final void aimAt(int tx, int tz, int speed) {
        int dist = Math.abs(tx - x) + Math.abs(tz - z);
        velX = (speed * (tx - x)) / dist;
        dy = (speed * (tz - z)) / dist;
    }

    private final boolean isInRange() {
        // Same lane, less than 18 pixels apart horizontally and less than 4 pixels apart in
        // height.
        if (depthDistance(Actor.player) == 0
                && Math.abs(x - Actor.player.x >> 8) < 18
                && Math.abs(y - Actor.player.y >> 8) < 4) {
            return true;
        }
        return false;
    }

    private final Actor findNearestTarget() {
        int bestDist = 45;
        Actor best = null;
        byte[] group = GameCanvas.tileEntityIds[GameCanvas.tileIndex];
        for (int i = 0; i < group.length; i++) {
            Actor t = GameCanvas.entities[group[i]];
            if (t != null && t.isActive()) {
                short k = t.kind;
                // Only the listed enemy kinds are candidates, and only when visible and ahead in
                // the facing direction; the metric is the horizontal distance from this actor on
                // screen, and 45 is the largest accepted.
                if ((k == 1 || k == 19 || k == 12 || k == 2 || k == 16) && Actor.scene.isInView(t)
                        && facingSign() * (t.x - x) > 0) {
                    int dist = Math.abs(t.screenX() - screenX());
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = t;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each bullet spends one use. With none left it spawns nothing, and using the last one ends
     * the special mode. The bullet starts 4 pixels ahead and 24 pixels above this actor's height,
     * facing the same way.
     */
    private final void spawnBullet() {
        if (specialTimer <= 0) {
            return;
        }
        Actor bullet = GameCanvas.acquireSprite(2);
        if (bullet != null) {
            bullet.activate();
            bullet.x = x + (facingSign() * 1024);
            bullet.z = z;
            bullet.y = y - 5120;
            bullet.y -= 1024;
            bullet.setRenderFlags(renderFlags);
            bullet.setAnimFrame((byte) 0);
        }
        specialTimer--;
        GameCanvas.needsRedraw = true;
        if (specialTimer <= 0) {
            specialMode = -1;
        }
        GameCanvas.playSound(7);
    }

    private final void onHeroHit() {
        // hurtFrames 10 drives one redraw in updateBehavior once it runs out.
        GameCanvas.hurtFrames = 10;
        GameCanvas.needsRedraw = true;
        // A hit while holding someone ends the hold on both sides, because pendingTarget holds the
        // victim's slot.
        if (pendingTarget > 0 && pendingTarget != slot) {
            resolveCancel();
            Actor t = GameCanvas.entities[pendingTarget];
            if (t != null) {
                t.resolveCancel();
            }
            pendingTarget = -1;
        }
        boolean knockedDown = false;
        // Knockdown (state 11) follows hits from the listed attacker kinds, any hit while
        // airborne, and any hit in states 1, 2, 4, 21 or 17 or with no timer left. Otherwise kind
        // 21 causes state 24 and other hits a short flinch, state 1.
        if (target.kind == 19 || target.kind == 17
                || (target.kind == 20 && target.sprite.playingState == 0)
                || (target.kind == 12 && target.sprite.playingState != 14)
                || target.kind == 2 || target.kind == 8
                || target.kind == 0 || target.kind == 6 || target.kind == 16
                || verticalGap() > 0) {
            knockedDown = true;
        }
        if (timer <= 0 || curState == 1 || curState == 2 || curState == 4 || curState == 21 || curState == 17) {
            knockedDown = true;
        }
        if (knockedDown) {
            if (target.kind == 2 && target.sprite.playingState == 7) {
                Actor.player.flipFacing();
            }
            setNextState(11);
        } else if (target.kind == 21) {
            setNextState(24);
        } else if (curState == 21) {
            setAnimFrame((byte) 14);
        } else {
            setNextState(1);
        }
    }

    private final boolean heroCanBeHit() {
        // No hits in the listed action states, for 7 ticks after getting up from a knockdown, for
        // 17 ticks after the respawn state 12, when state 11 is already queued, or while cooldown
        // is positive.
        if (curState != 9 && curState != 7 && curState != 6 && curState != 11 && curState != 8 && curState != 12
                && (curState != 2 || sprite.playingState != 13) && curState != 20 && curState != 4
                && (prevState != 11 || curState != 0 || stateTicks >= 7) && nextState != 11
                && (prevState != 12 || stateTicks >= 17) && cooldown <= 0) {
            return true;
        }
        return false;
    }

    private final void clampToScreen() {
        // Tests the position after this tick's move. velX stops within 7 pixels of either view
        // edge. dy stops below pixelHeight and above 70 pixels of lane. Example: view x 200 and x
        // at 320 pixels moving 3 right give 323, past 321, so velX becomes 0.
        int xi = x + velX >> 8;
        int zi = z + dy >> 8;
        if ((velX > 0 && xi > Actor.scene.getViewX() + 128 - 7)
                || (velX < 0 && xi < Actor.scene.getViewX() + 7)) {
            velX = 0;
        }
        if ((dy > 0 && zi > TileScene.pixelHeight)
                || (dy < 0 && zi < 70)) {
            dy = 0;
        }
    }

    /**
     * The same limits for update's moveX and moveY. The lane limit applies only in state 0, where
     * updateBehavior keeps z equal to y, which is why z + moveY can stand in for y.
     */
    private final void computeClampFlags() {
        clampedX = false;
        clampedY = false;
        int xi = x + moveX >> 8;
        int zi = z + moveY >> 8;
        if ((moveX > 0 && xi > Actor.scene.getViewX() + 128 - 7)
                || (moveX < 0 && xi < Actor.scene.getViewX() + 7)) {
            clampedX = true;
        }
        if (curState == 0 && ((moveY > 0 && zi > TileScene.pixelHeight)
                || (moveY < 0 && zi < 70))) {
            clampedY = true;
        }
    }

    /**
     * Entry routine for sprite set 1. It faces the player first, then sets each state's frame and
     * data.
     */
    private final void chooseAttack() {
        faceTowards(Actor.player);
        switch (curState) {
            case 0:
                pickEntry(animTableA, tableIdx);
                setAnimFrame((byte) 0);
                break;
            case 1:
                setAnimFrame((byte) (3 + variant));
                break;
            case 2:
                setAnimFrame((byte) 4);
                break;
            case 3:
                // params[3] selects the attack: 0 always uses the melee frame 12, and 2 throws
                // (14) once and then becomes 1. With 1 it throws only when 30 pixels or more
                // (7680) away and randomRange(-10, 10) is not positive; otherwise it uses melee.
                if (params[3] == 0) {
                    setAnimFrame((byte) 12);
                } else if (params[3] == 2) {
                    setAnimFrame((byte) 14);
                    params[3] = 1;
                } else if (Math.abs(x - Actor.player.x) >= 7680
                        && GameCanvas.randomRange(-10, 10) <= 0) {
                    setAnimFrame((byte) 14);
                } else {
                    setAnimFrame((byte) 12);
                }
                break;
            case 4:
                setAnimFrame((byte) 13);
                Actor.player.faceTowards(this);
                if (Actor.player.curState != 11) {
                    // The grabbed player is placed 11 pixels in front and one unit nearer in z,
                    // unless it is already knocked down.
                    Actor.player.x = x + (facingSign() * 2816);
                    Actor.player.y = y;
                    Actor.player.z = z - 1;
                }
                break;
            case 6:
                // With no timer left and not isFinalPhase, death frames 20 or 17 depending on the
                // player's state. Otherwise knock frames 15 or 16, facing the attacker.
                if (timer <= 0 && !isFinalPhase()) {
                    if (isRangedTarget()) {
                        setAnimFrame((byte) 20);
                    } else {
                        setAnimFrame((byte) 17);
                    }
                } else {
                    faceTowards(target);
                    if (!isRangedTarget() && target.kind != 17) {
                        setAnimFrame((byte) 15);
                    } else {
                        setAnimFrame((byte) 16);
                    }
                }
                break;
            case 7:
                // A weak actor (timer under 8) may play the trapped sequence. params[1] == 1
                // forces it once from tick 51, which skips the teleport in updateChase and waits
                // for frame 18 to finish; params[1] is then cleared.
                if (GameCanvas.randomRange(0, 7) > 5 && timer < 8) {
                    trapped = true;
                } else {
                    trapped = false;
                }
                if (!trapped) {
                    setAnimFrame((byte) (5 + variant));
                } else {
                    setAnimFrame((byte) 19);
                }
                if (params[1] == 1) {
                    trapped = true;
                    stateTicks = 51;
                    setAnimFrame((byte) 18);
                    params[1] = 0;
                }
                break;
            case 10:
                setAnimFrame((byte) 22);
                break;
            case 12:
                setAnimFrame((byte) 24);
                spawnMarker(40);
                break;
            case 13:
                // The walk-back target is near the edge on the actor's own side, moved inward by
                // stagger.
                if (screenX() < 64) {
                    targetX = 20 + stagger;
                } else {
                    targetX = 108 - stagger;
                }
                setAnimFrame((byte) 11);
                break;
            case 14:
                setAnimFrame((byte) 1);
                break;
        }
    }

    private final boolean isNotBusy() {
        if (curState != 6 && curState != 14) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick logic for kind 1. z follows y, except while held by the player (state 10, just in
     * front in z) and while riding (14).
     */
    private final void updateChase() {
        if (curState == 10) {
            z = Actor.player.z + 1;
        } else if (curState != 14) {
            z = y;
        }
        int dist = depthDistance(Actor.player);
        // Off the 0 to 123 pixel strip, outside states 13, 6 and 10, the actor is sent back on
        // screen with state 13. Young actors (age up to 50) are exempt unless params[3] is 2.
        if (!(screenX() >= 0 && screenX() <= 123 || curState == 13 || curState == 6 || curState == 10
                || age <= 50 && params[3] != 2)) {
            setNextState(13);
            return;
        }
        switch (curState) {
            case 0:
                // params[3] == 2 turns every scheduled step into an attack.
                if (tryTableStep(animTableA, tableIdx) && params[3] == 2) {
                    setNextState(3);
                }
                break;
            case 1:
                faceTowards(Actor.player);
                // Outside the lane it walks on frame 6 or 4. In the lane within 50 pixels it
                // attacks. State 1 gives up after 56 ticks.
                if (dist > 0) {
                    setAnimFrame((byte) 6);
                } else if (dist < 0) {
                    setAnimFrame((byte) 4);
                } else {
                    setAnimFrame((byte) (3 + variant));
                    if ((Math.abs(x - Actor.player.x) >> 8) < 50) {
                        setNextState(3);
                    }
                }
                if (stateTicks > 56) {
                    setNextState(0);
                }
                break;
            case 2:
                if (subState == 0) {
                    if ((y >> 8) > TileScene.pixelHeight) {
                        setAnimFrame((byte) 6);
                    }
                    // Leaving: after more than 8 pixels of lane difference or 16 frames it walks
                    // normally. At tick 60 it turns to the player's lane, and it returns to state
                    // 0 once in that lane.
                    if (dist > 8 || stateFrames > 16) {
                        setAnimFrame((byte) (3 + variant));
                        subState++;
                    }
                } else if (subState == 1) {
                    if (stateTicks == 60) {
                        if (z > Actor.player.z) {
                            setAnimFrame((byte) 6);
                        } else {
                            setAnimFrame((byte) 4);
                        }
                        subState++;
                        faceTowards(Actor.player);
                    }
                } else if (dist == 0) {
                    setNextState(0);
                }
                break;
            case 3:
                if (sprite.playingState == 12) {
                    tryAttack();
                    // Melee lasts 5 + stagger / 2 frames, so the stagger also varies attack length.
                    if (stateFrames > 5 + stagger / 2) {
                        setNextState(0);
                    }
                } else if (sprite.playingState == 14) {
                    // The throw releases an object from group 0 on ticks 4 and 10, 30 pixels
                    // (7680) above the ground line and facing the same way.
                    if (stateTicks == 4 || stateTicks == 10) {
                        Actor part = GameCanvas.acquireSprite(0);
                        if (part != null) {
                            part.x = x;
                            part.z = z;
                            part.y = z - 7680;
                            part.setRenderFlags(renderFlags);
                            part.setAnimFrame((byte) 0);
                        }
                    }
                    if (isAnimDone()) {
                        setNextState(0);
                    }
                }
                break;
            case 4:
                if (stateTicks > 3) {
                    setNextState(0);
                }
                break;
            case 6:
                if (sprite.playingState == 15) {
                    if (isAnimDone()) {
                        setNextState(0);
                    }
                } else if (sprite.playingState == 16) {
                    attackNearby();
                    if (isAnimDone()) {
                        // After its knock animation a set-1 actor goes to state 12, a pause of 15
                        // + stagger ticks, or to state 0, chosen by randomRange(0, 10) > 5.
                        if (GameCanvas.randomRange(0, 10) > 5) {
                            setNextState(12);
                        } else {
                            setNextState(0);
                        }
                    }
                } else if (sprite.playingState == 17 || sprite.playingState == 20) {
                    tryEffect();
                    if (isAnimDone()) {
                        finish();
                    }
                }
                break;
            case 7:
                if (!trapped) {
                    if (stateTicks > 50) {
                        setNextState(0);
                    }
                } else if (stateTicks < 50) {
                    if (isAnimDone()) {
                        setAnimFrame((byte) 21);
                    }
                } else if (stateTicks == 50) {
                    // At tick 50 the trapped actor reappears within 30 pixels of the player and 70
                    // to 90 pixels high. On the next tick z is set to y again.
                    x = Actor.player.x + (GameCanvas.randomRange(-30, 30) << 8);
                    y = 70 + GameCanvas.randomRange(0, 20) << 8;
                    setAnimFrame((byte) 18);
                } else if (isAnimDone()) {
                    setNextState(0);
                }
                break;
            case 10:
                if (sprite.playingState == 23 && isAnimDone()) {
                    setAnimFrame((byte) 22);
                }
                break;
            case 12:
                if (stateTicks > 15 + stagger) {
                    setNextState(0);
                }
                break;
            case 13:
                if (!Actor.scene.isInView(this)) {
                    faceTowards(Actor.player);
                }
                if (offsetFrom(targetX, nearDist) == 0) {
                    setNextState(0);
                }
                break;
            case 14:
                if (sprite.playingState == 1) {
                    // While riding (frame 1) it keeps to its partner, 10 pixels lower. Once the
                    // partner clears its own link it falls (frame 2) and returns to state 0 on
                    // landing.
                    if (partner.partner == null) {
                        setAnimFrame((byte) 2);
                    } else {
                        x = partner.x;
                        y = partner.y + 2560;
                        z = partner.z + 1;
                    }
                } else if (sprite.playingState == 2) {
                    if (y > z) {
                        y = z;
                        setNextState(0);
                    }
                }
                break;
        }
    }

    private final void resetTarget() {
        pendingTarget = -1;
        setNextState(0);
    }

    private final void handleDefense() {
        // During a held hit it only flinches (23) while timer remains. Without timer, both hold
        // sides are cancelled. resolveCancel queues state 0 first and setNextState(6) then
        // replaces it, so the order of these two lines decides the result.
        if (hitPass) {
            if (timer > 0) {
                setAnimFrame((byte) 23);
            } else {
                resolveCancel();
                setNextState(6);
                Actor.player.resolveCancel();
            }
        } else {
            setNextState(6);
        }
    }

    /**
     * Per-tick logic for kind 3. params: [0] delay, [1] follow-up slot, [2] survivor limit, [3]
     * count, [4] onward slots to load. While the player overlaps, subState is set to params[0]
     * again each tick, so a positive delay only runs down after contact ends. Frame 1, which
     * another guard sets on its follow-up, fires the load at once.
     */
    private final void updateGuard() {
        if (sprite.playingState == 0 && subState != -2) {
            if (overlapsActor(Actor.player)) {
                subState = params[0];
            }
        } else if (sprite.playingState == 1) {
            subState = 0;
            setAnimFrame((byte) 0);
        }
        if (subState > 0) {
            subState--;
        } else if (subState == 0) {
            int count = params[3];
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    int spawnId = params[4 + i];
                    if (GameCanvas.entities[spawnId] == null) {
                        GameCanvas.loadEntities(false, spawnId);
                    }
                }
            }
            // With no follow-up the guard finishes. Otherwise it waits in -2 until at most
            // params[2] of its loaded actors are active, then activates the follow-up on frame 1
            // and finishes.
            if (params[1] <= 0) {
                finish();
            } else {
                subState = -2;
            }
        } else if (subState == -2) {
            int count = params[3];
            int alive = 0;
            for (int i = 0; i < count; i++) {
                int spawnId = params[4 + i];
                if (GameCanvas.entities[spawnId] != null && GameCanvas.entities[spawnId].isActive()) {
                    alive++;
                }
            }
            if (alive <= params[2]) {
                int spawnId = params[1];
                GameCanvas.loadEntities(false, spawnId);
                GameCanvas.entities[spawnId].activate();
                GameCanvas.entities[spawnId].setAnimFrame((byte) 1);
                finish();
            }
        }
    }

    /**
     * Per-tick logic for kind 4. It falls on frame 0 and is removed at its first contact after 5
     * frames. On landing it rests on frame 1 for 20 frames, then it is removed.
     */
    private final void updateIdle() {
        switch (sprite.playingState) {
            case 0:
                if (stateFrames > 5 && tryAttack()) {
                    die();
                }
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) 1);
                }
                break;
            case 1:
                if (stateFrames > 20) {
                    die();
                }
                break;
        }
    }

    /**
     * Per-tick logic for kind 5. The item type is a group of three frames (0, 3, 6, 9 plus 1 and
     * plus 2). While visible it has a shadow and bounces. Touching a player with timer left sends
     * it flying toward a screen corner on the third frame of its group, after applying its effect.
     */
    private final void updatePickup() {
        if (childSlot < 0 && sprite.playingState != 2 && sprite.playingState != 5 && sprite.playingState != 8) {
            spawnChild();
        }
        despawnIfFar();
        switch (sprite.playingState) {
            case 0:
            case 3:
            case 6:
            case 9:
                // (gap - 3840) >> 9 is 0 for a height from 15 up to 17 pixels, so the frame
                // changes in that band or on the ground.
                if (stateFrames > 3 && ((verticalGap() - 3840 >> 9) == 0 || verticalGap() <= 0)) {
                    setAnimFrame((byte) (sprite.playingState + 1));
                }
                break;
            case 1:
            case 4:
            case 7:
            case 10:
                // Resting frames return to the bounce frame at most twice; frame 7's item bounces
                // without limit.
                if (stateFrames > 3 && (verticalGap() - 3840 >> 9) == 0
                        && (subState < 2 || sprite.playingState == 7)) {
                    subState++;
                    setAnimFrame((byte) (sprite.playingState - 1));
                }
                if (overlapsActor(Actor.player) && Actor.player.timer > 0) {
                    releaseChild();
                    if (sprite.playingState == 1) {
                        // Frame 1 adds 9 timer up to getMaxHealth, and shows hint 5 once. Frame 4
                        // counts coins, and reaching the next threshold gives a life and a 1UP
                        // message. Frame 7 shows hint 6 plus levelIndex for levels up to 3. Frame
                        // 10 spawns a kind from group 12 at the player's x.
                        aimTowards(30 + Actor.scene.getViewX() << 8, 6 + Actor.scene.getViewY() << 8);
                        Actor.player.timer += 9;
                        if (Actor.player.timer > GameCanvas.getMaxHealth(Actor.player)) {
                            Actor.player.timer = GameCanvas.getMaxHealth(Actor.player);
                        }
                        GameCanvas.keys++;
                        // Hint 5 appears only on the first pickup of this kind.
                        if (!GameCanvas.healthHintShown) {
                            showHint(5);
                            GameCanvas.healthHintShown = true;
                        }
                    } else if (sprite.playingState == 4) {
                        aimTowards(107 + Actor.scene.getViewX() << 8, 3 + Actor.scene.getViewY() << 8);
                        GameCanvas.coins++;
                        if (GameCanvas.coins == GameCanvas.thresholds[GameCanvas.nextThreshold]) {
                            GameCanvas.lives++;
                            GameCanvas.nextThreshold++;
                            Actor eff = GameCanvas.acquireSprite(13);
                            if (eff != null) {
                                eff.x = x;
                                eff.y = y - 1280;
                                eff.z = 25600;
                                eff.text = "1UP";
                                eff.timer = 10;
                                eff.setAnimFrame((byte) 4);
                            }
                        }
                        // Hint 2 appears only once.
                        if (!GameCanvas.coinHintShown) {
                            showHint(2);
                            GameCanvas.coinHintShown = true;
                        }
                    } else if (sprite.playingState == 7) {
                        aimTowards(30 + Actor.scene.getViewX() << 8, 6 + Actor.scene.getViewY() << 8);
                        int level = GameCanvas.levelIndex;
                        if (level <= 3) {
                            showHint(6 + level);
                        }
                    } else if (sprite.playingState == 10) {
                        aimTowards(107 + Actor.scene.getViewX() << 8, 3 + Actor.scene.getViewY() << 8);
                        Actor ent = GameCanvas.acquireSprite(12);
                        if (ent != null) {
                            ent.setAnimFrame((byte) 8);
                            ent.x = Actor.player.x;
                            ent.y = 17152;
                            ent.z = ent.y;
                            // A partner equal to reserveActor lets updateLurk trigger without
                            // player contact.
                            ent.partner = GameCanvas.reserveActor;
                        }
                    }
                    setAnimFrame((byte) (sprite.playingState + 1));
                    GameCanvas.playSound(0);
                    GameCanvas.needsRedraw = true;
                }
                break;
            case 2:
            case 5:
            case 8:
            case 11:
                x += velX;
                y += dy;
                break;
        }
    }

    /**
     * Opens the first active hint actor whose slot is above the player's and whose params[0]
     * equals hintId, and pauses the game with it. With no match nothing happens.
     */
    private final void showHint(int hintId) {
        int i = 0;
        while (i < GameCanvas.entities.length) {
            Actor other = GameCanvas.entities[i];
            if (other == null || other.slot <= Actor.player.slot || !other.isActive()
                    || other.kind != 26 || other.params[0] != hintId) {
                i++;
                continue;
            }
            other.activate();
            other.setAnimFrame((byte) 1);
            GameCanvas.paused = true;
            GameCanvas.pausedActor = other;
            break;
        }
    }

    /**
     * Fixed upward speed of 8 pixels per tick, with velX scaled so x covers its distance in the
     * same number of ticks as y, both measured from the player's position. Example: 40 pixels left
     * and 80 pixels up give -2048 * -10240 / -20480, a velX of -1024.
     */
    private final void aimTowards(int tx, int ty) {
        velX = (-2048 * (tx - Actor.player.x)) / (ty - Actor.player.y);
        dy = -2048;
    }

    /**
     * Per-tick logic for kind 11. The shot hits while travelling and is removed once out of view.
     * After a hit it plays frame 1 to the end.
     */
    private final void updateRelease() {
        switch (sprite.playingState) {
            case 0:
                if (!Actor.scene.isInView(this)) {
                    die();
                }
                attackNearby();
                break;
            case 1:
                if (isAnimDone()) {
                    die();
                }
                break;
        }
    }

    /**
     * Per-tick logic for kind 6. For its first 3 frames it can hit enemies and the player. It
     * shakes the view on frame 1 and is removed at the end of its animation.
     */
    private final void updateSpecial() {
        if (sprite.playingState == 0) {
            if (stateFrames < 4) {
                attackNearby();
                tryAttack();
            }
            if (stateFrames == 1) {
                GameCanvas.playSound(5);
                GameCanvas.vibrate(1);
                Actor.scene.shake(2);
            }
            if (isAnimDone()) {
                die();
            }
        }
    }

    // Removes the item once it is far away from the player.
    private final void despawnIfFar() {
        // 43520 is 170 pixels horizontally and 23040 is 90 pixels in height. The test is skipped
        // while the player is in the respawn state 12.
        if (Actor.player.curState != 12
                && (Math.abs(x - Actor.player.x) > 43520 || Math.abs(y - Actor.player.y) > 23040)) {
            die();
            return;
        }
    }

    /**
     * Per-tick logic for kind 7. Frame groups of three as in kind 5, plus frames 12 to 15 for the
     * shots that updateBehavior throws.
     */
    private final void updateFly() {
        despawnIfFar();
        switch (sprite.playingState) {
            case 0:
            case 3:
            case 6:
            case 9:
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) (sprite.playingState + 1));
                }
                break;
            case 1:
            case 4:
            case 7:
            case 10:
                // Collecting needs a press of key 32 while overlapping a player in state 0. Frame
                // 1 gives 15 bullets (mode 0), frame 7 and frame 10 one shot each (modes 2 and 3).
                if ((GameCanvas.pressedKeys & 32) != 0 && overlapsActor(Actor.player) && Actor.player.curState == 0) {
                    GameCanvas.consumeInput();
                    switch (sprite.playingState) {
                        case 1:
                            specialMode = 0;
                            specialTimer = 15;
                            break;
                        case 4: {
                            // Frame 4 starts mode 1 for 99 ticks and replaces each visible enemy
                            // on sets 1, 2 or 12 with a group-3 actor that keeps its slot in
                            // ownerSlot. The enemy is deactivated, and updateFight brings it back.
                            specialMode = 1;
                            specialTimer = 99;
                            byte[] group = GameCanvas.tileEntityIds[GameCanvas.tileIndex];
                            for (int i = 0; i < group.length; i++) {
                                Actor enemy = GameCanvas.entities[group[i]];
                                if (enemy != null && enemy.isActive() && Actor.scene.isInView(enemy)
                                        && (enemy.sprite.spriteSet == 1 || enemy.sprite.spriteSet == 2
                                        || enemy.sprite.spriteSet == 12)) {
                                    Actor frozen = GameCanvas.acquireSprite(3);
                                    if (frozen != null) {
                                        frozen.x = enemy.x;
                                        frozen.y = enemy.y;
                                        frozen.z = enemy.z;
                                        frozen.ownerSlot = enemy.slot;
                                        if (enemy.verticalGap() == 0) {
                                            frozen.setAnimFrame((byte) 0);
                                        } else {
                                            frozen.setAnimFrame((byte) 1);
                                        }
                                        frozen.setNextState(0);
                                        enemy.deactivate();
                                    }
                                }
                            }
                            break;
                        }
                        case 7:
                            specialMode = 2;
                            specialTimer = 1;
                            break;
                        case 10:
                            specialMode = 3;
                            specialTimer = 1;
                            break;
                    }
                    GameCanvas.playSound(6);
                    Actor.player.setNextState(5);
                    setAnimFrame((byte) (sprite.playingState + 1));
                    aimTowards(77 + Actor.scene.getViewX() << 8, 6 + Actor.scene.getViewY() << 8);
                    GameCanvas.needsRedraw = true;
                }
                break;
            case 2:
            case 5:
            case 8:
            case 11:
                x += velX;
                y += dy;
                break;
            case 12:
                // A thrown shot on frame 12 has its vertical speed cleared each tick and hits
                // while it flies. Frame 13 arcs down, 14 rolls on, and 15 bursts after 10 frames.
                curB = 0;
                attackNearby();
                break;
            case 13:
                if (stateFrames > 5) {
                    attackNearby();
                }
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) 14);
                }
                break;
            case 14:
                attackNearby();
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) 15);
                }
                break;
            case 15:
                if (stateFrames > 10) {
                    Actor eff = GameCanvas.acquireSprite(6);
                    if (eff != null) {
                        eff.x = x;
                        eff.y = y;
                        eff.z = z;
                    }
                    die();
                }
                break;
        }
    }

    private final void resumeWander() {
        switch (curState) {
            case 1:
                setAnimFrame((byte) 1);
                break;
        }
    }

    /**
     * Per-tick logic for the group-3 actors. State 0 stands in for an enemy frozen by mode 1;
     * state 1 is a falling rock from updateApproach.
     */
    private final void updateFight() {
        switch (curState) {
            case 0:
                subState++;
                switch (sprite.playingState) {
                    case 0:
                        // While the mode-1 timer lasts the placeholder waits. When it runs out it
                        // plays frame 3, and on that frame's fourth tick the enemy is reloaded in
                        // place and set to state 0.
                        if (specialTimer <= 0) {
                            setAnimFrame((byte) 3);
                            specialMode = -1;
                        }
                        break;
                    case 1:
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 0);
                        }
                        break;
                    case 2:
                        if (isAnimDone()) {
                            // Breaking the placeholder (frame 2, via goIdle) records reserveActor
                            // in the enemy's slot, so that enemy counts as finished for
                            // allSlotsReady.
                            GameCanvas.entities[ownerSlot] = GameCanvas.reserveActor;
                            die();
                        }
                        break;
                    case 3:
                        if (stateFrames == 4) {
                            GameCanvas.loadEntities(false, ownerSlot);
                            Actor restored = GameCanvas.entities[ownerSlot];
                            if (restored != null) {
                                switch (restored.kind) {
                                    case 1:
                                        restored.setNextState(0);
                                        break;
                                    case 2:
                                        restored.setNextState(0);
                                        break;
                                    case 12:
                                        restored.setNextState(0);
                                        break;
                                }
                                restored.x = x;
                                restored.y = y;
                                restored.z = z;
                            }
                        }
                        if (isAnimDone()) {
                            die();
                        }
                        break;
                }
                break;
            case 1:
                // The falling rock keeps a shadow, hits the player while falling, and on landing
                // drops its shadow and shakes the view with strength 6.
                if (childSlot < 0 && sprite.playingState != 3) {
                    spawnChild();
                }
                switch (sprite.playingState) {
                    case 1:
                        tryAttack();
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 3);
                            releaseChild();
                            Actor.scene.shake(6);
                        }
                        break;
                    case 3:
                        if (isAnimDone()) {
                            die();
                        }
                        if (stateFrames == 3) {
                            // On the third frame of its landing, an ownerSlot of 4 or more brings
                            // that actor back here with timer 10. 0 to 3 drops item group 3 *
                            // ownerSlot. Negative values drop nothing.
                            if (ownerSlot >= 4) {
                                Actor restored = GameCanvas.entities[ownerSlot];
                                if (restored == null) {
                                    restored = GameCanvas.loadEntities(false, ownerSlot);
                                }
                                restored.timer = 10;
                                restored.x = x;
                                restored.z = z;
                                restored.y = z;
                                switch (restored.kind) {
                                    case 19:
                                        restored.setNextState(3);
                                        break;
                                    default:
                                        restored.setNextState(0);
                                        break;
                                }
                                break;
                            }
                            if (ownerSlot >= 0) {
                                Actor item = GameCanvas.acquireSprite(4);
                                if (item != null) {
                                    item.setAnimFrame((byte) (3 * ownerSlot));
                                    item.x = x;
                                    item.y = y;
                                    item.z = z;
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * For sprite set 8 any hit starts frame 2, which updateFight turns into breaking the
     * placeholder.
     */
    private final void goIdle() {
        setAnimFrame((byte) 2);
    }

    private final boolean isNotWandering() {
        if (curState != 1 && sprite.playingState != 2) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick logic for kind 10. Opening (frame 1) releases params[1]'s actor into state 3, or
     * drops item group params[0]. Frames 4 and 6 ride a kind-19 partner until it lets go, then
     * fall on 5 or 7 and land on 0 or 2.
     */
    private final void updateSpawn() {
        switch (sprite.playingState) {
            case 1:
                if (isAnimDone()) {
                    // Only slot numbers at or above the player's are treated as actors to release.
                    if (params[1] >= Actor.player.slot) {
                        Actor spawned = GameCanvas.entities[params[1]];
                        if (spawned == null) {
                            spawned = GameCanvas.loadEntities(false, params[1]);
                        }
                        spawned.x = x;
                        spawned.y = y;
                        spawned.z = z;
                        spawned.setNextState(3);
                    } else if (params[0] >= 0) {
                        Actor eff = GameCanvas.acquireSprite(4);
                        if (eff != null) {
                            eff.setAnimFrame((byte) (params[0] * 3));
                            eff.x = x;
                            eff.y = y;
                            eff.z = z;
                        }
                    }
                    finish();
                }
                break;
            case 3:
                if (isAnimDone()) {
                    Actor eff = GameCanvas.acquireSprite(6);
                    if (eff != null) {
                        eff.x = x;
                        eff.y = y;
                        eff.z = z;
                    }
                    finish();
                }
                break;
            case 4:
            case 6:
                if (partner.partner == null) {
                    if (sprite.playingState == 4) {
                        setAnimFrame((byte) 5);
                    } else {
                        setAnimFrame((byte) 7);
                    }
                    break;
                }
                x = partner.x;
                y = partner.y + 2560;
                z = partner.z + 1;
                break;
            case 5:
            case 7:
                if (y > z) {
                    y = z;
                    if (sprite.playingState == 5) {
                        setAnimFrame((byte) 0);
                    } else {
                        setAnimFrame((byte) 2);
                    }
                }
                break;
        }
    }

    private final void updateRetreat() {
        // Opens only once timer has gone below 0 while in view: frame 0 becomes 1 and frame 2
        // becomes 3.
        if (timer < 0 && Actor.scene.isInView(this)) {
            if (sprite.playingState == 0) {
                setAnimFrame((byte) 1);
            } else if (sprite.playingState == 2) {
                setAnimFrame((byte) 3);
            }
        }
    }

    private final boolean isNotSpecial() {
        if (sprite.playingState != 1 && sprite.playingState != 3 && sprite.playingState != 4 && sprite.playingState != 5) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick logic for kind 13. It holds the scroll limit 128 pixels left of the smallest x
     * seen. minX is static and starts at 10000, and is reset after each finish so the next actor
     * of this kind starts fresh.
     */
    private final void updateCapture() {
        if ((x >> 8) < minX) {
            minX = x >> 8;
            Actor.scene.limit = (x >> 8) - 128;
            Actor.scene.clamped = true;
        }
        if (allSlotsReady()) {
            // With all listed actors done, params[1] == 1 sets GameCanvas.hitDelay to 30 and keeps
            // the scroll clamp. Any other value releases the clamp and spawns a group-5 actor.
            if (params[1] == 1) {
                GameCanvas.hitDelay = 30;
            } else {
                Actor.scene.clamped = false;
                Actor a = GameCanvas.acquireSprite(5);
                if (a != null) {
                    a.setAnimFrame((byte) 0);
                }
            }
            finish();
            minX = 10000;
        }
    }

    /**
     * params[2] slots listed from params[3]. Each must hold reserveActor (finished) or a kind 16
     * in state 6. A null slot counts as not ready.
     */
    private final boolean allSlotsReady() {
        for (int i = 0; i < params[2]; i++) {
            Actor other = GameCanvas.entities[params[3 + i]];
            if (other == null) {
                return false;
            }
            if (other != GameCanvas.reserveActor && (other.kind != 16 || other.curState != 6)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-tick logic for kind 15: pinned 20 pixels from the right edge and 15 pixels down in the
     * view, and removed after 30 frames.
     */
    private final void placeAtTop() {
        x = (Actor.scene.getViewX() + 128 - 20) << 8;
        y = (Actor.scene.getViewY() + 15) << 8;
        z = 25600;
        if (stateFrames > 30) {
            die();
        }
    }

    /**
     * Links a group-9 shadow both ways: each side stores the other's slot in childSlot.
     */
    private final void spawnChild() {
        Actor a = GameCanvas.acquireSprite(9);
        if (a != null) {
            a.childSlot = slot;
            childSlot = a.slot;
        }
    }

    private final void releaseChild() {
        // Slot 0 is not treated as a shadow.
        if (childSlot > 0) {
            Actor link = GameCanvas.entities[childSlot];
            if (link != null) {
                link.die();
            }
            childSlot = -1;
        }
    }

    /**
     * Per-tick logic for kind 18. It sits on the parent's ground line just above it in z, at the
     * parent's x, using frame 1 while the parent is airborne and 0 otherwise. It is removed when
     * its parent is gone or inactive.
     */
    private final void followParent() {
        if (childSlot < 0) {
            die();
            return;
        }
        Actor parent = GameCanvas.entities[childSlot];
        if (parent != null && parent.isActive()) {
            z = parent.z - 1;
            x = parent.x;
            y = z;
            if (parent.z > parent.y) {
                setAnimFrame((byte) 1);
            } else {
                setAnimFrame((byte) 0);
            }
            return;
        }
        die();
    }

    private final boolean isFinalPhase() {
        // True for params[0] == 4 near or past a view edge. The death choices then play the knock
        // animation in place of death.
        return params[0] == 4 && isOffView(true);
    }

    /**
     * Entry routine for sprite set 19. Clearing partner after age 6 releases a linked rider.
     */
    private final void updateShooter() {
        if (age > 6) {
            partner = null;
        }
        faceTowards(Actor.player);
        switch (curState) {
            case 0:
                // Clearing curA stops any horizontal speed left from the Sprite mode.
                curA = 0;
                pickEntry(animTableB, tableIdx);
                if (verticalGap() < 4096) {
                    setAnimFrame((byte) 0);
                } else {
                    setAnimFrame((byte) 1);
                }
                break;
            case 3:
                setAnimFrame((byte) 7);
                break;
            case 4:
                // With no timer left (and not isFinalPhase) frame 13 falls to death. Otherwise
                // frame 12 is a short stun, unless the player is in state 2 or 4, which knocks it
                // down with a 40-frame marker.
                if (timer <= 0 && !isFinalPhase()) {
                    setAnimFrame((byte) 13);
                } else if (Actor.player.curState != 2 && Actor.player.curState != 4) {
                    setAnimFrame((byte) 12);
                } else {
                    setAnimFrame((byte) 13);
                    spawnMarker(40);
                }
                break;
            case 7:
                setAnimFrame((byte) 17);
                break;
            case 8:
                setAnimFrame((byte) 18);
                break;
        }
    }

    /**
     * Keeps the flier near 16 pixels (4096) up. Within 2 pixels of that height it takes frame 0
     * when moving down and 1 otherwise. At ground level it goes to state 3, and above 40 pixels to
     * state 0.
     */
    private final void keepAltitude() {
        if ((Math.abs(verticalGap() - 4096) >> 9) == 0) {
            if (moveY > 0) {
                setAnimFrame((byte) 0);
            } else {
                setAnimFrame((byte) 1);
            }
        }
        if (verticalGap() == 0) {
            setNextState(3);
        }
        if (verticalGap() > 10240) {
            setNextState(0);
        }
    }

    /**
     * Per-tick logic for kind 19. State 0 hovers, 1 moves to a side or leaves, 2 dives into the
     * player's lane, 4 is hurt, 7 fires and 8 is held.
     */
    private final void updateFloat() {
        if (childSlot < 0) {
            spawnChild();
        }
        switch (curState) {
            case 0: {
                keepAltitude();
                // In state 0 it keeps at least 15 pixels from each view edge, or 32 with a partner
                // when params[1] is 0, stepping 2 pixels per tick.
                int range = 15;
                if (partner != null && params[1] == 0) {
                    range = 32;
                }
                if (offsetFrom(range, closeDist) < 0) {
                    x += 512;
                }
                if (offsetFrom(128 - range, closeDist) > 0) {
                    x -= 512;
                }
                if (isInRange()) {
                    decideNextStep();
                }
                // When a scheduled step fires more than 10 pixels away from hover height, it is
                // overridden with state 0.
                if (tryTableStep(animTableB, tableIdx) && (Math.abs(verticalGap() - 4096) >> 8) > 10) {
                    nextState = 0;
                }
                break;
            }
            case 1:
                keepAltitude();
                // params[1] == 2 leaves the view in the facing direction and finishes together
                // with its partner. Other fliers cross to x 113 when facing right or 15 when
                // facing left, then return to state 0.
                if (params[1] == 2) {
                    if (facingSign() > 0) {
                        x += 768;
                    } else {
                        x -= 768;
                    }
                    if (isOffView(false)) {
                        if (partner != null) {
                            partner.finish();
                        }
                        finish();
                    }
                    break;
                }
                if ((renderFlags & 1) == 0) {
                    if (offsetFrom(113, closeDist) < 0) {
                        x += 768;
                        break;
                    }
                    if (offsetFrom(113, closeDist) > 0) {
                        x -= 768;
                        break;
                    }
                    setNextState(0);
                    break;
                }
                if (offsetFrom(15, closeDist) < 0) {
                    x += 768;
                    break;
                }
                if (offsetFrom(15, closeDist) > 0) {
                    x -= 768;
                    break;
                }
                setNextState(0);
                break;
            case 2:
                if (subState == 0) {
                    keepAltitude();
                    // Dive setup: it moves to 15 when facing right or 113 when facing left, then
                    // records its height in diveHeight.
                    if ((renderFlags & 1) == 0) {
                        if (offsetFrom(15, closeDist) < 0) {
                            x += 768;
                            break;
                        }
                        if (offsetFrom(15, closeDist) > 0) {
                            x -= 768;
                            break;
                        }
                        subState = 1;
                        diveHeight = verticalGap();
                        break;
                    }
                    if (offsetFrom(113, closeDist) < 0) {
                        x += 768;
                        break;
                    }
                    if (offsetFrom(113, closeDist) > 0) {
                        x -= 768;
                        break;
                    }
                    subState = 1;
                    diveHeight = verticalGap();
                    break;
                }
                if (subState == 1) {
                    if (z < Actor.player.z) {
                        setAnimFrame((byte) 3);
                    } else if (z > Actor.player.z) {
                        setAnimFrame((byte) 5);
                    }
                    // z follows y at the recorded height while frames 3 or 5 move it through the
                    // lanes. In the player's lane it attacks, on frame 8.
                    z = y + diveHeight;
                    clampDepth();
                    if (depthDistance(Actor.player) == 0) {
                        subState = 2;
                        setAnimFrame((byte) 8);
                    }
                    break;
                }
                if (subState == 2) {
                    // A landed hit leaves through state 3. Otherwise frames 8, 9, 11 and 10 play
                    // in order, and the state ends.
                    if (tryAttack()) {
                        setNextState(3);
                    }
                    switch (sprite.playingState) {
                        case 8:
                            if (stateFrames > 7) {
                                setAnimFrame((byte) 9);
                            }
                            break;
                        case 9:
                            if (stateFrames > 5) {
                                setAnimFrame((byte) 11);
                            }
                            break;
                        case 10:
                            if (stateFrames > 3) {
                                setNextState(0);
                            }
                            break;
                        case 11:
                            if (isAnimDone()) {
                                setAnimFrame((byte) 10);
                            }
                            break;
                    }
                }
                break;
            case 3:
                if (stateTicks > 6) {
                    setNextState(0);
                }
                break;
            case 4:
                switch (sprite.playingState) {
                    case 12:
                        if (stateFrames > 4) {
                            setNextState(3);
                        }
                        break;
                    case 13:
                        // Knocked down: on landing it gets up on 14 with timer left, then decides
                        // its next step after 15 frames; with none left, 16 plays a death effect
                        // and finishes.
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 15);
                        }
                        break;
                    case 14:
                        if (stateFrames > 15) {
                            decideNextStep();
                        }
                        break;
                    case 15:
                        if (y > z) {
                            y = z;
                            if (timer > 0) {
                                setAnimFrame((byte) 14);
                            } else {
                                setAnimFrame((byte) 16);
                            }
                        }
                        break;
                    case 16:
                        tryEffect();
                        if (isAnimDone()) {
                            finish();
                        }
                        break;
                }
                break;
            case 7:
                // Fires one group-10 bullet on tick 7 in the facing direction, and returns to
                // state 0 after 30 ticks.
                if (stateTicks == 7) {
                    Actor bullet = GameCanvas.acquireSprite(10);
                    if (bullet != null) {
                        bullet.x = x;
                        bullet.y = y;
                        bullet.z = z;
                        bullet.setAnimFrame((byte) 0);
                        bullet.setRenderFlags(renderFlags);
                    }
                }
                if (stateTicks > 30) {
                    setNextState(0);
                }
                break;
            case 8:
                if (sprite.playingState == 19 && isAnimDone()) {
                    setAnimFrame((byte) 18);
                }
                break;
        }
    }

    private final void resetAndHold() {
        pendingTarget = -1;
        decideNextStep();
    }

    private final void decideNextStep() {
        // A queued hurt state 4 is never replaced. Otherwise state 3 when randomRange(-70, 10) is
        // positive, else state 0.
        if (nextState != 4) {
            if (GameCanvas.randomRange(-70, 10) > 0) {
                setNextState(3);
            } else {
                setNextState(0);
            }
        }
    }

    private final void handleSwing() {
        // Held hits flinch on 19 while timer remains. Otherwise resolveCancel's state 0 is
        // replaced by the hurt state 4, and the player lets go. An ordinary hit during frame 14
        // only switches to frame 12.
        if (hitPass) {
            if (timer > 0) {
                setAnimFrame((byte) 19);
            } else {
                resolveCancel();
                setNextState(4);
                Actor.player.resolveCancel();
            }
        } else if (sprite.playingState == 14) {
            setAnimFrame((byte) 12);
        } else {
            setNextState(4);
        }
    }

    private final boolean isNotHolding() {
        // During the hurt state 4 only frame 14 can be hit.
        if (curState == 4 && sprite.playingState != 14) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick logic for kind 20. It is removed at its first contact, and otherwise falls on 0,
     * rests on 1 and is removed after 25 frames.
     */
    private final void updateKnock() {
        if (tryAttack()) {
            die();
        }
        switch (sprite.playingState) {
            case 0:
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) 1);
                }
                break;
            case 1:
                if (stateFrames > 25) {
                    die();
                }
                break;
        }
    }

    /**
     * Entry routine for sprite set 12. State 0 aims at the view edge away from the player and at
     * the player's row, and starts the next row of animTableC.
     */
    private final void chooseAttackBehavior() {
        switch (curState) {
            case 0:
                if (Actor.player.screenX() < 64) {
                    targetX = 128;
                } else {
                    targetX = 0;
                }
                targetY = Actor.player.screenY();
                pickEntry(animTableC, tableIdx);
                maxAttacks = 0;
                setAnimFrame((byte) 0);
                faceTowards(Actor.player);
                break;
            case 5:
                searchCount = 0;
                approachPlayer();
                break;
            case 7:
                strikeLanded = false;
                faceTowards(Actor.player);
                setAnimFrame((byte) 9);
                break;
            case 8:
                setAnimFrame((byte) 22);
                spawnMarker(30);
                break;
            case 10:
                // A hit during the jump (state 7) falls on frame 20. Otherwise the same death or
                // knock choice as chooseAttack.
                if (prevState == 7) {
                    setAnimFrame((byte) 20);
                    break;
                }
                if (timer <= 0 && !isFinalPhase()) {
                    setAnimFrame((byte) 23);
                    break;
                }
                faceTowards(target);
                if (!isRangedTarget() && target.kind != 17) {
                    setAnimFrame((byte) 16);
                    break;
                }
                setAnimFrame((byte) 17);
                break;
            case 11:
                setAnimFrame((byte) 18);
                break;
            case 12:
                setAnimFrame((byte) 24);
                break;
        }
    }

    /**
     * Per-tick logic for kind 12. State 0 patrols and waits, 5 punches or grabs, 7 jumps and
     * strikes, 10 is hurt, 11 is held and 12 throws.
     */
    private final void updateCombat() {
        if (childSlot < 0) {
            spawnChild();
        }
        switch (curState) {
            case 0:
                switch (subState) {
                    case 0:
                        // After the first frame it starts toward targetX when more than 20 pixels
                        // away (wideDist).
                        if (stateFrames > 0) {
                            subState = 1;
                            if (offsetFrom(targetX, wideDist) != 0) {
                                moveTowardTarget();
                            }
                        }
                        break;
                    case 1:
                        if (sprite.playingState == 0 && stateFrames < 3 && depthDistance(Actor.player) == 0) {
                            // Early in frame 0 and in the player's lane it may evade, or otherwise
                            // try a grab, chosen by randomRange(-15, 10) > 0.
                            if (!tryEvade() && GameCanvas.randomRange(-15, 10) > 0) {
                                setAnimFrame((byte) 13);
                                // This is assigned directly, not through setNextState, so
                                // applyNextState does not run. chooseAttackBehavior's state-5
                                // entry (approachPlayer) is therefore skipped, stateTicks is not reset,
                                // and frame 13 stays as set.
                                curState = 5;
                            }
                            break;
                        }
                        if (sprite.playingState == 0 && stateFrames > 5) {
                            // When the schedule fires state 5, tryEvade may replace it with state
                            // 12 by writing nextState directly.
                            tryTableStep(animTableC, tableIdx);
                            if (nextState == 5) {
                                tryEvade();
                            }
                            break;
                        }
                        // When a hop ends it either starts another toward targetX, or stops and
                        // faces the player.
                        if (!updateMovement()) {
                            if (offsetFrom(targetX, wideDist) != 0 && subState <= 0) {
                                subState++;
                                moveTowardTarget();
                            } else {
                                faceTowards(Actor.player);
                                setAnimFrame((byte) 0);
                            }
                        }
                        break;
                }
                break;
            case 5:
                if (sprite.playingState == 15) {
                    if (stateFrames > 1) {
                        tryAttack();
                    }
                    if (isAnimDone()) {
                        setNextState(0);
                    }
                    break;
                }
                if (sprite.playingState == 13) {
                    if (tryGrabPlayer()) {
                        setAnimFrame((byte) 14);
                        break;
                    }
                    if (isAnimDone()) {
                        setNextState(0);
                    }
                    break;
                }
                if (sprite.playingState == 14) {
                    if (Actor.player.curState != 21) {
                        setNextState(0);
                        break;
                    }
                    // Holding the player takes 1 timer every 7 frames. target is set first because
                    // onHeroHit reads it. After 40 frames the punch frame 15 releases the player.
                    if (stateFrames % 7 == 0) {
                        Actor.player.target = this;
                        Actor.player.applyHit(-1);
                    }
                    if (stateFrames > 40) {
                        setAnimFrame((byte) 15);
                    }
                    break;
                }
                if (sprite.playingState == 0) {
                    if (stateFrames > 10 + stagger) {
                        subState++;
                        searchCount = 0;
                        approachPlayer();
                    }
                    break;
                }
                if (!updateMovement()) {
                    faceTowards(Actor.player);
                    // At each hop end: within 20 pixels in the lane it punches, in the lane
                    // farther off it tries a grab, and otherwise it hops again. searchCount allows
                    // four hops in all before returning to state 0.
                    if (offsetFrom(Actor.player.screenX(), nearDist) == 0 && depthDistance(Actor.player) == 0) {
                        setAnimFrame((byte) 15);
                        break;
                    }
                    if (depthDistance(Actor.player) == 0) {
                        setAnimFrame((byte) 13);
                        break;
                    }
                    if (searchCount > 2) {
                        setNextState(0);
                        break;
                    }
                    searchCount++;
                    approachPlayer();
                }
                break;
            case 7:
                if (params[2] == 2 && stateTicks == 10) {
                    showHint(10);
                }
                switch (subState) {
                    case 0:
                        // The jump rises until it reaches topY, holds there, then either tracks
                        // the player (frame 5) or drops after tick 20 (frame 8).
                        if (y < topY()) {
                            y = topY();
                            setAnimFrame((byte) 1);
                            subState = 1;
                        }
                        break;
                    case 1:
                        if (stateFrames > 7) {
                            setAnimFrame((byte) 5);
                            subState = 2;
                            subCount = 0;
                        }
                        if (stateTicks > 20) {
                            setAnimFrame((byte) 8);
                            subState = 3;
                        }
                        break;
                    case 2:
                        subCount++;
                        faceTowards(Actor.player);
                        if (sprite.playingState == 1) {
                            if (stateFrames > 2) {
                                setAnimFrame((byte) 12);
                                subState = 3;
                            }
                            break;
                        }
                        // While tracking it steers horizontally toward the player, or in lanes by
                        // moving z along mirrorY so y stays on the topY curve. Aligned, frame 1
                        // starts the falling strike 12.
                        if (offsetFrom(Actor.player.screenX(), nearDist) < 0) {
                            setAnimFrame((byte) 5);
                            setRenderFlags(0);
                            break;
                        }
                        if (offsetFrom(Actor.player.screenX(), nearDist) > 0) {
                            setAnimFrame((byte) 5);
                            setRenderFlags(1);
                            break;
                        }
                        if (depthDistance(Actor.player) < 0) {
                            setAnimFrame((byte) 7);
                            z = mirrorY();
                            break;
                        }
                        if (depthDistance(Actor.player) > 0) {
                            setAnimFrame((byte) 6);
                            z = mirrorY();
                            break;
                        }
                        setAnimFrame((byte) 1);
                        break;
                    case 3:
                        switch (sprite.playingState) {
                            case 8:
                                // Landings: 8 and 12 land on 10, which returns to state 0 after 7
                                // frames. 20 lands on 11, which sends it to state 8 for 25 frames.
                                if (y > z) {
                                    y = z;
                                    setAnimFrame((byte) 10);
                                }
                                break;
                            case 10:
                                if (stateFrames > 7) {
                                    setNextState(0);
                                }
                                break;
                            case 11:
                                if (y > z) {
                                    y = z;
                                    setNextState(8);
                                }
                                break;
                            case 12:
                                // strikeLanded records that the landing strike connected.
                                if (stateFrames > 5 && tryAttack()) {
                                    strikeLanded = true;
                                }
                                if (y > z) {
                                    y = z;
                                    setAnimFrame((byte) 10);
                                }
                                break;
                            case 20:
                                if (y > z) {
                                    y = z;
                                    setAnimFrame((byte) 11);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 8:
                if (stateFrames > 25) {
                    setNextState(0);
                }
                break;
            case 10:
                switch (sprite.playingState) {
                    case 16:
                    case 17:
                        if (stateTicks > 5) {
                            setNextState(0);
                        }
                        break;
                    case 20:
                        // A knock on 20 lands on 21. A second landing returns to state 0 with
                        // timer left, or starts the death on 23.
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 21);
                        }
                        break;
                    case 21:
                        if (y > z) {
                            y = z;
                            if (timer > 0) {
                                setNextState(0);
                            } else {
                                setAnimFrame((byte) 23);
                            }
                        }
                        break;
                    case 23:
                        tryEffect();
                        if (isAnimDone()) {
                            finish();
                        }
                        break;
                }
                break;
            case 11:
                if (sprite.playingState == 19 && isAnimDone()) {
                    setAnimFrame((byte) 18);
                }
                break;
            case 12:
                // On tick 10 it throws a group-14 actor 10 pixels ahead and 5 pixels above its
                // ground line, facing the same way.
                if (stateTicks == 10) {
                    Actor sword = GameCanvas.acquireSprite(14);
                    if (sword != null) {
                        sword.x = x + (2560 * facingSign());
                        sword.z = z;
                        sword.y = z - 1280;
                        sword.setRenderFlags(renderFlags);
                    }
                }
                if (isAnimDone()) {
                    setNextState(0);
                }
                break;
        }
    }

    private final void handleCounter() {
        // Held hits flinch on 19 while timer remains. Otherwise resolveCancel's state 0 is
        // replaced by the hurt state 10 and the player lets go.
        if (hitPass) {
            if (timer > 0) {
                setAnimFrame((byte) 19);
            } else {
                resolveCancel();
                setNextState(10);
                Actor.player.resolveCancel();
            }
        } else {
            setNextState(10);
        }
    }

    /**
     * One hop at 2 pixels per tick on each axis toward targetX and targetY.
     */
    private final void moveTowardTarget() {
        int dx;
        if (offsetFrom(targetX, nearDist) < 0) {
            dx = 512;
        } else {
            dx = -512;
        }
        int dyy;
        if (screenY() < targetY) {
            dyy = 512;
        } else {
            dyy = -512;
        }
        setVelocity(dx, dyy);
    }

    /**
     * One hop at 2 pixels per tick on each axis toward the player's x and lane.
     */
    private final void approachPlayer() {
        faceTowards(Actor.player);
        int vy;
        if (z - Actor.player.z > 0) {
            vy = -512;
        } else {
            vy = 512;
        }
        faceTowards(Actor.player);
        int vx;
        if (x - Actor.player.x > 0) {
            vx = -512;
        } else {
            vx = 512;
        }
        setVelocity(vx, vy);
    }

    /**
     * Sets hop speeds and starts the takeoff frame 2. Facing follows velX, and a velX of 0 faces
     * left.
     */
    private final void setVelocity(int vx, int vy) {
        velX = vx;
        dy = vy;
        setAnimFrame((byte) 2);
        if (velX > 0) {
            setRenderFlags(0);
        } else {
            setRenderFlags(1);
        }
    }

    /**
     * Hop sequence: takeoff 2 moves for two frames, airborne 3 moves until landing, landing 4
     * plays out. It returns false only once the landing is done. Any other animation returns true,
     * so callers wait.
     */
    private final boolean updateMovement() {
        switch (sprite.playingState) {
            case 2:
                x += velX;
                y += dy;
                z += dy;
                clampDepth();
                if (stateFrames > 1) {
                    setAnimFrame((byte) 3);
                }
                break;
            case 3:
                x += velX;
                y += dy;
                z += dy;
                clampDepth();
                if (y > z) {
                    y = z;
                    setAnimFrame((byte) 4);
                }
                break;
            case 4:
                if (isAnimDone()) {
                    return false;
                }
                break;
            default:
                return true;
        }
        return true;
    }

    private final boolean canBeHit() {
        // Set 12 cannot be hit while hurt (state 10), while hopping (frames 2 or 3, though frame 3
        // can be hit during the jump state 7), or during grab frames 12 and 13.
        if (curState != 10 && (sprite.playingState != 3 || curState == 7) && sprite.playingState != 2
                && sprite.playingState != 13 && sprite.playingState != 12) {
            return true;
        }
        return false;
    }

    private final void cancelTarget() {
        pendingTarget = -1;
        setNextState(0);
    }

    private final boolean tryEvade() {
        // Only with params[2] of 1 or more: when randomRange(-7, 10) is negative, state 12
        // replaces whatever was queued.
        if (params[2] >= 1 && GameCanvas.randomRange(-7, 10) < 0) {
            nextState = 12;
            return true;
        }
        return false;
    }

    private final void spawnMarker(int d) {
        Actor marker = GameCanvas.acquireSprite(11);
        if (marker != null) {
            marker.setAnimFrame((byte) 0);
            // The marker lasts d frames and is linked both ways through markerSlot.
            marker.markerLifetime = d;
            marker.markerSlot = slot;
            markerSlot = marker.slot;
        }
    }

    private final void cancelChild() {
        // A fresh actor keeps markerSlot 0, which this test skips, and only a kind-24 marker is
        // removed.
        if (markerSlot > 0) {
            Actor marker = GameCanvas.entities[markerSlot];
            if (marker != null && marker.kind == 24) {
                marker.die();
            }
        }
    }

    /**
     * Per-tick logic for kind 24. Here markerSlot names the owner. The marker floats above it by a
     * height that depends on the owner's kind: 25, 30, 40 or 40 pixels, or 20 by default.
     */
    private final void updateMarker() {
        Actor marker = GameCanvas.entities[markerSlot];
        if (marker != null && marker.isActive()) {
            x = marker.x;
            z = marker.z;
            switch (marker.kind) {
                case 0:
                    y = marker.y - 6400;
                    break;
                case 1:
                    y = marker.y - 7680;
                    break;
                case 2:
                    y = marker.y - 10240;
                    break;
                case 16:
                    y = marker.y - 10240;
                    break;
                default:
                    y = marker.y - 5120;
                    break;
            }
            // It removes itself after markerLifetime frames, or once the owner is gone.
            if (stateFrames > markerLifetime) {
                die();
            }
            return;
        }
        die();
    }

    /**
     * Entry routine for sprite set 2. State 3 is the ground pound, 4 the hurt choice (8 or 9
     * alive, 10 dead), and 7 a wait with an 80-frame marker.
     */
    private final void updateAttackPattern() {
        switch (curState) {
            case 0:
                pickEntry(animTableD, tableIdx);
                setAnimFrame((byte) 0);
                faceTowards(Actor.player);
                break;
            case 1:
                setAnimFrame((byte) 1);
                faceTowards(Actor.player);
                break;
            case 2:
                setAnimFrame((byte) 16);
                break;
            case 3:
                GameCanvas.vibrate(2);
                GameCanvas.playSound(1);
                setAnimFrame((byte) 11);
                break;
            case 4:
                pendingTarget = -1;
                faceTowards(Actor.player);
                if (timer > 0) {
                    // Alive, it uses frame 9 near or past a view edge and 8 elsewhere.
                    if (!isOffView(true)) {
                        setAnimFrame((byte) 8);
                    } else {
                        setAnimFrame((byte) 9);
                    }
                } else {
                    setAnimFrame((byte) 10);
                }
                break;
            case 5:
                setAnimFrame((byte) 12);
                break;
            case 6:
                setAnimFrame((byte) 14);
                break;
            case 7:
                setAnimFrame((byte) 0);
                spawnMarker(80);
                break;
        }
    }

    /**
     * Per-tick logic for kind 2. z follows y, except while held (state 5), where it sits just in
     * front of the player's lane. A grab made on frame 1 moves to the holding state 6.
     */
    private final void updateApproach() {
        if (curState == 5) {
            z = Actor.player.z + 1;
        } else {
            z = y;
        }
        if (sprite.playingState == 1 && tryGrabPlayer()) {
            setNextState(6);
            return;
        }
        switch (curState) {
            case 0: {
                tryTableStep(animTableD, tableIdx);
                // A pound while out of view, or with params[2] 0, is rerolled once from the next
                // row. That row may pick the pound again or nothing yet.
                if (nextState == 3 && (!Actor.scene.isInView(this) || params[2] == 0)) {
                    pickEntry(animTableD, tableIdx);
                    tryTableStep(animTableD, tableIdx);
                }
                break;
            }
            case 1:
                switch (sprite.playingState) {
                    case 1:
                        // Walking: after 40 frames outside the lane it walks through lanes on
                        // frame 3 or 2, and back in the lane it returns to frame 1. The state ends
                        // after 90 frames on frame 1 or 200 ticks in all.
                        if (stateFrames > 40 && depthDistance(Actor.player) != 0) {
                            faceTowards(Actor.player);
                            if (depthDistance(Actor.player) > 0) {
                                setAnimFrame((byte) 3);
                            } else {
                                setAnimFrame((byte) 2);
                            }
                        } else if (stateFrames > 90) {
                            setNextState(0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (depthDistance(Actor.player) == 0) {
                            setAnimFrame((byte) 1);
                            faceTowards(Actor.player);
                        }
                        break;
                }
                if (stateTicks > 200) {
                    setNextState(0);
                }
                break;
            case 2:
                clampDepth();
                if (params[3] >= 1 && stateTicks == 2) {
                    showHint(11);
                }
                switch (sprite.playingState) {
                    case 4: {
                        x += velX;
                        y += dy;
                        tryAttack();
                        if (offsetFrom(targetX, tightDist) == 0) {
                            setAnimFrame((byte) 16);
                        }
                        if (stateFrames > 20) {
                            setNextState(0);
                        }
                        break;
                    }
                    case 16: {
                        // Charge: the wind-up (16) turns toward the centre on its fifth frame.
                        // After 10 frames it runs at the far edge at 4 pixels per tick with a
                        // random lane drift of 150 either way. Up to three runs, each ending
                        // within 8 pixels of the target or after 20 frames.
                        if (stateFrames == 5) {
                            faceRightIfFar();
                        }
                        if (stateFrames > 10) {
                            if (subState < 3) {
                                if (screenX() < 64) {
                                    targetX = 128;
                                } else {
                                    targetX = 0;
                                }
                                velX = facingSign() * 1024;
                                int sign = GameCanvas.randomRange(-5, 5) > 0 ? 1 : -1;
                                dy = 150 * sign;
                                setAnimFrame((byte) 4);
                                subState++;
                            } else {
                                setNextState(0);
                            }
                        }
                        break;
                    }
                }
                break;
            case 3:
                if (stateTicks > 1) {
                    tryAttack();
                }
                if (stateTicks == 5) {
                    Actor.scene.shake(20);
                    break;
                }
                // Tick 4 drops three rocks at random spots across the view, from up to 150 pixels
                // above the top. Tick 5 shakes the view, and the state ends after tick 40 once the
                // animation is done.
                if (stateTicks == 4) {
                    for (int i = 0; i < 3; i++) {
                        Actor rock = GameCanvas.acquireSprite(3);
                        if (rock != null) {
                            rock.setNextState(1);
                            rock.x = Actor.scene.getViewX() + GameCanvas.randomRange(0, 128) << 8;
                            rock.z = 70 + GameCanvas.randomRange(0, 26) << 8;
                            rock.y = -(GameCanvas.randomRange(0, 150) << 8);
                            rock.ownerSlot = -1;
                        }
                    }
                    break;
                }
                if (stateTicks > 40 && isAnimDone()) {
                    setNextState(0);
                }
                break;
            case 4:
                switch (sprite.playingState) {
                    case 8:
                    case 9:
                        if (isAnimDone()) {
                            // After a knock, a kind 2 at or below a third of its type's maximum
                            // may charge (state 2), chosen by randomRange(-3, 10) <= 0.
                            if (GameCanvas.randomRange(-3, 10) <= 0 && timer <= GameCanvas.typeMaxHealth[2] / 3) {
                                setNextState(2);
                            } else {
                                setNextState(0);
                            }
                        }
                        break;
                    case 10:
                        if (params[3] == 1) {
                            // Dying, params[3] == 1 bursts several effects through playEffect, and
                            // any other value spawns one. GameCanvas.images[2] is then released.
                            playEffect();
                        } else {
                            tryEffect();
                        }
                        if (isAnimDone()) {
                            finish();
                            GameCanvas.images[2] = null;
                        }
                        break;
                }
                break;
            case 5:
                if (sprite.playingState == 13 && isAnimDone()) {
                    setAnimFrame((byte) 12);
                }
                break;
            case 6:
                switch (sprite.playingState) {
                    case 7:
                        // Holding the player: frame 14 leads to 15, which lasts while the player
                        // stays in state 21. Frame 7 deals 4 on its second frame and ends the
                        // state.
                        if (stateFrames == 2) {
                            Actor.player.target = this;
                            Actor.player.applyHit(-4);
                        }
                        if (isAnimDone()) {
                            setNextState(0);
                        }
                        break;
                    case 14:
                        if (isAnimDone()) {
                            setAnimFrame((byte) 15);
                        }
                        break;
                    case 15:
                        if (Actor.player.curState != 21) {
                            setNextState(0);
                            break;
                        }
                        if (isAnimDone()) {
                            setAnimFrame((byte) 7);
                        }
                        break;
                }
                break;
            case 7:
                if (stateTicks > 20) {
                    setNextState(0);
                }
                break;
        }
    }

    private final void handleBlock() {
        if (hitPass) {
            if (timer > 0) {
                setAnimFrame((byte) 13);
            } else {
                resolveCancel();
                setNextState(4);
                Actor.player.resolveCancel();
            }
        } else {
            setNextState(4);
        }
    }

    private final void cancelTargetLock() {
        pendingTarget = -1;
        setNextState(0);
    }

    private final boolean isNotRunning() {
        if (curState != 4 && curState != 6) {
            return true;
        }
        return false;
    }

    /**
     * Entry routine for sprite set 16. It faces the player except when leaving (state 6), then
     * sets the opening frame and phase of each state.
     */
    private final void chooseNextCharge() {
        if (curState != 6) {
            faceTowards(Actor.player);
        }
        switch (curState) {
            case 0:
                chooseHoverFrame();
                if (params[0] == 0) {
                    pickEntry(animTableE, 0);
                    break;
                }
                pickEntry(animTableE, 1);
                break;
            case 1:
                setPhase(0);
                break;
            case 2:
                maxAttacks = GameCanvas.randomRange(1, 3);
                setPhase(0);
                attackCount = 0;
                break;
            case 4:
                setAnimFrame((byte) 7);
                break;
            case 5:
                // Alive, and hit while the player is not in frames 13, 22 or 21: it flinches on
                // 19. Otherwise it falls on 20, facing away from the centre.
                if (timer > 0 && Actor.player.sprite.playingState != 13 && Actor.player.sprite.playingState != 22
                        && Actor.player.sprite.playingState != 21) {
                    faceTowards(Actor.player);
                    setAnimFrame((byte) 19);
                    break;
                }
                setAnimFrame((byte) 20);
                faceRightIfFar();
                flipFacing();
                break;
            case 6:
                setAnimFrame((byte) 21);
                break;
            case 7:
                // Moves toward the lane at 86 pixels, at 2 pixels per tick.
                if (z >> 8 > 86) {
                    dy = -512;
                } else {
                    dy = 512;
                }
                setAnimFrame((byte) 4);
                faceTowards(Actor.player);
                break;
            case 8:
                setAnimFrame((byte) 17);
                break;
            case 9:
                setAnimFrame((byte) 13);
                break;
            case 10:
                setAnimFrame((byte) 0);
                break;
            case 11:
                maxAttacks = 3;
                attackCount = 0;
                setAnimFrame((byte) 14);
                break;
        }
    }

    /**
     * Starts a phase of state 1 or 2. actionCount restarts so phases can time themselves. State 1
     * phases 1 and 2 move at 3 pixels per tick toward the player's lane (lockZ) or column (lockX),
     * and phase 3 dives. State 2 phase 0 heads for the edge away from the player.
     */
    private final void setPhase(int phase) {
        subState = phase;
        actionCount = 0;
        faceTowards(Actor.player);
        switch (curState) {
            case 1:
                switch (subState) {
                    case 1:
                        if (depthDistance(Actor.player) < 0) {
                            dy = 768;
                        } else {
                            dy = -768;
                        }
                        if (x - Actor.player.x < 0) {
                            velX = 768;
                        } else {
                            velX = -768;
                        }
                        lockZ = Actor.player.z;
                        break;
                    case 2:
                        dy = 0;
                        if (x - Actor.player.x < 0) {
                            velX = 768;
                        } else {
                            velX = -768;
                        }
                        lockX = Actor.player.x;
                        break;
                    case 3:
                        setAnimFrame((byte) 5);
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        if (Actor.player.screenX() < 64) {
                            targetX = 128;
                        } else {
                            targetX = 0;
                        }
                        if (screenX() < targetX) {
                            velX = 768;
                            break;
                        }
                        velX = -768;
                        break;
                    case 1:
                        setAnimFrame((byte) 22);
                        break;
                    case 2:
                        setAnimFrame((byte) 10);
                        break;
                    case 3:
                        spawnSlot = -1;
                        setAnimFrame((byte) 12);
                        break;
                    case 4:
                        setAnimFrame((byte) 11);
                        break;
                    case 5:
                        setAnimFrame((byte) 23);
                        GameCanvas.playSound(9);
                        break;
                    case 6:
                        setAnimFrame((byte) 24);
                        break;
                }
                break;
        }
    }

    /**
     * Per-tick logic for kind 16. The states are hover (0), approach and dive (1), sweep (2),
     * recoil (4), hurt (5), leave (6), move in depth (7), held (8), wait (9), intro (10) and
     * stomps (11). clampDepth runs after the switch on every tick.
     */
    private final void updateBoss() {
        if (childSlot < 0) {
            spawnChild();
        }
        switch (curState) {
            case 0: {
                maintainAltitude();
                // Hovering keeps it between 10 and 118 pixels of screen x, and params[0] picks its
                // animTableE row.
                if (offsetFrom(10, closeDist) < 0) {
                    x += 768;
                }
                if (offsetFrom(118, closeDist) > 0) {
                    x -= 768;
                }
                if (params[0] == 0) {
                    tryTableStep(animTableE, 0);
                    break;
                }
                tryTableStep(animTableE, 1);
                break;
            }
            case 1:
                if (stateTicks > 50) {
                    setNextState(0);
                }
                switch (subState) {
                    case 0:
                        maintainAltitude();
                        // Aligned with the player it dives. After 10 actions it first closes the
                        // lane gap (phase 1) or the column gap (phase 2), and each of those ends
                        // within 4 or 16 pixels respectively.
                        if (isAlignedWithPlayer()) {
                            setPhase(3);
                            break;
                        }
                        if (actionCount > 10) {
                            if (depthDistance(Actor.player) != 0) {
                                setPhase(1);
                            } else {
                                setPhase(2);
                            }
                        }
                        break;
                    case 1:
                        maintainAltitude();
                        x += velX;
                        z += dy;
                        y += dy;
                        if (isNear(z, lockZ, 2)) {
                            setPhase(0);
                        }
                        break;
                    case 2:
                        maintainAltitude();
                        x += velX;
                        if (isNear(x, lockX, 4)) {
                            setPhase(0);
                        }
                        break;
                    case 3:
                        switch (sprite.playingState) {
                            case 5:
                                if (stateFrames > 4) {
                                    setAnimFrame((byte) 6);
                                }
                                break;
                            // The dive hits while falling. On landing it turns, shakes the view
                            // and raises three dust effects, and it returns to hovering once moveY
                            // turns positive.
                            case 6: {
                                tryAttack();
                                if (y > z) {
                                    y = z;
                                    setAnimFrame((byte) 9);
                                    flipFacing();
                                    Actor.scene.shake(2);
                                    for (int i = 0; i < 3; i++) {
                                        Actor eff = GameCanvas.acquireSprite(6);
                                        if (eff != null) {
                                            eff.x = x + GameCanvas.randomRange(-400, 400);
                                            eff.z = z + GameCanvas.randomRange(0, 200);
                                            eff.y = eff.z;
                                        }
                                    }
                                }
                                break;
                            }
                            case 9:
                                if (moveY > 0) {
                                    setNextState(0);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        maintainAltitude();
                        x += velX;
                        z += dy;
                        y += dy;
                        if (depthDistance(Actor.player) > 0) {
                            dy = -768;
                        } else if (depthDistance(Actor.player) < 0) {
                            dy = 768;
                        } else {
                            dy = 0;
                        }
                        // At targetX in the player's lane it starts the grab run (phase 5) during
                        // its first 20 ticks, or when params[0] > 0 and randomRange(-10, 5) < 0.
                        // Otherwise it descends for a sweep.
                        if (offsetFrom(targetX, closeDist) == 0) {
                            velX = 0;
                            if (depthDistance(Actor.player) == 0) {
                                if (GameCanvas.randomRange(-10, 5) < 0 && params[0] > 0 || age < 20) {
                                    setPhase(5);
                                } else {
                                    setPhase(2);
                                }
                                faceRightIfFar();
                            }
                        }
                        break;
                    case 1:
                        if (Actor.player.curState == 11) {
                            attackCount = maxAttacks;
                        }
                        // After 20 actions it reappears at the edge on its side of the player, in
                        // a random lane 70 to 93 pixels deep and 10 pixels up. A knockdown of the
                        // player uses up the remaining attacks.
                        if (actionCount > 20) {
                            if (x < Actor.player.x) {
                                x = Actor.scene.getViewX() << 8;
                            } else {
                                x = Actor.scene.getViewX() + 128 << 8;
                            }
                            z = 70 + GameCanvas.randomRange(0, 23) << 8;
                            y = z - 2560;
                            faceRightIfFar();
                            if (attackCount < maxAttacks) {
                                setPhase(4);
                            } else {
                                setNextState(0);
                            }
                            attackCount++;
                        }
                        break;
                    case 2:
                        if (verticalGap() < 2560) {
                            setPhase(3);
                        }
                        break;
                    case 3: {
                        tryAttack();
                        // On action 7 of the sweep it drops a group-12 actor 4 pixels below its
                        // lane and records its slot. It goes up again once out of view after 10
                        // actions.
                        if (actionCount == 7) {
                            Actor dropped = GameCanvas.acquireSprite(12);
                            if (dropped != null) {
                                dropped.setAnimFrame((byte) 0);
                                dropped.x = x;
                                dropped.y = dropped.z = z + 1024;
                                spawnSlot = dropped.slot;
                            }
                        }
                        if (!Actor.scene.isInView(this) && actionCount > 10) {
                            setPhase(1);
                        }
                        break;
                    }
                    case 4:
                        if (stateFrames > 20) {
                            setPhase(3);
                        }
                        break;
                    case 5:
                        if (actionCount == 2) {
                            showHint(13);
                        }
                        if (actionCount > 4) {
                            setPhase(6);
                        }
                        break;
                    case 6: {
                        tryAttack();
                        // Shakes by -1, 0 and +1 pixel in turn: (actionCount % 3) - 1, shifted to
                        // fixed point.
                        y += actionCount % 3 - 1 << 8;
                        if (actionCount > 20) {
                            setNextState(0);
                        }
                        break;
                    }
                }
                break;
            case 4:
                switch (sprite.playingState) {
                    case 7:
                        // Landing sequences after a block or hit. maybeSpawn on frame 5 decides
                        // grabbing, and setNextStateLate then picks state 9 or 7. A hurt actor
                        // with no timer left leaves through state 6.
                        if (stateFrames == 5) {
                            maybeSpawn(40);
                        }
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 8);
                        }
                        break;
                    case 8:
                        if (y > z) {
                            y = z;
                            setNextStateLate();
                        }
                        break;
                }
                break;
            case 5:
                switch (sprite.playingState) {
                    case 8:
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 21);
                        }
                        break;
                    case 19:
                        if (isAnimDone()) {
                            setNextState(0);
                        }
                        break;
                    case 20:
                        if (stateFrames == 5) {
                            maybeSpawn(40);
                        }
                        if (y > z) {
                            y = z;
                            setAnimFrame((byte) 8);
                        }
                        break;
                    case 21:
                        if (stateFrames > 10) {
                            if (timer > 0) {
                                setNextStateLate();
                            } else {
                                setNextState(6);
                            }
                        }
                        break;
                }
                break;
            case 6:
                // Leaving: params[0] == 0 bursts effects on the way out, and it finishes once out
                // of view.
                if (params[0] == 0) {
                    playEffect();
                }
                if (!Actor.scene.isInView(this)) {
                    finish();
                }
                break;
            case 7:
                if (stateTicks < 5) {
                    z += dy;
                    y += dy;
                }
                if (isOffView(true)) {
                    setNextState(1);
                }
                if (stateTicks > 7) {
                    setNextState(1);
                }
                break;
            case 8:
                if (sprite.playingState == 18 && isAnimDone()) {
                    setAnimFrame((byte) 17);
                }
                break;
            case 9:
                if (stateFrames > 20) {
                    setNextState(0);
                }
                break;
            case 10:
                switch (sprite.playingState) {
                    case 0:
                        if (stateFrames == 5) {
                            showHint(12);
                        }
                        // Intro: hint 12 on frame 5, then it wakes when the player comes within 50
                        // pixels (chaseDist), lifts 3 pixels and starts hovering after 30 frames.
                        if (offsetFrom(Actor.player.screenX(), chaseDist) == 0) {
                            setAnimFrame((byte) 1);
                            GameCanvas.vibrate(2);
                        }
                        break;
                    case 1:
                        if (stateFrames > 30) {
                            y -= 768;
                            setNextState(0);
                        }
                        break;
                }
                break;
            case 11:
                switch (sprite.playingState) {
                    case 14:
                        if (isAnimDone()) {
                            // Stomps: the first frame 14 starts the hops; a later one ends the
                            // state. Each landing aims again at the player, and once the count
                            // passes maxAttacks and it is 10 pixels up, it stops.
                            if (attackCount == 0) {
                                setAnimFrame((byte) 15);
                            } else {
                                setNextState(0);
                            }
                        }
                        break;
                    case 15:
                        if (y > z) {
                            y = z;
                            confirmHold();
                        }
                        break;
                    case 16: {
                        tryAttack();
                        x += velX;
                        z += dy;
                        y += dy;
                        clampToScreen();
                        if (y > z) {
                            attackCount++;
                            y = z;
                            confirmHold();
                        }
                        if (verticalGap() > 2560 && attackCount > maxAttacks) {
                            setAnimFrame((byte) 14);
                        }
                        break;
                    }
                }
                break;
        }
        clampDepth();
    }

    private final void confirmHold() {
        setAnimFrame((byte) 16);
        // Writing 22 makes playingState differ from the requested 16, so isAnimDone reads false,
        // and case 16 in updateBoss does not run again until the Sprite reports 16 as playing.
        sprite.playingState = 22;
        aimAt(Actor.player.x, Actor.player.z, 512);
        Actor.scene.shake(2);
        GameCanvas.vibrate(0);
    }

    /**
     * Above 6 pixels it takes frame 3, below 5 pixels frame 2, and in between the frame is left
     * alone.
     */
    private final void adjustHover() {
        if (verticalGap() > 1536) {
            setAnimFrame((byte) 3);
        } else if (verticalGap() < 1280) {
            setAnimFrame((byte) 2);
        }
    }

    private final void maintainAltitude() {
        if ((Math.abs(verticalGap() - 2560) >> 7) == 0) {
            if (moveY < 0) {
                setAnimFrame((byte) 3);
            } else {
                setAnimFrame((byte) 2);
            }
        }
        adjustHover();
    }

    private final void chooseHoverFrame() {
        // Below 10 pixels frame 2, otherwise frame 3.
        if (verticalGap() < 2560) {
            setAnimFrame((byte) 2);
        } else {
            setAnimFrame((byte) 3);
        }
    }

    private final void handleStrike() {
        // Held hits flinch on 18 while timer remains. Otherwise resolveCancel's state 0 is
        // replaced by the hurt state 5 and the player lets go.
        if (hitPass) {
            if (timer > 0) {
                setAnimFrame((byte) 18);
            } else {
                resolveCancel();
                setNextState(5);
                Actor.player.resolveCancel();
            }
        } else {
            setNextState(5);
        }
    }

    private final void cancelAndIdle() {
        pendingTarget = -1;
        setNextState(0);
    }

    private final boolean canActNow() {
        // Set 16 cannot be hit while diving (frame 6) or in frame 24. It also cannot be hit in
        // states 11, 6, 5, 7 and 10, or after the first 2 ticks of state 1.
        if (sprite.playingState != 6 && curState != 11 && curState != 6 && curState != 5 && curState != 7
                && (curState != 1 || stateTicks <= 2) && curState != 10 && sprite.playingState != 24) {
            return true;
        }
        return false;
    }

    private final void maybeSpawn(int delay) {
        // Only an actor with timer left can start a grab, chosen by randomRange(-20, 5) > 0. The
        // marker shows the wait.
        grabbing = timer > 0 && GameCanvas.randomRange(-20, 5) > 0;
        if (grabbing) {
            spawnMarker(delay);
        }
    }

    private final void setNextStateLate() {
        if (!grabbing) {
            setNextState(7);
        } else {
            setNextState(9);
        }
    }

    private final void playEffect() {
        // Bursts on frames 1, 3, 8, 13 and 18 of the current animation: effect type 0 for kind 16
        // and 1 otherwise.
        if (stateFrames == 1 || stateFrames == 3 || stateFrames == 8 || stateFrames == 13 || stateFrames == 18) {
            if (kind == 16) {
                spawnEffect(0);
            } else {
                spawnEffect(1);
            }
        }
    }

    /**
     * Per-tick logic for kind 17. It hurts the player and enemies except on frames 9, 8 and 4.
     * Frame 4 waits for the player within 30 pixels (farDist). Frames 8, 9 and 10 form a trap that
     * rearms unless its partner is reserveActor.
     */
    private final void updateLurk() {
        if (sprite.playingState != 9 && sprite.playingState != 8 && sprite.playingState != 4) {
            tryAttack();
            attackNearby();
        }
        switch (sprite.playingState) {
            case 0:
                if (params[0] < 0 && stateFrames > 30) {
                    die();
                }
                break;
            case 1:
                if (isAnimDone()) {
                    setAnimFrame((byte) 2);
                }
                break;
            case 4:
                if (offsetFrom(Actor.player.screenX(), farDist) == 0) {
                    setAnimFrame((byte) 1);
                }
                break;
            case 8:
                // The trigger fires after two ticks of contact, or on its own when spawned by a
                // pickup with the reserveActor partner.
                if (partner == GameCanvas.reserveActor) {
                    animCounter++;
                } else if (overlapsActor(Actor.player)) {
                    animCounter++;
                } else {
                    animCounter = 0;
                }
                if (animCounter > 1) {
                    setAnimFrame((byte) 9);
                }
                break;
            case 9:
                animCounter++;
                // The trap stays on 9 for 16 ticks after firing. animCounter restarts at 0 with
                // each setAnimFrame.
                if (animCounter > 15) {
                    setAnimFrame((byte) 10);
                }
                break;
            case 10:
                if (isAnimDone()) {
                    if (partner == GameCanvas.reserveActor) {
                        die();
                        break;
                    }
                    setAnimFrame((byte) 8);
                }
                break;
        }
    }

    private final void countdown() {
        // Kind 27 uses timer as a tick lifetime and is removed when it reaches 0.
        timer--;
        if (timer <= 0) {
            die();
        }
    }

    private void buildMenu(byte[] items) {
        // Copies the item ids, replacing 2 and 4 by the variant that matches the current sound and
        // vibration settings (2 or 3, 4 or 5). selectMenuItem handles both variants as the same
        // toggle.
        menuItems = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == 2) {
                if (GameCanvas.soundOn) {
                    menuItems[i] = 2;
                } else {
                    menuItems[i] = 3;
                }
            } else if (items[i] == 4) {
                if (GameCanvas.vibrationEnabled) {
                    menuItems[i] = 4;
                } else {
                    menuItems[i] = 5;
                }
            } else {
                menuItems[i] = items[i];
            }
        }
    }

    public final void resetMenu(boolean reset) {
        animCounter = 0;
        // The arrows start inside their resting place (-3, or -6 on a full reset) and slide out by
        // 3 per tick up to arrowOffsetMax. animCounter restarts the fire delay.
        arrowOffset = -3;
        if (reset) {
            selectedIdx = 0;
            arrowOffset = -6;
        }
        switch (menuPage) {
            case 0:
                buildMenu(GameCanvas.highlightIds);
                break;
            case 1:
                buildMenu(menuOptions);
                break;
            case 2:
                buildMenu(GameCanvas.lowlightIds);
                break;
        }
    }

    public final void paintMenu(Graphics g) {
        // Draws the selected label and two arrows. Once the arrows reach arrowOffsetMax they bob
        // by 0 or 2 pixels, switching every 2 frames.
        int half = stateFrames / 2;
        g.setClip(0, 0, 128, 96);
        GameCanvas.drawOutlinedText(g, 127, 172, 253, GameCanvas.menuItems[menuItems[selectedIdx]], 1, 41, 190, 64, 92, 17);
        int[] xs = new int[6];
        int[] ys = new int[6];
        int bob = 0;
        if (arrowOffset == arrowOffsetMax) {
            bob = half % 2 << 1;
        }
        int cx = 64;
        // Two arrows: one above and one below the selected item.
        xs[0] = cx;
        // The upper arrow points up, with its tip at 87 and base at 91; the lower points down,
        // with its tip at 110 and base at 106. Both move apart as arrowOffset grows. Example:
        // offset 1 and bob 0 put the tips at 88 and 109.
        ys[0] = 87 - bob + arrowOffset;
        xs[1] = cx - 4;
        ys[1] = 91 - bob + arrowOffset;
        xs[2] = cx + 4;
        ys[2] = 91 - bob + arrowOffset;
        xs[3] = xs[0];
        ys[3] = 110 + bob - arrowOffset;
        xs[4] = xs[1];
        ys[4] = 110 + bob - arrowOffset - 4;
        xs[5] = xs[2];
        ys[5] = 110 + bob - arrowOffset - 4;
        for (int i = 0; i < 2; i++) {
            DirectUtils.getDirectGraphics(g)
                    .fillTriangle(xs[0 + i * 3], ys[0 + i * 3], xs[1 + i * 3], ys[1 + i * 3], xs[2 + i * 3],
                            ys[2 + i * 3], -8409859);
            DirectUtils.getDirectGraphics(g)
                    .drawTriangle(xs[0 + i * 3], ys[0 + i * 3], xs[1 + i * 3], ys[1 + i * 3], xs[2 + i * 3],
                            ys[2 + i * 3], -16777216);
        }
    }

    public final void selectMenuItem() {
        // Acts on the selected item id. 0 opens page 1 (menuOptions). 2 to 5 toggle sound or
        // vibration and rebuild the page. 12 to 14 set difficulty 0 to 2 and restart through
        // GameCanvas state 4. 8 goes back. 7 stops the main loop.
        switch (menuItems[selectedIdx]) {
            case 0:
                closeMenu();
                menuPage = 1;
                resetMenu(true);
                setAnimFrame((byte) 1);
                break;
            case 2:
            case 3:
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (GameCanvas.soundOn) {
                    GameCanvas.playSound(0);
                } else {
                    GameCanvas.stopSounds();
                }
                resetMenu(false);
                break;
            case 4:
            case 5:
                GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                if (GameCanvas.vibrationEnabled) {
                    GameCanvas.vibrate(0);
                }
                resetMenu(false);
                break;
            case 6:
                GameCanvas.instance.setNextState(10);
                closeMenu();
                break;
            case 7:
                GameCanvas.running = false;
                break;
            case 8:
                GameCanvas.instance.setNextState(0);
                if (GameCanvas.instance.screen == 2) {
                    closeMenu();
                    break;
                }
                menuPage = 0;
                resetMenu(true);
                break;
            case 9:
                closeMenu();
                break;
            case 10:
                GameCanvas.instance.setNextState(11);
                if (GameCanvas.instance.screen == 0) {
                    closeMenu();
                }
                break;
            case 11:
                GameCanvas.instance.setNextState(12);
                closeMenu();
                break;
            case 12:
                GameCanvas.difficulty = 0;
                GameCanvas.instance.reset();
                GameCanvas.instance.setNextState(4);
                closeMenu();
                break;
            case 13:
                GameCanvas.difficulty = 1;
                GameCanvas.instance.reset();
                GameCanvas.instance.setNextState(4);
                closeMenu();
                break;
            case 14:
                GameCanvas.difficulty = 2;
                GameCanvas.instance.reset();
                GameCanvas.instance.setNextState(4);
                closeMenu();
                break;
        }
    }

    public final void closeMenu() {
        setAnimFrame((byte) 0);
        GameCanvas.paused = false;
    }

    public static final void menuUp() {
        // Moves the selection by -1 through GameCanvas.wrapIndex over the current page.
        selectedIdx = GameCanvas.wrapIndex(selectedIdx, menuItems.length, -1);
    }

    public static final void menuDown() {
        selectedIdx = GameCanvas.wrapIndex(selectedIdx, menuItems.length, 1);
    }

    /**
     * Per-tick logic for kind 28. Frame 0 waits: on screen 0 any key opens page 0, and on screen 2
     * the end page opens as the comment below states. Frame 1 runs the open menu.
     */
    private final void updateMenu() {
        z = 25600;
        switch (sprite.playingState) {
            case 0:
                if (GameCanvas.instance.screen == 0) {
                    if (GameCanvas.pressedKeys != 0) {
                        GameCanvas.consumeInput();
                        menuPage = 0;
                        resetMenu(true);
                        setAnimFrame((byte) 1);
                    }
                    break;
                }
                // In state 2 the end page opens when the game allows a menu and is not paused, or
                // when pauseRequested asks for it; pauseRequested is cleared once used.
                if (GameCanvas.instance.screen == 2 && (GameCanvas.canShowMenu() && !GameCanvas.paused || pauseRequested)) {
                    menuPage = 2;
                    resetMenu(true);
                    setAnimFrame((byte) 1);
                    GameCanvas.paused = true;
                    pauseRequested = false;
                }
                break;
            case 1:
                animCounter++;
                arrowOffset += 3;
                if (arrowOffset > arrowOffsetMax) {
                    arrowOffset = arrowOffsetMax;
                }
                // Fire is ignored for the first 4 ticks after opening or resetMenu. One action is
                // handled per tick, in the order fire, up, down.
                if (GameCanvas.wasFirePressed() && animCounter > 4) {
                    selectMenuItem();
                    break;
                }
                if (GameCanvas.wasUpPressed()) {
                    menuUp();
                    break;
                }
                if (GameCanvas.wasDownPressed()) {
                    menuDown();
                }
                break;
        }
    }

    /**
     * Per-tick logic for kind 26. Touching the player pauses the game and shows the hint. After
     * GameCanvas.hintDelay frames any key closes it, resumes, and finishes through finish, which
     * may unlock a skill.
     */
    private final void updateHint() {
        switch (sprite.playingState) {
            case 0:
                if (overlapsActor(Actor.player)) {
                    GameCanvas.paused = true;
                    GameCanvas.pausedActor = this;
                    setAnimFrame((byte) 1);
                    GameCanvas.playSound(6);
                }
                break;
            case 1:
                if (stateFrames > GameCanvas.hintDelay && GameCanvas.pressedKeys != 0) {
                    GameCanvas.consumeInput();
                    GameCanvas.paused = false;
                    finish();
                    GameCanvas.pausedActor = null;
                }
                break;
        }
    }

    /**
     * Per-tick logic for kind 21. It can hit the player for 30 frames on frame 0. A hit switches
     * it to frame 1, and it is removed 7 frames later.
     */
    private final void updateEnd() {
        switch (sprite.playingState) {
            case 0: {
                tryAttack();
                if (stateFrames > 30) {
                    die();
                }
                break;
            }
            case 1:
                if (stateFrames > 7) {
                    die();
                }
                break;
        }
    }

    static Actor player = null;
    static TileScene scene = null;
    /**
     * Motion registers from the Sprite: curA and curB are horizontal and vertical speeds per tick
     * in fixed point, stepA and stepB ramp them, and endA and endB are the ramp limits. mode is
     * the last mode taken up by applyModeValues.
     */
    int mode;
    short curA;
    short curB;
    short stepA;
    short stepB;
    short endA;
    short endB;
    /**
     * This tick's displacement, computed by update from curA and curB after facing and the edge
     * limits.
     */
    short moveX;
    short moveY;
    Sprite sprite = new Sprite();
    /**
     * Bits: 1 horizontal flip (facing left), 2 vertical flip, 8 hidden in render, 32 mode-driven
     * movement on.
     */
    short renderFlags;
    static SpriteData[] spriteTable = new SpriteData[64];
    /**
     * Speeds used by the behaviours themselves, which add them to x, y and z directly, apart from
     * moveX and moveY.
     */
    int velX;
    int dy;
    /**
     * Remaining hit points for fighters: set from GameCanvas.getMaxHealth and changed by applyHit.
     * Messages and kind 27 use it as a lifetime, and finish sets -1.
     */
    int timer = 0;
    int[] params = null;
    /**
     * -1 means no state. nextState holds the queued state until applyNextState runs.
     */
    int prevState = -1;
    int curState = -1;
    int nextState = -1;
    int age = 0;
    /**
     * stateTicks restarts in applyNextState and a few direct resets. stateFrames and animCounter
     * restart with each setAnimFrame.
     */
    int stateTicks = 0;
    int subState = 0;
    int stateFrames = 0;
    int animCounter = 0;
    int targetX = 0;
    int targetY = 0;
    int lockX = 0;
    int lockZ = 0;
    int stagger = 0;
    /**
     * Slot of the actor held by kind 0 (from tryGrab), or of the player while an enemy holds it
     * (from tryGrabPlayer). -1 means none. It is shared by all actors.
     */
    static int pendingTarget = -1;
    static int pendingAttacker = -1;
    Actor target = null;
    static boolean hitPass = false;
    /**
     * scheduleDue is the tick at which the current table row fires, scheduleStep the row position,
     * and tableIdx the row set.
     */
    int scheduleDue = 0;
    int scheduleStep = 0;
    int tableIdx = 0;
    int barWidth = 0;
    /**
     * Screen-pixel tolerances for offsetFrom and isAlignedWithPlayer.
     */
    public static byte closeDist = 4;
    public static byte nearDist = 20;
    public static byte farDist = 30;
    public static byte chaseDist = 50;
    public static byte tightDist = 8;
    public static byte wideDist = nearDist;
    public static byte edgeDist = 28;
    /**
     * specialMode: -1 none, 0 bullets, 1 timed freeze, 2 and 3 single shots. specialTimer counts
     * uses or ticks for the active mode.
     */
    static int specialMode;
    static int specialTimer;
    static boolean movingExtraUsed;
    static boolean standingExtraUsed;
    static int combo = 0;
    static boolean hitFlag = false;
    static boolean clampedX;
    static boolean clampedY;
    static int hitChain = 0;
    static long lastHitTime;
    /**
     * Positive for the 40 ticks after a respawn: render blinks kind 0 and heroCanBeHit refuses
     * hits.
     */
    static int cooldown = -1;
    static long lastTapTime;
    static Actor hitsMessage = null;
    static boolean forceExit = false;
    static int strikeHeldTicks;
    /**
     * Each row lists {delay, next state} pairs read in turn by pickEntry and tryTableStep, and
     * tableIdx picks the row. The other tables follow the same layout.
     */
    static final int[][][] animTableA = {{{0, 1}, {0, 7}, {4, 2}}, {{0, 2}, {10, 1}, {0, 7}, {10, 1}, {0, 7}},
            {{2, 1}, {15, 1}, {5, 1}, {10, 1}}, {{0, 2}, {2, 1}, {15, 1}, {5, 1}, {10, 1}}};
    boolean trapped = false;
    int patience = 30;
    int variant = 0;
    int ownerSlot = -1;
    public static int minX = 10000;
    /**
     * For an owner, the slot of its shadow; for a shadow (kind 18), the slot of its owner. -1
     * means none.
     */
    int childSlot = -1;
    static final int[][][] animTableB = {{{23, 2}, {20, 2}}, {{0, 1}, {5, 1}, {30, 2}, {50, 1}, {5, 1}, {30, 2}},
            {{10, 7}, {20, 2}}, {{0, 1}, {5, 1}, {15, 7}, {20, 2}}};
    int diveHeight = -1;
    Actor partner = null;
    static final int[][][] animTableC = {{{10, 5}, {10, 5}, {10, 5}, {5, 7}, {10, 5}}, {{10, 5}, {5, 7}, {5, 7}, {5, 7}},
            {{1, 5}, {1, 5}, {1, 7}, {1, 7}, {1, 5}, {0, 7}}, {{1, 5}}};
    int searchCount = 0;
    int subCount = 0;
    boolean strikeLanded = false;
    /**
     * On the owner, the slot of its marker; on the marker, the owner's slot. A value of 0 is
     * treated as unset by cancelChild.
     */
    int markerSlot;
    int markerLifetime = -1;
    static final int[][][] animTableD = {{{0, 1}, {0, 3}, {0, 2}}, {{10, 3}, {0, 1}, {0, 2}}, {{0, 2}, {0, 3}, {0, 1}},
            {{0, 2}, {5, 3}, {10, 1}, {15, 1}}};
    static final int[][][] animTableE = {{{0, 1}, {0, 2}, {0, 2}, {0, 1}, {0, 2}},
            {{0, 2}, {0, 11}, {0, 1}, {0, 1}, {0, 2}, {0, 2}}};
    /**
     * Ticks since the last setPhase. updateBoss times its phases with it.
     */
    int actionCount = 0;
    int attackCount = 0;
    int spawnSlot = -1;
    boolean grabbing = false;
    int maxAttacks = 0;
    String text = null;
    /**
     * Arrow slide offset for paintMenu, grown by 3 per tick up to arrowOffsetMax. selectedIdx,
     * menuItems and menuPage hold the open page.
     */
    public static int arrowOffset = 0;
    public static int arrowOffsetMax = 1;
    public static int selectedIdx = 0;
    public static byte[] menuItems = null;
    public static int menuPage = 0;
    public static boolean pauseRequested = false;
    /**
     * Item ids for page 1: 12, 13 and 14 pick difficulty 0, 1 and 2, and 8 goes back.
     */
    public static final byte[] menuOptions = {12, 13, 14, 8};
}

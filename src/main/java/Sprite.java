/*
 * Plays and draws frame animations from the sprite sets in Actor.spriteTable, whose records live
 * in the shared arrays SpriteData.rawShorts and rawBytes. play picks a set and state and loads it
 * at once. Each update call counts one tick, reloads the state when stateIndex no longer matches
 * playingState, and otherwise steps to the next frame once ticks reaches frameDuration. Loading a
 * state or frame also fills the static flags, extra, slots and params, which every Sprite shares,
 * so they hold only the values of the latest load. draw lays out each part of the current frame
 * around a center point.
 */
import javax.microedition.lcdui.Graphics;

// the following class should be used by an instance of any object
// its purpose is for internal interaction with the currently played animation
class Sprite
{

    byte spriteSet;
    /**
     * Position within the current state's frame list, not the frame number; each state load resets
     * it to 0.
     */
    byte frameIndex;
    /**
     * Frame number used to index the set's frameOffsets, or -1 when the state has no frames.
     */
    short frame;
    /**
     * Ticks since the current frame was loaded; the frame advances when this equals frameDuration.
     */
    byte ticks;
    byte frameDuration;   // time between animation frames
    /**
     * State that was last loaded; update compares it with stateIndex to detect a change.
     */
    byte playingState;
    byte stateIndex; // current animation id within the table

    /**
     * loadState clears it and sets 1 when extra and slots were read; each loadFrame ORs in 2, and
     * nothing else clears it between state loads.
     */
    static int flags;
    static short extra;
    static short[] slots = new short[6];
    /**
     * The four bytes at offsets 2 to 5 of the last loaded frame record.
     */
    static byte[] params = new byte[4];

    /**
     * A frame record in rawBytes holds the duration at byte 0 and four params from byte 2; draw
     * reads byte 1 as the part count and the parts from byte 6.
     */
    private final void loadFrame( int frameIndex )
    {
        short frameOffset = Actor.spriteTable[spriteSet].frameOffsets[frameIndex]; // offset of this frame's data
        byte[] raw  = SpriteData.rawBytes;

        frameDuration = raw[frameOffset];
        // Restarting at 0 makes the new frame last frameDuration update calls.
        ticks   = 0;
        flags   |= 2;
        for ( int i = 0; i < 4; i++ )
        {
            params[i] = raw[frameOffset + i + 2];
        }

        frame = (short) frameIndex;
    }

    /**
     * Loads the state at once with force set, so extra and slots are read when the set's kind
     * allows, even if this state is already playing.
     */
    final void play( byte set, byte state )
    {
        spriteSet = set;
        stateIndex = state;
        loadState( true );
    }

    /**
     * A state record holds its length, the frame count, the frame indexes, extra, then slots.
     * Slots that run past the record are read from the next state's record.
     */
    private final void loadState( boolean force )
    {
        short nextOffset;

        // Any exception abandons the load before playingState is set, so the next update tries the
        // same state again.
        try
        {
            SpriteData set = Actor.spriteTable[this.spriteSet];
            short stateOffset   = set.stateOffsets[this.stateIndex];
            short recordLength  = SpriteData.rawShorts[stateOffset];
            short frameCount    = SpriteData.rawShorts[stateOffset + 1];

            // After a load without force, bit 1 stays clear and extra and slots keep their old
            // values.
            Sprite.flags = 0x00;

            if ( force )
            {
                if ( 0 != ( set.kind & 1 ) )
                {
                    Sprite.flags |= 1;
                    // extra follows the frame indexes, at word frameCount + 2.
                    Sprite.extra = SpriteData.rawShorts[stateOffset + frameCount + 2];

                    // Slot i sits at word frameCount + 3 + i; with 2 frames and a record length of
                    // 7, slots 0 and 1 come from words 5 and 6. A slot stays unchanged when it
                    // runs past the record and no next state exists, or when its offset reaches
                    // that record's length.
                    for(int i = 0; i < 6; i++)
                    {
                        if ( frameCount + i + 3 < recordLength )
                        {
                            Sprite.slots[i] = SpriteData.rawShorts[stateOffset + 3 + frameCount + i];
                        }
                        else
                        {
                            if ( this.stateIndex + 1 < set.stateCount )
                            {
                                nextOffset = set.stateOffsets[this.stateIndex + 1];

                                if ( (frameCount + i + 3 - recordLength) < SpriteData.rawShorts[nextOffset])
                                {
                                    Sprite.slots[i] = SpriteData.rawShorts[nextOffset + frameCount + i + 3 - recordLength];
                                }
                            }
                        }
                    }
                }
            }

            frameIndex = 0;
            // The state's first frame number is at word 2 of its record.
            if ( 0 != frameCount )
            {
                loadFrame( SpriteData.rawShorts[stateOffset + 2] );
            }
            else
            {
                // update also skips loadFrame for such a state, since its frame count is 0.
                this.frame = -1;
            }

            // Recording the loaded state keeps update from loading it again on the next tick.
            playingState = stateIndex;
        }
        catch( Exception e )
        {
        }
    }

    final void update( boolean force )
    {
        ticks++;

        // A changed stateIndex is loaded instead of advancing, and force decides whether extra and
        // slots are read.
        if ( stateIndex != playingState )
        {
            loadState( force );
        }
        else if ( ticks == frameDuration )
        {
            SpriteData set = Actor.spriteTable[this.spriteSet];
            short stateOffset   = set.stateOffsets[this.stateIndex];
            // With 3 frames, frameIndex runs 0, 1, 2, then back to 0, reading frame numbers from
            // words 2, 3 and 4 of the state record.
            frameIndex++;

            short frameCount = SpriteData.rawShorts[stateOffset + 1];
            if ( frameIndex == frameCount )
            {
                frameIndex = 0;
            }

            if ( 0 != frameCount )
            {
                loadFrame( SpriteData.rawShorts[stateOffset + frameIndex + 2] );
            }
        }
    }

    /**
     * Bit 1 of drawFlags mirrors the frame horizontally and bit 2 vertically.
     */
    final void draw( int centerX, int centerY, int drawFlags, Graphics g )
    {
        int graphic;
        int partX;
        int partY;
        int xFlip;
        int yFlip;

        SpriteData set = Actor.spriteTable[spriteSet];
        byte[] raw = SpriteData.rawBytes;

        // a state without frames leaves no frame to draw
        if ( frame == -1 )
        {
            return;
        }

        short frameStart = set.frameOffsets[frame];

        // Part i takes four bytes from byte 6 + 4i: graphic index, flip bits, x offset, y offset.
        for(int i = 0; i < raw[frameStart + 1]; i++)
        {
            // Each graphic entry in the set's gfx table is four bytes; byte 2 serves as its width
            // when mirroring x and byte 3 as its height when mirroring y.
            graphic = raw[frameStart + 6 + (i * 4)] * 4;

            if ( 0 != ( drawFlags & 1 ) )
            {
                // The offset is negated and the width subtracted; offset 5 and width 10 at centerX
                // 60 give partX 45 instead of 65.
                partX = centerX - raw[frameStart + 8 + (i * 4)] - SpriteData.rawBytes[set.gfxOffset + graphic + 2];

                // Mirroring inverts the part's own flip, so 16384 is set only when exactly one of
                // drawFlags bit 1 and the part's bit 1 is set.
                if ( 0 != (raw[frameStart + 7 + (i * 4)] & 1) )
                {
                    xFlip = 0;
                }
                else
                {
                    xFlip = 16384;
                }
            }
            else
            {
                partX = centerX + raw[frameStart + 8 + (i * 4)];

                if ( 0 != (raw[frameStart + 7 + (i * 4)] & 1) )
                {
                    xFlip = 16384;
                }
                else
                {
                    xFlip = 0;
                }
            }

            // The same rule holds for y, with drawFlags bit 2, the part's flip bit 2 and the 32768
            // flag.
            if ( 0 != ( drawFlags & 2 ) )
            {
                partY = centerY - raw[frameStart + 9 + (i * 4)] - SpriteData.rawBytes[set.gfxOffset + graphic + 3];

                if ( 0 != (raw[frameStart + 7 + (i * 4)] & 2) )
                {
                    yFlip = 0;
                }
                else
                {
                    yFlip = 32768;
                }
            }
            else
            {
                partY = centerY + raw[frameStart + 9 + (i * 4)];

                if ( 0 != (raw[frameStart + 7 + (i * 4)] & 2) )
                {
                    yFlip = 32768;
                }
                else
                {
                    yFlip = 0;
                }
            }

            // The upper 16 bits of drawFlags pass through. The flip values fill the lower bits.
            GameCanvas.drawFrame(
                partX,
                partY,
                SpriteData.rawBytes[set.gfxOffset + graphic + 2],
                SpriteData.rawBytes[set.gfxOffset + graphic + 3],
                set.layer,
                ( SpriteData.rawBytes[set.gfxOffset + graphic] & 0xFF ),
                ( SpriteData.rawBytes[set.gfxOffset + graphic + 1] & 0xFF ),
                ( drawFlags & 0xFFFF0000 ) | ( yFlip | xFlip ),
                g
            );
        }
    }
}

import javax.microedition.lcdui.Graphics;

// the following class should be used by an instance of any object
// its purpose is for internal interaction with the currently played animation
class Sprite
{

    byte levelIndex;
    byte frameIndex;
    short frame;
    byte ticks;
    byte frameDuration;   // time between animation frames
    byte lastLevel;
    byte stateIndex; // current animation id within the table

    static int flags;
    static short extra;
    static short[] slots = new short[6];
    static byte[] params = new byte[4];

    /**
     * A frame record holds a duration byte, a part count byte, four param bytes, then 4 bytes per
     * part.
     */
    private final void loadFrame( int frameIndex )
    {
        short frameOffset = Actor.spriteTable[levelIndex].frameOffsets[frameIndex]; // offset of this frame's data
        byte[] raw  = SpriteData.rawBytes;

        frameDuration = raw[frameOffset];
        ticks   = 0;
        // Bit 1 marks that a new frame was just loaded.
        flags   |= 2;
        int counter = 0;

        for ( int paramsCache = 0; counter < 4; counter++ )
        {
            paramsCache = counter;
            params[paramsCache] = raw[frameOffset + counter + 2];
        }

        frame = (short) frameIndex;
    }

    final void play( byte level, byte index )
    {
        levelIndex = level;
        stateIndex = index;
        loadState( true );
    }

    /**
     * A state record holds totalStates, the frame count, the frame indexes, extra, then slots.
     * Slots that run past the record are read from the next state's record.
     */
    private final void loadState( boolean force )
    {
        short levelOffset;

        try
        {
            SpriteData lvl = Actor.spriteTable[this.levelIndex];
            short stateOffset   = lvl.stateOffsets[this.stateIndex];
            short totalStates       = SpriteData.rawShorts[stateOffset];
            short activeStates  = SpriteData.rawShorts[stateOffset + 1];

            Sprite.flags = 0x00;

            if ( force )
            {
                if ( 0 != ( lvl.kind & 1 ) )
                {
                    Sprite.flags |= 1;
                    Sprite.extra = SpriteData.rawShorts[stateOffset + activeStates + 2];

                    for(int i = 0; i < 6; i++)
                    {
                        if ( activeStates + i + 3 < totalStates )
                        {
                            Sprite.slots[i] = SpriteData.rawShorts[stateOffset + 3 + activeStates + i];
                        }
                        else
                        {
                            if ( this.stateIndex + 1 < lvl.stateCount )
                            {
                                levelOffset = lvl.stateOffsets[this.stateIndex + 1];

                                if ( (activeStates + i + 3 - totalStates) < SpriteData.rawShorts[levelOffset])
                                {
                                    Sprite.slots[i] = SpriteData.rawShorts[levelOffset + activeStates + i + 3 - totalStates];
                                }
                            }
                        }
                    }
                }
            }

            frameIndex = 0;
            if ( 0 != activeStates )
            {
                loadFrame( SpriteData.rawShorts[stateOffset + 2] );
            }
            else
            {
                this.frame = -1;
            }

            // This is skipped if anything throws. update then retries the load on every tick.
            lastLevel = stateIndex;
        }
        catch( Exception e )
        {
        }
    }

    final void update( boolean force )
    {
        ticks++;

        if ( stateIndex != lastLevel )
        {
            loadState( force );
        }
        else if ( ticks == frameDuration )
        {
            SpriteData lvl = Actor.spriteTable[this.levelIndex];
            short stateOffset   = lvl.stateOffsets[this.stateIndex];
            frameIndex++;

            short activeStates = SpriteData.rawShorts[stateOffset + 1];
            // The frame index wraps to 0, so the animation loops.
            if ( frameIndex == activeStates )
            {
                frameIndex = 0;
            }

            if ( 0 != activeStates )
            {
                loadFrame( SpriteData.rawShorts[stateOffset + frameIndex + 2] );
            }
        }
    }

    final void draw( int centerX, int centerY, int tPtriFlags, Graphics g )
    {
        int frameOffset;
        int partX;
        int partY;
        int xFlip;
        int yFlip;

        SpriteData lvl = Actor.spriteTable[levelIndex];
        byte[] raw = SpriteData.rawBytes;

        // a state without frames leaves no frame to draw
        if ( frame == -1 )
        {
            return;
        }

        short frameOffset2 = lvl.frameOffsets[frame];

        for(int i = 0; i < raw[frameOffset2 + 1]; i++)
        {
            // A part is 4 bytes: a graphic index, flip bits, then x and y offsets. Graphic records
            // are 4 bytes each.
            frameOffset = raw[frameOffset2 + 6 + (i * 4)] * 4;

            // Mirroring negates the offset and subtracts the part width. For centerX 50, offset 5
            // and width 10, that gives 35.
            if ( 0 != ( tPtriFlags & 1 ) )
            {
                partX = centerX - raw[frameOffset2 + 8 + (i * 4)] - SpriteData.rawBytes[lvl.gfxOffset + frameOffset + 2];

                if ( 0 != (raw[frameOffset2 + 7 + (i * 4)] & 1) )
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
                partX = centerX + raw[frameOffset2 + 8 + (i * 4)];

                if ( 0 != (raw[frameOffset2 + 7 + (i * 4)] & 1) )
                {
                    xFlip = 16384;
                }
                else
                {
                    xFlip = 0;
                }
            }

            if ( 0 != ( tPtriFlags & 2 ) )
            {
                partY = centerY - raw[frameOffset2 + 9 + (i * 4)] - SpriteData.rawBytes[lvl.gfxOffset + frameOffset + 3];

                if ( 0 != (raw[frameOffset2 + 7 + (i * 4)] & 2) )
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
                partY = centerY + raw[frameOffset2 + 9 + (i * 4)];

                if ( 0 != (raw[frameOffset2 + 7 + (i * 4)] & 2) )
                {
                    yFlip = 32768;
                }
                else
                {
                    yFlip = 0;
                }
            }

            // The upper 16 bits of tPtriFlags pass through. The flip values fill the lower bits.
            GameCanvas.drawFrame(
                partX,
                partY,
                SpriteData.rawBytes[lvl.gfxOffset + frameOffset + 2],
                SpriteData.rawBytes[lvl.gfxOffset + frameOffset + 3],
                lvl.layer,
                ( (int) SpriteData.rawBytes[lvl.gfxOffset + frameOffset] & 0xFF ),
                ( (int) SpriteData.rawBytes[lvl.gfxOffset + frameOffset + 1] & 0xFF ),
                ( tPtriFlags & 0xFFFF0000 ) | ( yFlip | xFlip ),
                g
            );
        }
    }
}

/**
 * Holds one sprite set's header and offset tables; every set shares the static rawBytes and
 * rawShorts arrays.
 */
class SpriteData
{
    short kind;
    byte layer;
    byte count;
    short frameCount;
    short stateCount;
    short gfxOffset;
    short[] frameOffsets;
    short[] stateOffsets;

    static int sourceIndex = 0;
    static byte[] rawBytes;

    static int shortCount = 0;
    static short[] rawShorts;
}

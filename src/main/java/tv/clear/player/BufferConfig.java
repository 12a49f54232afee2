/*
 * Holds four integer limits built from preset levels. Level 1 and level 2 have their own values,
 * and every other level, including 0 and negatives, gets the default set.
 */
package tv.clear.player;

public final class BufferConfig
{
    public final int startLimit;
    public final int endLimit;
    public final int lowLimit;
    public final int highLimit;

    public BufferConfig(int startLimit, int endLimit, int lowLimit, int highLimit)
    {
        this.startLimit = startLimit;
        this.endLimit = endLimit;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    public static BufferConfig forLevel(int level)
    {
        switch (level)
        {
            case 1:
                return new BufferConfig(0x1f40, 0x4e20, 0x1f4, 0x5dc);
            case 2:
                return new BufferConfig(0x4e20, 0xafc8, 0x7d0, 0xfa0);
            default:
                return new BufferConfig(0x3a98, 0x7530, 0x3e8, 0x7d0);
        }
    }

    /**
     * Level 1 compares startLimit with endLimit, and any other level compares lowLimit with
     * highLimit. The result is true only when the first value exceeds the second by 2 or more.
     */
    public boolean hasHeadroom(int level)
    {
        return level == 1
                ? startLimit - endLimit > 1
                : lowLimit - highLimit > 1;
    }
}

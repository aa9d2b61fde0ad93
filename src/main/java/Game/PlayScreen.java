package Game;

/**
 * Fixed-point scales of the car physics: 10 fractional bits, so angles are degrees x 1024
 * (as WelbeLia.Mat's cos10/sin10 take them) and 1.0 is 1024 (as Vect has it).
 */
public final class PlayScreen
{
    public static final int DEG_TO_FIXED = 1 << 10;

    public static final int ONE = 1 << 10;
}

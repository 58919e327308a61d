package com.torlarex.velrabex.algorithm.maintenance;

/**
 * Hidden maintenance entry: detects a sequence of five taps within three seconds of each
 * other, and validates the operator passcode with a lockout after repeated wrong attempts.
 */
public final class MaintenanceEntry
{
    public static final int TAPS_REQUIRED = 5;
    public static final long TAP_WINDOW_MILLIS = 3_000;

    public static final int ATTEMPTS_BEFORE_LOCKOUT = 3;

    public static final long LOCKOUT_MILLIS = 60_000;

    /** Wall clock in milliseconds. */
    public interface Clock
    {
        long nowMillis();
    }

    /** Operator passcode; null or blank means "not configured". */
    public interface Code
    {
        String operatorCode();
    }

    private final Code code;
    private final Clock clock;

    /**
     * Plain fields with no locking, so calls are expected from one thread.
     */
    private int taps;
    private long lastTapMillis;
    private int wrongAttempts;
    private long lockedUntilMillis;

    public MaintenanceEntry( Code code )
    {
        this( code, () -> System.currentTimeMillis() );
    }

    public MaintenanceEntry( Code code, Clock clock )
    {
        this.code = code;
        this.clock = clock;
    }

    /**
     * Records one tap. Returns true exactly when this tap completes a five-tap sequence.
     * A tap more than three seconds after the previous one restarts the count at 1.
     */
    public boolean onTap()
    {
        long now = clock.nowMillis();
        // lastTapMillis starts at 0, so the first tap always restarts the count. A gap of exactly
        // 3000 ms still counts as the same sequence.
        if( now - lastTapMillis > TAP_WINDOW_MILLIS )
        {
            taps = 0;
        }
        lastTapMillis = now;
        taps++;
        if( taps < TAPS_REQUIRED )
        {
            return false;
        }
        // Resetting here means a sixth quick tap starts a new sequence instead of completing
        // another one.
        taps = 0;
        return true;
    }

    /** Number of taps still needed to complete the current sequence. */
    public int tapsRemaining()
    {
        return Math.max( 0, TAPS_REQUIRED - taps );
    }

    public void resetTaps()
    {
        taps = 0;
    }

    public enum Result { GRANTED, REFUSED, LOCKED, NO_CODE_CONFIGURED }

    /**
     * Validates a typed maintenance passcode. While locked out, returns LOCKED without
     * comparing. A match resets the attempt count (GRANTED); a wrong attempt is REFUSED,
     * and the third consecutive wrong attempt starts a lockout window (LOCKED). A blank
     * configured code never matches and yields NO_CODE_CONFIGURED.
     */
    public Result submit( String attempt )
    {
        long now = clock.nowMillis();
        // The attempt is not compared while locked, so a lockout can't be cut short by guessing.
        if( now < lockedUntilMillis )
        {
            return Result.LOCKED;
        }

        String expected = code == null ? null : code.operatorCode();
        if( expected == null || expected.trim().isEmpty() )
        {
            return Result.NO_CODE_CONFIGURED;
        }

        // Both sides are trimmed, so " 1234 " matches "1234". A null attempt never matches and
        // counts as a wrong attempt.
        boolean match = expected.trim().equals( attempt == null ? null : attempt.trim() );
        if( match )
        {
            wrongAttempts = 0;
            return Result.GRANTED;
        }

        wrongAttempts++;
        if( wrongAttempts >= ATTEMPTS_BEFORE_LOCKOUT )
        {
            // The count restarts after a lockout, so three more wrong codes are needed to trigger
            // the next one.
            wrongAttempts = 0;
            lockedUntilMillis = now + LOCKOUT_MILLIS;
            return Result.LOCKED;
        }
        return Result.REFUSED;
    }

    /** Whole seconds left on the lockout, rounded up so it never reads "0" while still locked. */
    public long lockedForSeconds()
    {
        long remainingMillis = lockedUntilMillis - clock.nowMillis();
        // Rounded up: 1500 ms left reads 2 and 1 ms reads 1.
        return remainingMillis <= 0 ? 0 : ( remainingMillis + 999 ) / 1_000;
    }

    public int attemptsRemaining()
    {
        return Math.max( 0, ATTEMPTS_BEFORE_LOCKOUT - wrongAttempts );
    }
}

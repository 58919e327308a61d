package caltevex.velrabex.base.strategy;

/**
 * What the app asks of the board it runs on.
 */
public interface DevStrategy {

    /**
     * Runs a shell command as root, with no output.
     *
     * @return its exit code, -1 when it could not run
     */
    int exeRootCmdSilent(String cmd);
}

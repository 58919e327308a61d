package com.alnolix.pclutilities;

/**
 * Define a Listener that stores logs in a text file using the logcat syntax.
 * To avoid any security exception if the calling application is not configured to be a system one,
 * a number of trials fail is also defined.
 */
class LogcatPclLogListener extends FilePclLogListener {

    /**
     * The number of logcat trials fail.
     */
    private int mFailCount;

    /**
     * The logcat process.
     */
    private Process mLogcatProcess = null;

    /**
     * Default Constructor.
     */
    LogcatPclLogListener() {
        // Counts start at zero, so up to 10 exec attempts are allowed before logging to file stops
        // being tried.
        mFailCount = 0;
    }

    @Override
    public void onLogEvent(PclLog.Log log) {
        // If the logcat process is not defined, the path is defined and the number of trials fail is lower than 10.
        if ((mLogcatProcess == null) && (mPath.get() != null) && (mFailCount < 10)) {
            try {
                // Start a log cat process with the path defined.
                // The output rotates over two files of the maximum file length.
                // The list of filters is a list of tag in the form verbose.
                mLogcatProcess = Runtime.getRuntime().exec(
                        "logcat -f " + mPath.get()
                                + " -n 2 -r " + MAX_FILE_LENGTH
                                + " PCLUTIL_2.24.03:V PCLUTIL_2.24.03:V PCLNET_2.24.03:V PCLSERVICE-C_2.24.03:V Cp21xxSerialDriver:V FtdiSerialDriver:V ProlificSerialDriver:V SerialInputOutputManager:V SerialPort:V CdcAcmSerialDriver:V PCL_FILE_SHARING:V PCLUTIL_2.24.03_BitmapConvertor:V PCLTESTAPP:V PCL_FILE_SHARING_SAMPLE:V PCL_AUTO_TEST_APP:V SPICE:V"
                                + " *:E");
                // A success resets the failure budget, so only consecutive failures count toward
                // the limit of 10.
                mFailCount = 0;
            } catch (Exception e) {
                // If an exception is thrown, increment the trial number and throw a security exception.
                mFailCount++;
                // Rethrowing lets the caller see the failure; mFailCount is already raised, so the
                // 10th failure disables further attempts.
                throw new SecurityException(e.getMessage());
            }
        }
    }

    @Override
    void remove() {
        // Release the parent listener resources.
        super.remove();
        // remove the log cat process.
        if (mLogcatProcess != null) {
            // Destroy before clearing the reference, or the process keeps writing with nothing
            // able to stop it.
            mLogcatProcess.destroy();
            // Clearing the field lets a later onLogEvent start a fresh logcat process.
            mLogcatProcess = null;
        }
    }
}

/*
 * Holds one shared copy of the current workflow, processing step, CPU and RAM text and transaction
 * id, which RvmLogger and SystemMetricsService read and write from any thread. Fields are
 * volatile, so the unsynchronized getters see the latest value written by the synchronized
 * setters. The single instance is created by the holder class on the first getInstance call.
 */
package eu.velrabex.base.logging;

public class SystemMetrics {

    private volatile String currentWorkFlow = "UNDEFINED";
    private volatile String currentProcessing = "UNDEFINED";
    private volatile String cpu = "";
    private volatile String ram = "";
    private volatile String transactionId = "";

    public String getCurrentWorkFlow() {
        return currentWorkFlow;
    }

    public String getCurrentProcessing() {
        return currentProcessing;
    }

    public String getCpu() {
        return cpu;
    }

    public String getRam() {
        return ram;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public synchronized void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public synchronized void setRam(String ram) {
        this.ram = ram;
    }

    public synchronized void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public synchronized void setCurrentWorkFlow(String currentWorkFlow) {
        this.currentWorkFlow = currentWorkFlow;
    }

    public synchronized void setCurrentProcessing(String currentProcessing) {
        this.currentProcessing = currentProcessing;
    }

    /**
     * The JVM initializes the nested holder class lazily and only once, which makes the singleton
     * creation thread-safe without locking.
     */
    public static SystemMetrics getInstance() {
        return SystemMetricsHolder.handler;
    }

    private static final class SystemMetricsHolder {
        static final SystemMetrics handler = new SystemMetrics();
    }
}

/*
 * Holds one recorded session video as plain fields with accessors: its order, a start and end
 * time, the local paths and an upload status.
 */
package caltevex.velrabex.base.entity;

/**
 * Video of a session recorded by the POC cameras; status 1 = not uploaded, 2 = uploaded.
 */
public class PocEntity {
    private Long id;
    private String order_id;
    /**
     * Primitive longs, so unset times read 0.
     */
    private long start_time;
    private long end_time;
    /**
     * A single string, so several paths have to be joined into it and split out of it by whoever
     * uses it.
     */
    private String localVideoPaths;
    /**
     * A primitive int that starts at 0, which is neither 1 nor 2 until a setter runs.
     */
    private int status;

    public PocEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getLocalVideoPaths() {
        return localVideoPaths;
    }

    public void setLocalVideoPaths(String localVideoPaths) {
        this.localVideoPaths = localVideoPaths;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

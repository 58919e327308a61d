/*
 * Carries one EventBus message: a fixed message id plus the payload the chosen constructor sets.
 * With no setters, nothing changes after construction.
 */
package caltevex.velrabex.base.eventbus;

/**
 * EventBus message of the RVM app: a code from {@link caltevex.velrabex.base.common.EventType},
 * with a text, a flag or an object as payload.
 */
public class BasicMessageEvent {

    /**
     * Payload fields a constructor does not set keep their defaults: content and object read null
     * and msg_flag reads 0. A receiver cannot tell a flag of 0 from no flag.
     */
    private final int message_id;
    private String content;
    private int msg_flag;
    private Object object;

    public BasicMessageEvent(int message_id) {
        this.message_id = message_id;
    }

    public BasicMessageEvent(int message_id, String content) {
        this.message_id = message_id;
        this.content = content;
    }

    public BasicMessageEvent(int message_id, int msg_flag) {
        this.message_id = message_id;
        this.msg_flag = msg_flag;
    }

    public BasicMessageEvent(int message_id, String content, int msg_flag) {
        this.message_id = message_id;
        this.content = content;
        this.msg_flag = msg_flag;
    }

    /**
     * A String argument picks the (int, String) constructor instead of this one, so it lands in
     * content, not object.
     */
    public BasicMessageEvent(int message_id, Object object) {
        this.message_id = message_id;
        this.object = object;
    }

    public BasicMessageEvent(int message_id, Object object, int msg_flag) {
        this.message_id = message_id;
        this.object = object;
        this.msg_flag = msg_flag;
    }

    public int getMessage_id() {
        return message_id;
    }

    public String getContent() {
        return content;
    }

    public int getMsg_flag() {
        return msg_flag;
    }

    public Object getObject() {
        return object;
    }
}

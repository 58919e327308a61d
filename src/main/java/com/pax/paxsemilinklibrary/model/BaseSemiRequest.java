/*
 * Generic envelope holding a task name and a payload. Both start null and are filled by setters,
 * and the type parameter fixes the payload's class.
 */
package com.pax.paxsemilinklibrary.model;

/**
 * The request sent to the terminal as JSON: {@code {"task": <TaskType>, "data": {...}}}.
 *
 * @param <T> the task's data
 */
public class BaseSemiRequest<T> {

    private String task;
    private T data;

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

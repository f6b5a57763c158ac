package com.mivivex.base.event;

/**
 * The EventBus payload: an event code (see EventConstant) and optional data. Java, so Kotlin
 * callers can use both eventCode and getEventCode().
 */
public class EventCenter<T> {
    private final int eventCode;
    private final T data;

    public EventCenter(int eventCode) {
        this(eventCode, null);
    }

    public EventCenter(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public T getData() {
        return data;
    }
}

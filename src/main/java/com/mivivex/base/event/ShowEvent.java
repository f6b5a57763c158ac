/*
 * Carries one message string, set once at construction, through the public static factory.
 */
package com.mivivex.base.event;

public class ShowEvent {

    public final String message;

    public static ShowEvent getInstance(String message){
        return new ShowEvent(message);
    }

    private ShowEvent(String message) {
        this.message = message;
    }

}

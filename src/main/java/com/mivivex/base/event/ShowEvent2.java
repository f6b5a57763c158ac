/*
 * Carries one message string, set once at construction, through the public static factory.
 */
package com.mivivex.base.event;

public class ShowEvent2 {

    public final String message;

    public static ShowEvent2 getInstance(String message){
        return new ShowEvent2(message);
    }

    private ShowEvent2(String message) {
        this.message = message;
    }

}

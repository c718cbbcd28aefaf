// Stand-in for the Facebook SDK's LoggingBehavior: the kinds of logging FacebookSdk can switch on.
package com.facebook;

/**
 * A kind of logging that FacebookSdk.addLoggingBehavior switches on.
 */
public enum LoggingBehavior {
    APP_EVENTS
}

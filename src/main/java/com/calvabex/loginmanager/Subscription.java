/*
 * Stand-in for the sign-in and subscription service: nobody is signed in.
 */
package com.calvabex.loginmanager;

/**
 * The user's subscription.
 */
public class Subscription {

    /**
     * The subscriber status that analytics records for a product.
     */
    public static String getStatusForAnalytics(String productCode) {
        return "not signed in";
    }
}

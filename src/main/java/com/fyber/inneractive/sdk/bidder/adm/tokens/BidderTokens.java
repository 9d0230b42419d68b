/*
 * Declares forty-one public static String slots with no initializers, so each reads as null until
 * some code assigns it. They are shared process-wide state: being non-final and unsynchronized,
 * any class can overwrite them, and threads get no ordering guarantee between a write and a later
 * read.
 */
package com.fyber.inneractive.sdk.bidder.adm.tokens;

/**
 * The class has only static fields and no methods, so instances carry nothing, and nothing ties
 * the numbered fields together beyond their names.
 */
public class BidderTokens {

    public static String bidderToken01;
    public static String bidderToken02;
    public static String bidderToken03;
    public static String bidderToken04;
    public static String bidderToken05;
    public static String bidderToken06;
    public static String bidderToken07;
    public static String bidderToken08;
    public static String bidderToken09;
    public static String bidderToken10;
    public static String bidderToken11;
    public static String bidderToken12;
    public static String bidderToken13;
    public static String bidderToken14;
    public static String bidderToken15;
    public static String bidderToken16;
    public static String bidderToken17;
    public static String bidderToken18;
    public static String bidderToken19;
    public static String bidderToken20;
    public static String bidderToken21;
    public static String bidderToken22;
    public static String bidderToken23;
    public static String bidderToken24;
    public static String bidderToken25;
    public static String bidderToken26;
    public static String bidderToken27;
    public static String bidderToken28;
    public static String bidderToken29;
    public static String bidderToken30;
    public static String bidderToken31;
    public static String bidderToken32;
    public static String bidderToken33;
    public static String bidderToken34;
    public static String bidderToken35;
    public static String bidderToken36;
    public static String bidderToken37;
    public static String bidderToken38;
    public static String bidderToken39;
    public static String bidderToken40;
    public static String bidderToken41;
}

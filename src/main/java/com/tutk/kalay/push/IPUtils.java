/*
 * Declares an empty public class with no fields or methods.
 */
package com.tutk.kalay.push;

public class IPUtils {
}

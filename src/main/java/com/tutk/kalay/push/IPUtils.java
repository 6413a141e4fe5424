package com.tutk.kalay.push;

/**
 * Declares no fields or methods, so it has no behaviour of its own.
 */
public class IPUtils {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.mirarex.pbandroid.util;

public class PhotoSequenceService {}

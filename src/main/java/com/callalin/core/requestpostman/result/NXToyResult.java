package com.callalin.core.requestpostman.result;

/**
 * The result handed to an NPListener.
 */
public class NXToyResult {
}

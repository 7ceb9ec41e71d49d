/*
 * Declares an empty public final class with no fields or methods.
 */
package com.lanrevex.app;

public final class EncounterMessagingService$$ExternalSyntheticBackport0 {}

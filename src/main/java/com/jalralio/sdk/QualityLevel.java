/*
 * Three quality levels, ordered by ordinal from LOW to HIGH.
 */
package com.jalralio.sdk;

public enum QualityLevel {
    LOW,
    MEDIUM,
    HIGH,
}

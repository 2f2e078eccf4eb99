// Stands in for the outside download manager's request priority enum (obfuscated as com.a.a.m).
package com.a.a;

/** Download priority; requests with a higher priority leave the queue first. */
public enum m {
    LOW,
    NORMAL,
    HIGH
}

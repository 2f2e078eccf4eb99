// Stands in for the outside download manager's request priority.
package com.coolerfall.download;

/** Download priority; requests with a higher priority leave the queue first. */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}

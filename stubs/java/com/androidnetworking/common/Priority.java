// Stand-in for Fast Android Networking's Priority, written for this app (only the value it uses).
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

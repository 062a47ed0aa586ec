/*
 * Result codes 201 to 204 that the PIN screen can report to its caller.
 */
package com.miverex.wso2.activities;

enum PinResultType {
    CREATED(201), CREATION_FAILED(202), VALIDATED(203), VALIDATION_FAILED(204);

    private final int value;
    PinResultType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}

/*
 * Stages of the PIN screen: two for setup and three validation tries.
 */
package com.miverex.wso2.activities;

enum PinType {
    CREATE, VERIFY, VALIDATE, REVALIDATE, REREVALIDATE;
}

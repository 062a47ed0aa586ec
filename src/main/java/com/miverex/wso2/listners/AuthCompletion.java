/*
 * Callback interface that hands a single result string to whoever is listening.
 */
package com.miverex.wso2.listners;

public interface AuthCompletion {
    public void onResponseObject(String result);
}

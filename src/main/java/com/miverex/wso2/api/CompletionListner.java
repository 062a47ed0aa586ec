/*
 * Callback that reports an error flag and a raw List of results.
 */
package com.miverex.wso2.api;

import java.util.List;

public interface CompletionListner {
    void onResponseObject(boolean error, List object);
}

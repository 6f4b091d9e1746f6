/*
 * Receives a utility's string answer, such as "true" or "false", through one method.
 */
package com.obsazo.Utils.Callbacks;

public interface GenericCallback {
    void callBack(String result);
}

// Stand-in for AQuery's AjaxCallback (the served AQuery has no post method): callers override
// callback, which AQuery.post calls on the main thread.
package com.androidquery.callback;

public class AjaxCallback<T> {

    /** The answer, or null for any failure. */
    public void callback(String url, T object, AjaxStatus status) {
    }
}

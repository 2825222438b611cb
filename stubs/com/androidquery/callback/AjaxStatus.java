// Stand-in for AQuery's AjaxStatus: the HTTP code and message of a request.
package com.androidquery.callback;

public class AjaxStatus {

    public final int code;
    public final String message;

    public AjaxStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

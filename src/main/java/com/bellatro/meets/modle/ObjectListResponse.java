/*
 * Generic reply wrapper with status, code, message and raw data string, and a typed list payload.
 */
package com.bellatro.meets.modle;

import java.util.List;

public class ObjectListResponse<T> {
    public boolean isSuccess;
    public int code;
    public String message;
    public String resourse;
    public String data;
    public List<T> t;
}

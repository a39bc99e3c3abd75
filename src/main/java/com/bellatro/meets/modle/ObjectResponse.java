/*
 * Same wrapper as the list variant, but with one typed payload object.
 */
package com.bellatro.meets.modle;

public class ObjectResponse<T> {
    public boolean isSuccess;
    public int code;
    public String message;
    public String resourse;
    public String data;
    public T t;
}

/*
 * Holds a download result, plus an inner, non-static progress class that needs an enclosing
 * FileResponse instance to be created.
 */
package com.bellatro.meets.modle;

public class FileResponse  {
    public class DownloadProgress{
        public String fileName;
        public int progress;
    }
    public boolean isSuccess;
    public String fileName;
    public String filePath;
    public String parentPath;
}

/*
 * Working replacement, in plain Java, for the few members of OpenCV's org.opencv.core.Mat that
 * the project calls: an 8-bit matrix of rows x cols elements, each of one or more channels.
 * No native library is loaded.
 */
package org.opencv.core;

public class Mat {
    private int rows;
    private int cols;
    private int channels = 1;
    private byte[] data = new byte[0];

    public Mat() {
    }

    public void create(int rows, int cols, int type) {
        this.rows = rows;
        this.cols = cols;
        this.channels = (type >> 3) + 1;
        data = new byte[rows * cols * channels];
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    /** Copies buf into the matrix, starting at element (row, col). */
    public int put(int row, int col, byte[] buf) {
        int start = (row * cols + col) * channels;
        int n = Math.min(buf.length, data.length - start);
        System.arraycopy(buf, 0, data, start, n);
        return n;
    }

    /** Copies the matrix, starting at element (row, col), into buf, as far as buf holds. */
    public int get(int row, int col, byte[] buf) {
        int start = (row * cols + col) * channels;
        int n = Math.min(buf.length, data.length - start);
        System.arraycopy(data, start, buf, 0, n);
        return n;
    }
}

/*
 * Plain pair of public, mutable integer width and height.
 */
package com.garvilia.jb4_mobile;

public class Size {
    public int width;
    public int height;
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

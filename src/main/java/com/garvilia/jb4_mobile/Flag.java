/*
 * Mutable boolean holder, off until a caller sets enabled.
 */
package com.garvilia.jb4_mobile;

public class Flag {
    public boolean enabled = false;
}

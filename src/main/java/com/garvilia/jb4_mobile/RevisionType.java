/*
 * Revision identifiers, each carrying a fixed integer code returned by getValue.
 */
package com.garvilia.jb4_mobile;

public enum RevisionType {
    REV1(1), REV2(2), REV3(3), REV4(4), REV36(36);

    private int value;

    private RevisionType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
}

/* Replacement of DexKit's UsingNumberData for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.result;

public final class UsingNumberData {
    private final long value;
    private final int bitWidth;

    UsingNumberData(long value, int bitWidth) {
        this.value = value;
        this.bitWidth = bitWidth;
    }

    public int getBitWidth() {
        return bitWidth;
    }

    public int intValue() {
        return (int) value;
    }
}

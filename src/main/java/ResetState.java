/**
 * Holds one reset record; reset() zeroes the numbers and the four slot bytes in place, keeping the
 * same array.
 */
public final class ResetState {

    /** 重置类型标识 */
    public byte kind = 0;
    /** 重置值 */
    public int value = 0;
    /** 受影响的槽位 */
    public byte[] slots = new byte[4];
    /** 受影响数量 */
    public int count = 0;
    /** 当前索引 */
    public int index = 0;
    /** 总数 */
    public int total = 0;

    /** 重置状态 */
    public final void reset() {
        kind = 0;
        value = 0;
        count = 0;
        index = 0;
        total = 0;
        // Bound 4 matches the array's length.
        for (int i = 0; i < 4; i++) {
            slots[i] = 0;
        }
    }

}

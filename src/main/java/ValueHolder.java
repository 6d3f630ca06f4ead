/**
 * 值持有者类 - 用于数组值的包装
 */
public class ValueHolder {

	// 单个值
	int value;

	// 值数组 (16个槽位)
	short[] values = new short[16];

	/**
	 * 设置所有数组槽位为同一值
	 * @param v 要设置的值
	 */
	public void setAll(int v) {
		value = v;
		// The short cast keeps only the low 16 bits, so values outside the short range wrap.
		for (int i = 0; i < 16; i++) {
			values[i] = (short) v;
		}
	}
}

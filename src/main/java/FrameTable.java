/**
 * 帧数据表 - BattleScreen.loadFrame 按行读取: 三个图层各3个值, 再20x15个像素, 共309个值
 */
public class FrameTable {

	// 一行空白帧
	public static final short[][] frames = {new short[309]};
}

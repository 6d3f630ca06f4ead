import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音播放器类 - 管理MIDI音乐的播放、停止和音量控制
 */
public class SoundPlayer {

	// 音乐文件配置 [文件路径, 类型, 标记]
	private String[][] soundInfo = {
		{"/res/snd/bg1.mid", "audio/midi", "0"}
	};

	// 播放器数组
	Player[] players = new Player[soundInfo.length];

	// 当前播放索引
	int currentIndex = -1;

	// 音量 (0-100)
	int volume = 0;

	// 是否循环播放
	public boolean looping = false;

	int pendingState = 0;

	// 游戏画布引用
	GameCanvas game;

	public SoundPlayer(GameCanvas g) {
		int i = 0;
		game = g;
		try {
			for (i = 0;i < soundInfo.length; i++) {
				players[i] = null;
			}
		} catch (Exception e) {
			System.out.println("Create  sound  filenames[i][0] === " + soundInfo[i][0]);
			e.printStackTrace();
		}
	}

	/**
	 * 播放指定索引的音乐
	 * @param index 音乐索引
	 * @param loop 是否循环播放
	 */
	void playSound(int index, boolean loop) {
		try {
			// A volume of zero or below stops the current track instead of starting a new one.
			if (volume <= 0) {
				stopSound();
				return;
			}
			System.out.println("play sound ------------------------------------ index == " + index);

			this.currentIndex = index;
			// Players are created lazily per index and kept for reuse; stopSound only stops them.
			if (players[this.currentIndex] == null) {
				players[this.currentIndex] = Manager.createPlayer(
						getClass().getResourceAsStream(soundInfo[this.currentIndex][0]),
						soundInfo[this.currentIndex][1]);
			}

			players[this.currentIndex].prefetch();
			// The control is looked up after prefetch; if it were null the catch would swallow the
			// resulting exception and the track would not start.
			VolumeControl av = (VolumeControl) players[this.currentIndex].getControl("VolumeControl");
			av.setLevel(volume);
			looping = loop;
			// A loop count of -1 repeats indefinitely; 1 plays once. A started player takes no loop
			// count, so it is stopped first; start then resumes it.
			players[this.currentIndex].stop();
			players[this.currentIndex].setLoopCount(looping ? -1 : 1);
			players[this.currentIndex].start();
		} catch (Exception e) {
			System.out.println("playSound error!   Nowsound ==================== " + this.currentIndex);
			e.printStackTrace();
		}
	}

	/**
	 * 停止当前播放的音乐
	 */
	void stopSound() {
		try {
			// currentIndex stays -1 until the first playSound, so stopping before any play does
			// nothing.
			if (currentIndex < 0) {
				return;
			}

			if (players[this.currentIndex] != null) {
				players[this.currentIndex].stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置音量
	 * @param vol 音量等级 (0-100)
	 */
	void setVolume(int vol) {
		volume = vol;
	}
}

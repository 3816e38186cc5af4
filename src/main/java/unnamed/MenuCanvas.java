/*
 * Runs a menu screen as a small state machine. keyPressed turns key codes into one-shot flags,
 * update reads them to move a cursor index (stage) or change the sub-screen held in sub and then
 * clears them, and paint draws the panels for the current sub-screen with a two-frame animated
 * cursor. init must run before painting, because it loads the cursor image and builds the entry
 * tables passed to GameConfig.drawEntries; reset drops them again. Sub-screen 0 is a six-row list,
 * 4 is a two-way sound choice, and 5 hands painting, keys and per-update work to PointExchange.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends GameScreen {
	private Image mCursor = null;
	/**
	 * Outer state; every switch in this class handles only the value 5, which init sets.
	 */
	private byte mState = 0;
	/**
	 * Current sub-screen, 0 to 6; paint, update and keyPressed each switch on it.
	 */
	private byte sub = 0;
	/**
	 * Counts paintCursor calls and drives the blink toggle every third call.
	 */
	private short idle = 0;
	/**
	 * Which half of the cursor image is shown, 0 for left or 1 for right.
	 */
	private short blink = 0;
	/**
	 * Cursor index into the position table of the current sub-screen; update wraps it at both ends
	 * and sets it to 0 when going back to sub-screen 0.
	 */
	private short stage = 0;
	/**
	 * paintCursor adds (32, 50) to these offsets, so the first row lands at (81, 99), beside the
	 * item panel drawn at y 98.
	 */
	private short menuPos[][] = { { 49, 49 }, { 49, 69 }, { 49, 89 }, { 49, 109 }, { 49, 129 }, { 49, 149 } };// 菜单光标坐标
	private short jobPos[][] = { { 26, 49 }, { 26, 96 }, { 26, 143 } };// 子界面2、3的光标坐标
	private short choicePos[][] = { { 26, 79 }, { 93, 79 } };// 选择框坐标
	// 按键
	private boolean fKey = false;
	/**
	 * Set by keyPressed and cleared by clean after each update or on any key release, so each
	 * press drives at most one update step.
	 */
	private boolean fUp = false;
	private boolean fDown = false;
	private boolean fLeft = false;
	private boolean fRight = false;
	private boolean fBack = false;
	/**
	 * Rows of four values handed to GameConfig.drawEntries; built in init and nulled by reset.
	 */
	private short choicePlane[][];
	private short menuPlane[][];

	public MenuCanvas() {
		short rowPos[][] = { { 49, 49 }, { 49, 68 }, { 49, 87 }, { 49, 106 }, { 49, 125 } };
		short bgp1[][] = { { 5, 30 }, { 5, 51 }, { 5, 72 }, { 5, 93 },
				{ 5, 114 }, { 5, 135 } };
		short genderPos[][] = { { 58, 87 }, { 58, 104 } };
	}

	public final void init() {
		choicePlane = new short[][] { { 1, 3, 19, 2 }, { 2, 2, 32, 2 }, { 0, 10, 12, 193 }, { 0, 11, 25, 193 },
				{ 0, 2, 141, 193 }, { 0, 3, 154, 193 }, { 2, 0, 64, 53 }, { 2, 1, 77, 53 }, { 3, 14, 90, 53 },
				{ 3, 15, 103, 53 }, { 3, 14, 49, 80 }, { 3, 15, 118, 80 } };
		menuPlane = new short[][] { { 2, 6, 19, 2 }, { 2, 7, 32, 2 }, { 0, 10, 12, 193 }, { 0, 11, 25, 193 },
				{ 0, 2, 141, 193 }, { 0, 3, 154, 193 }, { 1, 14, 75, 50 }, { 1, 15, 88, 50 }, { 1, 16, 101, 50 },
				{ 1, 17, 114, 50 }, { 1, 16, 75, 70 }, { 1, 17, 88, 70 }, { 1, 9, 101, 70 }, { 1, 10, 114, 70 },
				{ 1, 16, 75, 90 }, { 1, 17, 88, 90 }, { 1, 7, 101, 90 }, { 1, 8, 114, 90 }, { 2, 0, 75, 110 },
				{ 2, 1, 88, 110 }, { 1, 3, 101, 110 }, { 2, 2, 114, 110 }, { 3, 9, 71, 130 }, { 3, 10, 84, 130 },
				{ 3, 11, 97, 130 }, { 3, 12, 110, 130 }, { 3, 13, 123, 130 }, { 3, 16, 75, 150 },
				{ 3, 17, 88, 150 }, { 3, 18, 101, 150 }, { 3, 19, 114, 150 } };
		short popupPlanes[][][] = { { { 0, 18, 82, 89 }, { 0, 19, 95, 89 } }, { { 0, 14, 52, 70 }, { 0, 15, 65, 70 } },
				{ { 0, 16, 82, 106 }, { 0, 17, 95, 106 } } };
		// Starts on the six-row list with the cursor on its first row.
		mState = 5;
		sub = 0;
		idle = 0;
		stage = 0;
		try {
			// A failed load is swallowed, leaving mCursor as it was: null after construction or
			// reset.
			mCursor = Image.createImage("/system/5.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the image and tables; init must run again before the next paint, since paint and
	 * paintCursor read them without null checks.
	 */
	public final void reset() {
		mCursor = null;
		choicePlane = null;
		menuPlane = null;
	}

	public final void paint(Graphics g) {
		switch (mState) {
		case 5:
			switch (sub) {
			case 0:
				// Header bar, body and footer bar stacked from y 50 to 258 (50+17, 67+174,
				// 241+17).
				GameConfig.drawPanel(g, 32, 50, 176, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 32, 67, 176, 174, GameConfig.panelColor, (byte) 2);
				GameConfig.drawPanel(g, 32, 241, 176, 17, GameConfig.menuFrame, (byte) 1);
				// 菜单项
				GameConfig.drawPanel(g, 64, 98, 112, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 64, 118, 112, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 64, 138, 112, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 64, 158, 112, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 64, 178, 112, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 64, 198, 112, 17, GameConfig.menuFrame, (byte) 1);
				// The six item panels above step 20 px from y 98, one per menuPos row.
				GameConfig.drawEntries(g, menuPlane);
				// 光标
				paintCursor(g, menuPos);
				break;
			case 1:

				break;

			case 2:
				break;
			case 3:

				break;
			case 4:
				GameConfig.drawPanel(g, 32, 50, 176, 17, GameConfig.menuFrame, (byte) 1);
				GameConfig.drawPanel(g, 32, 67, 176, 174, GameConfig.panelColor, (byte) 2);
				GameConfig.drawPanel(g, 32, 241, 176, 17, GameConfig.menuFrame, (byte) 1);
				// Adds a text panel near the bottom of the body for the two-way choice.
				GameConfig.drawPanel(g, 34, 184, 172, 54, GameConfig.textFrame, (byte) 3);
				GameConfig.drawEntries(g, choicePlane);
				paintCursor(g, choicePos);
				break;
			case 5:
				// Sub-screen 5 is drawn entirely by PointExchange; sub-screen 6 has no case, so
				// nothing is drawn there.
				PointExchange.paint(g);
				break;
			}
		}
	}

	// 光标图片左右两半为两帧，每3次绘制切换一帧
	private void paintCursor(Graphics g, short pos[][]) {
		idle += 1;
		// Clips to one frame, half the image width, then shifts the image left by blink
		// half-widths so the clip shows the left frame when blink is 0 and the right when it is 1;
		// anchor 20 is MIDP TOP|LEFT.
		g.setClip(32 + pos[stage][0], 50 + pos[stage][1],mCursor.getWidth() / 2, mCursor.getHeight());
		g.drawImage(mCursor, 32 + pos[stage][0] - blink * (mCursor.getWidth() / 2), 50 + pos[stage][1],20);
		// idle counts 1, 2, 3, and at 3 blink flips and the count restarts.
		if (idle % 3 == 0) {
			idle = 0;
			if (blink == 1) {
				blink = 0;
			} else {
				blink = 1;
			}
		}
		// Restores the full 240 by 320 clip so later drawing is not confined to the cursor frame.
		g.setClip(0, 0, 240, 320);
	}

	public final void update() {
		switch (mState) {
		case 5:
			switch (sub) {
			case 0:
				// The else-if chain handles one flag per update, in the priority up, down,
				// confirm, back.
				if (fUp) {
					stage -= 1;
					if (stage < 0) {
						stage = (byte) (menuPos.length - 1);
					}
				} else if (fDown) {
					stage += 1;
					if (stage > menuPos.length - 1) {
						stage = 0;
					}
				} else if (fKey) {
					// Row 0 goes to sub-screen 1, rows 1 and 2 call display.begin with true or
					// false, row 3 opens the sound choice, row 4 starts PointExchange in
					// sub-screen 5, and row 5 goes to sub-screen 6.
					switch (stage) {
					case 0:
						sub = 1;
						break;
					case 1:
						display.begin(true);
						stage = 0;
						break;
					case 2:
						display.begin(false);
						stage = 0;
						break;
					case 3:
						sub = 4;
						stage = 0;
						break;
					case 4:
						PointExchange.init(false, display);
						PointExchange.syncScore(false);
						sub = 5;
						break;
					case 5:
						sub = 6;
						break;
					}
				} else if (fBack) {
					((GameHost)display).script.pushCommands(new String[]{"stage","3","0"},false);
				}
				break;
			case 1:
				((GameHost)display).script.pushCommands(new String[]{"stage","3","0"},false);
				break;
			case 2:
				if (fUp) {
					stage -= 1;
					if (stage < 0) {
						stage = (byte) (jobPos.length - 1);
					}
				} else if (fDown) {
					stage += 1;
					if (stage > jobPos.length - 1) {
						stage = 0;
					}
				} else if (fKey) {

				} else if (fBack) {
					// Back returns to the list with the cursor on its first row.
					sub = 0;
					stage = 0;
				}
				break;
			case 3:
				if (fUp) {
					stage -= 1;
					if (stage < 0) {
						stage = (byte) (jobPos.length - 1);
					}
				} else if (fDown) {
					stage += 1;
					if (stage > jobPos.length - 1) {
						stage = 0;
					}
				} else if (fKey) {

				} else if (fBack) {
					sub = 0;
					stage = 0;
				}
				break;
			case 4:
				// This choice is side by side, so left and right move over the two choicePos
				// entries, wrapping at either end.
				if (fLeft) {
					stage -= 1;
					if (stage < 0) {
						stage = (byte) (choicePos.length - 1);
					}
				} else if (fRight) {
					stage += 1;
					if (stage > choicePos.length - 1) {
						stage = 0;
					}
				} else if (fKey) {
					switch (stage) {
					case 0:
						// The first option unmutes, replays the current sound id with its stored
						// loop count and restores the volume before passing 1 to
						// GameConfig.switchTo; the second mutes and passes 0.
						display.soundPlayer.setMuted(false);
						display.soundPlayer.play(display.soundPlayer.soundId, display.soundPlayer.loopCount);
						display.soundPlayer.restoreVolume();
						GameConfig.switchTo(true,display,1);
						break;
					case 1:
						display.soundPlayer.setMuted(true);
						GameConfig.switchTo(true,display,0);
						break;
					}
				} else if (fBack) {
					sub = 0;
					stage = 0;
				}
				break;
			case 5:
				// submit runs on every update; once backRequested is set, the images are released,
				// the list is shown again and the flag is cleared so the return happens only once.
				PointExchange.submit();
				if (PointExchange.backRequested) {
					PointExchange.releaseImages();
					sub = 0;
					stage = 0;
					PointExchange.backRequested = false;
				}
				break;
			case 6:
				((GameHost) display).script.quit();
				break;
			}
			break;
		}
		// Clearing every flag here makes input one-shot: a flag set before this update is consumed
		// by it.
		clean();
	}

	public final void keyPressed(int keyCode) {
		switch (mState) {
		case 5:
			switch (sub) {
			case 0:
				// Values 1, 6, 2, 5 and 8 match the MIDP Canvas game-action constants UP, DOWN,
				// LEFT, RIGHT and FIRE.
				switch (getAction(keyCode)) {
				case 1:// 上
					fUp = true;
					break;
				case 6:// 下
					fDown = true;
					break;
				case -6:// 左软键
				case 8:// 确认
					fKey = true;
					break;
				case -7:// 右软键
					fBack = true;
					break;
				}
				break;
			case 1:
				// Sub-screen 1 ignores keys, as does 6, which has no case.
				break;
			case 2:
				switch (getAction(keyCode)) {
				case 1:
					fUp = true;
					break;
				case 6:
					fDown = true;
					break;
				case -6:
				case 8:
					fKey = true;
					break;
				case -7:
					fBack = true;
					break;
				}
				break;
			case 3:
				switch (getAction(keyCode)) {
				case 1:
					fUp = true;
					break;
				case 6:
					fDown = true;
					break;
				case -6:
				case 8:
					fKey = true;
					break;
				case -7:
					fBack = true;
					break;
				}
				break;
			case 4:
				switch (getAction(keyCode)) {
				case 2:// 左
					fLeft = true;
					break;
				case 5:// 右
					fRight = true;
					break;
				case -6:
				case 8:
					fKey = true;
					break;
				case -7:
					fBack = true;
					break;
				}
				break;
			case 5:
				// Raw key codes go straight to PointExchange instead of setting flags.
				PointExchange.handleKey(keyCode);
				break;
			}
		}
	}

	private void clean() {
		fKey = false;
		fUp = false;
		fDown = false;
		fLeft = false;
		fRight = false;
		fBack = false;
	}

	public final void keyReleased(int keyCode) {
		// Releasing any key clears all flags, so a press released before the next update runs is
		// dropped.
		clean();
	}
}

/*
 * Plays a scripted dialog scene as a state machine that a 125 ms timer drives. Black bands grow
 * from the top and bottom edges, then each step's text is typed into a child text box, and key
 * presses reveal the rest of the text or move to the next step. After the last step the bands
 * shrink, the screen closes, and control goes back to any running fight. Scene 23 ends
 * differently: it shows a title screen and starts music.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScreen extends GameScreen {
	public int sceneId, step, stepCount;
	public boolean finished, lastScene;
	public int state, bandHeight, timer;
	public GameScreen textBox;
	public String text, displayedText;
	public int textLength, visibleChars;

	/**
	 * Each scene's row 0 holds its step count. For each step, column 0 is the string id of the
	 * typed text and column 1 is the string id prepended to it.
	 */
	private static final short[][][] textTable = {
		{ { 2 }, { 800, 790 }, { 801, 791 } },
		{ { 2 }, { 802, 790 }, { 803, 791 } },
		{ { 2 }, { 804, 790 }, { 805, 791 } },
		{ { 2 }, { 806, 790 }, { 807, 791 } },
		{ { 2 }, { 808, 790 }, { 809, 791 } },
		{ { 2 }, { 810, 790 }, { 811, 791 } },
		{ { 2 }, { 812, 790 }, { 813, 791 } },
		{ { 2 }, { 814, 790 }, { 815, 791 } },
		{ { 2 }, { 816, 790 }, { 817, 791 } },
		{ { 2 }, { 818, 790 }, { 819, 791 } },
		{ { 2 }, { 820, 790 }, { 821, 791 } },
		{ { 2 }, { 822, 790 }, { 823, 791 } },
		{ { 2 }, { 824, 795 }, { 825, 792 } },
		{ { 2 }, { 826, 795 }, { 827, 792 } },
		{ { 2 }, { 828, 795 }, { 829, 793 } },
		{ { 2 }, { 830, 795 }, { 831, 793 } },
		{ { 2 }, { 832, 795 }, { 833, 794 } },
		{ { 2 }, { 834, 795 }, { 835, 794 } },
		{ { 2 }, { 836, 792 }, { 837, 790 } },
		{ { 2 }, { 838, 792 }, { 839, 790 } },
		{ { 2 }, { 840, 793 }, { 841, 790 } },
		{ { 2 }, { 842, 793 }, { 843, 790 } },
		{ { 2 }, { 844, 794 }, { 845, 790 } },
		{ { 3 }, { 846, 794 }, { 847, 791 }, { 848, 790 } }
	};

	/**
	 * Steps start at 1 because row 0 of the table holds the count, not text.
	 */
	public DialogScreen(int id, GameScreen parent) {
		init(parent, 0, 0, 0, 128, 128, 0);
		sceneId = id;
		stepCount = textTable[sceneId][0][0];
		step = 1;
		state = 0;
		timer = 0;
		bandHeight = 0;
		lastScene = false;
		if (id == 23) lastScene = true;
		Rocky.canvas.setSoftKeys(Rocky.strings.getString(607), Rocky.strings.getString(607));
		Scheduler.schedule(this, 125);
		GameScreen.screens.addElement(this);
		show();
	}

	public final int handleCommand(int type, int code, int value) {
		switch (type) {

		// Clearing the flag lets startMusic play again, but only after the last scene has
		// finished.
		case 275:
			Rocky.musicStarted = false;
			if (finished && Rocky.musicOn) startMusic();
			break;

		case 265:
			switch (code) {
			// Skips the remaining steps and ends the dialog the same way as advancing past the
			// final step.
			case 101:
				if (lastScene) {
					lastScene = false;
					finished = true;
					state = 1;
					timer = 0;
					if (textBox != null) textBox.setText("");
					if (Rocky.musicOn) startMusic();
					return 1;
				}
				if (textBox != null) textBox.setText("");
				state = 5;
				return 1;
			}
			return 1;

		case 513:
			switch (code) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 8:
			case 35:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Once finished, every listed key except code 8 is swallowed.
				if (finished && code != 8) return 1;
				// A press during typing shows the whole text at once, and the next press advances
				// to the following step.
				if (state == 3 && !finished) {
					visibleChars = textLength;
					state = 4;
					timer = 0;
					screenListener.repaint();
					break;
				}
				if (state != 4) break;
				step++;
				if (step <= stepCount) {
					displayedText = "";
					state = 3;
					showText();
					timer = 0;
					break;
				}
				if (lastScene) {
					lastScene = false;
					finished = true;
					state = 1;
					timer = 0;
					textBox.setText("");
					if (Rocky.musicOn) startMusic();
					break;
				}
				if (textBox != null) textBox.setText("");
				state = 5;
				break;
			}
			return 1;
		}
		return 1;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 128);
		// On the finished title, only a dark background and the child screens are drawn.
		if (finished && state == 4) {
			g.setColor(2039583);
			g.fillRect(0, 0, 128, 128);
			super.paint(g);
			return;
		}
		if (Rocky.fight == null) {
			g.setColor(255);
			g.fillRect(0, 0, 128, 128);
		}
		g.setColor(2039583);
		g.fillRect(0, 0, 128, bandHeight);
		g.fillRect(0, 128 - bandHeight, 128, bandHeight);
		if (textBox != null && !finished && state != 5) {
			// The box text is rebuilt on every paint from the prefix string plus the first
			// visibleChars characters.
			String prefix = Rocky.strings.getString(textTable[sceneId][step][1]);
			displayedText = new StringBuffer().append(prefix).append(text.substring(0, visibleChars)).toString();
			textBox.setText(displayedText);
		}
		// The arrow blinks: it is drawn for the first 500 ms of each 1000 ms cycle counted by
		// state 4 of onTimer.
		if (state == 4 && timer <= 500) {
			g.setColor(16777215);
			int x = 61;
			g.fillRect(x, 124, 5, 1);
			g.fillRect(x + 1, 125, 3, 1);
			g.fillRect(x + 2, 126, 1, 1);
		}
		super.paint(g);
	}

	/**
	 * States run in order: 0 waits 1 s, 1 grows the bands, 2 waits 0.5 s, 3 types the text, 4
	 * waits for a key, and 5 shrinks the bands and closes.
	 */
	public final void onTimer(int dt, int timerId) {
		switch (state) {
		case 0:
			timer += dt;
			if (timer > 1000) {
				state++;
				timer = 0;
			}
			screenListener.repaint();
			break;

		case 1:
			// Heights go 24, 48, 72, and 72 is clamped to 65, so the bands take three ticks.
			if (bandHeight < 65) bandHeight += 24;
			if (bandHeight >= 65) {
				bandHeight = 65;
				state++;
			}
			screenListener.repaint();
			break;

		case 2:
			timer += dt;
			if (timer > 500) {
				if (!finished) {
					showText();
					state++;
				} else {
					showTitle();
					state = 4;
				}
				timer = 0;
			}
			break;

		case 3:
			// Six characters appear per tick. For a 14-character text, visibleChars goes 6, 12,
			// then 14, which moves to state 4.
			visibleChars += 6;
			if (visibleChars >= textLength) visibleChars = textLength;
			if (visibleChars == textLength) {
				state++;
				timer = 0;
			}
			screenListener.repaint();
			break;

		case 4:
			if (finished) break;
			timer += dt;
			if (timer >= 1000) timer = 0;
			screenListener.repaint();
			break;

		case 5:
			// Heights go from 65 to 41, 17 and -7, and the screen closes once the height is no
			// longer positive.
			if (bandHeight > 0 && !finished) bandHeight -= 24;
			if (bandHeight > 0 && !finished) {
				screenListener.repaint();
				break;
			}
			close();
			Rocky.dialog = null;
			System.gc();
			if (Rocky.fight != null) {
				// Fight results 0, 1 and 2 become 4 and end the fight. Any other result resumes
				// the fight and restores its soft keys.
				if (Rocky.fightResult == 1 || Rocky.fightResult == 0 || Rocky.fightResult == 2) {
					Rocky.fightResult = 4;
					Rocky.fight.finishFight(true);
				} else {
					Rocky.fight.setReady(false);
					Rocky.canvas.setSoftKeys(Rocky.strings.getString(605), Rocky.strings.getString(607));
				}
			}
			break;
		}
	}

	/**
	 * The text box is created once and then reused for each step.
	 */
	private void showText() {
		text = Rocky.strings.getString(textTable[sceneId][step][0]);
		textLength = text.length();
		visibleChars = 0;
		if (textBox == null)
			textBox = new GameScreen(this, 100, 0, 46, 124, 65, 18, 16777215, 16711935, "");
		else
			textBox.setText("");
	}

	private void showTitle() {
		new GameScreen(this, 100, 2, 2, 124, 124, 4, 16777215, 16711935, Rocky.strings.getString(599));
	}

	/**
	 * The flag keeps music from being restarted while it is already playing.
	 */
	private static boolean startMusic() {
		if (Rocky.musicStarted) return true;
		Rocky.playMusic(0, -1);
		Rocky.musicStarted = true;
		return true;
	}
}

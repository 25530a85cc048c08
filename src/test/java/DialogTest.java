/*
 * Drives the story scenes through the test Harness, pressing keys and ticking timers as a player
 * would. One test follows the scene before the first fight until its fight takes over. The other
 * finishes the last story fight, then checks the end title, the restart of the story and the menus
 * after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Harness.start();
    }

    private static void fire() throws Exception
    {
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void sceneBeforeAFightTypesItsLinesAndThenStartsTheFight() throws Exception
    {
        // Stage 0 leads to scene 0 before the first fight.
        Rocky.stage = 0;
        Harness.open(6);
        fire();
        FightScene scene = Rocky.fight;
        // 25 ticks of 125 ms let the fight load and the scene open while the fight stays ready.
        Harness.tick(25, 125);
        DialogScreen dialog = Rocky.dialog;
        assertEquals(0, dialog.sceneId);
        assertTrue(((Boolean) FightTest.get(scene, "ready")).booleanValue());
        for (int i = 0; i < 50 && dialog.state != 3; i++) {
            Harness.tick(1, 125);
        }
        assertEquals(65, dialog.bandHeight);
        Harness.tick(1, 125);
        // Checked one tick after state 3, the text is still appearing, so the following FIRE lands
        // before it is complete.
        assertTrue(dialog.visibleChars < dialog.textLength);
        fire();
        Harness.tick(0, 125);
        assertEquals(4, dialog.state);
        Harness.run(new Runnable() {
            public void run()
            {
                // Paints once on the event thread before the text box content is compared with
                // strings 790 and 800 joined.
                Rocky.canvas.paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics());
            }
        });
        assertEquals(Rocky.strings.getString(790) + Rocky.strings.getString(800), dialog.textBox.content);
        fire();
        assertEquals(2, dialog.step);
        FightTest.skipScene();
        assertFalse(((Boolean) FightTest.get(scene, "ready")).booleanValue());
        assertEquals(scene, GameScreen.current());
    }

    @Test
    public void lastSceneShowsTheEndTitleThenTheStoryStartsAgain() throws Exception
    {
        // Stage 11 with a won fight is expected to open scene 23.
        Rocky.stage = 11;
        Rocky.maxStage = 11;
        Rocky.musicOn = true;
        Rocky.musicStarted = false;
        Harness.run(new Runnable() {
            public void run()
            {
                Harness.closeScreens();
                Rocky.fight = new FightScene(0);
                Rocky.fight.loadFight(Rocky.opponentLevel);
                Rocky.fight.reset();
                Rocky.fight.show();
                Rocky.dialogIndex = Rocky.stage / 2;
                Rocky.fightResult = 0;
                Rocky.fight.finishFight(true);
            }
        });
        DialogScreen dialog = Rocky.dialog;
        assertEquals(23, dialog.sceneId);
        for (int i = 0; i < 100 && !dialog.finished; i++) {
            fire();
            Harness.tick(4, 125);
        }
        // the game's own timers build the title, and the host's screen shows it, white on grey
        for (int i = 0; i < 100 && dialog.state != 4; i++) {
            // Waits in real time, up to 2 s in 20 ms steps, because the title comes from the
            // game's own timers rather than from tick.
            Thread.sleep(20);
        }
        assertEquals(4, dialog.state);
        assertTrue(Rocky.musicStarted);
        assertEquals(Rocky.strings.getString(599), ((GameScreen) dialog.children.lastElement()).content);
        int[] shown = Harness.shown();
        int white = 0;
        for (int i = 0; i < shown.length; i++) {
            white += (shown[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        // The first shown pixel must be the dark grey 0x1F1F1F, and some pixel must be white.
        assertEquals(0x1F1F1F, shown[0] & 0xFFFFFF);
        assertTrue(white > 0);
        fire();
        Harness.tick(1, 125);
        assertNull(Rocky.dialog);
        assertNull(Rocky.fight);
        assertEquals(0, Rocky.stage);
        // After the end the story restarts at stage 0 while maxStage becomes 14.
        assertEquals(14, Rocky.maxStage);
        assertEquals(26, Harness.menuId());
        fire();
        assertEquals(20, Harness.menuId());
        fire();
        assertEquals(4, Harness.menuId());
    }
}

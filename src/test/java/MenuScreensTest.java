/*
 * Builds and paints every menu layout, then drives single screens to check the music toggle, the
 * story reset, help and about, the game menu's labels and character select against the strings and
 * the record store. Several tests put back the Rocky fields they changed, because all test classes
 * share one running MIDlet and its static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreensTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Harness.start();
    }

    /**
     * Text content of the top menu's child with this id.
     */
    private static String text(int id)
    {
        return Harness.menu().findChild(id).content;
    }

    @Test
    public void everyScreenBuildsFromItsLayout() throws Exception
    {
        Rocky.playerName = "BOXER";
        Harness.run(new Runnable() {
            public void run()
            {
                // Ids 0 to 26 are all built and painted in one event-thread task, so no timer or
                // key runs between a screen's construction and its paint.
                for (int id = 0; id < 27; id++) {
                    Rocky.screen = new MenuScreen(id);
                    assertTrue("screen " + id, Rocky.screen.children.size() > 0);
                    Rocky.canvas.paint(Image.createImage(176, 176).getGraphics());
                }
                Rocky.screen = new MenuScreen(4);
            }
        });
        Rocky.playerName = null;
    }

    @Test
    public void musicSettingIsSavedAndReadBack() throws Exception
    {
        Harness.open(7);
        boolean before = Rocky.musicOn;
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        // One 125 ms tick refreshes label 104, which then shows string 521 if music was on before
        // the press and 520 if it was off.
        Harness.tick(1, 125);
        assertEquals(!before, Rocky.musicOn);
        assertEquals(Rocky.strings.getString(before ? 521 : 520), text(104));
        // Reverting the field in memory and reloading proves the toggle was stored; the second
        // FIRE toggles back and stores again.
        Rocky.musicOn = before;
        Rocky.loadSaved();
        assertEquals(!before, Rocky.musicOn);
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        Rocky.loadSaved();
        assertEquals(before, Rocky.musicOn);
    }

    @Test
    public void storyResetClearsTheStoryAndKeepsTheBestRun() throws Exception
    {
        Rocky.stage = 5;
        Rocky.maxStage = 8;
        Rocky.punchLevel = Rocky.blockLevel = Rocky.kickLevel = 20;
        Rocky.knockouts = 3;
        Rocky.fightTime = 125;
        Harness.open(7);
        Harness.key(Rocky.canvas.getKeyCode(Canvas.DOWN));
        // DOWN then FIRE on screen 7 opens confirmation screen 22; FIRE there resets the story and
        // shows screen 20.
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(22, Harness.menuId());
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(20, Harness.menuId());
        assertEquals(0, Rocky.stage + Rocky.punchLevel + Rocky.blockLevel + Rocky.kickLevel);
        Harness.softKey(517);
        assertEquals(7, Harness.menuId());

        // Overwriting the fields with 9 before reloading shows what the store holds: stage and
        // punch level 0, while max stage 8, knockouts 3 and fight time 125 outlive the reset.
        Rocky.stage = Rocky.maxStage = Rocky.knockouts = Rocky.fightTime = Rocky.punchLevel = 9;
        Rocky.loadSaved();
        assertEquals(0, Rocky.stage);
        assertEquals(0, Rocky.punchLevel);
        assertEquals(8, Rocky.maxStage);
        assertEquals(3, Rocky.knockouts);
        assertEquals(125, Rocky.fightTime);
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() throws Exception
    {
        for (int id = 8; id <= 9; id++) {
            Harness.open(id);
            assertTrue(Harness.menu().findChild(0) != null);
            // Screen 8 shows string 721 and screen 9 string 723 in its second child.
            assertEquals(Rocky.strings.getString(id == 8 ? 721 : 723), ((GameScreen) Harness.menu().children.elementAt(1)).content);
            Harness.softKey(517);
            assertEquals(4, Harness.menuId());
        }
    }

    @Test
    public void gameMenuShowsTheLevelsAndAlternatesItsLabels() throws Exception
    {
        Rocky.stage = 2;
        Rocky.punchLevel = 12;
        Harness.open(6);
        // After one tick, label 110 reads punch level 12 of 25 and label 105 string 500; 16 more
        // ticks, 2 s at 125 ms, blank 105 and put string 506 on 106, and RIGHT brings 505 to 105.
        Harness.tick(1, 125);
        assertEquals("12/25", text(110));
        assertEquals(Rocky.strings.getString(500), text(105));
        Harness.tick(16, 125);
        assertEquals("", text(105));
        assertEquals(Rocky.strings.getString(506), text(106));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.RIGHT));
        Harness.tick(1, 125);
        assertEquals(Rocky.strings.getString(505), text(105));
        Rocky.stage = 0;
        Rocky.punchLevel = 0;
    }

    @Test
    public void characterSelectStepsThroughTheUnlockedSlots() throws Exception
    {
        Rocky.maxStage = 8;
        Harness.open(10);
        // With max stage 8, one LEFT shows string 572 on label 113 with "30/100", and RIGHT goes
        // back to string 570.
        Harness.key(Rocky.canvas.getKeyCode(Canvas.LEFT));
        Harness.tick(1, 125);
        assertEquals(Rocky.strings.getString(572), text(113));
        assertEquals("30/100", text(110));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.RIGHT));
        Harness.tick(1, 125);
        assertEquals(Rocky.strings.getString(570), text(113));
        Rocky.maxStage = 0;
    }
}

/*
 * Plays fights through the Harness and the canvas, then checks what they leave in Rocky's static
 * state and in the record stores. get, set and call reach private FightScene fields and methods by
 * reflection, and DialogTest uses them too. A fight test opens a menu and starts a fight with
 * FIRE. loadAndSkipScene waits for loading and clears the opening scene. fight then runs the scene
 * until it ends or a new scene opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Harness.start();
    }

    /**
     * Gives a key code whose game action is the one asked for, so getGameAction in the canvas maps
     * it back.
     */
    static int key(int action)
    {
        return Rocky.canvas.getKeyCode(action);
    }

    /** Loads the fight the menu started and plays through its opening scene. */
    static void loadAndSkipScene() throws Exception
    {
        assertNotNull(Rocky.fight);
        assertTrue(Rocky.canvas.loadingProgress > 0);
        // Loading must have finished by then: loadStep is -1 and the bar is hidden.
        Harness.tick(25, 125);
        assertEquals(-1, Rocky.loadStep);
        assertEquals(0, Rocky.canvas.loadingProgress);
        skipScene();
    }

    static void skipScene() throws Exception
    {
        // Presses FIRE with four ticks between presses, up to 200 times, until no scene is open.
        for (int i = 0; i < 200 && Rocky.dialog != null; i++) {
            Harness.key(key(Canvas.FIRE));
            Harness.tick(4, 125);
        }
        assertNull(Rocky.dialog);
    }

    /** Ticks the fight until it ends or a scene opens, pressing jab or special when attack is set. */
    static void fight(final FightScene scene, final boolean attack) throws Exception
    {
        // Each block runs up to 100 steps inside one Harness.run, for at most 200 blocks; it stops
        // once the fight is replaced or ended or a scene opens.
        for (int block = 0; block < 200 && Rocky.fight == scene && Rocky.dialog == null; block++) {
            Harness.run(new Runnable() {
                public void run()
                {
                    for (int i = 0; i < 100 && Rocky.fight == scene && Rocky.dialog == null; i++) {
                        if (attack) {
                            // Even steps press and release UP, odd steps FIRE, before each 125 ms
                            // timer step and paint.
                            int k = key(i % 2 == 0 ? Canvas.UP : Canvas.FIRE);
                            Rocky.canvas.keyPressed(k);
                            Rocky.canvas.keyReleased(k);
                        }
                        scene.onTimer(125, 125);
                        Rocky.canvas.paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics());
                    }
                }
            });
        }
    }

    static Object get(Object scene, String name) throws Exception
    {
        Field f = FightScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(scene);
    }

    static void set(Object scene, String name, Object value) throws Exception
    {
        Field f = FightScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(scene, value);
    }

    static Object call(Object scene, String name, boolean arg) throws Exception
    {
        // advanceBout is looked up with no parameters; any other name is looked up with one
        // boolean.
        Method m = FightScene.class.getDeclaredMethod(name, name.equals("advanceBout") ? new Class[0] : new Class[] { boolean.class });
        m.setAccessible(true);
        return name.equals("advanceBout") ? m.invoke(scene) : m.invoke(scene, new Object[] { Boolean.valueOf(arg) });
    }

    @Test
    public void trainingEndsAtThreeKnockdownsAndKeepsHalfTheGains() throws Exception
    {
        Rocky.stage = Rocky.maxStage = 0;
        Rocky.punchLevel = Rocky.blockLevel = Rocky.kickLevel = 0;
        Harness.open(6);
        Harness.key(key(Canvas.FIRE));
        FightScene scene = Rocky.fight;
        loadAndSkipScene();
        fight(scene, false);
        assertNull(Rocky.fight);
        assertEquals(3, ((Byte) get(scene, "playerKnockdowns")).intValue());
        assertEquals(6, Harness.menuId());
        assertEquals(1, Rocky.stage);
        // The trained level must exceed 1; Rocky keeps half of it, rounded down, in memory and in
        // the store, so 5 keeps 2.
        int trained = ((Byte) get(scene, "blockLevel")).intValue();
        assertTrue(trained > 1);
        assertEquals(trained / 2, Rocky.blockLevel);
        Rocky.blockLevel = 0;
        Rocky.loadSaved();
        assertEquals(trained / 2, Rocky.blockLevel);
        assertEquals(1, Rocky.stage);
    }

    @Test
    public void careerFightAtStageOneGoesToPointsAndMovesTheStoryOn() throws Exception
    {
        // With these levels and attack on, the fight is expected to reach bout 5 and end with
        // fightResult 2.
        Rocky.stage = Rocky.maxStage = 1;
        Rocky.punchLevel = 90;
        Rocky.blockLevel = 127;
        Rocky.kickLevel = 100;
        Harness.open(6);
        Harness.key(key(Canvas.RIGHT));
        Harness.key(key(Canvas.FIRE));
        FightScene scene = Rocky.fight;
        loadAndSkipScene();
        fight(scene, true);
        assertEquals(5, ((Byte) get(scene, "bout")).intValue());
        assertEquals(2, Rocky.fightResult);
        assertNotNull(Rocky.dialog);
        skipScene();
        assertNull(Rocky.fight);
        assertEquals(6, Harness.menuId());
        assertEquals(2, Rocky.stage);
        Rocky.stage = 0;
        // Stage and maxStage both come back from the store on reload.
        Rocky.loadSaved();
        assertEquals(2, Rocky.stage);
        assertEquals(2, Rocky.maxStage);
    }

    @Test
    public void versusWinsChainFightsAndTheBestRunIsSaved() throws Exception
    {
        Rocky.playerName = null;
        Rocky.knockouts = 0;
        Rocky.maxStage = 14;
        Harness.open(10);
        Harness.key(key(Canvas.LEFT));
        Harness.tick(1, 125);
        Harness.key(key(Canvas.FIRE));
        FightScene first = Rocky.fight;
        loadAndSkipScene();
        fight(first, true);
        FightScene second = Rocky.fight;
        assertTrue(second != null && second != first);
        assertEquals(1, Rocky.versusWins);
        assertEquals(1, Rocky.knockouts);
        // After one win, fightTime holds versusTime in whole seconds, and versusHp equals the
        // first fight's playerHp.
        assertEquals(Rocky.versusTime / 1000, Rocky.fightTime);
        assertEquals(Rocky.versusHp, ((Integer) get(first, "playerHp")).intValue());
        Harness.tick(25, 125);
        // The second fight is played without attacks until it ends and menu 10 returns; the store
        // must then keep at least the one knockout.
        fight(second, false);
        assertEquals(10, Harness.menuId());
        Rocky.knockouts = 0;
        Rocky.loadSaved();
        assertTrue(Rocky.knockouts >= 1);
    }

    @Test
    public void pauseResumesAndLeavesTheFight() throws Exception
    {
        Rocky.stage = 0;
        Harness.open(6);
        Harness.key(key(Canvas.FIRE));
        FightScene scene = Rocky.fight;
        loadAndSkipScene();
        // The first left soft key (517) shows menu 19 with ready still set; the second returns to
        // the fight with ready cleared.
        Harness.softKey(517);
        assertEquals(19, Harness.menuId());
        assertTrue(((Boolean) get(scene, "ready")).booleanValue());
        Harness.softKey(517);
        assertEquals(scene, GameScreen.current());
        assertTrue(!((Boolean) get(scene, "ready")).booleanValue());
        Harness.run(new Runnable() {
            public void run()
            {
                // Run on the event thread; losing the display leads back to menu 19.
                Rocky.canvas.hideNotify();
            }
        });
        assertEquals(19, Harness.menuId());
        Harness.key(key(Canvas.DOWN));
        Harness.key(key(Canvas.DOWN));
        Harness.key(key(Canvas.FIRE));
        assertEquals(24, Harness.menuId());
        Harness.key(key(Canvas.FIRE));
        assertNull(Rocky.fight);
        assertEquals(6, Harness.menuId());
    }

    @Test
    public void boutsHealBothSidesAndCountsFollowTheStage() throws Exception
    {
        // Built directly, without a menu, so advanceBout and rollCounter can be called on their
        // own.
        Rocky.stage = 3;
        FightScene scene = new FightScene(0);
        scene.loadFight(Rocky.opponentLevel);
        scene.reset();
        set(scene, "maxHp", Integer.valueOf(150));
        set(scene, "playerHp", Integer.valueOf(0));
        set(scene, "bout", Byte.valueOf((byte) 2));
        call(scene, "advanceBout", false);
        // From 0 hp with maxHp 150, moving from bout 2 to 3 leaves the player at 70.
        assertEquals(70, ((Integer) get(scene, "playerHp")).intValue());
        assertEquals(3, ((Byte) get(scene, "bout")).intValue());
        set(scene, "bout", Byte.valueOf((byte) 0));
        // At bout 0 rollCounter gives false for either argument.
        assertEquals(Boolean.FALSE, call(scene, "rollCounter", true));
        assertEquals(Boolean.FALSE, call(scene, "rollCounter", false));
        set(scene, "damageDealt", Short.valueOf((short) 1000));
        set(scene, "bout", Byte.valueOf((byte) 4));
        int counted = 0;
        // With damageDealt 1000 at bout 4, 200 rolls must give more than 100 counters but not all
        // 200.
        for (int i = 0; i < 200; i++) {
            counted += ((Boolean) call(scene, "rollCounter", false)).booleanValue() ? 1 : 0;
        }
        assertTrue(counted > 100 && counted < 200);
        Rocky.stage = 5;
        set(scene, "bout", Byte.valueOf((byte) 2));
        // At stage 5 and bout 2 the roll with true counters, while at stage 1 the roll with false
        // doesn't.
        assertEquals(Boolean.TRUE, call(scene, "rollCounter", true));
        Rocky.stage = 1;
        assertEquals(Boolean.FALSE, call(scene, "rollCounter", false));
        // close cancels the scene's timers, and stage is reset for the tests that follow.
        scene.close();
        Rocky.stage = 0;
    }
}

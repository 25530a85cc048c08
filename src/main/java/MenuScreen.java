/*
 * Runs every non-combat screen of the game through one class keyed by a screen id. The id indexes
 * screenNames for the layout loaded from the resource file and screenLinks for the soft-key labels
 * and the back target. Navigation never changes a screen in place: handleCommand closes this
 * instance and assigns a new MenuScreen for the target id to Rocky.screen. Network flows set bit
 * 0x20, 0x40 or 0x80 in Rocky.flags, along with Rocky.url and Rocky.nextCommand, and then open the
 * wait screen. The wait screen's timer downloads into the static downloadBuffer and picks the next
 * screen. Painting fills the 128x128 area according to the id, then draws child widgets on top.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All non-combat screens, implemented as one class with a screen id.
 */
public final class MenuScreen extends GameScreen
{
    /**
     * Screen ids. Each value indexes both screenNames and screenLinks, so the three lists must
     * stay aligned. Ids 5 and 13 have rows in both tables but no constant here.
     */
    private static final int FE_SPLASH_SK       = 0;
    private static final int FE_SPLASH_BH       = 1;
    private static final int FE_SPLASH_LE       = 2;
    /**
     * Ids are also compared by size: music may start only for ids at or above FE_SPLASH_PT, so the
     * order of these values matters.
     */
    private static final int FE_SPLASH_PT       = 3;
    private static final int FE_MAIN            = 4;
    private static final int FE_GAME_MENU       = 6;
    private static final int FE_OPTIONS         = 7;
    private static final int FE_HELP            = 8;
    private static final int FE_ABOUT           = 9;
    private static final int FE_CHAR_SELECT     = 10;
    /**
     * Shared wait screen for every network request. What it does is decided by the flag bits in
     * Rocky.flags, not by this id.
     */
    private static final int FE_HTTP_WAIT       = 11;
    private static final int FE_NET_ERROR       = 12;
    private static final int FE_SUBMIT_OK       = 14;
    private static final int FE_HIGH_SCORE      = 15;
    private static final int FE_NAME_TAKEN      = 16;
    private static final int FE_CREATE_PROFILE  = 17;
    private static final int FE_VIEW_PROFILE    = 18;
    private static final int FE_PAUSE           = 19;
    private static final int FE_RESET           = 20;
    private static final int FE_EXIT_CONFIRM    = 21;
    private static final int FE_STORY_CONFIRM   = 22;
    private static final int FE_PROFILE_CONFIRM = 23;
    private static final int FE_QUIT_CONFIRM    = 24;
    private static final int FE_LOAD_CONFIRM    = 25;
    private static final int FE_CHAL_UNLOCK     = 26;

    /**
     * Layout names passed to the superclass constructor, in id order from 0 to 26. An id outside
     * this range throws ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final String[] screenNames = {
        "FESplashSK", "FESplashBH", "FESplashLE", "FESplashPT",
        "FERockyMain", "FERockyError", "FEGameMenu", "FERockyOptions",
        "FERockyHelp", "FERockyAbout", "FECharSelect", "FEHTTPWait",
        "FENetError", "FELeader", "FESubmitOK", "FEHighScore",
        "FENameTaken", "FECreatePrf", "FEViewPrf", "FERockyPause",
        "FERockyReset", "FEExitConfirm", "FEStoryConfirm", "FEProfConfirm",
        "FEQuitConfirm", "FELoadConfirm", "FEChalUnlock"
    };

    // {soft key text id, soft key text id, screen reached on back: -1 quits, -2 resumes the fight}
    private static final int[][] screenLinks = {
        {607, 607, -1},
        {607, 607, -1},
        {607, 607, -1},
        {607, 607, -1},
        {602, 600, FE_EXIT_CONFIRM},
        {607, 600, -1},
        {602, 601, FE_MAIN},
        {602, 601, FE_MAIN},
        {607, 601, FE_MAIN},
        {607, 601, FE_MAIN},
        {608, 601, FE_MAIN},
        {607, 601, FE_MAIN},
        {607, 601, FE_MAIN},
        {607, 607, FE_MAIN},
        {607, 601, FE_VIEW_PROFILE},
        {607, 601, FE_MAIN},
        {606, 601, FE_MAIN},
        {606, 601, FE_CHAR_SELECT},
        {602, 601, FE_CHAR_SELECT},
        {602, 601, -2},
        {607, 601, FE_OPTIONS},
        {602, 601, FE_MAIN},
        {602, 601, FE_OPTIONS},
        {602, 601, FE_VIEW_PROFILE},
        {602, 601, FE_PAUSE},
        {602, 601, -2},
        {607, 607, FE_GAME_MENU}
    };

    /**
     * Id this instance was built for. It is fixed after construction and drives every switch
     * below.
     */
    public int screenId;
    /**
     * Static, so it outlives one instance. The constructor clears it to 0, so a value meant for a
     * new screen must be set after that screen is built, as the FE_CHAL_UNLOCK branch does. A
     * nonzero value only changes where back leads from FE_RESET.
     */
    public static int nextScreenOverride;
    /**
     * Highlighted choice on menu screens. On FE_HTTP_WAIT it instead accumulates elapsed
     * milliseconds for the progress bar.
     */
    private int selection;
    /**
     * Reused per screen: the splash slide offset counting down from 128, the main-screen bar
     * growing toward barWidth, and on FE_GAME_MENU a 0 or 1 that picks which of the two labels
     * shows.
     */
    private int phase;
    /**
     * Extra ticks the first splash spends at offset 0 before its 2.5 second wait is scheduled.
     */
    private int repeatCount;
    /**
     * Milliseconds into the 4 second label cycle of FE_GAME_MENU.
     */
    private int animTimer;
    /**
     * Derived from Rocky.maxStage in the constructor. The character select cycles through
     * unlockedLevels + 1 choices.
     */
    private int unlockedLevels;        // 0-4 unlocked challenge levels
    /**
     * Created only for the two name-entry screens, with child id 400, the same id the command
     * handlers look up with findChild.
     */
    private TextInputField nameField = null;

    // loaded assets per screen
    private Image headerImage;
    /**
     * Loaded only by loadMenuAssets and drawn by paintCursor.
     */
    private Image selectorImage;
    /**
     * Sprite sheet that drawButton slices using frameRects.
     */
    private Image iconsImage;

    // stats cache
    private String statLine1;
    /**
     * Together with statLine1 and statLine3, this holds the text last written to a stat label.
     * paintStats refreshes all three on every paint, and updateStats reuses the first two on the
     * profile screen.
     */
    private String statLine2;
    private String statLine3;

    /**
     * Static, so the response read by the wait screen survives close() and is still there when the
     * next MenuScreen, such as FE_HIGH_SCORE, parses it. It is emptied before each read and on
     * failure, so a length of 0 means the request failed.
     */
    private static StringBuffer downloadBuffer = new StringBuffer();

    /**
     * Punch, block and kick for each character-select choice, indexed by selection. paintStats
     * copies the selected row into Rocky.versusPunchLevel, versusBlockLevel and versusKickLevel.
     */
    private static final int[][] statValues = {
        {40, 80, 70},
        {60, 80, 50},
        {30, 60, 80},
        {20, 100, 90},
        {100, 100, 100},
        {100, 100, 100}
    };

    /**
     * Builds the screen for targetScreenId and makes it current. It loads the named layout, clears
     * other screens except the running fight, derives unlockedLevels and prepares per-screen
     * state. It then sets soft keys and music and finally registers and shows itself.
     * targetScreenId must be between 0 and 26, or the table lookups throw.
     */
    public MenuScreen(int targetScreenId)
    {
        super(null, "/Rocky.rsg", screenNames[targetScreenId], false);

        // keep the fight scene out of the screen cleanup
        if (null != Rocky.fight) {
            // Taking the fight out before clearScreens and adding it back afterward keeps a
            // running fight alive while menus such as FE_PAUSE open over it.
            screens.removeElement(Rocky.fight);
        }

        clearScreens();

        if (null != Rocky.fight) {
            screens.addElement(Rocky.fight);
        }

        // Fresh per-screen state. Clearing the static nextScreenOverride here is why callers set
        // it only after construction.
        initState = 0;
        screenId = targetScreenId;
        selection = 0;
        nextScreenOverride = 0;

        // Reads screenId, so it must follow the assignment above.
        initTimers();

        // Example: maxStage 9 gives 2, so the character select offers choices 0 to 2. Any stage
        // outside 4 to 14 gives 0.
        switch (Rocky.maxStage) {
        case 4: case 5: case 6: case 7: unlockedLevels = 1; break;
        case 8: case 9: unlockedLevels = 2; break;
        case 10: case 11: case 12: case 13: unlockedLevels = 3; break;
        case 14: unlockedLevels = 4; break;
        default: unlockedLevels = 0; break;
        }

        // complete state for targeted screen
        switch (screenId) {
        case FE_MAIN:
            if (Rocky.musicOn) {
                startMusic();
            }
            loadMenuAssets();
            selection = 0;
            break;

        case FE_GAME_MENU: {
            // stat maximum grows with the story level
            int statLimit = 10;
            // Example: stage 5 caps all three stats at 40. Stages not listed, including 0 and 1,
            // keep 10.
            switch (Rocky.stage) {
            case 2: case 3: statLimit =  25; break;
            case 4: case 5: statLimit =  40; break;
            case 6: case 7: statLimit =  55; break;
            case 8: case 9: statLimit =  70; break;
            case 10: case 11: statLimit =  85; break;
            case 12: case 13: statLimit =  100; break;
            default: break;
            }
            // The cap is written back to Rocky so that paintStats can black out the part of each
            // bar beyond it.
            Rocky.maxPunchLevel = (byte)statLimit;
            Rocky.maxBlockLevel = (byte)statLimit;
            Rocky.maxKickLevel = (byte)statLimit;

            loadHeaderAssets();
            selection = 0;
            break;
        }

        case FE_CHAR_SELECT:
            loadOptionAssets();
            selection = 0;
            break;

        case FE_HTTP_WAIT:
            selection = 0;
            // The request runs later, in onNetworkTick on timer id 25, after this constructor has
            // shown the screen.
            Scheduler.schedule(this, 25);
            break;

        case FE_HIGH_SCORE:
            // Reads the response that the preceding wait screen left in the static downloadBuffer.
            parseScores();
            break;

        case FE_NAME_TAKEN:
        case FE_CREATE_PROFILE:
            nameField = new TextInputField(this, 400, 20, 74, 88,
                    12, 16, 0xFFFF00, 0x566685, 12);
            // On FE_NAME_TAKEN the rejected name is put back into the field so it can be edited.
            if (FE_NAME_TAKEN == screenId && null != nameField && null != Rocky.playerName) {
                nameField.setText(Rocky.playerName);
            }
            break;

        case FE_VIEW_PROFILE:
            // The header and icon sheet must be loaded before paintProfile runs, because it reads
            // headerImage sizes directly.
            loadIconAssets();
            updateStats();
            break;

        default:
            break;
        }

        // Column 0 becomes the right soft key and column 1 the left one; setSoftKeys takes the
        // left label first.
        int rightLabelId = screenLinks[screenId][0];
        int leftLabelId = screenLinks[screenId][1];
        Rocky.canvas.setSoftKeys(Rocky.strings.getString(leftLabelId),
                                  Rocky.strings.getString(rightLabelId));

        // Same rule as command 275: no music on the first three splashes, the pause screen, or the
        // load and quit confirmations. startMusic does nothing once music is marked as started, so
        // the FE_MAIN call above is not repeated.
        if (screenId != FE_PAUSE
            && screenId != FE_LOAD_CONFIRM
            && Rocky.musicOn
            && screenId >= FE_SPLASH_PT
            && screenId != FE_QUIT_CONFIRM) {
            startMusic();
        }

        // Added last, after all fields are ready. handleCommand ignores input unless this instance
        // is current().
        screens.addElement(this);

        show();
    }

    /**
     * Returns 1 when the command is consumed here; anything not handled goes to the superclass.
     * Type 265 is navigation, where cmdCode is either a special code below or a screen id to open.
     * Types 273 and 513 carry keys. Types 517 and 518 are rewritten into 265 or 513 commands by
     * calling this method again.
     */
    public final int handleCommand(int cmdType, int cmdCode, int cmdData)
    {
        // Input reaching a screen that is not on top is swallowed rather than passed on.
        if (this != current()) {
            return 1;
        }

        // soft keys map onto menu commands
        switch (cmdType) {
        // 517 is handled as back, code 101.
        case 517:
            return handleCommand(265, 101, 0);
        // On the character select, 518 opens the profile, or profile creation first when no player
        // name exists. On the game menu and profile view it acts as the select key, 513 with code
        // 8. Elsewhere it falls through to the superclass.
        case 518:
            if (screenId == FE_CHAR_SELECT) {
                if (Rocky.playerName == null) {
                    return handleCommand(265, FE_CREATE_PROFILE, 0);
                }
                return handleCommand(265, FE_VIEW_PROFILE, 0);
            }
            if (screenId != FE_GAME_MENU && screenId != FE_VIEW_PROFILE) {
                break;
            }
            return handleCommand(513, 8, 0);
        default:
            break;
        }

        commands:
        switch (cmdType) {
        case 265:
            switch (cmdCode) {
            // Code 101 is back. A few screens handle it themselves first; the rest follow column 2
            // of screenLinks.
            case 101:
                switch (screenId) {
                case FE_NAME_TAKEN:
                // The name field sees the key first, so back can be consumed there without leaving
                // the screen. If the field returns 0, the case falls through to the wait-screen
                // handling.
                case FE_CREATE_PROFILE: {
                    TextInputField textInput;
                    if ((textInput = (TextInputField) findChild(400)) != null
                            && textInput.handleCommand(517, cmdCode, cmdData) != 0) {
                        return 1;
                    }
                }
                case FE_HTTP_WAIT:
                    // Bit 0x80 marks the profile-name flow; backing out while it is set discards
                    // Rocky.playerName.
                    if (128 == (0x80 & Rocky.flags)) {
                        Rocky.playerName = null;
                    }
                    break;
                case FE_RESET: {
                    // Back from FE_RESET normally leads to FE_OPTIONS. A nonzero
                    // nextScreenOverride replaces that target, for example FE_MAIN after the
                    // challenge unlock.
                    int nextScreen = screenLinks[screenId][2];
                    if (nextScreenOverride != 0) {
                        nextScreen = nextScreenOverride;
                    }
                    close();
                    Rocky.screen = new MenuScreen(nextScreen);
                    return 1;
                }
                case FE_CHAL_UNLOCK: {
                    int nextScreen = screenLinks[screenId][2];
                    // At maxStage 14 the player is sent to FE_RESET instead of the game menu.
                    if (Rocky.maxStage == 14) {
                        nextScreen = FE_RESET;
                    }
                    close();
                    Rocky.screen = new MenuScreen(nextScreen);
                    // Set after the constructor has run, because the constructor clears
                    // nextScreenOverride. Back from that FE_RESET then leads to FE_MAIN.
                    if (nextScreen == FE_RESET) {
                        nextScreenOverride = FE_MAIN;
                    }
                    return 1;
                }
                default:
                    break;
                }

                // Column 2 of screenLinks: -2 returns to the fight, -1 quits, and any other value
                // opens that screen.
                switch (screenLinks[screenId][2]) {
                case -2:
                    // Resuming keeps Rocky.fight and drops only this menu. The fight is marked not
                    // ready, and the soft keys are set to texts 605 and 607.
                    close();
                    Rocky.screen = null;
                    System.gc();
                    Rocky.fight.setReady(false);
                    Rocky.canvas.setSoftKeys(Rocky.strings.getString(605),
                                              Rocky.strings.getString(607));
                    return 1;

                case -1: // quit the application
                    Rocky.canvas.quit();
                    return 1;

                default: {
                    int nextScreen = screenLinks[screenId][2];
                    close();
                    Rocky.screen = new MenuScreen(nextScreen);
                    return 1;
                }
                }

            case 104: {   // toggle music
                // musicSaved mirrors the choice and saveSettings persists it. The repaint lets the
                // options label switch between texts 520 and 521.
                Rocky.musicOn = !Rocky.musicOn;
                Rocky.musicSaved = Rocky.musicOn;
                Rocky.applyMusicSetting(Rocky.musicOn);
                Rocky.saveSettings();
                Rocky.canvas.repaint();
                // Music is stopped only when it was turned off and no fight is loaded. Otherwise
                // the menu track is started again, unless this is the pause screen.
                if (!Rocky.musicOn && Rocky.fight == null) {
                    stopMusic();
                    break;
                }
                if (screenId != FE_PAUSE) {
                    startMusic();
                }
                break;
            }

            case 107: {   // leave the running fight
                // Read before the fight is closed and set to null, since it decides where the
                // player lands.
                boolean storyMode = Rocky.fight.isStoryMode();
                // Sprites are released and the reference dropped before System.gc() runs and the
                // next menu loads its images.
                Rocky.fight.releaseSprites();
                Rocky.fight.close();
                Rocky.fight = null;
                close();
                System.gc();
                if (storyMode) {
                    Rocky.screen = new MenuScreen(FE_GAME_MENU);
                } else {
                    Rocky.screen = new MenuScreen(FE_CHAR_SELECT);
                }
                return 1;
            }

            case 108: {
                // Code 108 confirms a reset. On the story confirmation it wipes story progress and
                // shows FE_RESET; on any other screen it deletes the player profile and returns to
                // the character select.
                if (screenId == FE_STORY_CONFIRM) {
                    Rocky.stage = 0;
                    Rocky.punchLevel = 0;
                    Rocky.blockLevel = 0;
                    Rocky.kickLevel = 0;
                    Rocky.saveSettings();
                    Rocky.saveProgress();
                    close();
                    Rocky.screen = new MenuScreen(FE_RESET);
                    break;
                }
                Rocky.playerName = null;  // delete the profile
                Rocky.knockouts = 0;
                Rocky.fightTime = 0;
                Rocky.saveSettings();
                Rocky.saveProgress();
                return handleCommand(265, FE_CHAR_SELECT, 0);
            }

            case 109:
                Rocky.canvas.quit();
                return 1;

            case 400: {   // profile name entered
                TextInputField textInput;
                if ((textInput = (TextInputField) findChild(400)) != null) {
                    // getText may return null, in which case nothing is sent and the screen stays.
                    Rocky.playerName = textInput.getText();
                    if (Rocky.playerName == null) {
                        return 1;
                    }
                    String name = encodeParam(Rocky.playerName);
                    // Clears the submit bit 0x20 and list bit 0x40 and sets the name bit 0x80, so
                    // onNetworkTick treats the reply as a name check. The name is percent-encoded
                    // before going into the query. nextCommand is the screen that select on the
                    // error screen leads back to.
                    Rocky.flags &= ~0x60;
                    Rocky.flags |= 0x80;
                    Rocky.url = "http://scores.example/hiscores/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername="
                            + name;
                    Rocky.nextCommand = FE_CREATE_PROFILE;
                    return handleCommand(265, FE_HTTP_WAIT, 0);
                }
                break;
            }

            // Main-menu items 2008 to 2014 map to screens, or for 2014 to back.
            case 2008:
                return handleCommand(265, FE_GAME_MENU, 0);
            case 2009:
                return handleCommand(265, FE_CHAR_SELECT, 0);
            case 2010:    // load the high score list
                // Only the list bit 0x40 stays set, so the reply is parsed as a score list. On
                // failure, select on the error screen returns to FE_MAIN through nextCommand.
                Rocky.flags &= ~0xa0;
                Rocky.flags |= 0x40;
                Rocky.url = "http://scores.example/hiscores/servlet/J2MEHSServlet?cmd=s&gamename=rockylegacy&version=1.0";
                Rocky.nextCommand = FE_MAIN;
                return handleCommand(265, FE_HTTP_WAIT, 0);
            case 2011:
                return handleCommand(265, FE_OPTIONS, 0);
            case 2012:
                return handleCommand(265, FE_HELP, 0);
            case 2013:
                return handleCommand(265, FE_ABOUT, 0);
            case 2014:
                return handleCommand(265, 101, 0);

            default:
                // Any other code is taken as a screen id and opened; this is how the
                // handleCommand(265, FE_X, 0) calls navigate. Codes 101 to 109, 400 and 2008 to
                // 2014 lie outside the id range 0 to 26, so they never shadow a screen.
                close();
                Rocky.screen = new MenuScreen(cmdCode);
                break;
            }
            return 1;

        case 273:
            // On the name-entry screens the text field gets the 273 key first, then the case falls
            // through.
            switch (screenId) {
            case FE_NAME_TAKEN:
            case FE_CREATE_PROFILE: {
                TextInputField textInput;
                if ((textInput = (TextInputField) findChild(400)) != null
                        && textInput.handleCommand(cmdType, cmdCode, cmdData) != 0) {
                    return 1;
                }
            }
            case FE_HTTP_WAIT:
                if (128 == (0x80 & Rocky.flags)) {
                    Rocky.playerName = null;
                }
                // On FE_CREATE_PROFILE an unconsumed 273 acts like back. FE_NAME_TAKEN,
                // FE_HTTP_WAIT and FE_NET_ERROR continue to Rocky.nextCommand, and every other
                // screen goes back.
                if (screenId == FE_CREATE_PROFILE) {
                    return handleCommand(265, 101, 0);
                }
                break;
            case FE_NET_ERROR:
                break;
            default:
                return handleCommand(265, 101, 0);
            }
            return handleCommand(265, Rocky.nextCommand, 0);

        case 275:
            // Marks music as not playing, so that the startMusic call below plays the track again,
            // under the same screen rule as the constructor.
            Rocky.musicStarted = false;
            if (screenId != FE_PAUSE
                && screenId != FE_LOAD_CONFIRM
                && Rocky.musicOn
                && screenId >= FE_SPLASH_PT
                && screenId != FE_QUIT_CONFIRM) {
                startMusic();
            }
            break;

        case 513:
            // On the four splash screens every 513 key skips to the onTimer call below; elsewhere
            // cmdCode selects the action.
            if (screenId != FE_SPLASH_SK && screenId != FE_SPLASH_BH
                    && screenId != FE_SPLASH_LE && screenId != FE_SPLASH_PT) {
                switch (cmdCode) {
                case 2:
                case 52:
                    switch (screenId) {
                    case FE_GAME_MENU:
                        // Resetting phase and animTimer restarts the label cycle, so the first
                        // label for the new choice shows at once.
                        phase = 0;
                        animTimer = 0;
                        selection = (selection + 1) % 2;
                        Rocky.canvas.repaint();
                        break;
                    case FE_CHAR_SELECT:
                        // Adding unlockedLevels modulo unlockedLevels + 1 steps back by one with
                        // wrap-around. With 2 unlocked, 0 goes to 2 and 2 goes to 1; with none
                        // unlocked the choice stays 0.
                        selection = (selection + unlockedLevels) % (unlockedLevels + 1);
                        Rocky.canvas.repaint();
                        break;
                    case FE_VIEW_PROFILE:
                        phase = 0;
                        animTimer = 0;
                        selection = (selection + 1) % 2;
                        Rocky.canvas.repaint();
                        break;
                    default:
                        break;
                    }
                    break;

                case 5:
                case 54:
                    switch (screenId) {
                    case FE_GAME_MENU:
                        phase = 0;
                        animTimer = 0;
                        selection = (selection + 1) % 2;
                        Rocky.canvas.repaint();
                        break;
                    case FE_CHAR_SELECT:
                        // Steps forward with wrap-around over unlockedLevels + 1 choices; for
                        // example, with 2 levels unlocked, 2 goes back to 0.
                        selection = (selection + 1) % (unlockedLevels + 1);
                        Rocky.canvas.repaint();
                        break;
                    case FE_VIEW_PROFILE:
                        phase = 0;
                        animTimer = 0;
                        selection = (selection + 1) % 2;
                        Rocky.canvas.repaint();
                        break;
                    default:
                        break;
                    }
                    break;

                case 8:
                case 53:
                    if (cmdCode == 22 && screenId != FE_CHAR_SELECT) {
                        return 1;
                    }
                    switch (screenId) {
                    case FE_GAME_MENU:
                        // Choice 0 starts a type 1 fight at once. Choice 1 starts a type 0 fight
                        // only on odd stages; on even stages the key goes to the superclass.
                        switch (selection) {
                        case 0:
                            // Music, this screen and the menu images are dropped and garbage
                            // collected before the loading screen and the fight scene are created.
                            // The fight is then loaded for Rocky.opponentLevel, reset and shown.
                            stopMusic();
                            close();
                            Rocky.screen = null;
                            headerImage = null;
                            selectorImage = null;
                            iconsImage = null;
                            System.gc();
                            Rocky.canvas.startLoading(20);
                            Rocky.fight = new FightScene(1);
                            Rocky.fight.loadFight(Rocky.opponentLevel);
                            Rocky.fight.reset();
                            Rocky.fight.show();
                            return 1;
                        case 1:
                            switch (Rocky.stage) {
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                            case 9:
                            case 11:
                            case 13:
                                stopMusic();
                                close();
                                Rocky.screen = null;
                                headerImage = null;
                                selectorImage = null;
                                iconsImage = null;
                                System.gc();
                                Rocky.canvas.startLoading(20);
                                Rocky.fight = new FightScene(0);
                                Rocky.fight.loadFight(Rocky.opponentLevel);
                                Rocky.fight.reset();
                                Rocky.fight.show();
                                return 1;
                            default:
                                break commands;
                            }
                        default:
                            break commands;
                        }

                    case FE_CHAR_SELECT:
                        if (cmdCode == 22) {
                            return handleCommand(265, FE_VIEW_PROFILE, 0);
                        }
                        // Selection 0 to 4 maps to fighters 6 to 10. Rocky.versusBlockLevel was
                        // set by paintStats from statValues, so the energy follows the row last
                        // painted.
                        Rocky.versusCharacter = selection + 6;
                        Rocky.versusWins = 0;
                        Rocky.versusTime = 0;
                        // Example: if the row for selection 0 was painted last, block 80 gives 180
                        // hit points; selection 3 gives 200.
                        Rocky.versusHp = 100 + Rocky.versusBlockLevel;
                        stopMusic();
                        close();
                        Rocky.screen = null;
                        headerImage = null;
                        selectorImage = null;
                        iconsImage = null;
                        System.gc();
                        Rocky.canvas.startLoading(20);
                        Rocky.fight = new FightScene(2);
                        // Every character uses FightScene(2) and loadFight(3); only the versus
                        // fields above differ.
                        Rocky.fight.loadFight(3);
                        Rocky.fight.reset();
                        Rocky.fight.show();
                        break;

                    case FE_NET_ERROR:
                        // Select on the error screen goes to the target that the failed flow
                        // stored in Rocky.nextCommand.
                        return handleCommand(265, Rocky.nextCommand, 0);

                    case FE_SUBMIT_OK:
                    case FE_RESET:
                    case FE_CHAL_UNLOCK:
                        return handleCommand(265, 101, 0);

                    case FE_VIEW_PROFILE:
                        switch (selection) {
                        case 0: {   // submit the score
                            if (Rocky.playerName == null) {
                                return handleCommand(265, FE_CREATE_PROFILE, 0);
                            }
                            // Only the submit bit 0x20 stays set, so onNetworkTick answers with
                            // FE_SUBMIT_OK or FE_NET_ERROR.
                            Rocky.flags &= ~0xc0;
                            Rocky.flags |= 0x20;
                            String name = encodeParam(Rocky.playerName);
                            int time;
                            // Time is capped at 16777215, the largest value that fits in 24 bits,
                            // so it cannot spill into the knockout byte.
                            if ((time = Rocky.fightTime) > 16777215) {
                                time = 16777215;
                            }
                            // knockouts in the top byte, time in the low 24 bits
                            int score = time | Rocky.knockouts << 24;
                            // Example: 3 knockouts and 125 seconds give 3 << 24 = 50331648, plus
                            // 125 = 50331773. parseScores splits this back into "3 / 2:05".
                            Rocky.url = "http://scores.example/hiscores/servlet/J2MEHSServlet?cmd=ss&gamename=rockylegacy&version=1.0&score="
                                    + score + "&playername=" + name;
                            // Both the success and error screens lead back to the profile.
                            Rocky.nextCommand = FE_VIEW_PROFILE;
                            return handleCommand(265, FE_HTTP_WAIT, 0);
                        }
                        case 1:
                            // Choice 1 asks for confirmation before code 108 deletes the profile.
                            return handleCommand(265, FE_PROFILE_CONFIRM, 0);
                        default:
                            break commands;
                        }

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                break;
            }
            // any key skips a splash screen
            onTimer(0, 1000);
            return 1;

        default:
            break;
        }

        // Commands not handled above, and the break paths including break commands, end here.
        return super.handleCommand(cmdType, cmdCode, cmdData);
    }

    /**
     * Timer handler of the network wait screen: progress ticks and the request itself.
     */
    private int onNetworkTick(int elapsedMs, int timerId)
    {
        // Timer 125 advances the progress bar: selection collects milliseconds, and paintContent
        // scales 60000 of them to 108 pixels.
        if (125 == timerId) {
            selection += elapsedMs;
            Rocky.canvas.repaint();
            return 1;
        }
        if (25 == timerId) {
            // Cancels the start timer, then arms the progress ticks and a 60000 timer. Any timer
            // id other than 25 and 125 reaching this method ends the wait on the error screen.
            Scheduler.cancel(this);
            Scheduler.schedule(this, 125);
            Scheduler.schedule(this, 60000);

            // Child 525 is the status text. repaint plus serviceRepaints paints each message
            // before the blocking network call that follows.
            GameScreen status = findChild(525);
            StreamConnection conn = null;
            InputStream in = null;

            if (status != null) {
                status.setText(Rocky.strings.getString(350));
                Rocky.canvas.repaint();
                Rocky.canvas.serviceRepaints();
            }

            try {
                // Connector.open, openInputStream and the reads block until the server answers or
                // the connection fails.
                conn = (StreamConnection) Connector.open(Rocky.url);

                if (status != null) {
                    status.setText(Rocky.strings.getString(355));
                    Rocky.canvas.repaint();
                    Rocky.canvas.serviceRepaints();
                }

                in = conn.openInputStream();

                // Each byte is appended as one char, so multi-byte UTF-8 text is not decoded.
                downloadBuffer.setLength(0);

                int symbol;
                while ((symbol = in.read()) != -1) {
                    downloadBuffer.append((char)symbol);
                }
            } catch (Exception ex) {
                if (status != null) {
                    status.setText(Rocky.strings.getString(351));
                    Rocky.canvas.repaint();
                    Rocky.canvas.serviceRepaints();
                }

                // Any failure leaves the buffer empty, which the checks below treat as a network
                // error.
                downloadBuffer.setLength(0);
            }

            // Streams opened so far are closed after both success and a caught failure; errors
            // while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }

            // score submission
            if (32 == (0x20 & Rocky.flags)) {
                if (downloadBuffer.length() > 0) {
                    if (128 == (0x80 & Rocky.flags)) {
                        Rocky.saveSettings();
                        return handleCommand(265, FE_VIEW_PROFILE, 0);
                    }
                    return handleCommand(265, FE_SUBMIT_OK, 0);
                }
                // A failed request during the name flow also drops the unconfirmed name.
                if (128 == (0x80 & Rocky.flags)) {
                    Rocky.playerName = null;
                }
                return handleCommand(265, FE_NET_ERROR, 0);
            }

            // high score list
            if (64 == (0x40 & Rocky.flags)) {
                if (downloadBuffer.length() > 0) {
                    return handleCommand(265, FE_HIGH_SCORE, 0);
                }
                return handleCommand(265, FE_NET_ERROR, 0);
            }

            // profile name check
            if (128 == (0x80 & Rocky.flags)) {
                // The reply's first line, cut at '\n' or, if there is none, at '\r', must parse to
                // a positive number for the name to be accepted. An empty first line becomes "0",
                // and a reply with no line end is parsed whole.
                if (downloadBuffer.length() > 0) {
                    String buf = downloadBuffer.toString();
                    int endpos;
                    if ((endpos = buf.indexOf('\n')) < 0) {
                        endpos = buf.indexOf('\r');
                    }
                    if (0 == endpos) {
                        buf = "0";
                    } else if (endpos >= 1) {
                        buf = buf.substring(0, endpos);
                    }

                    int nameMatch;
                    try {
                        nameMatch = Integer.parseInt(buf);
                    } catch (Exception ex) {
                        // Any text that is not a number counts as 0, which leads to FE_NAME_TAKEN.
                        // Example: a reply of "1\n" gives 1 and is accepted, while "0\n" is
                        // rejected.
                        nameMatch = 0;
                    }
                    if (0 < nameMatch) {
                        // A second request is made for the same name. The progress bar restarts at
                        // 0, 0x20 is added, and timer 25 runs this method again.
                        selection = 0;
                        Rocky.url = "http://scores.example/hiscores/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername="
                                + encodeParam(Rocky.playerName);
                        Rocky.flags |= 0x20;
                        Scheduler.schedule(this, 25);
                        return 1;
                    }
                    return handleCommand(265, FE_NAME_TAKEN, 0);
                }
                Rocky.playerName = null;
                return handleCommand(265, FE_NET_ERROR, 0);
            }

            // No flow bit is set, so the bits are cleared and the screen stays.
            Rocky.flags &= ~0xe0;
            return 1;
        }
        // Reached for any other timer id, including the 60000 timer armed above, so the wait ends
        // on the error screen.
        close();
        Rocky.screen = new MenuScreen(FE_NET_ERROR);
        return 1;
    }

    public final void onTimer(int elapsedMs, int timerId)
    {
        // first splash: slide in, then wait
        if (timerId == 80 && screenId == FE_SPLASH_SK) {
            // Example: from 128 the offset goes 88, 48, 8, then 0 with repeatCount 1, then 0 with
            // repeatCount 2. The following tick schedules the 2500 timer that moves on to
            // FE_SPLASH_BH.
            phase -= 40;
            if (phase <= 0) {
                phase = 0;
                if (repeatCount < 2) {
                    repeatCount++;
                } else {
                    Scheduler.schedule(this, 2500);
                }
            }
            Rocky.canvas.repaint();
            return;
        }

        // Every timer id other than the slide id reaches this per-screen switch, so on the splash
        // screens both the 2500 timer and the skip key's id 1000 advance.
        switch (screenId) {
        case FE_SPLASH_SK:
            close();
            Rocky.screen = new MenuScreen(FE_SPLASH_BH);
            return;
        case FE_SPLASH_BH:
            close();
            Rocky.screen = new MenuScreen(FE_MAIN);
            return;
        case FE_MAIN:
            advanceBar();
            return;
        case FE_GAME_MENU:      // alternate the two labels every 2 seconds
            animTimer += elapsedMs;
            // The 4000 check comes first, so the tick that reaches 4 seconds returns to phase 0
            // and starts a new cycle. Phase 1 is set once, at 2 seconds.
            if (animTimer >= 4000) {
                animTimer = 0;
                phase = 0;
                Rocky.canvas.repaint();
                return;
            }
            if (animTimer >= 2000 && phase == 0) {
                phase = 1;
                Rocky.canvas.repaint();
            }
            return;
        case FE_HTTP_WAIT:
            // Both the progress ticks and the request itself are handled there.
            onNetworkTick(elapsedMs, timerId);
            return;
        default:
            return;
        }
    }

    /**
     * Paints this screen's own background and graphics for screenId inside the 128x128 area; paint
     * draws the child widgets afterwards.
     */
    public final void paintContent(Graphics g)
    {
        switch (screenId) {
        case FE_SPLASH_SK:
        case FE_SPLASH_BH:
        case FE_SPLASH_LE:
            g.setClip(0, 0, 128, 128);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            return;

        case FE_SPLASH_PT:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            return;

        case FE_MAIN:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            paintLogo(g);
            return;

        case FE_GAME_MENU:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            paintStats(g, true);
            return;

        case FE_OPTIONS:
        case FE_PAUSE:
        case FE_RESET:
            {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);

            // A blue 100x58 panel with a white outline for the options, pause and reset screens.
            g.setColor(0x0000FF);
            g.fillRect(14, 35, 100, 58);

            drawBorder(g, 14, 35, 100, 58, 0xFFFFFF);

            GameScreen musicLabel;
            // The music label text is refreshed on every paint, 520 when music is on and 521 when
            // it is off, so a toggle shows after the repaint that command 104 requests.
            if ((musicLabel = findChild(104)) != null) {
                musicLabel.setText(Rocky.strings.getString(Rocky.musicOn ? 520 : 521));
                return;
            }
            break;
            }

        case FE_HELP:
        case FE_ABOUT:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            drawBorder(g, 0, 0, 128, 128, 0xFFFFFF);
            return;

        case FE_CHAR_SELECT:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            paintStats(g, false);
            return;

        case FE_HTTP_WAIT:   // network wait with progress bar
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);

            g.setColor(0xFF0000);
            // Bar width is 108 * selection / 60000 pixels: after 30000 ms it is 54, and it reaches
            // full width at the 60 second limit.
            g.fillRect(10, 88, 108 * selection / 60000, 10);
            return;

        case FE_VIEW_PROFILE:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            paintProfile(g);
            return;

        case FE_CHAL_UNLOCK:
            // Paints its own black background after setting the unlock message.
            paintUnlock(g);
            return;

        default:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            break;
        }
    }

    public final void paint(Graphics g)
    {
        // Skips painting while bit 0x1000 of flags is set or g is null. Otherwise it paints the
        // content inside this screen's clip rectangle, then resets the clip to the full screen for
        // the children.
        if (0 == (flags & 0x1000) && g != null) {
            g.setClip(clipX, clipY, clipW, clipH);
            paintContent(g);
            g.setClip(0, 0, 128, 128);

            // paint child screens (buttons, forms) on top
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                // An exception from one child is swallowed so the remaining children still paint.
                try {
                    GameScreen screen = (GameScreen)e.nextElement();
                    screen.paint(g);
                } catch (Exception ex) {
                }
            }
            return;
        }
    }

    /**
     * Paints the menu header image centered at the top of the screen.
     */
    private void paintLogo(Graphics g) {
        g.setClip(0, 0, 128, 128);

        // An exception, such as headerImage still being null on a screen that did not load it, is
        // caught and nothing is drawn.
        try {
            g.setClip(0, 0, 128, 128);
            int centerX = (128 - headerImage.getWidth()) / 2;
            g.drawImage(headerImage, centerX, 0, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the 40x6 frame around one stat bar.
     */
    private static void drawStatFrame(Graphics g, int x, int y) {
        drawBox(g, x, y, 40, 6, 0x0000FF, 0xFFFFFF);
    }

    /**
     * Draws the stats panel shared by FE_GAME_MENU (isInGameScreen true) and FE_CHAR_SELECT: label
     * texts, header, mode or level buttons, and three bars for punch, block and kick. On the
     * character select it also writes the selected row into Rocky's versus levels, which the
     * select handler reads.
     */
    private void paintStats(Graphics g, boolean isInGameScreen) {

        GameScreen label = findChild(105);

        if (isInGameScreen) {
            if (label != null) {
                // Labels 105 and 106 alternate with phase: 105 shows in phase 0 and 106 in phase
                // 1. On even stages, choice 1 uses texts 505 and 507. Example: on stage 5 with
                // choice 1, label 106 shows text 542, which is 540 + 5 / 2.
                if (phase == 1) {
                    label.setText("");
                } else if ((Rocky.stage % 2 == 0) && selection == 1) {
                    label.setText(Rocky.strings.getString(505));
                } else {
                    label.setText(Rocky.strings.getString(500 + selection));
                }
            }

            if ((label = findChild(106)) != null) {
                if (phase == 0) {
                    label.setText("");
                } else if (selection == 1) {
                    if ((Rocky.stage % 2 == 0)) {
                        label.setText(Rocky.strings.getString(507));
                    } else {
                        label.setText(Rocky.strings.getString(540 + Rocky.stage / 2));
                    }
                } else {
                    label.setText(Rocky.strings.getString(506 + selection));
                }
            }

        } else {
            if ((label = findChild(106)) != null) {
                // Character-select texts are looked up per choice, at 580 + selection and 570 +
                // selection.
                label.setText(Rocky.strings.getString(580 + selection));
            }

            if ((label = findChild(113)) != null) {
                label.setText(Rocky.strings.getString(570 + selection));
            }
        }

        g.setClip(0, 0, 128, 128);

        // Assumes headerImage is loaded; both calling screens load it in the constructor.
        int centerX = (128 - headerImage.getWidth()) / 2;
        g.drawImage(headerImage, centerX, 0, 0);

        drawBorder(g, 2, 53, 124, 50, 0x7B7D7B);

        // Buttons sit 2 pixels below the header image.
        int buttonY = headerImage.getHeight() + 2;
        if (isInGameScreen) {
            // Two buttons use slots 0 and 2 of a three-button row. With width 20 the row starts at
            // (128 - 60) / 2 = 34, so the buttons sit at x 34 and 74. Each pair of frame indexes
            // gives the selected and unselected look.
            int buttonWidth = frameRects[9][2];
            int startX = (128 - buttonWidth * 3) / 2;
            drawButton(g, startX + buttonWidth * 0, buttonY, selection == 0 ? 7 : 6, "");
            drawButton(g, startX + buttonWidth * 2, buttonY, selection == 1 ? 9 : 8, "");
        } else {
            // Five slots of width 20 start at (128 - 100) / 2 = 14, giving x 14, 34, 54, 74 and
            // 94. Locked slots show frame 10 with a question mark.
            int buttonWidth = frameRects[12][2];
            int startX = (128 - buttonWidth * 5) / 2;
            drawButton(g, startX + buttonWidth * 0, buttonY, selection == 0 ? 12 : 11, " I ");
            if (unlockedLevels >= 1) {
                drawButton(g, startX + buttonWidth * 1, buttonY, selection == 1 ? 14 : 13, "II");
            } else {
                drawButton(g, startX + buttonWidth * 1, buttonY, 10, " ? ");
            }
            if (unlockedLevels >= 2) {
                drawButton(g, startX + buttonWidth * 2, buttonY, selection == 2 ? 16 : 15, "III");
            } else {
                drawButton(g, startX + buttonWidth * 2, buttonY, 10, " ? ");
            }
            if (unlockedLevels >= 3) {
                drawButton(g, startX + buttonWidth * 3, buttonY, selection == 3 ? 18 : 17, "IV");
            } else {
                drawButton(g, startX + buttonWidth * 3, buttonY, 10, " ? ");
            }
            if (unlockedLevels >= 4) {
                drawButton(g, startX + buttonWidth * 4, buttonY, selection == 4 ? 22 : 21, "S");
            } else {
                drawButton(g, startX + buttonWidth * 4, buttonY, 10, " ? ");
            }
        }

        g.setClip(0, 0, 128, 128);
        // Frames start at x 83 with the bars inside at x 85, 36 pixels wide, and the rows are 12
        // pixels apart.
        drawStatFrame(g, 83, 68);
        drawStatFrame(g, 83, 80);
        drawStatFrame(g, 83, 92);

        int punch;
        int block;
        int kick;
        byte maxPunch;
        byte maxBlock;
        byte maxKick;
        if (isInGameScreen) {
            punch = Rocky.punchLevel;
            block = Rocky.blockLevel;
            kick = Rocky.kickLevel;
            maxPunch = Rocky.maxPunchLevel;
            maxBlock = Rocky.maxBlockLevel;
            maxKick = Rocky.maxKickLevel;
        } else {
            // Row chosen by selection. versusBlockLevel is read by the select handler, so the
            // fighter's energy follows the last painted row.
            punch = statValues[selection][0];
            block = statValues[selection][1];
            kick = statValues[selection][2];
            Rocky.versusPunchLevel = (byte) punch;
            Rocky.versusBlockLevel = (byte) block;
            Rocky.versusKickLevel = (byte) kick;
            maxPunch = 100;
            maxBlock = 100;
            maxKick = 100;
        }

        // current value bars in green
        g.setClip(0, 0, 128, 128);
        // Green width is 36 * value / 100, so punch 70 draws 25 pixels.
        g.setColor(0x00FF00);
        g.fillRect(85, 70, 36 * punch / 100, 3);
        g.fillRect(85, 82, 36 * block / 100, 3);
        g.fillRect(85, 94, 36 * kick / 100, 3);

        // black beyond the maximum value
        int padding;
        // Black covers from the cap to the end of the bar and is drawn after the green, so values
        // above the cap do not show past it. Example: cap 25 gives padding 9, which blacks out x
        // 94 to 120.
        g.setColor(0x000000);
        padding = 36 * maxPunch / 100;
        g.fillRect(85 + padding, 70, 36 - padding, 3);
        padding = 36 * maxBlock / 100;
        g.fillRect(85 + padding, 82, 36 - padding, 3);
        padding = 36 * maxKick / 100;
        g.fillRect(85 + padding, 94, 36 - padding, 3);

        // Text such as "70/100" for value labels 110 to 112.
        statLine1 = "" + punch + "/" + maxPunch;
        statLine2 = "" + block + "/" + maxBlock;
        statLine3 = "" + kick + "/" + maxKick;
        if ((label = findChild(110)) != null) {
            label.setText(statLine1);
        }
        if ((label = findChild(111)) != null) {
            label.setText(statLine2);
        }
        if ((label = findChild(112)) != null) {
            label.setText(statLine3);
        }
    }

    /**
     * Paints the profile view: label 105 gets text 503 + selection, then the header, three framed
     * rows at y 54, 68 and 82, and the submit and delete buttons.
     */
    private void paintProfile(Graphics g) {

        GameScreen label;
        if ((label = findChild(105)) != null) {
            label.setText(Rocky.strings.getString(503 + selection));
        }

        g.setClip(0, 0, 128, 128);

        int centerX = (128 - headerImage.getWidth()) / 2;
        g.drawImage(headerImage, centerX, 0, 0);

        drawBorder(g, 0, 54, 128, 12, 0x7B7D7B);
        drawBorder(g, 0, 68, 128, 12, 0x7B7D7B);
        drawBorder(g, 0, 82, 128, 12, 0x7B7D7B);

        int gy = headerImage.getHeight();

        // Width 20 gives startX 34, so the two buttons sit at x 34 and 74 directly under the
        // header. Frames 1 and 0, and 3 and 2, show the selected and unselected state.
        int arrowWidth = frameRects[5][2];
        int startX = (128 - arrowWidth * 3) / 2;

        drawButton(g, startX + arrowWidth * 0, gy,
                (selection == 0 ? 1 : 0), "up");
        drawButton(g, startX + arrowWidth * 2, gy,
                (selection == 1 ? 3 : 2), "del");
    }

    /**
     * Picks the unlock message 550 + level from exact maxStage values: 8, 10, 13 and 14 give
     * levels 1 to 4, and any other stage gives text 550. This mapping is separate from the
     * unlockedLevels derivation in the constructor.
     */
    private void paintUnlock(Graphics g) {
        GameScreen label = findChild(525);
        int currentLevel;

        switch (Rocky.maxStage) {
        case 8:  currentLevel = 1; break;
        case 10: currentLevel = 2; break;
        case 13: currentLevel = 3; break;
        case 14: currentLevel = 4; break;
        default: currentLevel = 0; break;
        }
        if (null != label) {
            label.setText(Rocky.strings.getString(550 + currentLevel));
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
    }

    // one pixel wide rectangle outline
    public static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
        // Four 1-pixel fills. The bottom and right edges sit at y + height - 1 and x + width - 1,
        // so the outline stays inside the given rectangle. The graphics color is left set to
        // color.
        g.setColor(color);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y, 1, height);
        g.fillRect(x, y + height - 1, width, 1);
        g.fillRect(x + width - 1, y, 1, height);
    }

    /**
     * Draws one button from the icon sheet with a centered label.
     *
     * @param x screen x position of button top-left
     * @param y screen y position of button top-left
     * @param index button index into frameRects
     **/
    private void drawButton(Graphics g, int x, int y, int index, String label) {
        // Source rectangle of the frame inside the icon sheet.
        int fx = frameRects[index][0];
        int fy = frameRects[index][1];
        int fw = frameRects[index][2];
        int fh = frameRects[index][3];

        Font font = GameScreen.getFont(0xFFFFFF, false);

        g.setClip(0, 0, 128, 128);
        // Clipping to the button rectangle and drawing the whole sheet shifted back by the frame's
        // origin shows only that frame. For example, frame 9 at (20, 0) is drawn with the sheet
        // placed 20 pixels left of the button.
        g.clipRect(x, y, fw, fh);
        g.drawImage(iconsImage, x - fx, y - fy, 0);
        // The clip is reset so that later drawing is not limited to the button.
        g.setClip(0, 0, 128, 128);

        g.setColor(0xFFFFFF);
        // The label is placed at the button's horizontal middle, 5 pixels below its top.
        font.drawString(g, x + (fw / 2), y + 5, label, -1, 2);
    }

    private static final int barWidth = 100;

    /**
     * Incremental phase used to animate progress bar.
     */
    private void advanceBar()
    {
        // Grows by 30 per tick and stops at 100: 30, 60, 90, then 100.
        phase += 30;
        if (phase >= barWidth) {
            phase = barWidth;
        }
        Rocky.canvas.repaint();
    }

    /**
     * Arms the first timer for screens that animate; other ids start none here.
     */
    private void initTimers() {
        switch (screenId) {
            case FE_SPLASH_SK:
            case FE_SPLASH_BH:
            case FE_SPLASH_LE:
            case FE_SPLASH_PT:
                // The splash offset starts at 128, the screen width. FE_SPLASH_SK uses the 80
                // slide timer, FE_SPLASH_PT uses timer 125, and the other two use a 2500 timer.
                phase = 128;
                repeatCount = 0;
                if (screenId == FE_SPLASH_PT) {
                    Scheduler.schedule(this, 125);
                    return;
                }
                Scheduler.schedule(this, screenId == FE_SPLASH_SK ? 80 : 2500);
                return;
            case FE_MAIN:
                animTimer = 0;
                phase = 0;
                Scheduler.schedule(this, 125);  // progress bar timer
                return;
            case FE_GAME_MENU:
                animTimer = 0;
                phase = 0;
                Scheduler.schedule(this, 125);  // flash timer
                break;
            default:
                break;
        }
    }

    /**
     * Updates the player statistics labels on the profile screen.
     */
    private void updateStats()
    {
        GameScreen label;
        if ((label = findChild(535)) != null) {
            label.setText(Rocky.playerName);
        }
        if ((label = findChild(536)) != null) {
            statLine1 = "KNOCKOUTS: " + Rocky.knockouts;
            label.setText(statLine1);
        }
        if ((label = findChild(537)) != null) {
            // Example: fightTime 125 shows "TIME: 2:05"; seconds are split into tens and units
            // digits so they always print as two digits.
            int timeVal = Rocky.fightTime;
            int timeMin = timeVal / 60;
            int timeSec = timeVal % 60;
            int secPad = timeSec / 10;
            int secUnit = timeSec % 10;

            statLine2 = "TIME: " + timeMin
                      + ":" + secPad + "" + secUnit;
            label.setText(statLine2);
        }
    }

    // read back the high scores and show them in the score list
    private void parseScores()
    {
        String buffer = downloadBuffer.toString();
        // Counts parsed entries so that the list stops at 10.
        int count = 0;
        int bufferLen = downloadBuffer.length();
        int offset = 0;

        Rocky.scoreText = "";

        int eol;
        for (; offset < bufferLen; offset = eol + 1) {
            eol = buffer.indexOf('\n', offset);
            if (-1 == eol) {
                eol = bufferLen;
            }

            // each line: name|packed score|
            int sep = buffer.indexOf('|', offset);
            // Stops at the first line with no '|' before its end, so any text after the last entry
            // is ignored.
            if (-1 == sep || sep > eol) {
                break;
            }

            Rocky.scoreText = Rocky.scoreText.concat(buffer.substring(offset, sep) + "\n");

            int valueStart = sep + 1;
            // The second '|' is searched from the value start without a bound at eol. If there is
            // none, parsing ends.
            int valueEnd = buffer.indexOf('|', valueStart);
            if (-1 == valueEnd) {
                break;
            }

            // Example: 50331773 gives time 125 and count 3, shown as "3 / 2:05". The mask
            // 0x7F000000 keeps 7 bits of the count, which is then capped at 99.
            int packed = Integer.parseInt(buffer.substring(valueStart, valueEnd));
            int packedTime = packed & 0xFFFFFF;
            int packedCount;
            if ((packedCount = (packed & 0x7F000000) >> 24) > 99) {
                packedCount = 99;
            }

            int minutes = packedTime / 60;
            int seconds = packedTime % 60;
            int secPad  = seconds / 10;
            int secUnit = seconds % 10;

            Rocky.scoreText = Rocky.scoreText.concat("" + packedCount + " / "
                        + minutes + ":" + secPad + "" + secUnit + "\n");

            if (++count >= 10) {
                break;
            }
        }

        GameScreen screenTextBox;
        // The text goes to child 530 and is also kept in Rocky.scoreText.
        if ((screenTextBox = findChild(530)) != null) {
            screenTextBox.setText(Rocky.scoreText);
        }
    }

    // percent-encodes a value for use as a URL query parameter
    private static String encodeParam(String value) {
        // A null value is returned as null, so a missing name stays null.
        if (value == null) {
            return null;
        }
        byte[] bytes;
        try {
            // UTF-8 is tried first; the platform default is used only if UTF-8 is reported as
            // unsupported.
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns negative byte values into 0 to 255 before the hex lookup.
            int b = bytes[i] & 0xFF;
            // Letters, digits and -_.~ are kept; every other byte becomes % plus two uppercase hex
            // digits. For example, a space becomes %20 and é in UTF-8 becomes %C3%A9.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                out.append((char) b);
            } else {
                out.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0xF));
            }
        }
        return out.toString();
    }

    /**
     * Only the main screen loads selectorImage, which paintCursor needs.
     */
    private void loadMenuAssets() {
        headerImage   = Rocky.loadImage("menuHeader.png");
        selectorImage = Rocky.loadImage("menusel.png");
        iconsImage    = Rocky.loadImage("icons.png");
    }

    /**
     * The game menu, profile and character select each load the header and the icon sheet, but not
     * the selector.
     */
    private void loadHeaderAssets() {
        headerImage   = Rocky.loadImage("menuHeader.png");
        iconsImage    = Rocky.loadImage("icons.png");
    }

    private void loadIconAssets() {
        headerImage   = Rocky.loadImage("menuHeader.png");
        iconsImage    = Rocky.loadImage("icons.png");
    }

    private void loadOptionAssets() {
        headerImage   = Rocky.loadImage("menuHeader.png");
        iconsImage    = Rocky.loadImage("icons.png");
    }

    /**
     * Starts the menu music unless it is already playing.
     */
    private static boolean startMusic()
    {
        // The musicStarted flag makes repeated calls do nothing. It is cleared by stopMusic and by
        // command 275.
        if (Rocky.musicStarted) {
            return true;
        }
        Rocky.playMusic(0, -1);
        Rocky.musicStarted = true;
        return true;
    }

    private static void stopMusic()
    {
        // Clearing musicStarted lets the next startMusic play again.
        Rocky.stopMusic();
        Rocky.musicStarted = false;
    }

    public final boolean paintCursor(Graphics g, GameScreen child) {
        // Draws the selector image centered horizontally at the top of a child whose flags contain
        // 0x2000. It returns false in every case, including for children without that bit.
        if (8192 != (child.flags & 0x2000)) {
            return false;
        }

        int cx = (128 - selectorImage.getWidth()) / 2;
        int cy = child.clipY;
        g.drawImage(selectorImage, cx, cy, 0);

        return false;
    }

    // {x, y, width, height} of each button in icons.png
    private static final int[][] frameRects = {
        {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19},
        {40, 19, 20, 19}, {40, 0, 20, 19}, {0, 19, 20, 19}, {0, 0, 20, 19}, {20, 19, 20, 19}, {20, 0, 20, 19},
        {40, 19, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19},
        {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19},
        {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19},
        {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}, {40, 19, 20, 19},
        {40, 0, 20, 19}, {40, 19, 20, 19}, {40, 0, 20, 19}
    };
}

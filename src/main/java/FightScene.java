/*
 * Runs one boxing match on a 128 by 128 screen, from staged asset loading through rounds,
 * knockdowns and counts to the result that picks the next menu. After the constructor, loadFight
 * and reset, onTimer calls loadNextImage once per tick while Rocky.loadStep counts up. On each
 * later tick it updates the timers, both fighters' animations and state machines, the opponent's
 * reaction and both hit checks, then asks for a repaint. Both fighters share one state numbering:
 * states below 21 are three-phase attacks (move = state / 3, phase = state % 3), 21 to 23 guards,
 * 24 idle, 26 to 28 hit reactions, 29 held, 30 and 31 down, 35 counting, 32 rising, 33 and 34
 * finished, and 36 and up pressed. The signed balance field moves with every unguarded hit, pans
 * the ring in drawRing and forces pressure at either end of its range, while the stamina and HP
 * meters gate the special punch and knockdowns.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes a 128 by 128 area to GameScreen.init in the constructor, and every draw call below resets
 * the clip to that square before narrowing it to one sprite.
 */
public final class FightScene
  extends GameScreen
{
  /**
   * Rope palettes indexed by Rocky.stage / 2 in the career branch of loadNextImage. That branch
   * runs only when stage / 2 is not 0, so slot 0 is not read there, and training names the gym
   * palette directly.
   */
  private static final String[] actFiles = { "", "fight2.act", "gym.act", "fight34.act", "gym.act", "gym.act" };
  /**
   * Pairs of colours passed to Graphics.setColor in drawRing, indexed like actFiles. Column 0
   * paints the rope lines at y 78, 85 and 92, and column 1 paints the line one pixel below each of
   * them. Row 0 goes with the unpaletted ropes and row 2 with training.
   */
  private static final int[][] ropeColors = { { 9639181, 7800327 }, { 14144829, 8421376 }, { 13355979, 8421504 }, { 13355979, 8421504 }, { 13355979, 8421504 }, { 13355979, 8421504 } };
  /**
   * One row per opponentIndex. Each row holds four image/palette pairs in the order body, leg,
   * head, gear, so image k sits at 2k and its palette at 2k+1. An empty palette means the image
   * loads unpaletted, and an empty gear image means no gear part is drawn.
   */
  private static final String[][] fighterSprites = { { "R_BODY.png", "b_body.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "a_head.act", "", "" }, { "R_BODY.png", "b_body.act", "R_LEG.png", "c_leg.act", "A_HEAD.png", "c_head.act", "", "" }, { "R_BODY.png", "i_body.act", "R_LEG.png", "i_leg.act", "R_HEAD.png", "i_head.act", "", "" }, { "R_BODY.png", "", "R_LEG.png", "r_leg.act", "R_HEAD.png", "r_head.act", "", "" }, { "R_BODY.png", "w_tbody.act", "R_LEG.png", "t_tleg.act", "R_HEAD.png", "t_head.act", "R_GEAR.png", "t_gear.act" }, { "R_BODY.png", "b_tbody.act", "R_LEG.png", "a_tleg.act", "A_HEAD.png", "a_head.act", "R_GEAR.png", "" }, { "R_BODY.png", "", "R_LEG.png", "r_leg.act", "R_HEAD.png", "r_head.act", "", "" } };
  /**
   * Mirrored sprites for the player side, indexed by playerIndex (up to 11). The column layout
   * matches fighterSprites.
   */
  private static final String[][] flippedSprites = { { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "usa_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "usa_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_tleg.act", "R_HEAD_flip.png", "r_head.act", "R_GEAR_flip.png", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_tleg.act", "R_HEAD_flip.png", "r_head.act", "R_GEAR_flip.png", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "b_body.act", "R_LEG_flip.png", "usa_leg.act", "A_HEAD_flip.png", "a_head.act", "", "" }, { "R_BODY_flip.png", "b_body.act", "R_LEG_flip.png", "c_leg.act", "A_HEAD_flip.png", "c_head.act", "", "" }, { "R_BODY_flip.png", "i_body.act", "R_LEG_flip.png", "i_leg.act", "R_HEAD_flip.png", "i_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }, { "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" } };
  /**
   * Indexed by playerIndex. Subtracted from the player's base x of 87.
   */
  private static final int[] bodyOffsetX = { 2, 2, 2, 2, 2, 2, 2, 2, -2, -2, 2, 2 };
  /**
   * Indexed by opponentIndex. Added to the opponent's base x of 41.
   */
  private static final int[] stanceOffset = { 2, -2, -2, 2, 2, 2, 2 };
  /**
   * Player attack phase lengths in 125 ms ticks, read as attackDurations[state / 3][state % 3] for
   * states below 21. Row 7 column 1 also times guard states 22 and 23. For example state 4 is move
   * 1, phase 1, and lasts 1 tick (125 ms), while state 3 lasts 3 ticks (375 ms).
   */
  private static final byte[][] attackDurations = { { 1, 1, 2 }, { 3, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 4, 1 }, { 1, 3, 1 } };
  /**
   * Player lengths in 125 ms ticks for states 24 to 39, read at index state - 24. For example
   * state 32, rising from a count, reads index 8 and lasts 8 x 125 = 1000 ms.
   */
  private static final byte[] playerStateDurations = { 5, 4, 4, 4, 4, 6, 6, 6, 8, 3, 3, 1, 5, 2, 2, 2 };
  /**
   * Opponent attack phase lengths, indexed [opponentLevel][state / 3][state % 3] with the same
   * tick unit as attackDurations; every level row holds the same values.
   */
  private static final byte[][][] opponentAttackDurations = { { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } }, { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } } };
  /**
   * Opponent lengths for states 24 to 39 per opponentLevel, read at index state - 24 in 125 ms
   * ticks. Idle, hold, pressure and count states get their timers elsewhere in setState, but
   * updateOpponentAnim still divides these values by the animation's frame count to pace frames
   * for states 24 to 34.
   */
  private static final byte[][] opponentStateDurations = { { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }, { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 } };
  /**
   * Per-state body offsets, indexed by state and then by the current animation frame, with x in
   * row 0 and y in row 1. updatePlayerAnim negates x for the player, except in player states 18 to
   * 20, where updateOpponentAnim adds that x to the opponent instead. For example state 19 at
   * frame 2 reads x -32 and y 1.
   */
  private static final byte[][][] moveOffsets = { { { -3, 4 }, { 0, 0 } }, { { 10 }, { 0 } }, { { 6, 0 }, { 0, 0 } }, { { -1, 12 }, { 0, 0 } }, { { 18 }, { 0 } }, { { 15, 12, 5, 0 }, { 0, 0, 0, 0 } }, { { -3, 2, 2 }, { 0, 0, 0 } }, { { 5 }, { 0 } }, { { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } }, { { -3, 4 }, { 0, 0 } }, { { 10 }, { 0 } }, { { 6, 0 }, { 0, 0 } }, { { -1, 6 }, { 0, 0 } }, { { 10 }, { 0 } }, { { 7, 5, 2, 0 }, { 0, 0, 0, 0 } }, { { -3, 2 }, { 0, 0 } }, { { 5 }, { 0 } }, { { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } }, { { -5 }, { 0 } }, { { -12, -22, -32 }, { 1, 3, 1 } }, { { -5 }, { 0 } }, { { -2 }, { 0 } }, { { -5 }, { 0 } }, { { -5 }, { 0 } }, { { 0, 0 }, { 0, 0 } }, { { 0, 0, 0 }, { 0, 0, 0 } }, { { -2, -4, -5, -4, -2 }, { 0, 0, 0, 0, 0 } }, { { -2, -3, -4, -3, -2 }, { 0, 0, 0, 0, 0 } }, { { -2, -5, -7, -5, -2 }, { 0, 0, 0, 0, 0 } }, { { -4, 0, 4, 0, -1 }, { 1, 2, 3, 2, 1 } }, { { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } }, { { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } }, { { -25, 0 }, { 25, 5 } }, { { 9, 9, 9 }, { 0, 0, 0 } }, { { 9, 9, 9 }, { 0, 0, 0 } }, { { -75, -75 }, { 75, 75 } }, { { 0, 0 }, { 0, 0 } }, { { -3 }, { 0, 0, 0, 0, 0 } }, { { -3 }, { 0, 0, 0, 0, 0 } }, { { -3 }, { 0, 0, 0, 0, 0 } } };
  /**
   * Per opponentLevel. Columns 6 and 8 are the percent chances used to pick move 0 and move 1, and
   * column 10 is the chance of move 2 when opponent stamina is full. Column 12 is the reaction
   * chance, 14 the chance of choosing the 18 block over a 22/23 guard, and 15 the chance of
   * escaping pressure. Columns 17 and 18 are the idle tick range, and 19 and 20 the move count
   * range.
   */
  private static final byte[][] fighterStats = { { 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 40, 100, 60, 70, 50, 5, 10, 1, 2 }, { 0, 0, 0, 0, 0, 0, 50, 70, 50, 30, 30, 10, 40, 70, 40, 80, 60, 3, 9, 2, 3 }, { 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 4, 8, 3, 4 }, { 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 4, 8, 3, 4 }, { 0, 0, 0, 0, 0, 0, 30, 70, 20, 20, 90, 90, 50, 50, 20, 90, 70, 5, 11, 4, 5 }, { 0, 0, 0, 0, 0, 0, 30, 50, 70, 50, 30, 20, 20, 30, 90, 70, 20, 2, 6, 4, 5 }, { 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 20, 60, 50, 60, 50, 5, 11, 1, 2 } };
  /**
   * Per opponentLevel, column 1 adds to a base of 100 opponent HP and column 2 sets the opponent's
   * hit powers in setOpponent. For example level 4 gives 200 HP, light power 3 + 90 / 20 = 7,
   * heavy power 4 + 90 / 20 = 8 and special power 6 + 90 / 10 = 15.
   */
  private static final byte[][] fighterBaseStats = { { 60, 50, 20 }, { 70, 20, 30 }, { 30, 60, 80 }, { 30, 60, 80 }, { 20, 100, 90 }, { 40, 70, 90 }, { 20, 20, 20 } };
  /**
   * Maps a state from 0 to 39 to an animation in animData. For low attack states the player may
   * show the entry at state + 9 instead, chosen in setPlayerAnim, so state 0 can show animation 0
   * or animation 3.
   */
  private static final byte[] stateAnimIndex = { 0, 1, 2, 6, 7, 8, 18, 19, 20, 3, 4, 5, 6, 7, 8, 18, 19, 20, 12, 12, 12, 9, 10, 9, 0, 0, 17, 15, 13, 23, 14, 16, 22, 0, 0, 22, 11, 24, 26, 25 };
  /**
   * Source rectangles (x, y, width, height) for fighter part 2, the image loaded from sprite
   * column 4, indexed by the pose byte that decodeFrame returns. This set replaces fightPoseRects
   * for career stage 9, for versus characters 7 and 8, and for opponents 0, 1 and 5.
   */
  private static final int[][] gymPoseRects = { { 54, 13, 11, 13 }, { 46, 0, 10, 13 }, { 0, 0, 11, 7 }, { 65, 13, 11, 13 }, { 22, 0, 11, 9 }, { 22, 9, 11, 14 }, { 0, 7, 11, 14 }, { 11, 7, 11, 14 }, { 33, 11, 10, 14 }, { 11, 0, 11, 7 }, { 33, 0, 13, 11 }, { 43, 13, 11, 13 }, { 56, 0, 11, 13 } };
  /**
   * Anchor x and y for each pose in gymPoseRects. drawOpponent subtracts them from the body's
   * attachment point, and drawPlayer mirrors x by using width minus the anchor.
   */
  private static final int[][] gymPoseFrames = { { 4, 10 }, { 3, 11 }, { 3, 6 }, { 4, 10 }, { 3, 7 }, { 6, 11 }, { 3, 10 }, { 6, 11 }, { 8, 10 }, { 3, 5 }, { 1, 3 }, { 4, 10 }, { 2, 10 } };
  /**
   * The other part 2 rectangle set, laid out like gymPoseRects and paired with fightPoseFrames,
   * used in every case that does not pick the gym set.
   */
  private static final int[][] fightPoseRects = { { 49, 12, 11, 13 }, { 13, 10, 12, 14 }, { 0, 0, 12, 7 }, { 37, 12, 12, 13 }, { 24, 0, 13, 10 }, { 25, 10, 12, 14 }, { 1, 7, 12, 14 }, { 37, 25, 13, 15 }, { 25, 24, 12, 15 }, { 12, 0, 12, 7 }, { 37, 0, 13, 12 }, { 12, 24, 13, 14 }, { 0, 21, 12, 14 } };
  private static final int[][] fightPoseFrames = { { 3, 10 }, { 4, 12 }, { 4, 6 }, { 3, 10 }, { 5, 8 }, { 7, 11 }, { 4, 11 }, { 6, 12 }, { 8, 11 }, { 3, 5 }, { 1, 3 }, { 6, 11 }, { 3, 11 } };
  /**
   * Part 0 (body) source rectangles indexed by body pose; the matching anchors are columns 0 and 1
   * of bodyOffsets.
   */
  private static final int[][] bodyRects = { { 38, 41, 26, 22 }, { 49, 87, 50, 26 }, { 98, 63, 34, 23 }, { 92, 41, 35, 22 }, { 64, 41, 28, 22 }, { 0, 87, 49, 26 }, { 0, 40, 38, 21 }, { 0, 0, 21, 19 }, { 21, 0, 37, 19 }, { 58, 0, 22, 20 }, { 42, 63, 31, 24 }, { 107, 20, 25, 21 }, { 2, 63, 40, 24 }, { 80, 0, 42, 20 }, { 20, 19, 32, 21 }, { 52, 20, 28, 21 }, { 73, 63, 25, 24 }, { 99, 86, 28, 27 }, { 80, 20, 27, 21 } };
  /**
   * Per body pose, columns 0 and 1 are the body's anchor, and columns 2k and 2k+1 give the point
   * where part k (1 to 3) attaches, relative to the fighter's base position. For example body pose
   * 3 attaches part 1 at (-5, 0), so the opponent draws that part at baseX - 5 minus the part's
   * own anchor x.
   */
  private static final int[][] bodyOffsets = { { 9, 21, -6, 0, 3, -19, 3, -19 }, { 12, 25, -5, 0, 5, -19, 5, -19 }, { 12, 22, -6, 0, 3, -20, 3, -20 }, { 24, 21, -5, 0, -7, -17, -7, -17 }, { 15, 21, -8, 0, 5, -18, 5, -18 }, { 6, 25, -4, 0, 4, -21, 4, -21 }, { 11, 20, -5, 0, 3, -18, 3, -18 }, { 12, 17, -7, 1, 2, -15, 2, -15 }, { 11, 18, -6, 0, 3, -16, 3, -16 }, { 8, 18, -6, 1, 3, -15, 3, -15 }, { 21, 23, -7, 0, -4, -18, -4, -18 }, { 17, 20, -7, 0, -6, -20, -6, -20 }, { 11, 23, 1, 0, -4, -22, -4, -22 }, { 24, 17, -1, 1, -12, -15, -12, -15 }, { 8, 15, -8, 0, 9, -11, 9, -11 }, { 14, 20, -9, 0, -3, -19, -3, -19 }, { 13, 23, -3, 0, 0, -20, 0, -20 }, { 12, 25, -4, 1, -3, -20, -3, -20 }, { 2, 15, -2, -1, 17, -9, 17, -9 } };
  /**
   * Part 1 rectangles, for the image loaded from sprite column 2, indexed by pose, with anchors in
   * legFrames.
   */
  private static final int[][] legRects = { { 98, 0, 13, 7 }, { 139, 0, 15, 7 }, { 111, 0, 14, 7 }, { 154, 0, 16, 7 }, { 186, 0, 16, 7 }, { 31, 0, 16, 6 }, { 72, 0, 13, 7 }, { 85, 0, 13, 7 }, { 47, 0, 12, 7 }, { 202, 0, 16, 7 }, { 0, 0, 15, 6 }, { 170, 0, 16, 7 }, { 59, 0, 13, 7 }, { 125, 0, 14, 7 }, { 15, 0, 16, 6 }, { 218, 0, 18, 7 } };
  private static final int[][] legFrames = { { 1, 1 }, { 3, 1 }, { 2, 1 }, { 3, 1 }, { 3, 1 }, { 4, 0 }, { 2, 2 }, { 2, 1 }, { 0, 0 }, { 2, 2 }, { 2, 2 }, { 1, 0 }, { 1, 0 }, { 0, 1 }, { 5, 0 }, { 2, 0 } };
  /**
   * Part 3 rectangles, for the image from sprite column 6 that loads only when that column is
   * filled, with anchors in headFrames.
   */
  private static final int[][] headRects = { { 0, 24, 11, 10 }, { 1, 15, 11, 9 }, { 1, 3, 11, 5 }, { 0, 8, 12, 7 }, { 1, 34, 11, 10 }, { 0, 55, 12, 11 }, { 0, 77, 12, 12 }, { 0, 0, 6, 3 }, { 0, 44, 8, 11 }, { 0, 66, 12, 11 } };
  private static final int[][] headFrames = { { 3, 7 }, { 4, 8 }, { 4, 4 }, { 4, 5 }, { 6, 8 }, { 7, 9 }, { 9, 9 }, { 1, 2 }, { 0, 3 }, { 3, 9 } };
  /**
   * Rectangles in the clock image for digits 0 to 9, each at its own index, with the minute
   * separator at index 10; drawClock lays them out left to right.
   */
  private static final int[][] clockDigitRects = { { 1, 8, 6, 8 }, { 3, 0, 4, 8 }, { 0, 32, 6, 8 }, { 6, 32, 6, 8 }, { 6, 16, 6, 8 }, { 7, 0, 5, 8 }, { 0, 16, 6, 8 }, { 7, 8, 5, 8 }, { 6, 24, 6, 8 }, { 0, 24, 6, 8 }, { 0, 0, 3, 6 } };
  /**
   * Bell frames in bell.png, centred on x 64 at y 12 by drawHud.
   */
  private static final int[][] bellRects = { { 0, 0, 14, 14 }, { 14, 0, 24, 14 }, { 38, 0, 30, 14 }, { 68, 0, 36, 14 } };
  /**
   * One frame sequence per crowdCheer value, stepped by cheerFrame on each tick. A -1 entry ends
   * the sequence, after which drawHud falls back to row 0, frame 0.
   */
  private static final int[][] bellFrameIndex = { { 0, -1 }, { 1, 2, 3, 3, 2, 1, -1 } };
  /**
   * Rectangles in Text.png used by drawBanner; they are always looked up through hudSlots rather
   * than by direct index.
   */
  private static final int[][] hudRects = { { 66, 16, 54, 16 }, { 120, 16, 32, 16 }, { 106, 0, 21, 16 }, { 0, 0, 6, 16 }, { 0, 48, 76, 16 }, { 54, 32, 65, 16 }, { 12, 16, 54, 16 }, { 0, 32, 54, 16 }, { 76, 48, 76, 16 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
  /**
   * Maps a banner id to a hudRects row through column 0; column 1 is not read. Ids 0 to 9 serve
   * the count banner and the bout number, 10 to 13 the result banners picked by koResult, 14 the
   * intro flash and 16 the bout label.
   */
  private static final int[][] hudSlots = { { 10, -1 }, { 11, -1 }, { 12, -1 }, { 13, -1 }, { 14, -1 }, { 15, -1 }, { 16, -1 }, { 17, -1 }, { 18, -1 }, { 9, -1 }, { 1, -1 }, { 2, -1 }, { 4, -1 }, { 5, -1 }, { 6, -1 }, { 3, -1 }, { 0, -1 }, { 7, -1 }, { 8, -1 } };
  /**
   * Crowd strip tiled by drawRing; loadNextImage picks gym.png in training and crowd.png
   * otherwise.
   */
  private Image crowdImage;
  private Image ropesLeftImage;
  private Image ropesRightImage;
  private int ropeColorA;
  private int ropeColorB;
  private Image counterFlashImage;
  private Image textImage;
  private Image bellImage;
  private Image lifeBarsImage;
  private Image clockImage;
  private Image sparkImage;
  /**
   * Fighter images, one per part: 0 is the body from column 0, 1 comes from column 2, 2 from
   * column 4, and 3 from column 6 only when that column names an image. A null slot is skipped
   * when drawing and is loaded only while still null.
   */
  private Image[] playerImages = new Image[4];
  private Image[] opponentImages = new Image[4];
  /**
   * Per part, the rectangle tables (playerRects) and anchor tables (playerFrames) for the player.
   * Part 0 takes its anchor from playerOffsets, so playerFrames[0] stays null.
   */
  private int[][][] playerRects = new int[4][][];
  private int[][][] playerFrames = new int[4][][];
  /**
   * Body pose table of anchors and attachment points; every branch in loadFighterData and
   * setOpponent assigns bodyOffsets to it.
   */
  private int[][] playerOffsets;
  private int[][][] opponentRects = new int[4][][];
  private int[][][] opponentFrames = new int[4][][];
  private int[][] opponentOffsets;
  /**
   * Animations from loadAnimData, 29 entries shared by both fighters; decodeFrame unpacks one
   * frame at a time from them into frameState.
   */
  private byte[][] animData;
  /**
   * Scratch rows filled by decodeFrame with pose, layer, dx and dy for each part. drawPlayer and
   * drawOpponent each refill it before use, so nothing carries over between the two fighters.
   */
  private byte[][] frameState;
  private Font textRenderer;
  private Image sweatImage;
  /**
   * Key code 2 or 52 stored at event 513. onTimer replays it as event 515 on every tick until
   * event 514 or a menu event clears it.
   */
  private int pendingKey;
  /**
   * Percent chance per tick that the player breaks out of pressure state 36. It starts at 1 when
   * pressure begins, rises by one per key press with event 513, and is zeroed while recoiling and
   * in startRound.
   */
  private int pressureCount;
  /**
   * Set when either fighter breaks out of pressure; onTimer then eases balance back by 2 per tick
   * until it lies within ±30.
   */
  private boolean recoiling;
  /**
   * Signed push between the fighters, kept in -44..44 by setState. Unguarded player hits lower it
   * and unguarded opponent hits raise it. At 44 an idle player is forced into pressure state 36,
   * and at -44 the opponent is. drawRing pans the crowd by it.
   */
  private short balance;
  private int opponentIndex;
  private int playerIndex;
  private boolean flashing;
  private boolean opponentBarBlink;
  private boolean playerBarBlink;
  /**
   * Number of active sweat drops, set to 1, 2 or 4 by spawnSweats and cleared when a fighter
   * rises. The three arrays below hold one drop per slot.
   */
  private byte sweatCount;
  private int[] sweatTimers = new int[4];
  private int[] sweatX = new int[4];
  private int[] sweatY = new int[4];
  /**
   * Counter of clean jab and combo hits. Once it reaches 3, key 1 or 50 starts combo state 9
   * instead of the jab in state 0. startAttack sets it to 1 for state 9, and other hits, misses
   * and guarded hits set it to 0.
   */
  private byte jabCombo;
  private int jabDamage;
  private int bodyDamage;
  private int hookDamage;
  /**
   * Training-only counters filled by the hit checks. onTimer turns every 3 kick, 6 punch or 4
   * block charges into one level of kickLevel, punchLevel or blockLevel, up to the Rocky maximums.
   */
  private byte kickCharge;
  private byte punchCharge;
  private byte blockCharge;
  private byte kickLevel;
  private byte punchLevel;
  private byte blockLevel;
  /**
   * Player state in the shared numbering; setState is the only method here that assigns it.
   */
  private int currentState;
  /**
   * Milliseconds left in the player's current state, counted down by updatePlayerState. Key
   * presses during an undecided count shorten it by 100 each.
   */
  private int stateTimer;
  /**
   * Player HP from 0 to maxHp. Reaching 0 does not knock the player down by itself; it forces the
   * hold state first.
   */
  private int playerHp;
  /**
   * Damage totals for the player's hits (damageDealt) and the opponent's (damageTaken). They
   * settle the points decision in endRoundKo and the count-out chance in rollCounter.
   */
  private short damageDealt;
  /**
   * Clean player hits this bout, while blockStreak counts opponent strikes avoided in states 18 to
   * 20; advanceBout resets both.
   */
  private byte hitStreak;
  private byte blockStreak;
  private byte[] cooldowns = new byte[3];
  /**
   * Player knockdowns this bout, reset by advanceBout. They lengthen counts, fill the HUD markers,
   * end training or stage 13 fights at 3, and at 3 or more halve the skill gains kept by
   * finishFight.
   */
  private byte playerKnockdowns;
  /**
   * Ticks spent in player state 19, restarted by state 18; balance shifts only while it is still
   * 0.
   */
  private byte stepCounter;
  /**
   * Milliseconds left in the player's hold. When it runs out and the state timer has also expired,
   * a standing player heals 5 to 10 percent of maxHp.
   */
  private short holdTimer;
  private boolean holding;
  /**
   * Milliseconds before the player may punch again. Moves 0, 3, 6 and 9 set it to recoveryTime,
   * and a player hit that the opponent guards adds 125.
   */
  private int cooldown;
  /**
   * Recovery after an attack, (90 - punch level) x 8 ms, clamped at 0; for example punch level 40
   * gives 400 ms.
   */
  private int recoveryTime;
  /**
   * Index of the player's current animation in animData; playerFrame and playerFrameRem track the
   * frame and the milliseconds not yet spent on it.
   */
  private byte playerAnim;
  private int playerFrame;
  private int playerFrameRem;
  /**
   * Draw offsets added to the player's base position, rewritten on every tick by updatePlayerAnim.
   */
  private int playerOffsetX = 0;
  private short playerOffsetY = 0;
  /**
   * Row of fighterStats and of the per-level opponent timing tables used in this fight.
   */
  private int opponentLevel;
  /**
   * Opponent hit damage for light, heavy and special strikes, set in setOpponent and overridden in
   * the scripted bouts by startRound.
   */
  private int lightPower;
  private int heavyPower;
  private int specialPower;
  /**
   * Player maximum HP, 100 plus the block level; the HP bar and every heal scale to it.
   */
  private int maxHp;
  private int opponentMaxHp;
  /**
   * Range of opponent idle length in 125 ms ticks, taken from fighterStats columns 17 and 18.
   */
  private byte minIdleTicks;
  private byte maxIdleTicks;
  private int opponentState;
  private int opponentTimer;
  private int opponentHp;
  private short damageTaken;
  private byte opponentKnockdowns;
  /**
   * Opponent move plan. Each entry is a move number m that playNextMove starts as state m x 3, and
   * 18 slots bound the plan's length.
   */
  private byte[] opponentMoves = new byte[18];
  private int opponentMoveCount;
  /**
   * Next plan slot for playNextMove. The scripted bouts also read it to refuse some keys once
   * their sequence has started.
   */
  private byte opponentMoveIndex;
  /**
   * Ticks the opponent has spent in block state 19; balance shifts only while it is still 0.
   */
  private byte blockFrames;
  private short opponentHoldTimer;
  private boolean opponentHolding;
  private byte opponentAnim;
  private int opponentFrame;
  private int opponentFrameRem;
  private short opponentOffsetX = 0;
  private short opponentOffsetY = 0;
  /**
   * Row of bellFrameIndex. Setting it to 1 rings the bell at the end of the intro and on a bout
   * change, and cheerFrame steps through that row.
   */
  private byte crowdCheer;
  private byte cheerFrame;
  /**
   * When true, onTimer stops before the fight logic and paint draws only the ring behind a dialog,
   * or nothing when there is no dialog.
   */
  private boolean ready;
  /**
   * Set only by the constructor; at most one of these two flags is true, and both false means a
   * career fight.
   */
  private boolean trainingMode;
  private boolean versusMode;
  /**
   * Round clock in milliseconds; when it reaches 0, onTimer calls advanceBout.
   */
  private int roundTimer;
  /**
   * Blocks startAttack. It is set during the intro, knockdowns and results, and cleared when the
   * intro ends or a fighter finishes rising.
   */
  private boolean actionLocked;
  /**
   * Shared progress counter in milliseconds. updatePlayerAnim advances it, both fighters' idle bob
   * reads it, and rising from a count sets it to the rise duration.
   */
  private int moveProgress;
  /**
   * Milliseconds a count has run. It grows while either fighter is in state 35 and restarts when
   * setState enters that state.
   */
  private int countTime;
  /**
   * Bout index, 0 to 4 in career fights and starting at 8 in training and versus. It selects the
   * bout label, the scripted bouts, count lengths and sweat, and reaching 5 forces the points
   * decision.
   */
  private byte bout;
  /**
   * Intro progress from 0 to 4000 ms; decideOpponentMove keeps the opponent idle until it reaches
   * 4000.
   */
  private int introTimer;
  /**
   * Set once a count is decided as a count-out; the count then ends the fight instead of the
   * fighter getting up.
   */
  private boolean countedOut;
  /**
   * Once set, onTimer adds to koTimer and calls finishFight after 3000 ms, and updateOpponentState
   * stops.
   */
  private boolean koPending;
  private int koTimer;
  /**
   * Result banner shown by drawBanner while koTimer is under 3000: 0 after a count-out, 2 or 3
   * after a points decision, -1 for none.
   */
  private int koResult;
  /**
   * Set by endRoundKo; it freezes the clock display at 0:00.
   */
  private boolean finished;
  /**
   * Cycles 0, 1, 2 on each tick to pick from barColors when a stamina bar is full.
   */
  private int blinkPhase;
  private short messageX;
  /**
   * String id of the message scrolling along the bottom; -1 hides it.
   */
  private int messageId;
  private boolean canCounter;
  private boolean counterOpen;
  /**
   * Turns on the blinking prompt from 1 s into the intro until the intro ends.
   */
  private boolean showPrompt;
  private int promptCount;
  /**
   * Stamina from 0 to 100 for each side. Clean hits move 12 from the struck fighter to the
   * striker, the player's special punch needs 100, and an opponent at 100 may put move 2 into its
   * plan.
   */
  private byte playerStamina;
  private byte opponentStamina;
  /**
   * Set by onTimer after a logic step and cleared by paint, so that logic never runs twice without
   * a frame being drawn between the steps.
   */
  private boolean frameDrawn = false;
  /**
   * When true, onTimer does nothing at all, not even the training level-ups.
   */
  private boolean suspended = false;
  /**
   * Pixels the crowd could not pan past its limit, set by drawRing on each paint and subtracted
   * from every sprite x so the fighters move instead.
   */
  private int shakeOffset = 0;
  private static final String[] fighterNames = { "ROCKY", "APOLLO", "CLUBBER", "IVAN", "ROCKY", "TRAINER" };
  /**
   * Colours cycled by blinkPhase for a full stamina bar.
   */
  private static final int[] barColors = { 16777215, 255, 8947967 };
  
  // Each animation: frame count, part count, frame size, layer count, part sizes, part offsets, frame data.
  private static byte[][] loadAnimData(String path, int expectedCount)
  {
    // Returns null when the stream cannot be read, when the header does not match, or on any
    // exception, so callers see one result for every kind of failure.
    try
    {
      // The path has to be absolute, as in "/rocky.anm".
      InputStream resource = FightScene.class.getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(resource);
      byte version = stream.readByte();
      byte format = stream.readByte();
      short count = stream.readShort();
      // The header must carry version 16 or less, format 1 and exactly expectedCount animations;
      // otherwise the stream is closed and null returned.
      if ((version <= 16) && (format == 1) && (count == expectedCount))
      {
        byte[][] anims = new byte[count][];
        if (null == anims) {
          return null;
        }
        for (int i = 0; i < count; i++) {
          anims[i] = null;
        }
        for (int i = 0; i < count; i++)
        {
          byte frameCount = stream.readByte();
          byte partCount = stream.readByte();
          byte frameSize = stream.readByte();
          byte layerCount = stream.readByte();
          // Each animation keeps its 4-byte header, partCount part sizes, partCount part offsets
          // and then frameCount frames of frameSize bytes. For 3 parts and 5 frames of 9 bytes
          // that is 4 + 3 + 3 + 45 = 55 bytes.
          anims[i] = new byte[4 + partCount + partCount + frameCount * frameSize];
          if (null == anims[i]) {
            return null;
          }
          byte[] anim = anims[i];
          anim[0] = frameCount;
          anim[1] = partCount;
          anim[2] = frameSize;
          anim[3] = layerCount;
          // Offsets are running sums of the part sizes, so part sizes 2, 4 and 3 give offsets 0, 2
          // and 6 inside each frame.
          byte offset = 0;
          for (int part = 0; part < partCount; part++)
          {
            anim[4 + part + partCount] = offset;
            anim[4 + part] = stream.readByte();
            offset += anim[4 + part];
          }
          // The frame bytes are copied as one block; a short stream throws, and the catch below
          // returns null.
          stream.readFully(anim, 4 + partCount + partCount, frameCount * frameSize);
        }
        stream.close();
        return anims;
      }
      stream.close();
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Unpacks one frame of animation anim into parts, one row per part holding pose, layer, dx and
   * dy. The stored size of a part decides its layout: 1 byte is the pose alone, 2 adds a layer, 3
   * is pose, dx and dy on layer 0, and 4 is pose, layer, dx and dy. parts needs at least partCount
   * rows of 4 bytes.
   */
  private static void decodeFrame(byte[][] anims, int anim, int frame, byte[][] parts)
  {
    byte[] data = anims[anim];
    byte frameSize = data[2];
    byte partCount = data[1];
    // Frames start after the 4 header bytes and the two partCount tables; frame 2 of an animation
    // with 3 parts and 9-byte frames begins at 4 + 3 + 3 + 18 = 28.
    int frameStart = 4 + partCount + partCount + frame * frameSize;
    for (int part = 0; part < partCount; part++)
    {
      byte[] out = parts[part];
      byte partSize = data[4 + part];
      int pos = frameStart + data[4 + partCount + part];
      out[0] = data[pos];
      if (0 == (partSize & 0x1)) {
        out[1] = data[pos + 1];
      } else {
        out[1] = 0;
      }
      if (3 == partSize)
      {
        out[2] = data[pos + 1];
        out[3] = data[pos + 2];
      }
      else if (4 == partSize)
      {
        out[2] = data[pos + 2];
        out[3] = data[pos + 3];
      }
      else
      {
        out[2] = 0;
        out[3] = 0;
      }
    }
  }
  
  /**
   * Highest layer number in the animation; drawPlayer and drawOpponent draw layers 0 through this
   * value inclusive.
   */
  private static int getLayerCount(byte[][] anims, int anim)
  {
    return anims[anim][3];
  }
  
  /**
   * Number of parts per frame, which decides how many image slots the draw methods visit.
   */
  private static int getPartCount(byte[][] anims, int anim)
  {
    return anims[anim][1];
  }
  
  /**
   * With ready true, onTimer returns before the fight logic and paint limits itself to the ring
   * behind a dialog. Clearing it also lifts suspended, so ticks run again.
   */
  public final void setReady(boolean ready)
  {
    this.ready = ready;
    if (!ready) {
      suspended = false;
    }
  }
  
  /**
   * Story fights (training and career) return to the game menu when left; versus to the character
   * select.
   */
  public final boolean isStoryMode()
  {
    return !versusMode;
  }
  
  /**
   * Refuses pausing in versus fights and allows it in training and career fights.
   */
  public final boolean canPause()
  {
    if (versusMode) {
      return false;
    }
    return true;
  }
  
  /**
   * gameMode 1 builds a training fight, 2 a versus fight, and any other value a career fight. Each
   * branch picks opponentIndex, a row in fighterSprites, and playerIndex, a row in flippedSprites.
   * Rocky.opponentLevel is then derived from the stage, or in versus from the opponent. The
   * player's skill levels are copied from Rocky, and finishFight writes training gains back.
   */
  public FightScene(int gameMode)
  {
    init((GameScreen)null, 0, 0, 0, 128, 128, 0);
    punchLevel = Rocky.punchLevel;
    blockLevel = Rocky.blockLevel;
    kickLevel = Rocky.kickLevel;
    if (gameMode == 1)
    {
      // Training uses opponent 4 for stages 0 to 5 and 10 to 13, and opponent 5 for other stages;
      // the player uses the same sprite row.
      switch (Rocky.stage)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 10: 
      case 11: 
      case 12: 
      case 13: 
        opponentIndex = 4;
        break;
      default: 
        opponentIndex = 5;
        break;
      }
      playerIndex = opponentIndex;
      trainingMode = true;
      versusMode = false;
    }
    else if (gameMode == 2)
    {
      // Starting from the previous opponent, the loop rolls until the result differs, so two
      // versus fights in a row never share an opponent.
      opponentIndex = Rocky.lastVersusOpponent;
      while (opponentIndex == Rocky.lastVersusOpponent) {
        opponentIndex = Rocky.random(0, 2);
      }
      Rocky.lastVersusOpponent = opponentIndex;
      playerIndex = Rocky.versusCharacter;
      // When opponentIndex equals playerIndex - 7, the opponent becomes 6 instead; for example
      // character 8 drawn against opponent 1 fights opponent 6.
      if (opponentIndex == playerIndex - 7) {
        opponentIndex = 6;
      }
      trainingMode = false;
      versusMode = true;
    }
    else
    {
      // Career stages pair up by opponent: 1 and 3 give 0, 5 and 7 give 1, 9 and 11 give 2, and
      // every other stage gives 3.
      switch (Rocky.stage)
      {
      case 1: 
      case 3: 
        opponentIndex = 0;
        break;
      case 5: 
      case 7: 
        opponentIndex = 1;
        break;
      case 9: 
      case 11: 
        opponentIndex = 2;
        break;
      default: 
        opponentIndex = 3;
        break;
      }
      playerIndex = opponentIndex;
      // trainingMode and versusMode still hold their default false here, so this test reduces to
      // stage 9, which gives the player sprite row 7.
      if ((Rocky.stage == 9) && (!trainingMode) && (!versusMode)) {
        playerIndex = 7;
      }
      trainingMode = false;
      versusMode = false;
    }
    // Career and training levels follow stage pairs, with training on stages 0 and 1 taking level
    // 6, while versus levels follow the opponent. Callers pass this level to loadFight, as
    // finishFight does.
    Rocky.opponentLevel = 0;
    if (!versusMode)
    {
      switch (Rocky.stage)
      {
      case 0: 
      case 1: 
        if (trainingMode)
        {
          Rocky.opponentLevel = 6;
          break;
        }
        Rocky.opponentLevel = 0;
        break;
      case 2: 
      case 3: 
        Rocky.opponentLevel = 1;
        break;
      case 4: 
      case 5: 
        Rocky.opponentLevel = 2;
        break;
      case 6: 
      case 7: 
        Rocky.opponentLevel = 3;
        break;
      case 8: 
      case 9: 
      case 10: 
      case 11: 
        Rocky.opponentLevel = 4;
        break;
      case 12: 
      case 13: 
        Rocky.opponentLevel = 5;
        break;
      default: 
        break;
      }
    }
    else
    {
      switch (opponentIndex)
      {
      case 0: 
        Rocky.opponentLevel = 1;
        break;
      case 1: 
        Rocky.opponentLevel = 2;
        break;
      case 2: 
        Rocky.opponentLevel = 4;
        break;
      default: 
        Rocky.opponentLevel = 5;
        break;
      }
    }
    ready = true;
    // Registers for timer ticks. onTimer caps each step at 125 ms, the same unit that every
    // duration table uses.
    Scheduler.schedule(this, 125);
  }
  
  /**
   * Prepares a fresh fight before it is shown. loadStep 0 restarts staged loading in onTimer,
   * ready false lets ticks reach the loader, and actionLocked holds the fighters until the intro
   * ends. Both stamina bars restart at 50.
   */
  public final void reset()
  {
    Rocky.loadStep = 0;
    Rocky.fightResult = 3;
    suspended = false;
    ready = false;
    suspended = false;
    flashing = false;
    actionLocked = true;
    countedOut = false;
    koPending = false;
    koTimer = 3000;
    koResult = -1;
    messageId = -1;
    promptCount = 0;
    showPrompt = false;
    crowdCheer = 0;
    cheerFrame = 0;
    if ((!trainingMode) && (!versusMode)) {
      bout = 0;
    } else {
      // Training and versus start at bout 8, outside the career range 0 to 4. bout also feeds the
      // count length in setState and the count-out chance in rollCounter.
      bout = 8;
    }
    opponentStamina = 50;
    playerStamina = 50;
  }
  
  /**
   * Begins a round. Scripted bouts first adjust HP, powers and stamina, then pressure and the
   * intro are reset, the round clock restarts at 180000 and the soft keys are set.
   */
  private void startRound()
  {
    // Two scripted bouts start with full opponent stamina and set all three opponent hit powers to
    // maxHp / 7 (or maxHp / 16). For example, maxHp 140 gives 20 per hit.
    if ((Rocky.stage == 5) && (bout == 2))
    {
      opponentHp = opponentMaxHp;
      playerHp = maxHp;
      lightPower = maxHp / 7;
      heavyPower = maxHp / 7;
      specialPower = maxHp / 7;
      opponentStamina = 100;
      playerStamina = 0;
    }
    else if ((Rocky.stage == 9) && (bout == 0))
    {
      lightPower = maxHp / 16;
      heavyPower = maxHp / 16;
      specialPower = maxHp / 16;
      opponentStamina = 100;
      playerStamina = 0;
    }
    // The pressure chance and the intro timer restart, so the 1 s to 4 s intro sequence in onTimer
    // plays again.
    pressureCount = 0;
    // 180000 ms shows as 3:00. onTimer drains it three times faster than real time, so a round
    // lasts 60 seconds.
    roundTimer = 180000;
    introTimer = 0;
    Rocky.canvas.setSoftKeys(Rocky.strings.getString(605), Rocky.strings.getString(607));
  }
  
  /**
   * Called by onTimer when roundTimer runs out. Each fighter recovers 60 percent of its maximum
   * minus 10 per bout, capped at the maximum; with maxHp 140 and bout still 1, the player gains 84
   * - 10 = 74. Knockdowns and streaks reset and bout advances.
   */
  private void advanceBout()
  {
    actionLocked = true;
    if (Rocky.vibrationOn) {
      Rocky.vibrate(1, 1);
    }
    crowdCheer = 1;
    int recovered = maxHp * 60 / 100 - bout * 10;
    playerHp += recovered;
    if (playerHp > maxHp) {
      playerHp = maxHp;
    }
    playerKnockdowns = 0;
    blockStreak = 0;
    hitStreak = 0;
    opponentHp += opponentMaxHp * 60 / 100 - bout * 10;
    if (opponentHp > opponentMaxHp) {
      opponentHp = opponentMaxHp;
    }
    opponentKnockdowns = 0;
    bout++;
    // Bout 5 ends the fight on points through endRoundKo. roundTimer is set above 0 so the next
    // tick does not call advanceBout again.
    if (bout >= 5)
    {
      endRoundKo();
      roundTimer = 10000;
      return;
    }
    // Balance is pulled one step inside the ±44 limit, so the setState(24) calls below do not drop
    // a fighter straight into pressure.
    if (balance >= 44) {
      balance = 43;
    } else if (balance <= -44) {
      balance = -43;
    }
    holdTimer = 0;
    holding = false;
    opponentHoldTimer = 0;
    opponentHolding = false;
    // Both fighters return to idle; with the holds cleared above, setState cannot turn these calls
    // into state 29.
    setState(24, true);
    setState(24, false);
    roundTimer = 180000;
    startRound();
  }
  
  /**
   * Ends the fight or hands over to the story dialog. A fightResult of 0, 1 or 2 in a career fight
   * opens dialog 18 + dialogIndex and keeps the scene. Any other result, and every training or
   * versus fight, tears the scene down and picks the next screen: results outside 0, 1, 2 and 4
   * take the first branch below, and those four take the second.
   */
  public final void finishFight(boolean done)
  {
    clearSweat();
    ready = true;
    boolean versus = this.versusMode;
    boolean training = this.trainingMode;
    if (((Rocky.fightResult != 1) && (Rocky.fightResult != 0) && (Rocky.fightResult != 2)) || (this.trainingMode) || (this.versusMode))
    {
      if (this.trainingMode) {
        // Training gains are kept in full with fewer than 3 player knockdowns; otherwise half of
        // each gain is kept, so a saved level 10 and a session level 16 become 13.
        if (playerKnockdowns < 3)
        {
          Rocky.blockLevel = blockLevel;
          Rocky.kickLevel = kickLevel;
          Rocky.punchLevel = punchLevel;
        }
        else
        {
          Rocky.blockLevel += (blockLevel - Rocky.blockLevel) / 2;
          Rocky.kickLevel += (kickLevel - Rocky.kickLevel) / 2;
          Rocky.punchLevel += (punchLevel - Rocky.punchLevel) / 2;
        }
      }
      // Images are released and the scene closed before the next screen is built, and
      // Rocky.versusHp carries the player's HP into the next versus fight.
      releaseSprites();
      Rocky.versusHp = playerHp;
      close();
      Rocky.fight = null;
      System.gc();
      boolean unlocked = false;
      // A versus win count at least as high as the saved record replaces it, together with the
      // elapsed versus time in seconds.
      if ((versus) && (Rocky.versusWins >= Rocky.knockouts))
      {
        Rocky.knockouts = (byte)Rocky.versusWins;
        Rocky.fightTime = Rocky.versusTime / 1000;
        Rocky.saveSettings();
        Rocky.saveProgress();
      }
      if ((Rocky.fightResult != 1) && (Rocky.fightResult != 0) && (Rocky.fightResult != 2) && (Rocky.fightResult != 4))
      {
        if (versus)
        {
          if (Rocky.playerName != null)
          {
            Rocky.screen = new MenuScreen(18);
            return;
          }
          Rocky.screen = new MenuScreen(10);
          return;
        }
        if (training)
        {
          // Only even training stages advance the stage, and a newly reached maximum is saved.
          // Reaching 4, 8, 10 or 12 for the first time shows menu 26, and otherwise menu 6
          // follows.
          switch (Rocky.stage)
          {
          case 0: 
          case 2: 
          case 4: 
          case 6: 
          case 8: 
          case 10: 
          case 12: 
            Rocky.stage++;
            if (Rocky.stage > Rocky.maxStage)
            {
              unlocked = true;
              Rocky.maxStage = Rocky.stage;
            }
            Rocky.saveSettings();
            Rocky.saveProgress();
            break;
          default: 
            break;
          }
          if ((unlocked) && ((Rocky.maxStage == 4) || (Rocky.maxStage == 8) || (Rocky.maxStage == 10) || (Rocky.maxStage == 12)))
          {
            Rocky.screen = new MenuScreen(26);
            return;
          }
          Rocky.screen = new MenuScreen(6);
          return;
        }
        Rocky.screen = new MenuScreen(6);
      }
      else
      {
        if (versus)
        {
          // A versus fight that ends with result 0, 1, 2 or 4 chains straight into a new versus
          // fight, which picks a new opponent in its constructor; this scene is already closed.
          Rocky.canvas.startLoading(20);
          Rocky.fight = new FightScene(2);
          Rocky.fight.loadFight(Rocky.opponentLevel);
          Rocky.fight.reset();
          Rocky.fight.show();
          return;
        }
        if (training) {
          switch (Rocky.stage)
          {
          case 0: 
          case 2: 
          case 4: 
          case 6: 
          case 8: 
          case 10: 
          case 12: 
            Rocky.stage++;
            break;
          default: 
            break;
          }
        } else {
          Rocky.stage++;
        }
        int nextMenu = 6;
        // Reaching stage 12 wraps the career back to stage 0 with all three skill levels cleared
        // and maxStage set to 14. Menu 20 then opens with nextScreenOverride 4, unless the unlock
        // menu 26 comes first.
        if (Rocky.stage >= 12)
        {
          nextMenu = 20;
          Rocky.stage = 0;
          Rocky.blockLevel = 0;
          Rocky.kickLevel = 0;
          Rocky.punchLevel = 0;
          if (Rocky.maxStage != 14)
          {
            unlocked = true;
            Rocky.maxStage = 14;
          }
        }
        if (Rocky.stage > Rocky.maxStage)
        {
          unlocked = true;
          Rocky.maxStage = Rocky.stage;
        }
        Rocky.saveSettings();
        Rocky.saveProgress();
        if ((unlocked) && ((Rocky.maxStage == 4) || (Rocky.maxStage == 8) || (Rocky.maxStage == 10) || (Rocky.maxStage == 14)))
        {
          Rocky.screen = new MenuScreen(26);
          return;
        }
        Rocky.screen = new MenuScreen(nextMenu);
        if (nextMenu == 20)
        {
          MenuScreen.nextScreenOverride = 4;
          return;
        }
      }
      return;
    }
    Rocky.dialog = new DialogScreen(18 + Rocky.dialogIndex, this);
  }
  
  /**
   * Loads the player's stats and animations, then the opponent's for level, a row of fighterStats
   * and fighterBaseStats. Level 0 starts with both counter flags off and higher levels start with
   * them on, and playNextMove turns canCounter on once the opponent attacks.
   */
  public final void loadFight(int level)
  {
    loadFighterData();
    setOpponent(level);
    if (level < 1)
    {
      canCounter = false;
      counterOpen = false;
      return;
    }
    canCounter = true;
    counterOpen = true;
  }
  
  /**
   * Derives the player's stats from the skill levels: HP and maximum HP from the block level, hit
   * damage from the kick level and recovery time from the punch level. With kick level 40 the jab
   * does 3 + 2 = 5, the body punch 4 + 2 = 6 and the hook 6 + 4 = 10.
   */
  private void loadFighterData()
  {
    damageDealt = 0;
    hitStreak = 0;
    cooldown = 0;
    // A versus fight carries HP over from the last one and adds 10 to 25 percent of the maximum;
    // with maxHp 130 and 50 carried over, that gives 63 to 82.
    if (versusMode)
    {
      playerHp = Rocky.versusHp;
      jabDamage = 3 + Rocky.versusKickLevel / 20;
      hookDamage = 6 + Rocky.versusKickLevel / 10;
      bodyDamage = 4 + Rocky.versusKickLevel / 20;
      maxHp = 100 + Rocky.versusBlockLevel;
      playerHp += Rocky.random(maxHp * 10 / 100, maxHp * 25 / 100);
      if (playerHp > maxHp) {
        playerHp = maxHp;
      }
      recoveryTime = (90 - Rocky.versusPunchLevel) * 8;
    }
    else
    {
      playerHp = 100 + Rocky.blockLevel;
      jabDamage = 3 + Rocky.kickLevel / 20;
      hookDamage = 6 + Rocky.kickLevel / 10;
      bodyDamage = 4 + Rocky.kickLevel / 20;
      maxHp = 100 + Rocky.blockLevel;
      recoveryTime = (90 - Rocky.punchLevel) * 8;
    }
    if (recoveryTime < 0) {
      recoveryTime = 0;
    }
    frameState = new byte[29][4];
    // Every branch loads the same 29-animation file and the same tables. Only part 2 differs,
    // taking the gym pose set in career stage 9 and for versus characters 7 and 8.
    if (!versusMode)
    {
      animData = loadAnimData("/rocky.anm", 29);
      playerRects[0] = bodyRects;
      playerOffsets = bodyOffsets;
      playerRects[1] = legRects;
      playerFrames[1] = legFrames;
      if ((Rocky.stage == 9) && (!trainingMode))
      {
        playerRects[2] = gymPoseRects;
        playerFrames[2] = gymPoseFrames;
      }
      else
      {
        playerRects[2] = fightPoseRects;
        playerFrames[2] = fightPoseFrames;
      }
      playerRects[3] = headRects;
      playerFrames[3] = headFrames;
    }
    else
    {
      switch (playerIndex)
      {
      case 6: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = fightPoseRects;
        playerFrames[2] = fightPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      case 7: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = gymPoseRects;
        playerFrames[2] = gymPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      case 8: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = gymPoseRects;
        playerFrames[2] = gymPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      case 9: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = fightPoseRects;
        playerFrames[2] = fightPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      case 10: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = fightPoseRects;
        playerFrames[2] = fightPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      default: 
        animData = loadAnimData("/rocky.anm", 29);
        playerRects[0] = bodyRects;
        playerOffsets = bodyOffsets;
        playerRects[1] = legRects;
        playerFrames[1] = legFrames;
        playerRects[2] = fightPoseRects;
        playerFrames[2] = fightPoseFrames;
        playerRects[3] = headRects;
        playerFrames[3] = headFrames;
        break;
      }
    }
    // Attack cooldowns clear and the player starts idle at offset 90, until the first idle bob
    // step in updatePlayerAnim replaces that offset.
    for (int i = 0; i < 3; i++) {
      cooldowns[i] = 0;
    }
    setState(24, true);
    playerAnim = 0;
    playerFrame = 0;
    holdTimer = 0;
    playerOffsetX = 90;
  }
  
  /**
   * Sets the opponent's HP and hit powers from fighterBaseStats, its idle range from fighterStats
   * columns 17 and 18, and its first move plan. Only the part 2 tables differ by opponent, with 0,
   * 1 and 5 using the gym pose set.
   */
  private void setOpponent(int level)
  {
    opponentLevel = level;
    damageTaken = 0;
    opponentHp = 100 + fighterBaseStats[level][1];
    opponentMaxHp = 100 + fighterBaseStats[level][1];
    lightPower = 3 + fighterBaseStats[level][2] / 20;
    specialPower = 6 + fighterBaseStats[level][2] / 10;
    heavyPower = 4 + fighterBaseStats[level][2] / 20;
    switch (opponentIndex)
    {
    case 0: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = gymPoseRects;
      opponentFrames[2] = gymPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    case 1: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = gymPoseRects;
      opponentFrames[2] = gymPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    case 2: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = fightPoseRects;
      opponentFrames[2] = fightPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    case 3: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = fightPoseRects;
      opponentFrames[2] = fightPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    case 4: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = fightPoseRects;
      opponentFrames[2] = fightPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    case 5: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = gymPoseRects;
      opponentFrames[2] = gymPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    default: 
      opponentRects[0] = bodyRects;
      opponentOffsets = bodyOffsets;
      opponentRects[1] = legRects;
      opponentFrames[1] = legFrames;
      opponentRects[2] = fightPoseRects;
      opponentFrames[2] = fightPoseFrames;
      opponentRects[3] = headRects;
      opponentFrames[3] = headFrames;
      break;
    }
    minIdleTicks = fighterStats[level][17];
    maxIdleTicks = fighterStats[level][18];
    setState(24, false);
    opponentAnim = 0;
    opponentFrame = 0;
    opponentHoldTimer = 0;
    chooseOpponentMoves();
    // Starts at offset -90 until the first idle bob step in updateOpponentAnim replaces it.
    opponentOffsetX = -90;
  }
  
  /**
   * Drops the fighter images, the frame scratch rows and the animation tables so the garbage
   * collector can reclaim them. The loops test for null because these may already have been
   * released.
   */
  private void releaseImages()
  {
    for (int i = 0; i < 4; i++)
    {
      playerImages[i] = null;
      if ((versusMode) && ((opponentIndex == 1) || (opponentIndex == 2)) && ((playerIndex == 8) || (playerIndex == 9)) && (i == 0)) {
        opponentImages[i] = null;
      } else {
        opponentImages[i] = null;
      }
    }
    if (frameState != null) {
      for (int i = 0; i < 29; i++) {
        frameState[i] = null;
      }
    }
    frameState = null;
    if (animData != null) {
      for (int i = 0; i < 29; i++) {
        animData[i] = null;
      }
    }
    animData = null;
    System.gc();
  }
  
  /**
   * Runs one loading step per tick, chosen by Rocky.loadStep, which onTimer increments after each
   * call. Each image slot loads only while it is still null. Steps 0 to 19 advance the loading
   * display through stepLoading, step 20 does nothing, and the step after it finishes loading and
   * starts the fight.
   */
  private void loadNextImage()
  {
    switch (Rocky.loadStep)
    {
    case 0: 
      Rocky.canvas.stepLoading();
      break;
    case 1: 
      Rocky.canvas.stepLoading();
      break;
    case 2: 
      // Player body: career stage 5 forces its own palette; otherwise column 1 of the player's
      // flippedSprites row is applied when it is non-empty, and the image loads unpaletted when it
      // is empty.
      if (playerImages[0] == null)
      {
        if ((Rocky.stage == 5) && (!trainingMode) && (!versusMode)) {
          playerImages[0] = Rocky.loadPalettedImage(flippedSprites[playerIndex][0], "r_body2.act");
        } else if (0 != flippedSprites[playerIndex][1].compareTo("")) {
          playerImages[0] = Rocky.loadPalettedImage(flippedSprites[playerIndex][0], flippedSprites[playerIndex][1]);
        } else {
          playerImages[0] = Rocky.loadImage(flippedSprites[playerIndex][0]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 3: 
      // Opponent body from column 0 of its fighterSprites row, with the palette from column 1 when
      // there is one.
      if (opponentImages[0] == null) {
        if (0 != fighterSprites[opponentIndex][1].compareTo("")) {
          opponentImages[0] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][0], fighterSprites[opponentIndex][1]);
        } else {
          opponentImages[0] = Rocky.loadImage(fighterSprites[opponentIndex][0]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 4: 
      if (crowdImage == null) {
        if (trainingMode) {
          crowdImage = Rocky.loadImage("gym.png");
        } else {
          crowdImage = Rocky.loadImage("crowd.png");
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 5: 
      // Player part 2 from column 4, with the palette from column 5 when there is one.
      if (playerImages[2] == null) {
        if (0 != flippedSprites[playerIndex][5].compareTo("")) {
          playerImages[2] = Rocky.loadPalettedImage(flippedSprites[playerIndex][4], flippedSprites[playerIndex][5]);
        } else {
          playerImages[2] = Rocky.loadImage(flippedSprites[playerIndex][4]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 6: 
      if (opponentImages[2] == null) {
        if (0 != fighterSprites[opponentIndex][5].compareTo("")) {
          opponentImages[2] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][4], fighterSprites[opponentIndex][5]);
        } else {
          opponentImages[2] = Rocky.loadImage(fighterSprites[opponentIndex][4]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 7: 
      // Player part 1 from column 2: career stages 1 and 5 force their own palettes, and otherwise
      // column 3 applies.
      if (playerImages[1] == null) {
        if ((Rocky.stage == 1) && (!trainingMode) && (!versusMode)) {
          playerImages[1] = Rocky.loadPalettedImage(flippedSprites[playerIndex][2], "r_tleg.act");
        } else if ((Rocky.stage == 5) && (!trainingMode) && (!versusMode)) {
          playerImages[1] = Rocky.loadPalettedImage(flippedSprites[playerIndex][2], "r_leg2.act");
        } else if (0 != flippedSprites[playerIndex][3].compareTo("")) {
          playerImages[1] = Rocky.loadPalettedImage(flippedSprites[playerIndex][2], flippedSprites[playerIndex][3]);
        } else {
          playerImages[1] = Rocky.loadImage(flippedSprites[playerIndex][2]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 8: 
      // Opponent part 1 from column 2: career stages 3 and 5 force their own palettes, and
      // otherwise column 3 applies.
      if (opponentImages[1] == null) {
        if ((Rocky.stage == 3) && (!trainingMode) && (!versusMode)) {
          opponentImages[1] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][2], "a_tleg.act");
        } else if ((Rocky.stage == 5) && (!trainingMode) && (!versusMode)) {
          opponentImages[1] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][2], "c_leg2.act");
        } else if (0 != fighterSprites[opponentIndex][3].compareTo("")) {
          opponentImages[1] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][2], fighterSprites[opponentIndex][3]);
        } else {
          opponentImages[1] = Rocky.loadImage(fighterSprites[opponentIndex][2]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 9: 
      // Both rope images and the rope colours come from one row. Training uses row 2, career
      // stages 2 and up use row stage / 2, and stages 0 and 1 and versus fall back to row 0 with
      // unpaletted images. Stage 5, for example, gives row 2.
      if (ropesLeftImage == null) {
        if (trainingMode)
        {
          ropeColorA = ropeColors[2][0];
          ropeColorB = ropeColors[2][1];
          ropesLeftImage = Rocky.loadPalettedImage("m_ropes.png", "gym.act");
          ropesRightImage = Rocky.loadPalettedImage("ropes2.png", "gym.act");
        }
        else if ((!versusMode) && (Rocky.stage / 2 != 0))
        {
          ropeColorA = ropeColors[(Rocky.stage / 2)][0];
          ropeColorB = ropeColors[(Rocky.stage / 2)][1];
          ropesLeftImage = Rocky.loadPalettedImage("m_ropes.png", actFiles[(Rocky.stage / 2)]);
          ropesRightImage = Rocky.loadPalettedImage("ropes2.png", actFiles[(Rocky.stage / 2)]);
        }
        else
        {
          ropeColorA = ropeColors[0][0];
          ropeColorB = ropeColors[0][1];
          ropesLeftImage = Rocky.loadImage("m_ropes.png");
          ropesRightImage = Rocky.loadImage("ropes2.png");
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 10: 
      // Part 3 loads only when column 6 names an image; otherwise the slot stays null and the draw
      // methods skip it.
      if ((playerImages[3] == null) && (0 != flippedSprites[playerIndex][6].compareTo(""))) {
        if (0 != flippedSprites[playerIndex][7].compareTo("")) {
          playerImages[3] = Rocky.loadPalettedImage(flippedSprites[playerIndex][6], flippedSprites[playerIndex][7]);
        } else {
          playerImages[3] = Rocky.loadImage(flippedSprites[playerIndex][6]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 11: 
      if ((opponentImages[3] == null) && (0 != fighterSprites[opponentIndex][6].compareTo(""))) {
        if (0 != fighterSprites[opponentIndex][7].compareTo("")) {
          opponentImages[3] = Rocky.loadPalettedImage(fighterSprites[opponentIndex][6], fighterSprites[opponentIndex][7]);
        } else {
          opponentImages[3] = Rocky.loadImage(fighterSprites[opponentIndex][6]);
        }
      }
      Rocky.canvas.stepLoading();
      break;
    case 12: 
      if (bellImage == null) {
        bellImage = Rocky.loadImage("bell.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 13: 
      textRenderer = GameScreen.getFont(16777215, false);
      if (textImage == null) {
        textImage = Rocky.loadImage("Text.png");
      }
      if ((sparkImage == null) && ((trainingMode) || ((Rocky.stage == 13) && (!versusMode)))) {
        sparkImage = Rocky.loadImage("sparlgt.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 14: 
      if (lifeBarsImage == null)
      {
        lifeBarsImage = Rocky.loadImage("lifebars.png");
        Rocky.loadImage("subbars.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 15: 
      Rocky.canvas.stepLoading();
      break;
    case 16: 
      if (clockImage == null)
      {
        clockImage = Rocky.loadImage("CLOCK_FT.png");
        Rocky.loadImage("NAME_FT.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 17: 
      if (counterFlashImage == null) {
        counterFlashImage = Rocky.loadImage("cflash.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 18: 
      if (sweatImage == null) {
        sweatImage = Rocky.loadImage("SWEAT.png");
      }
      Rocky.canvas.stepLoading();
      break;
    case 19: 
      Rocky.canvas.stepLoading();
      break;
    case 20: 
      break;
    // Reached at loadStep 21. A training fight opens its intro dialog with ready still true, a
    // versus fight starts at once by clearing ready, and a career fight opens dialog 12 + stage /
    // 2.
    default: 
      Rocky.canvas.loadingProgress = 0;
      // loadStep -1 marks loading as done. paint and onTimer check for it before drawing or running
      // the fight.
      Rocky.loadStep = -1;
      startRound();
      ready = true;
      if (trainingMode)
      {
        Rocky.dialogIndex = Rocky.stage;
        Rocky.dialog = new DialogScreen(0 + Rocky.dialogIndex, this);
        break;
      }
      if (versusMode)
      {
        suspended = false;
        ready = false;
        break;
      }
      Rocky.dialogIndex = (byte)(Rocky.stage / 2);
      Rocky.dialog = new DialogScreen(12 + Rocky.dialogIndex, this);
      break;
    }
    System.gc();
  }
  
  /**
   * Drops the scene images and then, through releaseImages, the fighter images and animation
   * tables; loadNextImage reloads only null slots.
   */
  public final void releaseSprites()
  {
    clockImage = null;
    lifeBarsImage = null;
    sweatImage = null;
    bellImage = null;
    counterFlashImage = null;
    textImage = null;
    sparkImage = null;
    ropesLeftImage = null;
    crowdImage = null;
    releaseImages();
  }
  
  /**
   * Paints the arena behind the fighters, panned by balance: shift = balance x 3 x 60 / 100, and
   * the crowd's left edge sits at -66 - shift. Past ±66 the crowd stops and the remainder goes to
   * shakeOffset. With balance 20, shift is 36 and left is -102; with balance 44, shift is 79,
   * shakeOffset is -13 and left stays at -132.
   */
  private void drawRing(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    // Without the crowd image, only the black fill is drawn.
    if (crowdImage == null) {
      return;
    }
    int shift = balance * 3 * 60 / 100;
    int left = -66 - shift;
    if (shift < -66)
    {
      shakeOffset = (-66 - shift);
      left -= shakeOffset;
    }
    else if (shift > 66)
    {
      shakeOffset = (66 - shift);
      left -= shakeOffset;
    }
    else
    {
      shakeOffset = 0;
    }
    // Seven crowd tiles are placed one image width apart, each clipped to 38 by 76 pixels starting
    // at y 26.
    for (int tile = 0; tile < 7; tile++)
    {
      int tileX = left + crowdImage.getWidth() * tile;
      graphics.setClip(0, 0, 128, 128);
      graphics.clipRect(tileX, 26, 38, 76);
      graphics.drawImage(crowdImage, tileX, 26, 0);
    }
    // The rope ends sit at left and left + 212, 48 pixels wide each, and three double lines of 164
    // pixels fill the gap between them.
    int x = left;
    graphics.setClip(0, 0, 128, 128);
    graphics.clipRect(x, 71, 48, 31);
    graphics.drawImage(ropesLeftImage, x, 71, 0);
    x = left + 260 - 48;
    graphics.setClip(0, 0, 128, 128);
    graphics.clipRect(x, 71, 48, 31);
    graphics.drawImage(ropesRightImage, x, 71, 0);
    x = left + 48;
    graphics.setClip(0, 0, 128, 128);
    graphics.clipRect(x, 78, 164, 24);
    graphics.setColor(ropeColorA);
    graphics.fillRect(x, 78, 164, 1);
    graphics.fillRect(x, 85, 164, 1);
    graphics.fillRect(x, 92, 164, 1);
    graphics.setColor(ropeColorB);
    graphics.fillRect(x, 79, 164, 1);
    graphics.fillRect(x, 86, 164, 1);
    graphics.fillRect(x, 93, 164, 1);
  }
  
  /**
   * Draws the opponent's current frame in layer order: for each layer from 0 to the highest, every
   * part on that layer is drawn, so a later layer covers an earlier one. The body, part 0, is
   * placed by its own anchor, and every other part hangs from the body pose's attachment point
   * minus its own anchor, plus the frame's dx and dy. A pose of -1 or a null image hides the part.
   */
  private void drawOpponent(Graphics graphics)
  {
    int layers = getLayerCount(animData, opponentAnim);
    int parts = getPartCount(animData, opponentAnim);
    decodeFrame(animData, opponentAnim, opponentFrame, frameState);
    // Base x is 41 plus a per-opponent nudge, and every part is measured from baseline y 98.
    int baseX = 41 + stanceOffset[opponentIndex];
    for (int layer = 0; layer <= layers; layer++) {
      for (int part = 0; part < parts; part++) {
        if (frameState[part][1] == layer)
        {
          byte bodyPose = frameState[0][0];
          byte pose = frameState[part][0];
          if ((opponentImages[part] != null) && (pose != -1))
          {
            byte dx = frameState[part][2];
            byte dy = frameState[part][3];
            // shakeOffset is subtracted so the fighters move once the crowd has stopped panning.
            int shiftX = dx - shakeOffset;
            int srcX = opponentRects[part][pose][0];
            int srcY = opponentRects[part][pose][1];
            int width = opponentRects[part][pose][2];
            int height = opponentRects[part][pose][3];
            int x;
            int y;
            if (part == 0)
            {
              x = baseX - opponentOffsets[pose][0] + opponentOffsetX + shiftX;
              y = 98 - opponentOffsets[pose][1] + opponentOffsetY;
            }
            else
            {
              // For example, with body pose 0 and part 1 in pose 0: x = baseX - 6 - 1 + dx +
              // offset, and y = 98 + 0 - 1 + dy + offset.
              x = baseX + opponentOffsets[bodyPose][(part * 2 + 0)] - opponentFrames[part][pose][0] + shiftX + opponentOffsetX;
              y = 98 + opponentOffsets[bodyPose][(part * 2 + 1)] - opponentFrames[part][pose][1] + dy + opponentOffsetY;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(x, y, width, height);
            // Drawing the whole sheet shifted by the source corner, while clipped to the target
            // rectangle, shows just the one sub-image.
            graphics.drawImage(opponentImages[part], x - srcX, y - srcY, 0);
          }
        }
      }
    }
  }
  
  /**
   * Uses the same layering as drawOpponent, mirrored about base x 87 - bodyOffsetX. The body's
   * right edge lies width minus anchor to the left of the base, and attachment x values are
   * subtracted rather than added.
   */
  private void drawPlayer(Graphics graphics)
  {
    int layers = getLayerCount(animData, playerAnim);
    int parts = getPartCount(animData, playerAnim);
    decodeFrame(animData, playerAnim, playerFrame, frameState);
    int baseX = 87 - bodyOffsetX[playerIndex];
    for (int layer = 0; layer <= layers; layer++) {
      for (int part = 0; part < parts; part++) {
        if (frameState[part][1] == layer)
        {
          byte bodyPose = frameState[0][0];
          byte pose = frameState[part][0];
          if ((playerImages[part] != null) && (pose != -1))
          {
            byte dx = frameState[part][2];
            byte dy = frameState[part][3];
            int shiftX = dx - shakeOffset;
            // Player sprites are mirrored, so the source x is taken from the right edge.
            int srcX = playerImages[part].getWidth() - playerRects[part][pose][2] - playerRects[part][pose][0];
            int srcY = playerRects[part][pose][1];
            int width = playerRects[part][pose][2];
            int height = playerRects[part][pose][3];
            int x;
            int y;
            if (part == 0)
            {
              // For body pose 0, which is 26 wide with anchor 9, the body's left edge sits 17
              // pixels left of baseX before offsets.
              x = baseX - (width - playerOffsets[pose][0]) + playerOffsetX + shiftX;
              y = 98 - playerOffsets[pose][1] + playerOffsetY;
            }
            else
            {
              x = baseX - playerOffsets[bodyPose][(part * 2 + 0)] - (width - playerFrames[part][pose][0]) + shiftX + playerOffsetX;
              y = 98 + playerOffsets[bodyPose][(part * 2 + 1)] - playerFrames[part][pose][1] + dy + playerOffsetY;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(playerImages[part], x - srcX, y - srcY, 0);
          }
        }
      }
    }
  }
  
  /**
   * Draws the top HUD: names, stamina bars, HP bars, knockdown markers in training and stage 13,
   * and the bell. Each paint flips an HP bar's blink flag, and below 20 percent of maximum the bar
   * is drawn only while the flag is set, so it blinks.
   */
  private void drawHud(Graphics graphics)
  {
    Font font = GameScreen.getFont(16777215, false);
    graphics.setClip(0, 0, 128, 128);
    int leftName;
    // Maps opponentIndex to a name: index 5 becomes slot 6, which wraps to 1, and anything higher
    // shows name 0.
    if ((leftName = opponentIndex + 1) == 6) {
      leftName = 1;
    } else if (leftName > 6) {
      leftName = 0;
    }
    font.drawString(graphics, 1, 2, fighterNames[leftName], -1, 0);
    int rightName;
    // The right name is playerIndex - 6, and anything outside 0 to 4 falls back to name 0;
    // character 8 shows name 2.
    if ((rightName = playerIndex - 6) < 0) {
      rightName = 0;
    } else if (rightName >= 5) {
      rightName = 0;
    }
    font.drawString(graphics, 127, 2, fighterNames[rightName], -1, 4);
    // The opponent's stamina bar grows leftwards from the right end of its 48-pixel track, so
    // stamina 50 gives 24 pixels starting at x 35.
    int leftWidth = 48 * opponentStamina / 100;
    graphics.setColor(8355711);
    graphics.fillRect(10, 19, 50, 4);
    if (opponentStamina >= 100) {
      graphics.setColor(barColors[blinkPhase]);
    } else {
      graphics.setColor(255);
    }
    graphics.fillRect(11 + (48 - leftWidth), 20, leftWidth, 2);
    int rightWidth = 48 * playerStamina / 100;
    graphics.setColor(8355711);
    graphics.fillRect(68, 19, 50, 4);
    if (playerStamina >= 100) {
      graphics.setColor(barColors[blinkPhase]);
    } else {
      graphics.setColor(255);
    }
    graphics.fillRect(69, 20, rightWidth, 2);
    GameScreen.drawBox(graphics, 1, 11, 60, 7, 0, 16777215);
    // With opponentMaxHp 150 the bar blinks at 30 HP or below. Its width is 58 x HP / maximum, so
    // 75 HP fills 29 pixels, anchored at the right.
    if ((opponentHp > opponentMaxHp * 20 / 100) || (opponentBarBlink))
    {
      int hpWidth = 58 * opponentHp / opponentMaxHp;
      graphics.setColor(16711680);
      graphics.fillRect(1 + (58 - hpWidth) + 1, 13, hpWidth, 3);
    }
    opponentBarBlink = !opponentBarBlink;
    GameScreen.drawBox(graphics, 67, 11, 60, 7, 0, 16777215);
    if ((playerHp > maxHp * 20 / 100) || (playerBarBlink))
    {
      int hpWidth = 58 * playerHp / maxHp;
      graphics.setColor(16711680);
      graphics.fillRect(68, 13, hpWidth, 3);
    }
    playerBarBlink = !playerBarBlink;
    // Three boxes per side, each filled once that many knockdowns have happened: the left row at x
    // 50, 45 and 40 follows playerKnockdowns, and the right row at x 73, 78 and 83 follows
    // opponentKnockdowns.
    if ((trainingMode) || ((Rocky.stage == 13) && (!versusMode))) {
      for (int k = 0; k < 3; k++)
      {
        int leftFill = 0;
        if (playerKnockdowns > k) {
          leftFill = 16776960;
        }
        int boxX = 50 - 5 * k;
        graphics.setClip(0, 0, 128, 128);
        GameScreen.drawBox(graphics, boxX, 24, 5, 5, leftFill, 8355711);
        int rightFill = 0;
        if (opponentKnockdowns > k) {
          rightFill = 16776960;
        }
        GameScreen.drawBox(graphics, 78 + 5 * k - 5, 24, 5, 5, rightFill, 8355711);
      }
    }
    try
    {
      int frame;
      try
      {
        // An index past the end of a sequence throws and falls back to row 0, frame 0, as a -1
        // entry does below.
        frame = bellFrameIndex[crowdCheer][cheerFrame];
      }
      catch (Exception e)
      {
        cheerFrame = 0;
        crowdCheer = 0;
        frame = bellFrameIndex[crowdCheer][cheerFrame];
      }
      if (frame == -1)
      {
        crowdCheer = 0;
        cheerFrame = 0;
        frame = bellFrameIndex[crowdCheer][cheerFrame];
      }
      int srcX = bellRects[frame][0];
      int srcY = bellRects[frame][1];
      int width = bellRects[frame][2];
      int height = bellRects[frame][3];
      int x = 64 - (width >> 1);
      if (bellImage == null) {
        return;
      }
      graphics.setClip(0, 0, 128, 128);
      graphics.clipRect(x, 12, width, height);
      graphics.drawImage(bellImage, x - srcX, 12 - srcY, 0);
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Draws one centred banner from Text.png, chosen by phase: during the intro flash, while a
   * result is shown (koTimer under 3000), or while either fighter is counting. Training and career
   * stage 13 skip the result and count banners.
   */
  private void drawBanner(Graphics graphics)
  {
    if (textImage == null) {
      return;
    }
    int srcX;
    int srcY;
    int width;
    int height;
    if (flashing)
    {
      // In the first 2 s of a career intro outside stage 13, the bout label and number are drawn
      // side by side. With bout 0 the label is 54 wide and the number 10, so x = 64 - 27 - 2 - 2 =
      // 33 and y = 39, and the number starts at 33 + 58 = 91.
      if ((introTimer <= 2000) && (!trainingMode) && (!versusMode) && (Rocky.stage != 13))
      {
        int labelSlot = hudSlots[16][0];
        int labelX = hudRects[labelSlot][0];
        int labelY = hudRects[labelSlot][1];
        int labelWidth = hudRects[labelSlot][2];
        int labelHeight = hudRects[labelSlot][3];
        int numberSlot = hudSlots[bout][0];
        int numberX = hudRects[numberSlot][0];
        int numberY = hudRects[numberSlot][1];
        int numberWidth = hudRects[numberSlot][2];
        int numberHeight = hudRects[numberSlot][3];
        int x = 64 - (labelWidth >> 1) - (numberWidth >> 2) - 2;
        int y = 32 - (labelHeight >> 1) + 15;
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(x, y, labelWidth, labelHeight);
        graphics.drawImage(textImage, x - labelX, y - labelY, 0);
        int numberPos = x + (labelWidth + 4);
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(numberPos, y, numberWidth, numberHeight);
        graphics.drawImage(textImage, numberPos - numberX, y - numberY, 0);
        return;
      }
      int slot = hudSlots[14][0];
      srcX = hudRects[slot][0];
      srcY = hudRects[slot][1];
      width = hudRects[slot][2];
      height = hudRects[slot][3];
    }
    else if (koTimer < 3000)
    {
      if ((trainingMode) || ((Rocky.stage == 13) && (!versusMode))) {
        return;
      }
      int slot = 0;
      // koResult 0 to 3 choose banner ids 11, 10, 12 and 13, and any other value leaves row 0.
      switch (koResult)
      {
      case 0: 
        slot = hudSlots[11][0];
        break;
      case 1: 
        slot = hudSlots[10][0];
        break;
      case 2: 
        slot = hudSlots[12][0];
        break;
      case 3: 
        slot = hudSlots[13][0];
        break;
      default: 
        break;
      }
      srcX = hudRects[slot][0];
      srcY = hudRects[slot][1];
      width = hudRects[slot][2];
      height = hudRects[slot][3];
    }
    else
    {
      if ((currentState != 35) && (opponentState != 35)) {
        return;
      }
      if ((trainingMode) || ((Rocky.stage == 13) && (!versusMode))) {
        return;
      }
      // In versus, the opponent's count shows banner 12 instead of a number; onTimer ends the
      // fight 750 ms into the first opponent count.
      if ((versusMode) && (opponentState == 35))
      {
        int textX = hudRects[hudSlots[12][0]][0];
        int textY = hudRects[hudSlots[12][0]][1];
        int textWidth = hudRects[hudSlots[12][0]][2];
        int textHeight = hudRects[hudSlots[12][0]][3];
        int x = 64 - (textWidth >> 1);
        int y = 32 - (textHeight >> 1) + 15;
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(x, y, textWidth, textHeight);
        graphics.drawImage(textImage, x - textX, y - textY, 0);
        return;
      }
      int seconds;
      // The count banner shows one digit per second of countTime and stops at 9, where slots 0
      // and 9 are drawn side by side.
      if ((seconds = countTime / 1000) > 9) {
        seconds = 9;
      }
      // At 9 seconds or more, ids 0 and 9 are centred on their combined width: 10 + 10 = 20 pixels
      // starting at x 54.
      if (seconds == 9)
      {
        int totalWidth = hudRects[hudSlots[0][0]][2] + hudRects[hudSlots[9][0]][2];
        int firstX = hudRects[hudSlots[0][0]][0];
        int firstY = hudRects[hudSlots[0][0]][1];
        int firstWidth = hudRects[hudSlots[0][0]][2];
        int firstHeight = hudRects[hudSlots[0][0]][3];
        int x = 64 - (totalWidth >> 1);
        int y = 32 - (firstHeight >> 1) + 15;
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(x, y, firstWidth, firstHeight);
        graphics.drawImage(textImage, x - firstX, y - firstY, 0);
        int secondPos = x + firstWidth;
        int secondX = hudRects[hudSlots[9][0]][0];
        int secondY = hudRects[hudSlots[9][0]][1];
        int secondWidth = hudRects[hudSlots[9][0]][2];
        int secondHeight = hudRects[hudSlots[9][0]][3];
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(secondPos, y, secondWidth, secondHeight);
        graphics.drawImage(textImage, secondPos - secondX, y - secondY, 0);
        return;
      }
      int slot = hudSlots[seconds][0];
      srcX = hudRects[slot][0];
      srcY = hudRects[slot][1];
      width = hudRects[slot][2];
      height = hudRects[slot][3];
    }
    // Single banners are centred on x 64 and y 47, so a 54 by 16 image lands at (37, 39).
    int x = 64 - (width >> 1);
    int y = 32 - (height >> 1) + 15;
    graphics.setClip(0, 0, 128, 128);
    graphics.clipRect(x, y, width, height);
    graphics.drawImage(textImage, x - srcX, y - srcY, 0);
  }
  
  /**
   * Training, versus and stage 13 show a fixed 11 by 7 piece of the clock image instead of a time.
   * Otherwise roundTimer is shown as m:ss, which finished forces to 0:00.
   */
  private void drawClock(Graphics graphics)
  {
    try
    {
      if ((trainingMode) || (versusMode) || (Rocky.stage == 13))
      {
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(59, 27, 11, 7);
        graphics.drawImage(clockImage, 59, -13, 0);
        return;
      }
      int seconds;
      if (!finished) {
        seconds = roundTimer / 1000;
      } else {
        seconds = 0;
      }
      // For roundTimer 125000, the 125 s split into minutes 2, tens 0 and ones 5, drawn as digit
      // 2, the separator, 0 and 5, centred on their total width.
      int minutes = seconds / 60;
      int rest = seconds % 60;
      int tens = rest / 10;
      int ones = rest % 10;
      int x = (128 - (clockDigitRects[minutes][2] + clockDigitRects[10][2] + clockDigitRects[tens][2] + clockDigitRects[ones][2])) / 2;
      int y = 28;
      for (int k = 0; k < 4; k++)
      {
        int digit;
        switch (k)
        {
        case 0: 
          digit = minutes;
          break;
        case 1: 
          digit = 10;
          // The separator sits one pixel lower than the digits, and the next case moves y back.
          y++;
          break;
        case 2: 
          digit = tens;
          y--;
          break;
        default: 
          digit = ones;
          break;
        }
        int srcX = clockDigitRects[digit][0];
        int srcY = clockDigitRects[digit][1];
        int width = clockDigitRects[digit][2];
        int height = clockDigitRects[digit][3];
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(x, y, width, height);
        graphics.drawImage(clockImage, x - srcX, y - srcY, 0);
        x += width;
      }
      graphics.setClip(0, 0, 128, 128);
      return;
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" got exception e in drawclock e = ").append(e).toString());
      return;
    }
  }
  
  /**
   * Called on each paint while showPrompt is set. The text is drawn on four paints in a row and
   * skipped on the fifth, when the counter resets, which makes it blink.
   */
  private void drawPrompt(Graphics graphics)
  {
    if (promptCount > 3)
    {
      promptCount = 0;
      return;
    }
    graphics.setClip(0, 0, 128, 128);
    String text = Rocky.strings.getString(559);
    Font font = GameScreen.getFont(16777215, false);
    font.drawString(graphics, 85, 112, text, -1, 2);
    promptCount++;
  }
  
  /**
   * Starts scrolling a message from x 128. While message 557 is showing, only -1 or 556 replaces
   * it, and 558 stays while the opponent is held.
   */
  private void showMessage(int messageId)
  {
    if ((this.messageId == 557) && (messageId != -1) && (messageId != 556)) {
      return;
    }
    if ((this.messageId == 558) && (opponentHolding)) {
      return;
    }
    this.messageId = messageId;
    messageX = 128;
  }
  
  private void drawMessage(Graphics graphics)
  {
    if (messageId == -1) {
      return;
    }
    // Moves 5 pixels left per paint and never clears itself; only showMessage(-1) hides it.
    messageX -= 5;
    graphics.setClip(0, 0, 128, 128);
    String text = Rocky.strings.getString(messageId);
    textRenderer.drawString(graphics, messageX, 112, text, -1, 0);
  }
  
  /**
   * Draws nothing until loading finishes, and while ready is set it shows only the ring behind a
   * dialog. Otherwise it layers the ring, the player, the opponent (so the opponent overlaps the
   * player), a black band from y 102 for the bottom text, then the HUD, clock, banner, message and
   * prompt.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      if (Rocky.loadStep != -1) {
        return;
      }
      if ((ready) && (Rocky.dialog == null)) {
        return;
      }
      if ((ready) && (Rocky.dialog != null))
      {
        drawRing(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 102, 128, -2);
        return;
      }
      graphics.setClip(0, 0, 128, 128);
      drawRing(graphics);
      drawPlayer(graphics);
      drawOpponent(graphics);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 102, 128, 26);
      drawHud(graphics);
      drawClock(graphics);
      drawBanner(graphics);
      drawMessage(graphics);
      if (showPrompt) {
        drawPrompt(graphics);
      }
      // Clears the gate that lets onTimer run its next logic step.
      frameDrawn = false;
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Starts a player move only when actions are unlocked and the player is idle (24) or pressed
   * (36); attacking out of pressure lowers balance by 4.
   */
  private void startAttack(int state, boolean player)
  {
    if (actionLocked) {
      return;
    }
    if (player)
    {
      if ((currentState != 24) && (currentState != 36)) {
        return;
      }
      if (currentState == 36) {
        balance -= 4;
      }
      // stepCounter restarts with state 18, so updatePlayerAnim shifts balance only on the first
      // tick of state 19.
      if ((state == 18) && (player)) {
        stepCounter = 0;
      }
      // Moves 0, 3, 6 and 9 start the punch cooldown that keys 1, 6 and 8 wait on.
      if ((state == 0) || (state == 9) || (state == 3) || (state == 6)) {
        cooldown = recoveryTime;
      }
      if (state == 9) {
        jabCombo = 1;
      }
      setState(state, true);
    }
  }
  
  /**
   * Advances the player's state machine once per tick. Idle returns at once, and guard and
   * pressure are handled first. After that stateTimer counts down, and on expiry the state moves
   * on: attack phases step forward and then return to idle, hit reactions return to idle, a
   * knockdown leads to the count, the count leads to rising or a finish, and rising returns to
   * idle.
   */
  private void updatePlayerState(int elapsed)
  {
    if (currentState == 24) {
      return;
    }
    // State 21 waits, with its timer stopped, until the opponent reaches a strike phase. It then
    // becomes guard 22 against light or special strikes, or 23 against heavy ones.
    if (currentState == 21)
    {
      if ((canCounter) && (!counterOpen)) {
        counterOpen = true;
      }
      if ((opponentState != 1) && (opponentState != 10) && (opponentState != 7) && (opponentState != 16))
      {
        if ((opponentState != 4) && (opponentState != 13)) {
          return;
        }
        setState(23, true);
      }
      else
      {
        setState(22, true);
      }
      setPlayerAnim(currentState, -1);
      playerFrame = 0;
    }
    // Pressure rolls every tick: with pressureCount at 5 there is about a 5 percent chance to
    // break out into state 0, and otherwise setState(36) restarts the state. Hit states 37 and 38
    // also come here.
    if (currentState >= 36)
    {
      if (Rocky.random(1, 100) <= pressureCount)
      {
        setState(0, true);
        balance -= 4;
        recoiling = true;
        return;
      }
      setState(36, true);
      return;
    }
    stateTimer -= elapsed;
    if (holdTimer > 0) {
      holdTimer -= elapsed;
    }
    if (stateTimer > 0) {
      return;
    }
    // A hold that runs out while the player is standing heals 5 to 10 percent of maxHp, which is 6
    // to 12 with maxHp 120.
    if ((holding) && (holdTimer <= 0))
    {
      holdTimer = 0;
      holding = false;
      if ((currentState != 30) && (currentState != 31) && (currentState != 23) && (currentState != 35))
      {
        playerHp += Rocky.random(maxHp * 5 / 100, maxHp * 10 / 100);
        if (playerHp > maxHp) {
          playerHp = maxHp;
        }
        setState(24, true);
        return;
      }
    }
    if ((currentState >= 22) && (currentState <= 23))
    {
      setState(24, true);
      return;
    }
    // States 24 to 29 return to idle, which setState turns into 29 while a hold is still running.
    if ((currentState >= 24) && (currentState < 30))
    {
      setState(24, true);
    }
    else if ((currentState != 30) && (currentState != 31))
    {
      // When a count ends, a count-out puts the opponent in state 33 and starts the result timer;
      // otherwise the player rises in state 32 and the sweat is cleared.
      if (currentState == 35)
      {
        if (countedOut)
        {
          setState(33, false);
          koTimer = 0;
          koPending = true;
          stateTimer = 10000;
          return;
        }
        setState(32, true);
        clearSweat();
      }
      else if (currentState == 32)
      {
        actionLocked = false;
        setState(24, true);
      }
      else
      {
        if ((currentState == 33) || (currentState == 34)) {
          return;
        }
        // Phase 2 is the last of each attack, so state 8 returns to idle while state 7 moves on to
        // 8.
        if (currentState % 3 == 2) {
          setState(24, true);
        } else {
          setState(currentState + 1, true);
        }
      }
    }
    else
    {
      // Knockdowns 30 and 31 lead to the count in state 35, and a fall in 31 also lowers balance
      // by 2.
      holding = false;
      if (currentState == 31) {
        balance -= 2;
      }
      setState(35, true);
      spawnSweats(koResult);
    }
    setPlayerAnim(currentState, 0);
    playerFrame = 0;
  }
  
  /**
   * Mirrors updatePlayerState for the opponent and stops once a result is pending. When the idle
   * timer runs out, the opponent plays the next move of its plan, and a finished attack chains
   * straight into the following move.
   */
  private void updateOpponentState(int elapsed)
  {
    if (koPending) {
      return;
    }
    opponentTimer -= elapsed;
    if (opponentHoldTimer > 0) {
      opponentHoldTimer -= elapsed;
    }
    if (opponentTimer > 0) {
      return;
    }
    if ((opponentHolding) && (opponentHoldTimer <= 0))
    {
      opponentHoldTimer = 0;
      opponentHolding = false;
      if ((opponentState != 30) && (opponentState != 31) && (opponentState != 23) && (opponentState != 35))
      {
        opponentHp += Rocky.random(opponentMaxHp * 5 / 100, opponentMaxHp * 10 / 100);
        if (opponentHp > opponentMaxHp) {
          opponentHp = opponentMaxHp;
        }
        idleOpponent();
        return;
      }
    }
    // The frame remainder restarts so the first frame of the next animation gets a full interval.
    opponentFrameRem = 0;
    if ((opponentState != 30) && (opponentState != 31))
    {
      if (opponentState == 35)
      {
        if (countedOut)
        {
          setState(33, true);
          koTimer = 0;
          koPending = true;
          opponentTimer = 10000;
          return;
        }
        setState(32, false);
        clearSweat();
      }
      else if (opponentState == 32)
      {
        actionLocked = false;
        idleOpponent();
      }
      else
      {
        if ((opponentState == 33) || (opponentState == 34)) {
          return;
        }
        // Hit reactions 26 to 28 return to idle, or to the hold state while the opponent is held.
        // The end of state 29 clears all three cooldown slots.
        if ((opponentState != 26) && (opponentState != 27) && (opponentState != 28))
        {
          if (opponentState == 29)
          {
            for (int i = 0; i < 3; i++) {
              cooldowns[i] = 0;
            }
            idleOpponent();
          }
          else if (opponentState == 24)
          {
            playNextMove();
          }
          else if (opponentState == 25)
          {
            idleOpponent();
          }
          else if (opponentState >= 36)
          {
            // When pressure state 36 times out, the opponent always breaks free into its next
            // move. After a hit taken in pressure (37 or 38), it breaks free only with a chance of
            // column 15 / 4 percent, 17 at level 0, and otherwise returns to 36.
            if ((Rocky.random(1, 100) > fighterStats[opponentLevel][15] / 4) && (opponentState != 36))
            {
              setState(36, false);
            }
            else
            {
              playNextMove();
              balance += 4;
              recoiling = true;
            }
          }
          else if (opponentState % 3 == 2)
          {
            // After a finished attack the opponent continues its plan. After states 20, 22 and 23
            // it writes move 0 into the first plan slot and plays on with a chance of 50 + 5 x
            // level percent (level 6 counts as 0), for example 70 at level 4, or else goes idle.
            if ((opponentState != 20) && (opponentState != 22) && (opponentState != 23))
            {
              playNextMove();
            }
            else
            {
              int roll = Rocky.random(1, 100);
              int bonus = 0;
              if (opponentLevel != 6) {
                bonus = opponentLevel;
              }
              if (roll < 50 + bonus * 5)
              {
                opponentMoves[0] = 0;
                playNextMove();
              }
              else
              {
                idleOpponent();
              }
            }
          }
          else
          {
            setState(opponentState + 1, false);
          }
        }
        else if (opponentHolding)
        {
          setState(29, false);
        }
        else
        {
          idleOpponent();
        }
      }
    }
    else
    {
      // A knockdown leads to the count, and sweat appears only outside versus.
      opponentHolding = false;
      if (opponentState == 31) {
        balance += 2;
      }
      setState(35, false);
      if (!versusMode) {
        spawnSweats(koResult);
      }
    }
    opponentAnim = stateAnimIndex[opponentState];
    opponentFrame = 0;
  }
  
  /**
   * Enters state for the player (player true) or for the opponent, and sets that side's timer.
   * balance is clamped to -44..44 first. An idle request is redirected to hold 29 while that side
   * is holding, or to pressure 36 once balance sits at that side's limit.
   */
  private void setState(int state, boolean player)
  {
    if (balance < -44) {
      balance = -44;
    }
    if (balance > 44) {
      balance = 44;
    }
    if (player)
    {
      if ((holding) && (state == 24))
      {
        state = 29;
      }
      else if ((balance == 44) && (state == 24))
      {
        if (pressureCount == 0)
        {
          pressureCount = 1;
          showMessage(557);
        }
        state = 36;
      }
      currentState = state;
      playerFrame = 0;
      if (currentState < 21)
      {
        // Attack timers come from the phase tables; state 7 is move 2, phase 1, lasting 1 x 125
        // ms.
        int move = currentState / 3;
        int phase = currentState % 3;
        stateTimer = attackDurations[move][phase] * 125;
        moveProgress = 0;
      }
      else if (currentState == 29)
      {
        // Entering the hold starts a 6 s hold; entering it again while still holding leaves both
        // timers as they were.
        if (!holding)
        {
          holding = true;
          holdTimer = 6000;
          stateTimer = 6000;
        }
      }
      else if (currentState == 21)
      {
        stateTimer = 5000;
        moveProgress = 0;
      }
      else if (currentState == 22)
      {
        stateTimer = attackDurations[7][1] * 125;
        moveProgress = 0;
      }
      else if (currentState == 23)
      {
        stateTimer = attackDurations[7][1] * 125;
        moveProgress = 0;
      }
      else if (currentState == 35)
      {
        countTime = 0;
        // Career and versus counts last a random number of 4000 ms units between bout / 2 + 1 and
        // bout / 2 + playerKnockdowns + 1, so bout 2 with one knockdown gives random(2, 3) x 4000.
        // Training and stage 13 counts take 2000 ms. startCount may then fix the count at 10000 ms
        // as a count-out.
        if ((!trainingMode) && ((Rocky.stage != 13) || (versusMode))) {
          stateTimer = Rocky.random(bout / 2 + 1, bout / 2 + playerKnockdowns + 1) * 4 * 125 * 8;
        } else {
          stateTimer = 2000;
        }
        startCount(true);
      }
      else if ((currentState != 30) && (currentState != 31))
      {
        if (currentState == 32)
        {
          // Rising heals the player 25 to 40 percent of maxHp (25 to 33 in versus) and the
          // opponent 5 percent, which is 30 to 48 with maxHp 120. moveProgress takes the rise
          // time.
          if (versusMode) {
            playerHp += Rocky.random(maxHp * 25 / 100, maxHp * 33 / 100);
          } else if (playerKnockdowns < 2) {
            playerHp += Rocky.random(maxHp * 25 / 100, maxHp * 40 / 100);
          } else {
            playerHp += Rocky.random(maxHp * 25 / 100, maxHp * 40 / 100);
          }
          if (playerHp > maxHp) {
            playerHp = maxHp;
          }
          opponentHp += opponentMaxHp * 5 / 100;
          if (opponentHp > opponentMaxHp) {
            opponentHp = opponentMaxHp;
          }
          playerOffsetX = 50;
          playerOffsetY = 50;
          stateTimer = playerStateDurations[(currentState - 24)] * 125;
          moveProgress = stateTimer;
        }
        else
        {
          moveProgress = 0;
          stateTimer = playerStateDurations[(currentState - 24)] * 125;
        }
      }
      else
      {
        moveProgress = 0;
        playerOffsetX = 0;
        playerOffsetY = 0;
        // Message 556 shows on a player knockdown, except in training, stage 13 and the two
        // scripted bouts.
        if (((!trainingMode) && ((Rocky.stage != 5) || (bout != 2)) && ((Rocky.stage != 9) || (bout != 0)) && (Rocky.stage != 13)) || (versusMode)) {
          showMessage(556);
        }
        stateTimer = playerStateDurations[(currentState - 24)] * 125;
      }
      if ((currentState == 26) && (Rocky.random(1, 100) < 99)) {
        Rocky.random(0, 2);
      }
      if ((currentState == 27) && (Rocky.random(1, 100) < 99)) {
        Rocky.random(0, 2);
      }
      if (((currentState == 30) || (currentState == 31)) && (Rocky.random(1, 100) < 99))
      {
        Rocky.random(0, 2);
        return;
      }
    }
    else
    {
      // The opponent side uses the same idle redirection, entering pressure at balance -44.
      if ((opponentHolding) && (state == 24)) {
        state = 29;
      } else if ((balance == -44) && (state == 24)) {
        state = 36;
      }
      opponentState = state;
      opponentFrame = 0;
      if (opponentState < 21)
      {
        int move = opponentState / 3;
        int phase = opponentState % 3;
        opponentTimer = opponentAttackDurations[opponentLevel][move][phase] * 125;
      }
      else if (opponentState == 22)
      {
        opponentTimer = opponentAttackDurations[opponentLevel][7][1] * 125;
      }
      else if (opponentState == 23)
      {
        opponentTimer = opponentAttackDurations[opponentLevel][7][1] * 125;
      }
      else if (opponentState == 29)
      {
        if (!opponentHolding)
        {
          opponentHolding = true;
          opponentHoldTimer = 6000;
          opponentTimer = 6000;
          if (trainingMode) {
            showMessage(558);
          }
        }
        else
        {
          opponentTimer = opponentHoldTimer;
        }
      }
      else if (opponentState == 24)
      {
        // Idle lasts random(minIdleTicks, maxIdleTicks) ticks; level 0's range of 5 to 10 gives
        // 625 to 1250 ms.
        opponentTimer = Rocky.random(minIdleTicks, maxIdleTicks) * 125;
      }
      else if (opponentState == 36)
      {
        // Opponent pressure lasts 30 to 60 ticks, 3750 to 7500 ms.
        opponentTimer = Rocky.random(30, 60) * 125;
      }
      else if (opponentState == 35)
      {
        countTime = 0;
        // The opponent's first career or versus count lasts random(2, 3) x 1000 ms, and later
        // counts random(4, 6) x 1000 ms; training and stage 13 use 2000 ms.
        if ((!trainingMode) && ((Rocky.stage != 13) || (versusMode)))
        {
          if (opponentKnockdowns == 1) {
            opponentTimer = Rocky.random(2, 3) * 125 * 8;
          } else {
            opponentTimer = Rocky.random(4, 6) * 125 * 8;
          }
        }
        else {
          opponentTimer = 2000;
        }
        startCount(false);
      }
      else if ((opponentState != 30) && (opponentState != 31))
      {
        if (opponentState == 32)
        {
          // Rising heals the opponent 25 to 40 percent of its maximum and gives the player 5
          // percent.
          if (opponentKnockdowns < 2) {
            opponentHp += Rocky.random(opponentMaxHp * 25 / 100, opponentMaxHp * 40 / 100);
          } else {
            opponentHp += Rocky.random(opponentMaxHp * 25 / 100, opponentMaxHp * 40 / 100);
          }
          if (opponentHp > opponentMaxHp) {
            opponentHp = opponentMaxHp;
          }
          playerHp += maxHp * 5 / 100;
          if (playerHp > maxHp) {
            playerHp = maxHp;
          }
          opponentOffsetX = 50;
          opponentOffsetY = 50;
          opponentTimer = opponentStateDurations[opponentLevel][(opponentState - 24)] * 125;
          moveProgress = opponentTimer;
        }
        else
        {
          opponentTimer = opponentStateDurations[opponentLevel][(opponentState - 24)] * 125;
        }
      }
      else
      {
        moveProgress = 0;
        opponentOffsetX = 0;
        opponentOffsetY = 0;
        opponentTimer = opponentStateDurations[opponentLevel][(opponentState - 24)] * 125;
      }
      if ((opponentState == 26) && (Rocky.random(1, 100) < 99)) {
        Rocky.random(0, 2);
      }
      if ((opponentState == 27) && (Rocky.random(1, 100) < 99)) {
        Rocky.random(0, 2);
      }
      if (((opponentState == 30) || (opponentState == 31)) && (Rocky.random(1, 100) < 99)) {
        Rocky.random(0, 2);
      }
    }
  }
  
  /**
   * Reacts to the player's attacks while the opponent is idle. During the intro, or while the
   * player is down or rising, the opponent is first set back to idle (unless held), which also
   * rerolls its plan. Only the idle state leads to a reaction; every other state ends here without
   * one.
   */
  private void decideOpponentMove()
  {
    if ((introTimer < 4000) || (currentState == 30) || (currentState == 31) || (currentState == 35) || (currentState == 32))
    {
      if ((opponentState == 33) || (opponentState == 34)) {
        return;
      }
      idleOpponent();
    }
    int reaction;
    switch (opponentState)
    {
    case 0: 
    case 1: 
      reaction = 0;
      break;
    case 2: 
      reaction = 3;
      break;
    case 3: 
    case 4: 
      reaction = 1;
      break;
    case 5: 
      reaction = 4;
      break;
    case 6: 
    case 7: 
      reaction = 2;
      break;
    case 8: 
      reaction = 5;
      break;
    case 24: 
      reaction = -2;
      break;
    case 29: 
      reaction = -1;
      break;
    default: 
      return;
    }
    if (reaction == -1) {
      return;
    }
    if (reaction == -2)
    {
      // Against player states 3 or 4, the opponent reacts with a chance of column 12 percent, then
      // picks block 18 with a chance of column 14 percent and guard 23 otherwise; at level 0 that
      // is 40 percent, then 60 to 40.
      if ((currentState != 6) && (currentState != 0) && (currentState != 7) && (currentState != 1) && (currentState != 9) && (currentState != 9))
      {
        if ((currentState != 3) && (currentState != 4)) {
          return;
        }
        if (Rocky.random(1, 100) <= fighterStats[opponentLevel][12])
        {
          if (Rocky.random(1, 100) > fighterStats[opponentLevel][14])
          {
            setState(23, false);
            return;
          }
          blockFrames = 0;
          setState(18, false);
          return;
        }
      }
      else if (Rocky.random(1, 100) <= fighterStats[opponentLevel][12])
      {
        if ((Rocky.random(1, 100) <= fighterStats[opponentLevel][14]) && (currentState != 0) && (currentState != 1))
        {
          blockFrames = 0;
          setState(18, false);
          return;
        }
        setState(22, false);
        return;
      }
      return;
    }
  }
  
  /**
   * Builds the opponent's next plan in opponentMoves and rewinds opponentMoveIndex to its start.
   */
  private void chooseOpponentMoves()
  {
    // When the opponent has full stamina and the player 0 HP, the opponent plays only move 2.
    if ((opponentStamina >= 100) && (playerHp <= 0))
    {
      opponentMoveCount = 1;
      opponentMoves[0] = 2;
      opponentMoveIndex = 0;
      return;
    }
    // The plan length is rolled between columns 19 and 20: 1 to 2 moves at level 0, and 4 to 5 at
    // level 4.
    int count = Rocky.random(fighterStats[opponentLevel][19], fighterStats[opponentLevel][20]);
    // Career stage 5 bout 2 and stage 9 bout 0 replace the roll with fixed sequences of 9 and 18
    // moves.
    if ((Rocky.stage == 5) && (!trainingMode) && (!versusMode) && (bout == 2))
    {
      opponentMoveCount = 9;
      opponentMoves[0] = 1;
      opponentMoves[1] = 1;
      opponentMoves[2] = 1;
      opponentMoves[3] = 0;
      opponentMoves[4] = 0;
      opponentMoves[5] = 0;
      opponentMoves[6] = 3;
      opponentMoves[7] = 2;
      opponentMoves[8] = 2;
      opponentMoveIndex = 0;
      return;
    }
    if ((Rocky.stage == 9) && (!trainingMode) && (!versusMode) && (bout == 0))
    {
      opponentMoveCount = 18;
      opponentMoves[0] = 1;
      opponentMoves[1] = 0;
      opponentMoves[2] = 0;
      opponentMoves[3] = 0;
      opponentMoves[4] = 3;
      opponentMoves[5] = 0;
      opponentMoves[6] = 3;
      opponentMoves[7] = 1;
      opponentMoves[8] = 1;
      opponentMoves[9] = 1;
      opponentMoves[10] = 0;
      opponentMoves[11] = 0;
      opponentMoves[12] = 0;
      opponentMoves[13] = 3;
      opponentMoves[14] = 2;
      opponentMoves[15] = 2;
      opponentMoves[16] = 2;
      opponentMoves[17] = 2;
      opponentMoveIndex = 0;
      return;
    }
    opponentMoveCount = count;
    // Each slot rolls move 2 when opponent stamina is full, otherwise move 0 or move 1 by the
    // chances in columns 6 and 8. count must stay at 18 or less, the size of opponentMoves.
    for (int k = 0; k < count; k++) {
      if ((Rocky.random(0, 99) < fighterStats[opponentLevel][10]) && (opponentStamina >= 100))
      {
        opponentMoves[k] = 2;
      }
      else
      {
        // At level 0, rolls 0 to 69 give move 0 and 70 to 99 give move 1. Where columns 6 and 8
        // add up to less than 100, as 30 + 20 do at level 4, a roll above that sum leaves the slot
        // holding its value from an earlier plan.
        int roll = Rocky.random(0, 99);
        byte jabChance = fighterStats[opponentLevel][6];
        if (roll < jabChance) {
          opponentMoves[k] = 0;
        } else if (roll < jabChance + fighterStats[opponentLevel][8]) {
          opponentMoves[k] = 1;
        }
      }
    }
    opponentMoveIndex = 0;
  }
  
  /**
   * Returns the opponent to idle with a fresh plan, unless a hold is running, in which case the
   * hold's own timer ends it.
   */
  private void idleOpponent()
  {
    if (opponentHolding) {
      return;
    }
    setState(24, false);
    chooseOpponentMoves();
  }
  
  /**
   * Starts the plan's next move at its first phase (move x 3). After the last move the count drops
   * to 0, so the next call goes idle and builds a new plan.
   */
  private void playNextMove()
  {
    if (opponentMoveCount > 0)
    {
      byte move = opponentMoves[opponentMoveIndex];
      if (!canCounter) {
        canCounter = true;
      }
      setState(move * 3, false);
      opponentMoveIndex++;
      if (opponentMoveIndex >= opponentMoveCount)
      {
        opponentMoveCount = 0;
        return;
      }
    }
    else
    {
      idleOpponent();
    }
  }
  
  /**
   * Runs every tick and applies the opponent's strike phases (states 1, 4, 7, 10, 13 and 16) to
   * the player, unless the player is already down, counting or reeling from a hit. Returns true
   * when damage was applied.
   */
  private boolean checkPlayerHit()
  {
    if ((currentState != 30) && (currentState != 31) && (currentState != 35) && (currentState != 27) && (currentState != 26) && (currentState != 28))
    {
      if ((opponentState != 1) && (opponentState != 4) && (opponentState != 7) && (opponentState != 10) && (opponentState != 13) && (opponentState != 16)) {
        return false;
      }
      // Player states 18 to 20 avoid the strike; blockStreak counts it, and in training it also
      // adds a punch charge.
      if ((currentState != 18) && (currentState != 19) && (currentState != 20))
      {
        int damage = 0;
        switch (opponentState)
        {
        case 1: 
        case 10: 
          damage = lightPower;
          break;
        case 4: 
        case 13: 
          damage = heavyPower;
          break;
        case 7: 
        case 16: 
          damage = specialPower;
          break;
        default: 
          break;
        }
        // An unguarded hit raises balance by 4 for state 7, by 2 for state 1 and by 3 for the
        // others. A guarded hit (21 to 23) moves no balance and does half damage, so a light power
        // of 5 becomes 2.
        if ((currentState != 21) && (currentState != 22) && (currentState != 23))
        {
          if (opponentState == 7)
          {
            if (Rocky.vibrationOn) {
              Rocky.vibrate(4, 1);
            }
            balance += 4;
          }
          else if (opponentState != 1)
          {
            if (Rocky.vibrationOn) {
              Rocky.vibrate(3, 1);
            }
            balance += 3;
          }
          else
          {
            if (Rocky.vibrationOn) {
              Rocky.vibrate(2, 1);
            }
            balance += 2;
          }
        }
        else
        {
          damage /= 2;
        }
        if (damage <= 0) {
          return false;
        }
        damageTaken += damage;
        playerHp -= damage;
        if (playerHp < 0) {
          playerHp = 0;
        }
        // The first blow that empties HP puts the player in hold 29 instead of knocking them down,
        // and moves 20 stamina to the opponent.
        if ((playerHp <= 0) && (currentState != 29))
        {
          setState(29, true);
          playerStamina -= 20;
          opponentStamina += 20;
          if (playerStamina < 0) {
            playerStamina = 0;
          }
          if (opponentStamina > 100) {
            opponentStamina = 100;
          }
        }
        else if ((playerHp <= 0) && (opponentState == 7))
        {
          if (balance >= 40) {
            recordKnockdown(true, false);
          } else {
            recordKnockdown(true, true);
          }
          playerStamina = 20;
          opponentStamina = 80;
        }
        else
        {
          // A clean hit moves 12 stamina from the player to the opponent, except in the two
          // scripted career bouts. It then starts the reaction: 26 after a light strike, 27 after
          // a heavy one, 28 after a special, or, while pressed, 38 for heavy and 37 for the rest.
          if ((currentState != 21) && (currentState != 22) && (currentState != 23))
          {
            if ((((Rocky.stage != 5) || (bout != 2)) && ((Rocky.stage != 9) || (bout != 0))) || (trainingMode) || (versusMode))
            {
              opponentStamina += 12;
              if (opponentStamina > 100) {
                opponentStamina = 100;
              }
              playerStamina -= 12;
              if (playerStamina < 0) {
                playerStamina = 0;
              }
            }
            if ((opponentState != 4) && (opponentState != 13))
            {
              if ((opponentState != 7) && (opponentState != 16))
              {
                if (trainingMode) {
                  blockCharge++;
                }
                if (currentState >= 36) {
                  setState(37, true);
                } else {
                  setState(26, true);
                }
              }
              else
              {
                if (trainingMode) {
                  blockCharge += 2;
                }
                if (currentState >= 36) {
                  setState(37, true);
                } else {
                  setState(28, true);
                }
              }
            }
            else
            {
              if (trainingMode) {
                blockCharge += 2;
              }
              if (currentState >= 36) {
                setState(38, true);
              } else {
                setState(27, true);
              }
            }
          }
          // Guarded hits also pass here and re-pick the animation for the state they keep.
          setPlayerAnim(currentState, -1);
        }
        return true;
      }
      if (trainingMode) {
        punchCharge++;
      }
      blockStreak++;
      return false;
    }
    return false;
  }
  
  /**
   * variant 1 always takes the alternate animation at stateAnimIndex[state + 9], variant -1 picks
   * either one at random for states up to 9, and variant 0 always takes the main one. Both lookups
   * index by currentState.
   */
  private void setPlayerAnim(int state, int variant)
  {
    int alternate;
    if (variant == 1) {
      alternate = 1;
    } else if ((state <= 9) && (variant != 0)) {
      alternate = Rocky.random(0, 1);
    } else {
      alternate = 0;
    }
    if (alternate == 0)
    {
      playerAnim = stateAnimIndex[currentState];
      return;
    }
    playerAnim = stateAnimIndex[(currentState + 9)];
  }
  
  /**
   * Mirrors checkPlayerHit for the player's strike phases 1, 4, 7 and 10, and returns true when
   * damage was applied.
   */
  private boolean checkOpponentHit()
  {
    if ((opponentState != 30) && (opponentState != 31) && (opponentState != 35) && (opponentState != 27) && (opponentState != 28) && (opponentState != 26))
    {
      if ((currentState != 1) && (currentState != 4) && (currentState != 7) && (currentState != 10)) {
        return false;
      }
      // An opponent in block state 19 takes no damage, and the jab combo breaks.
      if (opponentState == 19)
      {
        jabCombo = 0;
        return false;
      }
      int damage = 0;
      switch (currentState)
      {
      case 1: 
      case 10: 
        damage = jabDamage;
        break;
      case 4: 
        damage = bodyDamage;
        break;
      case 7: 
        damage = hookDamage;
        break;
      default: 
        break;
      }
      // Damage is at least 3. A guarded hit (22 or 23) halves it and adds 125 ms to the player's
      // cooldown, so a hook of 10 lands as 5.
      if (damage < 3) {
        damage = 3;
      }
      if ((opponentState != 22) && (opponentState != 23))
      {
        if (currentState == 7)
        {
          if (Rocky.vibrationOn) {
            Rocky.vibrate(4, 1);
          }
          balance -= 4;
        }
        else if (currentState != 1)
        {
          if (Rocky.vibrationOn) {
            Rocky.vibrate(3, 1);
          }
          balance -= 3;
        }
        else
        {
          if (Rocky.vibrationOn) {
            Rocky.vibrate(2, 1);
          }
          balance -= 2;
        }
      }
      else
      {
        damage /= 2;
        cooldown += 125;
      }
      if (damage <= 0)
      {
        jabCombo = 0;
        return false;
      }
      // Training charges: a jab adds a punch charge, the combo adds both kinds, and body punches
      // and hooks add a kick charge.
      if (trainingMode) {
        if (currentState == 1)
        {
          punchCharge++;
        }
        else if (currentState == 10)
        {
          punchCharge++;
          kickCharge++;
        }
        else
        {
          kickCharge++;
        }
      }
      damageDealt += damage;
      hitStreak++;
      // In career stage 9, hits still count toward damageDealt and hitStreak but leave the
      // opponent's HP untouched.
      if ((Rocky.stage == 9) && (!trainingMode) && (!versusMode)) {
        damage = 0;
      }
      opponentHp -= damage;
      if (opponentHp < 0) {
        opponentHp = 0;
      }
      if ((opponentHp <= 0) && (opponentState != 29))
      {
        setState(29, false);
        playerStamina += 20;
        opponentStamina -= 20;
        if (opponentStamina < 0) {
          opponentStamina = 0;
        }
        if (playerStamina > 100) {
          playerStamina = 100;
        }
      }
      else if ((opponentHp <= 0) && (currentState == 7))
      {
        // A hook on an emptied, held opponent knocks it down, into state 31 when balance is -40 or
        // below and otherwise flat into 30.
        if (balance <= -40) {
          recordKnockdown(false, false);
        } else {
          recordKnockdown(false, true);
        }
        if ((((Rocky.stage != 5) || (bout != 2)) && ((Rocky.stage != 9) || (bout != 0))) || (trainingMode) || (versusMode))
        {
          opponentStamina = 20;
          playerStamina = 80;
        }
      }
      else
      {
        if ((opponentState != 22) && (opponentState != 23))
        {
          if ((((Rocky.stage != 5) || (bout != 2)) && ((Rocky.stage != 9) || (bout != 0))) || (trainingMode) || (versusMode))
          {
            playerStamina += 12;
            if (playerStamina > 100) {
              playerStamina = 100;
            }
            opponentStamina -= 12;
            if (opponentStamina < 0) {
              opponentStamina = 0;
            }
          }
          // Reactions are 26 after a jab or combo (which also counts toward jabCombo), 27 after a
          // body punch and 28 after a hook; while the opponent is pressed, a body punch gives 38
          // and the others give 37.
          if ((currentState != 4) && (currentState != 13))
          {
            if ((currentState != 7) && (currentState != 16))
            {
              jabCombo++;
              if (opponentState >= 36) {
                setState(37, false);
              } else {
                setState(26, false);
              }
            }
            else
            {
              jabCombo = 0;
              if (opponentState >= 36) {
                setState(37, false);
              } else {
                setState(28, false);
              }
            }
          }
          else
          {
            jabCombo = 0;
            if (opponentState >= 36) {
              setState(38, false);
            } else {
              setState(27, false);
            }
          }
        }
        else
        {
          jabCombo = 0;
        }
        opponentAnim = stateAnimIndex[opponentState];
      }
      return true;
    }
    return false;
  }
  
  /**
   * Decides whether a count is a count-out; training and career stage 13 counts never are. A
   * player count is one only in the scripted bouts (stage 5 bout 2, stage 9 bout 0). An opponent
   * count, outside career stages 1, 5 and 9, succeeds with a chance of max(0, (damageDealt -
   * damageTaken - 100) / 3) + 5 per bout, capped at 75: dealt 250, taken 100 and bout 2 give 16 +
   * 10 = 26.
   */
  private boolean rollCounter(boolean player)
  {
    int roll = Rocky.random(1, 100);
    if ((!trainingMode) && ((Rocky.stage != 13) || (versusMode)))
    {
      if (player)
      {
        if ((((Rocky.stage == 5) && (bout == 2)) || ((Rocky.stage == 9) && (bout == 0))) && (!trainingMode) && (!versusMode)) {
          return true;
        }
        return false;
      }
      if (((Rocky.stage != 1) && (Rocky.stage != 5) && (Rocky.stage != 9)) || (versusMode) || (trainingMode))
      {
        int lead;
        if ((lead = (damageDealt - damageTaken - 100) / 3) < 0) {
          lead = 0;
        }
        int chance;
        if ((chance = lead + bout * 5) > 75) {
          chance = 75;
        }
        if (roll < chance) {
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Counts the knockdown and drops the fighter: flat true gives state 30, and false gives 31 with
   * balance moved by 2 (down for the player, up for the opponent). Attacks stay locked until the
   * fighter finishes rising.
   */
  private void recordKnockdown(boolean player, boolean flat)
  {
    if (player)
    {
      playerKnockdowns++;
      if (flat)
      {
        setState(30, true);
      }
      else
      {
        balance -= 2;
        setState(31, true);
      }
    }
    else
    {
      opponentKnockdowns++;
      if (flat)
      {
        setState(30, false);
      }
      else
      {
        balance += 2;
        setState(31, false);
      }
    }
    actionLocked = true;
  }
  
  /**
   * When rollCounter decides the count is a count-out, that side's count timer is set to 10000 ms
   * and the result is recorded at once.
   */
  private void startCount(boolean player)
  {
    if (player)
    {
      if (rollCounter(player))
      {
        stateTimer = 10000;
        setCountedOut(player);
        return;
      }
    }
    else if (rollCounter(player))
    {
      opponentTimer = 10000;
      setCountedOut(player);
    }
  }
  
  /**
   * Decides the fight on points after bout 5. More damage dealt than taken gives result 2 and puts
   * the player in state 33; otherwise banner 3 shows and the opponent goes to 33. Career stage 1
   * always takes the second branch but records result 2 and saves.
   */
  private void endRoundKo()
  {
    koPending = true;
    koTimer = 0;
    actionLocked = true;
    finished = true;
    if ((damageDealt > damageTaken) && (Rocky.stage != 1))
    {
      koResult = 2;
      Rocky.fightResult = 2;
      setState(33, true);
      return;
    }
    koResult = 3;
    if (Rocky.stage == 1)
    {
      Rocky.saveSettings();
      Rocky.saveProgress();
      Rocky.fightResult = 2;
    }
    else
    {
      Rocky.fightResult = 3;
    }
    setState(33, false);
  }
  
  /**
   * Records a count-out and locks actions. A player counted out gives result 3, except in stage 5
   * bout 2 and in any stage 9 count, which save and give 2; an opponent counted out gives 0.
   */
  private void setCountedOut(boolean player)
  {
    countedOut = true;
    koResult = 0;
    actionLocked = true;
    if (player)
    {
      if (((Rocky.stage == 5) && (bout == 2)) || (Rocky.stage == 9))
      {
        Rocky.saveSettings();
        Rocky.saveProgress();
        Rocky.fightResult = 2;
        return;
      }
      Rocky.fightResult = 3;
      return;
    }
    Rocky.fightResult = 0;
  }
  
  private void clearSweat()
  {
    sweatCount = 0;
  }
  
  /**
   * Places sweat drop index at random(0, 128), random(4, 39) with its timer reset.
   */
  private void spawnSweat(int index)
  {
    sweatX[index] = Rocky.random(0, 128);
    sweatY[index] = Rocky.random(4, 39);
    sweatTimers[index] = 0;
  }
  
  /**
   * Picks 1, 2 or 4 sweat drops from the result and the bout. A count-out (0) or result 1 gives 2
   * drops in bouts 2 to 4 and 4 otherwise, -1 gives 1 and 2, and results 2 and 3 always give 2.
   * Each drop's timer starts k below zero, which staggers them.
   */
  private void spawnSweats(int result)
  {
    int amount = 0;
    if (result == -1)
    {
      if ((bout > 1) && (bout < 5)) {
        amount = 0;
      } else {
        amount = 1;
      }
    }
    else if (result == 0)
    {
      if ((bout > 1) && (bout < 5)) {
        amount = 1;
      } else {
        amount = 2;
      }
    }
    else if (result == 1)
    {
      if ((bout > 1) && (bout < 5)) {
        amount = 1;
      } else {
        amount = 2;
      }
    }
    else if ((result == 2) || (result == 3))
    {
      amount = 1;
    }
    if (amount == 0) {
      sweatCount = 1;
    }
    if (amount == 1) {
      sweatCount = 2;
    }
    if (amount == 2) {
      sweatCount = 4;
    }
    for (int k = 0; k < sweatCount; k++)
    {
      spawnSweat(k);
      sweatTimers[k] -= k;
    }
  }
  
  /**
   * The tick driver. Training level-ups run even while ready is set, and the loader runs until
   * loadStep is -1. After that, each step is capped at 125 ms and skipped while the last step is
   * still undrawn. A fight step then runs the timers, intro, count and finish checks, then
   * animation, state, opponent decision and hit checks in that order, so hits are judged on the
   * states just entered.
   */
  public final void onTimer(int elapsed, int timerId)
  {
    try
    {
      if (suspended) {
        return;
      }
      if (trainingMode)
      {
        // 6 punch charges make one punch level, 3 kick charges a kick level and 4 block charges a
        // block level; a punch charge of 7 leaves 1 after the level-up.
        if (punchCharge >= 6)
        {
          punchCharge -= 6;
          if (punchLevel < Rocky.maxPunchLevel)
          {
            punchLevel++;
            showMessage(562);
          }
        }
        if (kickCharge >= 3)
        {
          kickCharge -= 3;
          if (kickLevel < Rocky.maxKickLevel)
          {
            kickLevel++;
            showMessage(560);
          }
        }
        if (blockCharge >= 4)
        {
          blockCharge -= 4;
          if (blockLevel < Rocky.maxBlockLevel)
          {
            blockLevel++;
            showMessage(561);
          }
        }
      }
      if (ready) {
        return;
      }
      // The increment is skipped once loadNextImage has set -1, so loading ends there.
      if (Rocky.loadStep != -1)
      {
        loadNextImage();
        if (Rocky.loadStep != -1) {
          Rocky.loadStep++;
        }
        return;
      }
      // A long pause counts as a single 125 ms step, so timers cannot jump past whole states.
      if (elapsed > 125) {
        elapsed = 125;
      }
      if (frameDrawn) {
        return;
      }
      if (cooldown > 0)
      {
        cooldown -= elapsed;
        if (cooldown < 0) {
          cooldown = 0;
        }
      }
      // An expired round clock moves to the next bout before anything else on this tick.
      if (roundTimer <= 0) {
        advanceBout();
      }
      blinkPhase = ((blinkPhase + 1) % 3);
      if (versusMode) {
        Rocky.versusTime += elapsed;
      }
      cheerFrame++;
      // After a result, 3000 ms pass before finishFight leaves the scene.
      if (koPending)
      {
        koTimer += elapsed;
        if (koTimer >= 3000)
        {
          finishFight(true);
          return;
        }
      }
      // The intro runs to 4000 ms, twice as fast in training, versus and stage 13, where it takes
      // 2 s. From 1000 ms on, the banner flashes, holds end and balance moves 2 toward 0 each
      // tick, with ±1 snapping to 0. At 4000 actions unlock and career bout 0 shows the stage's
      // opening message.
      if (introTimer < 4000)
      {
        introTimer += elapsed;
        if ((trainingMode) || (versusMode) || (Rocky.stage == 13)) {
          introTimer += elapsed;
        }
        if (introTimer >= 1000)
        {
          showPrompt = true;
          flashing = true;
          holding = false;
          opponentHolding = false;
          if (balance < 0) {
            balance += 2;
          } else if (balance > 0) {
            balance -= 2;
          }
          if ((balance == -1) || (balance == 1)) {
            balance = 0;
          }
        }
        if (introTimer >= 4000)
        {
          actionLocked = false;
          introTimer = 4000;
          showPrompt = false;
          if (Rocky.vibrationOn) {
            Rocky.vibrate(1, 1);
          }
          crowdCheer = 1;
          flashing = false;
          if ((!versusMode) && (!trainingMode) && (bout == 0)) {
            showMessage(590 + Rocky.stage / 2);
          }
        }
      }
      // After a pressure break, balance eases back by 2 per tick until it lies within ±30;
      // starting from 44 that takes 7 ticks.
      if (recoiling)
      {
        pressureCount = 0;
        showMessage(-1);
        if (balance > 30) {
          balance -= 2;
        } else if (balance < -30) {
          balance += 2;
        } else {
          recoiling = false;
        }
      }
      // The round clock runs only while actions are unlocked, in career fights outside stage 13.
      if ((!actionLocked) && (!trainingMode) && (!versusMode) && (Rocky.stage != 13)) {
        roundTimer -= elapsed * 3;
      }
      // A held guard key is replayed every tick as event 515.
      if (pendingKey != 0) {
        handleCommand(515, pendingKey, 0);
      }
      if ((currentState == 35) || (opponentState == 35)) {
        countTime += elapsed;
      }
      // A player count that reaches 10 s without a count-out decision records the player as
      // counted out, puts the opponent in state 33 and starts the result timer.
      if ((currentState == 35) && (countTime >= 10000) && (!countedOut))
      {
        setCountedOut(true);
        setState(33, false);
        koTimer = 0;
        koPending = true;
        stateTimer = 10000;
        return;
      }
      // Versus ends as a win at the first opponent knockdown, once the count passes 750 ms.
      // Training and stage 13 end at a third knockdown for either side, with result 3 only when
      // the player is the one down outside training.
      if ((versusMode) && (opponentKnockdowns == 1))
      {
        if ((countTime > 750) && (opponentState == 35))
        {
          Rocky.fightResult = 0;
          Rocky.versusWins++;
          finishFight(true);
          return;
        }
      }
      else if (((trainingMode) || ((Rocky.stage == 13) && (!versusMode))) && ((playerKnockdowns == 3) || (opponentKnockdowns == 3)) && (countTime > 750) && ((currentState == 35) || (opponentState == 35)))
      {
        if ((!trainingMode) && (currentState == 35)) {
          Rocky.fightResult = 3;
        } else {
          Rocky.fightResult = 2;
        }
        finishFight(true);
        return;
      }
      // Each animation update has its own catch, so an exception there skips only that update and
      // the state logic still runs.
      try
      {
        updatePlayerAnim(elapsed);
      }
      catch (Exception e) {}
      try
      {
        updateOpponentAnim(elapsed);
      }
      catch (Exception e) {}
      updatePlayerState(elapsed);
      updateOpponentState(elapsed);
      decideOpponentMove();
      checkPlayerHit();
      checkOpponentHit();
      // Blocks further logic steps until paint clears the flag.
      frameDrawn = true;
      Rocky.canvas.repaint();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Keeps the player's animation in step with its state, advances frames by elapsed time and sets
   * the player's draw offsets. Frame time is the state's duration split over the animation's
   * frames, with the leftover carried to the next tick, and counts and later states use 500 ms per
   * frame. Frames stop on the last one rather than loop.
   */
  private void updatePlayerAnim(int elapsed)
  {
    if (((currentState > 9) && (playerAnim != stateAnimIndex[currentState])) || ((currentState < 9) && (playerAnim != stateAnimIndex[currentState]) && (playerAnim != stateAnimIndex[(currentState + 9)])))
    {
      setPlayerAnim(currentState, -1);
      playerFrame = 0;
      playerFrameRem = 0;
    }
    int move = currentState / 3;
    int phase = currentState % 3;
    int frameTime;
    if (move < 8) {
      // For state 3, 3 ticks over a 5-frame animation give 375 / 5 = 75 ms per frame, so 125 ms
      // elapsed plus 40 carried advance 2 frames and carry 15.
      frameTime = attackDurations[move][phase] * 125 / animData[playerAnim][0];
    } else if (currentState >= 35) {
      frameTime = 500;
    } else {
      frameTime = playerStateDurations[(currentState - 24)] * 125 / animData[playerAnim][0];
    }
    int total = elapsed + playerFrameRem;
    int steps = total / frameTime;
    playerFrameRem = (total % frameTime);
    for (int step = 0; step < steps; step++)
    {
      int next;
      if ((next = playerFrame + 1) >= animData[playerAnim][0])
      {
        next = playerFrame;
        steps = 0;
        playerFrameRem = 0;
      }
      playerFrame = next;
    }
    // In idle the body bobs on a 1 s cycle of moveProgress: (1, 0) below 250, then (0, -1), then
    // (0, -2), and at 750 the counter restarts with (-1, -1).
    if (playerAnim == 0)
    {
      moveProgress += total;
      if (moveProgress >= 1000)
      {
        moveProgress = 0;
        playerOffsetX = 1;
        playerOffsetY = 0;
      }
      if (moveProgress >= 750)
      {
        moveProgress = 0;
        playerOffsetX = -1;
        playerOffsetY = -1;
        return;
      }
      if (moveProgress >= 500)
      {
        playerOffsetX = 0;
        playerOffsetY = -2;
        return;
      }
      if (moveProgress >= 250)
      {
        playerOffsetX = 0;
        playerOffsetY = -1;
        return;
      }
      playerOffsetX = 1;
      playerOffsetY = 0;
      return;
    }
    try
    {
      moveProgress += total;
      byte duration;
      if (move < 8) {
        duration = attackDurations[move][phase];
      } else {
        duration = playerStateDurations[(currentState - 24)];
      }
      // When one step covers the whole of a state's duration, moveProgress restarts.
      if (total * 100 / (duration * 125) >= 100) {
        moveProgress = 0;
      }
      // Attack and reaction offsets follow the current frame, with x negated for the player; in
      // states 18 to 20 the x offset goes to the opponent instead.
      if ((currentState != 19) && (currentState != 18) && (currentState != 20))
      {
        playerOffsetX = -moveOffsets[currentState][0][playerFrame];
      }
      else if (currentState == 19)
      {
        // The first tick of player state 19 raises balance by 2, and any opponent pressure ends in
        // idle.
        if (stepCounter == 0) {
          balance += 2;
        }
        if (opponentState >= 36) {
          setState(24, false);
        }
        stepCounter++;
      }
      // A body punch on a pressed opponent reaches 12 pixels further.
      if ((opponentState >= 36) && (currentState == 4)) {
        playerOffsetX -= 12;
      }
      playerOffsetY = moveOffsets[currentState][1][playerFrame];
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Uses the same frame pacing as updatePlayerAnim for the opponent. Its idle bob reads the
   * moveProgress that updatePlayerAnim advances and never advances it, and its other offsets come
   * straight from moveOffsets without negation.
   */
  private void updateOpponentAnim(int elapsed)
  {
    if (opponentAnim != stateAnimIndex[opponentState])
    {
      opponentAnim = stateAnimIndex[opponentState];
      opponentFrame = 0;
    }
    int move = opponentState / 3;
    int phase = opponentState % 3;
    int frameTime;
    if (move < 8) {
      frameTime = opponentAttackDurations[opponentLevel][move][phase] * 125 / animData[opponentAnim][0];
    } else if (opponentState >= 35) {
      frameTime = 500;
    } else {
      frameTime = opponentStateDurations[opponentLevel][(opponentState - 24)] * 125 / animData[opponentAnim][0];
    }
    int total = elapsed + opponentFrameRem;
    int steps = total / frameTime;
    opponentFrameRem = (total % frameTime);
    for (int step = 0; step < steps; step++)
    {
      int next;
      if ((next = opponentFrame + 1) >= animData[opponentAnim][0])
      {
        // A held opponent loops its animation instead of freezing on the last frame.
        if ((opponentHolding) && (opponentState == 29)) {
          next = 0;
        } else {
          next = opponentFrame;
        }
        steps = 0;
        opponentFrameRem = 0;
      }
      opponentFrame = next;
    }
    if (opponentAnim == 0)
    {
      if (moveProgress >= 750)
      {
        moveProgress = 0;
        opponentOffsetX = 1;
        opponentOffsetY = -1;
      }
      else if (moveProgress >= 500)
      {
        opponentOffsetX = 0;
        opponentOffsetY = -2;
      }
      else if (moveProgress >= 250)
      {
        opponentOffsetX = 0;
        opponentOffsetY = -1;
      }
      else
      {
        opponentOffsetX = -1;
        opponentOffsetY = 0;
      }
    }
    else
    {
      // The first tick of opponent state 19 lowers balance by 2, and a pressed player is released
      // to idle.
      if (opponentState == 19)
      {
        if (blockFrames == 0) {
          balance -= 2;
        }
        if (currentState >= 36) {
          setState(24, true);
        }
        blockFrames++;
      }
      opponentOffsetX = moveOffsets[opponentState][0][opponentFrame];
      opponentOffsetY = moveOffsets[opponentState][1][opponentFrame];
    }
    // Player states 18 to 20 add their x offset to the opponent, so the opponent is the one that
    // shifts during them.
    if ((currentState == 19) || (currentState == 18) || (currentState == 20)) {
      opponentOffsetX += moveOffsets[currentState][0][playerFrame];
    }
    // A pressed player facing an opponent body punch pulls the opponent 12 pixels closer.
    if ((currentState >= 36) && (opponentState == 4)) {
      opponentOffsetX += 12;
    }
  }
  
  /**
   * Handles menu and key events, and anything not consumed here goes to GameScreen.handleCommand.
   * Events 513 and 515 carry fight keys and 514 ends a held guard. 273 and 517 either abandon a
   * fight that is still loading or open menu 19, and 274 opens menu 19 only after loading has
   * finished.
   */
  public final int handleCommand(int event, int key, int extra)
  {
    if ((key == 21) && (event == 513)) {
      return 1;
    }
    switch (event)
    {
    case 263: 
      return 1;
    case 273: 
    case 517: 
      ready = true;
      pendingKey = 0;
      if (currentState == 21) {
        setState(24, true);
      }
      // While still loading, the fight is abandoned and the scene closed, except in versus after a
      // win; career and training go to menu 6, and versus to menu 10.
      if ((Rocky.loadStep != -1) && ((!versusMode) || (Rocky.versusWins == 0)))
      {
        boolean leaveToMenu = !versusMode;
        Rocky.loadStep = -1;
        Rocky.canvas.stopLoading();
        releaseSprites();
        close();
        Rocky.fight = null;
        System.gc();
        if (leaveToMenu) {
          Rocky.screen = new MenuScreen(6);
        } else {
          Rocky.screen = new MenuScreen(10);
        }
      }
      else if (Rocky.loadStep == -1)
      {
        Rocky.screen = new MenuScreen(19);
      }
      return 1;
    case 274: 
      ready = true;
      pendingKey = 0;
      if (currentState == 21) {
        setState(24, true);
      }
      if (Rocky.loadStep != -1) {
        break;
      }
      Rocky.screen = new MenuScreen(19);
      break;
    case 513: 
    case 515: 
      switch (key)
      {
      // Keys 1 and 50 jab, or start combo state 9 once jabCombo reaches 3. In the scripted bouts
      // the jab is refused once the opponent's sequence has begun, and it always waits for the
      // cooldown.
      case 1: 
      case 50: 
        if ((((Rocky.stage == 5) && (bout == 2)) || ((Rocky.stage == 9) && (bout == 0))) && (!trainingMode) && (!versusMode) && (opponentMoveIndex > 0)) {
          return 1;
        }
        if (cooldown > 0) {
          return 1;
        }
        // While pressed, each fresh press (event 513, not the 515 repeats) raises the escape
        // chance by 1, and during an undecided count each press cuts 100 ms from the count.
        if (currentState >= 36)
        {
          if (event == 513) {
            pressureCount++;
          }
          return 1;
        }
        if ((currentState == 35) && (!countedOut))
        {
          stateTimer -= 100;
          return 1;
        }
        if (jabCombo >= 3)
        {
          startAttack(9, true);
          break;
        }
        startAttack(0, true);
        break;
      // Keys 2 and 52 start guard 21 and are stored in pendingKey, so onTimer repeats them until
      // event 514; the scripted bouts refuse guarding.
      case 2: 
      case 52: 
        if (event == 513) {
          pendingKey = key;
        }
        if ((((Rocky.stage == 5) && (bout == 2)) || ((Rocky.stage == 9) && (bout == 0))) && (!trainingMode) && (!versusMode)) {
          return 1;
        }
        if (currentState >= 36)
        {
          if (event == 513) {
            pressureCount++;
          }
          return 1;
        }
        if ((currentState == 35) && (!countedOut))
        {
          stateTimer -= 100;
          return 1;
        }
        startAttack(21, true);
        break;
      // Keys 5 and 54 start state 18, and the scripted bouts refuse it.
      case 5: 
      case 54: 
        if ((((Rocky.stage == 5) && (bout == 2)) || ((Rocky.stage == 9) && (bout == 0))) && (!trainingMode) && (!versusMode)) {
          return 1;
        }
        if (currentState >= 36)
        {
          if (event == 513) {
            pressureCount++;
          }
          return 1;
        }
        if ((currentState == 35) && (!countedOut))
        {
          stateTimer -= 100;
          return 1;
        }
        startAttack(18, true);
        break;
      // Keys 6 and 56 start move 1 at state 3 once the cooldown has passed, with the same
      // scripted-bout, pressure and count checks as the jab.
      case 6: 
      case 56: 
        if ((((Rocky.stage == 5) && (bout == 2)) || ((Rocky.stage == 9) && (bout == 0))) && (!trainingMode) && (!versusMode) && (opponentMoveIndex > 0)) {
          return 1;
        }
        if (currentState >= 36)
        {
          if (event == 513) {
            pressureCount++;
          }
          return 1;
        }
        if ((currentState == 35) && (!countedOut))
        {
          stateTimer -= 100;
          return 1;
        }
        if (cooldown > 0) {
          return 1;
        }
        startAttack(3, true);
        break;
      // Keys 8 and 53 pass the cooldown, pressure and count checks before the stamina test below.
      case 8: 
      case 53: 
        if (cooldown > 0) {
          return 1;
        }
        if (currentState >= 36)
        {
          if (event == 513) {
            pressureCount++;
          }
          return 1;
        }
        if ((currentState == 35) && (!countedOut))
        {
          stateTimer -= 100;
          return 1;
        }
        // The special punch can be used only while the player's stamina bar is full.
        if (playerStamina >= 100) {
          startAttack(6, true);
        }
        break;
      default: 
        break;
      }
      break;
    // Releasing the guard key turns state 21 back to idle; guards 22 and 23 are left to end on
    // their own timers.
    case 514: 
      pendingKey = 0;
      if (((key == 2) || (key == 52)) && (currentState == 21)) {
        setState(24, true);
      }
      return 1;
    default: 
      break;
    }
    return super.handleCommand(event, key, extra);
  }
}

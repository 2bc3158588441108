/*
 * Runs a 240x320 MIDP shooting game and all of its screens from one canvas. The constructor reads
 * two saved flags and the binary and text data tables (role, enemy, path, group, bullet), then
 * starts a thread whose run() repaints and updates the game about every 50 ms. The static `state`
 * code chooses what paint draws and how keys are handled, while `mode` holds the scene a fade
 * should load or the state an overlay returns to. Each scene change goes through setScene,
 * resetGrid and drawFade, which cover the screen with tiles, free the old scene, load the new one
 * and uncover it. Player, Enemy, Shot and other classes read the parsed tables and image caches
 * through the static getters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * paint and the key handlers are called by the system UI thread, while run() updates and prunes
 * the same static vectors on its own thread, so both sides read shared lists that can change under
 * them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private Mid midlet;
	/**
	 * Set only by the License.verify call in run(); once true, the check there is not repeated
	 * while the program runs.
	 */
	private static boolean licensed = false;
	/**
	 * Saved with firstRun in the "ssdate" record; when true, run() skips the License.verify check
	 * entirely.
	 */
	private static boolean gameFinished = false;
	/**
	 * Message text handed to License.verify.
	 */
	private static String licenseMessage = " \u4eab\u53d7\u6e38\u620f\u4e50\u8da3\uff0c\u6fc0\u6d3b\u5168\u90e8\u5173\u5361\u3002\u5373\u523b\u4f53\u9a8c\uff0c\u672c\u529f\u80fd\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\uff0c\u4f53\u9a8c\u661f\u9645\u53cd\u6050\u8bdb\u795e\uff0c\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\u3002";
	static Random random = new Random();
	/**
	 * Face 0, style 1 and size 8 in MIDP terms give the bold small system font; wrapText measures
	 * with it, so wrapped lines fit only when drawn in this font.
	 */
	private static Font font = Font.getFont(0, 1, 8);
	/**
	 * Target scene for the current fade (read in drawFade), or the state that the sound and help
	 * overlays return to when closed.
	 */
	private int mode;
	/**
	 * Screen code: 0 logos, 1 main menu, 2 playing, 3/6/7 main-menu text pages, 5 sound page, 8
	 * in-game menu, 9 in-game help, 10 in-game sound, 11 game over, 12 music prompt, 13 story, 14
	 * upgrade screen, 15/16/17 dialogue, 18 ending text, 98 final text, 100 level picker.
	 */
	private static int state;
	private static Image bannerTile;
	private Image[] softKeyImages;
	/**
	 * Wrapped lines of the text screen on show; scrollY is the first line drawn, and eight lines
	 * fit in the box.
	 */
	private String[] lines;
	private Image[] soundImages;
	private MidiPlayer midi;
	private int scrollY;
	private boolean soundOn;
	/**
	 * On the logo screen these count frames and pick "/logoN.png"; in the story scene (state 13)
	 * both are reused as the x offsets of the two sliding images.
	 */
	private int logoTick;
	private int logoIndex = 1;
	private Image logoImage;
	/**
	 * The fade grid holds gridWidth rows of gridHeight tiles (21 by 8); each cell is a frame
	 * counter that drawFade advances once per paint.
	 */
	private int gridHeight;
	private int gridWidth;
	private int[][] gridState;
	/**
	 * False while a fade runs; keyPressed ignores every key and run() skips all game updates until
	 * the uncover phase ends.
	 */
	private boolean canDraw = true;
	/**
	 * True during the covering half of a fade, false during the uncovering half; drawFade draws
	 * the tiles in opposite orders for the two.
	 */
	private boolean transitionDone;
	private Image starSheet;
	private NumberSprite bigNumbers;
	private NumberSprite smallNumbers;
	private NumberSprite menuNumbers;
	private ImageSprite hpBar;
	private ImageSprite levelIcon;
	private ImageSprite hpFrame;
	private ImageSprite symbolIcon;
	private ImageSprite starFont;
	private ImageSprite bombIcon;
	private NumberSprite starNumbers;
	private static Image gameOverImage;
	/**
	 * Only the length (6) is used, to wrap the main-menu cursor; subMenuIndices plays the same
	 * role for the four in-game menu rows.
	 */
	private int[] menuIndices = { 0, 1, 2, 3, 4, 5 };
	private Image[] menuImages;
	private int cursor;
	/**
	 * sweepX/sweepY grow by 2 each frame until they reach half the title and key image sizes,
	 * which marks the intro done; slideX then jumps forward once a key starts the slide.
	 */
	private int sweepX;
	private int sweepY;
	private int frameTick;
	private int slideX;
	private boolean slideStarted;
	private boolean slideDone;
	private int[] subMenuIndices = { 0, 1, 2, 3 };
	static Stage stage;
	private int level;
	/**
	 * Passed to stage.moveTiles once per game frame.
	 */
	private static int speedStep = 1;
	/**
	 * starTimer and textTimer are set to 40 frames by loadLevel and count down in drawHud while
	 * their banners are up.
	 */
	private int starTimer;
	private int textTimer;
	/**
	 * Each level-0 hint stays up for 60 HUD frames once stage.progress reaches its threshold.
	 */
	private int hintTimer1 = 60;
	private int hintTimer2 = 60;
	private int hintTimer3 = 60;
	static Player player;
	static Vector enemies = new Vector();
	private Vector spawners = new Vector();
	static Vector drops = new Vector();
	private static Vector enemyShots = new Vector();
	private static Vector playerShots = new Vector();
	/**
	 * One slot per player attack: shotTimers holds the frames between volleys (bullet field 7) and
	 * shotCounters counts up to it in run().
	 */
	private static int[] shotTimers;
	private static int[] shotCounters;
	/**
	 * Per enemy type, lists parsed from the first five comma-separated fields of each enemy text
	 * row; the lists are read independently, so their lengths can differ.
	 */
	static int[][] enemyMuzzleX;
	static int[][] enemyMuzzleY;
	static int[][] enemyAttacks;
	static int[][] enemyWaits;
	static String[][] enemyNames;
	/**
	 * Per path, comma lists of x, y and delay values from the path text rows.
	 */
	static int[][] pathX;
	static int[][] pathY;
	static int[][] pathDelays;
	/**
	 * Per group, the starting x and y of each member; run() creates one enemy per entry when a
	 * spawner fires the group.
	 */
	private static int[][] groupX;
	private static int[][] groupY;
	static String[][] bulletNames;
	/**
	 * Raw tables: a 2-byte big-endian row count followed by rows of 16-bit big-endian values, read
	 * through the get*Stat methods.
	 */
	private static byte[] roleData;
	private static byte[] enemyData;
	private static byte[] pathData;
	private static byte[] groupData;
	private static byte[] bulletData;
	/**
	 * Text tables read by readTable; the column count for each is the matching statOffsets entry.
	 */
	private static String[][] roleStrings;
	private static String[][] enemyStrings;
	private static String[][] pathStrings;
	private static String[][] groupStrings;
	private static String[][] bulletStrings;
	/**
	 * Reference-counted image cache of up to 50 entries kept in parallel arrays; entries
	 * 0..imageCount-1 are always the ones in use.
	 */
	private static Image[] imageCache = new Image[50];
	private static String[] imageNames = new String[50];
	private static int[] imageRefs = new int[50];
	private static int imageCount = 0;
	/**
	 * The same kind of reference-counted cache for SpriteSheet objects, keyed by sprite name.
	 */
	private static SpriteSheet[] spriteCache = new SpriteSheet[50];
	private static String[] spriteNames = new String[50];
	private static int[] spriteRefs = new int[50];
	private static int spriteCount = 0;
	/**
	 * Shows the help text once on the first frame of play for this canvas.
	 */
	private boolean introPending = true;
	/**
	 * Indexed by table (0 role, 1 enemy, 2 path, 3 group, 4 bullet, 5 map); statSizes minus
	 * statOffsets is the number of 16-bit values per binary row, for example 13 - 2 = 11 for
	 * bullets and 2 - 0 = 2 for maps.
	 */
	private static byte[] statSizes = { 7, 11, 6, 7, 13, 2 };
	/**
	 * Also the number of '|' fields per row in each text table, so an enemy text row has 6 fields
	 * and a path row 3.
	 */
	private static byte[] statOffsets = { 2, 6, 3, 2, 2, 0 };
	/**
	 * Both flags are counted down in paint: pendingBossTalk opens the boss dialogue after 41
	 * painted frames, and pendingEnd triggers the end-of-level save and fade after 61.
	 */
	private static boolean pendingBossTalk = false;
	private static boolean pendingEnd = false;
	/**
	 * Indexed by level when a boss dies below level 5: true opens the endLines dialogue (state
	 * 16), false sets pendingEnd directly; the false levels (2 to 4) are the ones whose endLines
	 * rows are empty.
	 */
	private static final boolean[] bossFlags = { true, true, false, false, false, true };
	/**
	 * Wrapped into lines for the help pages (states 3 and 9) and for the one-time intro page in
	 * run().
	 */
	private String helpText = "\u6309\u952e\u8bf4\u660e\uff1a\n\n\u6e38\u620f\u4e2d\uff1a\n\u5de6\u8f6f\u952e\uff1a\u4e3b\u83dc\u5355\n\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\uff0c\u56db\u65b9\u5411\u79fb\u52a8\uff1a\n\u6570\u5b57\u952e2\u30014\u30016\u30018\u6216\u5bfc\u822a\u952e\u3002\n\u6570\u5b57\u952e 0 \u91ca\u653e\u4fdd\u9669\n\u5de6\u8f6f\u4ef6\uff1a\u6e38\u620f\u83dc\u5355\n\u53f3\u8f6f\u4ef6\uff1a\u52a0\u70b9\u754c\u9762\n\u4e2d\u5fc3\u952e:\u6d88\u8017HGH\n\u56de\u590d\u751f\u547d\n\n\u83dc\u5355\u4e2d\uff1a\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\n\n\u6e38\u620f\u8bf4\u660e:\n\u6e38\u620f\u4e2d\u5de6\u4e0b\u89d2\u8868\u793a\u4eba\u7269\u8840\u6761\u767e\u5206\u6bd4\n\u53f3\u4e0b\u89d2\u8868\u793aHGH\u4e2a\u6570\uff0c\u70b8\u5f39\u56de\u6c14\u6761\u3002\n\u53f3\u4e0b\u89d2\u80fd\u91cf\u6761\u52a0\u6ee1\u589e\u52a01\u4e2a\u4fdd\u9669,\u4fdd\u9669\u4e2a\u6570\u53ef\u901a\u8fc7\u52a0\u70b9\u589e\u52a0\n\n\u4e3b\u89d2\u5728\u53d7\u5230\u653b\u51fb\u540e\u4f1a\u589e\u52a0\u4e00\u5b9a\u7684\u4fdd\u9669\u80fd\u91cf\n\n\u6740\u6b7b\u654c\u4eba\u540e\uff0c\u4f1a\u6709\u4e00\u5b9a\u7684\u51e0\u7387\u6389\u843d\u5b9d\u7269\u201cHGH\u201d\n\u5728\u53f3\u8f6f\u4ef6\u83dc\u5355\u53ef\u4ee5\u901a\u8fc7\u6d88\u8017HGH\u589e\u52a0\u4e3b\u89d2\u7684\u80fd\u529b";
	/**
	 * Shown by drawHud on level 1 after the level banner runs out.
	 */
	private String powerHintText = "\u5c0f\u5915\u7684\u80fd\u91cf\u968f\u7740\u795e\u4e4b\u624b\u79d1\u5b66\u5bb6\u7684\u6e6e\u706d\u800c\u6d88\u5931\uff0c\u548c\u795e\u4e4b\u624b\u7684\u6218\u6597\uff0c\u9700\u8981\u91cd\u65b0\u6536\u96c6\u654c\u4eba\u6389\u843d\u7684HGH\uff01\n*\u6309\u53f3\u8f6f\u4ef6\u8fdb\u5165\u52a0\u70b9\u754c\u9762";
	/**
	 * The three level-0 hints that drawHud shows at stage progress 50, 300 and 600; the last two
	 * each add 99 to player.charge when they expire.
	 */
	private String starHintText = "\u91d1\u9ec4\u8272\u7684\u4e94\u89d2\u661f\u662f\u751f\u547d\u7cbe\u534eHGH\u3002\u83b7\u5f97HGH\u540e\u53ef\u589e\u52a0\u81ea\u8eab\u80fd\u529b\uff01\uff01\n\u6309\u4e2d\u5fc3\u952e\u6d88\u8017HGH\u56de\u590d\u751f\u547d";
	private String giftText = "\u83b7\u5f97\u8d60\u900199\u4e2aHGH\uff0c\u8bf7\u52a0\u5165\u52a0\u70b9\u754c\u9762\u6839\u636e\u4e2a\u4eba\u559c\u597d\u52a0\u5f3a\u80fd\u529b\uff01\u5efa\u7acb\u589e\u52a0\u653b\u51fb\uff01";
	private String giftText2 = "\u83b7\u5f97\u8d60\u900199\u4e2aHGH\uff0c\u8bf7\u8fdb\u5165\u52a0\u70b9\u754c\u9762\u6839\u636e\u4e2a\u4eba\u559c\u597d\u52a0\u5f3a\u80fd\u529b\uff01\u5efa\u8bae\u589e\u52a0\u8840\u91cf\u548c\u901f\u5ea6\uff01";
	/**
	 * One entry is wrapped and shown at a time in the story scene; each press of -7 or -5 moves to
	 * the next entry.
	 */
	private String[] storyLines = { "    \u661f\u9645\u6050\u60e7\u7ec4\u7ec7\u201c\u795e\u4e4b\u624b\u201d\u7814\u5236\u7740\u5f81\u670d\u4e16\u754c\u7684\u7ec8\u6781\u6b66\u5668\u201c\u5f0f\u795e\u201d\u3002",
			"\u8fd9\u662f\u4e00\u79cd\u901a\u8fc7\u57fa\u56e0\u6539\u9020\u5c06\u666e\u901a\u4eba\u7c7b\u53d8\u4e3a\u795e\u7684\u6b66\u5668\u6280\u672f\u3002",
			"\u5728\u8bd5\u9a8c\u7684\u6700\u540e\u9636\u6bb5\u610f\u5916\u53d1\u751f\u4e86\uff01",
			"\u6700\u5f3a\u4eba\u4f53\u8bd5\u9a8c\u54c1\u5c0f\u5915\u88ab\u89e3\u6551\u4e86\u51fa\u6765\uff01",
			"\u867d\u7136\u5931\u53bb\u4e86\u8bb0\u5fc6\uff0c\u5374\u62e5\u6709\u795e\u4e00\u822c\u8d85\u80fd\u529b\u7684\u5c0f\u5915\u5e26\u7740\u4e16\u754c\u5404\u56fd\u7684",
			"\u671f\u671b\uff0c\u4e3a\u527f\u706d\u201c\u795e\u4e4b\u624b\u201d\uff0c\u8e0f\u4e0a\u4e86\u8bdb\u795e\u7684\u9053\u8def\uff01\uff01" };
	/**
	 * Boss dialogue indexed as [level][lineIndex], shown in state 15 and advanced with key -5.
	 */
	private String[][] bossLines = {
			{ "\u5b9e\u9a8c\u5ba4\u79d1\u5b66\u5bb6\uff1a\n\u5c0f\u5915\uff0c\u56de\u6765\u5427\uff0c\u4e0d\u8981\u88ab\u4eba\u7c7b\u86ca\u60d1\u4e86\u3002\u4f60\u8eab\u4e0a\u8fd8\u6709\u7740\u4f1f\u5927\u7684\u4f7f\u547d\uff01",
					"\u5c0f\u5915\uff1a\n\u54fc\uff0c\u6211\u518d\u4e5f\u4e0d\u4f1a\u76f8\u4fe1\u4f60\u4eec\u4e86\uff0c\u4e0d\u8981\u5728\u5e9f\u8bdd\u4e86\uff01" },
			{ "BOSS:\n\u5c0f\u5915\uff0c\u771f\u96be\u4ee5\u7f6e\u4fe1\uff0c\u4f60\u7adf\u7136\u4e0e\u201c\u795e\u4e4b\u624b\u201d\u4e3a\u654c\uff01",
					"\u5c0f\u5915:\n\u662f\u7684\uff0c\u6211\u8981\u6bc1\u706d\u4f60\u4eec\u3002\u56e0\u4e3a\u6211\u4e0d\u5141\u8bb8\u4f60\u4eec\u518d\u8fdb",
					"\u884c\u8fd9\u6539\u9020\u4eba\u7c7b\u7684\u7f6a\u6076\u884c\u4e3a\uff01",
					"BOSS:\n\u5c0f\u5915\uff0c\u5b9e\u9a8c\u6700\u7ec8\u9636\u6bb5\u53d7\u5230\u4e86\u7834\u574f\uff0c\u8ba9\u4f60\u5931",
					"\u53bb\u4e86\u8bb0\u5fc6\u3002\u4f46\u4f60\u771f\u7684\u5fd8\u8bb0\u4e86\u795e\u4e4b\u624b\u5e76\u6ca1\u6709",
					"\u6539\u9020\u4eba\u7c7b...\u6211\u4eec\u53ea\u662f......",
					"\u5c0f\u5915:\n\u5c11\u5570\u55e6...\u5f00\u6218\u5427\uff01" },
			{ "\u5c0f\u5915:\n\u795e\u4e4b\u624b\u7684\u722a\u7259\uff0c\u6211\u5fc5\u987b\u6d88\u706d\u4f60\u4eec\uff01",
					"BOSS:\n\u505c\u624b\u5427\uff01\u5c0f\u5915\uff01\u4f60\u672c\u8be5\u662f\u6211\u4eec\u521b\u9020\u51fa\u6765\u7684",
					"\u5b8c\u7f8e\u7684\u4f5c\u54c1\uff0c\u5374\u5728\u8bd5\u9a8c\u6700\u540e\u9636\u6bb5\u906d\u5230\u4e86\u90a3\u5e2e\u611a\u8822\u7684\u4eba\u7c7b\u7684\u7834\u574f",
					"\u56e0\u6b64\u8ba9\u4f60\u5931\u53bb\u4e86\u8bb0\u5fc6\uff0c\u5fd8\u8bb0\u4e86\u4e4b\u524d\u7684\u4e00\u5207\uff0c\u4e5f\u5fd8\u8bb0\u4e86\u4f60\u80cc\u8d1f\u7684",
					"\u4f7f\u547d\uff01",
					"\u5c0f\u5915:\n\u8c22\u8c22\u63d0\u9192\uff0c\u6d88\u706d\u4f60\u4eec\u5c31\u662f\u6211\u7684\u4f7f\u547d\uff0c\u8ba9\u6211",
					"\u5c31\u4e00\u8fb9\u6d88\u706d\u4f60\u4eec\u4e00\u8fb9\u627e\u56de\u8bb0\u5fc6\u5427\uff01",
					"BOSS:\n\u54fc\uff01\u90a3\u5c31\u8bd5\u8bd5\u770b\u5427\uff01" },
			{ "BOSS:\n\u6216\u8bb8\u73b0\u5728\u5373\u4fbf\u662f\u544a\u8bc9\u4f60\uff0c\u4f60\u4e5f\u4e0d\u4f1a\u76f8\u4fe1\u5427",
					"\u5c0f\u5915\uff0c\u4f60\u4e00\u76f4\u662f\u795e\u4e4b\u624b\u6700\u91cd\u8981\u7684\u7814\u7a76\u5458\u4e4b\u4e00\uff01",
					"\u5c0f\u5915:\n\u80e1\u8bf4\uff01\u6211\u600e\u4e48\u53ef\u80fd\u4e0e\u4f60\u4eec\u4e3a\u4f0d\uff01\u4f60\u4eec\u662f\u6240",
					"\u6709\u4eba\u7c7b\u5171\u540c\u7684\u654c\u4eba\u3002\uff08\u8fd9\u4e5f\u662f\u5c0f\u5915\u4ece\u5404\u4e2a\u65b0\u95fb\u62a5\u5230\u4e2d\u770b\u6765\u7684\uff09",
					"BOSS:\n\u5c0f\u5915\uff0c\u4f60\u771f\u7684\u5fd8\u8bb0\u4e86\u5417\uff1f\u6211\u4eec\u6240\u505a\u7684\u4e00\u5207",
					"\u662f\u4e3a\u4e86\u62ef\u6551\u4eba\u7c7b\u800c\u5df2\uff0c\u5728\u5373\u5c06\u5230\u6765\u7684\u707e\u96be",
					"\u4e4b\u524d......",
					"\u5c0f\u5915:\n\u548c\u4f60\u7684\u8c0e\u8a00\u4e00\u8d77\u4e0b\u5730\u72f1\u53bb\u5427\uff01" },
			{ "BOSS:\n\u5927\u82f1\u96c4\uff0c\u5e72\u5f97\u597d\u554a\u3002\u795e\u4e4b\u624b\u5df2\u88ab\u6d88\u706d\u5927\u534a\u3002",
					"\u5c0f\u5915:\n\u8bf4\u6f02\u4eae\u8bdd\u4e5f\u4e0d\u4f1a\u6551\u5f97\u4e86\u4f60\u7684\u547d\uff01\u795e\u4e4b\u624b\u5fc5\u987b\u5168\u90e8\u6bc1\u706d\uff01",
					"BOSS:\n\u5c0f\u5915\uff0c\u4eba\u7c7b\u672b\u65e5\u5373\u5c06\u5230\u6765\uff0c2012\u5e74\u592a",
					"\u9633\u8fdb\u5165\u6bcf30\u4e07\u5e74\u4e00\u6b21\u7684\u7206\u53d1\u671f\u3002\u5c4a\u65f6\uff0c\u5730\u7403\u5c06\u53d1\u751f\u7ffb\u5929\u8986\u5730",
					"\u7684\u5730\u8d28\u5927\u707e\u96be\u2014\u2014\u6d2a\u6c34\u3001\u5730\u9707\u3001\u6781\u663c\u3001\u6781\u70ed\u3002\u4eba\u7c7b\u5fc5\u987b\u82cf\u9192\u4e86",
					"\u53d6\u56de\u9690\u85cf\u5728\u81ea\u5df1\u8eab\u4f53\u4e2d\u771f\u5b9e\u7684\u529b\u91cf\uff0c\u5fc5\u987b\u8fd9\u6837\u3002\u624d\u80fd\u5ea6\u8fc7\u706d\u7edd",
					"\u4e4b\u65e5\u3002", "\u5c0f\u5915:\n\u8fd9...\u8fd9...",
					"BOSS:\n\u6211\u77e5\u9053\u6211\u8bf4\u4ec0\u4e48\u4f60\u4e5f\u4e0d\u4f1a\u76f8\u4fe1\u7684\u3002\u5f00\u6218\u5427\uff01" },
			{ "\u5c0f\u5915:\n\u544a\u8bc9\u6211\uff0c\u4eba\u7c7b\u9700\u8981\u53d6\u56de\u771f\u5b9e\u7684\u529b\u91cf\u662f\u600e\u4e48\u56de\u4e8b\uff1f",
					"BOSS:\n\u4f60\u5df2\u662f\u6211\u4eec\u7684\u654c\u4eba\uff0c\u56e0\u6b64\u6ca1\u6709\u56de\u7b54\u4f60\u7684\u5fc5\u8981\uff01\u53bb\u6b7b\u5427\uff01" } };
	/**
	 * Post-boss dialogue indexed as [level][lineIndex] for state 16; the empty rows belong to
	 * levels whose bossFlags entry is false, so they are never opened.
	 */
	private String[][] endLines = {
			{ "\u5b9e\u9a8c\u5ba4\u79d1\u5b66\u5bb6\uff1a\n\u771f\u4e0d\u8be5\u628aHGH\u80fd\u91cf\u690d\u5165\u4f60\u7684\u8eab\u4f53\u554a\u2026\u8fd8",
					"\u597d\uff0c\u8fd9\u53ea\u662f\u6682\u65f6\u7684\u80fd\u91cf\uff0c\u6ca1\u591a\u4e45\u5c31\u4f1a\u5168\u90e8\u6d88\u5931\u4e86\uff0c\u54c8\u54c8\u54c8\uff01",
					"\u5c0f\u5915\uff1a\n\u53ef\u6076\uff01\u4f60\u4eec\u679c\u7136\u662f\u6539\u9020\u4eba\u7c7b\u7684\u5783\u573e\uff01\u6211\u4f1a",
					"\u4ece\u4f60\u4eec\u8eab\u4e0a\u91cd\u65b0\u6536\u96c6HGH\u6765\u548c\u4f60\u4eec\u6218\u6597\u7684\uff01\uff01 " },
			{ "\u4ece\u5c0f\u5915\u5fc3\u5e95\u4f20\u51fa\u7684\u58f0\u97f3\uff1a\n \u4f4f\u624b\u5427\u7b28\u86cb\uff01......\u5426\u5219.......\u4eba\u7c7b\u5c06\u4f1a\u56e0\u4f60\u800c\u706d\u7edd\uff01",
					"\u5c0f\u5915:\n\uff01\uff01......\u521a\u624d\u662f.....\u5e7b\u89c9\u5417......\uff1f" }, new String[0],
			new String[0], new String[0],
			{ "BOSS\uff1a\n\u83ab\u975e......\u4eba\u7c7b\u6ce8\u5b9a\u96be\u9003\u8fd9\u706d\u7edd\u7684\u547d\u8fd0\u4e86\u5417\uff1f",
					"\u5c0f\u5915\uff1a\n\u5230\u5e95\u662f\u600e\u4e48\u56de\u4e8b\uff1f",
					"BOSS\uff1a\n  1\u4e07\u5e74\u4e4b\u524d\u3002\u4eba\u7c7b\u4e0d\u4f46\u62e5\u6709\u8fdc\u8d85\u8d8a\u73b0",
					"\u5728\u7684\u79d1\u6280\u529b\u91cf\uff0c\u6bcf\u4e2a\u4eba\u7c7b\u66f4\u62e5\u6709\u65e0\u6bd4\u5f3a",
					"\u5927\u7684\u5fc3\u7075\u80fd\u91cf\u548c\u51e0\u4e4e\u4e0d\u706d\u7684\u751f\u547d\u529b\uff01",
					"\u7136\u800c\uff0c\u4e3a\u4e86\u7edf\u6cbb\u548c\u7981\u9522\u4eba\u7c7b\uff0c\u4eba\u7c7b\u7684\u9996\u9886\u5229",
					"\u7528\u57fa\u56e0\u6280\u672f\u6539\u9020\u4e86\u4eba\u7c7b\u7684\u9057\u4f20\u56e0\u5b50DNA\u3002",
					"\u4eba \u7c7b\u7684\u540e\u4ee3\u53d8\u5f97\u8106\u5f31\u548c\u5bb9\u6613\u5c48\u670d\u3002\u5173\u4e8e\u62e5",
					"\u6709\u8d85\u51e1\u80fd\u529b\u7956\u5148\u7684\u6545\u4e8b\uff0c\u6f14\u53d8\u6210\u4e3a\u4e86\u795e\u8bdd\u4f20\u8bf4\u3002",
					"\u540e\u6765\u7684\u7edf\u6cbb\u8005\u901a\u8fc7\u8003\u53e4\u3001\u7814\u7a76\u4eba\u7c7b\u57fa\u56e0\u3002\u77e5\u9053",
					"\u4e86\u771f\u76f8\uff0c\u5374\u4e0d\u613f\u610f\u516c\u5e03\uff0c\u66f4\u4e0d\u4f1a\u6062\u590d\u4eba\u7c7b\u672c\u6765\u529b\u91cf\u3002",
					"\u56e0\u4e3a\uff0c\u90a3\u4f1a\u8ba9\u6240 \u6709\u4eba\u51b2\u7834\u7262\u7b3c\u91cd\u83b7\u81ea\u7531\uff01",
					"\u5c0f\u5915\uff1a\n\u6211\u7684\u8bb0\u5fc6......\u60f3\u8d77\u6765\u4e86\uff01\u795e\u4e4b\u624b\u6240\u505a\u7684\u4e00",
					"\u5207\uff0c\u6b63\u662f\u8981\u89e3\u653e\u6240\u6709\u4ebaDNA\u4e2d\u9690\u85cf\u7684\u529b\u91cf\uff01",
					"BOSS\uff1a\n\u5728\u4eba\u7c7b\u56de\u5f52\u672c\u6765\u7684\u529b\u91cf\u540e\uff0c2012\u5e74\u7684",
					"\u672b\u65e5\u4fbf\u80fd\u5e73\u5b89\u7684\u5ea6\u8fc7......", "\u5c0f\u5915\uff1a\n......" } };
	/**
	 * Dialogue for state 17, which drawHud opens when the level-0 banner runs out.
	 */
	private String[] guardLines = { "\u795e\u4e4b\u624b\u5b88\u536b\uff1a\n\u5c0f\u5915\uff0c\u4f60\u771f\u7684\u8981\u548c\u8d50\u4e88\u4f60\u751f\u547d\u7684\u795e\u4e4b\u624b\u6218",
			"\u6597\u4e48\uff1f", "\u5c0f\u5915\uff1a\n\u522b\u518d\u6b3a\u9a97\u6211\u4e86\uff01",
			"\u795e\u4e4b\u624b\u5b88\u536b\uff1a\n\u8fde\u4f60\u7684\u80fd\u529b\u90fd\u662f\u6211\u4eec\u7814\u5236\u7684\uff0c\u4f60\u771f\u4ee5\u4e3a\u4f60",
			"\u80fd\u6218\u80dc\u6211\u4eec\uff1f",
			"\u5c0f\u5915\uff1a\n\u522b\u5e9f\u8bdd\u4e86\uff0c\u6211\u8981\u6d88\u706d\u4f60\u4eec\uff01" };
	/**
	 * Applied to the new player at the end of startLevel; savedStage is clamped below
	 * player.stageCount first.
	 */
	private static int savedStage;
	public static int savedHgh;
	/**
	 * Saved in "ssdate"; it decides whether the main menu starts at level 0 or level 1 with stats
	 * loaded from "ssrole".
	 */
	private static boolean firstRun = true;
	/**
	 * Pixels of the 73-pixel gauge that are filled; bombs is the number held, capped at 1 +
	 * Player.stats[3].
	 */
	public static int barOffset;
	public static int bombs = 1;
	/**
	 * Flips every HUD frame so that the bomb icons bob up and down by half their height.
	 */
	private boolean flash;
	private int barTick;
	/**
	 * Images for the five upgrade columns of the state-14 screen, loaded when it is first drawn
	 * and dropped again on exit.
	 */
	private int iconCount = 5;
	private Image[] uiImages = new Image[5];
	private Image[] upImages = new Image[5];
	private int menuIndex = 0;
	private Image uiMenuImage;
	private Image hghImage;
	private Image gameMenuImage;
	/**
	 * Shown one entry at a time for 61 frames each in state 18 before level play starts.
	 */
	private String[] endingText = { "\u5c0f\u5915\u4f53\u5185\u7684HGH\u53ea\u662f\u6682\u65f6\u6027\u7684\uff0c\u53d7\u795e\u4e4b\u624b\u79d1\u5b66\u5bb6\u5e72\u6270\u800c\u6d88\u5931\u4e86",
			"\u5fc5\u987b\u91cd\u65b0\u6536\u96c6HGH\uff0c\u624d\u80fd\u7ee7\u7eed\u548c\u795e\u4e4b\u624b\u4f5c\u6218\uff01\uff01",
			"\u5730\u7403\u7684\u547d\u8fd0\uff0c\u628a\u63e1\u5728\u4f60\u7684\u624b\u91cc\uff01\uff01" };
	private int endingIndex = 0;
	private int endingTick = 0;
	private int textIndex = 0;
	/**
	 * Index into whichever dialogue is on show (states 15, 16 and 17); it is reset to 0 before
	 * each dialogue starts and again when one finishes.
	 */
	private static int lineIndex;

	/**
	 * Everything loaded here must exist before the thread starts, because run() and paint read the
	 * tables and images at once.
	 */
	public GameCanvas(Mid midlet) {
		try {
			RecordStore rs;
			// Record 1 of "ssdate" holds firstRun then gameFinished as two booleans, the same
			// order saveLicenseState writes; a missing record keeps the defaults (true, false).
			if ((rs = RecordStore.openRecordStore("ssdate", true)).getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis;
				firstRun = (dis = new DataInputStream(bais)).readBoolean();
				gameFinished = dis.readBoolean();
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.gridHeight = 8;
		gridWidth = 21;
		this.starSheet = loadImage("/ui/fengmian4.png");

		// The row count is the first two bytes, big-endian: bytes 0x00 and 0x03 give 0 << 8 | 3 =
		// 3 rows; the & 255 keeps the low byte unsigned.
		roleStrings = readTable("/g.rols", (roleData = loadBytes(0, "/g.role"))[0] << 8 | roleData[1] & 255,
				statOffsets[0]);

		int count = (enemyData = loadBytes(1, "/g.enemy"))[0] << 8 | enemyData[1] & 255;
		enemyStrings = this.readTable("/g.enems", count, statOffsets[1]);
		// Each enemy text row gives five comma lists, parsed in order into muzzle x, muzzle y,
		// attack ids, waits and names; a field that is not a number makes parseInt throw.
		enemyMuzzleX = new int[count][];
		enemyMuzzleY = new int[count][];
		enemyAttacks = new int[count][];
		enemyWaits = new int[count][];
		enemyNames = new String[count][];
		int i;
		String[] parts;
		int j;
		for (i = 0; i < count; ++i) {
			parts = splitString(enemyStrings[i][0], ',');
			enemyMuzzleX[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				enemyMuzzleX[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(enemyStrings[i][1], ',');
			enemyMuzzleY[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				enemyMuzzleY[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(enemyStrings[i][2], ',');
			enemyAttacks[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				enemyAttacks[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(enemyStrings[i][3], ',');
			enemyWaits[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				enemyWaits[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(enemyStrings[i][4], ',');
			enemyNames[i] = new String[parts.length];

			for (j = 0; j < parts.length; ++j) {
				enemyNames[i][j] = parts[j];
			}
		}

		// Same pattern for paths: three comma lists per row become pathX, pathY and pathDelays.
		count = (pathData = loadBytes(2, "/g.path"))[0] << 8 | pathData[1] & 255;
		pathStrings = this.readTable("/g.pats", count, statOffsets[2]);
		pathX = new int[count][];
		pathY = new int[count][];
		pathDelays = new int[count][];

		for (i = 0; i < count; ++i) {
			parts = splitString(pathStrings[i][0], ',');
			pathX[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				pathX[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(pathStrings[i][1], ',');
			pathY[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				pathY[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(pathStrings[i][2], ',');
			pathDelays[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				pathDelays[i][j] = Integer.parseInt(parts[j]);
			}
		}

		// Group rows give two comma lists, the x and y of each member, used when a spawner
		// releases the group.
		count = (groupData = loadBytes(3, "/g.group"))[0] << 8 | groupData[1] & 255;
		groupStrings = this.readTable("/g.grous", count, statOffsets[3]);
		groupX = new int[count][];
		groupY = new int[count][];

		for (i = 0; i < count; ++i) {
			parts = splitString(groupStrings[i][0], ',');
			groupX[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				groupX[i][j] = Integer.parseInt(parts[j]);
			}

			parts = splitString(groupStrings[i][1], ',');
			groupY[i] = new int[parts.length];

			for (j = 0; j < parts.length; ++j) {
				groupY[i][j] = Integer.parseInt(parts[j]);
			}
		}

		// Only string field 1 of each bullet row is split here, into bulletNames; the numeric
		// bullet data is read later through getBulletStat.
		count = (bulletData = loadBytes(4, "/g.bullet"))[0] << 8 | bulletData[1] & 255;
		bulletStrings = this.readTable("/g.bulles", count, statOffsets[4]);
		bulletNames = new String[count][];

		for (i = 0; i < count; ++i) {
			parts = splitString(bulletStrings[i][1], ',');
			bulletNames[i] = new String[parts.length];

			for (j = 0; j < parts.length; ++j) {
				bulletNames[i][j] = parts[j];
			}
		}

		bannerTile = loadImage("/ui/rectborder.png");
		// If "/logo1.png" is missing, the logo screen is skipped and the music prompt (state 12)
		// comes first; otherwise state stays 0 and paint steps through the logos.
		this.logoImage = loadImage(("/logo" + this.logoIndex + ".png"));
		if (this.logoImage == null) {
			this.showMusicPrompt();
		}

		// The game thread never ends; it loops in run() for as long as the program lives.
		new Thread(this).start();
	}

	/**
	 * Starts a fade into the given scene: mode stores the target, and drawFade loads it once the
	 * covering half is finished.
	 */
	private void setScene(int scene) {
		this.mode = scene;
		this.transitionDone = true;
		this.resetGrid();
	}

	/**
	 * Cells start at 0 or below, and drawFade adds 1 per frame, so more negative cells start
	 * later. centerRow is 21 / 2 = 10, made odd to 9; rows 9 and 10 start at 0, row 0 at -18 and
	 * row 20 at -20, so the wipe spreads out from the middle rows.
	 */
	private void resetGrid() {
		this.canDraw = false;
		this.gridState = new int[gridWidth][this.gridHeight];
		int centerRow;
		if ((centerRow = gridWidth / 2) % 2 == 0) {
			--centerRow;
		}

		int row;
		int col;
		for (row = centerRow; row >= 0; --row) {
			for (col = 0; col < this.gridHeight; col++) {
				// Unary minus binds before the shift, so this is -2 * (centerRow - row): row 5
				// gets -8.
				this.gridState[row][col] = -(centerRow - row) << 1;
			}
		}

		for (row = centerRow + 1; row < gridWidth; ++row) {
			for (col = this.gridHeight - 1; col >= 0; --col) {
				this.gridState[row][col] = -(row - (centerRow + 1)) << 1;
			}
		}

	}

	/**
	 * Called when a fade into mode 98 finishes, and at the end of the level-0 ending text; it
	 * moves to the next level, while restartLevel replays the current one.
	 */
	private void startLevel() {
		player = new Player(0);
		initShotTimers();
		++this.level;
		// On the very first start of level 1 this block zeroes the five stats, sets firstRun false
		// and saves the flags; the next block then runs as well, because firstRun is now false.
		if (this.level == 1 && firstRun) {
			Player.stats[0] = 0;
			Player.stats[1] = 0;
			Player.stats[2] = 0;
			Player.stats[3] = 0;
			Player.stats[4] = 0;
			firstRun = false;
			player.maxHealth = player.health = getRoleStat(0, 1);
			player.speed = getRoleStat(0, 2);
			saveLicenseState();
		}

		// Loads the saved stats from "ssrole" and rebuilds max health and speed from role 0's
		// fields 1 and 2.
		if (this.level == 1 && !firstRun) {
			loadRoleStats();
			player.maxHealth = player.health = getRoleStat(0, 1);
			player.speed = getRoleStat(0, 2);
		}

		// loadLevel must run before setStage, since it sets the player's start position and the
		// stage for the level.
		this.loadLevel();
		state = 2;
		// Keeps the restored stage below stageCount.
		if (savedStage >= player.stageCount) {
			savedStage = player.stageCount - 1;
		}

		player.setStage(savedStage);
		player.addHgh(savedHgh);
	}

	/**
	 * Replays the current level with a fresh player; level is not changed and no stats are loaded
	 * or saved here.
	 */
	private void restartLevel() {
		player = new Player(0);
		initShotTimers();
		this.loadLevel();
		state = 2;
	}

	/**
	 * Shows the music yes/no prompt; the soft-key bar is loaded so paint draws it under the
	 * prompt.
	 */
	private void showMusicPrompt() {
		this.loadSoftKeyImages();
		state = 12;
	}

	/**
	 * Needs the current player: one timer per attack, each set to bullet field 7. Counters start
	 * at 0, so the first volley comes after a full period.
	 */
	public static void initShotTimers() {
		shotTimers = new int[player.getAttackCount()];
		shotCounters = new int[player.getAttackCount()];

		for (int i = 0; i < shotTimers.length; ++i) {
			shotTimers[i] = getBulletStat(player.getAttack(i), 7);
		}

	}

	/**
	 * Enemy shots: bullet field 2 equal to 2 means one shot aimed at the player; any other value
	 * fires a spread of field 5 shots spaced by field 6.
	 */
	public static void spawnShots(int type, int x, int y) {
		if (getBulletStat(type, 2) == 2) {
			// aimed shot heading for the player
			Shot shot;
			(shot = new Shot(type, false)).setPosition(x, y);
			int playerX = player.posX - stage.offsetX;
			int playerY = player.posY;
			int dxAbs = Math.abs(playerX - shot.posX);
			int dyAbs = Math.abs(playerY - shot.posY);
			// The speed is shared by the Manhattan ratio: dx = 30, dy = 10 and speed 8 give velX =
			// 240 / 40 = 6 and velY = 80 / 40 = 2, then the signs are turned toward the player.
			if (dxAbs + dyAbs != 0) {
				shot.velX = dxAbs * shot.speed / (dxAbs + dyAbs);
				shot.velY = dyAbs * shot.speed / (dxAbs + dyAbs);
				if (playerX < x) {
					shot.velX = -shot.velX;
				}

				if (playerY < y) {
					shot.velY = -shot.velY;
				}
			} else {
				shot.velX = 0;
				shot.velY = shot.speed;
			}

			enemyShots.addElement(shot);
		} else {
			int shotCount = getBulletStat(type, 5);
			int shotSpacing = getBulletStat(type, 6);

			for (int idx = 0; idx < shotCount; ++idx) {
				Shot shot = new Shot(type, false);
				// An even count places shots in pairs at ±spacing/2, ±3·spacing/2 and so on: 4
				// shots with spacing 20 get -10, +10, -30, +30 from the base angle.
				if (shotCount % 2 == 0) {
					if (idx % 2 == 0) {
						shot.setAngle(shot.angle - shotSpacing / 2 - shotSpacing * (idx / 2));
					} else {
						shot.setAngle(shot.angle + shotSpacing / 2 + shotSpacing * (idx / 2));
					}
				} else if (idx != 0) {
					if (idx % 2 == 1) {
						shot.setAngle(shot.angle - shotSpacing * (idx / 2 + 1));
					} else {
						shot.setAngle(shot.angle + shotSpacing * ((idx - 1) / 2 + 1));
					}
				}

				shot.setPosition(x, y);
				enemyShots.addElement(shot);
			}
		}

	}

	private static void drawPlayerShots(Graphics graphics) {
		if (playerShots.size() <= 0) {
			return;
		}
		// The size is checked again inside the loop and each draw is wrapped in try/catch, because
		// run() can remove dead shots while this paint is in progress.
		for (int idx = 0; idx < playerShots.size(); idx++) {
			if (idx >= playerShots.size()) {
				return;
			}

			try {
				((Shot) playerShots.elementAt(idx)).draw(graphics);
			} catch (Exception e) {
				System.out.println(e);
			}
		}

	}

	private static void drawEnemyShots(Graphics graphics) {
		if (enemyShots.size() <= 0) {
			return;
		}
		for (int idx = 0; idx < enemyShots.size(); idx++) {
			if (idx >= enemyShots.size()) {
				return;
			}

			try {
				((Shot) enemyShots.elementAt(idx)).draw(graphics);
			} catch (Exception e) {
				System.out.println(e);
			}
		}

	}

	private static void drawEnemies(Graphics graphics) {
		if (enemies.size() <= 0) {
			return;
		}
		for (int idx = 0; idx < enemies.size(); idx++) {
			((Enemy) enemies.elementAt(idx)).draw(graphics);
		}
	}

	private static void drawDrops(Graphics graphics) {
		if (drops.size() <= 0) {
			return;
		}
		for (int idx = 0; idx < drops.size(); idx++) {
			((Drop) drops.elementAt(idx)).draw(graphics);
		}

	}

	/**
	 * The HUD lies along the bottom edge; every y below is measured up from 320 by the height of
	 * the hp frame.
	 */
	private void drawHud(Graphics graphics) {
		int hudY = 320 - this.hpFrame.getHeight() + 2;
		graphics.drawImage(this.hpFrame.getImage(), 0, 320 - this.hpFrame.getHeight(), 0);
		graphics.drawImage(hpBar.getImage(), 15, hudY, 0);
		// The HP percent is right-aligned to the width of "100": with 7-pixel digits, 45% is 2
		// digits (14 px) and is shifted 21 - 14 = 7 px to the right.
		drawNumber(graphics, smallNumbers, player.getHpPercent(), 15
				+ hpBar.getWidth()
				+ (digitCount(smallNumbers, 100) - digitCount(smallNumbers, player.getHpPercent())), hudY);
		graphics.drawImage(symbolIcon.getImage(), 15 + hpBar.getWidth() + digitCount(smallNumbers, 100), hudY, 0);
		// The HGH count is right-aligned so that its last digit ends at x = 233.
		drawNumber(graphics, bigNumbers, player.getHghCount(), 233 - digitCount(bigNumbers, player.getHghCount()),
				320 - hpFrame.getHeight() + 4);
		for (int idx = 0; idx < player.getHghCount() % 10; idx++) {
			graphics.drawImage(this.levelIcon.getImage(), 123 + idx
					* (this.levelIcon.getWidth() + 1), 320
					- this.hpFrame.getHeight() + 10, 0);
		}
		graphics.setColor(0xff0000);
		// Red covers the lost part of the 112-pixel HP bar: at 75% it starts at 4 + 84 = 88 and is
		// 28 pixels wide.
		graphics.fillRect(4 + player.getHpPercent() * 112 / 100, 320 - hpFrame.getHeight() + 10, 112
				- player.getHpPercent() * 112 / 100, 4);
		// Red covers the unfilled part of the 73-pixel gauge, starting barOffset pixels in.
		graphics.fillRect(123 + barOffset, 320
				- this.hpFrame.getHeight() + 5, 73 - barOffset, 2);
		// The gauge gains a pixel every 15 - stats[4] frames and stops while invulnerable: with
		// stats[4] = 5 it fills in 73 × 10 = 730 frames.
		if (barOffset < 73 && !Player.invulnerable && ++barTick >= 15 - Player.stats[4]) {
			++barOffset;
			barTick = 0;
		}

		// A full gauge adds a bomb, up to 1 + stats[3], and then restarts.
		if (bombs < 1 + Player.stats[3] && barOffset >= 73) {
			++bombs;
			barOffset = 0;
		}

		// While bombs are at the cap the gauge stays full, so a bomb used with a full gauge is
		// given back on the next HUD frame.
		if (bombs > 0) {
			for (int idx = 0; idx < bombs; ++idx) {
				// Each icon is clipped to 13×13 at its slot from the right edge; flash moves the
				// image between half and full height above the frame.
				graphics.setClip(240 - this.bombIcon.getWidth()
						* (idx + 1), 320 - this.hpFrame.getHeight() - this.bombIcon.getHeight() / 2, 13, 13);
				if (!this.flash) {
					graphics.drawImage(this.bombIcon.getImage(), 240 - this.bombIcon.getWidth()
							* (idx + 1), 320 - this.hpFrame.getHeight() - this.bombIcon.getHeight()
							/ 2, 0);
				} else {
					graphics.drawImage(this.bombIcon.getImage(), 240 - this.bombIcon.getWidth()
							* (idx + 1), 320 - this.hpFrame.getHeight() - this.bombIcon.getHeight(), 0);
				}

				graphics.setClip(0, 0, 240, 320);
			}

			this.flash = !this.flash;
		}

		int starWidth;
		String[] lines;
		// The level banner runs for starTimer frames. When it ends, level 0 opens the guard
		// dialogue, and from level 2 the banner sprites are freed; level 1 keeps them because the
		// power hint that follows uses starFont's height.
		if (starTimer > 0) {
			starWidth = starFont.getWidth() + this.starNumbers.digitWidth;
			drawBanner(graphics, 240, starFont.getHeight() + 15);
			graphics.drawImage(starFont.getImage(), (240 - starWidth) / 2, (320 - starFont.getHeight()) / 2, 0);
			this.starNumbers.digit = this.level;
			this.starNumbers.setPosition((starWidth + 240) / 2 - this.starNumbers.digitWidth, (320 - this.starFont
					.getHeight()) / 2);
			this.starNumbers.draw(graphics);
			--starTimer;
			if (starTimer <= 0) {
				starTimer = 0;
				if (this.level == 0) {
					state = 17;
				}

				if (this.level >= 2) {
					this.starNumbers.image.release();
					this.starNumbers = null;
					starFont.release();
					starFont = null;
				}
			}
		} else if (textTimer > 0 && this.level == 1) {
			lines = wrapText(this.powerHintText, 220);
			drawBanner(graphics, 240, starFont.getHeight() * lines.length + 15);

			for (int idx = 0; idx < lines.length; ++idx) {
				drawOutlinedText(graphics, lines[idx], 10, (320 - starFont.getHeight() * lines.length)
						/ 2 + idx * font.getHeight(), 16777215, 0, 0);
			}

			--textTimer;
			if (textTimer <= 0) {
				textTimer = 0;
				this.starNumbers.image.release();
				this.starNumbers = null;
				starFont.release();
				starFont = null;
			}
		}

		// The level-0 hints can overlap: once progress passes a threshold, each hint draws until
		// its own 60-frame timer is used up.
		if (hintTimer1 > 0 && this.level == 0 && stage.progress >= 50) {
			lines = wrapText(this.starHintText, 220);
			drawBanner(graphics, 240, starFont.getHeight() * lines.length
					+ 10);

			for (int idx = 0; idx < lines.length; ++idx) {
				drawOutlinedText(graphics, lines[idx], 10, (320 - starFont.getHeight() * lines.length)
						/ 2 + idx * font.getHeight(), 16777215, 0, 0);
			}

			--hintTimer1;
			if (hintTimer1 <= 0) {
				hintTimer1 = 0;
			}
		}

		if (hintTimer2 > 0 && this.level == 0 && stage.progress >= 300) {
			lines = wrapText(this.giftText, 220);
			drawBanner(graphics, 240, starFont.getHeight() * lines.length
					+ 15);

			for (int idx = 0; idx < lines.length; ++idx) {
				drawOutlinedText(graphics, lines[idx], 10, (320 - starFont.getHeight() * lines.length)
						/ 2 + idx * font.getHeight(), 16777215, 0, 0);
			}

			--hintTimer2;
			if (hintTimer2 <= 0) {
				// Each level-0 hint grants 99 HGH once its timer runs out, capped at 99.
				player.charge += 99;
				if (player.charge > 99) {
					player.charge = 99;
				}

				hintTimer2 = 0;
			}
		}

		// The last level-0 hint also frees the banner sprites, since no later level-0 text needs
		// starFont.
		if (hintTimer3 > 0 && this.level == 0 && stage.progress >= 600) {
			lines = wrapText(this.giftText2, 220);
			drawBanner(graphics, 240, starFont.getHeight() *
					lines.length + 15);

			for (int idx = 0; idx < lines.length; ++idx) {
				drawOutlinedText(graphics, lines[idx], 10, (320 - starFont.getHeight()
						* lines.length) / 2 + idx * font.getHeight(), 16777215, 0, 0);
			}

			--hintTimer3;
			if (hintTimer3 <= 0) {
				player.charge += 99;
				if (player.charge > 99) {
					player.charge = 99;
				}

				hintTimer3 = 0;
				this.starNumbers.image.release();
				this.starNumbers = null;
				starFont.release();
				starFont = null;
			}
		}

	}

	/**
	 * Loads the bar once; callers set softKeyImages to null to hide it, and the next call loads it
	 * again.
	 */
	private void loadSoftKeyImages() {
		if (this.softKeyImages != null) {
			return;
		}
		this.softKeyImages = new Image[3];
		this.softKeyImages[0] = loadImage("/ui/on_off.png");
		this.softKeyImages[1] = loadImage("/ui/yes.png");
		this.softKeyImages[2] = loadImage("/ui/no.png");
	}

	/**
	 * The strip image is tiled across the full 240-pixel width, then the yes image is drawn at the
	 * left corner and the no image at the right.
	 */
	private void drawSoftKeys(Graphics graphics) {
		if (this.softKeyImages == null) {
			return;
		}
		int repeat = 240 / this.softKeyImages[0].getWidth() + 1;
		for (int idx = 0; idx < repeat; idx++) {
			graphics.drawImage(this.softKeyImages[0], idx * this.softKeyImages[0].getWidth(), 320 - this.softKeyImages[0]
					.getHeight(), 0);
		}
		graphics.drawImage(this.softKeyImages[1], 0, 320 - this.softKeyImages[1].getHeight(), 0);
		graphics.drawImage(this.softKeyImages[2], 240 - this.softKeyImages[2].getWidth(), 320 - this.softKeyImages[2]
				.getHeight(), 0);
	}

	/**
	 * Fills a black band of the given height centred on the screen; the tile's top half is drawn
	 * just above the band and its bottom half just below, each clipped per tile column.
	 */
	private static void drawBanner(Graphics graphics, int width, int height) {
		int repeat = 240 / bannerTile.getWidth() + 1;
		graphics.setColor(0);
		graphics.fillRect(0, (320 - height) / 2, 240, height);
		for (int idx = 0; idx < repeat; idx++) {
			graphics.setClip(idx * bannerTile.getWidth(), (320 - height) / 2 - bannerTile.getHeight() / 2, bannerTile
					.getWidth(), bannerTile.getHeight() / 2);
			graphics.drawImage(bannerTile, idx * bannerTile.getWidth(), (320 - height) / 2 - bannerTile.getHeight() / 2,
					0);
			graphics.setClip(idx * bannerTile.getWidth(), (height + 320) / 2, bannerTile.getWidth(), bannerTile
					.getHeight() / 2);
			graphics.drawImage(bannerTile, idx * bannerTile.getWidth(), (height + 320) / 2 - bannerTile.getHeight()
					/ 2, 0);
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * gameMenuImage stacks the four menu rows; the red bar is drawn behind the row at cursor
	 * before the image, so the highlight shows through it.
	 */
	private void drawGameMenu(Graphics graphics) {
		try {
			if (gameMenuImage == null) {
				gameMenuImage = Image.createImage("/ui/gamemenu.png");
			}
		} catch (Exception e) {
		}

		int itemHeight;
		int menuHeight = (itemHeight = gameMenuImage.getHeight() / 4)
				* subMenuIndices.length;
		int itemStep = gameMenuImage.getHeight() / 4;
		gameMenuImage.getWidth();
		int menuTop = (320 - menuHeight) / 2;
		drawBanner(graphics, 240, menuHeight + 20);
		graphics.setColor(0xff0000);
		graphics.fillRect(0, menuTop + itemStep * cursor - (20 - itemHeight) / 2, 240, itemHeight);
		graphics.drawImage(gameMenuImage, (240 - gameMenuImage.getWidth()) / 2, menuTop, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Each call adds 1 to every cell. Covering: cells from 0 to 4 show sheet frame 4 - counter (a
	 * 32-pixel-wide column), and cells at 5 or more show a full tile. Uncovering: cells below 0
	 * still show a full tile, and cells from 0 to 4 show frame counter. Even rows are shifted 16
	 * px left, and rows are 16 px apart, so the 32-pixel tiles overlap into a staggered pattern.
	 */
	private void drawFade(Graphics graphics) {
		int row;
		int col;
		for (row = 0; row < this.gridState.length; ++row) {
			for (col = 0; col < this.gridState[row].length; col++) {
				int offsetX;
				++this.gridState[row][col];
				if (this.transitionDone) {
					offsetX = row % 2 == 0 ? -16 : 0;
					if (this.gridState[row][col] >= 5) {
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(this.starSheet, offsetX + (col << 5), -16 + (row << 5) / 2, 0);
					} else if (this.gridState[row][col] >= 0 && this.gridState[row][col] < 5) {
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(this.starSheet, offsetX + (col << 5) - (5 - this.gridState[row][col]
								- 1 << 5), -16 + (row << 5) / 2, 0);
					}
				} else {
					offsetX = row % 2 == 0 ? -16 : 0;
					if (this.gridState[row][col] < 0) {
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(this.starSheet, offsetX + (col << 5), -16 + (row << 5) / 2, 0);
					} else if (this.gridState[row][col] >= 0 && this.gridState[row][col] < 5) {
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(this.starSheet, offsetX + (col << 5) - (this.gridState[row][col] << 5), -16
								+ (row << 5) / 2, 0);
					}
				}
			}
		}
		graphics.setClip(0, 0, 240, 320);

		// the transition is over once every tile has passed its last frame
		boolean finished = true;
		search:
		for (row = 0; row < this.gridState.length; row++) {
			for (col = 0; col < this.gridState[row].length; col++) {
				if (this.gridState[row][col] <= 5) {
					finished = false;
					break search;
				}
			}
		}

		if (!finished) {
			return;
		}

		// End of the uncover half: input and updates resume.
		if (!this.transitionDone) {
			this.canDraw = true;
			return;
		}

		// screen is covered: release the old scene and load the next one
		switch (state) {
		case 0:
			this.logoImage = null;
			break;
		case 2:
			this.releaseLevel();
			break;
		case 8:
			this.menuImages = null;
			break;
		case 11:
			gameOverImage = null;
			this.softKeyImages = null;
			this.releaseLevel();
			break;
		case 12:
			this.softKeyImages = null;
			break;
		case 13:
			this.softKeyImages = null;
			this.menuImages = null;
			if (this.soundOn && this.midi != null) {
				this.midi.stop();
				this.midi = null;
				this.midi = new MidiPlayer("/music/fight.mid", "audio/midi");
				this.midi.play();
			}
			break;
		case 98:
			this.releaseLevel();
			break;
		default:
			break;
		}

		// The old scene's references are dropped above before the collection, so there is room
		// when the next scene's images load.
		System.gc();
		// Which scene to build comes from mode: 1 main menu, 2 replay the level, 12 music prompt,
		// 13 story, 98 next level (or the ending text when level is 0).
		switch (this.mode) {
		case 1:
			this.menuImages = new Image[7];
			this.menuImages[0] = loadImage("/ui/back.png");
			this.menuImages[1] = loadImage("/ui/title0.png");
			this.menuImages[2] = loadImage("/ui/title1.png");
			this.menuImages[3] = loadImage("/ui/key.png");
			this.menuImages[4] = loadImage("/ui/menufont0.png");
			this.menuImages[5] = loadImage("/ui/menufont1.png");
			this.menuImages[6] = loadImage("/ui/menuselect.png");
			this.cursor = 0;
			this.frameTick = 0;
			this.slideX = 0;
			this.sweepX = 0;
			this.sweepY = 0;
			this.slideStarted = false;
			this.slideDone = false;
			state = 1;
			break;
		case 2:
			this.restartLevel();
			break;
		case 12:
			this.showMusicPrompt();
			break;
		case 13:
			this.menuImages = new Image[2];
			this.menuImages[0] = loadImage("/ui/starback.png");
			this.menuImages[1] = loadImage("/ui/starwoman.png");
			this.lines = wrapText(this.storyLines[0], 220);
			this.logoIndex = 0;
			this.logoTick = 0;
			this.scrollY = 0;
			state = 13;
			break;
		case 98:
			if (this.level == 0) {
				state = 18;
				break;
			}
			this.startLevel();
			state = 2;
			break;
		default:
			break;
		}

		// Switching to the uncover half with a fresh grid shows the new scene as the tiles clear.
		this.transitionDone = false;
		this.resetGrid();
	}

	/**
	 * paint also advances timers (logo, ending text, pendingBossTalk and pendingEnd), so these
	 * count painted frames, not run-loop frames.
	 */
	final protected void paint(Graphics graphics) {
		// Everything is drawn fresh each paint onto a white 240x320 screen; the fade tiles go last
		// so they sit over every state.
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		switch (state) {
		case 0:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
			if (this.logoImage != null) {
				graphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage
						.getHeight()) / 2, 0);
			}

			// Each logo stays for 40 painted frames; logos are loaded as "/logo1.png",
			// "/logo2.png" and so on until one is missing, then the music prompt fades in.
			++this.logoTick;
			if (this.logoTick >= 40) {
				this.logoTick = 0;
				this.logoImage = null;
				++this.logoIndex;
				this.logoImage = loadImage(("/logo" + this.logoIndex + ".png"));
				if (this.logoImage == null) {
					this.setScene(12);
				}
			}
			break;
		case 1:
		case 3:
		case 5:
		case 6:
		case 7: {
			graphics.drawImage(this.menuImages[0], 0, 0, 0);
			graphics.drawImage(this.menuImages[4], this.getWidth() / 2, this.getHeight()
					- this.menuImages[4].getHeight(), 17);
			// The selection bar is moved by cursor steps of one sixth of menufont0's height, since
			// that image holds six rows.
			graphics.drawImage(this.menuImages[6], 0, this.getHeight() - this.menuImages[4].getHeight()
					+ this.menuImages[4].getHeight() / 6 * this.cursor, 20);
			// menufont1 is drawn clipped to the selection bar, so only the chosen row shows in the
			// second font.
			graphics.setClip(0, this.getHeight() - this.menuImages[4].getHeight() + this.menuImages[4]
					.getHeight()
					/ 6 * this.cursor, this.menuImages[6].getWidth(), this.menuImages[6].getHeight());
			graphics.drawImage(this.menuImages[5], this.getWidth() / 2, this.getHeight()
					- this.menuImages[4].getHeight(), 17);
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			switch (state) {
			case 3:
			case 6:
			case 7: {
				int lineHeight;
				// lineHeight is font height + 6; eight lines plus 20 pixels of padding make the
				// text box.
				int blockHeight = ((lineHeight = font.getHeight() + 6) << 3) + 20;
				drawBanner(graphics, 240, blockHeight + 15);

				// At most eight lines from scrollY onward are drawn, and fewer at the end of the
				// text.
				for (int line = this.scrollY; line < this.scrollY + 8 && line < this.lines.length; ++line) {
					drawOutlinedText(graphics, this.lines[line], 10, (320 - blockHeight) / 2 + 10 + 3 + lineHeight
							* (line - this.scrollY), 16776960, 0, 0);
				}
				break;
			}
			case 5:
				drawBanner(graphics, 240, this.soundImages[0].getHeight() + 20);
				graphics.drawImage(this.soundImages[0], (240 - this.soundImages[0].getWidth()) / 2,
					(320 - this.soundImages[0].getHeight() - 20) / 2 + 10, 0);
				if (!this.soundOn) {
					graphics.drawImage(this.soundImages[1], (240 - this.soundImages[1].getWidth()) / 2,
						(320 - this.soundImages[1].getHeight() - 20) / 2 + 10, 0);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 2:
		case 8:
		case 9:
		case 10:
		case 11:
		case 15:
		case 16:
		case 17:
		case 98: {
			String[] parts;
			// Later draws cover earlier ones: stage, enemies, player shots, drops, enemy shots,
			// then the player on top.
			stage.draw(graphics);
			drawEnemies(graphics);
			drawPlayerShots(graphics);
			drawDrops(graphics);
			drawEnemyShots(graphics);
			player.draw(graphics);
			switch (state) {
			case 2:
				drawHud(graphics);
				break;
			case 8:
				drawGameMenu(graphics);
				break;
			case 9: {
				int lineHeight;
				int blockHeight = ((lineHeight = font.getHeight() + 6) << 3) + 20;
				drawBanner(graphics, 240, blockHeight + 15);

				for (int line = this.scrollY; line < this.scrollY + 8 && line < this.lines.length; ++line) {
					drawOutlinedText(graphics, this.lines[line], 10, (320 - blockHeight) / 2 + 10 + 3 + lineHeight
							* (line - this.scrollY), 16776960, 0, 0);
				}
				break;
			}
			case 10:
				drawBanner(graphics, 240, this.soundImages[0].getHeight() + 20);
				graphics.drawImage(this.soundImages[0], (240 - this.soundImages[0].getWidth()) / 2,
					(320 - this.soundImages[0].getHeight() - 20) / 2 + 10, 0);
				if (!this.soundOn) {
					graphics.drawImage(this.soundImages[1], (240 - this.soundImages[1].getWidth()) / 2,
						(320 - this.soundImages[1].getHeight() - 20) / 2 + 10, 0);
				}
				break;
			case 11:
				drawBanner(graphics, 240, gameOverImage.getHeight() + 20);
				graphics.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2,
					(320 - gameOverImage.getHeight()) / 2, 0);
				break;
			case 15:
				graphics.setColor(0);
				// The dialogue box is a black band at the bottom, two font lines tall plus 40
				// pixels.
				graphics.fillRect(0, 320 - (font.getHeight() << 1) - 40, 240, (font.getHeight() << 1) + 40);
				parts = wrapText(bossLines[level][lineIndex], 220);

				for (int i = 0; i < parts.length; ++i) {
					drawOutlinedText(graphics, parts[i], 5, 320 - (font.getHeight() << 1) - 35 + i
							* font.getHeight(), 16777215, 0, 0);
				}
				break;
			case 16:
				graphics.setColor(0);
				graphics.fillRect(0, 320 - (font.getHeight() << 1) - 40, 240, (font.getHeight() << 1) + 40);
				parts = wrapText(this.endLines[this.level][lineIndex], 220);

				for (int idx = 0; idx < parts.length; ++idx) {
					drawOutlinedText(graphics, parts[idx], 5, 320 - (font.getHeight() << 1) - 35 + idx
							* font.getHeight(), 16777215, 0, 0);
				}
				break;
			case 17:
				graphics.setColor(0);
				graphics.fillRect(0, 320 - (font.getHeight() << 1) - 40, 240, (font.getHeight() << 1) + 40);
				parts = wrapText(this.guardLines[lineIndex], 220);

				for (int idx = 0; idx < parts.length; ++idx) {
					drawOutlinedText(graphics, parts[idx], 5, 320 - (font.getHeight() << 1) - 35 + idx
							* font.getHeight(), 16777215, 0, 0);
				}
				break;
			case 98:
				parts = wrapText("\u795e\u4e4b\u624b\u88ab\u5c0f\u5915\u6210\u529f\u6d88\u706d\u4e86\uff0c\u666e\u5929\u540c\u5e86\u3002\u5374\u6ca1\u6709\u4eba\u77e5\u9053\u5173\u4e8e\u771f\u5b9e\u7684\u529b\u91cf\u4e0e\u4e16\u754c\u672b\u65e5\u7684\u4efb\u4f55\u4e8b\u2026\u2026\u9664\u4e86\u5c0f\u5915\u2026\u2026", 220);
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);

				for (int idx = 0; idx < parts.length; ++idx) {
					drawOutlinedText(graphics, parts[idx], (240 - font.stringWidth(parts[idx])) / 2, 160
							- font.getHeight() + idx * font.getHeight(), 0xffffff, 0, 0);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 12: {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xff0000);
			int promptHeight = font.getHeight() + 10;
			graphics.fillRect(0, (320 - promptHeight) / 2, 240, promptHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", (240 - font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f")) / 2, (320 - font.getHeight()) / 2, 0);
			break;
		}
		case 13:
			// In the story scene, menuImages[0] scrolls left with logoIndex while menuImages[1]
			// slides in from the right edge as logoTick falls to -240; black bars fill above and
			// below.
			graphics.drawImage(this.menuImages[0], this.logoIndex, (320 - this.menuImages[0].getHeight()) / 2, 0);
			graphics.drawImage(this.menuImages[1], 240 + logoTick, (320 - this.menuImages[0].getHeight()) / 2, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, (320 - this.menuImages[0].getHeight()) / 2);
			graphics.fillRect(0, (320 + this.menuImages[0].getHeight()) / 2, 240, (320 - this.menuImages[0].getHeight()) / 2);

			for (int idx = 0; idx < this.lines.length; ++idx) {
				drawOutlinedText(graphics, this.lines[idx], 10, (320 + this.menuImages[0].getHeight()) / 2 + idx * font.getHeight(), 0xffffff, 13647111, 0);
			}

			break;
		case 14: {
			// The upgrade images load the first time this screen is drawn after each exit, because
			// leaving with -7 clears uiImages.
			if (this.uiImages[0] == null) {
				try {
					this.uiMenuImage = Image.createImage("/upui/uimenu.png");
					this.hghImage = Image.createImage("/upui/hgh.png");
				} catch (Exception e) {
					System.out.println(e);
				}

				for (int idx = 0; idx < this.uiImages.length; ++idx) {
					try {
						this.upImages[idx] = Image.createImage(("/upui/up" + idx + ".png"));
						this.uiImages[idx] = Image.createImage(("/upui/" + idx + ".png"));
					} catch (Exception e) {
						System.out.println(("is load " + idx + ".png  error"));
					}
				}
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(this.uiMenuImage, 0, 0, 20);
			graphics.drawImage(this.upImages[this.menuIndex], 120, 27, 17);
			graphics.drawImage(this.hghImage, 120, 27 + this.upImages[this.menuIndex].getHeight(), 17);
			// For row 4 the shown level is the stat plus 1, while the other rows show the stat as
			// stored.
			if (this.menuIndex == 4) {
				drawNumber(graphics, this.menuNumbers, Player.stats[this.menuIndex] + 1, 120 - this.upImages[this.menuIndex].getWidth() / 2 + 63, 0x22);
			} else {
				drawNumber(graphics, this.menuNumbers, Player.stats[this.menuIndex], 120 - this.upImages[this.menuIndex].getWidth() / 2 + 63, 0x22);
			}

			switch (this.menuIndex) {
			case 0:
				drawNumber(graphics, this.menuNumbers, player.maxHealth, 120 - this.upImages[this.menuIndex].getWidth() / 2 + 51, 0x31);
				break;
			case 1:
				drawNumber(graphics, this.menuNumbers, getBulletStat(Player.stats[1], 1) + 1, 120 - this.upImages[this.menuIndex].getWidth() / 2 + 51, 0x31);
				drawNumber(graphics, this.menuNumbers, getBulletStat(Player.stats[1], 3), 120 - this.upImages[this.menuIndex].getWidth() / 2 + 108, 0x31);
				drawNumber(graphics, this.menuNumbers, getBulletStat(Player.stats[1], 7), 120 - this.upImages[this.menuIndex].getWidth() / 2 + 189, 0x31);
				break;
			case 2:
				drawNumber(graphics, this.menuNumbers, player.speed, 120 - this.upImages[this.menuIndex].getWidth() / 2 + 63, 0x31);
				break;
			case 4:
				// Frames per gauge step, the same 15 - stats[4] that drawHud uses; with stats[4] =
				// 5 the screen shows 10.
				drawNumber(graphics, this.menuNumbers, 15 - Player.stats[4], 120 - this.upImages[this.menuIndex].getWidth() / 2 + 63, 0x31);
				break;
			default:
				break;
			}

			drawNumber(graphics, this.menuNumbers, Player.costOf(this.menuIndex), 120 - this.hghImage.getWidth() / 2 + 83, 27
					+ this.upImages[this.menuIndex].getHeight() + 10);
			drawNumber(graphics, this.menuNumbers, player.charge, 120 - this.hghImage.getWidth() / 2 + 166, 27
				+ this.upImages[this.menuIndex].getHeight() + 35);

			// Five columns sit at 240 / 5 × (idx + 1) = 48, 96, …, 240 less half an icon width.
			// The fill image is clipped to stats / maxStats of its height from the bottom: 3 of 10
			// on a 60-pixel image shows 18 pixels.
			for (int idx = 0; idx < this.iconCount; ++idx) {
				graphics.drawImage(this.uiImages[1], 240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - 2, 225, 3);
				graphics.setColor(0);
				graphics.setClip(240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - this.uiImages[2].getWidth() / 2 - 2, 160
						+ this.uiImages[2].getHeight() / 2 - this.uiImages[2].getHeight() * Player.stats[idx] / Player.maxStats[idx] + 65, this.uiImages[2].getWidth(),
						this.uiImages[2].getHeight() * Player.stats[idx] / Player.maxStats[idx]);
				graphics.drawImage(this.uiImages[2], 240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - 2, 225, 3);
				// uiImages[4] and [3] are strips of five labels; each column shows its own slice,
				// with the selected column taken from the [3] strip.
				graphics.setClip(240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - 10 - this.uiImages[1].getWidth() / 2, 160
						+ this.uiImages[1].getHeight() / 2 - this.uiImages[4].getHeight() + 65, this.uiImages[4].getWidth() / this.iconCount,
						this.uiImages[4].getHeight());
				if (this.menuIndex != idx) {
					graphics.drawImage(this.uiImages[4], 240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - 10 - this.uiImages[1].getWidth() / 2
							- this.uiImages[4].getWidth() / this.iconCount * idx, 160
							+ this.uiImages[1].getHeight() / 2 - this.uiImages[4].getHeight() + 65, 20);
				} else {
					graphics.drawImage(this.uiImages[3], 240 / this.iconCount * (idx + 1) - this.uiImages[1].getWidth() / 2 - 10 - this.uiImages[1].getWidth() / 2
							- this.uiImages[3].getWidth() / this.iconCount * idx, 160
							+ this.uiImages[1].getHeight() / 2 - this.uiImages[3].getHeight() + 65, 20);
				}

				graphics.setClip(0, 0, 240, 320);
			}
			break;
		}
		case 18: {
			String[] parts = wrapText(this.endingText[this.endingIndex], 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);

			for (int j = 0; j < parts.length; ++j) {
				drawOutlinedText(graphics, parts[j], 10, 160 - font.getHeight() + j * font.getHeight(), 0xffffff, 0, 0);
			}

			// The post-increment keeps each text up for 61 paints; after the last one, startLevel
			// moves level 0 on to level 1.
			if (this.endingTick++ >= 60) {
				++this.endingIndex;
				this.endingTick = 0;
				if (this.endingIndex >= this.endingText.length) {
					this.startLevel();
					this.endingIndex = 0;
					state = 2;
				}
			}
			break;
		}
		case 100:
			graphics.setColor(0);
			graphics.drawString(("\u8fdb\u5165\u7b2c" + this.level + "\u5173"), (240 - font.stringWidth(("\u8fdb\u5165\u7b2c" + this.level + "\u5173"))) / 2, 160, 0);
			break;
		default:
			break;
		}
		// These counters run in paint, so their delays are counted in painted frames; textIndex is
		// shared with the story scene.
		if (pendingBossTalk) {
			++this.textIndex;
			if (this.textIndex > 40) {
				this.textIndex = 0;
				state = 15;
				pendingBossTalk = false;
			}
		}

		if (pendingEnd) {
			++this.textIndex;
			if (this.textIndex > 60) {
				this.textIndex = 0;
				pendingEnd = false;
				// Ending level 0 zeroes the five stats and firstRun so that level 1 starts from
				// base role values; saveRoleStats then stores the stats before the fade to the
				// next level.
				if (this.level == 0) {
					Player.stats[0] = 0;
					Player.stats[1] = 0;
					Player.stats[2] = 0;
					Player.stats[3] = 0;
					Player.stats[4] = 0;
					firstRun = false;
					player.maxHealth = player.health = getRoleStat(0, 1);
					player.speed = getRoleStat(0, 2);
				}

				saveRoleStats();
				this.setScene(98);
			}
		}

		// The main menu is the only state drawn without the soft-key bar, and the bar appears only
		// once loaded.
		if (state != 1) {
			this.drawSoftKeys(graphics);
		}

		if (!this.canDraw) {
			this.drawFade(graphics);
		}

	}

	final protected void keyPressed(int keyCode) {
		// The code treats -6 and -7 as the left and right soft keys, -5 as fire, -1 to -4 as up,
		// down, left and right, and 48 to 57 as the digits '0' to '9'.
		if (!this.canDraw) {
			return;
		}
		keyCode:
		switch (state) {
		case 1:
			// The first key press skips the title intro to its end, the second starts the slide,
			// and only after the slide do keys move or pick menu items.
			if (!this.slideDone) {
				this.sweepX = this.menuImages[1].getWidth() / 2;
				this.sweepY = this.menuImages[3].getHeight() / 2;
				return;
			}

			if (!this.slideStarted) {
				this.slideStarted = true;
				return;
			}

			if (this.slideX >= 240 - this.menuImages[1].getWidth()) {
				switch (keyCode) {
				case -6:
				case -5:
				case 53:
					switch (this.cursor) {
					case 0:
						// New game: on the first run it starts at level 0; otherwise at level 1
						// with the saved stats. Both go through the story scene first.
						if (firstRun) {
							this.level = 0;
						} else {
							this.level = 1;
							loadRoleStats();
						}

						this.setScene(13);
						break keyCode;
					case 1:
						this.soundImages = new Image[2];
						this.soundImages[0] = loadImage("/ui/sound.png");
						this.soundImages[1] = loadImage("/ui/on.png");
						state = 5;
						break keyCode;
					case 2:
						this.scrollY = 0;
						this.lines = wrapText(this.helpText, 220);
						state = 3;
						break keyCode;
					case 3:
						this.scrollY = 0;
						this.lines = wrapText(this.readText("/cons/developers.cons"), 220);
						state = 6;
						break keyCode;
					case 4:
						this.scrollY = 0;
						this.lines = wrapText(this.readText("/cons/about.cons"), 220);
						state = 7;
						break keyCode;
					case 5:
						this.midlet.destroyApp(true);
						this.midlet.notifyDestroyed();
						return;
					default:
						return;
					}
				case -2:
				case 56:
					// The cursor wraps across the six main-menu rows in both directions.
					if (this.cursor < menuIndices.length - 1) {
						++this.cursor;
					} else {
						this.cursor = 0;
					}
					break;
				case -1:
				case 50:
					if (this.cursor > 0) {
						--this.cursor;
					} else {
						this.cursor = menuIndices.length - 1;
					}
					break;
				default:
					break;
				}

				return;
			}
			break;
		case 2:
			switch (keyCode) {
			// Right soft key: open the upgrade screen (state 14) and switch to the menu music if
			// sound is on.
			case -7:
				if (this.soundOn && this.midi != null) {
					this.midi.stop();
					this.midi = null;
					this.midi = new MidiPlayer("/music/menu.mid", "audio/midi");
					this.midi.play();
				}

				this.softKeyImages = null;
				state = 14;
				break keyCode;
			case -6:
				if (this.soundOn && this.midi != null) {
					this.midi.stop();
					this.midi = null;
					this.midi = new MidiPlayer("/music/menu.mid", "audio/midi");
					this.midi.play();
				}

				this.menuImages = new Image[1];
				this.menuImages[0] = loadImage("/ui/menufont1.png");
				this.cursor = 0;
				this.loadSoftKeyImages();
				state = 8;
				break keyCode;
			case -5:
			case 51:
				player.regenerate();
				break keyCode;
			case -4:
			case 54:
				player.setMove(3);
				player.getAnim().play(2);
				break keyCode;
			case -3:
			case 52:
				player.setMove(1);
				player.getAnim().play(1);
				break keyCode;
			case -2:
			case 56:
				player.setMove(0);
				player.getAnim().play(0);
				break keyCode;
			case -1:
			case 50:
				player.setMove(2);
				player.getAnim().play(0);
				break keyCode;
			case 48:
				// bomb: flash the screen and hit every visible enemy
				if (!Player.invulnerable && bombs > 0) {
					Player.fogMask = new int[76800];

					for (int idx = 0; idx < Player.fogMask.length; ++idx) {
						Player.fogMask[idx] = -1;
					}

					for (int idx = 0; idx < enemies.size(); ++idx) {
						Enemy enemy;
						if (!(enemy = (Enemy) enemies.elementAt(idx)).dead && !enemy.hit && enemy.active) {
							enemy.takeDamage(100);
						}
					}

					--bombs;
					Player.invulnerable = true;
				}
				break;
			case 49:
				break keyCode;
			default:
				break;
			}

			return;
		case 3:
		case 6:
		case 7:
		case 9:
			switch (keyCode) {
			case -7:
			case -6:
				this.soundImages = null;
				this.softKeyImages = null;
				// Returns to the screen that opened this page: mode is 1 from the main menu, 8
				// from the in-game menu, and 2 for the first-play help.
				state = this.mode;
				System.gc();
				break;
			case -2:
			case 56:
				// Scrolling stops once the last eight lines are showing.
				if (this.scrollY < this.lines.length - 8) {
					++this.scrollY;
					break keyCode;
				}
				break;
			case -1:
			case 50:
				if (this.scrollY > 0) {
					--this.scrollY;
					break keyCode;
				}
				break;
			default:
				break;
			}

			return;
		case 5:
		case 10:
			switch (keyCode) {
			case -7:
			case -6:
				this.soundImages = null;
				state = this.mode;
				System.gc();
				break;
			case -4:
			case -3:
				// Left and right toggle sound; turning it on starts the menu music, turning it off
				// stops and drops the player.
				this.soundOn = !this.soundOn;
				if (this.soundOn) {
					this.midi = new MidiPlayer("/music/menu.mid", "audio/midi");
					this.midi.play();
					break keyCode;
				}

				if (this.midi != null) {
					this.midi.stop();
					this.midi = null;
					System.gc();
					break keyCode;
				}
				break;
			default:
				break;
			}

			return;
		case 8:
			switch (keyCode) {
			case -7:
				this.menuImages = null;
				if (this.soundOn && this.midi != null) {
					this.midi.stop();
					this.midi = null;
					this.midi = new MidiPlayer("/music/fight.mid", "audio/midi");
					this.midi.play();
				}

				this.softKeyImages = null;
				System.gc();
				state = 2;
				break keyCode;
			case -6:
			case -5:
			case 53:
				switch (this.cursor) {
				case 0:
					this.menuImages = null;
					if (this.soundOn && this.midi != null) {
						this.midi.stop();
						this.midi = null;
						this.midi = new MidiPlayer("/music/fight.mid", "audio/midi");
						this.midi.play();
					}

					this.softKeyImages = null;
					System.gc();
					state = 2;
					return;
				case 1:
					// mode records the in-game menu so that the sound and help pages return to it.
					this.mode = state;
					this.soundImages = new Image[2];
					this.soundImages[0] = loadImage("/ui/sound.png");
					this.soundImages[1] = loadImage("/ui/on.png");
					state = 10;
					return;
				case 2:
					this.mode = state;
					this.scrollY = 0;
					this.lines = wrapText(this.helpText, 220);
					state = 9;
					return;
				case 3:
					this.setScene(1);
					break;
				default:
					break;
				}
				break keyCode;
			case -2:
			case 56:
				if (this.cursor < this.subMenuIndices.length - 1) {
					++this.cursor;
				} else {
					this.cursor = 0;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					--this.cursor;
				} else {
					this.cursor = this.subMenuIndices.length - 1;
				}
				break keyCode;
			default:
				break;
			}

			return;
		case 11:
			switch (keyCode) {
			case -7:
				// Right soft key goes to the main menu with stage progress cleared; left soft key
				// replays the level through a fade.
				stage.progress = 0;
				this.setScene(1);
				break;
			case -6:
				this.setScene(2);
				break keyCode;
			default:
				break;
			}
			return;
		case 12:
			// Any key leaves the prompt; only the left soft key turns music on.
			switch (keyCode) {
			case -7:
				this.soundOn = false;
				break;
			case -6:
				this.soundOn = true;
				this.midi = new MidiPlayer("/music/menu.mid", "audio/midi");
				this.midi.play();
				break;
			default:
				break;
			}

			this.setScene(1);
			return;
		case 13:
			switch (keyCode) {
			case -7:
			case -5:
				// Fire or the right soft key shows the next story entry; after the last one, or
				// with the left soft key, the level fades in.
				++this.textIndex;
				if (this.textIndex >= this.storyLines.length) {
					this.setScene(2);
					this.textIndex = 0;
					break keyCode;
				}

				this.lines = wrapText(this.storyLines[this.textIndex], 220);
				break;
			case -6:
				this.setScene(2);
				break keyCode;
			default:
				break;
			}
			return;
		case 14:
			switch (keyCode) {
			case -7:
				this.softKeyImages = null;

				for (int idx = 0; idx < this.uiImages.length; ++idx) {
					this.uiImages[idx] = null;
				}

				state = 2;
				break keyCode;
			case -6:
				// Left soft key buys the selected upgrade through Player; left and right keys move
				// between the five rows without wrapping.
				switch (this.menuIndex) {
				case 0:
					player.upgradeHealth();
					return;
				case 1:
					player.upgradeStage();
					return;
				case 2:
					player.upgradeSpeed();
					return;
				case 3:
					player.upgradeBombs();
					return;
				case 4:
					player.upgradeGauge();
					break;
				default:
					break;
				}
				break keyCode;
			case -4:
				if (this.menuIndex < 4) {
					++this.menuIndex;
				}
				break;
			case -3:
				if (this.menuIndex > 0) {
					--this.menuIndex;
					break keyCode;
				}
				break;
			default:
				break;
			}

			return;
		case 15:
			switch (keyCode) {
			case -5:
				// The check before the increment stops lineIndex from going past the end; after
				// the last line it resets to 0 and play resumes.
				if (bossLines[this.level].length > lineIndex) {
					++lineIndex;
				}

				if (bossLines[this.level].length <= lineIndex) {
					lineIndex = 0;
					state = 2;
				}
				break;
			default:
				break;
			}
			return;
		case 16:
			switch (keyCode) {
			case -5:
				if (this.endLines[this.level].length > lineIndex) {
					++lineIndex;
				}

				// Closing the post-boss dialogue sets pendingEnd, which leads to the save and fade
				// in paint 61 frames later.
				if (this.endLines[this.level].length <= lineIndex) {
					lineIndex = 0;
					state = 2;
					pendingEnd = true;
				}
				break;
			default:
				break;
			}
			return;
		case 17:
			switch (keyCode) {
			case -5:
				if (this.guardLines.length > lineIndex) {
					++lineIndex;
				}

				if (this.guardLines.length <= lineIndex) {
					lineIndex = 0;
					state = 2;
				}
				break;
			default:
				break;
			}
			break;
		case 98:
			this.setScene(1);
			return;
		// The level picker changes level with left and right (not below 0) and replays the chosen
		// level with fire.
		case 100:
			switch (keyCode) {
			case -6:
			case -5:
			case 53:
				this.restartLevel();
				break;
			case -4:
			case 54:
				++this.level;
				break keyCode;
			case -3:
			case 52:
				if (this.level != 0) {
					--this.level;
				}
				break keyCode;
			default:
				break;
			}
			return;
		default:
			break;
		}

	}

	/**
	 * A release stops the player only if it matches the current direction, so releasing an old key
	 * after pressing a new one keeps the new movement.
	 */
	final protected void keyReleased(int keyCode) {
		switch (state) {
		case 2:
			switch (keyCode) {
			case -4:
			case 54:
				if (player.getMove() == 3) {
					player.setMove(4);
					player.getAnim().play(0);
				}
				break;
			case -3:
			case 52:
				if (player.getMove() == 1) {
					player.setMove(4);
					player.getAnim().play(0);
					return;
				}
				break;
			case -2:
			case 56:
				if (player.getMove() == 0) {
					player.setMove(4);
					player.getAnim().play(0);
					return;
				}
				break;
			case -1:
			case 50:
				if (player.getMove() == 2) {
					player.setMove(4);
					player.getAnim().play(0);
					return;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Each loop asks for a repaint, updates the game when no fade is running, removes dead
	 * objects, checks the license, and waits until at least 50 ms have passed, which gives up to
	 * 20 frames a second.
	 */
	public final void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			this.repaint();
			if (canDraw) {
				switch (state) {
				case 1:
					if (this.menuImages != null) {
						if (this.frameTick >= 3) {
							this.frameTick = 0;
						} else {
							++this.frameTick;
						}

						// The sweep grows 2 pixels per frame to half the title width and half the
						// key image height; reaching both marks the intro done.
						this.sweepX = this.sweepX >= this.menuImages[1].getWidth() / 2 ? this.sweepX : this.sweepX + 2;
						this.sweepY = this.sweepY >= this.menuImages[3].getHeight() / 2 ? this.sweepY : this.sweepY + 2;
						if (this.sweepX >= this.menuImages[1].getWidth() / 2 && this.sweepY >= this.menuImages[3].getHeight() / 2) {
							this.slideDone = true;
						}

						if (this.slideStarted) {
							// slideX jumps 200 at a time and is then clamped to 240 - width + 15,
							// which passes the threshold in keyPressed that lets menu keys act.
							if (this.slideX < 240 - this.menuImages[1].getWidth() + 15) {
								this.slideX += 200;
								break;
							}

							this.loadSoftKeyImages();
							this.slideX = 240 - this.menuImages[1].getWidth() + 15;
						}
					}
					break;
				case 2:
					// On the first play frame the help text opens as state 9 with mode set to 2,
					// so closing it returns to play.
					if (this.introPending) {
						this.mode = state;
						this.scrollY = 0;
						this.lines = wrapText(this.helpText, 220);
						this.loadSoftKeyImages();
						state = 9;
						this.introPending = false;
					}

					if (player.dead) {
						gameOverImage = loadImage("/ui/gameover.png");
						state = 11;
						this.loadSoftKeyImages();
						break;
					}

					// spawners wait their delay, then release their enemy group count times
					for (int idx = 0; idx < this.spawners.size(); ++idx) {
						Spawner spawner = (Spawner) this.spawners.elementAt(idx);
						// A spawner waits its delay, then releases its group count times, once
						// every group field 2 frames; each release creates one enemy of type group
						// field 1 for each member position.
						if (spawner.delay > 0) {
							spawner.delay--;
						} else if (spawner.count > 0) {
							if (spawner.timer < getGroupStat(spawner.groupId, 2)) {
								spawner.timer++;
							} else {
								int group;
								int enemyType = getGroupStat(group = spawner.groupId, 1);

								for (int idx1 = 0; idx1 < groupX[group].length; ++idx1) {
									Enemy enemy;
									(enemy = new Enemy(enemyType)).posX = groupX[group][idx1];
									enemy.posY = groupY[group][idx1];
									// A nonzero group field 4 marks boss members and queues the
									// boss dialogue from its first line.
									enemy.boss = getGroupStat(group, 4) != 0;
									if (enemy.boss) {
										pendingBossTalk = true;
										lineIndex = 0;
									}

									enemies.addElement(enemy);
								}

								spawner.count--;
								spawner.timer = 0;
							}
						}
					}

					for (int idx = 0; idx < shotCounters.length; ++idx) {
						// A counter that reaches its timer fires a volley and resets; because the
						// ++ below still runs, volleys come every shotTimers[idx] frames. The
						// spread uses the same even and odd rules as spawnShots.
						if (shotCounters[idx] >= shotTimers[idx]) {
							shotCounters[idx] = 0;
							int attackId;
							int shotCount = getBulletStat(attackId = player.getAttack(idx), 5);
							int shotSpacing = getBulletStat(attackId, 6);

							for (int idx1 = 0; idx1 < shotCount; ++idx1) {
								playerShots.addElement(new Shot(attackId, true));
								Shot shot = (Shot) playerShots.elementAt(playerShots.size() - 1);
								if (shotCount % 2 == 0) {
									if (idx1 % 2 == 0) {
										shot.setAngle(shot.angle - shotSpacing / 2 - shotSpacing * (idx1 / 2));
									} else {
										shot.setAngle(shot.angle + shotSpacing / 2 + shotSpacing * (idx1 / 2));
									}
								} else if (idx1 != 0) {
									if (idx1 % 2 == 1) {
										shot.setAngle(shot.angle - shotSpacing * (idx1 / 2 + 1));
									} else {
										shot.setAngle(shot.angle + shotSpacing * ((idx1 - 1) / 2 + 1));
									}
								}

								// Player shots start at the player's position minus the stage
								// offset.
								shot.setPosition(player.posX - stage.offsetX, player.posY - stage.offsetY);
							}
						}

						++shotCounters[idx];
					}

					for (int idx = 0; idx < playerShots.size(); ++idx) {
						Shot shot;
						(shot = (Shot) playerShots.elementAt(idx)).update();
						// A shot damages at most one enemy, the first live one it overlaps in list
						// order, and is then marked hit.
						if (!shot.dead && !shot.hit) {
							for (int idx1 = 0; idx1 < enemies.size(); ++idx1) {
								Enemy enemy;
								if (!(enemy = (Enemy) enemies.elementAt(idx1)).dead && !enemy.hit && enemy.active && shot.collidesWith(enemy)) {
									enemy.takeDamage(shot.damage);
									shot.hit = true;
									break;
								}
							}
						}
					}

					for (int idx = 0; idx < enemyShots.size(); ++idx) {
						Shot shot;
						(shot = (Shot) enemyShots.elementAt(idx)).update();
						if (!shot.dead && !shot.hit) {
							// The hit timer keeps the player from taking damage again at once;
							// while invulnerable, every live enemy shot is marked hit.
							if (player.getHitTimer() <= 0 && shot.collidesWith(player)) {
								player.takeDamage(shot.damage);
								shot.hit = true;
							}

							if (Player.invulnerable) {
								shot.hit = true;
							}
						}
					}

					if (enemies.size() > 0) {
						for (int idx = 0; idx < enemies.size(); ++idx) {
							Enemy enemy;
							(enemy = (Enemy) enemies.elementAt(idx)).update();
							// Touching an enemy does 1 damage, under the same hit-timer rule.
							if (!enemy.hit && !enemy.dead && player.getHitTimer() <= 0 && enemy.collidesWith(player)) {
								player.takeDamage(1);
							}
						}
					}

					if (drops.size() > 0) {
						for (int idx = 0; idx < drops.size(); ++idx) {
							Drop drop;
							(drop = (Drop) drops.elementAt(idx)).update();
							if (!drop.dead && drop.collidesWith(player)) {
								// A drop raises HGH only while it stays below stageCount - 1, but
								// the drop is always consumed.
								if (player.getHghCount() < player.stageCount - 1) {
									player.addHgh(1);
								}

								drop.dead = true;
							}
						}
					}

					stage.moveTiles(speedStep);
					player.update();
					break;
				case 13:
					if (this.logoIndex > -(this.menuImages[0].getWidth() - 240)) {
						--this.logoIndex;
					}

					if (this.logoTick > -240) {
						this.logoTick -= 2;
					}

					this.scrollY -= 2;
					break;
				default:
					break;
				}
			}

			// Cleanup runs every loop, even during fades. elementAt(idx - removed) accounts for
			// the elements already removed in this pass.
			int removed = 0;

			for (int idx = 0; idx < enemies.size(); ++idx) {
				Enemy enemy;
				if ((enemy = (Enemy) enemies.elementAt(idx - removed)).dead) {
					// keep the shots' target indexes in step with the shrinking list
					for (int idx1 = 0; idx1 < playerShots.size(); ++idx1) {
						Shot shot;
						// targetIndex is 1-based, with 0 meaning no target: when the enemy at
						// position 2 is removed, a shot aiming at 3 loses its target and one
						// aiming at 5 moves to 4.
						if ((shot = (Shot) playerShots.elementAt(idx1)).targetIndex - 1 == idx - removed) {
							shot.targetIndex = 0;
						} else if (shot.targetIndex - 1 > idx - removed) {
							--shot.targetIndex;
						}
					}

					// A boss death from level 5 up saves the stats and shows the final text at
					// once; lower levels use bossFlags to pick the dialogue or pendingEnd.
					if (enemy.boss) {
						if (this.level >= 5) {
							saveRoleStats();
							state = 98;
						} else if (bossFlags[this.level]) {
							lineIndex = 0;
							state = 16;
						} else {
							pendingEnd = true;
						}
					}

					enemies.removeElementAt(idx - removed);
					++removed;
				}
			}

			removed = 0;

			int idx;
			Shot shot;
			for (idx = 0; idx < playerShots.size(); ++idx) {
				if ((shot = (Shot) playerShots.elementAt(idx - removed)).dead) {
					playerShots.removeElementAt(idx - removed);
					++removed;
				}
			}

			removed = 0;

			for (idx = 0; idx < enemyShots.size(); ++idx) {
				if ((shot = (Shot) enemyShots.elementAt(idx - removed)).dead) {
					enemyShots.removeElementAt(idx - removed);
					++removed;
				}
			}

			removed = 0;

			for (idx = 0; idx < this.spawners.size(); ++idx) {
				Spawner spawner;
				if ((spawner = (Spawner) this.spawners.elementAt(idx - removed)).count <= 0) {
					this.spawners.removeElementAt(idx - removed);
					++removed;
				}
			}

			if (drops.size() > 0) {
				removed = 0;

				for (idx = 0; idx < drops.size(); ++idx) {
					Drop drop;
					if ((drop = (Drop) drops.elementAt(idx - removed)).dead) {
						drops.removeElementAt(idx - removed);
						++removed;
					}
				}
			}

			System.gc();
			// The license is checked once during level 1 after the stage has moved past progress
			// 2; success saves gameFinished so the check is skipped on later runs, and failure
			// closes the program.
			if (state == 2 && this.level == 1 && !licensed && !gameFinished && stage.progress >= 2) {
				if (licensed = License.verify(this.midlet, this, licenseMessage, "136", "22", "03", "01", 40)) {
					gameFinished = true;
					saveLicenseState();
				} else {
					this.midlet.destroyApp(true);
					this.midlet.notifyDestroyed();
				}
			}

			// Yields until more than 50 ms have passed since the frame started.
			while (System.currentTimeMillis() - frameStart <= 50L) {
				Thread.yield();
			}
		}
	}

	/**
	 * Needs player set first. The banner timers restart at 40, a new Stage is made for the level,
	 * and the player is placed at bottom centre (vertical stages) or at the left edge (horizontal
	 * stages), adjusted by the centre of its animation bounds.
	 */
	private void loadLevel() {
		this.starTimer = 40;
		this.textTimer = 40;
		stage = new Stage(this.level, true);
		stage.offsetX = 0;
		stage.offsetY = 0;
		if (stage.isVertical()) {
			player.setPosition(120 + (player.getAnim().getLeft() + player.getAnim().getRight()) / 2,
					320 - (player.getAnim().getTop() + player.getAnim().getBottom()) / 2 - 50);
		} else {
			player.setPosition((player.getAnim().getLeft() + player.getAnim().getRight()) / 2 + 50,
					160 - (player.getAnim().getTop() + player.getAnim().getBottom()) / 2);
		}

		// HUD sprites are made only when missing, so those that releaseLevel keeps are reused by
		// the next level.
		if (starFont == null) {
			starFont = new ImageSprite("/ui/starfont.png");
		}

		if (this.starNumbers == null) {
			this.starNumbers = new NumberSprite("/ui/starnum.png", 21, 19);
		}

		if (this.hpFrame == null) {
			this.hpFrame = new ImageSprite("/ui/hp.png");
		}

		if (this.hpBar == null) {
			this.hpBar = new ImageSprite("/ui/hps.png");
		}

		if (this.levelIcon == null) {
			this.levelIcon = new ImageSprite("/ui/lv.png");
		}

		if (this.symbolIcon == null) {
			this.symbolIcon = new ImageSprite("/ui/symbol.png");
		}

		if (smallNumbers == null) {
			smallNumbers = new NumberSprite("/ui/smallnum.png", 14, 7);
		}

		if (bigNumbers == null) {
			bigNumbers = new NumberSprite("/ui/bignum.png", 12, 10);
		}

		if (this.menuNumbers == null) {
			this.menuNumbers = new NumberSprite("/upui/menu_num.png", 9, 9);
		}

		if (this.bombIcon == null) {
			this.bombIcon = new ImageSprite("/ui/bome.png");
		}

		byte[] mapData;
		// "/map/<level>.map" holds a 2-byte count and rows of two 16-bit values; each row becomes
		// one Spawner added to the list, which releaseLevel clears.
		int count = (mapData = loadBytes(5, ("/map/" + this.level + ".map")))[0] << 8 | mapData[1] & 255;
		int stride = statSizes[5] - statOffsets[5];

		for (int idx = 0; idx < count; ++idx) {
			this.spawners.addElement(new Spawner(readMapValue(mapData, stride, idx, 0), readMapValue(mapData, stride, idx, 1)));
		}

	}

	/**
	 * Expects a loaded level, since the HUD sprites and stage are released without null checks.
	 * starFont, starNumbers, menuNumbers and bombIcon are kept; all entities and both caches are
	 * cleared.
	 */
	private void releaseLevel() {
		this.hpFrame.release();
		this.hpFrame = null;
		this.hpBar.release();
		this.hpBar = null;
		this.levelIcon.release();
		this.levelIcon = null;
		this.symbolIcon.release();
		this.symbolIcon = null;
		smallNumbers.image.release();
		smallNumbers = null;
		bigNumbers.image.release();
		bigNumbers = null;
		player = null;
		enemies.removeAllElements();
		drops.removeAllElements();
		playerShots.removeAllElements();
		enemyShots.removeAllElements();
		this.spawners.removeAllElements();
		stage.release();
		stage = null;
		imageCount = 0;

		for (int idx = 0; idx < 50; ++idx) {
			imageNames[idx] = null;
			imageCache[idx] = null;
			imageRefs[idx] = 0;
		}

		spriteCount = 0;

		for (int idx = 0; idx < 50; ++idx) {
			spriteNames[idx] = null;
			spriteCache[idx] = null;
			spriteRefs[idx] = 0;
		}

	}

	public static void drawImage(Graphics graphics, ImageSprite sprite, int x, int y, int anchor) {
		graphics.drawImage(sprite.getImage(), x, y, 0);
	}

	/**
	 * Lowers the count for a cached name; at zero the later entries move down one slot, so that
	 * the used entries stay packed at the front.
	 */
	public static void releaseImage(String name) {
		for (int idx = 0; idx < imageCount; ++idx) {
			if (name.equals(imageNames[idx])) {
				--imageRefs[idx];
				if (imageRefs[idx] > 0) {
					return;
				}

				for (int idx1 = idx; idx1 < imageCount - 1; ++idx1) {
					imageNames[idx1] = imageNames[idx1 + 1];
					imageCache[idx1] = imageCache[idx1 + 1];
					imageRefs[idx1] = imageRefs[idx1 + 1];
				}

				--imageCount;
				imageNames[imageCount] = null;
				imageCache[imageCount] = null;
				imageRefs[imageCount] = 0;
				System.gc();
				return;
			}
		}

	}

	/**
	 * Looks up the lower-cased name and, on a hit, adds a reference. On a miss it loads the image
	 * under the name as given and caches it even when the load gave null; with all 50 slots full
	 * it returns null.
	 */
	public static Image getCachedImage(String name) {
		String lowerName = name.toLowerCase();

		for (int idx = 0; idx < imageCount; ++idx) {
			if (lowerName.compareTo(imageNames[idx]) == 0) {
				++imageRefs[idx];
				return imageCache[idx];
			}
		}

		if (imageCount < 50) {
			imageNames[imageCount] = lowerName;
			imageRefs[imageCount] = 1;
			imageCache[imageCount] = loadImage(name);
			++imageCount;
			return imageCache[imageCount - 1];
		} else {
			return null;
		}
	}

	/**
	 * Shares one SpriteSheet per name with reference counts; a new sheet is built from name +
	 * ".sprite" and imageName + ".png", and a full cache returns null.
	 */
	public static SpriteSheet getSprite(String name, String imageName) {
		String lowerName = name.toLowerCase();

		for (int idx = 0; idx < spriteCount; ++idx) {
			if (lowerName.compareTo(spriteNames[idx]) == 0) {
				++spriteRefs[idx];
				return spriteCache[idx];
			}
		}

		if (spriteCount < 50) {
			spriteNames[spriteCount] = name;
			spriteRefs[spriteCount] = 1;
			spriteCache[spriteCount] = new SpriteSheet((name + ".sprite"), (imageName + ".png"));
			++spriteCount;
			return spriteCache[spriteCount - 1];
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the resource cannot be read, so callers have to handle a missing image.
	 */
	private static Image loadImage(String name) {
		Image image = null;

		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			System.out.println(name + " = null");
		}

		return image;
	}

	private static byte[] loadBytes(int index, String path) {
		byte[] bytes = null;

		try {
			InputStream resourceAsStream;
			if ((resourceAsStream = GameCanvas.class.getResourceAsStream(path)) != null) {
				byte[] header = new byte[2];
				resourceAsStream.read(header);
				int count;
				// 2-byte record count followed by count rows of 16-bit values
				(bytes = new byte[((count = header[0] << 8 | header[1] & 255) * (statSizes[index] - statOffsets[index]) << 1) + 2])[0] = header[0];
				bytes[1] = header[1];
				resourceAsStream.read(bytes, 2, bytes.length - 2);
			}

			resourceAsStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	public static String getRoleString(int row, int col) {
		return roleStrings[row][col];
	}

	public static String getEnemyString(int row, int col) {
		return enemyStrings[row][col];
	}

	public static String getBulletString(int row, int col) {
		return bulletStrings[row][col];
	}

	/**
	 * Values are big-endian and signed, from -32768 to 32767. The offset skips the 2-byte header:
	 * with stride 2, row 3, column 1 gives 12 + 2 + 2 = 16.
	 */
	private static int readMapValue(byte[] bytes, int stride, int row, int col) {
		int offset = (row * stride << 1) + (col << 1) + 2;
		return bytes[offset] << 8 | bytes[offset + 1] & 255;
	}

	/**
	 * Same layout with 11 values per bullet row: id 2, field 7 reads from byte 44 + 14 + 2 = 60.
	 */
	public static int getBulletStat(int id, int field) {
		int offset = (id * (statSizes[4] - statOffsets[4]) << 1) + (field << 1) + 2;
		return bulletData[offset] << 8 | bulletData[offset + 1] & 255;
	}

	public static int getEnemyStat(int id, int field) {
		int offset = (id * (statSizes[1] - statOffsets[1]) << 1) + (field << 1) + 2;
		return enemyData[offset] << 8 | enemyData[offset + 1] & 255;
	}

	public static int getGroupStat(int id, int field) {
		int offset = (id * (statSizes[3] - statOffsets[3]) << 1) + (field << 1) + 2;
		return groupData[offset] << 8 | groupData[offset + 1] & 255;
	}

	public static int getPathStat(int id, int field) {
		int offset = (id * (statSizes[2] - statOffsets[2]) << 1) + (field << 1) + 2;
		return pathData[offset] << 8 | pathData[offset + 1] & 255;
	}

	public static int getRoleStat(int id, int field) {
		int offset = (id * (statSizes[0] - statOffsets[0]) << 1) + (field << 1) + 2;
		return roleData[offset] << 8 | roleData[offset + 1] & 255;
	}

	/**
	 * Reads the whole resource as UTF-8 and trims it; any failure gives an empty string.
	 */
	private String readText(String path) {
		String text = "";

		try {
			InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			int read;
			while ((read = resourceAsStream.read()) != -1) {
				stream.write(read);
			}

			resourceAsStream.close();
			text = new String(stream.toByteArray(), "UTF-8");
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text.trim();
	}

	/**
	 * The remainder after the last delimiter is always added, so "1,2,3" gives three parts and
	 * text with no delimiter gives one.
	 */
	public static String[] splitString(String text, char delimiter) {
		Vector parts = new Vector();

		int delimPos;
		while ((delimPos = text.indexOf(delimiter)) > 0) {
			parts.addElement(text.substring(0, delimPos));
			text = text.substring(delimPos + 1);
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];

		for (int idx = 0; idx < parts.size(); ++idx) {
			result[idx] = (String) parts.elementAt(idx);
		}

		parts.removeAllElements();
		return result;
	}

	/**
	 * Fields end at each '|' and fill the table row by row: with 2 columns, "a|b|c|d|" gives
	 * {a,b},{c,d}. Text after the last '|' is ignored, and the file may hold at most rows × cols
	 * fields.
	 */
	private String[][] readTable(String path, int rows, int cols) {
		String[][] table = new String[rows][cols];
		String text = this.readText(path);
		int tableIndex = 0;
		int start = 0;

		for (int pos = 0; pos < text.length(); ++pos) {
			if (text.charAt(pos) == '|') {
				table[tableIndex / cols][tableIndex % cols] = new String(text.substring(start, pos));
				++tableIndex;
				start = pos + 1;
			}
		}

		return table;
	}

	private static String[] wrapText(String text, int width) {
		int start = 0;
		int lastBreak = 0;
		int currentWidth = 0;
		Vector lines = new Vector(90);

		for (int idx = 0; idx < text.length(); ++idx) {
			// A line ends before the character that pushes its width past 220 pixels, and that
			// character starts the next line; a '\n' ends the line and is dropped.
			if ((currentWidth += font.charWidth(text.charAt(idx))) > 220 || text.charAt(idx) == '\n') {
				lastBreak = idx;
				lines.addElement(new String(text.substring(start, lastBreak)));
				start = idx;
				if (text.charAt(idx) == '\n') {
					++start;
				}

				if (text.charAt(idx) == '\n') {
					currentWidth = 0;
				} else {
					currentWidth = font.charWidth(text.charAt(idx));
				}
			}
		}

		// The text from the last break is the final line, with a leading newline skipped; empty
		// text gives an empty array.
		if (lastBreak < text.length()) {
			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}

			lines.addElement(new String(text.substring(lastBreak, text.length())));
		}

		String[] result = new String[lines.size()];

		for (int idx = 0; idx < lines.size(); ++idx) {
			result[idx] = (String) lines.elementAt(idx);
		}

		return result;
	}

	/**
	 * Returns the pixel width of the number, not the digit count: 0 to 9 count as one digit, so
	 * 100 gives 3 × digitWidth.
	 */
	private static int digitCount(NumberSprite sprite, int value) {
		int limit = 1;
		int count = 1;
		while (true) {
			limit *= 10;
			if (value < limit) {
				return count * sprite.digitWidth;
			}
			count++;
		}
	}

	/**
	 * 305 gives 3 digits: the 5 goes at x + 2w, then 305 % 100 / 10 = 0 at x + w and 305 % 1000 /
	 * 100 = 3 at x.
	 */
	private static void drawNumber(Graphics graphics, NumberSprite sprite, int value, int x, int y) {
		int limit = 1;
		int count = 1;
		while (true) {
			limit *= 10;
			if (value < limit) {
				break;
			}
			count++;
		}

		// lowest digit is drawn rightmost, the others step leftwards
		sprite.digit = value % 10;
		sprite.setPosition(x + (count - 1) * sprite.digitWidth, y);
		sprite.draw(graphics);
		int divisor = 10;

		for (int idx = 1; idx < count; ++idx) {
			divisor *= 10;
			sprite.digit = value % divisor / (divisor / 10);
			sprite.setPosition(x + (count - (idx + 1)) * sprite.digitWidth, y);
			sprite.draw(graphics);
		}

	}

	/**
	 * The outline is the text drawn four times, shifted one pixel left, up, right and down, with
	 * the text drawn on top.
	 */
	private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int outlineColor, int unused) {
		graphics.setFont(font);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Record 1 of "ssrole" holds the five stats as ints (20 bytes), in the order loadRoleStats
	 * reads them back.
	 */
	public static void saveRoleStats() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ssrole", true);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(outStream)).writeInt(Player.stats[0]);
			dataStream.writeInt(Player.stats[1]);
			dataStream.writeInt(Player.stats[2]);
			dataStream.writeInt(Player.stats[3]);
			dataStream.writeInt(Player.stats[4]);
			byte[] data = outStream.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}

	/**
	 * With no record the stats are left as they are; errors are only printed.
	 */
	private static void loadRoleStats() {
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("ssrole", true)).getNumRecords() > 0) {
				ByteArrayInputStream inStream = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dataStream = new DataInputStream(inStream);
				Player.stats[0] = dataStream.readInt();
				Player.stats[1] = dataStream.readInt();
				Player.stats[2] = dataStream.readInt();
				Player.stats[3] = dataStream.readInt();
				Player.stats[4] = dataStream.readInt();
				dataStream.close();
				inStream.close();
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}

	}

	/**
	 * Writes firstRun then gameFinished to record 1 of "ssdate", the order the constructor reads
	 * them back.
	 */
	private static void saveLicenseState() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ssdate", true);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(outStream)).writeBoolean(firstRun);
			dataStream.writeBoolean(gameFinished);
			byte[] data = outStream.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}
}

/*
 * Runs a two-fighter arcade game on a 176x220 MIDP canvas as one state machine: a thread repaints
 * about every 66 ms, paint folds the key bits gathered by the key and pointer callbacks into
 * keyState, and updateState dispatches on the static state byte to loading steps, menus, character
 * select, battle, help, skill learning and the ending. Loading is spread over frames through
 * stepCounter, so each paint does one step and moves a progress arrow. A battle frame updates both
 * Fighter objects, draws them interleaved by layer with their helpers and explods, resolves hits
 * and then draws the HUD and round text. Sound comes from MIDI banks cut out of pak resources, and
 * settings and learned skill slots persist in one record store record. A separate startup path
 * unpacks an RC4-encrypted, SHA-1-checked data block to show a splash image and fill a string
 * table before startupStage reaches READY.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** 游戏画布主类，继承自Canvas实现Runnable接口 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by paint just before updateState runs; every drawing helper below reads this static
     * reference, so they only work while a paint is in progress.
     */
    static Graphics graphics = null;
    /** 角色定义索引表 */
    static short[][] defIndex = null;
    /** 触发器数据表 */
    static short[][][] triggerData = null;
    /** 公共数据表 */
    static short[][][] commonData = null;
    /**
     * The human side. A new Fighter is built in loading state 9, and resetBattleObjects sets it
     * back to null, so screens that read it must only run after that load.
     */
    static Fighter player1;
    /**
     * The opponent, built in loading state 10 from selectedIds[1] and set to null after a won
     * match, before the next opponent is loaded.
     */
    static Fighter player2;
    /**
     * Index 0 is the player's character id and index 1 the opponent's; both index characterNames
     * and characterNamesCn, which have 8 entries.
     */
    static int[] selectedIds = new int[2];
    static int frameCount = 0;
    /**
     * flashMode 1 paints the flash color under the fighters and 0 paints it over everything;
     * flashFrames counts down once per battle frame that is not the pause menu.
     */
    static int flashFrames = 0;
    static int flashMode = 0;
    static int flashR = 0;
    static int flashG = 0;
    static int flashB = 0;
    /**
     * For shakeTime frames the camera moves shakeAmount pixels up and down on alternate frames,
     * then updateBattleFrameLoop snaps cameraY back to 63.
     */
    static int shakeTime = 0;
    static int shakeAmount = 0;
    static int shakeY = 0;
    static int sfxGroup = 0;
    static int sfxIndex = 0;
    /**
     * While true, fighter updates and stateTime are held; updateBattleFrameLoop clears it,
     * together with redFlash, on the first frame where neither fighter has dizzyTime left.
     */
    static boolean battleEnded = false;
    static Image stageImage = null; // 背景图片
    static DataInputStream resStream; // PAK文件输入流
    static int cameraX = 88; // 相机X位置（居中）
    static int cameraY = 64; // 相机Y位置
    /**
     * Seconds left in the round, 60 or 99 from battleTimeIndex. It drops by one on each secondTick
     * while the timer runs and stops at 0.
     */
    static int roundTimer = 60;
    /**
     * Index of the screen that updateState dispatches on. previousState records where some screens
     * were entered from, so back keys, background drawing and music can differ; the value 16 there
     * means the pause menu.
     */
    static byte state = 0;
    static byte previousState = 0;
    /**
     * Resource names indexed by character id; each name is used both for the Fighter data and for
     * the character's sprite bank.
     */
    static String[] characterNames = {
        "/GuanYu", "/CaoCao", "/SunShangXiang", "/LvBu",
        "/ZhuGeLiang", "/DongZhuo", "/DiaoChan", "/XiaoQiao"
    };
    static long nowMillis = 0L;
    long lastTickMillis;
    /**
     * True for exactly one frame after more than 1000 ms have passed since lastTickMillis, which
     * is what counts roundTimer down.
     */
    static boolean secondTick = false;
    /**
     * The first of the three main menu entries on screen; the highlighted entry is (menuIndex +
     * selectSub) % menuCount.
     */
    static int menuIndex = 0;
    /** 游戏模式ID */
    static int gameMode = 0;
    /**
     * Cursor row 0 to 4 on the options screen; opened from the pause menu it starts at 2, and the
     * up key cannot go above row 2.
     */
    int optionRow;
    /**
     * musicOn gates every playMidi call; soundSaved is written to the settings record beside it.
     */
    static boolean soundSaved = false;
    static boolean musicOn = false;
    /** 故事模式出场顺序 [5] */
    int[] storyOrder;
    /**
     * Set on every frame of state 9 so that the first frame of state 10 restarts stepCounter at 1
     * instead of going on from the player's loading count.
     */
    boolean pendingReload;
    /**
     * Index into resourcePaths of the battle background; state 10 only picks 4, 5 or 6 here.
     */
    int stageIndex;
    int bgmId;
    /**
     * Y of the ellipse drawn under each fighter in renderBattle.
     */
    static int hudBarY = 165;
    /**
     * When set, the next battle frame stops all sound and clears it again.
     */
    static boolean pendingClear = false;
    /**
     * Number of matches won, copied from player1.matchesWon. Because player1 is rebuilt in state
     * 9, story mode restores the count from here in state 10, and state 17 shows it in mode 1.
     */
    int chosenIndex;
    /**
     * For each character id, the skill id bound to * (index 0) and # (index 1), with -1 for none.
     * Written only by state 22 and by loadSettings, and stored as big-endian ints by saveSettings.
     */
    static int[][] skillSlots = {
        {0, -1}, {1, -1}, {2, -1}, {3, -1},
        {4, -1}, {-1, -1}, {6, -1}, {7, -1}
    };
    /**
     * Snapshot of player1.vars[45] and [46] taken when a story run is won; it is copied into
     * skillSlots only if the save prompt is answered yes.
     */
    int slotPrimary;
    int slotSecondary;
    /**
     * updateFade dialogs end once slideOffset has slid out below this value, or below half of it
     * for the callers that compare with slideLimit / 2.
     */
    static int slideLimit = -10;
    SpriteBank charBank;
    SpriteBank oppBank;
    /**
     * Each bank holds the images of one resource group. Screens clear their banks when they leave,
     * then call System.gc so the memory can be reclaimed before the next load.
     */
    static SpriteBank logoBank = new SpriteBank();
    static Sprite logoSprite;
    static SpriteBank arrowBank = new SpriteBank();
    /**
     * By their uses: [0] is the pause cursor, [1] the yes/no cursor, [2] the options cursor and
     * [3] the loading bar marker.
     */
    static Sprite[] arrowSprites = new Sprite[4];

    static SpriteBank selectBank = new SpriteBank();
    static Sprite[] selectSprites = new Sprite[3];
    static SpriteBank bgBank = new SpriteBank();
    static SpriteBank tmpBank = new SpriteBank();
    static SpriteBank interfaceBank = new SpriteBank();
    static Sprite[] interfaceSprites = new Sprite[4];
    /**
     * Loading screen image, created at startup and again by showLoadingBar when it is missing;
     * state 10 drops it once battle loading ends.
     */
    static Image loadImage;
    static Image loadImageBack;
    static SpriteBank mainBank = new SpriteBank();
    static Sprite[] mainSprites = new Sprite[5];
    static SpriteBank textBank = new SpriteBank();
    static Sprite[] textSprites = new Sprite[2];
    static SpriteBank battleBank = new SpriteBank();
    static SpriteBank teachBank = new SpriteBank();
    static Sprite[] teachSprites = new Sprite[5];
    static SpriteBank effectBank = new SpriteBank();
    /**
     * Step or cursor counter shared by many states: the loading step in states 0, 3, 9 and 10, the
     * chosen entry in the main menu, and the grid cell 0 to 5 in character select. States set it
     * to 0 before handing over.
     */
    static int stepCounter = 0;
    static boolean askSound = true;
    /**
     * Choice in updateFade dialogs: 0 is the upper answer and 1 the lower. Most dialogs put it
     * back to 1 after closing, so the lower answer is the default.
     */
    int dialogSel;
    /** 角色名称（中文） */
    static String[] characterNamesCn = {"\u5173\u7fbd", "\u66f9\u64cd", "\u5b59\u5c1a\u9999", "\u5415\u5e03",
            "\u8bf8\u845b\u4eae", "\u8463\u5353", "\u8c82\u7985", "\u5c0f\u4e54"};
    /** 技能名称列表 */
    static String[] skillNames = {"\u9752\u9f99\u51fa\u6c34", "\u653b\u65e0\u4e0d\u514b", "\u6d78\u6c90\u6625\u98ce",
            "\u5929\u5d29\u5730\u88c2", "\u7a7a\u57ce\u8ba1", "", "\u503e\u56fd\u503e\u57ce",
            "\u71d5\u7fce\u6bd2\u9556"};
    /**
     * slideOut picks whether updateFade eases slideOffset in toward 110 or out past slideLimit;
     * callers read slideOffset to tell when a dialog has closed.
     */
    boolean slideOut;
    int slideOffset;
    /**
     * Stage of the skill learning screen: 15 to 19 run the panel animation, 20 means a skill was
     * bound, 21 asks whether to give up, and 22 leaves for the next fight.
     */
    int storyStage;
    int storyDx;
    /**
     * Skill ids learned in this story run for * and #, -1 when none. State 10 copies them into
     * player1.vars[45] and [46] each time a player fighter is built.
     */
    int keyStarChoice;
    int keyWellChoice;
    boolean useStar;
    /**
     * 0 shows the defeat lines and blind wipe of the ending, 1 the scrolling closing text; the
     * constructor starts it at 1.
     */
    int endingFrame;
    /**
     * Tutorial frame counter. updateBattleFrameLoop adds one per frame while scriptStep is below
     * 5, and updateTutorial subtracts one while waiting, which holds it at a fixed value.
     */
    int scriptTick;
    int scriptStep;
    static boolean scriptPaused = false;
    static int helpPage = 1;
    static boolean timerRunning = true;
    static boolean endPending = false;
    /**
     * Drawing priority order: renderBattle walks these 11 values from -5 to 5 and draws each
     * fighter and effect whose layer matches, so lower values end up underneath.
     */
    static int[] layerIds = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
    /** 全屏红色闪烁 */
    static boolean redFlash = false;
    /**
     * Mode 3 keeps the opponent's life from the last 20-frame check here and player1's power from
     * the last 35-frame check in prevP1Power.
     */
    int prevOppLife;
    int prevP1Power;
    /**
     * Frames since the round result text finished; after 30 the round end curtain closes even if
     * no knockdown state has been reached.
     */
    int waitCounter;
    /**
     * Cursor row 0 to 2 inside the three visible main menu entries.
     */
    int selectSub;
    /**
     * helpCount is the number of storyLines pages to cycle through (0 on the about page), and
     * helpOffset is the page shown.
     */
    int helpCount;
    int helpOffset;
    /**
     * At fight start the battle loop sets player2.vars[9] to difficulty * 25 + 25, i.e. 25, 50 or
     * 75.
     */
    static int difficulty = 1; // 难度等级：0=简单 1=普通 2=困难
    static int battleTimeIndex = 1; // 时间索引：0=60秒 1=99秒 2=无限
    /**
     * When on, player1.vars[7] is set to 1 at fight start and after leaving options from the pause
     * menu.
     */
    static boolean autoDefend = false;
    /**
     * Shared by two dialogs: restoring default settings on the options screen and returning to the
     * menu from the pause screen.
     */
    boolean resetConfirm;
    static String[] difficultyNames = {"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
    static String[] timeNames = {"60", "99", "\u65e0\u9650"};
    int pauseItem;
    /**
     * Six rows 25 px apart from y = 130; the scroll animation reads rows i and i + 1 for i up to
     * 2, so at least four rows are needed.
     */
    int[][] menuPositions;
    static int menuCount = 9;
    /**
     * transitionIndex counts from 0 up to transitionSteps, one per frame, while the menu list
     * scrolls; equal to transitionSteps means no scroll is running.
     */
    static int transitionSteps = 4;
    static int transitionIndex = transitionSteps;
    int menuSpacing;
    int menuBaseY;
    boolean menuDirUp;
    /**
     * Horizontal offset of the menu entries as they slide in; state 4 starts it at -200 unless it
     * came back from the exit dialog.
     */
    int menuOffsetX;
    boolean menuSliding;
    int loadTick;
    /**
     * Frame counter used for text blinking (hidden 1 frame in 6) and for the 20- and 35-frame
     * refill checks of mode 3.
     */
    int globalTick;
    /**
     * Shared flag: requests the end of the intro text, and in battle marks that the opening
     * curtain is fully open so drawHud starts draining p1LagWidth.
     */
    boolean skipRequested;
    int endFlag;
    int stageChoice;
    int prevStep;
    boolean pickingOpp;
    /**
     * Pixel position of the cell the player picked, drawn as a marker while the opponent is picked
     * in modes 2 and 3.
     */
    int gridStartX;
    int gridStartY;
    boolean pickDone;
    /**
     * Character id under the cursor on the select screen, set from the cell in stepCounter.
     */
    static int selectFrame = 0;
    int[] selectFlags;
    int animTick;
    /**
     * Shared offset: the battle curtain opening in 8 px steps up to 112, the blind wipe width in
     * the intro and ending, and the scroll counter on the select screen.
     */
    int scrollX;
    int selectY;
    /**
     * Pixels hidden from both life bars at round start. It starts at 70 and drains by 4 per frame
     * once the curtain is open, so the bars grow into view.
     */
    int p1LagWidth;
    int p1LifeWidth;
    int p2LifeWidth;
    int p1PowerWidth;
    int p2PowerWidth;
    /**
     * MIDP Font constants 64, 0, 8: proportional face, plain style, small size.
     */
    static Font gameFont = Font.getFont(64, 0, 8);
    /** 软键文字 */
    String[] menuLabels;
    static Random random = new Random();
    /**
     * pressedBits and releasedBits collect key bits from the event callbacks between frames;
     * pollKeys folds them into keyState and then zeroes them.
     */
    static int pressedBits;
    static int releasedBits;
    /**
     * keyState & ~prevKeyState gives the keys newly pressed this frame, the edge test every menu
     * uses.
     */
    static int prevKeyState;
    static int keyState;
    /** 同一帧内按下又松开的键 */
    static int tappedKeys;
    /**
     * Images for loadStageImage, by index as the callers use them: 0 after the logo, 1 the menu, 2
     * options and help, 3 character select, 4 to 6 battle stages, 7 skill learning, 8 the ending.
     */
    String[] resourcePaths;
    /**
     * Name of the pak whose offset table is in pakOffsets. It is compared by reference; the
     * callers pass string literals, which Java interns, so repeat calls with the same literal
     * match.
     */
    static String loadedPak;
    static int pakCount;
    /**
     * Entry offsets from the start of pak data, indexed by sound id: BGM entries from 0, SFX
     * entries shifted to start at the index passed on the first SFX load.
     */
    static int[] pakOffsets = new int[50];
    /** PAK数据起始偏移 */
    static int pakDataStart;
    static int[] pakSizes = new int[50];
    /**
     * Raw bytes of 19 sounds, allocated by loadAllSounds: ids 0 to 7 from the BGM pak and 8 to 18
     * from the SFX pak.
     */
    static byte[][] musicBanks = null;
    static Player musicPlayer = null;
    static Player sfxPlayer = null;
    static int sfxId = -1;
    static int musicId = -1;
    /**
     * 69 bytes = 5 setting bytes + 8 characters x 2 slots x 4 bytes.
     */
    static byte[] saveBuffer = new byte[69];
    /**
     * Screen to return to after an interruption; hideNotify records it and state 21 restores it.
     */
    static byte resumeState = 0;
    /**
     * While true, paint returns at once, which freezes the whole state machine.
     */
    static boolean paused = false;
    static long frameStart = 0L;
    /**
     * Tutorial prompts; updateTutorial shows entries 2 to 7.
     */
    static String[] tutorialTexts = {"\u63094\u62166\u952e\u5de6\u53f3\u79fb\u52a8", "\u63091\u30012\u30013\u952e\u8df3\u8dc3",
            "\u63095\u952e\u8fd1\u8ddd\u79bb\u653b\u51fb", "\u63098\u952e\u53d1\u51fa\u91cd\u653b\u51fb",
            "7/9\u952e\u5fc5\u6740\u6280", "0\u952e\u8d85\u5fc5\u6740\u6280",
            "\u8fde\u7eed\u63095\u952e\u8fde\u51fb", "\u6253\u5012\u5bf9\u624b\u83b7\u5f97\u80dc\u5229"};
    /** 故事与帮助文本 [页][行] */
    static String[][] storyLines = {{""},
            {"\u516c\u5143\u4e00\u4e5d\u4e00\u5e74\uff0c\u4e2d", "\u534e\u5927\u5730\uff0c\u7fa4\u96c4\u56db\u8d77",
                    "\u3002\u8463\u5353\u81ea\u77e5\u5927\u52bf\u5df2", "\u53bb\uff0c\u5374\u4e0d\u7518\u5fc3\u5c31\u6b64",
                    "\u706d\u4ea1\u3002\u4e8e\u662f\u7adf\u51fa\u5356", "\u7075\u9b42\uff0c\u4e0e\u9b54\u754c\u5b9a\u4e0b",
                    "\u5951\u7ea6\uff0c\u7b49\u5f85\u6b7b\u800c\u590d", "\u751f\u4e4b\u65f6\u3002\u516c\u5143\u4e8c\u96f6"},
            {"\u4e03\u5e74\uff0c\u8bf8\u845b\u4eae\u521d\u51fa", "\uff0c\u8305\u5e90\u51c6\u5907\u8f85\u4f50\u5218",
                    "\u5907\u5e73\u5b9a\u5929\u4e0b\u3002\u5ffd\u5929", "\u73b0\u5f02\u8c61\uff0c\u7535\u95ea\u96f7\u9e23",
                    "\uff0c\u8840\u96e8\u8165\u98ce\u3002\u4f17\u591a", "\u6b66\u5c06\u76ee\u9732\u51f6\u5149\uff0c\u7cbe",
                    "\u795e\u604d\u60da\uff0c\u81ea\u76f8\u6b8b\u6740", "\u3002\u8bf8\u845b\u4eae\u7b97\u5b9a\u6b64\u4e43"},
            {"\u8463\u5353\u9b54\u9b42\u590d\u51fa\u4f5c\u4e71", "\uff0c\u53f7\u53ec\u5929\u4e0b\u52c7\u58eb\u534f",
                    "\u529b\u8ba8\u4f10\u4e4b\u3002\u4e00\u573a\u6551", "\u4e16\u4e4b\u6218\u5c31\u6b64\u5c55\u5f00\u2026",
                    "", "", "", ""},
            {"\u6309\u952e\u8bbe\u5b9a\uff1a4\u952e\u3001", "6\u952e\uff1a\u5de6\u53f3\u79fb\u52a8",
                    "\u8fde\u63094\u30016\u952e\uff1a\u524d", "\u51b2\u6216\u6025\u9000",
                    "1\u952e\uff1a\u5411\u524d\u8df3\u8dc3 ", "2\u952e\uff1a\u5782\u76f4\u8df3\u8dc3",
                    "3\u952e\uff1a\u5411\u540e\u8df3\u8dc3", ""},
            {"5\u952e\uff1a\u8f7b\u653b\u51fb\u3001\u8fde", "\u6309\u4e3a\u8fde\u51fb",
                    "7\u952e\uff1a\u5fc5\u6740\u62801", "8\u952e\uff1a\u91cd\u653b\u51fb",
                    "9\u952e\uff1a\u5fc5\u6740\u62802", "*\u952e\uff1a\u79d8\u7c4d\u6280\u80fd1",
                    "#\u952e\uff1a\u79d8\u7c4d\u6280\u80fd2", "0\u952e\uff1a\u8d85\u5fc5\u6740\u6280"},
            {"\u79d8\u7c4d\u6280\u80fd\u8bf4\u660e\uff1a\u6545", "\u4e8b\u6a21\u5f0f\u4e2d,\u6218\u80dc\u654c",
                    "\u4eba\u540e\u6709\u53ef\u83b7\u5f97\u79d8\u7c4d", "\u53ef\u6309*\u6216#\u8bbe\u5b9a\u8be5",
                    "\u79d8\u7c4d\u6280\u80fd\u7684\u53d1\u52a8\u6309", "\u952e\u3002\u539f\u6709\u7684\u6280\u80fd\u5c06",
                    "\u4f1a\u88ab\u66ff\u6362\uff0c\u6bd4\u5982\uff0c", "\u5728\u5b66\u4e60\u6280\u80fd\u754c\u9762\u4e2d"},
            {"\u6309\u4e0b\u4e86#\u952e\uff0c\u4ee5\u540e", "\u8be5\u89d2\u8272\u6309#\u952e\u5c31\u53ef",
                    "\u53d1\u52a8\u6240\u5b66\u7684\u6280\u80fd\u4e86", "\u6545\u4e8b\u6a21\u5f0f\u901a\u5173\u540e\u53ef",
                    "\u4fdd\u5b58\u6240\u5b66\u6280\u80fd\u5728\u5176", "\u4ed6\u6a21\u5f0f\u4e2d\u4f7f\u7528", "", ""}};
    /** 关于页面文本 */
    static String[] creditLines = {"\u6e38\u620f\u540d\u79f0\uff1a", "\u4e09\u56fd-\u82f1\u96c4\u6597\u9b42",
            "\uff08\u7535\u89c6\u5267\u6b63\u7248\uff09", "发行商：星河互动",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u4fe1\u7bb1\uff1a", "help@publisher.example",
            "\u516c\u53f8\u7f51\u7ad9\uff1a", "www.publisher.example"};
    static int[][] skillTable = {{1, 0, 0, 1, 1, 1, 0, 0}, {1, 1, 0, 0, 0, 1, 1, 0}, {1, 1, 1, 0, 1, 1, 1, 0},
            {0, 1, 1, 1, 1, 0, 1, 0}, {0, 1, 0, 0, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 0, 0}, {1, 0, 0, 1, 0, 1, 1, 0},
            {1, 1, 1, 1, 1, 1, 1, 1}};

    /**
     * loadSplash fills these with 20 numbers written as decimal text, and paint then passes each
     * through decryptString once during startup; entries 8, 12 and 15 feed the three is* checks.
     */
    private static String[] encStrings = new String[20];
    /**
     * Raw contents of the /_bb resource, replaced by the unpacked block in loadSplash and dropped
     * once the splash image is made.
     */
    private static byte[] packedData = new byte[1925];
    private int decodeIndex = 0;
    /**
     * The splash loop paces frames at frameDelay ms and stops when tickCount reaches tickLimit:
     * 2048 / 64 = 32 shown frames.
     */
    private int frameDelay;
    private long tickLimit;
    private static long tickCount;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required first byte of the packed block in unpackData.
     */
    private byte magic = 2;
    /**
     * RC4 permutation and its two indices, set by rc4Init and advanced by rc4Crypt.
     */
    private final byte rcBox[] = new byte[256];
    private int rcI, rcJ;
    /**
     * SHA-1 chaining values; sha1Block folds each 64-byte block into them.
     */
    private int h0, h1, h2, h3, h4;
    /**
     * Despite its name this counts bits, 512 per block; sha1Finish adds the buffered bytes times 8
     * to form the length field.
     */
    private long byteCount;
    private int bufLen;
    private byte blockBuf[];
    private int wordBuf[];
    /**
     * 0 during the splash, READY after it, and 2 after the next hideNotify. currentTimeMillis and
     * openResource return 0 and null until it reaches READY.
     */
    private static int startupStage = 0;
    private static final int READY = 1;
    /**
     * checkConst8, checkConst12 and checkConst15 are compared against string hashes by
     * isSuspended, isFrozen and isPaused.
     */
    private static int checkConst0 = 257941810;
    private static long checkConst1 = 2000126592;
    private static int checkConst2 = 748620826;
    private static long checkConst3 = -3220162;
    private static int checkConst4 = 3172254;
    private static long checkConst5 = -180574350;
    private static int checkConst6 = 19526;
    private static long checkConst7 = 3172254;
    private static int checkConst8 = -1882539868;
    private static long checkConst9 = 423502028;
    private static int checkConst10 = 1402502940;
    private static long checkConst11 = 19526;
    private static int checkConst12 = 62326079;
    private static long checkConst13 = -925001499;
    private static int checkConst14 = -1724573912;
    private static long checkConst15 = -1634563036;
    private static int checkConst16 = -675789054;
    private static long checkConst17 = -1357843586;
    private static int checkConst18 = 257941810;
    private static long checkConst19 = -575189877;

    static {
        String[][] tips = {{"\u6545\u4e8b\u6a21\u5f0f\u4e2d\uff0c\u6253\u8d25",
                "\u654c\u4eba\u53ef\u83b7\u5f97\u79d8\u7c4d", ""},
                {"\u6700\u591a\u53ef\u4ee5\u5b66\u4e602\u79cd", "\u79d8\u7c4d\uff0c\u65b0\u7684\u79d8\u7c4d\u4f1a",
                        "\u66ff\u6362\u6389\u539f\u6709\u7684\u79d8\u7c4d"},
                {"\u4ece\u79d8\u7c4d\u5b66\u6765\u7684\u6280\u80fd", "\uff0c\u6709\u4e9b\u9700\u8981\u6d88\u8017\u6c14",
                        "\u624d\u80fd\u4f7f\u7528"},
                {"\u5b66\u4f1a\u7528\u79d8\u7c4d\u6765\u5f25\u8865", "\u6b66\u5c06\u7684\u7f3a\u70b9", ""},
                {"\u9632\u5fa1\u69fd\u964d\u4e3a0\u65f6\u4f1a", "\u53d1\u751f\u9632\u5fa1\u5d29\u6e83\uff0c\u50f5",
                        "\u786c\u4e00\u6bb5\u65f6\u95f4"},
                {"\u6ca1\u6709\u6d6e\u7a7a\u6548\u679c\u7684\u6280", "\u80fd\u8fde\u7eed\u6253\u4e2d\u654c\u4eba\u591a",
                        "\u6b21,\u5c31\u65e0\u6cd5\u518d\u6253\u4e2d\u4e86"},
                {"\u653b\u51fb\u3001\u88ab\u653b\u51fb\u90fd\u4f1a", "\u589e\u52a0\u6c14\u3002", ""},
                {"\u62e5\u67091\u4e2a\u9636", "\u6bb5\u7684\u6c14\u5c31\u53ef\u4ee5\u53d1\u52a8",
                        "\u7ec8\u6781\u6280\u80fd\u4e86"}};
        // Reads /_bb into the fixed 1925-byte packedData. Any exception here is swallowed, and
        // unpackData later rejects a buffer whose first byte is not magic.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(packedData);
            resourceAsStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the canvas that runs the game: sets per-instance defaults, then loads the animation
     * sets and the three shared state tables. openResource returns null before startupStage
     * reaches READY, so this must run after the splash.
     */
    public GameCanvas() {
        lastTickMillis = 0L;
        optionRow = 1;
        storyOrder = null;
        pendingReload = false;
        stageIndex = 0;
        bgmId = 0;
        chosenIndex = 0;
        slotPrimary = -1;
        slotSecondary = -1;
        charBank = new SpriteBank();
        oppBank = new SpriteBank();
        dialogSel = 1;
        slideOut = false;
        slideOffset = 0;
        storyStage = 0;
        storyDx = -200;
        keyStarChoice = -1;
        keyWellChoice = -1;
        useStar = false;
        endingFrame = 1;
        scriptTick = 0;
        scriptStep = 0;
        prevOppLife = 0;
        prevP1Power = 0;
        waitCounter = 0;
        selectSub = 0;
        helpCount = 0;
        helpOffset = 0;
        resetConfirm = false;
        pauseItem = 0;
        // Rows the scroll animation moves entries between; menuBaseY and menuSpacing repeat the
        // first row's y and the 25 px gap for the drawing that is not animated.
        menuPositions = new int[][]{{88, 130}, {88, 155}, {88, 180}, {88, 205}, {88, 230}, {88, 255}};
        menuSpacing = 25;
        menuBaseY = 130;
        menuDirUp = false;
        menuOffsetX = -120;
        menuSliding = false;
        loadTick = 0;
        skipRequested = false;
        endFlag = 0;
        stageChoice = 0;
        prevStep = 0;
        pickingOpp = false;
        gridStartX = 0;
        gridStartY = 0;
        pickDone = false;
        selectFlags = new int[3];
        p1LagWidth = 70;
        p1LifeWidth = 70;
        p2LifeWidth = 70;
        p1PowerWidth = 0;
        p2PowerWidth = 0;
        // Soft key labels in pairs, left first; empty strings leave that side blank.
        menuLabels = new String[]{"\u9009\u62e9", "", "", "\u8fd4\u56de", "\u9009\u62e9", "\u8fd4\u56de", "\u8df3\u8fc7",
                "\u4e0b\u4e00\u4e2a", "\u4fdd\u5b58", "\u8fd4\u56de", "\u4e0b\u9875", "", "\u4e0b\u9875",
                "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u8df3\u8fc7", "", "\u653e\u5f03\u5b66\u4e60", ""};
        resourcePaths = new String[]{"/Splash", "/menubg", "/help", "/select", "/changjing_0", "/changjing_1",
                "/changjing_2", "/teachbg", "/end_1"};
        setFullScreenMode(true);
        loadAnimations();
        defIndex = DataLoader.readStateDefs("/SanGuoCommondefIndex.bin");
        triggerData = DataLoader.readTriggers("/SanGuoCommontrigger.bin");
        commonData = DataLoader.readDataTable("/SanGuoCommondata.bin");
    }

    /**
     * 随机范围整数
     *
     * @param min 最小值
     * @param max 最大值
     * @return 随机整数
     */
    static final int randomInt(int min, int max) {
        // (nextInt() >>> 1) drops the sign bit so the remainder is non-negative. Results run from
        // min to max - 1: randomInt(4, 7) gives 4, 5 or 6, and min == max returns max without
        // dividing by zero.
        return (max == min) ? max : (min + ((random.nextInt() >>> 1) % (max - min)));
    }

    /**
     * Key events only set bits here; the state they change is read once per frame after pollKeys.
     */
    public final void keyPressed(int keyCode) {
        pressedBits |= keyToFlag(keyCode);
    }

    public final void keyReleased(int keyCode) {
        releasedBits |= keyToFlag(keyCode);
    }

    /**
     * Maps a key code to one keyState bit, matching negative codes by absolute value. Codes 1 to 5
     * are paired in the menu masks with digit keys 2, 8, 4, 6 and 5 (0x201, 0x8002, 0x804, 0x2008,
     * 0x1010), codes 6 and 7 are the left and right soft keys, and 0 to 9, * and # each get their
     * own bit. Unknown codes give 0 and are ignored.
     */
    private static final int keyToFlag(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 0x1;
            case 2:
                return 0x2;
            case 3:
                return 0x4;
            case 4:
                return 0x8;
            case 5:
                return 0x10;
            case 6:
                return 0x200000;
            case 7:
                return 0x400000;
            case 42:
                return 0x40000;
            case 35:
                return 0x80000;
            case 48:
                return 0x20000;
            case 49:
                return 0x100;
            case 50:
                return 0x200;
            case 51:
                return 0x400;
            case 52:
                return 0x800;
            case 53:
                return 0x1000;
            case 54:
                return 0x2000;
            case 55:
                return 0x4000;
            case 56:
                return 0x8000;
            case 57:
                return 0x10000;
        }
        return 0;
    }

    /**
     * Turns touches into key bits by zone: rows split at y 70, 200, 300 and 320, columns at x 80
     * and 160. For example a touch at (100, 120) sets the * bit. The bottom strip maps its left
     * corner to the left soft key, its middle to 0 and its right corner to the right soft key.
     */
    protected final void pointerPressed(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                pressedBits |= keyToFlag(49);//1键
            }
            if (x > 80 && x < 160) {
                pressedBits |= keyToFlag(35);//#键
            }
            if (x > 160 && x < 240) {
                pressedBits |= keyToFlag(51);//3键
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                pressedBits |= keyToFlag(53);//5键
            }
            if (x > 80 && x < 160) {
                pressedBits |= keyToFlag(42);// * 键
            }
            if (x > 160 && x < 240) {
                pressedBits |= keyToFlag(56); //8键
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                pressedBits |= keyToFlag(55);//7键
            }
            if (x > 160 && x < 240) {
                pressedBits |= keyToFlag(57);//9键
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                pressedBits |= keyToFlag(6);
            }
            if (x > 80 && x < 160) {
                pressedBits |= keyToFlag(48);//0键
            }
            if (x > 190 && x < 240) {
                pressedBits |= keyToFlag(7);
            }
        }
    }

    /**
     * Uses the same zones as pointerPressed so each touch releases the bit it set; a change to one
     * table has to be made in both.
     */
    protected final void pointerReleased(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                releasedBits |= keyToFlag(49);//1键
            }
            if (x > 80 && x < 160) {
                releasedBits |= keyToFlag(35);//#键
            }
            if (x > 160 && x < 240) {
                releasedBits |= keyToFlag(51);//3键
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                releasedBits |= keyToFlag(53);//5键
            }
            if (x > 80 && x < 160) {
                releasedBits |= keyToFlag(42);// * 键
            }
            if (x > 160 && x < 240) {
                releasedBits |= keyToFlag(56); //8键
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                releasedBits |= keyToFlag(55);//7键
            }
            if (x > 160 && x < 240) {
                releasedBits |= keyToFlag(57);//9键
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                releasedBits |= keyToFlag(6);
            }
            if (x > 80 && x < 160) {
                releasedBits |= keyToFlag(48);//0键
            }
            if (x > 190 && x < 240) {
                releasedBits |= keyToFlag(7);
            }
        }
    }

    /**
     * Turns the event bits into per-frame state. keyState holds keys down this frame, prevKeyState
     * those of the last frame, and tappedKeys the keys pressed and released between two frames,
     * which stay set for exactly one frame.
     */
    private static final void pollKeys() {
        // A soft key held alone is released here, so it shows up as a new press for only one
        // frame; holding it does not repeat menu actions.
        if (keyState == keyToFlag(6)) {
            releasedBits |= keyToFlag(6);
        }
        if (keyState == keyToFlag(7)) {
            releasedBits |= keyToFlag(7);
        }
        // Saved before this frame's changes so callers can test for new presses.
        prevKeyState = keyState;
        keyState &= ~releasedBits;
        // A tap from the last frame was kept down for that one frame and is dropped now.
        keyState &= ~tappedKeys;
        // A key pressed and released since the last poll would otherwise never be seen; the OR
        // below still sets it this frame, and the next poll clears it. Example: 5 tapped quickly
        // gives keyState with 0x1000 for one frame.
        tappedKeys = pressedBits & releasedBits;
        keyState |= pressedBits;
        pressedBits = 0;
        releasedBits = 0;
    }

    /**
     * Called on show and hide so no key held across an interruption stays down; pressedBits and
     * releasedBits are left as they are.
     */
    static final void clearKeys() {
        keyState = 0;
        prevKeyState = 0;
        tappedKeys = 0;
    }

    /**
     * Resets the clip to the whole screen, then draws four copies offset by one pixel in
     * outlineColor under the text. Anchors are MIDP Graphics flags, e.g. 17 = TOP|HCENTER, 33 =
     * BOTTOM|HCENTER, 65 = BASELINE|HCENTER.
     */
    static final void drawOutlinedText(String text, int textColor, int outlineColor, int x, int y, int anchor) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Moves and draws one helper of a fighter. Positions, velocities, accelerations and pairs are
     * stored interleaved, x at idx * 2 and y at idx * 2 + 1.
     */
    public final void drawHelper(Fighter fighter, int idx) {
        // On the helper's first frame its flip is fixed from the owner's facing times its own
        // facing: a product of 0 or less draws it mirrored.
        if (fighter.helperCounters[idx] == 1) {
            fighter.helperFlipped[idx] = (fighter.facing * fighter.helperFacings[idx] <= 0);
        }
        // Helpers are frozen while their owner has dizzyTime, unless helperLimits is 1 for that
        // slot.
        if (fighter.dizzyTime <= 0 || fighter.helperLimits[idx] == 1) {
            // helperDurations -1 binds the helper to its anchor every frame, 0 moves it freely (x
            // velocity scaled by the owner's facing), and a positive value binds it while counting
            // down. Example: duration 3 stays bound for 3 frames while building velocity, then
            // moves freely with that velocity.
            switch (fighter.helperDurations[idx]) {
                case -1:
                    fighter.setExplodPos(fighter, fighter.helperPositions, fighter.helperArgs[idx], fighter.helperPairs[(idx << 1)], fighter.helperPairs[(idx << 1) + 1], idx << 1);
                    break;
                case 0:
                    fighter.helperVelocities[(idx << 1)] += fighter.helperAccels[(idx << 1)];
                    fighter.helperVelocities[(idx << 1) + 1] += fighter.helperAccels[(idx << 1) + 1];
                    fighter.helperPositions[(idx << 1)] += fighter.helperVelocities[(idx << 1)] * fighter.facing;
                    fighter.helperPositions[(idx << 1) + 1] += fighter.helperVelocities[(idx << 1) + 1];
                    break;
                default:
                    fighter.setExplodPos(fighter, fighter.helperPositions, fighter.helperArgs[idx], fighter.helperPairs[(idx << 1)], fighter.helperPairs[(idx << 1) + 1], idx << 1);
                    fighter.helperVelocities[(idx << 1)] += fighter.helperAccels[(idx << 1)];
                    fighter.helperVelocities[(idx << 1) + 1] += fighter.helperAccels[(idx << 1) + 1];
                    fighter.helperDurations[idx]--;
                    break;
            }
        }
        // Helper positions are stage coordinates; adding the camera offset gives screen
        // coordinates.
        drawSprite(fighter.helpers[idx], fighter.helperPositions[(idx << 1)] + cameraX, fighter.helperPositions[(idx << 1) + 1] + cameraY, fighter.helperFlipped[idx]);
    }

    /**
     * Two independent spark pools; each active slot is drawn every frame until its animation
     * finishes, then the slot is freed for reuse.
     */
    public final void drawSparks(Fighter fighter) {
        graphics.setClip(0, 0, 176, 220);
        for (int idx = 0; idx < fighter.sparkSet.length; idx++) {
            if (fighter.sparkSet[idx] != 0) {
                fighter.sparkOrder[idx]++;
                drawSprite(fighter.sparkAnims[idx], fighter.sparkPairs[(idx << 1)] + cameraX, fighter.sparkPairs[(idx << 1) + 1] + cameraY, fighter.sparkFacingLeft[idx]);
                if (fighter.sparkAnims[idx].finished) {
                    fighter.sparkSet[idx] = 0;
                }
            }
        }
        for (int idx = 0; idx < fighter.sparkUsed.length; idx++) {
            if (fighter.sparkUsed[idx] != 0) {
                fighter.sparkTimers[idx]++;
                drawSprite(fighter.sparks[idx], fighter.sparkPositions[(idx << 1)] + cameraX, fighter.sparkPositions[(idx << 1) + 1] + cameraY, fighter.sparkFacing[idx]);
                if (fighter.sparks[idx].finished) {
                    fighter.sparkUsed[idx] = 0;
                }
            }
        }
    }

    /**
     * Draws the helpers and explods of one fighter whose layer equals layerIds[layer], and
     * advances their timers and motion. renderBattle calls it once per layer, so effects
     * interleave with the fighters by priority.
     */
    public final void drawLayerEffects(Fighter fighter, int layer) {
        graphics.setClip(0, 0, 176, 220);
        for (int idx2 = 0; idx2 < fighter.helperIds.length; idx2++) {
            if (fighter.helperIds[idx2] != 0 && fighter.helperLayers[idx2] == layerIds[layer]) {
                fighter.helperCounters[idx2]++;
                // helperFlags: -2 ends the helper when its animation finishes, -1 keeps it until
                // something else removes it, 0 removes it now, and a positive value counts down
                // the frames left.
                switch (fighter.helperFlags[idx2]) {
                    case -2:
                        drawHelper(fighter, idx2);
                        if (fighter.helpers[idx2].finished) {
                            fighter.helperIds[idx2] = 0;
                        }
                        break;
                    case -1:
                        drawHelper(fighter, idx2);
                        break;
                    case 0:
                        fighter.helperIds[idx2] = 0;
                        break;
                    default:
                        drawHelper(fighter, idx2);
                        fighter.helperFlags[idx2]--;
                        break;
                }
                // Helpers marked remove-on-hit vanish while their owner is in stateType 20.
                if (fighter.helperRemoveOnHit[idx2] != 0 && fighter.stateType == 20) {
                    fighter.helperIds[idx2] = 0;
                }
            }
        }
        for (int idx3 = 0; idx3 < fighter.explodIds.length; idx3++) {
            if (fighter.explodIds[idx3] != 0 && fighter.explodLayers[idx3] == layerIds[layer]) {
                // When the limit reaches 0 the explod plays its remove animation if it has one, or
                // is freed at once; its motion is zeroed either way.
                if (fighter.explodLimits[idx3] == 0) {
                    if (fighter.explodRemoveAnim[idx3] != -1) {
                        fighter.explods[idx3].playAnimation(fighter.explodRemoveAnim[idx3]);
                    } else {
                        fighter.explodIds[idx3] = 0;
                        fighter.explodStateArgs[idx3] = null;
                        fighter.explodPayloads[idx3] = null;
                    }
                    fighter.explodVelocities[(idx3 << 1)] = 0;
                    fighter.explodVelocities[(idx3 << 1) + 1] = 0;
                    fighter.explodAccelOffsets[(idx3 << 1)] = 0;
                    fighter.explodAccelOffsets[(idx3 << 1) + 1] = 0;
                    // Taking the limit to -1 makes the block above run only once; negative limits
                    // are never counted down again.
                    fighter.explodLimits[idx3]--;
                } else if (fighter.explodLimits[idx3] > 0 && fighter.dizzyTime <= 0) {
                    fighter.explodLimits[idx3]--;
                }
                // explodCount counts explods drawn this frame and is reset for both fighters at
                // the start of renderBattle.
                fighter.explodCount++;
                fighter.explodBindCounts[idx3]++;
                drawSprite(fighter.explods[idx3], fighter.explodPositions[(idx3 << 1)] + cameraX, fighter.explodPositions[(idx3 << 1) + 1] + cameraY, fighter.explodFacingLeft[idx3]);
                // Motion runs only after the explod's wait time is over and while the owner is not
                // dizzy; acceleration is added to velocity before velocity is added to position.
                if (fighter.explodWaitTime[idx3] <= 0 && fighter.dizzyTime <= 0) {
                    fighter.explodVelocities[(idx3 << 1)] += fighter.explodAccelOffsets[(idx3 << 1)];
                    fighter.explodVelocities[(idx3 << 1) + 1] += fighter.explodAccelOffsets[(idx3 << 1) + 1];
                    fighter.explodPositions[(idx3 << 1)] += fighter.explodVelocities[(idx3 << 1)];
                    fighter.explodPositions[(idx3 << 1) + 1] += fighter.explodVelocities[(idx3 << 1) + 1];
                }
                // Explods more than 40 px outside the 176x220 screen, or whose animation has
                // finished, are freed. Example: with cameraX 0, an x of -41 frees the slot.
                if (fighter.explodPositions[(idx3 << 1)] + cameraX < -40 || fighter.explodPositions[(idx3 << 1)] + cameraX > 176 + 40 || fighter.explodPositions[(idx3 << 1) + 1] + cameraY < -40 || fighter.explodPositions[(idx3 << 1) + 1] + cameraY > 220 + 40 || fighter.explods[idx3].finished) {
                    fighter.explodIds[idx3] = 0;
                    fighter.explodStateArgs[idx3] = null;
                    fighter.explodPayloads[idx3] = null;
                }
            }
        }
    }

    /**
     * Before startup is READY this only draws the splash image centred (anchor 3 =
     * HCENTER|VCENTER); after that each repaint runs one game frame unless paused.
     */
    public final void paint(Graphics graphics) {
        if (startupStage < READY) {
            // Decodes one string per paint, so the 20 entries take 20 splash frames.
            if (decodeIndex < 20) {
                encStrings[decodeIndex] = decryptString(encStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        if (paused) {
            return;
        }
        GameCanvas.graphics = graphics;
        // An exception ends only this frame; the next repaint runs the state machine again.
        try {
            updateState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One game frame: poll keys, update the one-second tick, then run the handler for the current
     * state. Handlers move to the next screen by assigning state, which takes effect on the next
     * frame.
     */
    private final void updateState() {
        pollKeys();
        nowMillis = currentTimeMillis();
        secondTick = false;
        // secondTick is true for one frame about once a second and drives roundTimer.
        if (nowMillis - lastTickMillis > 1000L) {
            secondTick = true;
            lastTickMillis = nowMillis;
        }
        switch (state) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (logoSprite != null) {
                    drawSprite(logoSprite, 88, 110);
                }
                // Logo and early assets load one step per frame; loadSceneAssets returns -1 past
                // its last step.
                if (loadSceneAssets(stepCounter) != -1) {
                    stepCounter++;
                } else {
                    stepCounter++;
                    // Steps 8 to 10 add idle frames before the sound prompt.
                    if (stepCounter > 10) {
                        state = 1;
                        System.gc();
                    }
                }
                break;
            case 1:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (askSound) {
                    drawOutlinedText("\u662F\u5426\u5F00\u542F\u97F3\u6548", 16777215, 0x2b2b2b, 88, 180, 33);
                }
                drawSprite(logoSprite, 88, 110);
                // The left soft key turns music on and plays bank 2 once, and the right soft key
                // leaves it off. musicOn is set before playMidi because playMidi does nothing
                // without it; either answer starts logo animation 1, whose end moves on.
                if (askSound) {
                    if ((keyState & (~prevKeyState) & 0x200000) != 0) {
                        logoSprite.playAnimation(1);
                        musicOn = true;
                        soundSaved = true;
                        playMidi(2, 1, 100);
                        askSound = false;
                    } else if ((keyState & (~prevKeyState) & 0x400000) != 0) {
                        logoSprite.playAnimation(1);
                        musicOn = false;
                        soundSaved = false;
                        askSound = false;
                    }
                }
                if (logoSprite.finished && logoSprite.animIndex == 1) {
                    loadStageImage(0, 0);
                    stepCounter = 0;
                    saveSettings();
                    logoBank.clear();
                    System.gc();
                    state = 2;
                }
                break;
            case 2:
                updateIntro();
                break;
            case 3:
                showLoadingBar(5);
                // Menu assets load through runSceneEnter with a five-step loading bar; at the
                // first step that returns 0 the menu starts with music.
                if (runSceneEnter(stepCounter) != 1) {
                    loadTick = 0;
                    playMidi(0, 99, 100);
                    state = 4;
                }
                stepCounter++;
                break;
            case 4:
                // Coming back from the exit dialog (state 20) keeps the menu where it was; every
                // other way in slides the entries in from the left.
                if (previousState != 20) {
                    menuOffsetX = -200;
                    menuSliding = true;
                }
                loadStageImage(1, 0);
                previousState = 4;
                state = 5;
                break;
            case 5:
                updateMainMenu();
                break;
            case 6:
                // One-frame setup of character select: frees battle and menu assets, loads the
                // select bank and resets the cursor before state 7 takes input.
                cameraX = 0;
                cameraY = 0;
                animTick = -100;
                selectY = -120;
                scrollX = 0;
                resetBattleObjects();
                loadStageImage(3, 0);
                mainBank.clear();
                System.gc();
                selectBank.load("/selectplayer_0");
                selectBank.setRange(0, 0);
                selectSprites[0] = new Sprite(-1, -1, 4, 0, selectBank, true);
                selectSprites[1] = new Sprite(-1, -1, 4, 1, selectBank, true);
                selectSprites[2] = new Sprite(-1, -1, 4, 1, selectBank, true);
                stepCounter = 0;
                pickingOpp = false;
                pickDone = false;
                playMidi(0, 99, 100);
                state = 7;
                break;
            case 7:
                updateSelectPlayer();
                break;
            case 8:
                break;
            case 9:
                stepCounter++;
                // The tutorial always uses character 0.
                if (gameMode == 4) {
                    selectedIds[0] = 0;
                }
                // Player loading, one step per frame: free old assets, build the Fighter, load its
                // data and sprites, then the HUD text and effect banks.
                switch (stepCounter) {
                    case 1:
                        stopAllMusic();
                        selectBank.clear();
                        bgBank.clear();
                        tmpBank.clear();
                        mainBank.clear();
                        resetBattleObjects();
                        stageImage = null;
                        System.gc();
                        break;
                    case 3:
                        player1 = new Fighter(selectedIds[0]);
                        break;
                    case 4:
                        player1.load(characterNames[selectedIds[0]]);
                        break;
                    case 5:
                        charBank = new SpriteBank();
                        charBank.load(characterNames[selectedIds[0]]);
                        charBank.setRange(0, 60);

                        // Characters 6 and 7 use the same sprite set ids as 1 and 3 (8 and 10);
                        // the others use 7 + id.
                        if (selectedIds[0] == 6) {
                            player1.animation = new Sprite(-1, -1, 8, 0, charBank, true);
                        } else if (selectedIds[0] == 7) {
                            player1.animation = new Sprite(-1, -1, 10, 0, charBank, true);
                        } else {
                            player1.animation = new Sprite(-1, -1, 7 + selectedIds[0], 0, charBank, true);
                        }
                        break;
                    case 6:
                        textBank.load("/wenzi");
                        textBank.setRange(0, 4);
                        textSprites[0] = new Sprite(-1, -1, 3, 1, textBank, true);
                        textSprites[1] = new Sprite(-1, -1, 3, 18, textBank, true);
                        break;
                    case 7:
                        effectBank.load("/effect");
                        effectBank.setRange(0, 15);
                        break;
                }
                // Set every frame so that state 10 starts its own count at 1.
                pendingReload = true;
                showLoadingBar(14);
                // Step 7 runs in the same frame before this check, so state 10 starts once the
                // effect bank is loaded.
                if (stepCounter > 6) {
                    state = 10;
                }
                break;
            case 10:
                // The first frame of state 10 restarts at step 1 without stopping sound; each
                // later frame stops all sound and moves one step on.
                if (!pendingReload) {
                    stopAllMusic();
                    stepCounter++;
                } else {
                    stepCounter = 1;
                    pendingReload = false;
                }
                switch (stepCounter) {
                    case 1:
                        player1.vars[45] = keyStarChoice;
                        player1.vars[46] = keyWellChoice;
                        interfaceBank.clear();
                        System.gc();
                        // Modes 2 and 3 use the stage picked in select unless it is 3. Otherwise a
                        // random stage from 4 to 6 that differs from the last one is used, and
                        // opponent 5 always gets stage 6.
                        if ((gameMode == 2 || gameMode == 3) && stageChoice != 3) {
                            stageIndex = stageChoice + 4;
                        } else if (selectedIds[1] != 5) {
                            int stage;
                            // Draws again while the stage equals the previous one, so two fights
                            // in a row never share a random background.
                            for (stage = randomInt(4, 7); stage == stageIndex || stage == 11; stage = randomInt(4, 7)) {
                            }
                            stageIndex = stage;
                        } else {
                            stageIndex = 6;
                        }
                        stageImage = null;
                        break;
                    case 3:
                        // Story mode restores the win count into the new player1 and takes the
                        // next opponent from storyOrder.
                        if (gameMode == 0) {
                            player1.matchesWon = chosenIndex;
                            selectedIds[1] = storyOrder[player1.matchesWon];
                            break;
                        } else if (gameMode == 1) {
                            // When matchesWon + 1 is a multiple of 7 the opponent is 5. Otherwise
                            // randomInt(0, 6) gives 0 to 5, with 1 mapped to 6 and 3 to 7.
                            if ((player1.matchesWon + 1) % 7 == 0) {
                                selectedIds[1] = 5;
                                break;
                            } else {
                                int lastOpponent = selectedIds[1];
                                selectedIds[1] = randomInt(0, 6);
                                if (selectedIds[1] == 1) {
                                    selectedIds[1] = 6;
                                } else if (selectedIds[1] == 3) {
                                    selectedIds[1] = 7;
                                }
                                // Draws again until the opponent differs from the last one and is
                                // not 5. Example: last opponent 2 and a draw of 2 forces another
                                // draw.
                                do {
                                    if (selectedIds[1] != lastOpponent && selectedIds[1] != 5) {
                                        break;
                                    }
                                    selectedIds[1] = randomInt(0, 6);
                                    if (selectedIds[1] == 1) {
                                        selectedIds[1] = 6;
                                        continue;
                                    }
                                    if (selectedIds[1] == 3) {
                                        selectedIds[1] = 7;
                                    }
                                } while (true);
                                break;
                            }
                        } else if (gameMode == 4) {
                            selectedIds[1] = 7;
                        }
                        break;
                    case 4:
                        player2 = new Fighter(selectedIds[1]);
                        break;
                    case 5:
                        player2.load(characterNames[selectedIds[1]]);
                        break;
                    case 6:
                        oppBank = new SpriteBank();
                        oppBank.load(characterNames[selectedIds[1]]);
                        oppBank.setRange(0, 60);

                        if (selectedIds[1] == 6) {
                            player2.animation = new Sprite(-1, -1, 8, 0, oppBank, true);
                        } else if (selectedIds[1] == 7) {
                            player2.animation = new Sprite(-1, -1, 10, 0, oppBank, true);
                        } else {
                            player2.animation = new Sprite(-1, -1, 7 + selectedIds[1], 0, oppBank, true);
                        }
                        break;
                    case 7:
                        loadStageImage(stageIndex, 0);
                        break;
                    case 8:
                        skipRequested = false;
                        p1LagWidth = 70;
                        break;
                }
                showLoadingBar(14);
                // Steps 9 to 13 are idle frames for the loading bar; at step 14 the load images
                // are released and the stage music starts.
                if (stepCounter > 13) {
                    stepCounter = 0;
                    loadTick = 0;
                    loadImage = null;
                    loadImageBack = null;
                    playMidi(bgmId, 99, 100);
                    state = 13;
                }
                break;
            case 11:
                updateBattleFrameLoop();
                break;
            case 12:
                updateBattleFrame();
                break;
            case 13:
                startBattle();
                break;
            case 14:
                // Coming from the pause menu keeps the black background, so the help image is not
                // loaded.
                if (previousState != 16) {
                    loadStageImage(2, 0);
                }
                // No break: state 15 runs in this same frame.
                state = 15;
            case 15:
                updateOptions();
                break;
            case 16:
                updatePauseMenu();
                break;
            case 17:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setFont(gameFont);
                // Mode 1 shows how many stages were cleared; any key goes back to the main menu.
                if (gameMode == 1) {
                    drawOutlinedText("您已成功闯过 " + chosenIndex + " 关", 16777215, 255, 88, 110, 17);
                    drawOutlinedText("按任意键返回主菜单", 16777215, 255, 88, 216, 33);
                    if (keyState != 0) {
                        dialogSel = 1;
                        stepCounter = 0;
                        state = 3;
                    }
                    break;
                } else if (gameMode != 0) {
                    break;
                } else {
                    // Story mode asks whether to continue: yes returns to character select with
                    // the same storyOrder, no reloads the main menu.
                    updateFade();
                    if (slideOffset < slideLimit / 2) {
                        slideOut = false;
                        slideOffset = 0;
                        if (dialogSel == 0) {
                            state = 6;
                        } else {
                            stepCounter = 0;
                            state = 3;
                        }
                        dialogSel = 1;
                        return;
                    }
                    break;
                }
            case 18:
                updateEnding();
                break;
            case 19:
                updateStoryLearn();
                break;
            case 20:
                updateExitConfirm();
                break;
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                updateFade();
                drawSoftKeys(0);
                if (slideOffset <= slideLimit) {
                    slideOut = false;
                    dialogSel = 1;
                    slideOffset = 0;
                    stepCounter = 0;
                    state = resumeState;
                    // Restores the screen that was left when the app was hidden and restarts menu
                    // music where that screen uses it. Screens 12 and 15 opened from the pause
                    // menu stay silent.
                    switch (state) {
                        case 2:
                            playMidi(0, 99, 100);
                            break;
                        case 7:
                        case 5:
                            playMidi(0, 99, 100);
                            break;
                        case 18:
                            playMidi(0, 99, 100);
                            break;
                        case 12:
                        case 15:
                            if (previousState != 16) {
                                playMidi(0, 99, 100);
                            }
                            break;
                        case 19:
                            playMidi(0, 99, 100);
                            break;
                    }
                    return;
                }
                break;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                updateFade();
                if (slideOffset < slideLimit) {
                    slideOut = false;
                    slideOffset = 0;
                    if (dialogSel == 0) {
                        // Yes saves the skills learned in the finished story run into that
                        // character's slots.
                        skillSlots[selectedIds[0]][0] = slotPrimary;
                        skillSlots[selectedIds[0]][1] = slotSecondary;
                        saveSettings();
                    }
                    state = 3;
                    dialogSel = 1;
                    return;
                }
                break;
        }
    }

    /**
     * Runs the shared yes/no dialog. slideOffset eases toward 110 by half the gap each frame (0,
     * 55, 82, 96, 103, 106, 108, 109), and from 108 up the dialog is drawn and takes keys. Sliding
     * out speeds up until it drops past slideLimit, which callers watch.
     */
    private final void updateFade() {
        if (slideOut) {
            // The +1 keeps the first step at 1 when slideOffset is 109; without it (110 - 109) / 2
            // would be 0 and the dialog would never close. From 109 it falls 108, 107, 105, 102,
            // 98, 92, 83, 69, 48, 17, -30.
            slideOffset -= (110 - slideOffset + 1) / 2;
        } else {
            slideOffset += (110 - slideOffset) / 2;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (slideOffset >= 108) {
            graphics.setFont(gameFont);
            // Skill learning confirmation: names the character, the key just bound and the skill
            // of the opponent beaten last; any new key closes it.
            if (state == 19 && storyStage == 20) {
                drawOutlinedText("学习成功", 16777215, 0, 88, 70, 17);
                drawOutlinedText(characterNamesCn[selectedIds[0]], 16777215, 255, 43, 95, 17);
                drawOutlinedText("可以用", 16777215, 0, 68, 95, 20);
                drawOutlinedText(useStar ? "\uff0a键" : "#键", 16777215, 255, 123, 95, 20);
                drawOutlinedText("使用", 16777215, 0, 33, 120, 20);
                drawOutlinedText(skillNames[storyOrder[player1.matchesWon - 1]], 16777215, 255, 78, 120, 20);
                drawOutlinedText("按任意键跳过", 16777215, 0x2b2b2b, 88, 218, 33);
                if ((keyState & (~prevKeyState)) != 0) {
                    slideOut = true;
                }
                return;
            }
            if (state == 22) {
                drawOutlinedText("是否保存学习技能", 16777215, 0, 88, 78, 17);
            } else if (state == 21) {
                drawOutlinedText("左软键返回游戏", 16777215, 0, 88, 90, 17);
            } else if (state == 17) {
                drawOutlinedText("是否继续游戏", 16777215, 0, 88, 78, 17);
            } else if (state == 19) {
                drawOutlinedText("是否放弃学习", 16777215, 0, 88, 78, 17);
            } else if (state == 20) {
                drawOutlinedText("是否结束游戏", 16777215, 0, 88, 78, 17);
            } else if (state == 15) {
                drawOutlinedText("是否恢复默认设置", 16777215, 0, 88, 78, 17);
            } else if (state == 16) {
                drawOutlinedText("是否返回主菜单", 16777215, 0, 88, 78, 17);
            } else if (state == 1) {
                drawOutlinedText("是否开启声音", 16777215, 0, 88, 78, 17);
            }
            // Yes is drawn at y 101 and no at 124; the cursor sits at 112 + 22 * dialogSel.
            if (state != 21) {
                drawOutlinedText("是", 16777215, 0, 88, 101, 17);
                drawOutlinedText("否", 16777215, 0, 88, 124, 17);
                drawSprite(arrowSprites[1], 68, 112 + dialogSel * 22);
            }
            drawSoftKeys(0);
            // Up or 2 selects yes, down or 8 selects no. The left soft key always closes; 5 or
            // fire also closes except in the resume message of state 21, which has no choice.
            if ((keyState & (~prevKeyState) & 0x201) != 0) {
                dialogSel = dialogSel - 1 > 0 ? dialogSel - 1 : 0;
            } else if ((keyState & (~prevKeyState) & 0x8002) != 0) {
                dialogSel = dialogSel + 1 > 1 ? 1 : dialogSel + 1;
            } else if ((keyState & (~prevKeyState) & 0x200000) != 0) {
                slideOut = true;
            } else if ((keyState & (~prevKeyState) & 0x1010) != 0 && state != 21) {
                slideOut = true;
            }
        }
    }

    /**
     * Exit dialog drawn over the main menu. Yes frees sound, sprites and images and ends the
     * MIDlet; no goes back to the menu marked as coming from here, so it does not slide in again.
     */
    private final void updateExitConfirm() {
        drawMainMenu();
        graphics.setClip(0, 0, 176, 220);
        updateFade();
        if (slideOffset < slideLimit / 2) {
            slideOut = false;
            slideOffset = 0;
            if (dialogSel == 0) {
                releaseSounds();
                resetBattleObjects();
                mainBank.clear();
                arrowBank.clear();
                loadImage = null;
                stageImage = null;
                CMIDlet.instance.notifyDestroyed();
            } else {
                previousState = state;
                state = 4;
            }
            dialogSel = 1;
        }
    }

    /**
     * Offers the skill of the opponent just beaten, storyOrder[matchesWon - 1], for the * or #
     * key. storyStage drives the panel animation, the bind keys and the give-up dialog, then moves
     * to loading the next fight.
     */
    private final void updateStoryLearn() {
        drawBackground();
        if (storyStage < 20) {
            drawSoftKeys(0x12);
        }
        if (storyStage >= 0) {
            // storyDx halves its distance to 0 each frame: -200, -100, -50, -25, -13, -7, -4, -2,
            // then snaps to 0.
            storyDx += (-storyDx) / 2;
            if (storyDx >= -2) {
                storyStage = storyStage <= 0 ? 1 : storyStage;
                storyDx = 0;
            }
            teachSprites[4].paint(graphics, -storyDx, 0, 0xe);
            // The skill image frame is 11 + skill id and the character frame 19 + playerNo.
            interfaceSprites[3].paint(graphics, -16 + storyDx, 9, storyOrder[player1.matchesWon - 1] + 0xb);
            teachSprites[4].paint(graphics, storyDx, 0, 0xc);
            teachSprites[4].paint(graphics, storyDx, 0, 0xf);
            interfaceSprites[3].paint(graphics, 16 - storyDx, 0xe3, player1.playerNo + 0x13);
            teachSprites[4].paint(graphics, -storyDx, 0, 0xd);
        }
        graphics.setClip(0, 0, 176, 220);
        if (storyStage >= 1) {
            if (player1.playerNo == 5) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.drawString("获得秘籍", 57, 28, 0);
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.drawString("获得秘籍", 57, 28, 0);
                storyStage = storyStage <= 1 ? 2 : storyStage;
            }
        }
        if (storyStage >= 2) {
            if (storyStage <= 13) {
                storyStage++;
            }
            teachSprites[4].paint(graphics, 0, 0, storyOrder[player1.matchesWon - 1] + 0x10);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        // Prints a one-line skill description for skill ids 0, 2, 4, 6 and 7.
        switch (storyOrder[player1.matchesWon - 1]) {
            case 0:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("召唤青龙窜向天空", 14, 105, 0);
                break;
            case 1:
                System.out.println("!!!!!!!!CGame:switch (m_storyChoicePlayer" + storyOrder[player1.matchesWon - 1]);
                break;
            case 2:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("回复自身生命力8%", 14, 105, 0);
                break;
            case 3:
                System.out.println("!!!!!!!!CGame:switch (m_storyChoicePlayer" + storyOrder[player1.matchesWon - 1]);
                break;
            case 4:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("瞬移到对手背后", 14, 105, 0);
                break;
            case 5:
                System.out.println("!!!!!!!!CGame:switch (m_storyChoicePlayer" + storyOrder[player1.matchesWon - 1]);
                break;
            case 6:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("削减敌人一定量的气", 14, 105, 0);
                break;
            case 7:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("发出毒镖 麻痹敌人", 14, 105, 0);
                break;
        }
        // Any stage at or below 14 is raised to 15 here each frame, so from the first frame the
        // counter runs 15 to 19 while storyDx keeps easing in.
        storyStage = storyStage <= 14 ? 15 : storyStage;
        if (storyStage >= 15) {
            if (storyStage <= 18) {
                storyStage++;
            }
            drawSprite(teachSprites[2], 0, 0);
            drawSprite(teachSprites[3], 0, 0);
        }
        drawSprite(teachSprites[0], 0, 0);
        drawSprite(teachSprites[1], 0, 0);
        graphics.setClip(0, 0, 176, 220);
        // At stage 19 the key hint is shown and the bind keys below start to work.
        if (storyStage >= 19) {
            for (int y = 0; y < 2; y++) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.drawString("按*或#键学习", 14, 149, 0);
                graphics.drawString("将替换原有技能", 14, 169, 0);
            }
        }
        // Stage 20 shows the learning result and stage 21 the give-up dialog; when either closes,
        // yes or a learned skill moves to 22 and no returns to 19.
        if (storyStage >= 20) {
            graphics.setClip(0, 0, 176, 220);
            updateFade();
            if (slideOffset < slideLimit) {
                slideOut = false;
                slideOffset = 0;
                if (dialogSel == 0 || storyStage == 20) {
                    storyStage = 22;
                } else {
                    storyStage = 19;
                }
                dialogSel = 1;
            }
        }
        // 5 or fire during the animation jumps straight to stage 19.
        if ((keyState & (~prevKeyState) & 0x1010) != 0 && storyStage >= 1 && storyStage < 20) {
            storyStage = 19;
        } else if (storyStage >= 19) {
            if ((keyState & (~prevKeyState) & 0x200000) != 0 || storyStage == 22) {
                // Stage 22 frees the teach bank and starts loading the next fight; the left soft
                // key at 19 opens the give-up dialog.
                if (storyStage == 22) {
                    teachBank.clear();
                    System.gc();
                    storyStage = 0;
                    storyDx = -200;
                    randomInt(0, 16);
                    state = 9;
                } else if (storyStage != 20) {
                    storyStage = 21;
                }
            } else if ((keyState & (~prevKeyState) & 0x40000) != 0 && storyStage < 20) {
                useStar = true;
                storyStage = 20;
                player1.vars[45] = storyOrder[player1.matchesWon - 1];
                keyStarChoice = storyOrder[player1.matchesWon - 1];
            } else if ((keyState & (~prevKeyState) & 0x80000) != 0 && storyStage < 20) {
                useStar = false;
                storyStage = 20;
                player1.vars[46] = storyOrder[player1.matchesWon - 1];
                keyWellChoice = storyOrder[player1.matchesWon - 1];
            }
        }
    }

    /**
     * Ending sequence after the fifth story win. With endingFrame 0 defeat lines show and a blind
     * wipe grows, then the ending image loads; with 1 the closing text scrolls up and the skill
     * save prompt (state 22) follows.
     */
    private final void updateEnding() {
        drawBackground();
        graphics.setClip(0, 0, 176, 190);
        animTick++;
        if (endingFrame == 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xffffff);
            graphics.drawString("不可能~", 12, 110, 0);
            graphics.drawString("我~我不甘心", 12, 130, 0);
            graphics.drawString("啊啊啊~~~~", 12, 150, 0);
        } else if (endingFrame == 1) {
            // A wipe left from frame 0 shrinks first; at 0 the text starts 100 px up and scrolls
            // one pixel per frame until animTick passes 220.
            if (scrollX > 0) {
                scrollX--;
            } else {
                if (scrollX == 0) {
                    scrollX = -1;
                    animTick = 100;
                }
                for (int i = 0; i < 2; i++) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0xffffff);
                    graphics.drawString("董卓终于魂飞魄散", 12, 220 - animTick, 0);
                    graphics.drawString("，等待众将的，将", 12, 240 - animTick, 0);
                    graphics.drawString("是更加残酷的三国", 12, 260 - animTick, 0);
                    graphics.drawString("之争!", 12, 280 - animTick, 0);
                }
                if (animTick > 220) {
                    scrollX = 0;
                    animTick = 0;
                    endingFrame = 0;
                    stepCounter = 0;
                    state = 22;
                }
            }
        }

        // After 15 frames the wipe grows one pixel per frame; past 20 the stripes cover the screen
        // and the ending image loads.
        if (endingFrame == 0 && animTick > 15) {
            scrollX++;
            if (scrollX > 20) {
                loadStageImage(8, 0);
                endingFrame = 1;
            }
        }

        graphics.setClip(0, 0, 176, 220);

        // Twelve stripes at 20 px steps, each scrollX wide, cover 240 px once scrollX is 20; a
        // negative width draws nothing.
        for (int i = 0; i < 12; i++) {
            graphics.fillRect(i * 20, 0, scrollX, 220);
        }

        drawSoftKeys(16);

        // The left soft key skips to the next part of the ending.
        if ((keyState & (~prevKeyState) & 0x200000) != 0) {
            if (endingFrame == 0) {
                scrollX = 20;
                loadStageImage(8, 0);
                endingFrame = 1;
            } else {
                scrollX = 0;
                animTick = 0;
                endingFrame = 0;
                stepCounter = 0;
                state = 22;
            }
        }
    }


    /**
     * Tutorial script run each battle frame in mode 4. Each step waits at a fixed scriptTick
     * value, undoing the battle loop's increment, until player1 reaches a given state number, then
     * goes to the next step with scriptTick 0.
     */
    private final void updateTutorial() {

        if (scriptStep == 0) {
            // Frames 0 to 40 do nothing until the curtain is open (the fight then starts), 41 to
            // 80 clear the text band, 81 to 119 pause and show the combo tip, and at 120 the
            // script waits for state 1020.
            if (scriptTick == 120) {
                scriptPaused = false;
                clearHud(0, 2);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(tutorialTexts[2], 12, 62, 0);
                graphics.setColor(0);
                if (player1.stateNo == 1020) {
                    scriptPaused = true;
                    scriptStep++;
                    scriptTick = 0;
                }
                scriptTick--;
            } else if (scriptTick > 80) {
                scriptPaused = true;
                clearHud(0, 2);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(tutorialTexts[6], 12, 62, 0);
                graphics.setColor(0);
            } else if (scriptTick > 40) {
                clearHud(65, 2);
            } else if (scrollX >= 110 && frameCount > 10) {
                timerRunning = true;
                endPending = false;
                player1.phase = player2.phase = 2;
                clearHud(63, 2);
            }
        } else if (scriptStep == 1) {
            // Step 1 shows its prompt on ticks 101 to 159 and at 160 waits for state 2000.
            if (scriptTick == 160) {
                scriptPaused = false;
                clearHud(78, 1);

                if (player1.stateNo == 2000) {
                    scriptPaused = true;
                    scriptStep++;
                    scriptTick = 0;
                }
                scriptTick--;
            } else if (scriptTick > 100) {
                clearHud(0, 2);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(tutorialTexts[3], 12, 62, 0);
                graphics.setColor(0);
            }
        } else if (scriptStep == 2) {
            // Step 2 shows its prompt on ticks 71 to 109 and at 110 waits for state 7100 or 3100.
            if (scriptTick == 110) {
                scriptPaused = false;
                clearHud(84, 2);
                if (player1.stateNo == 7100 || player1.stateNo == 3100) {
                    scriptPaused = true;
                    scriptStep++;
                    scriptTick = 0;
                }
                scriptTick--;
            } else if (scriptTick > 70) {
                clearHud(0, 2);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(tutorialTexts[4], 12, 62, 0);
                graphics.setColor(0);
            }
        } else if (scriptStep == 3) {
            // Step 3 waits at 170 for state 4100; the prompt shows while waiting because the tick
            // is then above 110.
            if (scriptTick == 170) {
                scriptPaused = false;
                if (player1.stateNo == 4100) {
                    scriptPaused = true;
                    scriptStep++;
                    scriptTick = 0;
                }
                scriptTick--;
                if (scriptTick > 110) {
                    clearHud(0, 2);
                    graphics.setColor(0xffffff);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawString(tutorialTexts[5], 12, 62, 0);
                    graphics.setColor(0);
                }
                // Power is kept at 1000 while waiting so the required move can be used.
                player1.powerLevel = 1000;
            }
        } else if (scriptStep == 4) {
            // Step 4 waits 200 frames; step 5 stops the battle loop from counting scriptTick and
            // refilling the opponent's life, so the fight can be won.
            if (scriptTick > 200) {
                scriptStep++;
                scriptPaused = false;
            }
        } else if (scriptStep == 5) {
            clearHud(0, 2);
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 220);
            graphics.drawString(tutorialTexts[7], 12, 62, 0);
            graphics.setColor(0);
        }
    }

    /**
     * Blacks out a band at y 55 that is 22 px per row; msgId does not affect the drawing.
     */
    final void clearHud(int msgId, int rows) {
        graphics.setColor(0);
        graphics.fillRect(0, 55, 176, 22 * rows);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Resets both fighters and the screen for a new round, then hands over to the battle loop
     * (state 11). Rounds start in phase 1 with the timer stopped and the script paused; the battle
     * loop starts the fight when the round intro text ends.
     */
    private final void startBattle() {
        // Mode 3 also clears leftover effects and shake, since its rounds restart from the pause
        // menu.
        if (gameMode == 3) {
            battleEnded = false;
            shakeTime = 0;
            player1.offsetY = player2.offsetY = 0;
            for (int i = 0; i < player1.explodIds.length; i++) {
                if (i < player1.sparkUsed.length) {
                    player1.sparkUsed[i] = 0;
                    player1.sparkSet[i] = 0;
                }
                if (i < player1.helperIds.length) {
                    player1.helperIds[i] = 0;
                }
                player1.explodIds[i] = 0;
            }
        }
        // Mode 1 keeps player1's life from the last round; the opponent always starts at 100.
        if (gameMode != 1) {
            player1.life = 100;
        }
        player2.life = 100;
        player2.vars[9] = 0;
        player1.vars[7] = player2.vars[7] = 0;

        lastTickMillis = nowMillis;
        cameraX = 0;
        cameraY = 63;
        player1.opponent = player2;
        player2.opponent = player1;
        player1.facing = 1;
        player2.facing = -1;
        player2.side = 2;
        player1.phase = player2.phase = 1;
        player1.timeOver = player1.wonRound = player1.drawnRound = player1.lostRound = 0;
        player2.timeOver = player2.wonRound = player2.drawnRound = player2.lostRound = 0;
        player1.startState = player2.startState = 190;
        player1.posX = 32;
        player2.posX = 144;
        player1.posY = player2.posY = 103;
        p2LifeWidth = 70;
        p1LifeWidth = 70;
        p1LagWidth = 70;
        p2PowerWidth = 0;
        p1PowerWidth = 0;
        // Index 0 gives 60 seconds and 1 or 2 give 99; with index 2 the battle loop never counts
        // down.
        roundTimer = battleTimeIndex > 0 ? 99 : 60;
        frameCount = 0;
        scrollX = 0;
        player1.stateTime = player2.stateTime = 0;
        scriptPaused = true;
        timerRunning = false;
        endPending = false;
        waitCounter = 0;
        // Modes 1 and 3 go straight to text animation 3; otherwise animation 0, 1 or 2 names the
        // round before animation 3 plays.
        if (gameMode == 1 || gameMode == 3) {
            textSprites[0].playAnimation(3);
        } else if (player1.roundsPlayed < 3) {
            textSprites[0].playAnimation(player1.roundsPlayed);
        }
        state = 11;
    }

    /**
     * Draws the help and about pages (state 12). The left soft key turns help pages and the right
     * soft key returns to the pause menu or the main menu.
     */
    private final void updateBattleFrame() {
        if (previousState != 16) {
            drawBackground();
        } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
        }
        // Help pages wrap from the last page back to 1.
        if (helpCount > 0) {
            if ((keyState & (~prevKeyState) & 0x200000) != 0) {
                helpOffset++;
                if (helpOffset >= helpCount) {
                    helpOffset = 1;
                    if (gameMode == 5) {
                        helpOffset = 0;
                    }
                }
            }
            drawSoftKeys(0xc);
        } else {
            drawSoftKeys(2);
        }
        if ((keyState & (~prevKeyState) & 0x400000) != 0) {
            stepCounter = 0;
            if (previousState == 16) {
                state = 16;
            } else {
                state = 4;
            }
        }
        graphics.setFont(gameFont);
        graphics.setColor(0xf7a409);
        // Mode 5 from the main menu shows two credit pages toggled by the left soft key; help from
        // the menu or from pause draws storyLines pages, or the touch zone map when helpOffset is
        // 0.
        if (gameMode != 6 && previousState != 16) {
            if (gameMode == 5) {
                drawSoftKeys(10);
                if (helpPage == 0) {
                    for (int i = 4; i < 10; i++) {
                        graphics.drawString(creditLines[i], 20, 27 + i * 25 - 100, 20);
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        graphics.drawString(creditLines[i], 20, 27 + i * 25, 20);
                    }
                }
                if ((keyState & (~prevKeyState) & 0x200000) != 0) {
                    if (helpPage != 0) {
                        helpPage = 0;
                    } else if (helpPage == 0) {
                        helpPage = 1;
                    }
                    System.out.println("LINE:" + helpPage);
                }
            }
        } else if (helpOffset == 0) {
            // The lines mark the touch zone borders used by pointerPressed.
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 180, 176, 180);
            graphics.drawLine(0, 180, 176, 180);
            graphics.drawLine(88 - 30, 0, 88 - 30, 220);
            graphics.drawLine(88 + 30, 0, 88 + 30, 220);
            drawOutlinedText("触摸区帮助", 16229385, 0, 88, 5, 17);
            drawOutlinedText("触摸区左下角为左软键", 16229385, 0, 88, 200, 17);
            drawOutlinedText("触摸区右下角为右软键", 16229385, 0, 88, 110 * 2, 17);
            drawOutlinedText("1键", 16229385, 0, 29, 35, 17);
            drawOutlinedText("3键", 16229385, 0, 147, 35, 17);
            drawOutlinedText("#键", 16229385, 0, 88, 35, 17);
            drawOutlinedText("5键", 16229385, 0, 29, 110, 17);
            drawOutlinedText("8键", 16229385, 0, 147, 110, 17);
            drawOutlinedText("*键", 16229385, 0, 88, 110, 17);
            drawOutlinedText("7键", 16229385, 0, 37, 192, 17);
            drawOutlinedText("9键", 16229385, 0, 139, 192, 17);
            drawOutlinedText("0键", 16229385, 0, 88, 192, 17);
        } else {
            for (int i = 0; i < storyLines[helpOffset].length; i++) {
                graphics.drawString(storyLines[helpOffset][i], 20, 5 + i * 20, 20);
            }
        }
    }

    /**
     * Draws one battle frame and resolves hits. Background or red flash first, fighters and their
     * effects by layer, sparks, then hit checks and stateTime. The pause menu calls it with state
     * 16, which leaves every timer and counter as it is.
     */
    private final void renderBattle() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        // redFlash alternates red and white screens on even and odd frames instead of the stage.
        if (redFlash) {
            graphics.setClip(0, 0, 176, 220);
            if (frameCount % 2 == 0) {
                graphics.setColor(248, 0, 0); // 红色
                graphics.fillRect(0, 0, 176, 220);
            } else {
                graphics.setColor(248, 248, 248);
                graphics.fillRect(0, 0, 176, 220);
            }
        } else {
            drawBackground();
        }
        graphics.setClip(0, 0, 176, 220);
        if (flashFrames > 0 && flashMode == 1) {
            graphics.setColor(flashR, flashG, flashB);
            graphics.fillRect(0, 0, 176, 220);
            if (state != 16) {
                flashFrames--;
            }
        }

        System.out.println("p1.stateNo  " + player1.stateNo);
        System.out.println("p2.stateNo  " + player2.stateNo);
        System.out.println("s_player0.m_var[ARRAYVAR_KEY_STAR]  " + player1.vars[45]);
        System.out.println("s_player0.m_var[ARRAYVAR_KEY_WELL]  " + player1.vars[46]);

        if (gameMode == 4 && state != 16) {
            updateTutorial();
        }
        player1.explodCount = player2.explodCount = 0;
        // Each fighter is drawn at the layer equal to its spritePriority, with a 25x5 ellipse
        // under it at hudBarY.
        for (int layer = 0; layer < layerIds.length; layer++) {
            if (player1.spritePriority == layerIds[layer]) {
                graphics.setClip(player1.posX + cameraX - 12, hudBarY, 30, 20);
                graphics.fillRoundRect(player1.posX + cameraX - 12, hudBarY, 25, 5, 25, 5);
                drawSprite(player1.animation, player1.posX + cameraX, player1.posY + cameraY, player1.facing < 0);
            }
            if (player2.spritePriority == layerIds[layer]) {
                graphics.setClip(player2.posX + cameraX - 12, hudBarY, 30, 20);
                graphics.fillRoundRect(player2.posX + cameraX - 12, hudBarY, 25, 5, 25, 5);
                drawSprite(player2.animation, player2.posX + cameraX, player2.posY + cameraY, player2.facing < 0);
            }
            if (state != 16) {
                drawLayerEffects(player1, layer);
                drawLayerEffects(player2, layer);
            }
        }
        drawSparks(player1);
        drawSparks(player2);
        // Hit checks depend on whether defaultAttrs[1] is 216, 220 or 224. If only the opponent
        // has one, it checks first and player1 checks only if the opponent landed nothing;
        // otherwise player1 checks first. Example: neither has one, so player1 checks, then
        // player2 checks too.
        if (state != 16) {
            if (player1.defaultAttrs[1] != 216 && player1.defaultAttrs[1] != 220 && player1.defaultAttrs[1] != 224 || player2.defaultAttrs[1] != 216 && player2.defaultAttrs[1] != 220 && player2.defaultAttrs[1] != 224) {
                if (player2.defaultAttrs[1] != 216 && player2.defaultAttrs[1] != 220 && player2.defaultAttrs[1] != 224) {
                    player1.checkHit();
                    player1.checkExplodHits();
                    if (player1.defaultAttrs[1] != 216 && player1.defaultAttrs[1] != 220 && player1.defaultAttrs[1] != 224 || player1.moveHit <= 0) {
                        player2.checkHit();
                        player2.checkExplodHits();
                    }
                } else {
                    player2.checkHit();
                    player2.checkExplodHits();
                    if (player2.moveHit <= 0) {
                        player1.checkHit();
                        player1.checkExplodHits();
                    }
                }
            }
            // stateTime advances only when the fighter had no state change this frame, is not in
            // hit stun and the battle is not frozen.
            if (player1.frameStateChanges <= 0 && player1.hitStun <= 0 && !battleEnded) {
                player1.stateTime++;
            }
            if (player2.frameStateChanges <= 0 && player2.hitStun <= 0 && !battleEnded) {
                player2.stateTime++;
            }
        }
        if (flashFrames > 0 && flashMode == 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(flashR, flashG, flashB);
            graphics.fillRect(0, 0, 176, 220);
            if (state != 16) {
                flashFrames--;
            }
        }
    }

    /**
     * Battle state 11 each frame: timer, fighter updates, freeze countdown, drawing, camera shake,
     * mode rules, HUD, round text, curtain, round and match end, and the pause key.
     */
    private final void updateBattleFrameLoop() {
        // The timer stops in tutorial and mode 3, with infinite time and once the round is over
        // (phase 3).
        if (secondTick && timerRunning && battleTimeIndex != 2 && gameMode != 4 && gameMode != 3 && player1.phase != 3) {
            roundTimer--;
            if (roundTimer <= 0) {
                roundTimer = 0;
            }
        }
        if (!battleEnded) {
            player1.update();
            player2.update();
            player1.updateBounds();
            // While recoverTime is positive a fighter is pinned to its opponent at hitPushTime in
            // the opponent's facing direction and hitFallTime below it.
            if (player1.recoverTime > 0) {
                player1.posX = player1.opponent.posX + player1.hitPushTime * player1.opponent.facing;
                player1.posY = player1.opponent.posY + player1.hitFallTime;
            }
            if (player2.recoverTime > 0) {
                player2.posX = player2.opponent.posX + player2.hitPushTime * player2.opponent.facing;
                player2.posY = player2.opponent.posY + player2.hitFallTime;
            }
        }
        frameCount++;
        // Both dizzy counters fall together while either is positive, so the two fighters freeze
        // and thaw on the same frame.
        if (player1.dizzyTime > 0 || player2.dizzyTime > 0) {
            player1.dizzyTime--;
            player2.dizzyTime--;
        } else {
            battleEnded = redFlash = false;
        }
        renderBattle();
        if (pendingClear) {
            stopAllMusic();
            pendingClear = false;
        }
        // Alternating up and down by the same amount keeps the average camera position, and
        // cameraY is reset to 63 when the shake ends.
        if (shakeTime > 0) {
            if (frameCount % 2 == 0) {
                cameraY -= shakeAmount;
            } else {
                cameraY += shakeAmount;
            }
            shakeTime--;
        } else {
            cameraY = 63;
        }
        // The tutorial opponent is refilled every frame until the script reaches step 5.
        if (gameMode == 4 && scriptStep < 5) {
            player2.life = player2.maxLife;
            p2LifeWidth = 70;
            scriptTick++;
        } else if (gameMode == 3) {
            globalTick++;
            if (globalTick % 20 == 0 && player2.stateType != 20) {
                if (player2.life == prevOppLife) {
                    player2.life = player2.maxLife;
                }
                prevOppLife = player2.life;
            }
            if (globalTick % 35 == 0) {
                if (player1.powerLevel == prevP1Power) {
                    player1.powerLevel = player1.maxPower;
                }
                prevP1Power = player1.powerLevel;
            }
            if (player2.life <= 0) {
                player2.life = 2;
            }
        }
        drawHud();
        if (gameMode != 4) {
            // After the round ends the result text plays: animation 4 when time ran out, otherwise
            // 6, 7 or 5 for a win, loss or draw, each started once.
            if (player1.phase == 3) {
                player2.vars[9] = 0;
                scriptPaused = true;
                if (player1.timeOver == 1 && textSprites[0].animIndex == 3) {
                    textSprites[0].playAnimation(4);
                } else if (textSprites[0].finished) {
                    if (player1.wonRound == 1 && textSprites[0].animIndex != 6) {
                        textSprites[0].playAnimation(6);
                    } else if (player1.lostRound == 1 && textSprites[0].animIndex != 7) {
                        textSprites[0].playAnimation(7);
                    } else if (player1.drawnRound == 1 && textSprites[0].animIndex != 5) {
                        textSprites[0].playAnimation(5);
                    }
                }
                drawSprite(textSprites[0], 88, 110);
            } else if (endPending && player1.stateNo == 0 && scrollX >= 110) {
                if (textSprites[0].finished && textSprites[0].animIndex == 3) {
                    timerRunning = true;
                    scriptPaused = false;
                    endPending = false;
                    if (gameMode != 3) {
                        player2.vars[9] = difficulty * 25 + 25;
                    }
                    if (autoDefend) {
                        player1.vars[7] = 1;
                    }
                    player1.phase = player2.phase = 2;
                    player1.startState = player2.startState = 0;
                } else if (textSprites[0].finished) {
                    textSprites[0].playAnimation(3);
                }
                drawSprite(textSprites[0], 88, 110);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // The opening curtain: two black bands shrink by 8 px per frame from the centre; at 112 px
        // skipRequested starts the life bar fill in drawHud.
        if (scrollX <= 110 && frameCount < 25) {
            scrollX += 8;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 110 - scrollX);
            graphics.fillRect(0, 110 + scrollX, 176, 110 - scrollX);
            if (scrollX >= 110) {
                skipRequested = true;
            }
        } else if ((textSprites[0].finished && textSprites[0].animIndex != 4 || gameMode == 4) && player1.phase == 3) {
            waitCounter++;
            if ((player1.stateNo == 180 || player2.stateNo == 180 || player2.wonRound == 1) && !player1.armorHigh && !player2.armorHigh || waitCounter > 30) {
                scriptPaused = true;
                if (scrollX > 0) {
                    scrollX -= 8;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 110 - scrollX);
                    graphics.fillRect(0, 110 + scrollX, 176, 110 - scrollX);
                } else {
                    graphics.fillRect(0, 0, 176, 220);
                    if (gameMode == 4) {
                        stepCounter = 0;
                        // Lost match: in modes 0 and 2 the opponent took 2 rounds, or after 3
                        // rounds won more; in mode 1 it won more. Mode 2 goes back to the menu,
                        // modes 0 and 1 to the result screen.
                        state = 3;
                    } else if ((gameMode == 0 || gameMode == 2) && (player1.roundsPlayed >= 2 && player2.roundsWon == 2 || player1.roundsPlayed >= 3 && player2.roundsWon > player1.roundsWon) || gameMode == 1 && player2.roundsWon > player1.roundsWon) {
                        if (gameMode == 2) {
                            stepCounter = 0;
                            state = 3;
                        } else {
                            chosenIndex = player1.matchesWon;
                            resetBattleObjects();
                            dialogSel = 0;
                            state = 17;
                        }
                    } else if ((gameMode == 0 || gameMode == 2) && (player1.roundsPlayed >= 2 && player1.roundsWon == 2 || player1.roundsPlayed >= 3 && player1.roundsWon >= player2.roundsWon) || gameMode == 1 && player1.roundsWon >= player2.roundsWon) {
                        player1.matchesWon++;
                        chosenIndex = player1.matchesWon;
                        scrollX = 0;
                        animTick = 0;
                        if (player1.matchesWon > 0 && gameMode == 2) {
                            stepCounter = 0;
                            state = 3;
                        } else if (player1.matchesWon > 4 && gameMode == 0) {
                            slotPrimary = player1.vars[45];
                            slotSecondary = player1.vars[46];
                            resetBattleObjects();
                            loadStageImage(8, 0);
                            cameraY = 0;
                            cameraX = 0;
                            playMidi(0, 99, 100);
                            state = 18;
                        } else {
                            oppBank.clear();
                            battleBank.clear();
                            player2 = null;
                            System.gc();
                            player1.roundsPlayed = 0;
                            player1.roundsWon = 0;
                            if (gameMode != 1) {
                                player1.powerLevel = 0;
                            }
                            // Between story fights the skill learning screen comes first; other
                            // modes load the next opponent directly.
                            if (gameMode == 0) {
                                battleBank.clear();
                                selectBank.clear();
                                bgBank.clear();
                                System.gc();
                                interfaceBank.load("/interface");
                                interfaceBank.setRange(0, 2);
                                interfaceSprites[3] = new Sprite(-1, -1, 5, -1, interfaceBank, false);
                                cameraY = 0;
                                cameraX = 0;
                                loadStageImage(7, 0);
                                teachBank.load("/teach");
                                teachBank.setRange(0, 20);
                                teachSprites[0] = new Sprite(-1, -1, 6, 0, teachBank, true);
                                teachSprites[1] = new Sprite(-1, -1, 6, 1, teachBank, true);
                                teachSprites[2] = new Sprite(-1, -1, 6, 2, teachBank, true);
                                teachSprites[3] = new Sprite(-1, -1, 6, 3, teachBank, true);
                                teachSprites[4] = new Sprite(-1, -1, 6, -1, teachBank, true);
                                playMidi(0, 99, 100);
                                state = 19;
                            } else {
                                stepCounter = 0;
                                randomInt(0, 16);
                                state = 9;
                            }
                        }
                    } else {
                        // Neither side has won the match (mode 3 always ends up here), so another
                        // round starts.
                        state = 13;
                    }
                }
            }
        }
        // The left soft key pauses only during the fight, once the curtain is open.
        if ((keyState & (~prevKeyState) & 0x200000) != 0 && scrollX > 110 && player1.phase == 2) {
            stopAllMusic();
            optionRow = 0;
            pauseItem = 0;
            state = 16;
        }
    }

    /**
     * Main menu input. Up and down move the cursor inside the three visible entries and scroll the
     * list at the edges, wrapping over the nine entries; 5, fire or the left soft key opens the
     * highlighted entry.
     */
    private final void updateMainMenu() {
        drawMainMenu();
        drawSoftKeys(0);
        if ((keyState & (~prevKeyState) & 0x201) != 0) {
            if (selectSub > 0) {
                selectSub--;
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
                menuDirUp = true;
                transitionIndex = 0;
            }
        } else if ((keyState & (~prevKeyState) & 0x8002) != 0) {
            if (selectSub < 2) {
                selectSub++;
            } else {
                menuIndex++;
                if (menuIndex > menuCount - 1) {
                    menuIndex = 0;
                }
                menuDirUp = false;
                transitionIndex = 0;
            }
        } else if ((keyState & (~prevKeyState) & 0x201010) != 0 && !menuSliding) {
            // Entries 0 to 3 open character select with that mode, 4 starts the tutorial loading,
            // 5 options, 6 help, 7 about and 8 the exit dialog.
            stepCounter = (menuIndex + selectSub) % menuCount;
            if (stepCounter == 0) {
                gameMode = 0;
                state = 6;
            } else if (stepCounter == 1) {
                gameMode = 1;
                state = 6;
            } else if (stepCounter == 2) {
                gameMode = 2;
                state = 6;
            } else if (stepCounter == 3) {
                gameMode = 3;
                state = 6;
            } else if (stepCounter == 4) {
                stepCounter = 0;
                scriptTick = 0;
                scriptStep = 0;
                gameMode = 4;
                state = 9;
            } else if (stepCounter == 5) {
                optionRow = 0;
                loadStageImage(2, 0);
                state = 14;
            } else if (stepCounter == 6) {
                helpOffset = 1;
                helpCount = storyLines.length;
                gameMode = 6;
                loadStageImage(2, 0);
                state = 12;
            } else if (stepCounter == 7) {
                helpOffset = 0;
                helpCount = 0;
                gameMode = 5;
                loadStageImage(2, 0);
                state = 12;
            } else if (stepCounter == 8) {
                dialogSel = 1;
                previousState = state;
                state = 20;
            }
        }
    }

    /**
     * Options screen. Up and down choose the row, left and right change it with wrap-around, the
     * left soft key saves and the right soft key discards by reloading the record. From the pause
     * menu the first two rows are greyed and cannot be chosen.
     */
    private final void updateOptions() {
        if (previousState == 16) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
        } else {
            drawBackground();
        }
        drawSprite(arrowSprites[2], -80, 44 + optionRow * 30);
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(gameFont);
        if (previousState == 16) {
            graphics.setColor(0x888888);
        } else {
            graphics.setColor(0xf7a409);
        }
        graphics.drawString("游戏难度", 66, 44, 17);
        graphics.drawString(difficultyNames[difficulty], 88 + 38, 44, 17);
        graphics.drawString("战斗时间", 66, 74, 17);
        graphics.drawString(timeNames[battleTimeIndex], 88 + 38, 74, 17);
        graphics.setColor(0xf7a409);
        graphics.drawString("游戏音乐", 66, 104, 17);
        graphics.drawString(musicOn ? "开" : "关", 88 + 38, 104, 17);
        graphics.drawString("自动防御", 66, 134, 17);
        graphics.drawString(autoDefend ? "开" : "关", 88 + 38, 134, 17);
        graphics.drawString("恢复默认", 88, 164, 17);
        if (!resetConfirm) {
            drawSoftKeys(8);
            if ((keyState & (~prevKeyState) & 0x8002) != 0) {
                optionRow = optionRow + 1 > 4 ? 4 : optionRow + 1;
            } else if ((keyState & (~prevKeyState) & 0x201) != 0) {
                if (previousState == 16) {
                    optionRow = optionRow - 1 < 2 ? 2 : optionRow - 1;
                } else {
                    optionRow = optionRow - 1 < 0 ? 0 : optionRow - 1;
                }
            } else if ((keyState & (~prevKeyState) & 0x804) != 0) {
                switch (optionRow) {
                    case 0:
                        difficulty = difficulty - 1 >= 0 ? difficulty - 1 : 2;
                        break;
                    case 1:
                        battleTimeIndex = battleTimeIndex - 1 >= 0 ? battleTimeIndex - 1 : 2;
                        break;
                    case 2:
                        musicOn = !musicOn;
                        break;
                    case 3:
                        autoDefend = !autoDefend;
                        break;
                    case 4:
                        resetConfirm = true;
                        break;
                }
            } else if ((keyState & (~prevKeyState) & 0x3018) != 0) {
                switch (optionRow) {
                    case 0:
                        difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                        break;
                    case 1:
                        battleTimeIndex = battleTimeIndex + 1 > 2 ? 0 : battleTimeIndex + 1;
                        break;
                    case 2:
                        musicOn = !musicOn;
                        break;
                    case 3:
                        autoDefend = !autoDefend;
                        break;
                    case 4:
                        resetConfirm = true;
                        break;
                }
            } else if ((keyState & (~prevKeyState) & 0x200000) != 0) {
                optionRow = 0;
                saveSettings();
                loadSettings();
                stepCounter = 0;
                if (previousState == 16) {
                    state = 16;
                } else {
                    if (musicOn) {
                        playMidi(0, 99, 100);
                    } else {
                        stopMusic(true, false);
                    }
                    state = 4;
                }
            } else if ((keyState & (~prevKeyState) & 0x400000) != 0) {
                loadSettings();
                optionRow = 0;
                stepCounter = 0;
                if (previousState == 16) {
                    state = 16;
                } else {
                    state = 4;
                }
            }
        }
        // Restoring defaults from the pause menu keeps difficulty and battle time, so a fight in
        // progress keeps its rules.
        if (resetConfirm) {
            updateFade();
            if (slideOffset <= slideLimit) {
                slideOut = false;
                resetConfirm = false;
                slideOffset = 0;
                if (dialogSel == 0) {
                    if (previousState != 16) {
                        difficulty = 1;
                        battleTimeIndex = 0;
                    }
                    musicOn = false;
                    soundSaved = false;
                    autoDefend = false;
                }
                dialogSel = 1;
            }
        }
        // Leaving to the pause menu applies autoDefend to player1 at once; leaving to the main
        // menu starts or stops the menu music to match the new setting.
        if (state == 16) {
            if (autoDefend) {
                player1.vars[7] = 1;
            } else {
                player1.vars[7] = 0;
            }
        } else if (state == 4) {
            if (musicOn) {
                playMidi(0, 99, 100);
            } else {
                stopMusic(true, false);
            }
        }
    }

    /**
     * Pause menu over a frozen battle. Battle text and timers stay as they are because the render
     * helpers skip their counters while state is 16. Resume restarts the stage music if music is
     * on.
     */
    private final void updatePauseMenu() {
        renderBattle();
        drawHud();
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        // Mode 3 lists six items, others four, so the same pauseItem value means different
        // actions.
        if (gameMode == 3) {
            drawOutlinedText("继续游戏", 16777215, 0x2b2b2b, 88, 73, 17);
            drawOutlinedText("游戏设置", 16777215, 0x2b2b2b, 88, 93, 17);
            drawOutlinedText("重新战斗", 16777215, 0x2b2b2b, 88, 113, 17);
            drawOutlinedText("更换角色", 16777215, 0x2b2b2b, 88, 133, 17);
            drawOutlinedText("帮    助", 16777215, 0x2b2b2b, 88, 153, 17);
            drawOutlinedText("返回菜单", 16777215, 0x2b2b2b, 88, 173, 17);
        } else {
            drawOutlinedText("继续游戏", 16777215, 0x2b2b2b, 88, 73, 17);
            drawOutlinedText("游戏设置", 16777215, 0x2b2b2b, 88, 93, 17);
            drawOutlinedText("帮    助", 16777215, 0x2b2b2b, 88, 113, 17);
            drawOutlinedText("返回菜单", 16777215, 0x2b2b2b, 88, 133, 17);
        }
        if (!resetConfirm) {
            drawSoftKeys(14);
        }
        drawSprite(arrowSprites[0], 88, 70 + pauseItem * 20);
        // Return-to-menu confirmation; yes reloads the main menu.
        if (resetConfirm) {
            updateFade();
            if (slideOffset <= slideLimit) {
                slideOut = false;
                resetConfirm = false;
                slideOffset = 0;
                if (dialogSel == 0) {
                    stepCounter = 0;
                    previousState = 11;
                    state = 3;
                }
                dialogSel = 1;
            }
        } else if ((keyState & (~prevKeyState) & 0x400000) != 0) {
            pauseItem = 0;
            if (musicOn) {
                playMidi(bgmId, 99, 100);
            } else {
                stopAllMusic();
            }
            previousState = 11;
            state = 11;
        } else if ((keyState & (~prevKeyState) & 0x201010) != 0) {
            previousState = 16;
            // Item 0 resumes and 1 opens options; 2 restarts the round in mode 3 and opens help
            // otherwise; 3 goes back to character select in mode 3 and asks to return to the menu
            // otherwise; 4 and 5 exist only in mode 3.
            switch (pauseItem) {
                case 0:
                    pauseItem = 0;
                    loadSettings();
                    if (musicOn) {
                        playMidi(bgmId, 99, 100);
                    } else {
                        stopAllMusic();
                    }
                    previousState = 11;
                    state = 11;
                    break;
                case 1:
                    state = 14;
                    optionRow = 2;
                    break;
                case 2:
                    if (gameMode == 3) {
                        previousState = 11;
                        state = 13;
                        break;
                    }
                    helpOffset = 1;
                    helpCount = storyLines.length;
                    state = 12;
                    break;
                case 3:
                    if (gameMode == 3) {
                        previousState = 11;
                        state = 6;
                        break;
                    }
                    resetConfirm = true;
                    break;
                case 4:
                    helpOffset = 1;
                    helpCount = storyLines.length;
                    state = 12;
                    break;
                case 5:
                    resetConfirm = true;
                    break;
            }
        } else if ((keyState & (~prevKeyState) & 0x201) != 0) {
            if (gameMode == 3) {
                pauseItem = pauseItem - 1 < 0 ? 5 : pauseItem - 1;
            } else {
                pauseItem = pauseItem - 1 < 0 ? 3 : pauseItem - 1;
            }
        } else if ((keyState & (~prevKeyState) & 0x8002) != 0) {
            if (gameMode == 3) {
                pauseItem = pauseItem + 1 > 5 ? 0 : pauseItem + 1;
            } else {
                pauseItem = pauseItem + 1 > 3 ? 0 : pauseItem + 1;
            }
        }
    }

    /**
     * Draws the menu background, frame sprites and the three visible entries, either sliding in
     * from the sides or in a four-frame scroll after the list moved.
     */
    private final void drawMainMenu() {
        drawBackground();
        drawSprite(mainSprites[0], 88, 110);
        mainSprites[0].paint(graphics, 88, 110, 10);
        drawSprite(mainSprites[2], 88, 122);
        drawSprite(mainSprites[3], 88, 194);
        // menuOffsetX closes a tenth of its distance to 88 each frame, e.g. -200 to -172 to -147,
        // and stops once it reaches 0. Even rows come in from the left and odd rows from the
        // right.
        if (menuSliding) {
            menuOffsetX += (88 - menuOffsetX) / 10;
            if (menuOffsetX >= 0) {
                menuOffsetX = 0;
                menuSliding = false;
            }
            for (int i = 0; i < 3; i++) {
                int option = (menuIndex + i) % menuCount;
                if (i % 2 == 0) {
                    mainSprites[4].paint(graphics, 88 + menuOffsetX, menuBaseY + i * menuSpacing, option);
                } else {
                    mainSprites[4].paint(graphics, 88 - menuOffsetX, menuBaseY + i * menuSpacing, option);
                }
            }
        } else {
            if (state != 20) {
                drawSprite(mainSprites[1], 88, menuBaseY + selectSub * menuSpacing);
            }
            mainSprites[4].setClipRect(88 - 36, 100, 46 + 44, 93);
            for (int i = 0; i < 3; i++) {
                int option;
                int x;
                int y;
                // During a scroll each entry moves from row i one row up (down key) or down (up
                // key) over transitionSteps frames. Example: row 0 at y 130 moving up with
                // transitionIndex 2 draws at 130 - 25 * 2 / 4 = 118.
                if (transitionIndex != transitionSteps) {
                    if (!menuDirUp) {
                        // Java's % keeps the sign, so -1 (menuIndex 0, row 0) is mapped to the
                        // last entry.
                        if ((option = (menuIndex - 1 + i) % menuCount) < 0) {
                            option = menuCount - 1;
                        }
                        x = menuPositions[i][0] - (menuPositions[i + 1][0] - menuPositions[i][0]) * transitionIndex / transitionSteps;
                        y = menuPositions[i][1] - (menuPositions[i + 1][1] - menuPositions[i][1]) * transitionIndex / transitionSteps;
                    } else {
                        option = (menuIndex + 1 + i) % menuCount;
                        x = menuPositions[i][0] + (menuPositions[i + 1][0] - menuPositions[i][0]) * transitionIndex / transitionSteps;
                        y = menuPositions[i][1] + (menuPositions[i + 1][1] - menuPositions[i][1]) * transitionIndex / transitionSteps;
                    }
                    mainSprites[4].paint(graphics, x, y, option);
                } else {
                    option = (menuIndex + i) % menuCount;
                    mainSprites[4].paint(graphics, 88, menuBaseY + i * menuSpacing, option);
                }
            }
            if (transitionIndex < transitionSteps) {
                transitionIndex++;
            }
            mainSprites[4].setClipRect(0, 0, 176, 220);
        }
    }

    /**
     * Draws the loading image and moves the arrow total-th of the screen width per frame: total 5
     * gives 35 px steps and total 14 gives 12 px steps. Anchor 36 is BOTTOM|LEFT.
     */
    private final void showLoadingBar(int total) {
        if (loadTick == 0 && (loadImageBack == null || loadImage == null)) {
            try {
                loadImage = Image.createImage("/Load");
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(loadImage, 0, 214, 36);
        loadTick++;
        drawSprite(arrowSprites[3], 176 / total * loadTick, 198);
    }

    /**
     * Scrolls the 20 intro lines (8 from each of storyLines pages 1 and 2, 4 from page 3) up 2 px
     * per frame, then a blind wipe leads to menu loading.
     */
    private final void updateIntro() {
        drawBackground();
        animTick += 2;
        // animTick runs 2, 4, 6 …, so the music starts exactly once, at 10.
        if (animTick > 9 && animTick < 12) {
            playMidi(0, 99, 100);
        }
        graphics.setClip(0, 0, 176, 220 - 30);
        for (int i = 0; i < 20; i++) {
            graphics.setColor(0xffffff);
            if (i < 8) {
                graphics.drawString(storyLines[1][i], 88, 27 + i * 25 - animTick, 65);
            } else if (i < 16 && i >= 8) {
                graphics.drawString(storyLines[2][i - 8], 88, 27 + i * 25 - animTick, 65);
            } else {
                graphics.drawString(storyLines[3][i - 16], 88, 27 + i * 25 - animTick, 65);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        globalTick++;
        if (globalTick % 6 != 0) {
            graphics.setFont(gameFont);
            drawOutlinedText("请按5键跳过动画", 16777215, 255, 88, 216, 33);
        }
        if ((keyState & (~prevKeyState) & 0x1010) != 0) {
            skipRequested = true;
        }
        // The wipe starts on a skip or after 440 px of scroll, grows 2 px per frame over 20 px
        // stripes and ends after 19 px.
        if (skipRequested || animTick > 440) {
            graphics.setColor(0);
            scrollX += 2;
            for (int i = 0; i < 20; i++) {
                graphics.fillRect(0, i * 20, 176, scrollX);
            }
            if (scrollX > 18) {
                globalTick = 0;
                scrollX = 0;
                animTick = 0;
                skipRequested = false;
                stepCounter = 0;
                randomInt(0, 16);
                state = 3;
            }
        }
    }

    /**
     * Character select input over a grid of six cells, top row 0 to 3 and bottom row 4 to 5. In
     * modes 2 and 3 the player is picked first and then the opponent; story mode also builds
     * storyOrder here.
     */
    private final void updateSelectPlayer() {
        boolean selectionChanged = false;
        drawSelectPanel();
        drawSoftKeys(2);
        // The right soft key while picking the opponent goes back to picking the player; otherwise
        // it returns to the main menu.
        if ((keyState & (~prevKeyState) & 0x400000) != 0 && animTick >= 0) {
            stepCounter = 0;
            selectFrame = 0;
            if ((gameMode == 2 || gameMode == 3) && pickingOpp) {
                selectionChanged = true;
                animTick = -100;
                selectSprites[0].playAnimation(0);
                selectSprites[1].playAnimation(1);
                pickingOpp = false;
            } else {
                selectY = 0;
                scrollX = 0;
                animTick = 0;
                state = 3;
            }
        } else if ((keyState & (~prevKeyState) & 0x2008) != 0) {
            stepCounter++;
            if (stepCounter > 5) {
                stepCounter = 5;
            } else if (stepCounter == 4) {
                stepCounter = 3;
            }
        } else if ((keyState & (~prevKeyState) & 0x804) != 0) {
            stepCounter--;
            if (stepCounter < 0) {
                stepCounter = 0;
            } else if (stepCounter == 3) {
                stepCounter = 4;
            }
        } else if ((keyState & (~prevKeyState) & 0x8002) != 0) {
            if (stepCounter == 1) {
                stepCounter = 4;
            } else if (stepCounter == 2) {
                stepCounter = 5;
            }
        } else if ((keyState & (~prevKeyState) & 0x201) != 0) {
            if (stepCounter == 4) {
                stepCounter = 1;
            } else if (stepCounter == 5) {
                stepCounter = 2;
            }
        }
        // Cell to character id: 0, 6, 2, 7, 4, 5.
        switch (stepCounter) {
            case 0:
                selectFrame = 0;
                break;
            case 1:
                selectFrame = 6;
                break;
            case 2:
                selectFrame = 2;
                break;
            case 3:
                selectFrame = 7;
                break;
            case 4:
                selectFrame = 4;
                break;
            case 5:
                selectFrame = 5;
                break;
        }
        if ((keyState & (~prevKeyState) & 0x1010) != 0 && animTick >= 0) {
            if (gameMode == 2 || gameMode == 3) {
                if (pickingOpp) {
                    selectY = 0;
                    scrollX = 0;
                    animTick = 0;
                    selectedIds[1] = selectFrame;
                    pickingOpp = false;
                    pickDone = true;
                } else {
                    selectionChanged = true;
                    animTick = -100;
                    selectedIds[0] = selectFrame;
                    // The marker frame and column width depend on the character, and the cursor
                    // then starts on cell 3 for the opponent pick.
                    if (selectedIds[0] == 0 || selectedIds[0] == 1 || selectedIds[0] == 4 || selectedIds[0] == 6) {
                        selectSprites[2].playAnimation(0);
                        if (selectedIds[0] == 4) {
                            gridStartX = stepCounter % 3 * 37;
                        } else {
                            gridStartX = stepCounter % 4 * 37;
                        }
                    } else {
                        selectSprites[2].playAnimation(1);
                        if (selectedIds[0] == 5) {
                            gridStartX = 0;
                        } else {
                            gridStartX = stepCounter % 2 * 37;
                        }
                    }
                    gridStartY = stepCounter / 4 * 37;
                    stepCounter = 3;
                    selectFrame = 3;
                    selectSprites[0].playAnimation(2);
                    selectSprites[1].playAnimation(3);
                    pickingOpp = true;
                }
            } else {
                selectY = 0;
                scrollX = 0;
                animTick = 0;
                selectedIds[0] = selectFrame;
                // Fills storyOrder[0..3] with random ids from {0, 2, 4, 6, 7} that are all
                // different and differ from the player's character; the last fight is always
                // character 5.
                if (gameMode == 0 && storyOrder == null) {
                    // 打乱出场顺序，最后一个固定为5号角色
                    storyOrder = new int[5];
                    storyOrder[4] = 5;
                    int id;
                    boolean changed;
                    for (int i = 0; i < storyOrder.length - 1; i++) {
                        changed = true;
                        while (changed) {
                            // 随机选择
                            int k = 0;
                            // randomInt(0, 6) gives 0 to 5; 3 maps to 7 and both 1 and 5 to 6, so
                            // 6 is drawn twice as often.
                            id = randomInt(0, 6);
                            if (id == 3) {
                                id = 7;
                            } else if (id == 1) {
                                id = 6;
                            } else if (id == 5) {
                                id = 6;
                            }

                            // 不能与之前的角色或玩家角色重复
                            if (i != 0) {//非第一个位置
                                k = i - 1;
                                for (; k >= 0; k--) {
                                    if (id == storyOrder[k] || id == selectedIds[0]) {
                                        break;
                                    }
                                }
                            }
                            // k is 0 or more only if an earlier entry or the player's id matched,
                            // and then the id is drawn again. At position 0 no loop runs and k
                            // stays 0, so only the player's id is rejected. Example: player 0 and
                            // earlier entries 2 and 6 reject a draw of 6.
                            if (k >= 0 && (i != 0 || id == selectedIds[0])) {
                                continue;
                            }
                            changed = false;
                            storyOrder[i] = id;
                        }
                    }
                }
                pickDone = true;
            }
        }
        if (state == 8) {
            animTick = -120;
            endFlag = 0;
            stageChoice = 3;
        }
        if (prevStep != stepCounter) {
            selectionChanged = true;
        }
        prevStep = stepCounter;
        if (selectionChanged || state != 7) {
            for (int i = 0; i < selectFlags.length; i++) {
                selectFlags[i] = 0;
            }
        }
    }

    /**
     * Draws the select screen, the panel, cursor and pick marker. It also finishes the selection:
     * once pickDone is set, the next frame starts loading (state 9).
     */
    private final void drawSelectPanel() {
        scrollX--;
        if (-scrollX > 176) {
            scrollX = 0;
        }
        graphics.drawImage(stageImage, cameraX, cameraY, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 200, 176, 20);
        int i = 0;
        // animTick is zeroed here every frame before updateSelectPlayer tests animTick >= 0, so
        // those key checks always apply.
        animTick = 0;
        graphics.setClip(0, 0, 176, 220);
        selectSprites[2].paint(graphics, 0, selectY, 0);
        selectSprites[2].paint(graphics, animTick, 220, stepCounter + 9);
        selectSprites[2].paint(graphics, -animTick, 0, stepCounter + 15);
        globalTick++;
        if (globalTick % 6 != 0) {
            graphics.setFont(gameFont);
            drawOutlinedText("按5键确认选择", 16777215, 15197196, 88, 200, 33);
        }
        if (selectY >= 0) {
            selectSprites[2].setClipRect(0, 0, 176, 220);
            if ((gameMode == 2 || gameMode == 3) && pickingOpp) {
                drawSprite(selectSprites[2], gridStartX, gridStartY);
            }
            // Cursor position by character: 37 px cells, with the column taken modulo 4, 2 or 3
            // depending on the sprite used.
            switch (selectFrame) {
                case 0:
                case 6:
                    drawSprite(selectSprites[0], stepCounter % 4 * 37, stepCounter / 4 * 37);
                    break;
                case 2:
                case 7:
                    drawSprite(selectSprites[1], stepCounter % 2 * 37, stepCounter / 4 * 37);
                    break;
                case 4:
                    drawSprite(selectSprites[0], stepCounter % 3 * 37, stepCounter / 4 * 37);
                    break;
                case 5:
                    drawSprite(selectSprites[1], 0, stepCounter / 4 * 37);
                    break;
            }
        } else {
            selectSprites[0].paint(graphics, -animTick, 110, 25);
            selectSprites[0].paint(graphics, -animTick, 110, 21);
        }
        if (pickDone) {
            pickDone = false;
            selectY = 0;
            scrollX = 0;
            animTick = 0;
            stepCounter = 0;
            randomInt(0, 16);
            state = 9;
        } else {
            // The panel slides in 30 px per frame from -120 and stays at 0.
            selectY = selectY + 30 > 0 ? 0 : selectY + 30;
        }
    }

    /**
     * Battle screens draw an 88x105 stage image twice, the right half mirrored; help and options
     * build a full screen from one 88x110 quarter using drawRegion transforms 0 none, 2 mirror, 1
     * mirror+rotate 180 and 3 rotate 180. Other screens draw the image at 0, 0.
     */
    private final void drawBackground() {
        graphics.setClip(0, 0, 176, 220);
        if (state == 11 || state == 16) {
            graphics.drawRegion(stageImage, 0, 0, 88, 105, 0, cameraX, cameraY, 20);
            graphics.drawRegion(stageImage, 0, 0, 88, 105, 2, cameraX + 88, cameraY, 20);
        } else if (state == 12 || state == 15) {
            graphics.drawRegion(stageImage, 0, 0, 88, 110, 0, 0, 0, 20);
            graphics.drawRegion(stageImage, 0, 0, 88, 110, 2, 88, 0, 20);
            graphics.drawRegion(stageImage, 0, 0, 88, 110, 1, 0, 110, 20);
            graphics.drawRegion(stageImage, 0, 0, 88, 110, 3, 88, 110, 20);
        } else {
            graphics.drawImage(stageImage, 0, 0, 20);
        }
    }

    /**
     * Battle HUD: names, life bars, power bars, combo counts, round markers and timer. Bars keep
     * their last widths in the pause menu because they are recomputed only outside state 16.
     */
    private final void drawHud() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 200, 176, 20);
        graphics.setColor(16777215);
        switch (player1.playerNo) {
            case 0:
                graphics.drawString("关羽", 88 - 53, 25, 65);
                break;
            case 2:
                graphics.drawString("孙尚香", 88 - 53, 25, 65);
                break;
            case 4:
                graphics.drawString("诸葛亮", 88 - 53, 25, 65);
                break;
            case 5:
                graphics.drawString("董卓", 88 - 53, 25, 65);
                break;
            case 6:
                graphics.drawString("貂蝉", 88 - 53, 25, 65);
                break;
            case 7:
                graphics.drawString("小乔", 88 - 53, 25, 65);
                break;
            default:
                System.out.println("!!!!!m_playerID" + player1.playerNo);
                break;
        }

        switch (player2.playerNo) {
            case 0:
                graphics.drawString("关羽", 88 + 60, 25, 65);
                break;
            case 2:
                graphics.drawString("孙尚香", 88 + 60, 25, 65);
                break;
            case 4:
                graphics.drawString("诸葛亮", 88 + 60, 25, 65);
                break;
            case 5:
                graphics.drawString("董卓", 88 + 60, 25, 65);
                break;
            case 6:
                graphics.drawString("貂蝉", 88 + 60, 25, 65);
                break;
            case 7:
                graphics.drawString("小乔", 88 + 60, 25, 65);
                break;

        }

        int p2BarX;
        // p1LagWidth falls by 4 per frame once the curtain is open and stops when it is no longer
        // positive; skipRequested is then cleared.
        if (p1LagWidth > 0 && skipRequested) {
            p1LagWidth -= 4;
        } else {
            skipRequested = false;
        }
        if (state != 16) {
            p1LifeWidth = 70 * player1.life / player1.maxLife;
        }
        // A fighter with 1 life still shows a 2 px bar, since 70 * 1 / maxLife would round to 0.
        if (player1.life == 1) {
            p1LifeWidth = 2;
        }

        graphics.setClip(5, 46, 88 - 14, 10);
        graphics.setColor(0xeecc33);
        graphics.drawRect(6, 47, 88 - 17, 7);
        graphics.setColor(0xffffee);
        graphics.drawRect(5, 46, 88 - 16, 8);
        // The bar is drawn full width and clipped to the life width minus the lag. Example: life
        // width 70 and lag 30 show 40 px.
        graphics.setClip(5, 48, p1LifeWidth - p1LagWidth, 6);
        graphics.setColor(0xcc1122);
        graphics.fillRect(7, 48, 70, 4);
        graphics.setColor(0x661111);
        graphics.fillRect(7, 52, 70, 2);
        if (state != 16) {
            p2LifeWidth = 70 * player2.life / player2.maxLife;
        }
        if (player2.life == 1) {
            p2LifeWidth = 2;
        }

        p2BarX = 88 + 11;
        graphics.setClip(p2BarX, 46, 88 - 14, 10);
        graphics.setColor(0xeecc33);
        graphics.drawRect(p2BarX + 1, 47, 88 - 17, 7);
        graphics.setColor(0xffffee);
        graphics.drawRect(p2BarX, 46, 88 - 16, 8);
        // Player 2's bar is clipped from the right edge at x 173, so it empties toward the centre.
        graphics.setClip(173 - p2LifeWidth + p1LagWidth, 48, p2LifeWidth, 6);
        graphics.setColor(0xcc1122);
        graphics.fillRect(p2BarX + 2, 48, 70, 4);
        graphics.setColor(0x661111);
        graphics.fillRect(p2BarX + 2, 52, 70, 2);

        // Power bars are 72 px at full power and update only after the curtain is open.
        if (scrollX >= 110 && state != 16) {
            p1PowerWidth = 72 * player1.powerLevel / player1.maxPower;
        }
        graphics.setClip(8, 194, 88 - 12, 10);
        graphics.setColor(0xffffff);
        graphics.drawRect(9, 195, 88 - 15, 7);
        graphics.setClip(10, 196, p1PowerWidth, 6);
        graphics.setColor(0x1199ff);
        graphics.fillRect(10, 196, 72, 4);
        graphics.setColor(0x0055aa);
        graphics.fillRect(10, 200, 72, 2);

        if (scrollX >= 110 && state != 16) {
            p2PowerWidth = 72 * player2.powerLevel / player2.maxPower;
        }
        graphics.setClip(91, 194, 88 - 12, 10);
        graphics.setColor(0xffffff);
        graphics.drawRect(92, 195, 88 - 15, 7);
        graphics.setClip(166 - p2PowerWidth, 196, p2PowerWidth, 6);
        graphics.setColor(0x1199ff);
        graphics.fillRect(93, 196, 72, 4);
        graphics.setColor(0x0055aa);
        graphics.fillRect(93, 200, 72, 2);
        if (gameMode != 4) {
            // Combo counts show from 2 hits, as a tens digit frame when above 9 and a units digit
            // frame.
            if (player1.comboCounter >= 2) {

                drawSprite(textSprites[1], 88 - 30, 73);
                if (player1.comboCounter / 10 > 0) {
                    textSprites[1].paint(graphics, 11, 73, player1.comboCounter / 10);
                }
                textSprites[1].paint(graphics, 29, 73, player1.comboCounter % 10);
            }
            if (player2.comboCounter >= 2) {
                drawSprite(textSprites[1], 88 - 30 + 89, 73);
                if (player2.comboCounter / 10 > 0) {
                    textSprites[1].paint(graphics, 99, 73, player2.comboCounter / 10);
                    textSprites[1].paint(graphics, 118, 73, player2.comboCounter % 10);
                } else {
                    textSprites[1].paint(graphics, 118, 73, player2.comboCounter % 10);
                }
            }
        }
        if (player1.roundsWon > 0) {
            graphics.setColor(0x991111);
            graphics.setClip(20 + 44, 30, 10, 10);
            graphics.fillRoundRect(20 + 44, 30, 6, 6, 6, 6);
        }
        if (player2.roundsWon > 0) {
            graphics.setColor(0x991111);
            graphics.setClip(88, 0, 88, 88);
            graphics.fillRoundRect(88 + 22, 30, 6, 6, 6, 6);
        }

        // Infinite time, the tutorial and mode 3 show a text instead of the two timer digits.
        if (battleTimeIndex == 2 || gameMode == 4 || gameMode == 3) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16777215);
            graphics.drawString("无限", 88, 31, 33);
        } else {
            graphics.setColor(16777215);
            graphics.setClip(58, 1, 88, 41);
            graphics.drawRect(72, 8, 35, 22);
            graphics.drawString(String.valueOf(roundTimer / 10), 78, 11, 0);
            graphics.drawString(String.valueOf(roundTimer % 10), 93, 11, 0);
        }
        graphics.setColor(0xf7a409);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawLine(88 - 83, 220 - 7, 88 - 75, 220 - 7);
        graphics.drawLine(88 - 81, 220 - 5, 88 - 77, 220 - 5);
        graphics.drawLine(88 - 80, 220 - 3, 88 - 78, 220 - 3);
        graphics.setColor(0);
    }

    /**
     * Main menu loading steps; returns 1 for each step done and 0 once past the last, which ends
     * state 3. Step 0 also forgets storyOrder and the win count, so every story run shuffles anew.
     */
    private final int runSceneEnter(int i) {
        switch (i) {
            case 0:
                storyOrder = null;
                chosenIndex = 0;
                stopAllMusic();
                resetBattleObjects();
                return 1;
            case 1:
                loadSettings();
                cameraX = 0;
                cameraY = 0;
                return 1;
            case 2:
                return 1;
            case 3:
                mainBank.load("/mainmenu");
                mainBank.setRange(0, 0);
                return 1;
            case 4:
                mainSprites[0] = new Sprite(-1, -1, 1, 0, mainBank, true);
                mainSprites[1] = new Sprite(-1, -1, 1, 1, mainBank, true);
                mainSprites[2] = new Sprite(-1, -1, 1, 2, mainBank, true);
                mainSprites[3] = new Sprite(-1, -1, 1, 3, mainBank, true);
                mainSprites[4] = new Sprite(-1, -1, 1, -1, mainBank, false);
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Startup loading steps for state 0; returns 1 for each step done and -1 past the last. Step 7
     * reads all 19 sounds into memory.
     */
    private final int loadSceneAssets(int i) {
        switch (i) {
            case 0:
                return 1;
            case 1:
                cameraX = 0;
                cameraY = 0;
                return 1;
            case 2:
                logoBank.load("/BJAlogo");
                logoBank.setRange(0, 0);
                logoSprite = new Sprite(-1, -1, 0, 0, logoBank, true);
                return 1;
            case 3:
                arrowBank.load("/arrow");
                arrowBank.setRange(0, 2);
                arrowSprites[0] = new Sprite(-1, -1, 2, 0, arrowBank, true);
                arrowSprites[1] = new Sprite(-1, -1, 2, 1, arrowBank, true);
                arrowSprites[2] = new Sprite(-1, -1, 2, 2, arrowBank, true);
                arrowSprites[3] = new Sprite(-1, -1, 2, 3, arrowBank, true);
                return 1;
            case 4:
                loadSettings();
                return 1;
            case 5:
                return 1;
            case 6:
                try {
                    loadImage = Image.createImage("/Load");
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                return 1;
            case 7:
                loadAllSounds();
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Drops both fighters and clears every battle and select bank so the following System.gc can
     * reclaim them.
     */
    private final void resetBattleObjects() {
        player1 = null;
        player2 = null;
        interfaceBank.clear();
        textBank.clear();
        battleBank.clear();
        selectBank.clear();
        bgBank.clear();
        tmpBank.clear();
        charBank.clear();
        oppBank.clear();
        effectBank.clear();
        System.gc();
    }

    /**
     * Left label at BOTTOM|LEFT (36) and right label at BOTTOM|RIGHT (40) in the bottom 20 px
     * strip.
     */
    private final void drawSoftKeys(int index) {
        graphics.setClip(0, 200, 176, 20);
        graphics.setFont(gameFont);

        drawOutlinedText(menuLabels[index], 16777215, 0x2b2b2b, 3, 218, 36);
        drawOutlinedText(menuLabels[index + 1], 16777215, 0x2b2b2b, 174, 218, 40);
    }

    /**
     * Reads every animation set from /anim.bin into Sprite's static tables for 14 set ids,
     * stopping at end of stream or an id of 255.
     */
    final void loadAnimations() {
        try {
            DataInputStream dataInputStream = new DataInputStream(openResource("".getClass(), "/anim.bin"));
            Sprite.pieceAttrs = new byte[14][];
            Sprite.pieceData = new byte[14][];
            Sprite.frameTransforms = new byte[14][];
            Sprite.framePieceStarts = new short[14][];
            Sprite.animFrameStarts = new short[14][];
            Sprite.animFrames = new byte[14][];
            Sprite.frameDurations = new byte[14][];
            Sprite.frameOffsets = new byte[14][];
            while (readAnimation(dataInputStream)) {
            }
            dataInputStream.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    /**
     * One animation set record: an id byte, a 16-bit count of 5-byte piece attributes, per-frame
     * piece counts as bytes (4 data bytes each), 12 transform bytes per frame (kept only for ids 7
     * and up), per-animation frame counts, then one frame-id byte, one duration byte and two
     * offset bytes for every frame of every animation. Returns false at the end or on error.
     */
    public static final boolean readAnimation(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.available() <= 0) {
                return false;
            }
            int id = readUnsigned(dataInputStream, 3);
            System.out.println("id: " + id);
            if (id == 255) {
                return false;
            }
            int frameCount = readUnsigned(dataInputStream, 4);
            Sprite.pieceAttrs[id] = readBytes(dataInputStream, frameCount * 5);
            frameCount = readUnsigned(dataInputStream, 3);
            Sprite.framePieceStarts[id] = new short[frameCount + 1];
            int pieceCount = 0;
            // The start tables are cumulative with a leading 0: frames of 2 and 3 pieces give
            // starts 0, 8 and 20.
            for (int i = 1; i <= frameCount; i++) {
                pieceCount += readUnsigned(dataInputStream, 3) * 4;
                Sprite.framePieceStarts[id][i] = (short) pieceCount;
            }
            Sprite.pieceData[id] = readBytes(dataInputStream, pieceCount);
            if (id >= 7) {
                Sprite.frameTransforms[id] = readBytes(dataInputStream, 12 * frameCount);
            } else {
                for (int i = 0; i < 12 * frameCount; i++) {
                    dataInputStream.readByte();
                }
            }
            System.gc();
            int animationCount = readUnsigned(dataInputStream, 3);
            Sprite.animFrameStarts[id] = new short[animationCount + 1];
            int frameTotal = 0;
            for (int i = 1; i <= animationCount; i++) {
                frameTotal += readUnsigned(dataInputStream, 3);
                Sprite.animFrameStarts[id][i] = (short) frameTotal;
            }
            Sprite.animFrames[id] = readBytes(dataInputStream, frameTotal);
            Sprite.frameDurations[id] = readBytes(dataInputStream, frameTotal);
            Sprite.frameOffsets[id] = readBytes(dataInputStream, frameTotal << 1);
            // Read during battle loading, sets 0, 1 and 4 drop their piece data and attributes
            // after each record.
            if (state == 10) {
                Sprite.pieceData[0] = null;
                Sprite.pieceData[1] = null;
                Sprite.pieceData[4] = null;
                Sprite.pieceAttrs[0] = null;
                Sprite.pieceAttrs[1] = null;
                Sprite.pieceAttrs[4] = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * kind 0 reads a signed byte, 1 a signed short, 2 an int, 3 an unsigned byte and any other
     * value an unsigned short. On error it prints and returns 0.
     */
    public static final int readUnsigned(DataInputStream dataInputStream, int kind) {
        try {
            if (kind == 0) {
                return dataInputStream.readByte();
            }
            if (kind == 1) {
                return dataInputStream.readShort();
            }
            if (kind == 2) {
                return dataInputStream.readInt();
            }
            if (kind == 3) {
                return dataInputStream.readUnsignedByte();
            }
            return dataInputStream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns a new array of count bytes; if the stream ends early the error is printed and the
     * unread part stays zero.
     */
    public static final byte[] readBytes(DataInputStream dataInputStream, int count) {
        byte[] data = new byte[count];
        try {
            dataInputStream.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public final void drawSprite(Sprite animation, int x, int y) {
        drawSprite(animation, x, y, false, false);
    }

    public final void drawSprite(Sprite animation, int x, int y, boolean flipH) {
        drawSprite(animation, x, y, flipH, false);
    }

    /**
     * Places the sprite, advances its animation by one frame and paints it, so a sprite drawn
     * twice in one frame advances twice.
     */
    public final void drawSprite(Sprite animation, int x, int y, boolean flipH, boolean flipV) {
        animation.setPosition(x, y);
        animation.advanceIfActive();
        animation.paintWithAttributes(graphics, flipV, flipH);
    }

    /**
     * Loads resourcePaths[index] into stageImage; on a failed load the previous image stays. It
     * always returns 1.
     */
    final int loadStageImage(int index, int size) {
        try {
            stageImage = Image.createImage(resourcePaths[index]);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        System.gc();
        return 1;
    }

    /**
     * Opens a pak resource and leaves resStream just before the data of entry index. The pak
     * starts with a little-endian 16-bit entry count and a table of little-endian 32-bit offsets
     * from the start of the data, so pakDataStart = 2 + 4 * count, e.g. 34 for 8 entries.
     */
    final static void loadPak(String fileName, int index) {
        try {
            DataInputStream inputStream = new DataInputStream(openResource(fileName.getClass(), fileName));
            resStream = inputStream;

            int offset = 0;
            if (fileName != loadedPak) {
                loadedPak = fileName;
                pakCount = (inputStream.read() & 0xff) | ((inputStream.read() & 0xff) << 8);
                pakDataStart = 2 + (pakCount << 2);
                int entry = 0;
                // SFX entries are stored from slot index, so with index 8 the file's first entry
                // becomes sound 8 next to the BGM entries 0 to 7.
                if (fileName.equals("/SFX.pak")) {
                    entry = index;
                    pakCount += index;
                }
                for (; entry < pakCount; entry++) {
                    pakOffsets[entry] = (inputStream.read() & 0xff)
                            | ((inputStream.read() & 0xff) << 8)
                            | ((inputStream.read() & 0xff) << 16)
                            | ((inputStream.read() & 0xff) << 24);
                    // Each size is the gap between two offsets, so an entry's size is known once
                    // the next offset has been read.
                    if (entry != 0) {
                        pakSizes[entry - 1] = pakOffsets[entry]
                                - pakOffsets[entry - 1];
                    }
                }
            } else {
                // A repeat open of the same pak gets a fresh stream at byte 0 without reading the
                // table, so the header length is added to the skip.
                offset = pakDataStart;
            }

            // Skips in 1024-byte chunks into a scratch buffer. Example: a skip of 5034 reads four
            // full chunks and then 938 bytes.
            int size = offset + pakOffsets[index];
            byte[] tmp = new byte[1024];
            while (size > 1024) {
                inputStream.readFully(tmp, 0, 1024);
                size -= 1024;
            }
            if (size > 0) {
                inputStream.readFully(tmp, 0, size);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final static void closePak() {
        try {
            resStream.close();
            resStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads sound index (0 to 18) into musicBanks; ids up to 7 come from the BGM pak and the rest
     * from the SFX pak. musicBanks must be allocated first.
     */
    final static void loadSound(int index) {
        if (index < 0 || index > 18) {
            return;
        }
        try {
            if (index < 8) {
                loadPak("/BGM.pak", index);
            } else {
                loadPak("/SFX.pak", index);
            }

            byte[] data = new byte[pakSizes[index]];
            resStream.readFully(data);
            closePak();
            musicBanks[index] = data;
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Plays MIDI bank index (0 to 8) only when music is on. Any current music player is closed
     * first, then the new one is realized, prefetched, set to the volume level (0 to 100) and loop
     * count, and started.
     */
    final static void playMidi(int index, int loop, int volume) {
        if (!musicOn || index < 0 || index > 8) {
            return;
        }
        try {
            // 停止当前播放并关闭播放器
            stopMusic(true, false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(musicBanks[index]);
            // 创建 MIDI 播放器
            musicPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            byteArrayInputStream.close();
            System.gc();
            musicPlayer.realize();
            musicPlayer.prefetch();
            // 设置音量
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
            // 设置循环次数
            musicPlayer.setLoopCount(loop);
            // 开始播放
            musicPlayer.start();
            musicId = index;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 400 is Player.STARTED; a sound counts as playing only if its player is started and was
     * started for this id.
     */
    final static boolean isPlaying(int soundId, boolean isMusic) {
        boolean playing = false;
        if (musicPlayer != null && isMusic) {
            if (musicPlayer.getState() == 400 && musicId == soundId) {
                playing = true;
            }
        } else if (sfxPlayer.getState() == 400 && sfxPlayer != null && !isMusic && sfxId == soundId) {
            playing = true;
        }
        return playing;
    }

    /**
     * 停止所有音乐（背景音乐 + 音效）
     */
    final static void stopAllMusic() {
        stopMusic(true, true);
    }

    /**
     * 停止音乐
     *
     * @param stopMusic true 停止背景音乐
     * @param stopSfx true 停止音效
     */
    final static void stopMusic(boolean stopMusic, boolean stopSfx) {
        try {
            if (stopMusic && stopSfx) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                if (sfxPlayer != null) {
                    sfxPlayer.stop();
                    sfxPlayer.deallocate();
                    sfxPlayer.close();
                    sfxPlayer = null;
                }
            } else if (stopMusic) {
                if (musicPlayer != null && musicId <= 8) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            } else if (stopSfx && sfxPlayer != null && sfxId >= 8 && isPlaying(sfxId, false)) {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Allocates 19 banks and reads each from the paks in order.
     */
    final void loadAllSounds() {
        musicBanks = new byte[19][];
        for (int i = 0; i < 19; i++) {
            loadSound(i);

        }
    }

    /**
     * Stops both players and drops every bank; playMidi cannot be used again until loadAllSounds
     * runs.
     */
    static final void releaseSounds() {
        try {
            stopAllMusic();
            for (int i = 0; i < 19; i++) {
                musicBanks[i] = null;
            }
            musicBanks = null;
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Writes one 69-byte record to the FTG4 store: difficulty, battle time, auto defend, music and
     * sound as bytes, then the 16 skill slots as big-endian ints (so -1 is FF FF FF FF). The first
     * save adds record 1 and later saves overwrite it.
     */
    static final void saveSettings() {
        try {
            int idx = 0;
            RecordStore rs = RecordStore.openRecordStore("FTG4", true);
            saveBuffer[idx++] = (byte) difficulty;
            saveBuffer[idx++] = (byte) battleTimeIndex;
            saveBuffer[idx++] = autoDefend ? (byte) 1 : 0;
            saveBuffer[idx++] = musicOn ? (byte) 1 : 0;
            saveBuffer[idx++] = soundSaved ? (byte) 1 : 0;
            for (int i = 0; i < skillSlots.length; i++) {
                for (int j = 0; j < 2; j++) {
                    saveBuffer[idx++] = (byte) ((skillSlots[i][j] >> 24) & 0xFF);
                    saveBuffer[idx++] = (byte) ((skillSlots[i][j] >> 16) & 0xFF);
                    saveBuffer[idx++] = (byte) ((skillSlots[i][j] >> 8) & 0xFF);
                    saveBuffer[idx++] = (byte) (skillSlots[i][j] & 0xFF);
                }
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("e" + e.toString());
        }
        System.gc();
    }

    /**
     * Reads record 1 back in the layout saveSettings writes; with no record the current values
     * stay. A failure part way through leaves the fields read so far changed.
     */
    final void loadSettings() {
        try {
            RecordStore rs = null;
            int idx = 0;
            rs = RecordStore.openRecordStore("FTG4", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            difficulty = data[idx++];
            battleTimeIndex = data[idx++];
            autoDefend = data[idx++] == 1;
            musicOn = data[idx++] == 1;
            soundSaved = data[idx++] == 1;
            for (int i = 0; i < skillSlots.length; i++) {
                for (int j = 0; j < 2; j++) {
                    skillSlots[i][j] = ((data[idx++] & 0xFF) << 24)
                            | ((data[idx++] & 0xFF) << 16)
                            | ((data[idx++] & 0xFF) << 8)
                            | (data[idx++] & 0xFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * After an interruption, a battle or pause returns to the pause menu and every other screen
     * except the logo load shows the resume message (state 21) before hideNotify's resumeState is
     * restored.
     */
    public final void showNotify() {
        frameStart = currentTimeMillis(); // 重置帧时间
        clearKeys();             // 切换回来，先清空所有按键状态
        if (state == 11 || state == 16) {
            state = 16;
        } else if (state != 0) {
            dialogSel = 0;
            state = 21;
        }
        requestRepaint();
    }

    /**
     * Clears the paused flag so the next paint runs a frame again.
     */
    public final void requestRepaint() {
        if (paused) {
            paused = false;
        }
        repaint();
    }

    public final void pauseGame() {
        paused = true;
    }

    /**
     * The first hide after the splash only moves startupStage past READY. Later hides record the
     * screen to return to (not when already in the resume message), freeze painting, stop sound
     * and clear keys.
     */
    public final void hideNotify() {
        if (startupStage == READY) {
            startupStage++;
            return;
        }
        if (state != 21) {
            resumeState = state;
        }
        pauseGame();
        stopAllMusic();
        clearKeys();
    }

    /**
     * During the splash it repaints at frameDelay ms per shown frame until tickCount reaches
     * tickLimit, then marks startup READY, hands over through onSplashFinished and ends the
     * thread. After startup it repaints at most once every 66 ms, yielding while it waits, about
     * 15 frames a second.
     */
    public final void run() {
        if (startupStage < READY) {
            while (tickCount < tickLimit) {
                if (isShown()) {
                    long limit = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    int timeUsed = (int) (System.currentTimeMillis() - limit);
                    if (timeUsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - timeUsed);
                        } catch (Exception e1) {
                        }
                        tickCount += frameDelay;
                    } else {
                        tickCount += frameDelay;
                    }
                }
            }
            incrementStartup();
            try {
                onSplashFinished();
                return;
            } catch (Exception e) {
                return;
            }
        }
        while (true) {
            try {
                frameStart = System.currentTimeMillis();
                if (!paused) {
                    repaint();
                    serviceRepaints();
                }
                while (System.currentTimeMillis() - frameStart < 66L) {
                    Thread.yield();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    /**
     * RC4 key schedule: fills the permutation with 0 to 255 and swaps it by the key bytes; the
     * mask keeps j in 0..255 even though the table holds signed bytes.
     */
    private void rc4Init(byte[] key) {
        int j = 0;
        for (int i = 0; i < 256; i++) {
            rcBox[i] = (byte) i;
        }
        for (int i = 0; i < 256; i++) {
            j = (j + rcBox[i]) + key[i % key.length] & 0xff;
            byte temp = rcBox[i];
            rcBox[i] = rcBox[j];
            rcBox[j] = temp;
        }
        rcI = 0;
        rcJ = 0;
    }

    /**
     * Hashes the default-encoded bytes from last to first: hash = hash * 147 ^ byte, starting from
     * 147, with int overflow wrapping.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; i--) {
                hash = (hash * 147) ^ bytes[i - 1];
            }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Returns 0 until startup is READY.
     */
    public static long currentTimeMillis() {
        if (startupStage >= READY) {
            return System.currentTimeMillis();
        } else {
            return 0;
        }
    }

    /**
     * Opens a resource through the given class, or through String's class after adding a leading
     * slash; before READY it returns null.
     */
    public static InputStream openResource(Class clz, String path) {
        if (startupStage >= READY) {
            if (clz != null) {
                return clz.getResourceAsStream(path);
            } else if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        } else {
            return null;
        }
    }

    /**
     * Each char has 1 subtracted and is then XORed with its position, starting at 0.
     */
    private String decryptString(String s) {
        char[] peers = new char[s.length()];
        char rkey = (char) 0;
        s.getChars(0, s.length(), peers, 0);
        for (int i = 0; i < peers.length; i++) {
            peers[i] = (char) ((peers[i] - 1) ^ (rkey++));
        }
        return new String(peers);
    }

    /**
     * RC4 keystream: for each byte it steps i, adds the permutation value to j, swaps the two
     * entries and XORs the input with the entry at their sum. i and j are saved, so later calls go
     * on with the same stream.
     */
    private void rc4Crypt(byte[] in, int inPos, byte[] out, int outPos, int len) {
        int i = rcI;
        int j = rcJ;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff;
            j = (j + rcBox[i]) & 0xff;
            byte temp = rcBox[i];
            rcBox[i] = rcBox[j];
            rcBox[j] = temp;
            out[outPos + k] = (byte) (in[inPos + k] ^ rcBox[(rcBox[i] + rcBox[j]) & 0xff]);
        }
        rcI = i;
        rcJ = j;
    }

    /**
     * SHA-1 start state; blockBuf holds a partial 64-byte block and wordBuf the 80-word schedule.
     */
    private final void sha1Init() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        byteCount = 0;
        bufLen = 0;
        h4 = 0xc3d2e1f0;
        blockBuf = new byte[64];
        wordBuf = new int[80];
    }

    /**
     * Writes value most significant byte first.
     */
    private static void writeBigEndianInt(byte[] array, int offset, int value) {
        array[offset] = (byte) (value >>> 24);
        array[offset + 1] = (byte) (value >>> 16);
        array[offset + 2] = (byte) (value >>> 8);
        array[offset + 3] = (byte) value;
    }

    /**
     * Processes one 64-byte block: builds the 80-word schedule with its 1-bit rotation and runs
     * the four 20-round groups. The negative literals are the third and fourth SHA-1 round
     * constants written as signed ints.
     */
    private void sha1Block(byte[] data, int off) {
        int[] wb = wordBuf;
        int i = 0;
        while (i < 16) {
            wb[i] = (data[off] << 24)
                    | ((data[off + 1] & 0xff) << 16)
                    | ((data[off + 2] & 0xff) << 8)
                    | (data[off + 3] & 0xff);
            i++;
            off += 4;
        }
        for (i = 16; i < 80; i++) {
            int t = wb[i - 3] ^ wb[i - 8] ^ wb[i - 14] ^ wb[i - 16];
            wb[i] = (t << 1) | (t >>> 31);
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int j;
        for (j = 0; j < 20; j++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + wb[j] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; j < 40; j++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + wb[j] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; j < 60; j++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + wb[j] - 0x70E44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; j < 80; j++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + wb[j] - 0x359D3E2A;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Counts 512 bits per finished block for the length field.
        byteCount += 512;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length, then writes the five chaining values.
     * Example: 60 buffered bytes put 0x80 at 60, and since 61 > 56 an extra block is needed before
     * the length. The buffers are dropped afterwards, so a second call only rewrites the digest.
     */
    private final void sha1Finish(byte[] out, int off) {
        byte[] bb = blockBuf;
        if (bb != null) {
            int off2 = bufLen;
            long bits = byteCount + (off2 << 3);
            bb[off2++] = (byte) 0x80;
            if (off2 > 56) {
                while (off2 < 64) {
                    bb[off2++] = 0;
                }
                sha1Block(bb, 0);
                off2 = 0;
            }
            while (off2 < 56) {
                bb[off2++] = 0;
            }
            writeBigEndianInt(bb, 56, (int) (bits >> 32));
            writeBigEndianInt(bb, 60, (int) bits);
            sha1Block(bb, 0);
            blockBuf = null;
            wordBuf = null;
        }
        writeBigEndianInt(out, off, h0);
        writeBigEndianInt(out, off + 4, h1);
        writeBigEndianInt(out, off + 8, h2);
        writeBigEndianInt(out, off + 12, h3);
        writeBigEndianInt(out, off + 16, h4);
    }

    private final byte[] sha1Digest() {
        byte[] d = new byte[20];
        sha1Finish(d, 0);
        return d;
    }

    /**
     * Fills a partly used buffer first, hashes full 64-byte blocks straight from data, and keeps
     * the rest for the next call or sha1Finish.
     */
    private void sha1Update(byte[] data, int off, int len) {
        if (bufLen > 0) {
            int need = 64 - bufLen;
            if (len >= need) {
                System.arraycopy(data, off, blockBuf, bufLen, need);
                sha1Block(blockBuf, 0);
                bufLen = 0;
                off += need;
                len -= need;
            }
        }
        while (len >= 64) {
            sha1Block(data, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(data, off, blockBuf, bufLen, len);
        bufLen += len;
    }

    /**
     * Returns the current screen only after startup is READY; otherwise null.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startupStage < READY ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementStartup() {
        startupStage++;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    private static int readBigEndianInt(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 24)
                | ((buf[off + 1] & 0xff) << 16)
                | ((buf[off + 2] & 0xff) << 8)
                | (buf[off + 3] & 0xff);
    }

    /**
     * Unpacks a block laid out as an 8-byte header (byte 0 equal to magic), RC4 data, and a SHA-1
     * of header plus plain text in the last 20 bytes. The RC4 key is the SHA-1 of header bytes 1
     * to 7 plus key. The plain text starts with its length and a -1 marker. Example: 100 bytes
     * give 92 decrypted, digest at 72 to 91 and a 64-byte payload from 8, i.e. len - 36.
     */
    private byte[] unpackData(byte[] key, byte[] packed) {
        int len = packed.length;
        // 36 is the minimum length: an 8-byte header, the 8-byte length and marker, and a 20-byte
        // digest.
        if (len < 36 || packed[0] != magic) {
            throw new IllegalArgumentException();
        }
        sha1Init();
        sha1Update(packed, 1, 7);
        sha1Update(key, 0, key.length);
        byte[] rc4key = sha1Digest();
        rc4Init(rc4key);
        byte[] decrypted = new byte[len - 8];
        rc4Crypt(packed, 8, decrypted, 0, len - 8);
        sha1Init();
        sha1Update(packed, 0, 8);
        sha1Update(decrypted, 0, len - 28);
        byte[] expected = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (expected[i] != decrypted[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int totalLength = readBigEndianInt(decrypted, 0);
        int zeroCheck = readBigEndianInt(decrypted, 4);
        byte[] result = new byte[totalLength];
        if (zeroCheck == -1) {
            System.arraycopy(decrypted, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-character decoded strings and unpacks packedData with it;
     * any failure returns null.
     */
    private byte[] loadDataBlock() {
        try {
            byte[] key = new byte[16];
            byte[] part1 = decryptString("1:;g4g61").getBytes();
            System.arraycopy(part1, 0, key, 0, 8);
            byte[] part2 = decryptString("3:bg==6@").getBytes();
            System.arraycopy(part2, 0, key, 8, 8);
            return unpackData(key, packedData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unpacks the startup block. Its first 80 bytes are 20 big-endian ints kept as decimal strings
     * in encStrings, and the rest is a PNG-style image made into the splash. A failed unpack or
     * image ends the MIDlet.
     */
    private void loadSplash() {
        try {
            packedData = loadDataBlock();
            int offset = 0;
            for (int i = 0; i < encStrings.length; i++) {
                encStrings[i] = new StringBuffer().append("").append(((packedData[offset] & 0xff) << 24) | ((packedData[offset + 1] & 0xff) << 16) | ((packedData[offset + 2] & 0xff) << 8) | (packedData[offset + 3] & 0xff)).toString();
                offset += 4;
            }
            splashImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e2) {
            packedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a one-pixel black outline, anchored TOP|LEFT (20).
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Called once the splash loop ends; the MIDlet then builds and starts the game.
     */
    public void onSplashFinished() throws Exception {
        ((CMIDlet) midlet).initGame();
        ((CMIDlet) midlet).startGame();
    }

    private void tick() {
    }

    /**
     * Startup canvas: sets the splash timing, unpacks the splash and shows itself full screen.
     * tickCount is static, so it restarts here.
     */
    public GameCanvas(MIDlet midlet) {
        frameDelay = 64;
        tickLimit = 2048L;
        tickCount = 0L;
        GameCanvas.midlet = midlet;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * Starts run on a new thread; which loop it runs depends on startupStage at that moment.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Each is* check compares a stored constant with the hash of a decoded encStrings entry minus
     * tickCount; they return true when the two differ, and the result depends on how far the
     * splash loop has counted.
     */
    public static boolean isFrozen() {
        return checkConst12 != (hashString(encStrings[12]) - tickCount);
    }

    public static boolean isPaused() {
        return checkConst15 != (hashString(encStrings[15]) - tickCount);
    }

    public static boolean isSuspended() {
        return checkConst8 != (hashString(encStrings[8]) - tickCount);
    }

}

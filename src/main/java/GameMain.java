/*
 * Drives the game's screens as one state machine. paintScene runs once per frame, switches on
 * gameState, draws that screen and reads its input, while switchScene does each screen's entry
 * work and clears pending keys. init reads resources from /res, loadStep loads a chapter one step
 * per frame, and save slots live in record stores named from saveSlots. Menu pages, shop and item
 * lists, the pop-up box, the command wheel and the turn-based battle share static fields such as
 * menuState, selectedItem, listIndex and battleCounter, whose meaning depends on the active
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// 游戏的主类：场景切换、菜单、对话框与战斗界面。
public final class GameMain {

  private static boolean initialized = false;

  /**
   * Flipped by a code-42 press in paintScene, but only while noEncounter is set and no menu,
   * message, battle, pop-up or script is active.
   */
  public static boolean encounterEnabled = true;
  /**
   * Help and about texts that setupList shows for pages 8 and 9; setupList sets '+' as the list's
   * marker character before passing them in.
   */
  private static String[] helpTexts = {
    "操作+方向键及2/4/6/8数字键，移动角色。+功能键及5键，确定/选中/对话+左软键，主菜单/选中++",
    "关于产品++内容提供:+(示例工作室)+示例科技公司代理发行+电话:+000-0000000+email:+service@studio.example++"
  };

  /**
   * Record-store base names indexed by selectedSlot. The save code reuses one name for the game
   * data, the flags and the name + "personstate" store, so every part of a save stays tied to one
   * slot.
   */
  public static final String[] saveSlots = { "qingjian2_0", "qingjian2_1", "qingjian2_2", "qingjian2_free" };

  static int imageCount;
  static Image[] images;
  /**
   * Bit matrix read in init. Bit image * chapterCount + chapter tells loadStep whether that image
   * belongs to that chapter; with chapterCount 3, image 2 in chapter 1 is bit 7.
   */
  static int[] imageFlags;
  private static int sheetCount;
  static SpriteSheet[] sheets;
  static String[] texts;
  /**
   * Scratch buffer for loadTexts, so each string in /res/t must be at most 512 characters long.
   */
  private static char[] charBuffer = new char[0x200];
  static int chapterCount;
  /**
   * Set only when loadStep finishes reading a level file; -1 means no chapter has been loaded yet.
   */
  static int currentChapter = -1;
  private static int maxChapter;
  private static Sprite mapSprite;
  private static SpriteSheet battleSheet;
  static SpriteSheet iconSheet;
  private static Image splashImage;
  private static byte[] saveBytes = new byte[4];
  /**
   * Scratch rectangles of six ints whose first four are used as x, y, width and height.
   * drawShopPage, the loading screen and paintBattle all rewrite them, so a value set by one of
   * them is not kept for another.
   */
  private static int[] windowRect = new int[6];
  private static int[] clipRect = new int[6];
  private static PagedTextList textList;
  private static EquipSlot equipList;
  /**
   * Set by switchScene for the text screens so that drawTextScreen lays its text out once, on the
   * first frame, and then only repaints.
   */
  static boolean layoutPending;
  private static int[] marqueeRect = new int[6];
  private static String marqueeText;
  private static int marqueeWidth;
  static boolean popupActive;
  private static String popupTitle;
  private static String[] optionLabels = new String[5];
  /**
   * Lines shown by paintPopup. popupTypes holds, at the same index, the action code that
   * applyAction runs when that line is confirmed.
   */
  private static String[] popupLines = new String[8];
  private static boolean popupHasLabels;
  private static byte[] popupTypes = new byte[8];
  /**
   * Record offset into LevelData.items (item id times 12) of the item a pop-up acts on.
   * applyAction divides by 12 to get the id back, so offset 84 is id 7.
   */
  private static int itemIndex;
  private static int optionCount;
  /**
   * Table number passed from showOptions, -1 for plain messages and -2 for reward pop-ups. Mode 5
   * makes paintPopup draw the command wheel, and mode 20 makes closePopup open the purchase
   * screen.
   */
  private static int popupMode;
  private static int[] popupBounds = new int[6];
  /**
   * Highlighted option row, or -1 for pop-ups without a cursor; any tap or confirm simply closes
   * those.
   */
  static int popupSelected;
  private static int popupMember;
  /**
   * Action code of the last confirmed pop-up option. openPopup resets it to -1 so that
   * paintBattle's state 1 reacts only to a fresh choice.
   */
  private static int lastAction;
  private static boolean dialogueOpen;
  /**
   * Index into LayoutTables.dialogues; dialogueStep is the offset of the current five-entry group
   * in that row.
   */
  private static int dialogueIndex;
  private static int dialogueStep;
  static boolean battleMode;
  private static int battleTimer;
  /**
   * Battle phase read by paintBattle. 0 waits to open the wheel, 1 acts on the chosen command, 2
   * picks a target, 3 applies the action and 4 waits for it. 100, 5 and 6 run an enemy attack, 7
   * hands out rewards, 8 runs away and 17 pauses after a failed escape.
   */
  static int battleState;
  /**
   * Holds either the record offset of the chosen skill or item (states 2 to 4) or a frame counter
   * (states 7 and 8).
   */
  static int battleCounter;
  /**
   * True when the chosen action targets the enemy team (team 1) rather than the party (team 0).
   */
  static boolean enemySide;
  /**
   * Index of the chosen target within its team; during rewards (state 7) it holds the reward phase
   * instead.
   */
  private static int actorIndex;
  private static Palette actor;
  static int chapterNo;
  static int lastResult;

  /**
   * One row per chapterNo; column 0 is the chapter that enterGame loads for a new game.
   */
  static final short[][] startTable = { {0, 0, 3, 50, 50} };

  /**
   * Starts on the logo screen (24), which moves to the main menu (4) after its last step.
   */
  static int gameState = 24;
  private static int sceneTick;
  /**
   * Screen to return to. switchScene sets it before entering the help, about, purchase, load and
   * pause screens.
   */
  static int lastScene;
  /**
   * Reused by screen: the in-game menu page (0 to 4 for tabs, 5 to 9 for their pages), the shop or
   * battle list page, and, during enemy turns, the index of the acting enemy.
   */
  static int menuState;
  private static boolean needsRefresh;
  private static boolean refreshAll;
  /**
   * Party member index in battle and on menu pages 5 and 6, but tab index on item page 7.
   */
  private static int selectedItem;
  /**
   * Cursor on the main menu and the pause menu. switchScene sets it from its second argument; on
   * page 9, values of 4 and up show the slot list, with 5 meaning saving.
   */
  private static int subIndex;
  private static int subLimit;

  private static String[] mainMenuItems = {
    "新游戏", "继续游戏", "更多游戏", "帮助", "关于", "退出"
  };

  /**
   * Pairs of a key character and the code that init hands to GameCanvas.bindKey for it, one call
   * per row.
   */
  private static int[][] keyActions = {
    { '2', 0x4000 },
    { '8', 0x4001 },
    { '4', 0x4002 },
    { '6', 0x4003 },
    { '5', 0x4004 }
  };

  public static boolean optionFlag = false;
  private static boolean pausedOnce = false;
  static boolean messageOpen = false;
  /**
   * Lines of the scrolling text shown in place of the map while messageOpen is set. scrollY is the
   * top of the first line and moves up two pixels a frame.
   */
  public static String[] scrollLines;
  public static int scrollY;
  static boolean menuOpen = false;

  /**
   * Tab names for menuState 0 to 4. Confirming a tab adds 5, so drawMenuPage shows page 5 to 9 for
   * the same tab.
   */
  private String[] mainTabs = {
    "角色", "装备", "物品", "任务", "系统"
  };

  /**
   * Tabs of the item page. Tab 0 lists equipment (types 0 to 2), tab 1 type 3 and tab 2 type 4, as
   * chosen in buildItemList.
   */
  private String[] equipTabs = {
    "装备", "药物", "信物"
  };

  /**
   * Pause-menu entries; their index is the subIndex value handled on menu page 9.
   */
  private String[] pauseItems = {
    "返回游戏", "保存游戏", "读取游戏", "回主菜单"
  };

  private static int scrollX;
  private static boolean detailMode;
  private static boolean equipPickMode;
  private boolean subPanelOpen;
  private static int listTop;
  private static int listIndex;
  /**
   * Rows of the current list page. On page 5 entries are record offsets; elsewhere they are item
   * ids that are multiplied by 12 before use.
   */
  private int[] listItems;
  private boolean pendingSave = false;
  private int targetIndex;
  /**
   * Frame counter used as a vertical text offset on the item page. 110 pushes the description
   * below view, and the counter counts down so long text scrolls up.
   */
  private int delayTimer;
  private Palette focusPalette = null;

  /**
   * Save times per slot as written by saveTimeRecord; the strings "null" and "a" are treated as an
   * empty slot.
   */
  public static String[] saveTimes = { "null", "null", "null", "null" };
  public static int selectedSlot;
  public static int expMultiplier = 1;
  public static int moneyMultiplier = 1;
  public static boolean noEncounter = false;
  public static byte currentSlot = -1;
  // 计费画面用到的标记
  static boolean battleRequested;
  static boolean saveRequested;
  static int soundLevel;
  static int stageIndex;

  private static Image lastLogo;
  private Image[] logoImages;
  private int splashStep;
  private static int confirmMode;
  /**
   * Title strings indexed by the page number passed to drawShopPage; indexes 4 and 5 are the two
   * shop tabs.
   */
  private static String[] statusLabels;
  /**
   * Option tables for showOptions, each a run of pairs: a text id followed by the action code that
   * applyAction or paintBattle handles. Table 5 builds the six battle commands with codes 6, 7, 8,
   * 12, 10 and 9.
   */
  private static short[][] optionTable;
  /**
   * Level before and after the last experience gain. Reward phase 4 uses them to walk multi-level
   * jumps one level at a time.
   */
  private static int levelNow;
  private static int levelTarget;
  /**
   * Labels for the command wheel; paintPopup draws the first six, in the same order as the codes
   * of option table 5.
   */
  private static String[] commandNames;
  private static int wheelRadius;
  /**
   * Sine table scaled by 1024 and indexed by whole degrees, rebuilt by paintPopup whenever it
   * draws the wheel.
   */
  private static short[] sinValues;
  /**
   * Wheel position, 0 to 5, per member kind; it is kept from one turn to the next.
   */
  private static int[] wheelRotation;
  /**
   * List selection per member kind remembered for page 6, so re-opening the page returns to the
   * same row.
   */
  private static int[] savedSlot;
  /**
   * When set, the wheel runs the scripted rounds in wheelRounds instead of taking free input, and
   * both escape and leaving the battle list are held back.
   */
  public static boolean wheelLocked;
  private static int wheelPhase;
  private static int wheelRound;
  /**
   * One row per scripted round. paintPopup sets column 1 when the round's text is done and takes
   * column 2 as the option applied when the round is confirmed.
   */
  private static int[][] wheelRounds;
  private static String[] wheelText;
  private static int wheelTick;
  private static int pauseTimer;
  /**
   * Row 0 holds the prefixes that statText writes before each of the first four record fields.
   */
  private static String[][] bracketLabels;
  /**
   * Horizontal progress of the strip wipe; -1 while no wipe runs. startWipe sets it to 0.
   */
  static int wipeX;
  private static int wipeStep;

  static {
    lastLogo = null;
    confirmMode = 0;
    statusLabels = new String[] {
      "状态", "物品", "任务", "系统", "买", "卖", "技能", "使用", "帮助", "关于", "美眉", "美眉", ""
    };
    optionTable = new short[][] {
      {29, 2, 19, 0}, {30, 1, 19, 0}, {31, 3, 19, 0}, {32, 4, 19, 0}, {33, 5, 19, 0}, {34, 6, 35, 7, 36, 8, 32, 12, 38, 10, 37, 9}
    };
    commandNames = new String[] {
      "攻", "技", "物", "商", "逃", "防", "灭"
    };
    wheelRadius = 20;
    wheelRotation = new int[4];
    savedSlot = new int[4];
    wheelLocked = false;
    wheelPhase = 1;
    wheelRound = 0;
    wheelRounds = new int[][] {
      { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 4 }
    };
    wheelTick = 0;
    pauseTimer = 0;
    bracketLabels = new String[][] {
      { "[ ", "] ", "{ ", "} " }, { "武器", "盔甲", "坐骑" }
    };
    wipeX = -1;
  }

  public GameMain() {
    logoImages = new Image[4];
    splashStep = 0;
  }

  /**
   * 载入资源。
   */
  public final void init() {
    // Sets up the view, the sprite pool with 20 registered Palette objects, and the key bindings
    // before any resource is read.
    Game.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    Sprite.initPool(20, 5);
    for (int i = 0; i < 20; i++) {
      Sprite.register(i, new Palette());
    }
    for (int i = 0; i < keyActions.length; i++) {
      GameCanvas.bindKey(i, keyActions[i]);
    }
    try {
      // The cfg stream must be read in this order: sheet count, image count and chapter count as
      // bytes, then the image-by-chapter bits, then sprite and geometry data. Any exception is
      // only printed, which leaves the arrays partly filled.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/cfg"));
      sheets = new SpriteSheet[sheetCount = dis.readByte()];
      images = new Image[imageCount = dis.readByte()];
      chapterCount = dis.readByte();
      imageFlags = Geometry.readBits(dis, imageCount * chapterCount);
      Sprite.load(dis);
      Geometry.load(dis);
      dis.close();
      loadTexts();
      loadSheets();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Four logo frames for the splash screen; logoImages is dropped once the main menu is reached.
    for (int i = 0; i < 4; i++) {
      logoImages[i] = GameCanvas.loadImage("/logo/" + i + ".png");
    }
    if (lastLogo == null) {
      lastLogo = GameCanvas.loadImage("/logo/last.png");
    }
    if (splashImage == null) {
      splashImage = GameCanvas.loadImage("/res/splash.png");
    }
  }

  /**
   * Enters the pause screen the first time it is called while the map screen (7) runs. pausedOnce
   * stops later calls from stacking until the pause screen clears it on a key press.
   */
  public static void pauseIfNeeded() {
    if (!pausedOnce && gameState == 7) {
      pausedOnce = true;
      switchScene(100, 0);
    }
  }

  private void loadTexts() throws IOException {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/t"));
    // Reads a 16-bit count, then for each string a 16-bit length followed by that many chars. Both
    // numbers are masked to unsigned, so values up to 65535 read as positive.
    int count = dis.readShort() & 0xffff;
    texts = new String[count];
    for (int i = 0; i < count; i++) {
      int len = dis.readShort() & 0xffff;
      for (int j = 0; j < len; j++) {
        charBuffer[j] = dis.readChar();
      }
      texts[i] = new String(charBuffer, 0, len);
    }
    dis.close();
  }

  private void loadSheets() throws IOException {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/a"));
    // Each sheet reads its own block from the same stream, so sheets must be read in index order.
    for (int i = 0; i < sheetCount; i++) {
      sheets[i] = new SpriteSheet();
      sheets[i].load(dis);
    }
    dis.close();
  }

  /**
   * Loads an image only the first time it is requested; unloadImage drops the reference so the
   * next request reads the file again.
   */
  public static void loadImage(int index) {
    if (images[index] == null) {
      images[index] = GameCanvas.loadImage("/res/i" + index + ".png");
    }
  }

  public static void unloadImage(int index) {
    images[index] = null;
  }

  // 分步载入章节资源；-1 表示一次载入全部，返回 100 表示完成。
  private static int loadStep(int chapter, int step) {
    try {
      // With -1 the steps run back to back. Step 0 returns 9 and the loop's i++ makes 10; each
      // image step returns itself and is bumped by one; the first step past the images loads the
      // level and returns 100, which ends the loop at 101.
      if (step == -1) {
        for (int i = 0; i <= 100; i = loadStep(chapter, i), i++) {
        }
        return 100;
      }
      // Returns 9 so that the caller's next increment lands on the first image step, 10.
      if (step == 0) {
        Palette.loadData();
        return 9;
      }
      // Steps 10 to 10 + imageCount - 1 each check one image. With imageCount 4 these are steps 10
      // to 13, and step 14 loads the level.
      if (step >= 10 && step < 10 + imageCount) {
        int imageIndex = step - 10;
        if (Geometry.testBit(imageFlags, imageIndex * chapterCount + chapter)) {
          loadImage(imageIndex);
        }
        return step;
      }
      // Steps 1 to 9 do no work and are returned unchanged.
      if (step < 10 + imageCount) {
        return step;
      }
      // The level file is /res/l followed by the chapter number; currentChapter changes only after
      // that file has been read.
      DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/l" + chapter));
      Game.loadLevel(dis);
      dis.close();
      currentChapter = chapter;
      return 100;
    }
    catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Fills a rounded box inset by 2 pixels on each side, so a w-by-h call covers w - 4 by h - 4.
   */
  private static void fillRoundBox(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
  }

  /**
   * The label is centred on the screen's centre line whatever x is, so buttons must be centred too
   * for the text to sit inside them.
   */
  private static void drawLabelButton(Graphics g, int x, int y, int w, int h, String label, boolean selected) {
    fillRoundBox(g, x, y, w, h, selected ? 6172170 : 10577963);
    g.setColor(4396288);
    g.drawString(label, GameCanvas.centerX, y + 4, 17);
  }

  /**
   * Checks an item's class restriction against a member's kind. Restriction 0 or 1 accepts only
   * the matching kind, 2 accepts any kind, and any other value accepts none.
   */
  private static boolean matchesMode(int mode, int value) {
    switch (value) {
      case 0: {
        if (mode == 0) {
          return true;
        }
        return false;
      }
      case 1: {
        if (mode == 1) {
          return true;
        }
        return false;
      }
      case 2: {
        return true;
      }
      default:
        return false;
    }
  }

  /**
   * Lists inventory items of one equipment type that this member may use, skipping id 0. The list
   * is built in two passes, counting first so listItems can be sized exactly, and both passes must
   * apply the same test. type must be 0, 1 or 2 because it also indexes prefix.
   */
  private void buildTypeList(Palette palette, int type) {
    if (palette == null) {
      return;
    }
    int mode = palette.kind;
    int count = 0;
    for (int i = 1; i < Palette.itemCounts.length; i++) {
      // Record layout used here: offset 6 is the item type and offset 9 the class restriction.
      if (Palette.itemCounts[i] > 0 && LevelData.items[i * 12 + 6] == type && matchesMode(mode, LevelData.items[i * 12 + 9])) {
        count++;
      }
    }
    listItems = new int[count];
    int index = 0;
    String[] prefix = {"武器:", "装备:", "饰品:"};
    for (int i = 1; i < Palette.itemCounts.length; i++) {
      if (Palette.itemCounts[i] > 0 && LevelData.items[i * 12 + 6] == type && matchesMode(mode, LevelData.items[i * 12 + 9])) {
        listItems[index++] = i;
        System.out.println(prefix[type] + i + "," + texts[LevelData.items[i * 12 + 4]]);
      }
    }
  }

  /**
   * With a member, lists that member's own skills: values[29] is their count and values[30] onward
   * are skill ids. Only records with a positive amount at offset 0 are kept, and they are stored
   * as record offsets. Without a member, lists inventory items for the item-page tab in
   * selectedItem, stored as ids.
   */
  private void buildItemList(Palette palette) {
    if (palette != null) {
      int count = 0;
      for (int i = 0; i < palette.values[29]; i++) {
        if (LevelData.items[palette.values[i + 30] * 12] > 0) {
          count++;
        }
      }
      listItems = new int[count];
      int index = 0;
      for (int i = 0; i < palette.values[29]; i++) {
        int item = palette.values[i + 30] * 12;
        System.out.println(item);
        if (LevelData.items[item] > 0) {
          listItems[index++] = item;
        }
      }
      return;
    }
    // Tab 0 takes types 0 to 2; tabs 1 to 3 take type selectedItem + 2. The count pass and the
    // fill pass repeat the same test so the array size matches.
    int count = 0;
    System.out.println(Palette.itemCounts.length);
    for (int i = 0; i < Palette.itemCounts.length; i++) {
      if (Palette.itemCounts[i] > 0 && i != 0) {
        switch (selectedItem) {
          case 0: {
            if (LevelData.items[i * 12 + 6] >= 0 && LevelData.items[i * 12 + 6] <= 2) {
              System.out.println(texts[LevelData.items[i * 12 + 4]]);
              count++;
            }
            break;
          }
          case 1:
          case 2:
          case 3: {
            if (LevelData.items[i * 12 + 6] == selectedItem + 2) {
              System.out.println(texts[LevelData.items[i * 12 + 4]]);
              count++;
            }
            break;
          }
          default:
            break;
        }
      }
    }
    listItems = new int[count];
    int index = 0;
    for (int i = 0; i < Palette.itemCounts.length; i++) {
      if (Palette.itemCounts[i] > 0 && i != 0) {
        switch (selectedItem) {
          case 0: {
            if (LevelData.items[i * 12 + 6] >= 0 && LevelData.items[i * 12 + 6] <= 2) {
              listItems[index++] = i;
            }
            break;
          }
          case 1:
          case 2:
          case 3: {
            if (LevelData.items[i * 12 + 6] == selectedItem + 2) {
              listItems[index++] = i;
            }
            break;
          }
          default:
            break;
        }
      }
    }
  }

  /**
   * Draws a frame and a fill whose width is value * (w - 1) / max; with w 54, value 30 and max 120
   * the fill is 13 pixels. A value of 0 or less switches to another colour, and max must not be 0.
   */
  private static void drawBar(Graphics g, int color, int x, int y, int w, int h, int value, int max) {
    g.setColor(11760929);
    g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
    g.setColor(6305288);
    g.drawRoundRect(x, y, w, h, 5, 5);
    if (value > 0) {
      g.setColor(color);
    }
    else {
      g.setColor(7816226);
    }
    g.fillRoundRect(x + 1, y + 1, value * (w - 1) / max, h - 1, 5, 5);
  }

  /**
   * Same double frame as drawBar, with the inside fully filled.
   */
  private static void fillFramedBox(Graphics g, int x, int y, int w, int h) {
    g.setColor(11760929);
    g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
    g.setColor(6305288);
    g.drawRoundRect(x, y, w, h, 5, 5);
    g.setColor(10577963);
    g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 5, 5);
  }

  /**
   * Places the thumb at y + index * h / total, where index is listTop + listIndex capped at total.
   * With h 50, total 10 and index 4 it sits 20 pixels down. Callers pass at least 1 as total.
   */
  private static void drawSlider(Graphics g, int x, int y, int h, int total) {
    g.setColor(11760929);
    g.drawRoundRect(x - 1, y - 1, 10, h + 2, 5, 5);
    g.setColor(6305288);
    g.drawRoundRect(x, y, 8, h, 5, 5);
    g.setColor(15120444);
    g.fillRoundRect(x + 1, y + 1, 6, h - 2, 5, 5);
    int idx = listIndex + listTop;
    if (idx >= total) {
      idx = total;
    }
    g.setColor(6305288);
    g.fillRoundRect(x + 2, y + idx * h / total, 4, 5, 5, 5);
  }

  /**
   * Shows the bonuses of the item in equipment slot (stat slot + 2) under that slot's row, with
   * rows 23 pixels apart. Slot 0 shows attack and crit, slot 1 defence, and slot 2 attack and
   * defence; zero values are left out.
   */
  private static void drawEffectLines(Graphics g, int top, Palette palette, int slot) {
    fillRoundBox(g, 10, top + 39 + slot * 23, GameCanvas.screenWidth - 20, (GameCanvas.font.getHeight() << 1) + 8, 16772744);
    g.setColor(4465169);
    switch (slot) {
      case 0: {
        short d1 = LevelData.items[palette.getStat(slot + 2) * 12 + 2];
        if (d1 != 0) {
          g.drawString("攻击+" + d1, 15, top + 39 + slot * 23 + 2, 0);
        }
        short d2 = LevelData.items[palette.getStat(slot + 2) * 12 + 1];
        if (d2 != 0) {
          g.drawString("暴击+" + d2, 15, top + 39 + slot * 23 + 2 + GameCanvas.font.getHeight(), 0);
          return;
        }
        break;
      }
      case 1: {
        short d1 = LevelData.items[palette.getStat(slot + 2) * 12 + 3];
        if (d1 != 0) {
          g.drawString("防御+" + d1, 15, top + 39 + slot * 23 + 2, 0);
          return;
        }
        break;
      }
      case 2: {
        short d1 = LevelData.items[palette.getStat(slot + 2) * 12 + 2];
        if (d1 != 0) {
          g.drawString("攻击+" + d1, 15, top + 39 + slot * 23 + 2, 0);
        }
        short d2 = LevelData.items[palette.getStat(slot + 2) * 12 + 3];
        if (d2 != 0) {
          g.drawString("防御+" + d2, 15, top + 39 + slot * 23 + 2 + GameCanvas.font.getHeight(), 0);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Draws one page of the in-game menu and handles its input in the same call. Pages 0 to 4 draw
   * only the tab column over the map. Pages 5 to 9 fill the screen: 5 member stats and skills, 6
   * equipment, 7 items, 8 quests and 9 the system menu. The soft-key frames are drawn last unless
   * a sub-panel is open.
   */
  private void drawMenuPage(Graphics g, int page) {
    int[] frame = new int[6];
    if (page < 5) {
      int height = GameCanvas.font.getHeight();
      // Five tab rows of font height + 2, plus 10 pixels of padding; the box is two glyphs wide
      // plus 10.
      int tabsH = (height + 2) * 5 + 10;
      int charW = GameCanvas.font.stringWidth("游");
      int w = (charW << 1) + 10;
      fillFramedBox(g, GameCanvas.screenWidth - w - 5, GameCanvas.screenHeight - tabsH, w, tabsH);
      for (int j = 0; j < 5; j++) {
        if (j == page) {
          g.setColor(65280);
        }
        else {
          g.setColor(16711680);
        }
        g.drawString(mainTabs[j], GameCanvas.screenWidth - w, GameCanvas.screenHeight - tabsH + 5 + (height + 2) * j, 0);
      }
    }
    else {
      // scrollX moves 2 pixels left each frame and wraps after a full screen width; drawShopPage
      // advances the same counter.
      if ((scrollX -= 2) < -GameCanvas.screenWidth) {
        scrollX = 0;
      }
      g.setColor(7946012);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      switch (page) {
        case 5: {
          if (!detailMode) {
            int barH = GameCanvas.font.getHeight() + 6;
            fillRoundBox(g, 0, 0, GameCanvas.screenWidth, barH, 10577963);
            int panelTop = barH;
            fillRoundBox(g, 0, panelTop, GameCanvas.screenWidth, GameCanvas.screenHeight - barH, 10577963);
            if (GameCanvas.screenHeight > 160) {
              g.setColor(16777215);
              g.drawString("确定进入技能", GameCanvas.centerX, GameCanvas.screenHeight - 5, 33);
            }
            // Member names sit across the top bar at quarter widths. The stats block is drawn only
            // for the member under selectedItem, who also becomes focusPalette.
            for (int j = 0; j < Palette.teamSizes[0]; j++) {
              if (j == selectedItem) {
                focusPalette = Palette.get(0, j);
                int lineH = GameCanvas.font.getHeight() + 3;
                int textY = panelTop + 1 + lineH;
                int infoW = GameCanvas.screenWidth - 40;
                g.setColor(4396288);
                g.drawString("等级: " + focusPalette.getStat(0), 20, textY, 36);
                g.drawString("金钱: " + Palette.money, 20, textY + lineH, 36);
                g.drawString("攻击: " + focusPalette.getStat(18), 20, textY + (lineH << 1), 36);
                g.drawString("防御: " + focusPalette.getStat(23), 20, textY + lineH * 3, 36);
                g.setColor(7946012);
                g.drawLine(20, textY - 1, infoW + 20, textY - 1);
                g.drawLine(20, textY - 1 + lineH, infoW + 20, textY - 1 + lineH);
                g.drawLine(20, textY - 1 + (lineH << 1), infoW + 20, textY - 1 + (lineH << 1));
                g.drawLine(20, textY - 1 + lineH * 3, infoW + 20, textY - 1 + lineH * 3);
                String bar1 = focusPalette.getStat(8) + "/" + focusPalette.getStat(9);
                g.setColor(4396288);
                g.drawString("体力: " + bar1, 20, textY + (lineH << 2), 36);
                String bar2 = focusPalette.getStat(13) + "/" + focusPalette.getStat(14);
                g.drawString("真气: " + bar2, 20, textY + lineH * 5, 36);
                // Experience needed for the next level comes from LevelData.expTable at the
                // current level; at or past the table's end, 0 is shown.
                String bar3 = focusPalette.getStat(1) + "/"
                    + (focusPalette.getStat(0) >= LevelData.expTable.length ? 0 : (int) LevelData.expTable[focusPalette.getStat(0)]);
                g.drawString("经验: " + bar3, 20, textY + lineH * 6, 36);
                g.setColor(7946012);
                g.drawLine(20, textY + (lineH << 2) + 2, infoW + 20, textY + (lineH << 2) + 2);
                g.drawLine(20, textY + lineH * 5 + 1, infoW + 20, textY + lineH * 5 + 1);
                g.drawLine(20, textY + lineH * 6 + 1, infoW + 20, textY + lineH * 6 + 1);
              }
              String name = texts[Palette.get(0, j).getStat(6)];
              if (j == selectedItem) {
                g.setColor(16711680);
              }
              else {
                g.setColor(4396288);
              }
              g.drawString(name, GameCanvas.screenWidth / 4 * (j + 1), (barH - GameCanvas.font.getHeight()) / 2, 17);
            }
            // Codes 16386 and 16387 step the member with wrap-around and reset the list scroll;
            // confirm opens this member's skill list, built from focusPalette.
            if (GameCanvas.isPressed(16386)) {
              if (--selectedItem < 0) {
                selectedItem = Palette.teamSizes[0] - 1;
              }
              listTop = 0;
              listIndex = 0;
            }
            if (GameCanvas.isPressed(16387)) {
              if (++selectedItem >= Palette.teamSizes[0]) {
                selectedItem = 0;
              }
              listTop = 0;
              listIndex = 0;
            }
            if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
              detailMode = true;
              buildItemList(focusPalette);
            }
            // Code 16390 returns to the tab strip by taking 5 off menuState, as it does on the
            // other pages.
            if (GameCanvas.isPressed(16390)) {
              menuState -= 5;
              selectedItem = 0;
            }
            break;
          }
          // Skill list view: three rows starting at listTop, with listIndex the highlighted row
          // inside the view. The row height is at least 19 pixels to fit the icons.
          if (!subPanelOpen) {
            int barH = GameCanvas.font.getHeight() + 6;
            fillRoundBox(g, 0, 0, GameCanvas.screenWidth, barH, 10577963);
            String bar = focusPalette.getStat(13) + "/" + focusPalette.getStat(14);
            g.setColor(4396288);
            g.drawString("真气: " + bar, 5, 3, 0);
            int rowHeight = GameCanvas.font.getHeight() + 2 > 19 ? GameCanvas.font.getHeight() + 2 : 19;
            int listBoxTop = barH;
            int listH = rowHeight * 3 + 8;
            fillRoundBox(g, 0, listBoxTop, GameCanvas.screenWidth, listH, 10577963);
            int[] iconRect = new int[6];
            battleSheet.getFrameRect(iconRect, 0);
            battleSheet.drawFrame(g, 0, 5, listBoxTop + 3 + rowHeight, false);
            battleSheet.drawFrame(g, 0, 5, listBoxTop + 3 + (rowHeight << 1), false);
            battleSheet.drawFrame(g, 0, 5, listBoxTop + 3 + rowHeight * 3, false);
            iconSheet.drawFrame(g, 5, 9, listBoxTop + 5, false);
            iconSheet.drawFrame(g, 5, 9, listBoxTop + 5 + rowHeight, false);
            iconSheet.drawFrame(g, 5, 9, listBoxTop + 5 + (rowHeight << 1), false);
            drawSlider(g, GameCanvas.screenWidth - 13, listBoxTop + 5, listH - 10, listItems.length > 0 ? listItems.length : 1);
            for (int j = 0; j < 3; j++) {
              if (j == listIndex) {
                g.setColor(15120444);
                g.fillRect(37, listBoxTop + 3 + rowHeight * j, GameCanvas.screenWidth - iconRect[2] - 28, rowHeight);
              }
              g.setColor(11760929);
              g.drawLine(37, listBoxTop + 3 + rowHeight + rowHeight * j,
                  GameCanvas.screenWidth - 20, listBoxTop + 3 + rowHeight + rowHeight * j);
            }
            g.setColor(16771209);
            int row = 0;
            for (int j = listTop; j < listTop + 3; j++) {
              if (j < listItems.length) {
                g.drawString(texts[LevelData.items[listItems[j] + 4]], 37,
                    listBoxTop + rowHeight + rowHeight * row, 36);
              }
              row++;
            }
            int infoTop = 0 + (listH + rowHeight);
            fillRoundBox(g, 0, infoTop, GameCanvas.screenWidth, GameCanvas.screenHeight - infoTop, 10577963);
            g.setColor(16771209);
            // The description line shows the mana cost (offset 7) and the text at offset 5 of the
            // selected skill record. listItems holds record offsets on this page, so there is no
            // multiply by 12.
            String info = listItems.length == 0 ? "" : " 真气:" + LevelData.items[listItems[listIndex + listTop] + 7] + ","
                + texts[LevelData.items[listItems[listIndex + listTop] + 5]];
            int y = 0;
            int x = 0;
            // Wraps text by pixel width: x grows by each glyph width, and each glyph is drawn at x
            // modulo the line width. A line break is counted when that remainder becomes smaller
            // than the glyph just added. With a 166-pixel line and 12-pixel glyphs, the 14th glyph
            // moves x to 168 (remainder 2), so the 15th starts the next row at 2.
            for (int j = 0; j < info.length(); j++) {
              g.drawChar(info.charAt(j), 5 + x % (GameCanvas.screenWidth - 10),
                  infoTop + 2 + y * GameCanvas.font.getHeight(), 20);
              if ((x += GameCanvas.font.charWidth(info.charAt(j))) % (GameCanvas.screenWidth - 10)
                  < GameCanvas.font.charWidth(info.charAt(j))) {
                y++;
              }
            }
          }
          // Target panel for a skill. A type of -2 at offset 6 marks a skill for the whole party
          // and highlights every name; otherwise targetIndex picks one member.
          if (subPanelOpen) {
            int panelW = GameCanvas.screenWidth;
            int panelH = GameCanvas.screenHeight;
            int panelX = GameCanvas.centerX - panelW / 2;
            int panelY = GameCanvas.centerY - panelH / 2;
            fillRoundBox(g, panelX, panelY, panelW, panelH, 15787678);
            battleSheet.getFrameRect(frame, 4);
            battleSheet.drawFrame(g, 4, panelX + panelW - 30, panelY + panelH - 8, false);
            battleSheet.drawFrame(g, 3, panelX + 17, panelY + panelH - 8, false);
            int forAll = LevelData.items[listItems[listIndex + listTop] + 6] == -2 ? 1 : 0;
            for (int j = 0; j < Palette.teamSizes[0]; j++) {
              Palette other = Palette.get(0, j);
              if (other != null) {
                if (j != targetIndex && forAll == 0) {
                  g.setColor(4396288);
                }
                else {
                  g.setColor(16711680);
                }
                g.drawString(texts[other.getStat(6)], panelX + 20, panelY + 52 + j * 26, 36);
                drawBar(g, 16711680, panelX + 54, panelY + 36 + j * 26, 54, 6,
                    other.getStat(8), other.getStat(9));
                drawBar(g, 255, panelX + 54, panelY + 36 + 8 + j * 26, 54, 6,
                    other.getStat(13), other.getStat(14));
              }
            }
            for (int j = 0; j < 3; j++) {
              g.setColor(7946012);
              g.drawLine(panelX + 24, panelY + 53 + j * 26, panelX + panelW - 24, panelY + 53 + j * 26);
            }
            g.drawLine(panelX + 24, panelY + 22, panelX + panelW - 24, panelY + 22);
            g.setColor(4460800);
            g.drawString("给谁使用:", panelX + 24, panelY + 22, 36);
            if (GameCanvas.isPressed(16390)) {
              subPanelOpen = false;
            }
            if (GameCanvas.isPressed(16384)) {
              targetIndex--;
              if (targetIndex < 0) {
                targetIndex = 0;
              }
            }
            if (GameCanvas.isPressed(16385)) {
              targetIndex++;
              if (targetIndex > Palette.teamSizes[0] - 1) {
                targetIndex = Palette.teamSizes[0] - 1;
              }
            }
            // Nothing more happens this frame unless one of codes 16389, 16388 or 53 was pressed.
            if (!GameCanvas.isPressed(16389) && !GameCanvas.isPressed(16388) && !GameCanvas.isPressed(53)) {
              break;
            }
            // The skill is used only if its cost is positive and the caster has that much mana
            // (stat 13). The amount at offset 0 is then added to health (stat 8) of one target or
            // of every member.
            short cost = LevelData.items[listItems[listIndex + listTop] + 7];
            if (focusPalette.getStat(13) >= cost && cost > 0) {
              focusPalette.addStat(13, -cost);
              short amount = LevelData.items[listItems[listIndex + listTop]];
              if (forAll == 0) {
                Palette.get(0, targetIndex).addStat(8, amount);
              }
              else {
                for (int j = 0; j < Palette.teamSizes[0]; j++) {
                  Palette.get(0, j).addStat(8, amount);
                }
              }
              subPanelOpen = false;
            }
            break;
          }
          // The panel opens only when the list has entries, because the panel reads listItems at
          // the cursor.
          if ((GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) && listItems.length > 0) {
            subPanelOpen = true;
            targetIndex = 0;
          }
          if (GameCanvas.isPressed(16390)) {
            detailMode = false;
          }
          // Moving up from the top visible row scrolls the view first; listTop and listIndex are
          // both clamped at 0.
          if (GameCanvas.isPressed(16384)) {
            if (listIndex == 0 && --listTop < 0) {
              listTop = 0;
            }
            if (--listIndex < 0) {
              listIndex = 0;
            }
          }
          // Moving down caps the row at 2 and at the last item. It scrolls only when the row is
          // already 2, which needs at least three items, so listTop stays at or above 0.
          if (GameCanvas.isPressed(16385)) {
            if (++listIndex > 2) {
              listIndex = 2;
            }
            if (listIndex > listItems.length - 1) {
              listIndex = listItems.length - 1;
            }
            if (listIndex == 2 && ++listTop > listItems.length - 3) {
              listTop = listItems.length - 3;
            }
          }
          break;
        }
        case 6: {
          // Slot view: the three equipment slots are stats 2, 3 and 4 of focusPalette, each
          // holding an item id. A name text id of -1 leaves the row blank.
          if (!equipPickMode) {
            int y1 = GameCanvas.screenHeight > 220 ? 10 : 0;
            int barH = GameCanvas.screenHeight > 220 ? 34 : 25;
            fillRoundBox(g, 0, y1, GameCanvas.screenWidth, barH, 10577963);
            g.setColor(16777215);
            g.drawString("确定更换装备", GameCanvas.centerX, GameCanvas.screenHeight - 5, 33);
            for (int j = 0; j < Palette.teamSizes[0]; j++) {
              if (j == selectedItem) {
                focusPalette = Palette.get(0, j);
              }
              String name = texts[Palette.get(0, j).getStat(6)];
              if (j == selectedItem) {
                g.setColor(16711680);
              }
              else {
                g.setColor(4396288);
              }
              g.drawString(name, GameCanvas.screenWidth / 4 * (j + 1), (barH - GameCanvas.font.getHeight()) / 2 + y1, 17);
            }
            // Layout depends on screen height: above 220 pixels the boxes sit at fixed offsets,
            // otherwise they follow the top bar.
            int y2 = GameCanvas.screenHeight > 220 ? 68 : 25;
            fillRoundBox(g, 0, y2, GameCanvas.screenWidth, GameCanvas.screenHeight > 220 ? 212 : GameCanvas.screenHeight - barH, 10577963);
            y2 -= 4;
            int[] d = new int[6];
            battleSheet.getFrameRect(d, 0);
            for (int j = 0; j < 3; j++) {
              if (j == listIndex) {
                g.setColor(15120444);
                g.fillRect(32, y2 + 14 + j * 23 - 3,
                    (GameCanvas.screenWidth > 176 ? GameCanvas.screenWidth - 16 : GameCanvas.screenWidth - 8) - 32,
                    GameCanvas.font.getHeight() + 2);
              }
              battleSheet.drawFrame(g, 0, 4, y2 + 39 + j * 24 - 10, false);
              g.setColor(11760929);
              g.drawLine(32, y2 + 14 + GameCanvas.font.getHeight() + j * 23 - 3,
                  GameCanvas.screenWidth > 176 ? GameCanvas.screenWidth - 16 : GameCanvas.screenWidth - 8,
                  y2 + 14 + GameCanvas.font.getHeight() + j * 23 - 3);
            }
            iconSheet.drawFrame(g, 6, 5, y2 + 22 - 10, false);
            iconSheet.drawFrame(g, 21, 5, y2 + 23 + 22 - 10, false);
            iconSheet.drawFrame(g, 33, 5, y2 + 23 + 46 - 10, false);
            g.setColor(7946012);
            for (int j = 0; j < 3; j++) {
              short itemId = LevelData.items[focusPalette.getStat(j + 2) * 12 + 4];
              g.drawString(itemId == -1 ? "" : texts[itemId],
                  (GameCanvas.screenHeight > 220 ? 67 : 47) - 8, y2 + 39 + j * 23 - 10, 36);
            }
            // Bonus lines are shown only when the highlighted slot holds an item with a name.
            short tip = LevelData.items[focusPalette.getStat(2 + listIndex) * 12 + 4];
            if (tip != -1) {
              drawEffectLines(g, y2 - 10, focusPalette, listIndex);
            }
            if (GameCanvas.isPressed(16384)) {
              if (--listIndex < 0) {
                listIndex = 0;
              }
              delayTimer = 110;
            }
            if (GameCanvas.isPressed(16385)) {
              if (++listIndex > 2) {
                listIndex = 2;
              }
              delayTimer = 110;
            }
            if (GameCanvas.isPressed(16386) && --selectedItem < 0) {
              selectedItem = Palette.teamSizes[0] - 1;
            }
            if (GameCanvas.isPressed(16387) && ++selectedItem >= Palette.teamSizes[0]) {
              selectedItem = 0;
            }
            // Confirm switches to the pick list for the highlighted slot. buildTypeList gets
            // listIndex as the equipment type, so slot rows 0, 1 and 2 mean types 0, 1 and 2.
            if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
              equipPickMode = true;
              buildTypeList(focusPalette, listIndex);
              listTop = 0;
              listIndex = 0;
            }
            if (GameCanvas.isPressed(16390)) {
              menuState -= 5;
              selectedItem = 0;
            }
            break;
          }
          // Rows that fit on screen: (height - 160, or - 20 on small screens) / (font height + 4).
          // With height 208 and a 12-pixel font that is 188 / 16 = 11, and listIndex may go up to
          // this value.
          int viewRows = (GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 160 : 20)) / (GameCanvas.font.getHeight() + 4);
          fillRoundBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 10577963);
          g.setColor(4204047);
          g.drawString("装备列表", GameCanvas.centerX, 3, 17);
          int listClipTop = 20 + (GameCanvas.font.getHeight() + 4);
          String detailText = "";
          if (listItems != null && listItems.length > 0) {
            // Draws rows listTop to listTop + viewRows and builds detailText from the attack
            // (offset 2) and defence (offset 3) of the highlighted row, leaving out values of 0 or
            // less.
            for (int j = listTop; j < listTop + viewRows + 1; j++) {
              if (j < listItems.length) {
                if (listTop + listIndex == j) {
                  g.setColor(16769384);
                  g.fillRect(10, 20 + (GameCanvas.font.getHeight() + 4) * (j - listTop),
                      GameCanvas.screenWidth - 18, GameCanvas.font.getHeight() + 4);
                }
                g.setColor(4204047);
                String name = texts[LevelData.items[listItems[j] * 12 + 4]];
                short atk = LevelData.items[listItems[j] * 12 + 2];
                short def = LevelData.items[listItems[j] * 12 + 3];
                g.drawString(name, 10, 20 + (GameCanvas.font.getHeight() + 4) * (j - listTop), 0);
                if (listTop + listIndex == j) {
                  if (atk > 0 && def > 0) {
                    detailText = "攻击+" + atk + " 防御+" + def;
                  } else if (atk > 0) {
                    detailText = "攻击+" + atk;
                  } else if (def > 0) {
                    detailText = "防御+" + def;
                  }
                }
                g.drawLine(10, 22 + (GameCanvas.font.getHeight() + 4) * (j - listTop + 1) - 4,
                    GameCanvas.screenWidth - 10, 22 + (GameCanvas.font.getHeight() + 4) * (j - listTop + 1) - 4);
              }
            }
            for (int j = listTop; j < listTop + viewRows + 1; j++) {
              if (j < listItems.length) {
                fillRoundBox(g, 10, listClipTop + (GameCanvas.font.getHeight() + 4) * listIndex,
                    GameCanvas.screenWidth - 20, (GameCanvas.font.getHeight() << 1) + 4, 16707212);
                g.setColor(4204047);
                g.drawString(detailText, GameCanvas.centerX,
                    listClipTop + (GameCanvas.font.getHeight() + 4) * listIndex + (GameCanvas.font.getHeight() + 4) / 2, 17);
              }
            }
          }
          if (GameCanvas.isPressed(16390)) {
            equipPickMode = false;
            listIndex = 0;
          }
          // Swapping equipment: the worn item of that type goes back to the inventory, one of the
          // new item is taken out, the slot stat is set, stats are recalculated, and the list is
          // rebuilt so counts stay in step.
          if ((GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) && listItems != null && listItems.length > 0) {
            equipPickMode = false;
            int oldEquip = focusPalette.getStat(2 + LevelData.items[listItems[listIndex + listTop] * 12 + 6]);
            Palette.addItem(oldEquip, 1);
            int newEquip = listItems[listIndex + listTop];
            Palette.addItem(newEquip, -1);
            focusPalette.setStat(2 + LevelData.items[listItems[listIndex + listTop] * 12 + 6], newEquip);
            focusPalette.recalc(true, true);
            buildTypeList(focusPalette, LevelData.items[listItems[listIndex + listTop] * 12 + 6]);
            listIndex = 0;
          }
          if (GameCanvas.isPressed(16390)) {
            if (subIndex > 5) {
              subIndex -= 5;
            }
            else {
              menuState -= 5;
            }
            selectedItem = 0;
          }
          if (GameCanvas.isPressed(16384)) {
            if (listIndex == 0 && --listTop < 0) {
              listTop = 0;
            }
            if (--listIndex < 0) {
              listIndex = 0;
            }
          }
          if (GameCanvas.isPressed(16385)) {
            // Moving down from the last visible row scrolls so that listTop + viewRows stays
            // within the list; listIndex is then capped at viewRows and at the last item.
            if (listIndex != listItems.length - 1 && listIndex == viewRows && ++listTop + viewRows >= listItems.length - 1) {
              listTop = listItems.length - viewRows - 1;
            }
            if (++listIndex > viewRows) {
              listIndex = viewRows;
            }
            if (listIndex > listItems.length - 1) {
              listIndex = listItems.length - 1;
            }
          }
          break;
        }
        case 7: {
          // Item page: three tabs across the top, a three-row list with counts, and a description
          // box that scrolls when its text is long.
          if (!subPanelOpen) {
            int y1 = GameCanvas.screenHeight > 220 ? 10 : 0;
            int tabH = GameCanvas.font.getHeight() + 4;
            fillRoundBox(g, 0, y1, GameCanvas.screenWidth, tabH, 10577963);
            for (int j = 0; j < equipTabs.length; j++) {
              if (j == selectedItem) {
                g.setColor(16711680);
              }
              else {
                g.setColor(4396288);
              }
              int segment = GameCanvas.screenWidth / (equipTabs.length + 1);
              g.drawString(equipTabs[j], segment * (j + 1), (tabH - GameCanvas.font.getHeight()) / 2 + y1, 17);
            }
            int listY = tabH + (GameCanvas.screenHeight > 220 ? 10 : 0);
            int listH = (GameCanvas.font.getHeight() + 2) * 3 + 4;
            fillRoundBox(g, 0, listY, GameCanvas.screenWidth, listH, 10577963);
            drawSlider(g, GameCanvas.screenWidth - 13, listY + 2, listH - 4, listItems.length > 0 ? listItems.length : 1);
            for (int j = 0; j < 3; j++) {
              if (j == listIndex) {
                g.setColor(15120444);
                g.fillRect(7, listY + 2 + 2 + (GameCanvas.font.getHeight() + 2) * j, 208 * GameCanvas.screenWidth / 240 - 4, GameCanvas.font.getHeight());
              }
              g.setColor(11760929);
              g.drawLine(7, listY + 2 + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * j,
                  208 * GameCanvas.screenWidth / 240 - 4,
                  listY + 2 + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * j);
            }
            g.setColor(4204047);
            int row = 0;
            for (int j = listTop; j < listTop + 3; j++) {
              if (j < listItems.length) {
                // listItems holds ids on this page, so each record offset is id * 12.
                int item = listItems[j] * 12;
                g.drawString(texts[LevelData.items[item + 4]], 7,
                    listY + 1 + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * row, 36);
                g.drawString("*" + Palette.itemCounts[listItems[j]], 208 * GameCanvas.screenWidth / 240,
                    listY + 1 + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * row, 40);
              }
              row++;
            }
            fillRoundBox(g, 0, listY + listH, GameCanvas.screenWidth, GameCanvas.screenHeight - listH - tabH, 10577963);
            g.setColor(16771209);
            int textTop = listH + tabH;
            if (listItems.length > 0) {
              String detail = "";
              int data = listItems[listIndex + listTop] * 12;
              // Detail text by type: type 0 shows offsets 0, 1 and 2, types 1 and 2 show defence
              // at offset 3, and type 3 shows health and mana gains. Each also adds the price at
              // offset 7.
              switch (LevelData.items[data + 6]) {
                case 0: {
                  detail = "暴击率:" + LevelData.items[data] + ",暴击:+" + LevelData.items[data + 1] + ",攻击:+" + LevelData.items[data + 2] + ",价格:" + LevelData.items[data + 7];
                  break;
                }
                case 1: {
                  detail = "防御:+" + LevelData.items[data + 3] + ",价格:" + LevelData.items[data + 7];
                  break;
                }
                case 2: {
                  detail = "防御力:+" + LevelData.items[data + 3] + ",价格:" + LevelData.items[data + 7];
                  break;
                }
                case 3: {
                  if (LevelData.items[data] > 0) {
                    detail += "血:+" + LevelData.items[data];
                  }
                  if (LevelData.items[data + 1] > 0) {
                    detail += "真气:+" + LevelData.items[data + 1];
                  }
                  detail += "价格:" + LevelData.items[data + 7];
                  break;
                }
                default:
                  break;
              }
              // Offset 5 of the record holds a description text id, or -1 for none.
              int textIndex = listItems[listIndex + listTop] * 12 + 4 + 1;
              String effect;
              if (LevelData.items[textIndex] != -1) {
                effect = texts[LevelData.items[textIndex]] + detail;
              }
              else {
                effect = detail;
              }
              g.setClip(0, listH + tabH + 2, GameCanvas.screenWidth, GameCanvas.screenHeight - listH - tabH);
              int y = 0;
              // Characters per line are measured with one wide glyph and are used only to decide
              // whether to scroll.
              int charsPerLine = (GameCanvas.screenWidth - 40) / GameCanvas.font.charWidth('情');
              if (effect != null) {
                // Text taller than 100 pixels scrolls: delayTimer drops by one each frame and
                // jumps back to 110 once it passes minus the text height. With 10 characters per
                // line and a 12-pixel font, 120 characters give 144 pixels and scroll, while 60
                // characters give 72 and stay still.
                if (effect.length() / charsPerLine * GameCanvas.font.getHeight() > 100) {
                  delayTimer--;
                  if (delayTimer < -effect.length() / charsPerLine * GameCanvas.font.getHeight()) {
                    delayTimer = 110;
                  }
                } else {
                  delayTimer = 0;
                }
                int x = 0;
                for (int j = 0; j < effect.length(); j++) {
                  g.drawChar(effect.charAt(j), 5 + x % (GameCanvas.screenWidth - 16),
                      delayTimer + textTop + 4 + y * GameCanvas.font.getHeight(), 20);
                  if ((x += GameCanvas.font.charWidth(effect.charAt(j))) % (GameCanvas.screenWidth - 16)
                      < GameCanvas.font.charWidth(effect.charAt(j))) {
                    y++;
                  }
                }
              }
            }
          }
          GameCanvas.resetClip(g);
          // Target panel on the item page, a 128-pixel square around the screen centre.
          if (subPanelOpen) {
            int left = GameCanvas.centerX - 64;
            int top = GameCanvas.centerY - 64;
            fillRoundBox(g, left, top, 128, 128, 15120444);
            battleSheet.drawFrame(g, 4, left + 128 - 30, top + 128 - 8, false);
            battleSheet.getFrameRect(frame, 3);
            battleSheet.drawFrame(g, 3, left + 17, top + 128 - 8, false);
            for (int j = 0; j < Palette.teamSizes[0]; j++) {
              Palette p = Palette.get(0, j);
              if (p != null) {
                if (j == targetIndex) {
                  g.setColor(16711680);
                }
                else {
                  g.setColor(4396288);
                }
                g.drawString(texts[p.getStat(6)], left + 24, top + 52 + j * 26, 36);
                int atkCompare = 0;
                int defCompare = 0;
                int slotIndex = -1;
                // For equipment, the item type picks the stat slot (type 0 to stat 2, 1 to 3, 2 to
                // 4). The wearer's current item in that slot is compared field by field: 1 marks a
                // gain, 2 a loss.
                switch (LevelData.items[listItems[listIndex + listTop] * 12 + 6]) {
                  case 0:
                    slotIndex = 2;
                    break;
                  case 1:
                    slotIndex = 3;
                    break;
                  case 2:
                    slotIndex = 4;
                    break;
                  default:
                    break;
                }
                if (slotIndex >= 0) {
                  int origin = p.getStat(slotIndex);
                  short originAtk = LevelData.items[origin * 12 + 2];
                  int candidate = listItems[listIndex + listTop];
                  short candidateAtk = LevelData.items[candidate * 12 + 2];
                  if (candidateAtk > originAtk) {
                    atkCompare = 1;
                  }
                  else if (candidateAtk < originAtk) {
                    atkCompare = 2;
                  }
                  short originDef = LevelData.items[origin * 12 + 3];
                  short candidateDef = LevelData.items[listItems[listIndex + listTop] * 12 + 3];
                  if (candidateDef > originDef) {
                    defCompare = 1;
                  }
                  else if (candidateDef < originDef) {
                    defCompare = 2;
                  }
                }
                // Comparison arrows are shown on the equipment tab (selectedItem 0); health and
                // mana bars are shown on tab 1.
                if (selectedItem < 1) {
                  if (atkCompare == 1) {
                    battleSheet.drawFrame(g, 1, left + 63, top + 52 + j * 26, false);
                  } else if (atkCompare == 2) {
                    battleSheet.drawFrame(g, 2, left + 63, top + 52 + j * 26, false);
                  }
                  if (defCompare == 1) {
                    battleSheet.drawFrame(g, 1, left + 89, top + 52 + j * 26, false);
                  } else if (defCompare == 2) {
                    battleSheet.drawFrame(g, 2, left + 89, top + 52 + j * 26, false);
                  }
                }
                if (selectedItem == 1) {
                  drawBar(g, 16711680, left + 55, top + 52 - 17 + j * 26, 48, 6,
                      p.getStat(8), p.getStat(9));
                  drawBar(g, 255, left + 55, top + 52 - 9 + j * 26, 48, 6,
                      p.getStat(13), p.getStat(14));
                }
              }
            }
            for (int j = 0; j < 3; j++) {
              g.setColor(11760929);
              g.drawLine(left + 24, top + 53 + j * 26, left + 128 - 24, top + 53 + j * 26);
            }
            g.drawLine(left + 24, top + 24, left + 128 - 24, top + 24);
            g.setColor(4204047);
            g.drawString(selectedItem != 0 && selectedItem != 2 ? "给谁使用:" : "给谁装备:", left + 24, top + 22, 36);
            // Types above 2 close the panel at once. Equipment closes it only after the class
            // check at offset 9, which returns early and leaves the panel open when the target's
            // kind does not match.
            if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389) || GameCanvas.isPressed(53)) {
              short effectType = LevelData.items[listItems[listIndex + listTop] * 12 + 6];
              if (effectType > 2) {
                subPanelOpen = false;
              }
              switch (effectType) {
                case 0:
                case 1:
                case 2: {
                  Palette target = Palette.get(0, targetIndex);
                  int oldItem = target.getStat(effectType + 2);
                  int newItem = listItems[listIndex + listTop];
                  switch (LevelData.items[newItem * 12 + 9]) {
                    case 0: {
                      if (target.kind != 0) {
                        return;
                      }
                      break;
                    }
                    case 1: {
                      if (target.kind != 1) {
                        return;
                      }
                      break;
                    }
                    default:
                      break;
                  }
                  subPanelOpen = false;
                  System.out.println("personwepon: " + oldItem);
                  // Equipping runs in two steps. First the slot is emptied and the old item
                  // returned; then whatever the slot holds is returned too, before the new item is
                  // worn and one is taken from stock. Each step recalculates stats and rebuilds
                  // the list.
                  Palette.get(0, targetIndex).setStat(effectType + 2, 0);
                  Palette.addItem(oldItem, 1);
                  Palette.get(0, targetIndex).recalc(true, true);
                  buildItemList(null);
                  int current = Palette.get(0, targetIndex).getStat(effectType + 2);
                  if (current != 0) {
                    Palette.addItem(current, 1);
                  }
                  Palette.get(0, targetIndex).setStat(effectType + 2, newItem);
                  Palette.addItem(newItem, -1);
                  Palette.get(0, targetIndex).recalc(true, true);
                  buildItemList(null);
                  break;
                }
                // Consumables take one from stock, rebuilding the list only when the last one is
                // used, then add offset 0 to health and offset 1 to mana.
                case 3: {
                  int choice = listItems[listIndex + listTop];
                  Palette.itemCounts[choice]--;
                  if (Palette.itemCounts[choice] == 0) {
                    buildItemList(null);
                  }
                  short hp = LevelData.items[choice * 12];
                  short mp = LevelData.items[choice * 12 + 1];
                  Palette.get(0, targetIndex).addStat(8, hp);
                  Palette.get(0, targetIndex).addStat(13, mp);
                  break;
                }
                // Type 4 takes one from stock and teaches the skill id stored at offset 9.
                case 4: {
                  int choice = listItems[listIndex + listTop];
                  Palette.itemCounts[choice]--;
                  if (Palette.itemCounts[choice] == 0) {
                    buildItemList(null);
                  }
                  short skill = LevelData.items[choice * 12 + 9];
                  Palette.get(0, targetIndex).learnSkill(skill);
                  break;
                }
                default:
                  break;
              }
              // The cursor resets to the top after any confirm, since the list may have shrunk.
              listTop = 0;
              listIndex = 0;
            }
            if (GameCanvas.isPressed(16384)) {
              targetIndex--;
              if (targetIndex < 0) {
                targetIndex = 0;
              }
              delayTimer = 110;
            }
            if (GameCanvas.isPressed(16385)) {
              targetIndex++;
              if (targetIndex > Palette.teamSizes[0] - 1) {
                targetIndex = Palette.teamSizes[0] - 1;
              }
              delayTimer = 110;
            }
            if (GameCanvas.isPressed(16390)) {
              subPanelOpen = false;
            }
            break;
          }
          if (GameCanvas.isPressed(16390)) {
            menuState -= 5;
            selectedItem = 0;
          }
          // The target panel opens only for tabs 0 and 1, and only when the list has items.
          if ((GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) && listItems.length > 0 && selectedItem < 2) {
            subPanelOpen = true;
          }
          if (GameCanvas.isPressed(16384)) {
            if (listIndex == 0 && --listTop < 0) {
              listTop = 0;
            }
            if (--listIndex < 0) {
              listIndex = 0;
            }
          }
          if (GameCanvas.isPressed(16385)) {
            // At the last visible row, down scrolls the view and returns at once, skipping the tab
            // keys for that frame; listTop is capped at length - 3.
            if (listIndex == 2) {
              if (++listTop > listItems.length - 3) {
                listTop = listItems.length - 3;
              }
              return;
            }
            if (++listIndex > listItems.length - 1) {
              listIndex = listItems.length - 1 < 0 ? 0 : listItems.length - 1;
            }
          }
          // Changing tab clamps between 0 and 2 without wrap, rebuilds the list and resets the
          // cursor.
          if (GameCanvas.isPressed(16386)) {
            if (--selectedItem < 0) {
              selectedItem = 0;
            }
            buildItemList(null);
            listIndex = 0;
            listTop = 0;
          }
          if (GameCanvas.isPressed(16387)) {
            if (++selectedItem > equipTabs.length - 1) {
              selectedItem = equipTabs.length - 1;
            }
            buildItemList(null);
            listIndex = 0;
            listTop = 0;
          }
          break;
        }
        // Quest page: each entry in Palette.quests is parsed as an int q. Its title is texts[125 +
        // 2q] and its description texts[126 + 2q], so quest 3 uses texts 131 and 132.
        case 8: {
          int rowW = 114;
          int barY = 0;
          if (GameCanvas.screenHeight > 220) {
            rowW = 200;
            barY = 10;
          } else if (GameCanvas.screenHeight > 160) {
            rowW = 136;
          }
          int titleH = GameCanvas.font.getHeight() + 4;
          fillRoundBox(g, 0, barY, GameCanvas.screenWidth, titleH, 10577963);
          g.setColor(4396288);
          g.drawString("未完成的任务!", GameCanvas.centerX, barY + 2, 17);
          int listBoxTop = titleH;
          if (GameCanvas.screenHeight > 220) {
            listBoxTop = 68;
          }
          int listH = (GameCanvas.font.getHeight() + 2) * 3 + 4;
          fillRoundBox(g, 0, listBoxTop, GameCanvas.screenWidth, listH, 10577963);
          for (int j = 0; j < 3; j++) {
            if (j == listIndex) {
              g.setColor(15120444);
              g.fillRect(7, listBoxTop + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * j - GameCanvas.font.getHeight(),
                  rowW, GameCanvas.font.getHeight());
            }
            g.setColor(11760929);
            g.drawLine(4, listBoxTop + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * j, rowW + 8,
                listBoxTop + (GameCanvas.font.getHeight() + 2) + (GameCanvas.font.getHeight() + 2) * j);
          }
          // An empty quest list still passes the slider a total of 10, so drawSlider does not
          // divide by zero here.
          int total = Palette.quests.size();
          if (total == 0) {
            total = 10;
          }
          drawSlider(g, GameCanvas.screenWidth - 13, listBoxTop + 3, listH - 6, total);
          g.setColor(4396288);
          int row = 0;
          for (int j = listTop; j < listTop + 3; j++) {
            if (j < Palette.quests.size()) {
              g.drawString(texts[125 + (Integer.parseInt(Palette.quests.elementAt(j).toString()) << 1)],
                  8, listBoxTop + (GameCanvas.font.getHeight() + 2) + GameCanvas.font.getHeight() * row, 36);
            }
            row++;
          }
          int descH = GameCanvas.screenHeight - titleH - listH;
          if (GameCanvas.screenHeight > 220) {
            descH = 116;
          }
          fillRoundBox(g, 0, listBoxTop + listH, GameCanvas.screenWidth, descH, 10577963);
          g.setColor(4396288);
          if (Palette.quests.size() > 0) {
            String desc = texts[126 + (Integer.parseInt(Palette.quests.elementAt(listTop + listIndex).toString()) << 1)];
            int y = 0;
            // Descriptions wrap after a fixed number of characters, measured with one wide glyph.
            int charsPerLine = (GameCanvas.screenWidth - 10) / GameCanvas.font.charWidth('情');
            for (int j = 0; j < desc.length(); j++) {
              if (j % charsPerLine == 0 && j != 0) {
                y++;
              }
              g.drawChar(desc.charAt(j), 5 + j % charsPerLine * GameCanvas.font.charWidth('情'),
                  listBoxTop + listH + 3 + y * GameCanvas.font.getHeight(), 20);
            }
          }
          if (GameCanvas.isPressed(16384)) {
            if (listIndex == 0 && --listTop < 0) {
              listTop = 0;
            }
            if (--listIndex < 0) {
              listIndex = 0;
            }
          }
          if (GameCanvas.isPressed(16385)) {
            // Scrolling down keeps listTop between 0 and size - 3 and listIndex between 0 and size
            // - 1, so short lists do not scroll.
            if (listIndex == 2 && ++listTop > Palette.quests.size() - 3 && (listTop = Palette.quests.size() - 3) < 0) {
              listTop = 0;
            }
            if (++listIndex > 2) {
              listIndex = 2;
            }
            if (listIndex > Palette.quests.size() - 1 && (listIndex = Palette.quests.size() - 1) < 0) {
              listIndex = 0;
            }
          }
          if (GameCanvas.isPressed(16390)) {
            menuState -= 5;
          }
          break;
        }
        case 9: {
          // subIndex above 3 shows the slot list, and 5 means saving. Confirm then writes the
          // time, the time record, the game data, the person state and the flags under the chosen
          // slot name.
          if (subIndex > 3) {
            drawSaveSlots(g, subIndex == 5);
            if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
              if (subIndex == 5) {
                saveTimes[selectedSlot] = currentTimestamp();
                saveTimeRecord();
                Palette.saveGame(saveSlots[selectedSlot], 2);
                savePersonState(saveSlots[selectedSlot]);
                Palette.saveFlags(saveSlots[selectedSlot]);
              } else if (subIndex == 6 && !saveTimes[selectedSlot].equals("null")) {
                changeScene(21);
                Palette.loadFlags(saveSlots[selectedSlot]);
              }
            }
            if (GameCanvas.isPressed(16390)) {
              subIndex -= 4;
            }
            break;
          }
          // Button size comes from four glyph widths and the font height; screens taller than 220
          // pixels use fixed sizes.
          int btnH = GameCanvas.font.getHeight() + 8;
          int btnW = (GameCanvas.font.charWidth('开') << 2) + 12;
          int btnX = GameCanvas.centerX - btnW / 2;
          int btnY = (GameCanvas.screenHeight - (btnH << 2)) / 2;
          if (GameCanvas.screenHeight > 220) {
            btnX = 58;
            btnY = 65;
            btnW = 122;
            btnH = 34;
          }
          for (int j = 0; j < pauseItems.length; j++) {
            drawLabelButton(g, btnX, btnY + btnH * j, btnW, btnH, pauseItems[j], subIndex == j);
          }
          // Up and down wrap through the four entries.
          if (GameCanvas.isPressed(16384) && --subIndex < 0) {
            subIndex = pauseItems.length - 1;
          }
          if (GameCanvas.isPressed(16385) && ++subIndex > pauseItems.length - 1) {
            subIndex = 0;
          }
          if (GameCanvas.isPressed(16390)) {
            menuState -= 5;
          }
          if (!GameCanvas.isPressed(16388) && !GameCanvas.isPressed(16389)) {
            break;
          }
          // Entry 0 returns to the map, 1 switches to the save list (subIndex 5), 2 opens the load
          // screen, and 3 opens the confirmation screen 18.
          switch (subIndex) {
            case 0: {
              menuOpen = false;
              Game.playerControl = true;
              break;
            }
            case 1: {
              selectedSlot = 0;
              subIndex += 4;
              loadTimeRecord();
              break;
            }
            case 2: {
              selectedSlot = 0;
              loadTimeRecord();
              changeScene(21);
              break;
            }
            case 3: {
              changeScene(18);
              break;
            }
            default:
              break;
          }
          break;
        }
        default:
          break;
      }
    }
    // Soft-key frames: frame 3 on the left is left out on the quest page and when both
    // selectedItem is 3 and menuState is 7. Frame 4 on the right is placed from the right edge
    // using frame 3's width.
    if (!subPanelOpen) {
      if ((selectedItem != 3 || menuState != 7) && menuState != 8) {
        battleSheet.drawFrame(g, 3, 0, GameCanvas.screenHeight, false);
      }
      battleSheet.getFrameRect(frame, 3);
      battleSheet.drawFrame(g, 4, GameCanvas.screenWidth - frame[2], GameCanvas.screenHeight, false);
    }
  }

  /**
   * Lists every save slot with its stored time or an empty mark, and handles up and down with
   * wrap-around; confirming is left to the caller. Rows are 10 pixels taller than the font and
   * start at 80 on tall screens, otherwise at 10.
   */
  private static void drawSaveSlots(Graphics g, boolean addSlot) {
    g.setColor(10577963);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int count = addSlot ? saveTimes.length : saveTimes.length;
    for (int i = 0; i < count; i++) {
      if (i == selectedSlot) {
        g.setColor(4203535);
        g.fillRoundRect(10, (GameCanvas.screenHeight > 220 ? 80 : 10) + (GameCanvas.font.getHeight() + 10) * i,
                        GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 10, 5, 5);
      }
      g.setColor(16771471);
      if (!saveTimes[i].equals("null") && !saveTimes[i].equals("a")) {
        g.drawString(saveTimes[i], GameCanvas.centerX, (GameCanvas.screenHeight > 220 ? 80 : 10) +
                     (GameCanvas.font.getHeight() + 10) * i + 5, 17);
      }
      else {
        g.drawString("空", GameCanvas.centerX, (GameCanvas.screenHeight > 220 ? 80 : 10) +
                     (GameCanvas.font.getHeight() + 10) * i + 5, 17);
      }
    }
    if (battleSheet != null) {
      battleSheet.drawFrame(g, 3, 0, GameCanvas.screenHeight, false);
      battleSheet.drawFrame(g, 4, GameCanvas.screenWidth - 12, GameCanvas.screenHeight, false);
    }
    if (GameCanvas.isPressed(16384) && --selectedSlot < 0) {
      selectedSlot = count - 1;
    }
    if (GameCanvas.isPressed(16385) && ++selectedSlot > count - 1) {
      selectedSlot = 0;
    }
  }

  /**
   * 保存时间信息
   */
  public static void saveTimeRecord() {
    // Keeps all slot times in record 1 of the "timesave" store: the record is added when the store
    // is empty and overwritten after that. The strings are written with writeUTF in slot order,
    // the order loadTimeRecord reads them back in.
    RecordStore r = null;
    try {
      r = RecordStore.openRecordStore("timesave", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
        for (int i = 0; i < saveTimes.length; i++) {
          dos.writeUTF(saveTimes[i]);
        }
      }
      catch (Exception e) {
        System.out.println("saveTime error");
      }
      byte[] sdata = bos.toByteArray();
      if (r.getNumRecords() == 0) {
        r.addRecord(sdata, 0, sdata.length);
      }
      else {
        r.setRecord(1, sdata, 0, sdata.length);
      }
      r.closeRecordStore();
    }
    catch (Exception e1) {
      // On failure the store is closed through GameCanvas.closeStore, and the times in memory stay
      // as they were.
      System.out.println("saveTime error " + e1.toString());
      GameCanvas.closeStore(r);
    }
    System.out.println("saveTime end");
  }

  /**
   * 顺序读取时间信息
   */
  private static void loadTimeRecord() {
    // An empty store leaves saveTimes unchanged; a read error part way through keeps the slots
    // already read.
    try {
      RecordStore r = RecordStore.openRecordStore("timesave", true);
      if (r.getNumRecords() == 0) {
        r.closeRecordStore();
        return;
      }
      try {
        byte[] sdata = r.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(sdata);
        DataInputStream dis = new DataInputStream(bis);
        for (int i = 0; i < saveTimes.length; i++) {
          saveTimes[i] = dis.readUTF();
        }
      }
      catch (Exception e) {}
      r.closeRecordStore();
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Writes every short of Palette.saveData, row by row, into record 1 of the slot's "personstate"
   * store. The load screen reads it back with the same loops, so both must stay in step with the
   * array's shape.
   */
  public static void savePersonState(String saveName) {
    RecordStore r = null;
    try {
      r = RecordStore.openRecordStore(saveName + "personstate", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
        for (int i = 0; i < Palette.saveData.length; i++) {
          for (int j = 0; j < Palette.saveData[i].length; j++) {
            dos.writeShort(Palette.saveData[i][j]);
          }
        }
      }
      catch (Exception e) {
        System.out.println("savepersonstate error");
      }
      byte[] sdata = bos.toByteArray();
      if (r.getNumRecords() == 0) {
        r.addRecord(sdata, 0, sdata.length);
      }
      else {
        r.setRecord(1, sdata, 0, sdata.length); // 使用setRecord方法更新现有记录
      }
      r.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("savepersonstate error " + e.toString());
      GameCanvas.closeStore(r);
    }
    System.out.println("savepersonstate end");
  }

  /**
   * Builds a local-time stamp as year-month-day hour:minute. The month is made 1-based and no
   * field is zero-padded, so seven minutes prints as 7, not 07.
   */
  public static String currentTimestamp() {
    TimeZone zone = TimeZone.getDefault();
    Calendar calendar = Calendar.getInstance(zone);
    String year = String.valueOf(calendar.get(Calendar.YEAR));
    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    String minute = String.valueOf(calendar.get(Calendar.MINUTE));
    return year + "-" + month + "-" + day + " " + hour + ":" + minute;
  }

  /**
   * 显示画面，包括主流程和战斗。
   * @param g 图形上下文
   */
  public final boolean paintScene(Graphics g) {
    g.setFont(GameCanvas.font);
    // Reads the code-42 toggle before anything else, so it works on any screen free of menus,
    // messages, battle, pop-ups and scripts; the message names the mode after the flip.
    if (noEncounter && !menuOpen && !messageOpen && !battleMode && !popupActive && !Palette.scriptRunning
        && GameCanvas.isPressed(42)) {
      if (encounterEnabled = !encounterEnabled) {
        showMessage("不遇敌模式关闭");
      }
      else {
        showMessage("不遇敌模式开启");
      }
    }
    // sceneTick is advanced here, before the switch, so the loading screen, entered with -1, sees
    // 0 on its first frame. drawShopPage and updateMarquee also move it.
    sceneTick++;

    switch (gameState) {

      // 主菜单。
      case 4: {
        // The main menu shows one entry at a time, and all four direction codes step the cursor
        // through subLimit entries.
        subIndex = moveCursor(subIndex, 0, subLimit, 3);
        GameCanvas.prepareScreen(0);
        g.drawImage(splashImage, GameCanvas.centerX, GameCanvas.centerY, 3);
        String s = mainMenuItems[subIndex];
        if (subIndex == 2) {
          g.setColor(16711680);
        }
        else {
          g.setColor(16773120);
        }
        g.drawString(s, GameCanvas.centerX, GameCanvas.screenHeight - 6, 33);
        // Code 32772 confirms. New game resets and starts fresh, continue opens the load screen,
        // and entries 2 and 5 open the same confirm screen (13), with confirmMode choosing its
        // text.
        if (GameCanvas.isPressed(32772)) {
          switch (subIndex) {
            case 0: { // 新游戏
              enterGame(-3, 0);
              messageOpen = false;
              PurchaseScreen.reset();
              break;
            }
            case 1: { // 继续游戏
              messageOpen = false;
              PurchaseScreen.reset();
              switchScene(21, 0);
              break;
            }
            case 2: { // 更多游戏
              confirmMode = 0;
              switchScene(13, 0);
              break;
            }
            case 3: { // 帮助
              switchScene(9, 0);
              break;
            }
            case 4: { // 关于
              switchScene(10, 0);
              break;
            }
            case 5: { // 退出
              confirmMode = 1;
              switchScene(13, 0);
              break;
            }
            default:
              break;
          }
        }
        break;
      }

      // 进入游戏过渡窗口。
      case 5: {
        // One loading step per frame: with sceneTick 0, loadStep reads the palette data and
        // returns 9. The next frame asks for 10, and each later frame checks one image until the
        // level is read and 100 comes back.
        sceneTick = loadStep(currentChapter, sceneTick);
        GameCanvas.prepareScreen(0);
        windowRect[0] = 0;
        windowRect[1] = 0;
        windowRect[2] = GameCanvas.screenWidth;
        windowRect[3] = GameCanvas.screenHeight;
        windowRect[4] = 120;
        windowRect[5] = 0;
        int progress = sceneTick;
        clipRect[0] += 3;
        clipRect[1] += 3;
        clipRect[2] -= 6;
        clipRect[4] = 0;
        clipRect[5] = 0;
        int clipW = progress * clipRect[2] / 100;
        if (clipW < 2 && progress > 0) {
          clipW = 2;
        }
        g.setClip(clipRect[0], clipRect[1], clipW, clipRect[3]);
        GameCanvas.resetClip(g);
        // The progress bar uses sceneTick directly as a percentage out of 100.
        drawBar(g, 16711680, (GameCanvas.screenWidth - 100) / 2, GameCanvas.centerY, 100, 8, sceneTick, 100);
        // Once loading reports 100 the level starts and the map screen takes over.
        if (sceneTick == 100) {
          Palette.focusId = -1;
          Game.startLevel();
          switchScene(7, 0);
        }
        break;
      }

      // 选择章节画面。
      case 6: {
        // Chapter select: confirm stores the cursor as the chapter and requests scene 14, which
        // switchScene turns into the loading screen.
        if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389)) {
          if (GameCanvas.isPressed(16390)) {
            switchScene(4, 0);
          }
          break;
        }
        currentChapter = subIndex;
        switchScene(14, 0);
        break;
      }

      // 游戏主画面。
      case 7: {
        if (!menuOpen) {
          if (!messageOpen) {
            // While a wipe runs, input is cleared each frame so the player cannot act during the
            // transition.
            if (wipeX >= 0) {
              GameCanvas.clearKeys();
            }
            Game.paint(g);
            // Dialogue box: confirm at the end of a page moves to the next five-entry group, or
            // closes the dialogue on the last one; before the end it scrolls one page. Code 16390
            // closes it at any point.
            if (dialogueOpen) {
              g.setColor(4269071);
              g.fillRoundRect(2, GameCanvas.screenHeight - popupBounds[5] + 10,
                              GameCanvas.screenWidth - 4, popupBounds[5] - 10, 5, 5);
              g.setColor(16771471);
              textList.paint(g, true);
              GameCanvas.resetClip(g);
              // The continue marker shows while text remains or another group follows. A row of
              // length 15 has groups starting at steps 0, 5 and 10.
              if (!textList.isAtEnd() || dialogueStep < LayoutTables.dialogues[dialogueIndex].length - 5) {
                battleSheet.drawFrame(g, 5, GameCanvas.centerX, popupBounds[3] + 5, false);
              }
              if (GameCanvas.isPressed(32769) || GameCanvas.isPressed(32772)) {
                if (textList.isAtEnd()) {
                  if (dialogueStep == LayoutTables.dialogues[dialogueIndex].length - 5) {
                    closeDialogue();
                  }
                  else {
                    dialogueStep += 5;
                    textList.clear();
                    textList.pageSize = textList.lineHeight << 1;
                    textList.autoScroll = false;
                    popupBounds[0] = 6;
                    popupBounds[2] = GameCanvas.screenWidth - 6;
                    textList.setBounds(popupBounds[0] + 8, popupBounds[3] - popupBounds[5] + 16,
                                       popupBounds[2] - 16, equipList.lineHeight << 1, 0);
                    textList.setText(texts[LayoutTables.dialogues[dialogueIndex][dialogueStep + 2]]);
                    Palette speaker;
                    // Entry step + 3 names a character to act for this line (-1 for none), and
                    // entry step + 4 is passed to that character with action 23.
                    if (LayoutTables.dialogues[dialogueIndex][dialogueStep + 3] != -1
                        && (speaker = (Palette) Palette.spawn(LayoutTables.dialogues[dialogueIndex][dialogueStep + 3])) != null) {
                      speaker.setAction(23, LayoutTables.dialogues[dialogueIndex][dialogueStep + 4], false);
                    }
                  }
                }
                else {
                  textList.scrollTo(textList.scrollOffset + textList.pageSize);
                }
              }
              if (GameCanvas.isPressed(16390)) {
                closeDialogue();
              }
            }
            if (battleMode) {
              paintBattle(g);
            }
            if (popupActive && !messageOpen) {
              paintPopup(g);
            }
            if (wipeX >= 0) {
              paintWipe(g);
            }
            // Exit requests are handled after drawing. A target from 0 to chapterCount - 1 loads
            // that chapter, -2 shows scene 12, and anything else returns to the main menu.
            if (Game.exitPending) {
              Game.clearExit();
              if (Game.exitTarget >= 0 && Game.exitTarget < chapterCount) {
                currentChapter = Game.exitTarget;
                switchScene(5, 0);
                break;
              }
              if (Game.exitTarget == -2) {
                switchScene(12, 0);
                break;
              }
              switchScene(4, 0);
              break;
            }
            // Map input is taken only when no battle, pop-up or script runs. 16389 opens the menu;
            // confirm, or the nearby character touching the leader, opens a shop or starts that
            // character's dialogue.
            if (!battleMode && !popupActive && !Palette.scriptRunning) {
              if (GameCanvas.isPressed(16389)) {
                switchScene(8, 0);
                break;
              }
              if (Palette.nearby != null && (GameCanvas.isPressed(32772) || Palette.nearby.isTouching(Palette.leader))) {
                switch (Palette.nearby.kind) {
                  case Palette.SHOP_KEEPER: {
                    Palette.openShop(Palette.nearby);
                    break;
                  }
                  default: {
                    System.out.println("boxx");
                    Palette.boxHandler.open(Palette.nearby);
                    startDialogue(Palette.nearby.dialogueId());
                    break;
                  }
                }
              }
            }
            break;
          }
          g.setColor(0);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          if ((scrollY -= 2) < GameCanvas.screenHeight - scrollLines.length * 25) {
            scrollY = GameCanvas.screenHeight - scrollLines.length * 25;
          }
          if (scrollY == GameCanvas.screenHeight - scrollLines.length * 25) {
            if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
              messageOpen = false;
            }
            int[] r = new int[6];
            battleSheet.getFrameRect(r, 3);
            battleSheet.drawFrame(g, 3, 2, GameCanvas.screenHeight, false);
          }
          g.setColor(16777215);
          if (scrollLines != null) {
            for (int i = 0; i < scrollLines.length; i++) {
              if (scrollY + i * 25 <= GameCanvas.screenHeight && scrollY + i * 25 >= 0) {
                g.drawString(scrollLines[i], GameCanvas.centerX, scrollY + i * 25, 17);
              }
            }
          }
          break;
        }
        if (menuOpen) {
          // Menu tabs: the map stays visible behind pages 0 to 4, and the four direction codes
          // wrap through the five tabs.
          if (menuState < 5) {
            Game.paint(g);
          }
          drawMenuPage(g, menuState);
          if (popupActive) {
            paintPopup(g);
          }
          if (menuState < 5) {
            if ((GameCanvas.isPressed(16386) || GameCanvas.isPressed(16384)) && --menuState < 0) {
              menuState = 4;
            }
            if ((GameCanvas.isPressed(16387) || GameCanvas.isPressed(16385)) && ++menuState > 4) {
              menuState = 0;
            }
            // Confirm opens the page for this tab by adding 5 and resets list state and the focus
            // member. The item list is built here for page 7 because drawMenuPage reads it
            // straight away.
            if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
              if ((menuState += 5) == 4) {
                subIndex = 6;
                subLimit = 9;
              }
              listIndex = 0;
              listTop = 0;
              selectedItem = 0;
              if (menuState == 7) {
                buildItemList(null);
              }
              subPanelOpen = false;
              focusPalette = Palette.get(0, 0);
            }
            if (GameCanvas.isPressed(16390)) {
              menuOpen = false;
              Game.playerControl = true;
            }
          }
        }
        break;
      }

      // 帮助画面与关于画面。
      case 9:
      case 10: {
        fillRoundBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 10577963);
        // Help and about: holding up or down scrolls the text by 4 pixels, and drawShopPage page 8
        // or 9 draws it.
        if (GameCanvas.isHeld(32768)) {
          equipList.scrollBy(-4);
        }
        else if (GameCanvas.isHeld(32769)) {
          equipList.scrollBy(4);
        }
        drawShopPage(g, gameState == 9 ? 8 : 9, 0, 0, false);
        if (!GameCanvas.isPressed(16390) && !GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389)) {
          break;
        }
        // Leaving returns to lastScene. If lastScene is 8, menuState becomes 3; otherwise the new
        // subIndex is 3 after help or 4 after about.
        if (lastScene == 8) {
          switchScene(lastScene, 2);
          menuState = 3;
          break;
        }
        switchScene(lastScene, gameState == 9 ? 3 : 4);
        break;
      }

      case 12:
        drawTextScreen(g, texts[16], texts[20], texts[21], true);
        if (GameCanvas.isPressed(16389)) {
          switchScene(21, 0);
          break;
        }
        if (GameCanvas.isPressed(16390)) {
          switchScene(4, 0);
        }
        break;

      case 13:
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        // confirmMode 1 asks to confirm quitting: 16389 goes back to the main menu and 16390 moves
        // to the closing screen (23). Otherwise 16390 returns, and 16389 stops the main loop and
        // passes an address to the platform.
        if (confirmMode == 1) {
          g.drawString("否", 5, GameCanvas.screenHeight - 5, 36);
          g.drawString("是", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40);
          g.drawString("确认退出", GameCanvas.centerX, GameCanvas.centerY, 33);
          if (GameCanvas.isPressed(16389)) {
            switchScene(4, 0);
            break;
          }
          if (GameCanvas.isPressed(16390)) {
            switchScene(23, 0);
          }
          break;
        }
        g.drawString("确定访问游戏频道", GameCanvas.centerX, GameCanvas.centerY, 33);
        g.drawString("并退出游戏吗？", GameCanvas.centerX, GameCanvas.centerY + 2, 17);
        g.drawString("确定", 10, GameCanvas.screenHeight - 5, 36);
        g.drawString("返回", GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 5, 40);
        if (GameCanvas.isPressed(16390)) {
          switchScene(4, 0);
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          GameCanvas.running = false;
          try {
            CMidlet.instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;

      case 14: {
        GameCanvas.prepareScreen(0);
        windowRect[0] = 0;
        windowRect[1] = 50;
        windowRect[2] = GameCanvas.screenWidth;
        windowRect[3] = GameCanvas.screenHeight - 50;
        windowRect[4] = 0;
        windowRect[5] = 0;
        GameCanvas.resetClip(g);
        g.setColor(3875085);
        g.drawString("返回", windowRect[0], windowRect[1], 36);
        g.drawString("继续", windowRect[0], windowRect[1], 40);
        windowRect[4] = 0;
        windowRect[5] = 0;
        windowRect[3] -= 20;
        windowRect[2] -= 8;
        if (needsRefresh) {
          needsRefresh = false;
          setupList(windowRect, 10);
        }
        // Auto-scrolls from the frame counter after five frames until maxScroll is passed; after
        // that, held keys take over.
        int start = sceneTick < 5 ? 0 : sceneTick - 5;
        if (start >= 0 && start <= equipList.maxScroll) {
          equipList.scrollTo(start);
        }
        else if (GameCanvas.isHeld(32768)) {
          equipList.scrollBy(-4);
        }
        else if (GameCanvas.isHeld(32769)) {
          equipList.scrollBy(4);
        }
        g.setColor(13407540);
        equipList.paint(g, false);
        if (GameCanvas.isPressed(16390)) {
          switchScene(4, 0);
          break;
        }
        if (!GameCanvas.isPressed(16389) && !GameCanvas.isPressed(32772)) {
          break;
        }
        switchScene(5, 0);
        break;
      }

      // 商店画面。
      case 16: {
        // Page 4 is the buy tab and 5 the sell tab. While a pop-up is open it takes all input.
        drawShopPage(g, menuState, 4, 5, false);
        if (popupActive) {
          paintPopup(g);
          break;
        }
        switch (menuState) {
          case 4:
          case 5: {
            int item;
            // Rows were added with record offsets, and a selected value of 0 or less is ignored.
            if (GameCanvas.isPressed(32772) && (item = equipList.selectedValue(0)) > 0) {
              if (menuState == 5) {
                showOptions(4, item, LevelData.items[item + 4]);
                break;
              }
              // Buying needs a price (offset 7) no higher than Palette.money. Otherwise a message
              // opens and popupMode is set to 20 after showMessage, because showMessage resets it;
              // closing the message then leads to the purchase screen.
              if (LevelData.items[item + 7] <= Palette.money) {
                showOptions(3, item, LevelData.items[item + 4]);
                break;
              }
              showMessage("金钱不足");
              lastScene = gameState;
              popupMode = 20;
              break;
            }
            handleListKeys(equipList);
            break;
          }
          default:
            break;
        }
        if (!GameCanvas.isPressed(16386) && !GameCanvas.isPressed(16387)) {
          if (GameCanvas.isPressed(16390)) {
            switchScene(7, 0);
          }
          break;
        }
        // Switching tabs moves menuState within 4 to 6 through Geometry.wrap and forces a full
        // rebuild of the list on the next draw.
        menuState = Geometry.wrap(++menuState, 4, 6);
        needsRefresh = true;
        refreshAll = true;
        break;
      }

      // 战斗中选择技能或物品。
      case 17: {
        // List for skills (menuState 6), items (7) or bought skills (12); the choice is stored in
        // battleCounter as a record offset.
        if (popupActive) {
          paintPopup(g);
          break;
        }
        drawShopPage(g, menuState, menuState, menuState, false);
        handleListKeys(equipList);
        if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389)) {
          if (GameCanvas.isPressed(16390) && !wheelLocked) {
            switchScene(7, 0);
            battleState = 0;
          }
          break;
        }
        if (menuState == 6) {
          battleCounter = equipList.selectedValue(0);
        }
        else if ((battleCounter = equipList.selectedValue(0)) <= 0) {
          break;
        }
        Palette member = Palette.get(0, selectedItem);
        // A skill needs enough mana (offset 7) and money (offset 9) from the acting member;
        // otherwise the choice is ignored.
        if (menuState == 6 && (member.getStat(13) < LevelData.items[battleCounter + 7] || Palette.money < LevelData.items[battleCounter + 9])) {
          break;
        }
        // Bought skills cost money at offset 7. If that would leave money below 0, a message opens
        // and popupMode 20 leads to the purchase screen when it closes.
        if (menuState == 12 && Palette.money - LevelData.items[battleCounter + 7] > 0) {
          battleCounter = equipList.selectedValue(0);
          System.out.println("kkk: " + battleCounter);
        }
        else if (menuState == 12 && Palette.money - LevelData.items[battleCounter + 7] < 0) {
          lastScene = gameState;
          showMessage("金钱不足");
          popupMode = 20;
          break;
        }
        battleState = 2;
        // Targets the enemy team for any non-item action whose amount at offset 0 is negative, or
        // whose offset is 0 or less. Otherwise the target is the party, starting from the acting
        // member.
        if (enemySide = lastAction != 8 && (LevelData.items[battleCounter] < 0 || battleCounter <= 0)) {
          actorIndex = Palette.firstAlive(1, false);
          actor = Palette.get(1, actorIndex);
        }
        else {
          actorIndex = selectedItem;
          actor = Palette.get(0, actorIndex);
        }
        switchScene(7, 0);
        break;
      }

      case 18: {
        // 16389 clears the exit request and goes to the main menu; 16390 goes back to the menu's
        // system page.
        drawTextScreen(g, texts[17], texts[20], texts[21], true);
        if (GameCanvas.isPressed(16390)) {
          switchScene(8, 0);
          menuState = 9;
          subIndex = 3;
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          Game.clearExit();
          switchScene(4, 0);
        }
        break;
      }

      case 19: {
        drawTextScreen(g, texts[18], texts[20], texts[21], true);
        if (GameCanvas.isPressed(16390)) {
          switchScene(8, 0);
          menuState = 3;
          subIndex = 3;
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          switchScene(21, 0);
        }
        break;
      }

      // 发送短信画面。
      case 20: {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("发送短信！", GameCanvas.screenWidth / 2, 5, 17);
        g.drawString("确定", 0, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
        g.drawString("取消", GameCanvas.screenWidth - GameCanvas.font.stringWidth("取消"),
                     GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
        PurchaseScreen.paint(g);
        PurchaseScreen.update();
        break;
      }

      // 选择载入画面
      case 21: {
        drawSaveSlots(g, false);
        // A slot loads only if its time is filled. The person state is read back into
        // Palette.saveData in the order savePersonState wrote it, then the flags are loaded, then
        // enterGame(-2) loads the game data.
        if ((GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) && !saveTimes[selectedSlot].equals("null") && !saveTimes[selectedSlot].equals("a")) {
          String saveName = saveSlots[selectedSlot];
          try {
            RecordStore r = RecordStore.openRecordStore(saveName + "personstate", true);
            if (r.getNumRecords() != 0) {
              try {
                byte[] sdata = r.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(sdata);
                DataInputStream dis = new DataInputStream(bis);
                for (int i = 0; i < Palette.saveData.length; i++) {
                  for (int j = 0; j < Palette.saveData[i].length; j++) {
                    Palette.saveData[i][j] = dis.readShort();
                  }
                }
              }
              catch (Exception e) {
                System.out.println("loadPersonState error");
              }
            }
            r.closeRecordStore();
          }
          catch (Exception e) {
            System.out.println("loadPersonState error");
            e.printStackTrace();
          }
          Palette.loadFlags(saveSlots[selectedSlot]);
          enterGame(-2, 0);
          menuOpen = false;
        }
        if (GameCanvas.isPressed(16390)) {
          System.out.println("laststate: " + lastScene);
          switchScene(lastScene, 0);
        }
        break;
      }

      // 退出前的画面。
      case 23:
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(lastLogo, GameCanvas.centerX, GameCanvas.centerY, 3);
        g.setColor(16777215);
        g.drawString("更多精彩游戏", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() + 4) * 3 / 2, 17);
        g.drawString("尽在游戏频道", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() + 4) * 3 / 2 + (GameCanvas.font.getHeight() + 4), 17);
        g.drawString("wap.games.example", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() + 4) * 3 / 2 + (GameCanvas.font.getHeight() + 4 << 1), 17);
        g.drawString("确认", 5, GameCanvas.screenHeight - 5, 36);
        g.drawString("退出", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40);
        if (GameCanvas.isPressed(16390)) {
          GameCanvas.running = false;
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          GameCanvas.running = false;
          try {
            CMidlet.instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;

      // 游戏Logo画面。
      case 24: {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Each frame shows one splash step and then sleeps 1.5 seconds. Step 0 shows the splash
        // image and the first logo, 1 and 2 their logos, 3 the last logo and 4 a black frame;
        // after step 4 the main menu opens.
        if (splashStep == 3) {
          g.drawImage(logoImages[3], GameCanvas.centerX, GameCanvas.centerY, 3);
        }
        else if (splashStep < 3) {
          int y = GameCanvas.centerY;
          if (splashStep == 0) {
            g.drawImage(splashImage, GameCanvas.centerX, 25, 17);
            g.drawImage(logoImages[0], GameCanvas.centerX, 25 + splashImage.getHeight() + 2, 17);
          }
          else {
            g.drawImage(logoImages[splashStep], GameCanvas.centerX, y, 3);
          }
        }
        splashStep++;
        if (splashStep > 4) {
          switchScene(4, 0);
          logoImages = null;
        }
        try {
          Thread.sleep(1500L);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        break;
      }

      // 暂停画面。
      case 100: {
        GameCanvas.prepareScreen(0);
        g.setColor(16777215);
        g.drawString("游戏暂停!", GameCanvas.centerX, GameCanvas.centerY, 33);
        g.drawString("按任意键继续!", GameCanvas.centerX, GameCanvas.centerY + 2, 17);
        // Any key resumes the saved screen and allows the next pause.
        if (GameCanvas.anyKeyPressed()) {
          pausedOnce = false;
          switchScene(lastScene, 0);
        }
        break;
      }

      default:
        break;
    }
    return true;
  }

  /**
   * Starts play: mode -3 starts fresh, and -2 loads the selected slot, falling back to a fresh
   * start if loading fails. Both paths end on the loading screen with currentChapter set.
   */
  private static void enterGame(int mode, int unused) {
    lastResult = mode;
    boolean fresh = mode == -3;
    // lastResult keeps the mode; after a fresh reset it becomes -1, which selects the start
    // chapter from startTable.
    if (!fresh && lastResult == -2) {
      if (Palette.loadGame(saveSlots[selectedSlot], 2, 1, null)) {
        chapterNo = Palette.loadedInfo[1];
        currentChapter = Palette.loadedInfo[2];
        switchScene(5, 0);
      }
      else {
        fresh = true;
      }
    }
    if (fresh) {
      Palette.resetAll();
      Palette.quests.removeAllElements();
      chapterNo = 0;
      lastResult = -1;
    }
    if (lastResult == -1) {
      System.out.println("chapter: " + chapterNo);
      currentChapter = startTable[chapterNo][0];
      switchScene(5, 0);
    }
  }

  public static void changeScene(int target) {
    switchScene(target, 0);
  }

  /**
   * Does each screen's entry work, stores the new gameState and clears keys, so the press that
   * caused the change is not read again by the new screen.
   */
  private static void switchScene(int state, int param) {
    // Requests for 14 go straight to the loading screen (5).
    if (state == 14) {
      state = 5;
    }
    // The first entry to the main menu creates the menu sprite, its sheet, the icon sheet,
    // equipList and textList. Later screens, dialogue and battle use them, so the main menu must
    // be reached first.
    if (state == 4 && mapSprite == null) {
      mapSprite = Sprite.create(Palette.MENU_SHEET, -1, 0, 0);
      battleSheet = mapSprite.sheet;
      if (iconSheet == null) {
        iconSheet = sheets[Sprite.sheetIndex(22)];
      }
      loadImage(iconSheet.imageId);
      equipList = new EquipSlot(0x80, battleSheet, GameCanvas.font, GameCanvas.font);
      if (textList == null) {
        textList = new PagedTextList(0x14, 0x00, GameCanvas.font);
      }
    }
    // The second argument becomes the new screen's cursor.
    subIndex = param;
    switch (state) {
      case 4: {
        sceneTick = 0;
        subLimit = 6;
        if (splashImage == null) {
          splashImage = GameCanvas.loadImage("/res/splash.png");
        }
        break;
      }
      case 5: {
        stopPlayer();
        splashImage = null;
        // Set to -1 because paintScene adds one before the loading step runs, so loading begins at
        // step 0.
        sceneTick = -1;
        break;
      }
      case 6: {
        subLimit = chapterCount;
        break;
      }
      // The menu is not a screen of its own: it stays in gameState 7 with menuOpen set, and
      // returns before the code below runs.
      case 8: {
        menuState = 0;
        needsRefresh = true;
        refreshAll = true;
        selectedItem = 0;
        subLimit = 4;
        marqueeText = "";
        gameState = 7;
        menuOpen = true;
        Game.playerControl = false;
        return;
      }
      case 9:
      case 10:
      case 14: {
        needsRefresh = true;
        lastScene = gameState;
        sceneTick = 0;
        break;
      }
      case 11: {
        // Keeps the highest chapter reached and writes it as one byte to the current slot's store.
        if (maxChapter < currentChapter) {
          maxChapter = currentChapter;
          saveBytes[0] = (byte) maxChapter;
          GameCanvas.writeRecord(saveSlots[selectedSlot], true, 1, saveBytes, 0, 1);
        }
        break;
      }
      case 12:
      case 13:
      case 18:
      case 19: {
        menuOpen = false;
        layoutPending = true;
        break;
      }
      case 16:
      case 17: {
        menuState = 4;
        needsRefresh = true;
        refreshAll = true;
        break;
      }
      case 20: {
        lastScene = gameState;
        PurchaseScreen.state = 0;
        break;
      }
      case 21: {
        lastScene = gameState;
        selectedSlot = 0;
        loadTimeRecord();
        break;
      }
      case 100: {
        lastScene = gameState;
        break;
      }
      default:
        break;
    }
    gameState = state;
    GameCanvas.clearKeys();
  }

  public static void stopPlayer() {
    try {
      ((Player) null).stop();
    }
    catch (Exception e) {
    }
  }

  /**
   * Draws the shared list page used by the shop, help, about and battle lists: a title or tab bar,
   * the body box, equipList, and on most pages a scrolling description bar at the bottom.
   * windowRect and clipRect are rebuilt on each call, and a full list rebuild runs only when
   * needsRefresh is set.
   */
  private static void drawShopPage(Graphics g, int page, int rangeStart, int rangeEnd, boolean redraw) {
    if ((scrollX -= 2) < -GameCanvas.screenWidth) {
      scrollX = 0;
    }
    g.setColor(11760929);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    windowRect[0] = 0;
    windowRect[1] = 0;
    windowRect[2] = GameCanvas.screenWidth;
    windowRect[3] = GameCanvas.screenHeight;
    windowRect[4] = 0;
    windowRect[5] = 0;
    windowRect[3] -= 2;
    windowRect[2] -= 2;
    windowRect[0]++;
    windowRect[1]++;
    windowRect[3] -= 55;
    windowRect[1] += 55;
    // Pages 8 and above, except 10, show one title from statusLabels; page 12 shows none.
    if (page >= 8 && page != 10) {
      int top = 0;
      if (GameCanvas.screenHeight > 220) {
        top = 40;
      }
      fillRoundBox(g, 0, top, GameCanvas.screenWidth, GameCanvas.screenHeight > 220 ? 37 : GameCanvas.font.getHeight() + 4, 10577963);
      if (page != 12) {
        g.setColor(16042874);
        g.drawString(statusLabels[page], GameCanvas.centerX, top + 2, 17);
      }
    }
    else {
      int tabX = 27;
      if (page >= 4 && page != 10) {
        if (page < 6) {
          int top = GameCanvas.screenHeight > 220 ? 40 : 0;
          fillRoundBox(g, 0, top, GameCanvas.screenWidth, GameCanvas.screenHeight > 220 ? 37 : 25, 10577963);
          for (int i = 4; i < 6; i++) {
            g.setColor(4396288);
            if (i == page) {
              g.setColor(16711680);
            }
            g.drawString(statusLabels[i], 5 + (GameCanvas.font.stringWidth(statusLabels[i]) + 5) * (i - 4),
                top + ((GameCanvas.screenHeight > 220 ? 37 : 25) - GameCanvas.font.getHeight()) / 2, 20);
          }
        }
        else {
          int top = GameCanvas.screenHeight > 220 ? 40 : 0;
          fillRoundBox(g, 0, top, GameCanvas.screenWidth, GameCanvas.font.getHeight() + 4, 10577963);
          if (page != 6 && page != 7) {
            g.setColor(16042874);
            g.drawString(statusLabels[page], GameCanvas.centerX, top + (37 - GameCanvas.font.getHeight()) / 2, 17);
          }
        }
      }
      else {
        // Tabs 0 to 3, plus a last tab that maps to page 10. Touching a tab other than the current
        // one switches menuState, forces a refresh, redraws at once and returns from this call.
        for (int i = 0; i < 5; i++) {
          boolean current = i == page || (i == 4 && page == 10);
          if (i == 4) {
            i = 10;
          }
          if (current) {
            fillRoundBox(g, 0, 40, GameCanvas.screenWidth, 37, 10577963);
            g.setColor(16042874);
            g.drawString(statusLabels[i], tabX + 34, 40 + (37 - GameCanvas.font.getHeight()) / 2, 0);
            tabX += 72;
          }
          else {
            if (!popupActive && GameCanvas.isTouched(tabX - 13, 10, tabX + 13, 30)) {
              menuState = i;
              needsRefresh = true;
              refreshAll = true;
              drawShopPage(g, menuState, rangeStart, rangeEnd, redraw);
              return;
            }
            tabX += 28;
          }
        }
      }
    }
    int bodyH = GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4 << 1);
    if (page == 8 || page == 9) {
      bodyH = GameCanvas.screenHeight - 28;
    }
    if (page != 8 && page != 9) {
      fillRoundBox(g, 0, 0 + (GameCanvas.font.getHeight() + 4), GameCanvas.screenWidth, bodyH, 10577963);
    }
    else {
      fillRoundBox(g, 0, 0 + GameCanvas.font.getHeight() + 4, GameCanvas.screenWidth, bodyH, 10577963);
    }
    windowRect[3] -= 43;
    windowRect[4] = 0;
    windowRect[5] = 0;
    System.arraycopy(windowRect, 0, clipRect, 0, 6);
    clipRect[0] += 4;
    clipRect[2] -= 8;
    // Pages below 8 other than 2 and 3, and page 12, reserve 43 pixels at the bottom for the
    // description bar, taken from both rectangles.
    if (page < 8 && page != 2 && page != 3 || page == 12) {
      marqueeRect[0] = clipRect[0];
      marqueeRect[2] = clipRect[2];
      marqueeRect[3] = 43;
      marqueeRect[1] = clipRect[1] + clipRect[3] - marqueeRect[3] - 1;
      clipRect[3] -= marqueeRect[3] + 2;
      windowRect[3] -= marqueeRect[3] + 2;
    }
    Palette member = Palette.get(0, selectedItem);
    GameCanvas.resetClip(g);
    switch (page) {
      case 0:
        if (GameCanvas.screenHeight >= 320) {
          clipRect[3] = 117;
        }
        else {
          clipRect[3] = 97;
          battleSheet.drawFrame(g, member.getStat(7), clipRect[0] + 8, clipRect[1] + 30, false);
        }
        windowRect[3] -= clipRect[3];
        windowRect[1] += clipRect[3];
        break;
      case 1:
      case 4:
      case 5:
      case 6:
      case 12:
        if (page == 6) {
          g.setColor(16042874);
          g.drawString("真气:" + member.getStat(13) + "/" + member.getStat(14), 5, 2, 0);
        }
        else {
          g.setColor(16042874);
          g.drawString("金钱: " + Palette.money, GameCanvas.screenWidth - 15, 4, 24);
        }
        clipRect[3] = 26;
        windowRect[3] -= clipRect[3];
        windowRect[1] += clipRect[3];
        break;
      case 2:
      case 8:
      case 9:
        g.setColor(16708723);
        break;
      default:
        break;
    }
    // Help and about pages, and list pages on screens up to 220 pixels tall, replace the list
    // rectangle before setupList fills it.
    if (needsRefresh) {
      needsRefresh = false;
      if (page == 8 || page == 9) {
        windowRect[0] = 5;
        windowRect[1] = GameCanvas.font.getHeight();
        windowRect[2] = GameCanvas.screenWidth;
        windowRect[3] = GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8;
      }
      if ((page == 4 || page == 5 || page == 6 || page == 7 || page == 12) && GameCanvas.screenHeight <= 220) {
        windowRect[0] = -5;
        windowRect[1] = GameCanvas.font.getHeight();
        windowRect[2] = GameCanvas.screenWidth;
        windowRect[3] = GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4) * 3;
      }
      setupList(windowRect, page);
    }
    // The page-6 selection is saved per member kind on every frame, so setupList can restore it
    // after a refresh.
    if (page == 6) {
      savedSlot[member.kind] = equipList.selectedIndex;
    }
    g.setColor(4396288);
    equipList.paint(g, false);
    // Code 63 handles touches. On a list page, a tap on the selected row acts as confirm and a tap
    // on another row selects it; on the help and about pages any tap acts as confirm.
    if (!popupActive && GameCanvas.isPressed(63)) {
      if (page != 8 && page != 9) {
        int touched;
        if (page != 2 && page != 3 && (touched = equipList.indexAt(GameCanvas.pointerX, GameCanvas.pointerY)) >= 0) {
          if (touched == equipList.selectedIndex) {
            GameCanvas.pushKey(2, 16388);
          }
          else {
            equipList.select(touched, false);
            updateMarquee(equipList);
          }
        }
      }
      else {
        GameCanvas.pushKey(2, 16388);
      }
    }
    if (page < 8 && page != 2 && page != 3 || page == 12) {
      GameCanvas.resetClip(g);
      int barY = GameCanvas.screenHeight - GameCanvas.font.getHeight() - 4;
      fillRoundBox(g, 0, barY, GameCanvas.screenWidth, GameCanvas.font.getHeight() + 4, 10577963);
      g.setColor(4396288);
      int visibleW = marqueeRect[2] - 4;
      // Marquee position: offset = visible width - tick mod (text width + visible width), so text
      // longer than the bar enters from the right and leaves on the left before repeating. With a
      // visible width of 160 and a text width of 300 the cycle is 460 ticks, or 230 frames at 2 a
      // frame.
      sceneTick += 2;
      int offset;
      if (marqueeWidth > visibleW) {
        offset = visibleW - sceneTick % (marqueeWidth + visibleW);
      }
      else {
        offset = 0;
      }
      g.setClip(6, barY, GameCanvas.screenWidth - 12, GameCanvas.font.getHeight() + 4);
      g.drawString(marqueeText, marqueeRect[0] + offset + 4, barY + 2, 20);
    }
    GameCanvas.resetClip(g);
    if (battleSheet != null) {
      battleSheet.drawFrame(g, 4, GameCanvas.screenWidth - 15, GameCanvas.screenHeight, false);
    }
  }

  /**
   * Insets the rectangle, hands it to equipList and fills the list for the page. Entries are
   * record offsets (id * 12) with a count, -1 for shop rows and -2 for skill rows. Text pages get
   * no selection; other pages restore the saved row, or start at 0 when refreshAll is set.
   */
  private static void setupList(int[] rect, int page) {
    if (page != 8) {
      rect[0] += 9;
    }
    rect[2] -= 4;
    rect[1] += 6;
    rect[3] -= 4;
    equipList.rowHeight = 27;
    equipList.x = rect[0];
    equipList.y = rect[1];
    equipList.width = rect[2];
    equipList.height = rect[3];
    equipList.clear();
    equipList.textMode = false;
    Palette member = Palette.get(0, selectedItem);
    switch (page) {
      case 0:
        equipList.addItem(member.slotOffset(2), 0);
        equipList.addItem(member.slotOffset(3), 0);
        break;
      case 1:
      case 5:
        equipList.autoScroll = false;
        // Inventory list: every item in stock except id 0 and type 4.
        for (int i = 1; i < Palette.itemCounts.length; i++) {
          if (Palette.itemCounts[i] > 0 && LevelData.items[i * 12 + 6] != 4) {
            equipList.addItem(i * 12, Palette.itemCounts[i]);
          }
        }
        break;
      case 4:
        equipList.autoScroll = false;
        for (int i = 0; i < LevelData.shopLists[Palette.shopIndex].length; i++) {
          equipList.addItem(LevelData.shopLists[Palette.shopIndex][i] * 12, -1);
        }
        break;
      case 6:
        equipList.autoScroll = false;
        for (int i = 0; i < member.values[29]; i++) {
          equipList.addItem(member.values[i + 30] * 12, -2);
        }
        break;
      case 7:
        equipList.autoScroll = false;
        for (int i = 0; i < Palette.itemCounts.length; i++) {
          if (Palette.itemCounts[i] > 0 && LevelData.items[i * 12 + 6] == 3) {
            equipList.addItem(i * 12, Palette.itemCounts[i]);
          }
        }
        break;
      case 8:
      case 9:
        equipList.textMode = true;
        equipList.alignment = 17;
        equipList.markerChar = '+';
        equipList.setText(helpTexts[page == 8 ? 0 : 1]);
        break;
      case 10:
        equipList.textMode = true;
        equipList.alignment = 17;
        break;
      case 11:
        equipList.textMode = true;
        equipList.markerChar = '+';
        break;
      case 12:
        equipList.autoScroll = false;
        for (int i = 0; i < Palette.shopSkills.length; i++) {
          equipList.addItem(Palette.shopSkills[i] * 12, -1);
        }
        break;
      default:
        break;
    }
    equipList.recalculate();
    if (page >= 8 && page <= 11 || page == 2) {
      equipList.selectedIndex = -1;
      equipList.scrollTo(0);
      return;
    }
    if (page == 6) {
      // With refreshAll false, as applyAction leaves it, the current row is kept after a purchase
      // or sale.
      equipList.select(refreshAll ? savedSlot[member.kind] : equipList.selectedIndex, false);
    }
    else {
      equipList.select(refreshAll ? 0 : equipList.selectedIndex, false);
    }
    updateMarquee(equipList);
  }

  /**
   * Up and down move the selection, then restart the marquee and the list's scroll counter.
   */
  private static void handleListKeys(PagedTextList list) {
    if (GameCanvas.isPressed(32768)) {
      list.moveSelection(-1);
      updateMarquee(list);
      list.scrollTick = 0;
    }
    else if (GameCanvas.isPressed(32769)) {
      list.moveSelection(1);
      updateMarquee(list);
      list.scrollTick = 0;
    }
    if (menuState != 4 && menuState != 5 && !GameCanvas.isPressed(32770)) {
      GameCanvas.isPressed(32771);
    }
  }

  /**
   * Builds the bottom-bar text for the selected row from its record. Skills (types -1 and -2) show
   * a mana cost, types 0 to 2 show price and bonuses, type 3 shows health and mana gains with the
   * price, and type 4 shows the price. The description at offset 5 follows unless it is -1. The
   * method also measures the text width plus 80 and resets the marquee.
   */
  private static void updateMarquee(PagedTextList list) {
    String text;
    int sel = list.selectedIndex;
    if (sel == -1) {
      text = "";
    }
    else {
      int data = list.getCell(sel, 0);
      short descId = LevelData.items[data + 5];
      short flag = LevelData.items[data + 6];
      String info = "";
      System.out.println("flag: " + flag + "," + data + "," + descId);
      switch (flag) {
        case -2:
        case -1:
          info = " 耗真气:" + LevelData.items[data + 7];
          break;
        case 0:
          info = " 价格:" + LevelData.items[data + 7] + " 暴击率:+" + LevelData.items[data + 10]
              + " 暴击:+" + LevelData.items[data + 11] + " 攻击:+" + LevelData.items[data + 2];
          break;
        case 1:
          info = " 价格:" + LevelData.items[data + 7] + " 防御:+" + LevelData.items[data + 3];
          break;
        case 2:
          info = " 价格:" + LevelData.items[data + 7] + " 防御力:+" + LevelData.items[data + 3];
          break;
        case 3:
          System.out.println(LevelData.items[data] + "," + LevelData.items[data + 1]);
          if (LevelData.items[data] > 0) {
            info = info + " 血:+" + LevelData.items[data];
          }
          if (LevelData.items[data + 1] > 0) {
            info = info + "  真气:+" + LevelData.items[data + 1];
          }
          info = " 价格:" + LevelData.items[data + 7] + info;
          break;
        case 4:
          info = " 价格:" + LevelData.items[data + 7] + info;
          break;
        default:
          break;
      }
      text = descId == -1 ? info : info + texts[descId];
    }
    marqueeText = text;
    int length = text.length();
    marqueeWidth = 80;
    sceneTick = 0;
    for (int i = 0; i < length; i++) {
      marqueeWidth += GameCanvas.font.charWidth(marqueeText.charAt(i));
    }
    System.out.println("marqueeText: " + marqueeText);
  }

  /**
   * Fills popupLines and popupTypes from the pairs in optionTable[table]. i ends at the table
   * length, so i >> 1 is the number of options: 2 for table 0 and 6 for table 5. Tables 1 and 2
   * show member selectors.
   */
  private static void showOptions(int table, int item, int textId) {
    itemIndex = item;
    int i;
    for (i = 0; i < optionTable[table].length; i += 2) {
      popupLines[i >> 1] = texts[optionTable[table][i]];
      popupTypes[i >> 1] = (byte) optionTable[table][i + 1];
    }
    openPopup(i >> 1, textId >= 0 ? texts[textId] : null, 0, table == 1 || table == 2, table);
  }

  /**
   * Sizes and centres the pop-up. Height is one line per option plus a title line and 12 pixels;
   * width is 160, or the whole screen when selected is negative. A single option uses the font
   * height as its line height.
   */
  private static void openPopup(int count, String title, int selected, boolean labels, int mode) {
    GameCanvas.clearKeys();
    popupMode = mode;
    popupTitle = title;
    optionCount = count;
    popupHasLabels = labels;
    if (optionCount == 1) {
      popupBounds[3] = (optionCount + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 12;
    }
    else {
      popupBounds[3] = (optionCount + (title != null ? 1 : 0)) * equipList.lineHeight + 12;
    }
    popupBounds[2] = selected < 0 ? GameCanvas.screenWidth : 160;
    popupBounds[0] = GameCanvas.centerX - (popupBounds[2] >> 1);
    popupBounds[1] = GameCanvas.centerY - (popupBounds[3] >> 1);
    popupBounds[4] = 0;
    popupBounds[5] = 0;
    popupActive = true;
    popupSelected = selected;
    lastAction = -1;
    popupMember = 0;
    // Player control stays off until closePopup.
    Game.playerControl = false;
  }

  /**
   * Builds one reward pop-up: kind 0 is experience for member index, 1 is money, 2 is the item
   * pair at rewards[index] and rewards[index + 1], and 3 is the skill for the next level of a
   * multi-level jump.
   */
  private static void showReward(int index, int kind) {
    int lines;
    switch (kind) {
      case 0: {
        Palette member = Palette.teams[0][index];
        popupTitle = texts[member.getStat(6)];
        // Experience is split evenly with integer division, so 300 among 3 members gives 100 each;
        // it is multiplied by expMultiplier when added.
        int exp = Palette.rewards[0] / Palette.teamSizes[0];
        lines = 1;
        if (member.values[1] == LevelData.expTable[Palette.maxLevel] && !Palette.levelCapRemoved) {
          popupLines[0] = "您已到达等级上限!";
          break;
        }
        popupLines[0] = "获得经验" + (expMultiplier == 2 ? exp + "*" + expMultiplier : exp + "") + "点";
        levelNow = member.values[0];
        int newLevel = member.addExp(exp * expMultiplier);
        if (newLevel > 0) {
          lines++;
          popupLines[1] = "升级到" + newLevel + "级";
          // A jump of more than one level stores the target level and sets reward phase 4, which
          // shows each level's skill in turn through kind 3.
          if (newLevel > levelNow + 1) {
            levelTarget = newLevel;
            actorIndex = 4;
            break;
          }
          int skill = member.skillForLevel(newLevel);
          if (skill >= 0) {
            member.learnSkill(skill);
            lines++;
            popupLines[2] = "学会:" + itemName(skill * 12);
          }
        }
        break;
      }
      case 1:
        popupTitle = null;
        lines = 1;
        popupLines[0] = "获得金钱" + (moneyMultiplier == 3 ? Palette.rewards[1] + "*" + moneyMultiplier : Palette.rewards[1] + "") + "两";
        // Money is added here, times moneyMultiplier; the text shows the multiplier only when it
        // is 3.
        Palette.money += Palette.rewards[1] * moneyMultiplier;
        break;
      case 2: {
        popupTitle = null;
        lines = 1;
        popupLines[0] = "获得:" + itemName(Palette.rewards[index] * 12) + "x" + Palette.rewards[index + 1];
        Palette.addItem(Palette.rewards[index], Palette.rewards[index + 1]);
        break;
      }
      case 3: {
        popupTitle = null;
        Palette member = Palette.teams[0][index];
        lines = 1;
        levelNow++;
        int skill = member.skillForLevel(levelNow);
        if (skill >= 0) {
          member.learnSkill(skill);
          popupLines[0] = "学会:" + itemName(skill * 12);
          break;
        }
        // With no skill at this level, setting battleCounter to 30 shortens the wait before the
        // reward loop moves on.
        battleCounter = 30;
        break;
      }
      default:
        lines = 0;
        break;
    }
    openPopup(lines, popupTitle, -1, false, -2);
  }

  /**
   * Shows the quest title texts[125 + 2 * task] under a fixed heading.
   */
  public static void showTaskUpdate(int task) {
    popupTitle = "任务更新";
    popupLines[0] = texts[125 + (task << 1)];
    openPopup(1, popupTitle, -1, false, -1);
  }

  public static void showMessage(String s) {
    popupLines[0] = s;
    openPopup(1, null, -1, false, -1);
  }

  public static void showDialog(String title, String line1, String line2) {
    popupLines[0] = line1;
    popupLines[1] = line2;
    openPopup(2, title, 0, false, -1);
  }

  /**
   * Draws one wheel button as a circle of font height + 6 around (x, y), with its label centred.
   */
  private static void drawCommandBubble(Graphics g, int x, int y, String text, boolean selected) {
    int size = GameCanvas.font.getHeight() + 6;
    if (selected) {
      g.setColor(11760929);
    }
    else {
      g.setColor(15787678);
    }
    g.fillArc(x - size / 2 + 1, y - size / 2 + 1, size - 2, size - 2, 0, 360);
    g.setColor(13369366);
    g.drawString(text, x, y - GameCanvas.font.getHeight() / 2, 17);
  }

  /**
   * cos(a) = sin(a + 90), read from the same table.
   */
  private static short cosValue(int angle) {
    int index = (angle + 90) % 360;
    return sinValues[index];
  }

  private static boolean isCommandDisabled(int member) {
    if (wheelRotation[member] == 6) {
      return true;
    }
    return false;
  }

  /**
   * Draws the active pop-up and handles its input. Mode 5 is the battle command wheel; every other
   * mode is a box of text rows.
   */
  private static void paintPopup(Graphics g) {
    GameCanvas.resetClip(g);
    if (popupMode == 5) {
      Palette member = Palette.get(0, itemIndex);
      int centerX = member.posX - Game.cameraX - 40;
      int centerY = member.posY - Game.cameraY - 5;
      // 以差分法生成正弦表（放大 1024 倍）。
      sinValues = new short[360];
      // The update is velocity -= value, pos += velocity / 57, which is about one degree per step
      // since 57 is close to 180/pi. Forcing entries 180 and 270 removes the drift at those
      // points.
      int velocity = 1024 * 57;
      int pos = 0;
      for (int i = 0; i < 360; i++) {
        int value = pos / 57;
        sinValues[i] = (short) value;
        velocity -= value;
        pos += velocity / 57;
      }
      sinValues[180] = 0;
      sinValues[270] = -1024;
      // Buttons sit every 60 degrees starting at 180. For button 0 the sine is 0 and the cosine
      // -1024, so with radius 20 it is drawn 20 pixels above the centre, which lies 40 pixels left
      // of the member.
      for (int i = 0; i < 6; i++) {
        drawCommandBubble(g, centerX + wheelRadius * sinValues[(i * 60 + 180) % 360] / 1024,
            centerY + wheelRadius * cosValue((i * 60 + 180) % 360) / 1024, commandNames[i], false);
        if (wheelRotation[member.kind] == i) {
          drawCommandBubble(g, centerX + wheelRadius * sinValues[(i * 60 + 180) % 360] / 1024,
              centerY + wheelRadius * cosValue((i * 60 + 180) % 360) / 1024, commandNames[i], true);
        }
      }
      // Scripted mode: phase 1 sets the option for the round and moves to phase 0. Phase 0 waits
      // for code 32769 presses that step through wheelText two at a time, then marks the round
      // done. Phase -1, reached after round 0, applies the option on confirm.
      if (wheelLocked) {
        if (wheelPhase == 0) {
          if (GameCanvas.isPressed(32769) && (wheelTick += 2) >= (wheelText == null ? 0 : wheelText.length)) {
            wheelTick = 0;
            wheelRounds[wheelRound][1] = 1;
            if (wheelRound > 0) {
              wheelPhase = -1;
            }
            if (wheelRound == 0) {
              wheelRound = 1;
            }
            wheelText = null;
            return;
          }
        }
        else {
          if (wheelPhase == 1) {
            popupSelected = wheelRounds[wheelRound][2];
            wheelPhase = 0;
            return;
          }
          if (wheelPhase == -1 && GameCanvas.isPressed(32772) && wheelRound > 0) {
            if (popupSelected >= 0) {
              applyAction(popupTypes[popupSelected]);
            }
            closePopup();
          }
        }
        return;
      }
      // Free mode: 32771 turns the wheel back and 32770 forward, wrapping within 0 to 5. Confirm
      // applies the code at the wheel position and closes the pop-up.
      if (GameCanvas.isPressed(32771) && !isCommandDisabled(member.kind)) {
        wheelRotation[member.kind]--;
        if (wheelRotation[member.kind] < 0) {
          wheelRotation[member.kind] = 5;
        }
      }
      if (GameCanvas.isPressed(32770) && !isCommandDisabled(member.kind)) {
        wheelRotation[member.kind]++;
        if (wheelRotation[member.kind] > 5) {
          wheelRotation[member.kind] = 0;
          return;
        }
      }
      else if (GameCanvas.isPressed(32772)) {
        if (wheelRotation[member.kind] >= 0) {
          applyAction(popupTypes[wheelRotation[member.kind]]);
        }
        closePopup();
      }
      return;
    }
    // Box mode: the title, then one row per option at equipList.lineHeight spacing.
    fillRoundBox(g, popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3], 4528647);
    System.arraycopy(popupBounds, 0, clipRect, 0, 4);
    int textX = clipRect[0] + (clipRect[2] >> 1);
    int textY = clipRect[1] + 6;
    if (popupTitle != null) {
      g.setColor(45567);
      g.drawString(popupTitle, textX, textY, 17);
      textY += equipList.lineHeight;
    }
    boolean memberRow = false;
    g.setColor(16771471);
    for (int i = 0; i < optionCount; i++) {
      if (popupSelected == i) {
        g.setColor(15120444);
        g.fillRect(clipRect[0] + 16, textY, clipRect[2] - 32, GameCanvas.font.getHeight());
      }
      if (popupHasLabels) {
        if (popupSelected >= 0) {
          g.setColor(16180871);
        }
        g.drawString(popupLines[i], clipRect[0] + 15, textY, 20);
        byte type = popupTypes[i];
        // Types 1 and 3 show the chosen party member between arrows; touching the arrows pushes
        // codes 16386 and 16387.
        if (type == 1 || type == 3) {
          g.drawString("<", clipRect[0] + 56, textY, 24);
          g.drawString(">", clipRect[0] + 144, textY, 20);
          g.drawString(texts[Palette.get(0, popupMember).getStat(6)], clipRect[0] + 100, textY, 17);
          if (popupSelected == i) {
            memberRow = true;
            if (GameCanvas.isTouched(clipRect[0] + 70, textY, clipRect[0] + 90, textY + 20)) {
              GameCanvas.pushKey(2, 16386);
            }
            else if (GameCanvas.isTouched(clipRect[0] + 130, textY, clipRect[0] + 150, textY + 20)) {
              GameCanvas.pushKey(2, 16387);
            }
          }
        }
      }
      else {
        if (popupSelected >= 0) {
          g.setColor(6554770);
        }
        g.drawString(popupLines[i], textX, textY, 17);
      }
      // Without a cursor, any tap on the box confirms. With one, tapping a row selects it and
      // tapping the selected row confirms.
      if (popupSelected < 0) {
        if (GameCanvas.isTouchedRect(popupBounds)) {
          GameCanvas.pushKey(2, 16388);
        }
      }
      else if (GameCanvas.isTouched(clipRect[0], textY, clipRect[0] + clipRect[2], textY + 20)) {
        if (popupSelected == i) {
          GameCanvas.pushKey(2, 16388);
        }
        popupSelected = i;
      }
      textY += equipList.lineHeight;
    }
    if (popupSelected >= 0) {
      popupSelected = moveCursor(popupSelected, 0, optionCount, 1);
    }
    // Member selection skips members that Palette.nextAlive rejects.
    if (memberRow) {
      if (GameCanvas.isPressed(32771)) {
        popupMember = Palette.nextAlive(0, popupMember, 1, true);
      }
      else if (GameCanvas.isPressed(32770)) {
        popupMember = Palette.nextAlive(0, popupMember, -1, true);
      }
    }
    // Confirm runs the highlighted row's action, if there is one, then closes; closing may open
    // the purchase screen when popupMode is 20.
    if (GameCanvas.isPressed(32772)) {
      if (popupSelected >= 0) {
        applyAction(popupTypes[popupSelected]);
      }
      closePopup();
    }
  }

  /**
   * 按方向键移动游标。
   * @param cur 当前值
   * @param min 最小值
   * @param max 最大值
   * @param axes 1 表示上下键，2 表示左右键
   * @return 新的游标值
   */
  private static int moveCursor(int cur, int min, int max, int axes) {
    int step = 0;
    if ((axes & 1) != 0) {
      if (GameCanvas.isPressed(32768)) {
        step = -1;
      }
      else if (GameCanvas.isPressed(32769)) {
        step = 1;
      }
    }
    if ((axes & 2) != 0) {
      if (GameCanvas.isPressed(32770)) {
        step = -1;
      }
      else if (GameCanvas.isPressed(32771)) {
        step = 1;
      }
    }
    // When both axes are allowed and both keys are down, the horizontal key wins because it is
    // checked last. The result wraps within min and max through Geometry.wrap.
    if (step != 0) {
      return Geometry.wrap(cur + step, min, max);
    }
    return cur;
  }

  /**
   * Carries out a confirmed option code, then asks for a list rebuild that keeps the current row.
   * Codes 1 and 2 equip and unequip, 3 uses one item, 4 buys, 5 sells for half the price and 12
   * only logs. Battle codes 6 to 10 pass through and are read from lastAction by paintBattle.
   */
  private static void applyAction(int action) {
    Palette member = Palette.get(0, selectedItem);
    lastAction = action;
    switch (action) {
      case 1: {
        Palette target = Palette.get(0, popupMember);
        short slot = LevelData.items[itemIndex + 6];
        // The item type at offset 6 picks stat type + 1. A previously held item goes back to stock
        // before the new id is stored.
        int old = target.getStat(slot + 2 - 1);
        if (old != 0) {
          Palette.addItem(old, 1);
        }
        target.setStat(slot + 2 - 1, itemIndex / 12);
        Palette.addItem(itemIndex / 12, -1);
        target.recalc(true, true);
        break;
      }
      case 2: {
        member.setStat(LevelData.items[itemIndex + 6] + 2 - 1, 0);
        Palette.addItem(itemIndex / 12, 1);
        member.recalc(true, true);
        break;
      }
      case 3:
        // Acts only on the record with id 36: it adds positive health and mana gains and teaches a
        // positive skill id from offset 9.
        if (itemIndex / 12 == 36) {
          Palette target = Palette.get(0, popupMember);
          short hp = LevelData.items[itemIndex];
          if (hp > 0) {
            target.addStat(8, hp);
          }
          short mp = LevelData.items[itemIndex + 1];
          if (mp > 0) {
            target.addStat(13, mp);
          }
          short skill = LevelData.items[itemIndex + 9];
          if (skill > 0) {
            target.learnSkill(skill);
          }
          Palette.addItem(itemIndex / 12, -1);
        }
        break;
      case 4: {
        short price = LevelData.items[itemIndex + 7];
        if (price <= Palette.money) {
          Palette.money -= price;
          Palette.addItem(itemIndex / 12, 1);
        }
        break;
      }
      case 5: {
        short price = LevelData.items[itemIndex + 7];
        // Selling returns half the price with integer division, so a price of 75 gives 37.
        Palette.money += price / 2;
        Palette.addItem(itemIndex / 12, -1);
        break;
      }
      case 12:
        System.out.println("handlebuy");
        break;
      default:
        break;
    }
    if (action != 0) {
      needsRefresh = true;
      refreshAll = false;
    }
  }

  /**
   * Opens the first group of a dialogue row. The text box is two lines high at the bottom, the
   * first text id is entry 2, and the key state is saved so closeDialogue can restore it.
   */
  public static void startDialogue(int id) {
    dialogueOpen = true;
    Game.playerControl = false;
    dialogueIndex = id;
    dialogueStep = 0;
    popupBounds[0] = 6;
    popupBounds[1] = 0;
    popupBounds[2] = GameCanvas.screenWidth - 6;
    popupBounds[3] = GameCanvas.screenHeight - 3;
    popupBounds[4] = 0;
    popupBounds[5] = (equipList.lineHeight << 1) + 20;
    popupBounds[0] = 6;
    popupBounds[2] = GameCanvas.screenWidth - 6;
    textList.setBounds(popupBounds[0] + 8, popupBounds[3] - popupBounds[5] + 16, popupBounds[2] - 16, equipList.lineHeight << 1, 0);
    textList.clear();
    textList.pageSize = textList.lineHeight << 1;
    textList.autoScroll = false;
    textList.setText(texts[LayoutTables.dialogues[dialogueIndex][2]]);
    Palette speaker;
    if (LayoutTables.dialogues[dialogueIndex][dialogueStep + 3] != -1
        && (speaker = (Palette) Palette.spawn(LayoutTables.dialogues[dialogueIndex][dialogueStep + 3])) != null) {
      speaker.setAction(23, LayoutTables.dialogues[dialogueIndex][dialogueStep + 4], false);
    }
    // Saved last, so the state closeDialogue restores is the one from the moment the dialogue
    // opened.
    GameCanvas.savedKeyState = GameCanvas.keyState;
  }

  /**
   * 结束对话。
   */
  private static void closeDialogue() {
    dialogueOpen = false;
    Game.playerControl = true;
    GameCanvas.keyState = GameCanvas.savedKeyState;
  }

  /**
   * Resets the turn to the first member and battle state 0; the active flag makes the map screen
   * call paintBattle.
   */
  public static void startBattle(boolean active, int unused) {
    battleMode = active;
    battleTimer = 0;
    battleState = 0;
    selectedItem = 0;
  }

  /**
   * True if any enemy has state (0, 1); such an enemy prevents escape.
   */
  private static boolean anyEnemyHasFlag() {
    int count = Palette.teamSizes[1];
    for (int i = 0; i < count; i++) {
      if (Palette.get(1, i).hasState(0, 1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 战斗过程。
   */
  private static void paintBattle(Graphics g) {
    Palette current = Palette.get(0, selectedItem);
    for (int i = 0; i < Palette.teams[1].length; i++) {
      Palette enemy = Palette.teams[1][i];
      if (enemy != null) {
        g.setColor(0);
        int hp = enemy.getStat(8);
        int maxHp = enemy.getStat(9);
        int x = enemy.posX - Game.cameraX - 10;
        int y = enemy.posY - Game.cameraY + 3;
        // Health bars are 18 pixels wide at full health; enemies at 0 get no bar.
        if (hp != 0) {
          g.drawRoundRect(x, y, 20, 3, 7, 7);
          g.setColor(16711680);
          g.fillRoundRect(x + 1, y + 1, hp * 18 / maxHp, 2, 7, 7);
        }
      }
    }
    System.out.println("battlestate: " + battleState);
    battle: switch (battleState) {
      case 0:
        // The wheel opens on confirm or touch, or straight away in scripted mode.
        if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(63) && !wheelLocked) {
          break;
        }
        showOptions(5, selectedItem, current.getStat(6));
        battleState = 1;
        break;
      case 1:
        if (!popupActive) {
          switch (lastAction) {
            case 0:
              break;
            case 6:
              battleState = 2;
              enemySide = true;
              actorIndex = Palette.firstAlive(1, false);
              actor = Palette.get(1, actorIndex);
              break battle;
            case 7:
            case 8: {
              switchScene(17, 0);
              menuState = lastAction == 7 ? 6 : 7;
              break;
            }
            case 9:
              current.defending = true;
              current = nextActor(false);
              break battle;
            case 10:
              // Escape is possible only if no enemy blocks it, Palette.isEscapeBlocked(0) is false
              // and the wheel is not scripted. A roll strictly between 0 and 20 succeeds;
              // otherwise the failure message and state 17 follow.
              if (!anyEnemyHasFlag() && !Palette.isEscapeBlocked(0) && !wheelLocked) {
                int roll = Palette.random(100);
                if (roll > 0 && roll < 20) {
                  battleCounter = 0;
                  battleState = 8;
                  break battle;
                }
              }
              wheelLocked = false;
              showMessage("逃跑失败");
              battleState = 17;
              break battle;
            case 12: {
              switchScene(17, 0);
              menuState = 12;
              battleState = 0;
              System.out.println("buyskill");
              break battle;
            }
            default:
              break battle;
          }
          battleState = 0;
        }
        break;
      case 2: {
        // moveCursor from 0 within -2 to 2 yields -1, 0 or 1, which is used as the step to the
        // next living target.
        int step = moveCursor(0, -2, 2, 3);
        int team = enemySide ? 1 : 0;
        if (step != 0) {
          actorIndex = Palette.nextAlive(team, actorIndex, step, false);
          actor = Palette.get(team, actorIndex);
        }
        else {
          int touched;
          // Touching the current target confirms it; touching another one selects it.
          if (GameCanvas.isHeld(63) && (touched = Palette.touchedIndex(team, false)) >= 0) {
            if (actorIndex == touched) {
              battleState = 3;
            }
            else {
              actorIndex = touched;
              actor = Palette.get(team, actorIndex);
            }
          }
        }
        if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389)) {
          if (GameCanvas.isPressed(16390)) {
            battleState = 0;
          }
          break;
        }
        // The acting member's position is saved, and for a plain attack it walks to 40 pixels
        // right of the target.
        battleState = 3;
        current.savePosition();
        if (lastAction == 6) {
          current.moveTo(actor.posX + 40, actor.posY, false);
        }
        wheelRound++;
        break;
      }
      case 3:
        current.target = actor;
        switch (lastAction) {
          case 6:
            battleCounter = 0;
            current.hpDelta = 0;
            current.setAnimation(3);
            break;
          case 7:
          case 12:
            // Skills (7) cost mana and money; bought skills (12) cost money at offset 7, floored
            // at 0. A negative amount at offset 0 is damage and plays animation 2; otherwise the
            // skill goes on to the healing path shared with items.
            if (lastAction == 7) {
              current.addStat(13, -LevelData.items[battleCounter + 7]);
              Palette.money -= LevelData.items[battleCounter + 9];
            }
            else {
              if ((Palette.money -= LevelData.items[battleCounter + 7]) <= 0) {
                Palette.money = 0;
              }
              System.out.println("money: " + Palette.money);
            }
            current.castSkill(battleCounter / 12);
            if (LevelData.items[battleCounter] < 0) {
              current.hpDelta = LevelData.items[battleCounter];
              current.setAnimation(2);
              break;
            }
            // 回复类技能继续按物品处理
          case 8:
            if (lastAction == 8) {
              Palette.addItem(battleCounter / 12, -1);
            }
            current.setAnimation(1);
            current.effectTimer = 5;
            // Type -2 applies the health and mana changes to every living member of the target
            // team; otherwise they go only to the chosen target.
            if (LevelData.items[battleCounter + 6] == -2) {
              int team = enemySide ? 1 : 0;
              for (int i = 0; i < Palette.teamSizes[team]; i++) {
                Palette other = Palette.teams[team][i];
                if (other.getStat(8) > 0) {
                  if (other != current) {
                    other.setAnimation(8);
                  }
                  other.effectTimer = 5;
                  other.hpDelta = LevelData.items[battleCounter];
                  other.mpDelta = LevelData.items[battleCounter + 1];
                  other.addStat(8, other.hpDelta);
                  other.addStat(13, other.mpDelta);
                }
              }
            }
            else {
              if (actor != current) {
                actor.setAnimation(8);
              }
              actor.effectTimer = 5;
              actor.hpDelta = LevelData.items[battleCounter];
              actor.mpDelta = LevelData.items[battleCounter + 1];
              actor.addStat(8, actor.hpDelta);
              actor.addStat(13, actor.mpDelta);
            }
            break;
          default:
            break;
        }
        battleState = 4;
        break;
      case 4:
        // Shows the numbers until the actor's action ends, then sends the actor home and either
        // starts the victory sequence or passes the turn.
        if (LevelData.items[battleCounter + 6] == -2) {
          int team = enemySide ? 1 : 0;
          for (int i = 0; i < Palette.teamSizes[team]; i++) {
            drawDamage(g, Palette.teams[team][i],
                lastAction != 8 && LevelData.items[battleCounter] < 0 ? current.target.effectTimer : current.effectTimer);
          }
        }
        else {
          drawDamage(g, current.target,
              lastAction != 8 && (LevelData.items[battleCounter] < 0 || battleCounter <= 0) ? current.target.effectTimer : current.effectTimer);
        }
        if (current.isActionDone()) {
          current.moveTo(current.homeX, current.homeY, false);
          if (Palette.isTeamDefeated(1)) {
            battleState = 7;
            actorIndex = 0;
            battleCounter = 0;
            battleTimer = 0;
            Palette.setTeamAnimation(0, 7);
            Palette.endBattle();
            showReward(battleTimer, 0);
            break;
          }
          current = nextActor(false);
          System.out.println("mc: " + current.kind);
          Palette leaderEnemy = Palette.teams[1][0];
          // A first enemy with status 17 resets the turn to the party's first living member.
          if (leaderEnemy.status == 17) {
            leaderEnemy.status = -1;
            battleState = 0;
            selectedItem = Palette.firstAlive(0, false);
            System.out.println("currentmc: " + selectedItem);
            current = Palette.get(0, selectedItem);
            Palette.startTurn(0);
          }
        }
        break;
      case 5: {
        // During the enemy phase, menuState holds the index of the attacking enemy.
        Palette enemy = Palette.get(1, menuState);
        enemy.startAttack();
        enemy.setAnimation(3);
        battleState = 6;
        break;
      }
      case 6: {
        Palette enemy = Palette.get(1, menuState);
        if (LevelData.items[battleCounter + 6] == -2) {
          for (int i = 0; i < Palette.teamSizes[0]; i++) {
            Palette other = Palette.teams[0][i];
            if (other.getStat(8) > 0) {
              drawDamage(g, other, enemy.target.effectTimer);
            }
          }
        }
        else {
          drawDamage(g, enemy.target, enemy.target.effectTimer);
        }
        if (enemy.actionOver) {
          System.out.println("isactionover");
        }
        if (enemy.isActionDone()) {
          enemy.moveTo(enemy.homeX, enemy.homeY, false);
          if (Palette.isTeamDefeated(0)) {
            Palette.finishBattle(true);
            switchScene(12, 0);
            break;
          }
          // When the next living enemy's index is not above this one, the enemy phase is over and
          // the party moves again; otherwise the next enemy takes its turn through state 100.
          int next = Palette.nextAlive(1, menuState, 1, false);
          if (menuState >= next) {
            wheelPhase = 1;
            battleState = 0;
            selectedItem = Palette.firstAlive(0, false);
            current = Palette.get(0, selectedItem);
            Palette.startTurn(0);
          }
          else {
            menuState = next;
            battleState = 100;
          }
          Palette.clearEffects(0);
          Palette.clearEffects(1);
        }
        break;
      }
      case 7: {
        boolean advance = false;
        // Reward pages advance after 50 frames or on confirm. actorIndex walks phase 0 (experience
        // per member, then money), phases 1 and 2 (items in pairs from rewards index 2), phase 3
        // (finish) and phase 4 (skills for multi-level jumps).
        if (++battleCounter > 50 || GameCanvas.isPressed(32772)) {
          advance = true;
          battleCounter = 0;
        }
        switch (actorIndex) {
          case 0:
            if (advance) {
              int next = Palette.nextAlive(0, battleTimer, 1, true);
              if (next > battleTimer) {
                battleTimer = next;
                showReward(next, 0);
                advance = false;
                break;
              }
              if (Palette.rewards[1] > 0) {
                showReward(battleTimer, 1);
                break;
              }
              if (Palette.rewardCount > 0) {
                battleTimer = 2;
                showReward(2, 2);
                break;
              }
              actorIndex += 2;
            }
            break;
          case 1:
            if (advance) {
              if (Palette.rewardCount > 0) {
                battleTimer = 2;
                showReward(2, 2);
                break;
              }
              actorIndex++;
            }
            break;
          case 2:
            if (advance && (battleTimer += 2) < Palette.rewardCount) {
              showReward(battleTimer, 2);
              advance = false;
            }
            break;
          case 3:
            closePopup();
            Palette.finishBattle(true);
            break;
          case 4:
            if (advance) {
              if (levelNow == levelTarget) {
                actorIndex = -1;
                battleCounter = 30;
                break;
              }
              showReward(battleTimer, 3);
              actorIndex = 4;
              advance = false;
            }
            break;
          default:
            break;
        }
        // Unless a branch cleared it, advance moves to the next phase; phase 4 sets -1, so this
        // increment returns to phase 0.
        if (advance) {
          actorIndex++;
        }
        break;
      }
      case 8:
        Palette.moveTeam(0, 8, 0);
        // Escape runs the party off for 16 frames before the battle ends.
        if (++battleCounter > 15) {
          Palette.finishBattle(true);
        }
        break;
      case 17:
        // After a failed escape the message stays for 8 frames, then the turn passes to the
        // enemies.
        if (++pauseTimer == 8) {
          pauseTimer = 0;
          closePopup();
          current = nextActor(true);
        }
        break;
      case 100: {
        // Picks a random living party member, except that enemy 2 targets the first member while
        // that member lives, then walks to 50 pixels left of the target.
        Palette enemy = Palette.get(1, menuState);
        enemy.target = Palette.randomAlive(0, false);
        if (menuState == 2 && Palette.teams[0][0].getStat(8) > 0) {
          enemy.target = Palette.teams[0][0];
        }
        enemy.savePosition();
        enemy.moveTo(enemy.target.posX - 50, enemy.target.posY, true);
        battleState = 5;
        break;
      }
      default:
        break;
    }
    // In choice states the marker is over the current member. During target choice it is over the
    // target, or over every living member of the team for whole-team records.
    if (battleState < 3) {
      if (battleState != 0 && battleState != 1) {
        if (lastAction != 6 && LevelData.items[battleCounter + 6] == -2) {
          int team = enemySide ? 1 : 0;
          for (int i = 0; i < Palette.teamSizes[team]; i++) {
            Palette other = Palette.teams[team][i];
            if (other.getStat(8) > 0) {
              mapSprite.draw(g, 5, other.posX - Game.cameraX, other.posY - Game.cameraY - 35);
            }
          }
        }
        else {
          mapSprite.draw(g, 5, actor.posX - Game.cameraX - 5, actor.posY - Game.cameraY - 35);
        }
      }
      else {
        mapSprite.draw(g, 5, current.posX - Game.cameraX - 5, current.posY - Game.cameraY - 35);
      }
    }
    windowRect[0] = 0;
    windowRect[2] = GameCanvas.screenWidth;
    windowRect[3] = 50;
    windowRect[1] = GameCanvas.screenHeight - windowRect[3];
    windowRect[4] = 0;
    windowRect[5] = 0;
    g.setColor(4728336);
    g.fillRoundRect(2, GameCanvas.screenHeight - ((GameCanvas.font.getHeight() << 1) + 4), GameCanvas.screenWidth,
        (GameCanvas.font.getHeight() << 1) + 4, 5, 5);
    int panelX = windowRect[0] + 80;
    windowRect[1] += 6;
    windowRect[3] -= 6;
    // Party panel for the member whose turn it is: the name is drawn letter by letter down the
    // left side, with one name shortened, followed by health and mana bars.
    for (int i = 0; i < Palette.teamSizes[0]; i++) {
      if (selectedItem == i) {
        Palette member = Palette.teams[0][i];
        int nameBottom = GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4) + 2;
        String name = texts[member.getStat(6)];
        if (name.equals("郑秀秀")) {
          name = "秀秀";
        }
        int nameH = name.length() * GameCanvas.font.getHeight() / 2;
        for (int j = 0; j < name.length(); j++) {
          g.setColor(15588457);
          g.drawString(name.charAt(j) + "", 10, nameBottom - nameH + GameCanvas.font.getHeight() * j, 0);
        }
        int savedTop = windowRect[1];
        clipRect[1] = windowRect[1] + 20;
        clipRect[0] = windowRect[0] + (GameCanvas.screenHeight > 220 ? 98 : 48);
        clipRect[3] = 3;
        clipRect[2] = member.getStat(8) * 80 / member.getStat(9);
        drawBar(g, 16711680, 30, GameCanvas.screenHeight - 25, 80, 6, member.getStat(8), member.getStat(9));
        clipRect[1] += 20;
        clipRect[2] = member.getStat(13) * 80 / member.getStat(14);
        drawBar(g, 255, 30, GameCanvas.screenHeight - 16, 80, 6, member.getStat(13), member.getStat(14));
        windowRect[0] = panelX;
        windowRect[4] = 0;
        windowRect[1] = savedTop;
      }
    }
  }

  /**
   * 关闭对话框。
   */
  private static void closePopup() {
    // Hands control back to the player.
    popupActive = false;
    Game.playerControl = true;
    // 金钱不足之后打开购买游戏币的画面
    if (popupMode == 20) {
      PurchaseScreen.selectedIndex = 6;
      switchScene(20, 0);
    }
  }

  /**
   * Floating numbers for one character: gains in green, losses in red as a positive number, and
   * mana 30 pixels lower. y = base - 35 + timer, so the text rises as the timer counts down, and
   * nothing shows once it reaches 0.
   */
  private static void drawDamage(Graphics g, Palette who, int timer) {
    if (who != null && timer > 0) {
      int x = who.posX - Game.cameraX + (who.large ? -15 : -10);
      int y = who.posY - Game.cameraY - 5 - 30 + timer;
      if (who.hpDelta != 0) {
        if (who.hpDelta > 0) {
          g.setColor(65280);
          g.drawString(who.hpDelta + "", x, y, 0);
        }
        else if (who.hpDelta < 0) {
          g.setColor(16711680);
          g.drawString(-who.hpDelta + "", x, y, 0);
          if (Palette.hitFlash) {
            Palette.hitFlash = false;
          }
        }
      }
      if (who.mpDelta != 0) {
        g.setColor(255);
        g.drawString(who.mpDelta < 0 ? -who.mpDelta + "" : who.mpDelta + "", x, y + 30, 0);
      }
    }
  }

  /**
   * Moves the turn to the next living party member after selectedItem. If none comes later in the
   * order, or endTurn is set, it starts the enemy phase at the first living enemy through state
   * 100.
   */
  private static Palette nextActor(boolean endTurn) {
    int next = Palette.nextAlive(0, selectedItem, 1, false);
    if (!endTurn && next > selectedItem) {
      battleState = 0;
      selectedItem = next;
    }
    else {
      selectedItem = 0;
      menuState = Palette.firstAlive(1, false);
      battleState = 100;
    }
    Palette.clearEffects(1);
    Palette.clearEffects(0);
    return Palette.get(0, selectedItem);
  }

  /**
   * Lays the text out once when layoutPending is set; each frame then paints it, with the two
   * soft-key labels in the bottom corners.
   */
  private static void drawTextScreen(Graphics g, String text, String leftLabel, String rightLabel, boolean unused) {
    if (layoutPending) {
      layoutPending = false;
      if (textList == null) {
        textList = new PagedTextList(20, 0, GameCanvas.font);
      }
      textList.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - textList.lineHeight - 20, 10);
      textList.clear();
      textList.alignment = 17;
      textList.setText(text);
    }
    GameCanvas.prepareScreen(0);
    g.setColor(16777215);
    textList.paint(g, false);
    GameCanvas.resetClip(g);
    if (leftLabel != null) {
      g.drawString(leftLabel, 2, GameCanvas.screenHeight - textList.lineHeight, 20);
    }
    if (rightLabel != null) {
      g.drawString(rightLabel, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - textList.lineHeight, 24);
    }
  }

  /**
   * Name of the record at offset data, or an empty string when its name id is -1.
   */
  public static String itemName(int data) {
    short textId = LevelData.items[data + 4];
    if (textId == -1) {
      return "";
    }
    return texts[textId];
  }

  /**
   * Joins the non-zero values of the first four record fields, each after its bracket label and
   * with a + for positive values; {0, 5, -3, 0} gives "] +5  { -3  ".
   */
  public static String statText(int data) {
    StringBuffer buffer = new StringBuffer(30);
    for (int i = 0; i < 4; i++) {
      short value = LevelData.items[data + i];
      if (value != 0) {
        buffer.append(bracketLabels[0][i]);
        if (value > 0) {
          buffer.append("+");
        }
        buffer.append(value);
        buffer.append("  ");
      }
    }
    return buffer.toString();
  }

  /**
   * Starts the wipe and takes control from the player until paintWipe ends it. The step is a
   * sixteenth of the screen width, 11 pixels on a 176-pixel screen.
   */
  public static void startWipe(byte unused) {
    wipeX = 0;
    wipeStep = GameCanvas.screenWidth >> 4;
    Game.playerControl = false;
  }

  // 横条擦除转场：前半段遮盖画面，中点切换地图，后半段揭开。
  private static void paintWipe(Graphics g) {
    wipeX += wipeStep;
    GameCanvas.resetClip(g);
    g.setColor(0);
    // 8-pixel strips: even ones slide in from the left and odd ones from the right. (height + 8) /
    // 8 strips cover the screen, 27 strips for height 208.
    int rows = (GameCanvas.screenHeight + 8) / 8;
    for (int i = 0; i < rows; i++) {
      if ((i & 1) == 0) {
        g.fillRect(wipeX - GameCanvas.screenWidth, i << 3, GameCanvas.screenWidth + wipeStep, 8);
      }
      else {
        g.fillRect(GameCanvas.screenWidth - wipeX, i << 3, GameCanvas.screenWidth + wipeStep, 8);
      }
    }
    // In the frame where wipeX first reaches the screen width, the screen is fully covered and the
    // pending map is applied. The wipe then runs for another screen width before control returns,
    // 32 frames in all for width 176.
    if (wipeX >= GameCanvas.screenWidth) {
      if (wipeX < GameCanvas.screenWidth + wipeStep) {
        Palette.mapView.applyPending();
        return;
      }
      if (wipeX >= GameCanvas.screenWidth << 1) {
        wipeX = -1;
        Game.playerControl = true;
      }
    }
  }
}

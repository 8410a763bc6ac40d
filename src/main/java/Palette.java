/*
 * Every character sprite, and the static home of party, inventory, quest, battle and save state.
 * On the map the leader picks walk frames from held keys and checks the cell under its feet for
 * doors, exits and grass encounters. It also notes the first talkable character in reach. Chests
 * and quest givers pay out once, guarded by flags. In battle, paintTeams calls battleStep on each
 * fighter every frame; it walks fighters to their destination and, on animation tick 6, applies an
 * attack or skill through strike.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 所有角色：地图上的人物、队员与敌人；以及队伍、背包、战斗与存档的静态状态。
public final class Palette extends Sprite
{
    // 角色种类（即精灵类型）
    static final int CHEST = 2;
    static final int TALKER = 3;
    static final int QUEST_GIVER = 4;
    static final int SHOP_KEEPER = 24;
    static final int MENU_SHEET = 25;
    // 空宝箱的对话
    private static final int EMPTY_CHEST_DIALOGUE = 4;
    /**
     * Offsets from a fighter's position (24 px wide, from 28 above to 4 below), used for pointer
     * hit tests in battle and for isTouching.
     */
    private static final short[] touchBox = { -12, -28, 12, 4 };

    // 队伍：0 我方，1 敌方
    static Palette[][] teams = new Palette[2][4];
    /**
     * Live entries per team; loops bound on this rather than on the array length of 4.
     */
    static int[] teamSizes = new int[2];
    static int money;
    /**
     * One count per 12-short item record in LevelData.items.
     */
    static int[] itemCounts = new int[LevelData.items.length / 12];
    static int shopIndex;
    static short[] shopSkills = { 13 };
    static Vector quests = new Vector();
    // [0] 经验 [1] 金钱，从 [2] 起是物品与数量
    static int[] rewards = new int[2 + 8];
    /**
     * Filled length of rewards; 0 when a battle dropped no items.
     */
    static int rewardCount;
    static boolean hitFlash;
    static Palette leader;
    static Palette nearby;
    static Palette boxHandler;
    static Palette mapView;
    static int focusId;
    static boolean scriptRunning;
    static int[] colors = { 0xFFFFFF, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFF00FF, 0xFF8000, 0x80C0FF, 0xC0C0C0, 0x000000 };
    /**
     * Level cap unless levelCapRemoved, in which case the last index of expTable is the cap.
     */
    static int maxLevel = 10;
    static boolean levelCapRemoved;
    static boolean capReached;
    static int[] prices = { 0, 0 };
    // 队员属性，整块存入 "<存档>personstate"
    static short[][] saveData = new short[4][40];
    /**
     * loadGame writes the two saved chapter numbers into slots 1 and 2; slot 0 is not written
     * here.
     */
    static int[] loadedInfo = new int[3];
    // 宝箱已开、任务已交的标记
    static byte[] flags = new byte[32];
    /**
     * Set only when open has just paid out a chest; dialogueId reads it, so open has to run first
     * for a chest to show its own dialogue.
     */
    private static boolean giftGiven;
    /**
     * Quest id waiting to be announced by the leader; -1 means none.
     */
    private static int pendingQuest = -1;
    private static boolean storyPending;
    /**
     * A single counter for all characters, reset after each encounter.
     */
    private static int encounterSteps;
    private static Random random = new Random();

    // 0 等级 1 经验 2 武器 3 盔甲 4 坐骑 5 状态 6 名称 7 头像 8 体力 9 体力上限 13 真气 14 真气上限
    // 16 暴击率 17 暴击 18 攻击 23 防御 24 经验奖励 25 金钱奖励 26 掉落物品 27 掉落数量 29 技能数 30.. 技能
    int[] values = new int[40];
    /**
     * Battle position, kept apart from the map's pixelX and pixelY.
     */
    int posX;
    int posY;
    /**
     * Spot a fighter stands on between actions, set by placeAt and savePosition.
     */
    int homeX;
    int homeY;
    private int destX;
    private int destY;
    private boolean moving;
    Palette target;
    private int animation;
    private int animTick;
    private int skill;
    /**
     * Last change shown for this fighter; strike sets it to minus the damage.
     */
    int hpDelta;
    int mpDelta;
    /**
     * Frames left of a hit effect: strike sets it to 20 and battleStep counts it down, and an
     * attacker's isActionDone waits for it to reach 0.
     */
    int effectTimer;
    boolean defending;
    boolean large;
    int status;
    /**
     * True while idle: setAnimation clears it, and battleStep sets it again from tick 12, except
     * during animation 7.
     */
    boolean actionOver = true;
    /**
     * Door destination held until applyPending; -1 means no door move is waiting.
     */
    private int pendingX = -1;
    private int pendingY;

    public static Palette get(final int team, final int i) {
        return teams[team][i];
    }

    /**
     * Returns 0 when no one qualifies, so callers still get a valid index when the whole team is
     * down.
     */
    public static int firstAlive(final int team, final boolean anyone) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            if (anyone || teams[team][i].values[8] > 0) {
                return i;
            }
        }
        return 0;
    }

    // 从 from 起按 step 循环找下一个（anyone 为真时倒下的也算）
    public static int nextAlive(final int team, final int from, final int step, final boolean anyone) {
        // Checks each slot once, starting after from; e.g. size 3, from 2, step 1 checks 0, 1, 2
        // and returns from if all are down.
        int i = from;
        for (int n = 0; n < teamSizes[team]; ++n) {
            i = Geometry.wrap(i + step, 0, teamSizes[team]);
            if (anyone || teams[team][i].values[8] > 0) {
                return i;
            }
        }
        return from;
    }

    /**
     * nextAlive steps past the random start first, so the pick is the first qualifying fighter
     * after it; e.g. a random 1 in a team of 3 checks slot 2 first.
     */
    public static Palette randomAlive(final int team, final boolean anyone) {
        return teams[team][nextAlive(team, random(teamSizes[team]), 1, anyone)];
    }

    /**
     * Pointer coordinates are on screen, so the camera offset is added before comparing with posX
     * and posY; -1 means no qualifying fighter is under the pointer.
     */
    public static int touchedIndex(final int team, final boolean anyone) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            final Palette p = teams[team][i];
            if ((anyone || p.values[8] > 0) && Geometry.pointInRect(p.posX + touchBox[0], p.posY + touchBox[1], p.posX + touchBox[2], p.posY + touchBox[3], GameCanvas.pointerX + Game.cameraX, GameCanvas.pointerY + Game.cameraY)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty team counts as defeated.
     */
    public static boolean isTeamDefeated(final int team) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            if (teams[team][i].values[8] > 0) {
                return false;
            }
        }
        return true;
    }

    public static void setTeamAnimation(final int team, final int anim) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            if (teams[team][i].values[8] > 0) {
                teams[team][i].setAnimation(anim);
            }
        }
    }

    public static void moveTeam(final int team, final int dx, final int dy) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            teams[team][i].posX += dx;
            teams[team][i].posY += dy;
        }
    }

    // 新的一轮：防御只保持到自己的下一回合
    public static void startTurn(final int team) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            teams[team][i].defending = false;
        }
    }

    public static void clearEffects(final int team) {
        for (int i = 0; i < teamSizes[team]; ++i) {
            teams[team][i].hpDelta = 0;
            teams[team][i].mpDelta = 0;
            teams[team][i].effectTimer = 0;
        }
    }

    /**
     * n must be positive; Random.nextInt throws otherwise.
     */
    public static int random(final int n) {
        return random.nextInt(n);
    }

    // 没有哪场战斗禁止逃跑（首领由 hasState 阻止）
    public static boolean isEscapeBlocked(final int team) {
        return false;
    }

    // 踩进遇敌区域：从本章的敌人组里随机选一组
    static void startEncounter() {
        // Needs at least one group in the chapter, since random(0) throws.
        final byte[] group = Game.groups[random(Game.groups.length)];
        // Each enemy is rebuilt from its LevelData.enemies row: entry 0 becomes the name, 1 the
        // kind, 2 both HP and max HP, 3 attack, 4 defence, and 5 to 8 are copied into values 24 to
        // 27 (exp, money, drop item, drop count).
        teams[1] = new Palette[4];
        teamSizes[1] = group.length;
        for (int i = 0; i < group.length; ++i) {
            final short[] t = LevelData.enemies[group[i]];
            final Palette e = new Palette();
            e.setKind(t[1]);
            e.values[0] = 1;
            e.values[6] = t[0];
            e.values[8] = e.values[9] = t[2];
            e.values[18] = t[3];
            e.values[23] = t[4];
            System.arraycopy(new int[] { t[5], t[6], t[7], t[8] }, 0, e.values, 24, 4);
            // Enemies stand 36 px in from the view's left edge, 40 px apart from 50 px down; the
            // party stands 36 px from the right, 45 px apart. A group can hold at most 4 enemies,
            // the size of the new array.
            e.placeAt(Game.cameraX + 36, Game.cameraY + 50 + i * 40);
            teams[1][i] = e;
        }
        for (int i = 0; i < teamSizes[0]; ++i) {
            teams[0][i].placeAt(Game.cameraX + GameCanvas.screenWidth - 36, Game.cameraY + 60 + i * 45);
        }
        GameMain.startBattle(true, 0);
    }

    /**
     * Sums exp and money over every enemy, fallen or not, and appends drop item and count pairs
     * while room remains; rewards fits 4 pairs after the two totals. If no drop was added,
     * rewardCount falls back to 0. E.g. two enemies without drops give both totals with
     * rewardCount 0.
     */
    public static void endBattle() {
        rewards[0] = 0;
        rewards[1] = 0;
        rewardCount = 2;
        for (int i = 0; i < teamSizes[1]; ++i) {
            final Palette e = teams[1][i];
            rewards[0] += e.values[24];
            rewards[1] += e.values[25];
            if (e.values[26] > 0 && rewardCount < rewards.length) {
                rewards[rewardCount++] = e.values[26];
                rewards[rewardCount++] = e.values[27];
            }
        }
        if (rewardCount == 2) {
            rewardCount = 0;
        }
    }

    /**
     * Clears the enemy team, the party's hit effects and defending flags, and returns control to
     * the map.
     */
    public static void finishBattle(final boolean lost) {
        GameMain.battleMode = false;
        teams[1] = new Palette[4];
        teamSizes[1] = 0;
        clearEffects(0);
        startTurn(0);
        Game.playerControl = true;
    }

    /**
     * battleStep runs for every fighter each frame, but fallen enemies are not drawn while fallen
     * party members still are.
     */
    static void paintTeams(final Graphics g) {
        for (int t = 0; t < 2; ++t) {
            for (int i = 0; i < teamSizes[t]; ++i) {
                final Palette p = teams[t][i];
                p.battleStep();
                if (t == 0 || p.values[8] > 0) {
                    p.drawFrame(g, p.posX - Game.cameraX, p.posY - Game.cameraY);
                    p.advanceFrame();
                }
            }
        }
    }

    /**
     * Counts stop at 0, so removing more than is held leaves 0.
     */
    public static void addItem(final int id, final int count) {
        itemCounts[id] = Math.max(0, itemCounts[id] + count);
    }

    /**
     * The keeper's bounds[1] picks the shop before switching to scene 16.
     */
    public static void openShop(final Palette keeper) {
        shopIndex = keeper.bounds[1];
        GameMain.changeScene(16);
    }

    // 新游戏：两名队员、初始金钱与背包
    public static void resetAll() {
        createParty();
        money = 500;
        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
        }
        itemCounts[6] = 3;
        itemCounts[7] = 2;
        itemCounts[4] = 1;
        quests.removeAllElements();
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = 0;
        }
        // A new game starts at entries 3 and 4 of the first start-table row.
        Game.entryX = GameMain.startTable[0][3];
        Game.entryY = GameMain.startTable[0][4];
        storyPending = true;
    }

    /**
     * One member per LevelData.party row, with the row index as the sprite kind. Entries 10 to 12
     * become weapon, armour and mount, 0 and 1 the name and portrait, and every entry from 15 on
     * is learnt as a skill. recalc(false, true) then derives stats and fills HP and MP.
     */
    private static void createParty() {
        teamSizes[0] = LevelData.party.length;
        for (int i = 0; i < teamSizes[0]; ++i) {
            final short[] t = LevelData.party[i];
            final Palette p = new Palette();
            p.setKind(i);
            p.values[0] = 1;
            p.values[2] = t[10];
            p.values[3] = t[11];
            p.values[4] = t[12];
            p.values[6] = t[0];
            p.values[7] = t[1];
            for (int j = 15; j < t.length; ++j) {
                p.learnSkill(t[j]);
            }
            p.recalc(false, true);
            teams[0][i] = p;
        }
    }

    // 每次载入章节的第一步：收回地图上的角色
    public static void loadData() {
        Sprite.releaseAll();
        leader = null;
        nearby = null;
    }

    /**
     * Creates the leader at the given pixel spot and also makes it boxHandler and mapView. On a
     * new game, storyPending shows text entries 1 to 6 once, starting at the bottom of the screen.
     */
    static void enterMap(final int x, final int y) {
        leader = (Palette) Sprite.create(0, -1, x, y);
        boxHandler = leader;
        mapView = leader;
        nearby = null;
        if (storyPending) {
            storyPending = false;
            GameMain.scrollLines = new String[] { GameMain.texts[1], GameMain.texts[2], GameMain.texts[3], GameMain.texts[4], GameMain.texts[5], GameMain.texts[6] };
            GameMain.scrollY = GameCanvas.screenHeight;
            GameMain.messageOpen = true;
        }
    }

    /**
     * First copies each member's 40 values into saveData as shorts, which keeps only the low 16
     * bits; saveData itself is not put in this record. Record layout: chapterNo, currentChapter,
     * leader x and y as shorts, money as an int, one short per item count, then a quest count byte
     * and one byte per quest id. A leader must exist.
     */
    public static void saveGame(final String name, final int record) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        // All writes go to an in-memory stream, so the catch below is not expected to run.
        try {
            for (int i = 0; i < teamSizes[0]; ++i) {
                for (int j = 0; j < saveData[i].length; ++j) {
                    saveData[i][j] = (short) teams[0][i].values[j];
                }
            }
            dos.writeShort(GameMain.chapterNo);
            dos.writeShort(GameMain.currentChapter);
            dos.writeShort(leader.pixelX);
            dos.writeShort(leader.pixelY);
            dos.writeInt(money);
            for (int i = 0; i < itemCounts.length; ++i) {
                dos.writeShort(itemCounts[i]);
            }
            dos.writeByte(quests.size());
            for (int i = 0; i < quests.size(); ++i) {
                dos.writeByte(((Integer) quests.elementAt(i)).intValue());
            }
        }
        catch (IOException e) {
        }
        final byte[] data = bos.toByteArray();
        GameCanvas.writeRecord(name, true, record, data, 0, data.length);
    }

    // 读取存档；没有存档时返回 false。队员属性先由 GameMain 读入 saveData。
    public static boolean loadGame(final String name, final int record, final int unused, final byte[] buffer) {
        // The save counts as missing when writeRecord reports 0 or less.
        final byte[] data = new byte[512];
        if (GameCanvas.writeRecord(name, false, record, data, 0, 0) <= 0) {
            return false;
        }
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Reads fields in saveGame's order: the two chapter numbers go to loadedInfo[1] and
            // [2], and the saved leader position becomes the map entry point.
            loadedInfo[1] = dis.readShort();
            loadedInfo[2] = dis.readShort();
            Game.entryX = dis.readShort();
            Game.entryY = dis.readShort();
            money = dis.readInt();
            for (int i = 0; i < itemCounts.length; ++i) {
                itemCounts[i] = dis.readShort();
            }
            quests.removeAllElements();
            for (int n = dis.readByte(); n > 0; --n) {
                quests.addElement(new Integer(dis.readByte()));
            }
        }
        catch (IOException e) {
            return false;
        }
        // createParty builds fresh members whose values are then overwritten from saveData, so
        // saveData must already hold this save's stats.
        createParty();
        for (int i = 0; i < teamSizes[0]; ++i) {
            for (int j = 0; j < saveData[i].length; ++j) {
                teams[0][i].values[j] = saveData[i][j];
            }
        }
        storyPending = false;
        return true;
    }

    /**
     * Flags are stored as record 3 of the same store, apart from the main save.
     */
    public static void saveFlags(final String name) {
        GameCanvas.writeRecord(name, true, 3, flags, 0, flags.length);
    }

    public static void loadFlags(final String name) {
        GameCanvas.writeRecord(name, false, 3, flags, 0, 0);
    }

    /**
     * Reloads the sheet and first frame, so the sprite's look follows its kind.
     */
    public final void setKind(final int k) {
        this.kind = k;
        this.setSheet(GameMain.sheets[Sprite.sheetIndex(k)]);
        this.setFrame(0, 0);
    }

    public final void setPrice(final int price) {
        this.values[7] = price;
    }

    public final int getStat(final int i) {
        return this.values[i];
    }

    public final void setStat(final int i, final int v) {
        this.values[i] = v;
    }

    // 体力与真气不超过上限，不低于 0
    public final void addStat(final int i, final int d) {
        this.values[i] += d;
        if (i == 8 || i == 13) {
            // Clamps into [0, values[i+1]], the max at 9 or 14; e.g. HP 95 of 100 plus 20 gives
            // 100, and minus 200 gives 0. Other stats are not clamped.
            this.values[i] = Math.max(0, Math.min(this.values[i], this.values[i + 1]));
        }
    }

    // 按等级与装备重算上限、攻击与防御；refill 为假时补满体力与真气
    public final void recalc(final boolean refill, final boolean clamp) {
        // Only party kinds have growth rows; enemies keep the stats set in startEncounter.
        if (this.kind >= LevelData.party.length) {
            return;
        }
        final short[] t = LevelData.party[this.kind];
        // Stats grow linearly from level 1: base HP 100 with growth 12 at level 3 gives 100 + 2*12
        // = 124. Each equipped item record adds its entries 2 and 3 to attack and defence, and the
        // weapon's entries 10 and 11 set crit rate and crit bonus.
        final int level = this.values[0] - 1;
        this.values[9] = t[2] + level * t[6];
        this.values[14] = t[3] + level * t[7];
        this.values[18] = t[4] + level * t[8];
        this.values[23] = t[5] + level * t[9];
        for (int slot = 2; slot <= 4; ++slot) {
            final int off = this.slotOffset(slot);
            this.values[18] += LevelData.items[off + 2];
            this.values[23] += LevelData.items[off + 3];
        }
        this.values[16] = LevelData.items[this.slotOffset(2) + 10];
        this.values[17] = LevelData.items[this.slotOffset(2) + 11];
        if (!refill) {
            this.values[8] = this.values[9];
            this.values[13] = this.values[14];
        }
        // addStat with 0 pulls current HP and MP back under caps that may have dropped.
        if (clamp) {
            this.addStat(8, 0);
            this.addStat(13, 0);
        }
    }

    // 加经验，升级时返回新等级，否则返回 0；到达等级上限后经验停在上限
    public final int addExp(final int exp) {
        final int old = this.values[0];
        this.values[1] += exp;
        // The loop raises the level while exp reaches expTable[level]; if expTable[1] were 20 and
        // expTable[2] 50, 60 exp at level 1 would climb to level 3. At the cap, exp above
        // expTable[cap] is cut down to it.
        final int cap = levelCapRemoved ? LevelData.expTable.length - 1 : maxLevel;
        while (this.values[0] < cap && this.values[1] >= LevelData.expTable[this.values[0]]) {
            ++this.values[0];
        }
        if (this.values[0] >= cap && this.values[1] > LevelData.expTable[cap]) {
            this.values[1] = LevelData.expTable[cap];
        }
        if (this.values[0] == old) {
            return 0;
        }
        // A level-up refills HP and MP through recalc(false, true).
        this.recalc(false, true);
        return this.values[0];
    }

    /**
     * Each party row names one skill (entry 14) learnt at one level (entry 13); any other level
     * gives -1.
     */
    public final int skillForLevel(final int level) {
        final short[] t = LevelData.party[this.kind];
        return t[13] == level ? t[14] : -1;
    }

    /**
     * Duplicates are ignored, and skills past the tenth are dropped, since values 30 to 39 are the
     * only room.
     */
    public final void learnSkill(final int id) {
        for (int i = 0; i < this.values[29]; ++i) {
            if (this.values[30 + i] == id) {
                return;
            }
        }
        if (this.values[29] < 10) {
            this.values[30 + this.values[29]++] = id;
        }
    }

    /**
     * Item records are 12 shorts each in LevelData.items, so the id held in slot k times 12 is its
     * record start.
     */
    public final int slotOffset(final int k) {
        return this.values[k] * 12;
    }

    /**
     * index counts from entry 5, the status slot in the layout above.
     */
    public final boolean hasState(final int index, final int value) {
        return this.values[5 + index] == value;
    }

    /**
     * Sets position, home and destination together, so the fighter stands idle with no pending
     * move.
     */
    private void placeAt(final int x, final int y) {
        this.posX = this.homeX = this.destX = x;
        this.posY = this.homeY = this.destY = y;
        this.moving = false;
        this.defending = false;
        this.actionOver = true;
        this.animation = 0;
        this.setFrame(0, 0);
    }

    public final void savePosition() {
        this.homeX = this.posX;
        this.homeY = this.posY;
    }

    /**
     * battleStep then walks toward the destination, up to 8 px per axis per frame.
     */
    public final void moveTo(final int x, final int y, final boolean unused) {
        this.destX = x;
        this.destY = y;
        this.moving = true;
    }

    // 1 使用 2 技能 3 攻击 7 胜利 8 受伤
    public final void setAnimation(final int anim) {
        this.animation = anim;
        this.animTick = 0;
        this.actionOver = false;
        this.setFrame(anim, 0);
    }

    /**
     * Done only when the animation has finished, movement has stopped and the target's hit effect
     * has run out.
     */
    public final boolean isActionDone() {
        return this.actionOver && !this.moving && (this.target == null || this.target.effectTimer == 0);
    }

    /**
     * Needs a target; clears its last shown changes before a new strike.
     */
    public final void startAttack() {
        this.target.hpDelta = 0;
        this.target.mpDelta = 0;
    }

    public final void castSkill(final int id) {
        this.skill = id;
    }

    /**
     * Movement takes the whole frame, so the animation does not advance while moving. Tick 6 of
     * attack animation 3 deals a normal hit. Tick 6 of skill animation 2 hits the target, or every
     * living fighter on its team when the skill record's entry 6 is -2, using half attack plus the
     * negated entry 0 as power. From tick 12 the action ends, except for animation 7.
     */
    private void battleStep() {
        if (this.effectTimer > 0) {
            --this.effectTimer;
        }
        if (this.moving) {
            // E.g. from x 100 toward 85: one step to 92, then to 85, where moving turns false.
            this.posX += Math.max(-8, Math.min(8, this.destX - this.posX));
            this.posY += Math.max(-8, Math.min(8, this.destY - this.posY));
            this.moving = this.posX != this.destX || this.posY != this.destY;
            return;
        }
        if (this.actionOver) {
            return;
        }
        if (++this.animTick == 6) {
            if (this.animation == 3) {
                this.strike(this.target, this.values[18], 0);
            }
            else if (this.animation == 2) {
                final int off = this.skill * 12;
                // A null target means the enemy team; otherwise the skill lands on whichever team
                // holds the target.
                final Palette[] team = teams[this.target == null ? 1 : this.teamOf(this.target)];
                for (int i = 0; i < team.length; ++i) {
                    if (team[i] != null && (team[i] == this.target || LevelData.items[off + 6] == -2) && team[i].values[8] > 0) {
                        this.strike(team[i], this.values[18] >> 1, -LevelData.items[off]);
                    }
                }
            }
        }
        if (this.animTick >= 12 && this.animation != 7) {
            this.actionOver = true;
            this.animation = 0;
            this.setFrame(0, 0);
        }
    }

    private int teamOf(final Palette p) {
        for (int i = 0; i < teamSizes[1]; ++i) {
            if (teams[1][i] == p) {
                return 1;
            }
        }
        return 0;
    }

    // 伤害 = 攻击 + 技能威力 - 防御，防御中减半，至少 1
    private void strike(final Palette t, final int attack, final int power) {
        // E.g. attack 20 against defence 3 plus random 0 to 3 gives 17 to 20; a crit adds
        // values[17], defending halves the sum, and the result is at least 1.
        int damage = attack + power - t.values[23] + random(4);
        // values[16] is a percentage: 15 hits when random(100) is below 15.
        if (this.values[16] > 0 && random(100) < this.values[16]) {
            damage += this.values[17];
        }
        if (t.defending) {
            damage >>= 1;
        }
        damage = Math.max(1, damage);
        t.hpDelta = -damage;
        t.effectTimer = 20;
        t.addStat(8, -damage);
        t.setAnimation(8);
        hitFlash = true;
    }

    /**
     * Only kind 0 collides with tiles and sprites; the menu-sheet kind is kept via keepForever and
     * left unspawned.
     */
    public final void onSpawn() {
        this.depthSorted = true;
        this.collides = this.kind == 0;
        this.tileCollision = this.collides;
        this.spriteCollision = this.collides;
        if (this.kind == MENU_SHEET) {
            this.keepForever();
            this.spawned = false;
        }
    }

    /**
     * Acts only for the leader. A queued quest notice waits for player control with no popup. Held
     * keys choose the walk sequence (0 when idle) before findNearby runs. The cell under the feet
     * is then checked: DOOR starts a wipe and keeps the far side for applyPending; EXIT stores the
     * entry point and chapter and takes control away; GRASS may start an encounter.
     */
    public final void updateState() {
        if (this != leader) {
            return;
        }
        if (pendingQuest >= 0 && Game.playerControl && !GameMain.popupActive) {
            GameMain.showTaskUpdate(pendingQuest);
            pendingQuest = -1;
        }
        final boolean input = Game.playerControl && !GameMain.battleMode && !GameMain.menuOpen && !GameMain.messageOpen;
        int sequence = 0;
        if (input) {
            if (GameCanvas.isHeld(32768)) {
                sequence = 4;
            }
            else if (GameCanvas.isHeld(32769)) {
                sequence = 5;
            }
            else if (GameCanvas.isHeld(32770)) {
                sequence = 6;
            }
            else if (GameCanvas.isHeld(32771)) {
                sequence = 9;
            }
        }
        this.setFrame(sequence, 0x403);
        this.findNearby();
        if (!input) {
            return;
        }
        final int col = this.pixelX >> 4;
        // Using pixelY - 1 means a leader whose y lies exactly on a tile border counts as standing
        // in the tile above.
        final int row = (this.pixelY - 1) >> 4;
        final int cell = Game.cellAt(col, row);
        if (cell == Game.DOOR) {
            final short[] door = Game.find(Game.doors, col, row);
            this.pendingX = door[2];
            this.pendingY = door[3];
            GameMain.startWipe((byte) 0);
        }
        else if (cell == Game.EXIT) {
            final short[] exit = Game.find(Game.exits, col, row);
            Game.entryX = exit[3];
            Game.entryY = exit[4];
            Game.exitTarget = exit[2];
            Game.exitPending = true;
            Game.playerControl = false;
        }
        else if (cell == Game.GRASS && sequence != 0 && GameMain.encounterEnabled && ++encounterSteps > 20 && random(25) == 0) {
            encounterSteps = 0;
            startEncounter();
        }
    }

    // 主角够得着的可交谈角色
    private void findNearby() {
        nearby = null;
        for (Sprite s = Sprite.activeHead; s != null; s = s.next) {
            // Takes the first spawned person in active-list order within 24 px on both axes, which
            // need not be the closest.
            if (s.spawned && isPerson(s.kind) && Math.abs(s.pixelX - this.pixelX) < 24 && Math.abs(s.pixelY - this.pixelY) < 24) {
                nearby = (Palette) s;
                return;
            }
        }
    }

    /**
     * WALL cells, including any off-map cell through cellAt, give 24; all others give 0.
     */
    public final int probeCell(final int col, final int row) {
        return Game.cellAt(col, row) == Game.WALL ? 24 : 0;
    }

    // 可交谈、会挡路的角色
    private static boolean isPerson(final int k) {
        return k == CHEST || k == TALKER || k == QUEST_GIVER || k == SHOP_KEEPER;
    }

    public final int collisionWith(final Sprite other) {
        // Persons give 0x600 and all other sprites 0.
        return isPerson(other.kind) ? 0x600 : 0;
    }

    public final int onCollide(final int col, final int row, final int cell, final int side, final int hits) {
        return side;
    }

    public final boolean isTouching(final Palette p) {
        return this.collidesWith(touchBox);
    }

    // 地图角色的数据在摆放的 bounds 里：[0] 对话 [1] 物品、任务或商店 [2] 数量 [3] 标记
    public final int dialogueId() {
        // A chest shows the empty-chest dialogue unless the latest open call has just paid it out.
        if (this.kind == CHEST && !giftGiven) {
            return EMPTY_CHEST_DIALOGUE;
        }
        return this.bounds[0];
    }

    // 打开宝箱（只给一次）或接受任务（只给一次）
    public final void open(final Palette p) {
        // giftGiven is reset on every call, so it only reflects this opening; bounds[3] indexes
        // flags and must be below 32.
        giftGiven = false;
        if ((p.kind != CHEST && p.kind != QUEST_GIVER) || flags[p.bounds[3]] != 0) {
            return;
        }
        // The flag is set before paying out, so a flagged chest or quest giver does not pay again
        // while its flag stays set.
        flags[p.bounds[3]] = 1;
        if (p.kind == CHEST) {
            addItem(p.bounds[1], p.bounds[2]);
            giftGiven = true;
        }
        else {
            quests.addElement(new Integer(p.bounds[1]));
            pendingQuest = p.bounds[1];
        }
    }

    // 转场中点：主角到门的另一边
    public final void applyPending() {
        // Runs at the midpoint of the wipe a door cell starts; the camera is re-followed at once
        // so the new spot is in view.
        if (this.pendingX >= 0) {
            this.setPosition(this.pendingX, this.pendingY, true);
            this.pendingX = -1;
            Game.follow();
        }
    }
}

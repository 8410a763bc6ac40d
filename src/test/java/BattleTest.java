/*
 * Drives the game through a Phone helper that presses keys, steps frames, and reads or writes
 * fields by name. battle() starts a new game, walks down into grass and paces left and right until
 * GameMain.battleMode turns on. The tests turn the command wheel and wait on battleState,
 * selectedItem and popupActive with 15-second polling loops. They then check HP, MP, money,
 * rewards and levels in the fighters' values arrays. Many tests first zero enemy attack (tame) or
 * raise enemy HP to 500 so results do not hinge on who wins.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Battles: encounters, the command wheel, enemy turns, victory, defeat and escape.
public class BattleTest {
    // a new game, then back and forth in the grass until a battle starts
    static Phone battle() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.DOWN, 240);
        encounter(phone);
        return phone;
    }

    /**
     * Up to 40 alternating walks, 110 frames right then 50 left, so the leader drifts right while
     * crossing grass; the test then asserts that a battle started and steps 3 more frames before
     * reading it.
     */
    static void encounter(Phone phone) throws Exception {
        for (int i = 0; i < 40 && !inBattle(phone); i++) {
            phone.walk(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, i % 2 == 0 ? 110 : 50);
        }
        assertTrue(inBattle(phone));
        phone.frames(3);
    }

    static boolean inBattle(Phone phone) throws Exception {
        return (Boolean) phone.get("GameMain", "battleMode");
    }

    static Object fighter(Phone phone, int team, int i) throws Exception {
        return ((Object[][]) phone.get("Palette", "teams"))[team][i];
    }

    static int[] values(Phone phone, int team, int i) throws Exception {
        return (int[]) phone.get(fighter(phone, team, i), "values");
    }

    static int enemies(Phone phone) throws Exception {
        return ((int[]) phone.get("Palette", "teamSizes"))[1];
    }

    static int battleState(Phone phone) throws Exception {
        return phone.getInt("GameMain", "battleState");
    }

    // waits until member i may choose a command
    static void waitTurn(Phone phone, int i) throws Exception {
        // Polls every 50 ms for up to 15 s until battleState is 0, member i is selected and no
        // popup is showing.
        long end = System.currentTimeMillis() + 15000;
        while (!(battleState(phone) == 0 && phone.getInt("GameMain", "selectedItem") == i && !(Boolean) phone.get("GameMain", "popupActive"))) {
            assertTrue("turn of " + i, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // waits until the battle ends or a member may choose
    static void waitChoice(Phone phone) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (inBattle(phone) && !(battleState(phone) == 0 && !(Boolean) phone.get("GameMain", "popupActive"))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // opens the wheel and turns it to command k: 0 攻 1 技 2 物 3 商 4 逃 5 防
    static void command(Phone phone, int k) throws Exception {
        phone.press(Phone.FIRE);
        // Each party kind keeps its own wheel rotation, so the number of LEFT presses is (k - at +
        // 6) % 6; e.g. wheel at 4 and command 1 needs 3 presses.
        int kind = phone.getInt(fighter(phone, 0, phone.getInt("GameMain", "selectedItem")), "kind");
        int at = ((int[]) phone.get("GameMain", "wheelRotation"))[kind];
        for (int i = 0; i < (k - at + 6) % 6; i++) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.FIRE);
    }

    // enemies that cannot hurt much
    static void tame(Phone phone) throws Exception {
        for (int i = 0; i < enemies(phone); i++) {
            // With attack 0, strike still deals at least 1, so tamed enemies do little harm.
            values(phone, 1, i)[18] = 0;
        }
    }

    @Test
    public void walkingInTheGrassStartsABattleWithAGroupOfTheChapter() throws Exception {
        // One or two enemies match this chapter's groups, and holding LEFT must not move the
        // leader, because updateState reads no input during battle.
        Phone phone = battle();
        int n = enemies(phone);
        assertTrue(n >= 1 && n <= 2);
        assertTrue(values(phone, 1, 0)[8] > 0);
        int x = phone.x();
        phone.hold(Phone.LEFT, 5);
        assertEquals(x, phone.x());
    }

    @Test
    public void noEncountersWhileTheyAreSwitchedOff() throws Exception {
        Phone phone = Phone.newGame();
        phone.set("GameMain", "encounterEnabled", false);
        phone.walk(Phone.DOWN, 240);
        for (int i = 0; i < 10; i++) {
            phone.walk(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, i % 2 == 0 ? 110 : 50);
        }
        assertFalse(inBattle(phone));
    }

    @Test
    public void attackGoesToTheEnemyStrikesAndReturns() throws Exception {
        Phone phone = battle();
        tame(phone);
        Object hero = fighter(phone, 0, 0);
        int home = phone.getInt(hero, "posX");
        int hp = values(phone, 1, 0)[8];
        // Command 0 moves battleState to 2; FIRE then confirms the target, and the hero starts
        // walking left toward the enemies.
        command(phone, 0);
        assertEquals(2, battleState(phone));
        phone.press(Phone.FIRE);
        assertTrue(phone.getInt(hero, "posX") < home);
        waitTurn(phone, 1);
        // 李青: attack 20 against defence 3 or 2, and at most 3 more
        int damage = hp - values(phone, 1, 0)[8];
        // The upper bound leaves room for a crit.
        assertTrue(damage >= 17 && damage <= 21 + 10);
        phone.frames(10);
        assertEquals(home, phone.getInt(hero, "posX"));
    }

    @Test
    public void skillsItemsDefenceAndTheSkillShop() throws Exception {
        Phone phone = battle();
        tame(phone);
        int[] hero = values(phone, 0, 0);
        int hp = values(phone, 1, 0)[8];
        values(phone, 1, 0)[8] = hp = 500;
        // 技: 剑气 costs 8 MP
        command(phone, 1);
        assertEquals(17, phone.state());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        waitTurn(phone, 1);
        // Expects 32, a start of 40 MP minus the 8 spent.
        assertEquals(32, hero[13]);
        assertTrue(values(phone, 1, 0)[8] < hp - 30);
        // 物: 金疮药 on 郑秀秀
        int[] xiu = values(phone, 0, 1);
        xiu[8] = 10;
        command(phone, 2);
        assertEquals(17, phone.state());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // 10 HP plus the potion gives 60, and one of the three potions set by resetAll is used.
        assertEquals(60, xiu[8]);
        assertEquals(2, ((int[]) phone.get("Palette", "itemCounts"))[6]);
        waitTurn(phone, 0);
        // 防 for 李青, then 商 for 郑秀秀: 飞石 for 50
        command(phone, 5);
        assertTrue((Boolean) phone.get(fighter(phone, 0, 0), "defending"));
        waitTurn(phone, 1);
        hp = values(phone, 1, 0)[8];
        command(phone, 3);
        assertEquals(17, phone.state());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        waitTurn(phone, 0);
        // 500 starting money minus 50 for the shop skill.
        assertEquals(450, phone.getInt("Palette", "money"));
        assertTrue(values(phone, 1, 0)[8] < hp);
        // 防 lasts until the member's next turn
        assertFalse((Boolean) phone.get(fighter(phone, 0, 0), "defending"));
    }

    @Test
    public void aSkillWithTooLittleMpOrMoneyIsRefused() throws Exception {
        Phone phone = battle();
        // 5 MP is below the 8 needed, so FIRE leaves state 17 and MP unchanged; RIGHT_SOFT then
        // backs out to state 7.
        values(phone, 0, 0)[13] = 5;
        command(phone, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(17, phone.state());
        assertEquals(5, values(phone, 0, 0)[13]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.state());
        // With 10 money the shop refuses with a popup; FIRE moves to state 20 and RIGHT_SOFT
        // returns to 17 without charging.
        phone.set("Palette", "money", 10);
        command(phone, 3);
        phone.press(Phone.FIRE);
        assertEquals("金钱不足", ((String[]) phone.get("GameMain", "popupLines"))[0]);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, phone.state());
        assertEquals(10, phone.getInt("Palette", "money"));
    }

    @Test
    public void allEnemySkillsHitEveryEnemy() throws Exception {
        Phone phone = battle();
        tame(phone);
        // Skill 12 is learnt directly; two DOWN presses pick it as the third entry after the
        // hero's two starting skills.
        phone.call(fighter(phone, 0, 0), "learnSkill", 12);
        int[] hp = new int[enemies(phone)];
        for (int i = 0; i < hp.length; i++) {
            hp[i] = values(phone, 1, i)[8] = 500;
        }
        command(phone, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        waitTurn(phone, 1);
        for (int i = 0; i < hp.length; i++) {
            assertTrue(values(phone, 1, i)[8] < 500 - 20);
        }
        // MP drops from 40 to 25, a cost of 15.
        assertEquals(25, values(phone, 0, 0)[13]);
    }

    @Test
    public void escapeSometimesSucceedsOtherwiseTheEnemiesAct() throws Exception {
        Phone phone = battle();
        tame(phone);
        boolean failed = false;
        boolean escaped = false;
        // Loops until both outcomes have been seen, starting a new encounter after each escape; 80
        // tries bound the run.
        for (int i = 0; i < 80 && !(failed && escaped); i++) {
            if (!inBattle(phone)) {
                encounter(phone);
                tame(phone);
            }
            command(phone, 4);
            if ("逃跑失败".equals(((String[]) phone.get("GameMain", "popupLines"))[0]) && (Boolean) phone.get("GameMain", "popupActive")) {
                failed = true;
                // the enemies act at once
                waitTurn(phone, 0);
            }
            waitChoice(phone);
            if (!inBattle(phone)) {
                escaped = true;
                // After a successful escape, control is back with the map.
                assertTrue((Boolean) phone.get("Game", "playerControl"));
            }
        }
        assertTrue(failed && escaped);
    }

    @Test
    public void theEnemiesStrikeAfterThePartyThenThePartyChoosesAgain() throws Exception {
        Phone phone = battle();
        // Enemies get 500 HP so they survive; both members defend, yet the party's total HP still
        // drops once the enemies act.
        for (int i = 0; i < enemies(phone); i++) {
            values(phone, 1, i)[8] = 500;
        }
        int before = values(phone, 0, 0)[8] + values(phone, 0, 1)[8];
        command(phone, 5);
        waitTurn(phone, 1);
        command(phone, 5);
        waitTurn(phone, 0);
        assertTrue(values(phone, 0, 0)[8] + values(phone, 0, 1)[8] < before);
    }

    @Test
    public void victoryGivesExperienceMoneyAndLevels() throws Exception {
        Phone phone = battle();
        for (int i = 0; i < enemies(phone); i++) {
            values(phone, 1, i)[8] = 1;
        }
        // Starting from 20 exp with a multiplier of 2, the popup shows rewards[0]/2 times 2, so
        // the expected gain is that rounded-down product; the level loop mirrors addExp's climb
        // through expTable.
        values(phone, 0, 0)[1] = 20;
        phone.set("GameMain", "expMultiplier", 2);
        int money = phone.getInt("Palette", "money");
        while (inBattle(phone) && battleState(phone) != 7) {
            command(phone, 0);
            phone.press(Phone.FIRE);
            phone.frames(25);
        }
        int[] rewards = (int[]) phone.get("Palette", "rewards");
        int exp = rewards[0] / 2 * 2;
        short[] table = (short[]) phone.get("LevelData", "expTable");
        int level = 1;
        while (20 + exp >= table[level]) {
            level++;
        }
        String[] lines = (String[]) phone.get("GameMain", "popupLines");
        assertEquals("获得经验" + rewards[0] / 2 + "*2点", lines[0]);
        assertEquals("升级到" + level + "级", lines[1]);
        for (int i = 0; i < 15 && inBattle(phone); i++) {
            phone.press(Phone.FIRE);
        }
        assertFalse(inBattle(phone));
        assertEquals(20 + exp, values(phone, 0, 0)[1]);
        assertEquals(level, values(phone, 0, 0)[0]);
        // 火雨 is learnt at level 3
        assertEquals(level >= 3 ? 3 : 2, values(phone, 0, 0)[29]);
        assertEquals(money + rewards[1], phone.getInt("Palette", "money"));
    }

    @Test
    public void defeatShowsGameOverWhoseLeftSoftOpensTheLoadScreen() throws Exception {
        // Both members at 1 HP defend against 500-HP enemies until the battle ends; state 12 is
        // expected within 5 s, and LEFT_SOFT there leads to state 21.
        Phone phone = battle();
        for (int i = 0; i < enemies(phone); i++) {
            values(phone, 1, i)[8] = 500;
        }
        values(phone, 0, 0)[8] = 1;
        values(phone, 0, 1)[8] = 1;
        for (int i = 0; i < 6 && inBattle(phone); i++) {
            command(phone, 5);
            waitChoice(phone);
        }
        phone.waitState(12, 5000);
        assertFalse(inBattle(phone));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(21, phone.state());
    }

    @Test
    public void starSwitchesEncountersOnlyAfterNoEncounterWasBought() throws Exception {
        Phone phone = Phone.newGame();
        // '*' leaves encounters on until the no-encounter option is bought. The test fakes a paid
        // answer for purchase item 5, opens scene 20 and confirms twice, after which '*' turns
        // encounters off and shows the notice.
        phone.press('*');
        assertTrue((Boolean) phone.get("GameMain", "encounterEnabled"));
        phone.set("MessageScreen", "answerPaid", true);
        phone.set("PurchaseScreen", "selectedIndex", 5);
        phone.call(phone.type("GameMain"), "changeScene", 20);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(10);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        assertTrue((Boolean) phone.get("GameMain", "noEncounter"));
        phone.press('*');
        assertFalse((Boolean) phone.get("GameMain", "encounterEnabled"));
        assertEquals("不遇敌模式开启", ((String[]) phone.get("GameMain", "popupLines"))[0]);
    }
}

/*
 * Drives the in-game menu that the left soft key opens: moving between tabs, using skills, wearing
 * equipment, using bag items, the quest list, system entries and gaining experience. The helpers
 * read the first team's members from Palette.teams, each member's stat array "values", and the bag
 * counts in Palette.itemCounts; tests write straight into these arrays to set up a case before
 * pressing keys. menuState 0 to 4 are the five tabs and 5 to 9 their entered pages, so fire on tab
 * n gives n + 5, as the first test shows.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// The game menu: 角色, 装备, 物品, 任务, 系统.
public class MenuTest {
    private static Phone inMenu() throws Exception {
        Phone phone = Phone.newGame();
        phone.press(Phone.LEFT_SOFT);
        return phone;
    }

    private static int menuState(Phone phone) throws Exception {
        return phone.getInt("GameMain", "menuState");
    }

    private static Object member(Phone phone, int i) throws Exception {
        // Team 0 is the player's party; i picks a member in party order.
        return ((Object[][]) phone.get("Palette", "teams"))[0][i];
    }

    private static int stat(Phone phone, int member, int i) throws Exception {
        return ((int[]) phone.get(member(phone, member), "values"))[i];
    }

    /**
     * Writes into the member's live array, so the game sees the change at once with no key press.
     */
    private static void setStat(Phone phone, int member, int i, int v) throws Exception {
        ((int[]) phone.get(member(phone, member), "values"))[i] = v;
    }

    private static int[] bag(Phone phone) throws Exception {
        // Indexed by item id; each entry is how many of that item the party carries.
        return (int[]) phone.get("Palette", "itemCounts");
    }

    @Test
    public void theTabsMoveEnterAndBackOut() throws Exception {
        Phone phone = inMenu();
        assertEquals(0, menuState(phone));
        // Down and right move one tab forward: 0 to 1 to 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(2, menuState(phone));
        phone.press(Phone.UP);
        // Up and left move back and wrap: 2, 1, 0, then 4.
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(4, menuState(phone));
        phone.press(Phone.FIRE);
        assertEquals(9, menuState(phone));
        // Right soft leaves a page for its tab; on a tab, left soft enters the page as fire does.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, menuState(phone));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(9, menuState(phone));
        phone.press(Phone.RIGHT_SOFT);
        // A second right soft on a tab closes the menu.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("GameMain", "menuOpen"));
    }

    @Test
    public void aHealingSkillPaysItsMpAndHealsTheChosenMember() throws Exception {
        Phone phone = inMenu();
        phone.press(Phone.FIRE);
        assertEquals(5, menuState(phone));
        // Right moves the member choice from 0 to 1; left returns it to 0 before the page is
        // opened.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("GameMain", "selectedItem"));
        phone.press(Phone.LEFT);
        // Member 1's value 8, the amount this skill restores, is lowered to 30 so the heal can be
        // seen.
        setStat(phone, 1, 8, 30);
        phone.press(Phone.FIRE);
        // 疗伤术, the healing skill of 李青
        assertEquals(9 * 12, phone.listItems()[0]);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        // Fire picks the skill, down moves the target to member 1, fire heals: 30 becomes 70 and
        // member 0's value 13 drops to 30.
        phone.press(Phone.FIRE);
        assertEquals(70, stat(phone, 1, 8));
        assertEquals(30, stat(phone, 0, 13));
        // too little MP: nothing happens
        setStat(phone, 0, 13, 5);
        // With value 13 at 5 the skill cannot be paid for, so both values stay as they were.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(70, stat(phone, 1, 8));
        assertEquals(5, stat(phone, 0, 13));
    }

    @Test
    public void aMemberWithNoHealingSkillShowsAnEmptySkillPage() throws Exception {
        Phone phone = inMenu();
        // 郑秀秀 knows only 剑气, a skill for battle
        setStat(phone, 1, 29, 1);
        setStat(phone, 1, 30, 11);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.listItems().length);
        phone.press(Phone.DOWN);
        // Fire on the empty list opens no sub panel.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get(phone.get(phone.canvas(), "gameMain"), "subPanelOpen"));
        phone.press(Phone.RIGHT_SOFT);
        // Right soft leaves detail mode and returns to the member choice on page 5.
        assertFalse((Boolean) phone.get("GameMain", "detailMode"));
        assertEquals(5, menuState(phone));
    }

    @Test
    public void wearingArmourSwapsItWithTheBagAndRaisesDefence() throws Exception {
        Phone phone = inMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(6, menuState(phone));
        // Value 23 of member 0 starts at 10, the defence before anything is worn.
        assertEquals(10, stat(phone, 0, 23));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The list for member 0 offers only item 4.
        assertEquals("[4]", java.util.Arrays.toString(phone.listItems()));
        phone.press(Phone.FIRE);
        // Wearing item 4 sets value 3 to 4 and defence to 14; the item worn before, 3, goes back
        // into the bag.
        assertEquals(4, stat(phone, 0, 3));
        assertEquals(14, stat(phone, 0, 23));
        assertEquals(0, bag(phone)[4]);
        assertEquals(1, bag(phone)[3]);
    }

    @Test
    public void onlyTheRightMemberMayWearAStaff() throws Exception {
        Phone phone = inMenu();
        // One staff, item 2, is put in the bag for this case.
        bag(phone)[2] = 1;
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Member 0's list leaves the staff out, so it is empty.
        assertEquals(0, phone.listItems().length);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // Member 1 is offered the staff.
        assertEquals("[2]", java.util.Arrays.toString(phone.listItems()));
    }

    @Test
    public void medicineFromTheBagHealsAndEquipmentIsWorn() throws Exception {
        Phone phone = inMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, menuState(phone));
        // 装备 tab: 皮甲, worn by 李青 through the member choice
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(4, stat(phone, 0, 3));
        assertEquals(1, bag(phone)[3]);
        // 药物 tab: 金疮药
        phone.press(Phone.RIGHT);
        setStat(phone, 0, 8, 40);
        // Using the medicine on member 0 raises value 8 from 40 to 90 and leaves two in the bag.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(90, stat(phone, 0, 8));
        assertEquals(2, bag(phone)[6]);
    }

    @Test
    public void theQuestPageListsTheHandedQuests() throws Exception {
        Phone phone = inMenu();
        @SuppressWarnings("unchecked")
        Vector<Object> quests = (Vector<Object>) phone.get("Palette", "quests");
        // Two quests, ids 0 and 1, are put in the party's list by hand.
        quests.addElement(Integer.valueOf(0));
        quests.addElement(Integer.valueOf(1));
        // Two ups from tab 0 wrap round to tab 3.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(8, menuState(phone));
        phone.press(Phone.DOWN);
        // Two downs over a two-entry list stop at index 1.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameMain", "listIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, menuState(phone));
    }

    @Test
    public void systemReturnsToTheGameOrAsksBeforeTheMainMenu() throws Exception {
        Phone phone = inMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(9, menuState(phone));
        // Fire on the first system entry closes the menu and returns to play.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("GameMain", "menuOpen"));
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Up from the first entry wraps to the last one, which asks for confirmation in state 18
        // before the main menu.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(18, phone.state());
        // Right soft cancels the question and leaves page 9 open in state 7.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.state());
        assertEquals(9, menuState(phone));
        phone.press(Phone.FIRE);
        assertEquals(18, phone.state());
        // Left soft confirms and the game goes to the main menu, state 4.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, phone.state());
    }

    @Test
    public void experienceRaisesLevelsUpToTheCap() throws Exception {
        Phone phone = Phone.newGame();
        Object hero = member(phone, 0);
        // addExp returns how many levels the gain brought: 20 is not enough for one, 10 more makes
        // two.
        assertEquals(0, phone.call(hero, "addExp", 20));
        assertEquals(2, phone.call(hero, "addExp", 10));
        // After those two levels member 0's value 18 is 22.
        assertEquals(12 + 2 + 8, stat(phone, 0, 18));
        // A huge gain brings ten more levels and stops value 1 at 500; further experience then
        // adds none.
        assertEquals(10, phone.call(hero, "addExp", 100000));
        assertEquals(500, stat(phone, 0, 1));
        assertEquals(0, phone.call(hero, "addExp", 50));
        assertEquals(500, stat(phone, 0, 1));
    }
}

/*
 * Saves to a slot and loads it back, from the in-game menu, from the main menu's continue after
 * the emulator restarts with file-backed record stores, and from the game-over screen. save and
 * openLoad replay the key path through the 系统 tab; state 21 is the load screen, and a load passes
 * through state 5 before play resumes in state 7. Each test sets distinctive values, saves,
 * changes them, loads and compares. The game-over case borrows BattleTest's helpers to start and
 * lose a fight.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// Save, load and continue.
public class SaveTest {
    private static Object member(Phone phone, int i) throws Exception {
        return ((Object[][]) phone.get("Palette", "teams"))[0][i];
    }

    private static int[] values(Phone phone, int i) throws Exception {
        return (int[]) phone.get(member(phone, i), "values");
    }

    private static String[] slots(Phone phone) throws Exception {
        // One entry per slot; an empty slot shows the string "null".
        return (String[]) phone.get("GameMain", "saveTimes");
    }

    // 系统, 保存游戏, fire on the first slot, then back to the game
    private static void save(Phone phone) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Down and fire on the system page open the save screen, whose subIndex is 5.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(5, phone.getInt("GameMain", "subIndex"));
        // Fire saves into the first slot; right soft, up and fire then go back and pick the first
        // system entry, which returns to play.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("GameMain", "menuOpen"));
    }

    // 系统, 读取游戏: the load screen
    private static void openLoad(Phone phone) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Two downs reach the third system entry, which opens the load screen.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(21, phone.state());
    }

    @Test
    public void savingFillsTheChosenSlotWithItsTime() throws Exception {
        Phone phone = Phone.newGame();
        assertEquals("null", slots(phone)[0]);
        save(phone);
        // The slot now shows its save time as year-month-day hour:minute.
        assertTrue(slots(phone)[0].matches("\\d{4}-\\d+-\\d+ \\d+:\\d+"));
        assertEquals("null", slots(phone)[1]);
    }

    @Test
    public void loadingFromTheMenuRestoresEverySavedPart() throws Exception {
        Phone phone = Phone.newGame();
        phone.toChapterOne();
        phone.walk(Phone.RIGHT, 60);
        int x = phone.x();
        int y = phone.y();
        phone.set("Palette", "money", 1234);
        int[] bag = (int[]) phone.get("Palette", "itemCounts");
        bag[5] = 2;
        @SuppressWarnings("unchecked")
        Vector<Object> quests = (Vector<Object>) phone.get("Palette", "quests");
        quests.addElement(Integer.valueOf(1));
        byte[] flags = (byte[]) phone.get("Palette", "flags");
        // Each saved part gets a value unlike its start: position, money, bag, quests, flags,
        // experience, equipment value 3 and a learned skill.
        flags[2] = 1;
        phone.call(member(phone, 0), "addExp", 60);
        values(phone, 1)[3] = 4;
        phone.call(member(phone, 1), "learnSkill", 12);
        // Copies are taken because the game's own arrays are changed in place below; bag itself is
        // the game's array, so Arrays.fill clears it.
        int[] hero = values(phone, 0).clone();
        int[] xiu = values(phone, 1).clone();
        int[] savedBag = bag.clone();
        save(phone);
        // change everything again
        phone.walk(Phone.LEFT, 0);
        phone.waitState(7, 5000);
        assertEquals(0, phone.getInt("GameMain", "currentChapter"));
        phone.set("Palette", "money", 1);
        Arrays.fill(bag, 0);
        quests.removeAllElements();
        flags[2] = 0;
        values(phone, 0)[0] = 7;
        values(phone, 1)[29] = 0;
        openLoad(phone);
        // an empty slot does nothing
        phone.press(Phone.DOWN);
        // Slot 1 is empty, so fire keeps the load screen open.
        phone.press(Phone.FIRE);
        assertEquals(21, phone.state());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Loading shows state 5 briefly before play resumes in state 7.
        phone.waitState(5, 2000);
        phone.waitState(7, 5000);
        assertFalse((Boolean) phone.get("GameMain", "menuOpen"));
        assertEquals(1, phone.getInt("GameMain", "currentChapter"));
        assertEquals(x, phone.x());
        assertEquals(y, phone.y());
        assertEquals(1234, phone.getInt("Palette", "money"));
        assertArrayEquals(savedBag, (int[]) phone.get("Palette", "itemCounts"));
        assertEquals("[1]", phone.get("Palette", "quests").toString());
        assertEquals(1, ((byte[]) phone.get("Palette", "flags"))[2]);
        assertArrayEquals(hero, values(phone, 0));
        assertArrayEquals(xiu, values(phone, 1));
    }

    @Test
    public void theLoadScreenGoesBackWithRightSoft() throws Exception {
        Phone phone = Phone.newGame();
        openLoad(phone);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void continueLoadsTheSlotSavedBeforeTheEmulatorQuit() throws Exception {
        // Removing the emulator's home folder ensures no earlier records are on disk.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        // --rms file keeps record stores in files, so the save outlives the emulator.
        Phone phone = Phone.start("--rms", "file");
        phone.waitMenu();
        phone.press(Phone.FIRE);
        phone.waitState(7, 5000);
        while (phone.getInt("GameMain", "scrollY") > 220 - 6 * 25) {
            Thread.sleep(50);
        }
        phone.press(Phone.FIRE);
        phone.walk(Phone.DOWN, 100);
        int y = phone.y();
        phone.set("Palette", "money", 777);
        save(phone);
        // 系统, up to the last entry and left soft confirm take the game to the main menu.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, phone.state());
        // From the main menu these keys end the MIDlet, which destroyed confirms.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.destroyed());

        phone = Phone.start("--rms", "file");
        phone.waitMenu();
        // Down and fire on the main menu open the load screen; fire loads the first slot.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(21, phone.state());
        phone.press(Phone.FIRE);
        phone.waitState(5, 2000);
        phone.waitState(7, 5000);
        assertEquals(y, phone.y());
        assertEquals(777, phone.getInt("Palette", "money"));
        // After a load the prologue message is not shown again.
        assertFalse((Boolean) phone.get("GameMain", "messageOpen"));
    }

    private static void deleteAll(File f) {
        // Children are deleted first because File.delete does not remove a folder with entries; on
        // a file listFiles gives null.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    @Test
    public void theGameOverScreenLoadsTheSavedGame() throws Exception {
        Phone phone = Phone.newGame();
        save(phone);
        // Walking down to 240 leads into the encounter that BattleTest.encounter waits for.
        phone.walk(Phone.DOWN, 240);
        BattleTest.encounter(phone);
        for (int i = 0; i < BattleTest.enemies(phone); i++) {
            // Enemies get value 8 of 500 and both members 1, so the fight is lost.
            BattleTest.values(phone, 1, i)[8] = 500;
        }
        values(phone, 0)[8] = 1;
        values(phone, 1)[8] = 1;
        // At most six rounds of command 5, stopping early once the battle is over.
        for (int i = 0; i < 6 && BattleTest.inBattle(phone); i++) {
            BattleTest.command(phone, 5);
            BattleTest.waitChoice(phone);
        }
        // State 12 is the game-over screen; left soft there opens the load screen.
        phone.waitState(12, 5000);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(21, phone.state());
        phone.press(Phone.FIRE);
        phone.waitState(5, 2000);
        phone.waitState(7, 5000);
        // Value 8 is back at 120 and the leader at y 50, as saved at the start.
        assertEquals(120, values(phone, 0)[8]);
        assertEquals(50, phone.y());
    }
}

/*
 * Each test drives the game through a Phone helper that starts it, presses or holds keys, runs
 * frames and reads or calls members by class or object and name. The tests check the state number
 * and the menu's subIndex after each step. The menu has six items, 0 to 5, and wraps at both ends.
 * Help and about keep the item they were opened from when they return to the menu, which is state
 * 4. The confirm questions are state 13.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

// The logo screens, the main menu and the screens reached from it.
public class StartTest {
    @Test
    public void logosThenMainMenuCyclesItsSixItems() throws Exception {
        Phone phone = Phone.start();
        // Right after start the state is 24, before waitMenu reaches the menu.
        assertEquals(24, phone.state());
        phone.waitMenu();
        assertEquals(0, phone.getInt("GameMain", "subIndex"));
        // From item 0, Up wraps to the last item, 5, which shows that there are six items.
        phone.press(Phone.UP);
        assertEquals(5, phone.getInt("GameMain", "subIndex"));
        // Down twice from 5 wraps through 0 to 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameMain", "subIndex"));
        // Right moves forward the same way Down does, from 1 to 2.
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.getInt("GameMain", "subIndex"));
    }

    @Test
    public void helpAndAboutShowTheirLinesAndReturnToTheirItem() throws Exception {
        Phone phone = Phone.atMenu();
        // Three Downs from 0 select item 3, and Fire opens it as state 9.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(9, phone.state());
        Object list = phone.get("GameMain", "equipList");
        // '+' breaks the help text: its first line is 操作
        char[] item = ((char[][]) phone.get(list, "items"))[0];
        char[] lines = (char[]) phone.get(list, "charBuffer");
        // charBuffer holds a pair of start and count for each line. item[3] is the index of the
        // first line's pair, so new String(item, start, count) cuts that line out of the item's
        // chars.
        assertEquals("操作", new String(item, lines[item[3]], lines[item[3] + 1]));
        // Right soft leaves help, and subIndex is still 3.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.state());
        assertEquals(3, phone.getInt("GameMain", "subIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(10, phone.state());
        // a text taller than its window scrolls while Down is held
        phone.call(list, "setText", "1+2+3+4+5+6+7+8+9+10+11+12+13+14+15+16+17+18+19+20");
        phone.call(list, "recalculate");
        assertTrue(phone.getInt(list, "maxScroll") > 0);
        // Six frames of holding Down must move scrollOffset off 0.
        phone.hold(Phone.DOWN, 6);
        assertTrue(phone.getInt(list, "scrollOffset") > 0);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.state());
        assertEquals(4, phone.getInt("GameMain", "subIndex"));
    }

    private static String line(PagedTextList list, int item, int line) {
        char[] entry = list.items[item];
        int at = entry[3] + (line << 1);
        return new String(entry, list.charBuffer[at], list.charBuffer[at + 1]);
    }

    @Test
    public void aTextListKeepsTheLinesOfOneLineItemsOfReplacedItemsAndOfManyItems() throws Exception {
        Phone phone = Phone.atMenu();
        // The first argument, 20, is the item limit this test relies on.
        PagedTextList list = new PagedTextList(20, 0, (Font) phone.get("GameCanvas", "font"));
        list.setBounds(0, 0, 176, 200, 0);
        // marker 1: the whole text is one line; past 20 items the last one is replaced
        list.markerChar = 1;
        // There are 200 texts but only 20 items. Items 0 to 18 keep the first texts, and item 19
        // ends up holding the last one, "第199行".
        for (int i = 0; i < 200; i++) {
            list.setText("第" + i + "行");
        }
        assertEquals("第0行", line(list, 0, 0));
        assertEquals("第199行", line(list, 19, 0));
        // After 200 texts the buffer is 256 long, so the replaced items did not pile up in it.
        assertEquals(256, list.charBuffer.length);
        // twenty items of ten lines each
        list.clear();
        for (int i = 0; i < 20; i++) {
            list.setText(i + "\n1\n2\n3\n4\n5\n6\n7\n8\n9");
        }
        assertEquals("19", line(list, 19, 0));
        assertEquals("9", line(list, 19, 9));
    }

    @Test
    public void moreGamesAsksThenEndsTheLoopAndRequestsThePortal() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Item 2 asks first, and right soft answers it by going back to the menu.
        assertEquals(13, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.state());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Left soft goes ahead here. It clears running at once, and the MIDlet is destroyed only
        // after some frames.
        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.get("GameCanvas", "running"));
        phone.frames(5);
        assertTrue(phone.destroyed());
    }

    @Test
    public void exitAsksThenTheGoodbyeScreenEndsTheMidlet() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(13, phone.state());
        // On this question the soft keys are swapped compared with more games: left soft goes back
        // to the menu.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, phone.state());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        // Going ahead gives the goodbye screen, state 23, and the MIDlet is still alive.
        assertEquals(23, phone.state());
        assertFalse(phone.destroyed());
        // A second right soft and a few frames end the MIDlet.
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(5);
        assertTrue(phone.destroyed());
    }
}

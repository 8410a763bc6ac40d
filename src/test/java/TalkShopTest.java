/*
 * The tests start a new game, walk the player with timed key holds and check the shared game
 * fields for dialogue, chests, quests, the shop and the purchase screen. The walk helpers and
 * Palette.nearby decide which thing Fire acts on. atShop and shortOfMoney build on each other:
 * first the shop at state 16, then the purchase screen at state 20 with 200 money. This lets the
 * paid and unpaid purchase tests start from the same point.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// Talking, chests, quests, the shop and the purchase screen.
public class TalkShopTest {
    /**
     * itemCounts is indexed by item number. The chest test uses item 7 and the shop test uses item
     * 1.
     */
    private static int[] bag(Phone phone) throws Exception {
        return (int[]) phone.get("Palette", "itemCounts");
    }

    private static boolean talking(Phone phone) throws Exception {
        // This flag stays true while a dialogue page is shown, and the Fire loops below run until
        // it clears.
        return (Boolean) phone.get("GameMain", "dialogueOpen");
    }

    @Test
    public void theSmithTalksPageByPageWithHisBubbleAndATapOrRightSoftToo() throws Exception {
        Phone phone = Phone.newGame();
        // Walking right 200 from the start puts the smith, kind 3, in nearby.
        phone.walk(Phone.RIGHT, 200);
        Object smith = phone.get("Palette", "nearby");
        assertEquals(3, phone.getInt(smith, "kind"));
        phone.press(Phone.FIRE);
        assertTrue(talking(phone));
        // While he talks the player cannot move, and control comes back after the last page.
        assertFalse((Boolean) phone.get("Game", "playerControl"));
        assertTrue((Boolean) phone.get(smith, "overlayVisible"));
        int presses = 0;
        // The cap of 10 presses makes a dialogue that never closes fail on the count instead of
        // hanging the test.
        while (talking(phone) && presses < 10) {
            phone.press(Phone.FIRE);
            presses++;
        }
        // three lines, the first two pages long
        assertEquals(4, presses);
        assertTrue((Boolean) phone.get("Game", "playerControl"));
        // a tap on him opens it again; right soft closes it at once
        int x = 120 - phone.getInt("Game", "cameraX");
        int y = 56 - 12 - phone.getInt("Game", "cameraY");
        // A tap is a press and a release, with frames run between and after so the game sees both.
        phone.display().pointerPressed(x, y);
        phone.frames(3);
        phone.display().pointerReleased(x, y);
        phone.frames(2);
        assertTrue(talking(phone));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(talking(phone));
        assertTrue((Boolean) phone.get("Game", "playerControl"));
    }

    @Test
    public void aLineWithAnRThatPicksNoColourPagesAndCloses() throws Exception {
        Phone phone = Phone.newGame();
        ((String[]) phone.get("GameMain", "texts"))[172] = "Harry说：最近山贼很多，出门要小心r";
        phone.walk(Phone.RIGHT, 200);
        phone.press(Phone.FIRE);
        int presses = 0;
        while (talking(phone) && presses < 10) {
            phone.press(Phone.FIRE);
            presses++;
        }
        assertEquals(4, presses);
    }

    @Test
    public void theChestGivesItsItemOnce() throws Exception {
        Phone phone = Phone.newGame();
        // This route, with its 40-frame wait, ends next to the chest, kind 2.
        phone.walk(Phone.DOWN, 184);
        phone.walk(Phone.RIGHT, 128);
        phone.walk(Phone.UP, 170);
        phone.frames(40);
        phone.walk(Phone.LEFT, 300);
        assertEquals(2, phone.getInt(phone.get("Palette", "nearby"), "kind"));
        assertEquals(2, bag(phone)[7]);
        phone.press(Phone.FIRE);
        // The first Fire adds one of item 7 (2 to 3) and opens dialogue 0.
        assertEquals(3, bag(phone)[7]);
        assertEquals(0, phone.getInt("GameMain", "dialogueIndex"));
        phone.press(Phone.FIRE);
        assertFalse(talking(phone));
        // A second opening gives no item and shows dialogue 4 instead.
        phone.press(Phone.FIRE);
        assertEquals(3, bag(phone)[7]);
        // 箱子是空的
        assertEquals(4, phone.getInt("GameMain", "dialogueIndex"));
    }

    @Test
    public void theOldManHandsHisQuestOnce() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.DOWN, 80);
        phone.walk(Phone.RIGHT, 200);
        phone.walk(Phone.UP, 70);
        // The old man is kind 4, and three Fires page through his talk.
        assertEquals(4, phone.getInt(phone.get("Palette", "nearby"), "kind"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertFalse(talking(phone));
        // When the talk closes, a popup announces the new quest, and quest 0 is added to the
        // vector.
        assertTrue((Boolean) phone.get("GameMain", "popupActive"));
        assertEquals("任务更新", phone.get("GameMain", "popupTitle"));
        assertEquals("寻找师父", ((String[]) phone.get("GameMain", "popupLines"))[0]);
        Vector<?> quests = (Vector<?>) phone.get("Palette", "quests");
        assertEquals("[0]", quests.toString());
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("GameMain", "popupActive"));
        // Talking to him again adds no second quest and shows no popup.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(1, quests.size());
        assertFalse((Boolean) phone.get("GameMain", "popupActive"));
    }

    private static Phone atShop() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.DOWN, 110);
        // Fire beside the counter opens the shop as state 16.
        phone.press(Phone.FIRE);
        assertEquals(16, phone.state());
        return phone;
    }

    @Test
    public void theShopSellsAtItsPriceAndBuysBackAtHalf() throws Exception {
        Phone phone = atShop();
        // menuState 4 is the buy list. Two Fires buy item 1 for 120, so money goes 500 to 380.
        assertEquals(4, phone.getInt("GameMain", "menuState"));
        assertEquals(500, phone.getInt("Palette", "money"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(380, phone.getInt("Palette", "money"));
        assertEquals(1, bag(phone)[1]);
        phone.press(Phone.RIGHT);
        // Right switches to the sell list, menuState 5. Selling back gives half of 120, so money
        // goes 380 + 60 = 440.
        assertEquals(5, phone.getInt("GameMain", "menuState"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(440, phone.getInt("Palette", "money"));
        assertEquals(0, bag(phone)[1]);
        phone.press(Phone.RIGHT_SOFT);
        // Right soft leaves the shop to state 7 and gives control back.
        assertEquals(7, phone.state());
        assertTrue((Boolean) phone.get("Game", "playerControl"));
    }

    // buys the horse (300) once, then asks again with 200 left
    private static Phone shortOfMoney() throws Exception {
        Phone phone = atShop();
        // Four Downs pick the horse. Buying it once takes 500 − 300 = 200, and the next buy falls
        // short.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(200, phone.getInt("Palette", "money"));
        phone.press(Phone.FIRE);
        assertEquals("金钱不足", ((String[]) phone.get("GameMain", "popupLines"))[0]);
        assertEquals(16, phone.state());
        // Dismissing the shortage popup opens the purchase screen, state 20, with entry 6
        // selected.
        phone.press(Phone.FIRE);
        assertEquals(20, phone.state());
        assertEquals(6, phone.getInt("PurchaseScreen", "selectedIndex"));
        return phone;
    }

    @Test
    public void tooLittleMoneyOpensThePurchaseScreenWhichFailsUnpaid() throws Exception {
        Phone phone = shortOfMoney();
        // Left soft sends, which is state 1. After MessageScreen's delayed answer the state is 2,
        // the failure.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.getInt("PurchaseScreen", "state"));
        phone.frames(10);
        assertEquals(2, phone.getInt("PurchaseScreen", "state"));
        // Left soft on the failure sends again.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.getInt("PurchaseScreen", "state"));
        phone.frames(10);
        // Right soft gives up and goes back to the shop with money unchanged.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.state());
        assertEquals(200, phone.getInt("Palette", "money"));
    }

    @Test
    public void aPaidPurchaseAddsTheMoney() throws Exception {
        Phone phone = shortOfMoney();
        // With answerPaid set, MessageScreen answers 3. After the frames the screen reads 4 and
        // money is 200 + 10000 = 10200.
        phone.set("MessageScreen", "answerPaid", true);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(10);
        assertEquals(4, phone.getInt("PurchaseScreen", "state"));
        assertEquals(10200, phone.getInt("Palette", "money"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(16, phone.state());
    }
}

/*
 * Starts the game through Phone, presses keys and then reads the game's own fields by reflection
 * to check new game, sprite sheets, walking, doors, chapter exits, pause and the game menu. Each
 * test launches a fresh emulator with Phone.atMenu or Phone.newGame, so no state carries over
 * between tests. GameMain.gameState 4 is the main menu that Phone.waitMenu waits for, and 7 is the
 * state play runs in. Waits are counted in 70 ms frames, so every assertion comes after enough
 * frames for the game loop to have reacted to a key.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

// New game: loading, the map, walking, doors, chapter exits, pause and the game menu.
public class MapTest {
    @Test
    public void newGameLoadsChapterZeroWithTheLeaderAtTheStart() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.FIRE);
        // Fire on the main menu starts a new game; the loading bar may take up to five seconds
        // before state 7.
        phone.waitState(7, 5000);
        assertEquals(0, phone.getInt("GameMain", "currentChapter"));
        assertEquals(50, phone.x());
        assertEquals(50, phone.y());
        // teamSizes[0] of 2 means the first team starts with two members.
        assertEquals(2, ((int[]) phone.get("Palette", "teamSizes"))[0]);
    }

    @Test
    public void sheetsReadOneByteACallMatchTheGamesOwn() throws Exception {
        Phone phone = Phone.atMenu();
        Object[] sheets = (Object[]) phone.get("GameMain", "sheets");
        // The bulk read is capped at one byte per call, so the loader gets many short reads; the
        // sheets it builds must still equal the ones the game loaded itself.
        DataInputStream in = new DataInputStream(new FilterInputStream(MapTest.class.getResourceAsStream("/res/a")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // The sheets are read one after another from the same stream, in the order of
        // GameMain.sheets.
        for (Object gameSheet : sheets) {
            Object sheet = phone.type("SpriteSheet").newInstance();
            phone.call(sheet, "load", in);
            for (String field : new String[] { "imageId", "regionData", "frames", "anchors", "sequences", "offsets" }) {
                // Wrapping both values in one-element arrays lets Arrays.deepEquals compare
                // primitive arrays, nested arrays and plain values alike; the field name becomes
                // the failure message.
                assertTrue(field, Arrays.deepEquals(new Object[] { phone.get(gameSheet, field) }, new Object[] { phone.get(sheet, field) }));
            }
        }
    }

    @Test
    public void aSpriteClaimingItsOwnPlacementLeavesTheFreeListAlone() throws Exception {
        Phone phone = Phone.newGame();
        // chapter 0's four placements are all spawned at the start, so none is free
        assertEquals(-1, phone.getInt("Sprite", "freePlacementHead"));
        // placements[0][0] holds the pool index of the sprite spawned for placement 0, so this
        // fetches that sprite.
        Object sprite = ((Object[]) phone.get("Sprite", "pool"))[((short[][]) phone.get("Sprite", "placements"))[0][0]];
        // A claim on its own placement succeeds, keeps placementIndex 0 and pushes nothing onto
        // the free list.
        assertTrue((Boolean) phone.call(sprite, "claimPlacement"));
        assertEquals(-1, phone.getInt("Sprite", "freePlacementHead"));
        assertEquals(0, phone.getInt(sprite, "placementIndex"));
    }

    @Test
    public void theProloguesScrollsThenFireStartsPlay() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.FIRE);
        phone.waitState(7, 5000);
        // The prologue opens as a message whose lines scroll up from below.
        assertTrue((Boolean) phone.get("GameMain", "messageOpen"));
        String[] lines = (String[]) phone.get("GameMain", "scrollLines");
        assertEquals("天下大乱，群雄并起。", lines[0]);
        // fire does nothing until the text has scrolled in
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("GameMain", "messageOpen"));
        // The text is fully in once scrollY falls to 220 minus 25 per line; with six lines that
        // bound is 70, the same one Phone.newGame uses.
        while (phone.getInt("GameMain", "scrollY") > 220 - lines.length * 25) {
            Thread.sleep(50);
        }
        // The left soft key also closes the prologue once it has scrolled in.
        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.get("GameMain", "messageOpen"));
        // Moving down proves that control has passed to the player.
        phone.hold(Phone.DOWN, 5);
        assertTrue(phone.y() > 50);
    }

    @Test
    public void walkingMovesTheLeaderWhichWallsAndPeopleStop() throws Exception {
        Phone phone = Phone.newGame();
        // The character code of '6' is sent as a key code and moves the leader right as the right
        // key does.
        phone.hold('6', 5);
        assertTrue(phone.x() > 50);
        // walk stops early here: once x has not changed for 600 ms it releases the key.
        phone.walk(Phone.RIGHT, 200);
        // the smith at x 120 stands in the way (his box begins at 112, the leader's is 6 wide)
        assertEquals(106, phone.x());
        // and the camera has followed
        assertEquals(106 - 88, phone.getInt("Game", "cameraX"));
        // Twenty frames of up is more than enough to reach the wall, so the y checked is where the
        // wall stops the leader.
        phone.hold(Phone.UP, 20);
        // the wall row 0 ends at y 16; the leader's feet box is 6 high
        assertEquals(22, phone.y());
    }

    @Test
    public void aDoorWipesAndPutsTheLeaderAtItsTarget() throws Exception {
        Phone phone = Phone.newGame();
        // This route ends in the doorway; walking up into it starts the wipe.
        phone.walk(Phone.DOWN, 184);
        phone.walk(Phone.RIGHT, 120);
        phone.walk(Phone.UP, 170);
        // wipeX is -1 while no wipe runs, so a value of 0 or more means the door's wipe has begun
        // and control is taken away.
        assertTrue(phone.getInt("GameMain", "wipeX") >= 0);
        assertFalse((Boolean) phone.get("Game", "playerControl"));
        // Forty frames, about 2.8 s, let the wipe finish and the leader be placed.
        phone.frames(40);
        assertEquals(-1, phone.getInt("GameMain", "wipeX"));
        assertEquals(320, phone.x());
        assertEquals(56, phone.y());
        assertTrue((Boolean) phone.get("Game", "playerControl"));
        // the chest in the house, now in view, has been spawned
        assertTrue(((short[][]) phone.get("Sprite", "placements"))[3][0] >= 0);
    }

    @Test
    public void chapterExitsLoadTheOtherMapAndBack() throws Exception {
        Phone phone = Phone.newGame();
        // Phone.toChapterOne walks out through chapter 0's exit and waits for play to resume.
        phone.toChapterOne();
        assertEquals(1, phone.getInt("GameMain", "currentChapter"));
        assertEquals(24, phone.x());
        assertEquals(122, phone.y());
        // Walking left to 0 reaches chapter 1's left exit; walk releases when the leader stops or
        // loading clears it.
        phone.walk(Phone.LEFT, 0);
        phone.frames(10);
        phone.waitState(7, 5000);
        assertEquals(0, phone.getInt("GameMain", "currentChapter"));
        // The leader comes back at 360, 226, on the stretch toChapterOne walks down to and along
        // before it leaves chapter 0.
        assertEquals(360, phone.x());
        assertEquals(226, phone.y());
    }

    @Test
    public void hidingTheCanvasPausesUntilAKey() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.DOWN, 100);
        int y = phone.y();
        // as a phone hides the game for a call: another screen is made current, then the game again
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.midlet);
        javax.microedition.lcdui.Displayable canvas = display.getCurrent();
        display.setCurrent(new javax.microedition.lcdui.Form("来电"));
        // Three frames with the form current give the canvas time to notice it was hidden.
        phone.frames(3);
        display.setCurrent(canvas);
        phone.frames(3);
        // State 100 is the pause the game enters after being hidden and shown again.
        assertEquals(100, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(7, phone.state());
        // The leader has not moved, so play did not continue while paused.
        assertEquals(y, phone.y());
    }

    @Test
    public void leftSoftOpensTheGameMenuAndRightSoftClosesIt() throws Exception {
        Phone phone = Phone.newGame();
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("GameMain", "menuOpen"));
        assertFalse((Boolean) phone.get("Game", "playerControl"));
        // With the menu open and player control off, holding down leaves the leader at y 50.
        phone.hold(Phone.DOWN, 5);
        assertEquals(50, phone.y());
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("GameMain", "menuOpen"));
        assertTrue((Boolean) phone.get("Game", "playerControl"));
    }
}

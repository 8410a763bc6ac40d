/*
 * Runs the game's CMidlet inside MicroEmulator's Headless runner and lets tests press keys, wait
 * and reach into the game's fields and methods by reflection. start stops the previous game,
 * launches a new one and polls MIDletBridge until a fresh CMidlet is current; its class loader is
 * kept so that every later class lookup, and so every static field read, belongs to that run. Key
 * events go through the emulator's DisplayAccess, and waits are counted in frames of 70 ms sleeps.
 * The static `last` holds the current run, so only one game runs at a time.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game's CMidlet inside MicroEmulator (no display) and drives it with the phone's key codes.
final class Phone {
    /**
     * These codes are passed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    MIDlet midlet;
    /**
     * type resolves class names through this loader, so static fields are read from this run's
     * classes.
     */
    ClassLoader loader;

    private static Phone last;

    // each test starts the game afresh: the last one is ended first, and its classes are dropped
    static Phone start(String... options) throws Exception {
        if (last != null && !last.destroyed()) {
            // Clearing running lets the game loop end; 300 ms gives it time to do so before the
            // next launch.
            last.set("GameCanvas", "running", false);
            Thread.sleep(300);
        }
        // The MIDlet current before launch is kept so the loop below can tell the new one apart.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // Options go first and the MIDlet class last: start("--rms", "file") passes --rms file
        // CMidlet.
        args[options.length] = "CMidlet";
        Headless.main(args);
        Phone phone = new Phone();
        // Polls every 20 ms, with no time limit, until a different MIDlet is current and it is a
        // CMidlet.
        while ((phone.midlet = MIDletBridge.getCurrentMIDlet()) == before || !phone.midlet.getClass().getName().equals("CMidlet")) {
            Thread.sleep(20);
        }
        last = phone;
        phone.loader = phone.midlet.getClass().getClassLoader();
        return phone;
    }

    // starts the game and waits for the main menu
    static Phone atMenu() throws Exception {
        Phone phone = start();
        phone.waitMenu();
        return phone;
    }

    // the last logo frame sleeps 1.5 s after it opens the menu
    void waitMenu() throws Exception {
        // Up to 20 s for the logos, then 1.7 s covers the 1.5 s sleep with some margin.
        waitState(4, 20000);
        Thread.sleep(1700);
    }

    // 新游戏: the loading bar, then the prologue, closed with fire once it has scrolled in
    static Phone newGame() throws Exception {
        Phone phone = atMenu();
        phone.press(FIRE);
        phone.waitState(7, 5000);
        // Six prologue lines give a bound of 220 - 150 = 70 for a fully scrolled text.
        while (phone.getInt("GameMain", "scrollY") > 220 - 6 * 25) {
            Thread.sleep(50);
        }
        phone.press(FIRE);
        return phone;
    }

    Object canvas() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    // the list a menu page shows (GameMain.listItems)
    int[] listItems() throws Exception {
        // gameMain is an instance field of the canvas, unlike the statics read elsewhere.
        return (int[]) get(get(canvas(), "gameMain"), "listItems");
    }

    Object leader() throws Exception {
        return get("Palette", "leader");
    }

    int x() throws Exception {
        return getInt(leader(), "pixelX");
    }

    int y() throws Exception {
        return getInt(leader(), "pixelY");
    }

    // holds a direction until the leader passes the coordinate (or stops)
    void walk(int key, int to) throws Exception {
        boolean horizontal = key == LEFT || key == RIGHT;
        // sign is +1 for right and down, -1 for left and up, so one test covers both ways.
        int sign = key == RIGHT || key == DOWN ? 1 : -1;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 8000;
        // This local last is the last coordinate seen, not the static game.
        int last = Integer.MIN_VALUE;
        long still = System.currentTimeMillis();
        // Gives up after 8 s, or when the leader is gone.
        while (System.currentTimeMillis() < end && leader() != null) {
            int at = horizontal ? x() : y();
            // Passed when (at - to) * sign is not negative: walking right to 200 from x 106 gives
            // -94 and walking goes on.
            if ((at - to) * sign >= 0) {
                break;
            }
            if (at != last) {
                last = at;
                still = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - still > 600) {
                break;
            }
            Thread.sleep(10);
        }
        display().keyReleased(key);
        // Two frames after release let the game act on it before the caller reads positions.
        frames(2);
    }

    // from the start of chapter 0 through its exit to chapter 1
    void toChapterOne() throws Exception {
        walk(DOWN, 184);
        walk(RIGHT, 352);
        walk(DOWN, 226);
        walk(RIGHT, 380);
        // The last step walks into the exit, so this waits for the next chapter to finish loading.
        waitState(7, 5000);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        // A press is the key held for three frames.
        hold(key, 3);
    }

    void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        // No release is sent if the key ended the MIDlet, since its display would then belong to
        // no running game.
        if (!destroyed()) {
            display().keyReleased(key);
        }
        frames(2);
    }

    void frames(int n) throws InterruptedException {
        // One frame is taken as 70 ms; all waits in frames rest on this.
        Thread.sleep(n * 70L);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // true runs static initialisers if the class is not yet loaded.
        return Class.forName(name, true, loader);
    }

    Field field(Class<?> c, String name) throws Exception {
        // Searches up the superclass chain so inherited fields are found, and opens private ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(String cls, String name) throws Exception {
        // A null receiver reads a static field.
        return field(type(cls), name).get(null);
    }

    Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    int getInt(String cls, String name) throws Exception {
        // Going through Number accepts byte, short, int and long fields alike.
        return ((Number) get(cls, name)).intValue();
    }

    int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    Object call(Object target, String name, Object... args) throws Exception {
        // A Class as target means a static method, invoked with no receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only; the first such method found, from the
                // class upward, is called, with boxed arguments unboxed by invoke.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return getInt("GameMain", "gameState");
    }

    void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms; on timeout the failure names the state actually reached.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(50);
        }
    }

    boolean destroyed() {
        // True once some other MIDlet, or none, is current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}

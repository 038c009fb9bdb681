import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built game from its JAD in MicroEmulator's headless
 * host, as a user's phone would, and reaches the game's classes through the
 * MIDlet class loader that MicroEmulator gives them.
 */
public class GameHost {
    /**
     * Relative to the working directory; the game must be built first.
     */
    static final String JAD = "target/table-service.jad";

    final MIDlet midlet;
    final ClassLoader loader;

    private GameHost(MIDlet midlet) {
        this.midlet = midlet;
        // The game's classes are looked up through this loader, not the test classpath.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game from the built JAD with extra JAD lines, waits for the main menu. */
    static GameHost start(String... extraJadLines) throws Exception {
        return launch(new String[0], extraJadLines);
    }

    /** Like start, but MicroEmulator keeps the record store in files (Headless keeps it in memory). */
    static GameHost startWithFileStore() throws Exception {
        return launch(new String[] {"--rms", "file"});
    }

    private static GameHost launch(String[] emulatorArgs, String... extraJadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        List<String> lines = Files.readAllLines(new File(JAD).toPath());
        FileWriter out = new FileWriter(jad);
        for (String line : lines) {
            if (line.startsWith("MIDlet-Jar-URL:")) {
                // The temporary JAD lives elsewhere, so the jar is given as an absolute file URI.
                // 15 is the length of "MIDlet-Jar-URL:".
                line = "MIDlet-Jar-URL: " + new File("target", line.substring(15).trim()).getAbsoluteFile().toURI();
            }
            out.write(line + "\n");
        }
        for (String line : extraJadLines) {
            out.write(line + "\n");
        }
        out.close();
        // The previous MIDlet is kept so the loop waits for a new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = Arrays.copyOf(emulatorArgs, emulatorArgs.length + 1);
        args[emulatorArgs.length] = jad.getAbsolutePath();
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        // Polls until a MIDlet of the game's class replaces it, for up to 20 s.
        while (MIDletBridge.getCurrentMIDlet() == before
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game_DINER2_1P")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        GameHost host = new GameHost(MIDletBridge.getCurrentMIDlet());
        host.waitFor("main menu", () -> host.i("Game", "screenMode") == 1 && host.i("Game", "state") == 0);
        return host;
    }

    Field field(String cls, String name) throws Exception {
        // true runs the class's static initialisers.
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) {
        try {
            // null as the target reads static fields only.
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String cls, String name) {
        // Number accepts byte, short and int fields alike.
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * Calls a method of the game (static, or on the instance given first) whose parameters fit
     * the arguments, through a method handle.
     */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            m.setAccessible(true);
            MethodHandle h = MethodHandles.lookup().unreflect(m);
            // An instance method's handle takes the receiver as its first parameter, so it is
            // counted in args.
            boolean fits = m.getName().equals(name) && h.type().parameterCount() == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                // wrap() lets an Integer fit an int parameter. null fits any parameter type. The
                // first fitting method wins, and getDeclaredMethods has no fixed order.
                fits = args[i] == null || h.type().wrap().parameterType(i).isInstance(args[i]);
            }
            if (fits) {
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Presses and releases a key on the game's canvas, then lets the game run a few frames. */
    void press(int keyCode) throws Exception {
        Object canvas = get("Game", "canvas");
        // Canvas declares these methods protected; invoking them on the canvas runs the game's
        // overrides.
        Method pressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        released.invoke(canvas, keyCode);
        // Gives the game time to act on the key.
        Thread.sleep(350);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}

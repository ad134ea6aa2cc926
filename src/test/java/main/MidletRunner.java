package main;

import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game in MicroEmulator with no window (240×320) and runs the test class inside the
 * emulator's MIDlet class loader, the only one that finds the game's resources as a phone does.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws Exception {
        // JUnit runs the copy of the test class defined by the MIDlet loader, so its references to
        // game classes reach the statics of the running game.
        super(loadInMidlet(testClass));
    }

    private static Class<?> loadInMidlet(Class<?> testClass) throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "main.cMIDlet" });
        MIDlet midlet = null;
        // Polls up to 200 times at 50 ms, about ten seconds. If no MIDlet appears, midlet stays
        // null and the next line throws a NullPointerException.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // JUnit's own classes must stay those of the runner
        try (JarFile junit = new JarFile(Test.class.getProtectionDomain().getCodeSource().getLocation().getPath())) {
            for (Enumeration<java.util.jar.JarEntry> e = junit.entries(); e.hasMoreElements();) {
                String name = e.nextElement().getName();
                if (name.endsWith(".class")) {
                    // 6 is the length of ".class", so "org/junit/Test.class" becomes
                    // "org.junit.Test".
                    loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        URL tests = testClass.getProtectionDomain().getCodeSource().getLocation();
        // Lets the MIDlet loader find the test classes themselves.
        loader.addURL(tests);
        return loader.loadClass(testClass.getName());
    }
}

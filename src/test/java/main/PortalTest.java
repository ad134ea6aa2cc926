package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Title item 3 opens the portal and ends the game. MicroEmulator Headless answers MIDlet.platformRequest by
 * only reporting the URL through Message.info (no browser, no connection): the test listens there.
 */
@RunWith(MidletRunner.class)
public class PortalTest {

    /**
     * Volatile because the listener may run on a different thread from the test's polling.
     */
    static volatile String request;

    /** The emulator's own Message class is the system class loader's (the MIDlet loader would load a second copy). */
    static void listen() throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Class<?> listener = system.loadClass("org.microemu.app.ui.MessageListener");
        // The proxy is defined in the system loader, so it implements the same MessageListener
        // that Message.addListener accepts.
        Object l = Proxy.newProxyInstance(system, new Class<?>[] { listener }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // args[2] is the message text. Only messages containing "URL" are kept, so other
                // info messages do not end the wait.
                if (m.getName().equals("showMessage") && args[2] != null && ((String) args[2]).indexOf("URL") >= 0) {
                    request = (String) args[2];
                }
                return null;
            }
        });
        system.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, l);
    }

    @Test
    public void portalRequestsTheSiteThenExits() throws Exception {
        listen();
        Player.toTitle();
        BootTest.titleKey(Player.DOWN);
        BootTest.titleKey(Player.RIGHT);
        assertEquals(3, GameState2.menuState);
        // Nothing has been requested before the pick, so a later value can only come from item 3.
        assertNull(request);
        ExitTest.pick();
        Player.waitUntil("the platform request", new Player.Until() {
            public boolean done() {
                return request != null;
            }
        });
        // screenState -1 after the request means the game has ended.
        assertEquals(-1, GameState2.screenState);
        assertTrue(request, request.endsWith("http://g.uc.cn"));
    }
}

package main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	protected final void paint(Graphics g) {
		cMIDlet.world.render(g);
	}

    // The Display object associated with the MIDlet.
    Display display;

    // Pointer coordinates, cleared on pointer release.
    private int     pointerX;
    private int     pointerY;

    private int    lastPointerX;
    private int    lastPointerY;

	public GameCanvas() {
        // Request full-screen mode.
        setFullScreenMode(true);

        display = Display.getDisplay(cMIDlet.instance);
	}

	public final void run() {
        cMIDlet.world.runLoop();
	}

	// The standard J2ME keypress event. When key queueing is enabled, the previously held key is kept
	// so it can be restored when the new key is released.
	public final void keyPressed(int keyCode) {
		if (GameState2.inputLock > 0) {
			return;
		}

		int mask = GameScreen.keyToMask(keyCode);
		// Only one earlier key is remembered: nothing is queued if no key was down, if the same
		// key is pressed again, or if a key is already queued.
		if (GameState2.keyQueueEnabled && !(GameState2.keyState == 0 || GameState2.keyState == mask || GameState2.queuedKey != 0)) {
			GameState2.queuedKey = GameState2.keyState;
		}
		// keyState holds one key at a time; the new key replaces whatever was held.
		GameState2.keyState = mask;
	}

	// The standard J2ME keyrelease event. Restores a queued key if one was held before the released one.
	public final void keyReleased(int keyCode) {
		int mask = GameScreen.keyToMask(keyCode);
        // If the released key is part of heldKeys
		if ((GameState2.heldKeys & mask) != 0) {
            // Remove the released key from keyState
			GameState2.keyState &= ~mask;
			if (GameState2.keyQueueEnabled && GameState2.queuedKey != 0) {
                // The keyState set to the last queued key (the key the user held before the second one).
				GameState2.keyState = GameState2.queuedKey;
				GameState2.queuedKey = 0;
				return;
			}
		} else {
			if (GameState2.keyQueueEnabled && GameState2.queuedKey != 0) {
                // Drop the queued key
				GameState2.queuedKey = 0;
				return;
			}
            // Record the released key's bitmask
			GameState2.keyPressedBits |= mask;
		}
	} 

    // Touch press events; ignored while input is locked.
	protected final void pointerPressed(int x, int y) {
		if (GameState2.inputLock > 0) {
			return;
		}
	}
	
	// Touch release events.
	protected final void pointerReleased(int x, int y) {
		if (x <= 0 || y <= 0 || x >= 0 || y >= 0) {
			return;
		}
		this.pointerX = this.pointerY = this.lastPointerX = this.lastPointerY = 0;
		this.keyReleased(0);
	}

	/**
	 * Pausing on hide and resuming on show keep the game from running while the canvas is not
	 * visible.
	 */
	protected final void hideNotify() {
        GameScreen.pauseGame();
	}

	protected final void showNotify() {
        GameScreen.resumeGame();
	}
}

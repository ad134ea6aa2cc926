/*
 * Entry point of the app: the constructor creates the canvas and game screen, and the lifecycle
 * callbacks start, pause, resume or close the canvas according to GameState2.suspended.
 */
package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
   static cMIDlet instance;
   static GameCanvas canvas;
   public static GameScreen world;

   public cMIDlet() {
      instance = this;
      canvas = new GameCanvas();
      world = new GameScreen();
   }

   public void startApp() {
      // On a first start the canvas is shown and its loop thread begins; when suspended,
      // showNotify resumes instead.
      if(!GameState2.suspended) {
         canvas.display.setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         canvas.showNotify();
      }

   }

   public void pauseApp() {
      if(!GameState2.suspended) {
         canvas.hideNotify();
      }

   }

   public void destroyApp(boolean unconditional) {
      canvas.display.setCurrent(null);
      // A negative screen state opens the website before the app exits.
      if(GameState2.screenState < 0) {
         RewardShop.openWebsite();
      }

      this.notifyDestroyed();
   }
}

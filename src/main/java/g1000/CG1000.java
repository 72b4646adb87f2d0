/*
 * Entry point of the MIDlet. On the first start it stores itself in the static midlet field and
 * shows a splash canvas. That canvas runs its own thread, which polls the engine's loadProgress
 * and paints a progress bar while the engine loads. When progress reaches 100, the same thread
 * finishes loading and puts the engine on screen. Later starts resume the engine and restart its
 * loop instead of loading again.
 */
package g1000;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

public class CG1000 extends MIDlet {
	private Display display;
	public static MIDlet midlet;
	public GameEngine engine;

	public void startApp() {
		// A null engine marks the first launch; after a pause, startApp is called again and takes
		// the resume path below.
		if (engine == null) {
			midlet = this;
			display = Display.getDisplay(this);
			LoadingCanvas loading = new LoadingCanvas();
			// The polling thread starts before engine is assigned, so run() must tolerate a null
			// engine for a short time.
			loading.start();
			display.setCurrent(loading);
			engine = new GameEngine();
			engine.startLoading();
			return;
		}
		engine.resume();
		engine.startLoop();
		display.setCurrent(engine);
	}

	public void pauseApp() {
		engine.pause();
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	/**
	 * Relies on midlet having been set by the first startApp call.
	 */
	public static void exitMidlet() {
		midlet.notifyDestroyed();
	}

	public static Display getDisplay(CG1000 cg) {
		return cg.display;
	}

	final class LoadingCanvas extends Canvas implements Runnable {
		public Image image;
		public boolean running;
		public boolean repaintNeeded = true;
		public Thread thread;
		public int screenWidth;
		public int screenHeight;
		public int offsetX;
		public int offsetY;
		public int progress = 0;
		public int barX;
		public int barY;
		public int barHeight;
		public int shadowHeight;
		public int barMaxWidth;
		public int barWidth;

		public LoadingCanvas() {
			setFullScreenMode(true);
			this.screenWidth = getWidth();
			this.screenHeight = getHeight();
			this.offsetX = 0;
			this.offsetY = 0;
			// center the 128x128 splash area on larger screens
			if (this.screenWidth > 128) {
				// Example: a 176-pixel-wide screen gives (176 - 128) / 2 = 24, so the splash spans
				// x 24 to 151.
				this.offsetX = (this.screenWidth - 128) / 2;
			}
			if (this.screenHeight > 128) {
				this.offsetY = (this.screenHeight - 128) / 2;
			}
			try {
				// If the resource cannot be read, image stays null and paint draws only the black
				// background and the bar.
				this.image = Image.createImage("/splash.example");
			} catch (IOException e) {
			}
			// The bar is at most 114 pixels wide and starts 7 pixels into the 128-pixel area, so
			// at full width it ends at 121, near the bottom of the splash.
			this.barX = this.offsetX + 7;
			this.barY = this.offsetY + 114;
			this.barHeight = 3;
			this.shadowHeight = 1;
			this.barMaxWidth = 114;
		}

		public final void start() {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}

		private void stop() {
			this.running = false;
			try {
				if (this.thread != Thread.currentThread())
					this.thread.join();
			} catch (InterruptedException e) {
			}
		}

		public final void run() {
			while (this.running) {
				if (engine != null) {
					this.progress = engine.loadProgress;
					if (this.progress >= 100) {
						engine.finishLoading();
						display.setCurrent(engine);
						// Runs on this canvas's own thread, which stop() does not join; clearing
						// running ends the loop.
						stop();
						this.image = null;
					} else {
						repaint();
					}
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
			}
		}

		public final void paint(Graphics graphics) {
			// The background and splash are drawn on the first paint only; later paints just draw
			// the bar over what is already on screen.
			if (this.repaintNeeded) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.repaintNeeded = false;
				if (this.image != null) {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the offsets give the
					// image's top-left corner.
					graphics.drawImage(this.image, this.offsetX, this.offsetY, 20);
				}
			}
			// Multiplying before dividing keeps integer precision: progress 50 gives 50 * 114 /
			// 100 = 57 pixels.
			this.barWidth = this.progress * this.barMaxWidth / 100;
			graphics.setColor(2, 105, 255);
			graphics.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
			graphics.setColor(0, 31, 244);
			// A one-pixel stripe in the second colour over the bar's second row.
			graphics.fillRect(this.barX, this.barY + 1, this.barWidth, this.shadowHeight);
		}
	}
}

/*
 * Draws a keyboard picture as a clickable panel and turns mouse presses into characters for
 * registered listeners. The constructor picks a locale, loads a PNG image and a matching
 * comma-separated key map from classpath resources, and can scale the image to fit the screen.
 * Each map line is parsed into a KeyMap whose rectangle is scaled by the same factors. The mouse
 * handler finds the pressed key, updates Shift, AltGr, Caps Lock and dead-key state, and passes
 * the resulting character to every listener. paint outlines the active modifiers and the last
 * pressed key in red.
 */
package wow.keyboard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class VirtualKeyboard extends JPanel {
	BufferedImage bi;
	private List<KeyMap> keyList = new ArrayList<>();
	private int keyX, keyY, keyWidth, keyHeight;
	private boolean keyPaint;
	private boolean shiftPressed;
	private boolean altGrPressed;
	private boolean capsLockPressed;
	private int keyXcaps, keyYcaps, keyWidthcaps, keyHeightcaps;
	private int keyXshift, keyYshift, keyWidthshift, keyHeightshift;
	private int keyXaltGr, keyYaltGr, keyWidthaltGr, keyHeightaltGr;
	private double xScale = 1;
	private double yScale = 1;
	/**
	 * Pending dead key as a positive code, taken from a negative map entry; 0 means none is
	 * pending.
	 */
	private int deadKey;
	private ArrayList<VirtualKeyListener> keyListenerList;
	
	public double getXScale(){
		return xScale;
	}

	public VirtualKeyboard(boolean maximized, String locale) {
		String path = "/wow/keyboard/";
		
		Locale loc = Locale.getDefault();
		System.out.println(loc);
		
		// A match on either the default locale or the argument replaces the argument, so a de_AT
		// default forces de_DE whatever was requested.
		if ("de_AT".equals(loc.toString()) || "de_AT".equals(locale)) {
			locale = "de_DE";
		} else
		if ("it_CH".equals(loc.toString()) || "it_CH".equals(locale)) {
			locale = "it_IT";
		} else
		if ("nl_BE".equals(loc.toString()) || "nl_BE".equals(locale)) {
			locale = "fr_BE";
		}
		
		InputStream imageStream = VirtualKeyboard.class
				.getResourceAsStream(path + "keyboard-" + locale + ".png");

		// Resource fallback order: requested locale, then the JVM default locale, then de_DE.
		if(imageStream == null){
			locale = loc.toString();
			imageStream= VirtualKeyboard.class
			.getResourceAsStream(path + "keyboard-" + locale + ".png");
			
			if(imageStream == null){
				locale = "de_DE";
				imageStream= VirtualKeyboard.class
				.getResourceAsStream(path + "keyboard-" + locale + ".png");
			}
		}

		keyListenerList  =new ArrayList<>();
		try {
			bi = ImageIO.read(imageStream);
			imageStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (maximized) {
			GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			Rectangle screen = graphicsEnvironment.getMaximumWindowBounds();
			// Each axis fits 90% of the usable area, with 150 px of height held back, and the
			// smaller factor is used for both. Example: screen 1920x1040 and image 1000x400 give
			// xScale 1.728 and yScale 2.0025, so both become 1.728.
			xScale = (screen.getWidth()*0.9 / bi.getWidth());
			yScale = (screen.getHeight() - 150) * 0.9 / bi.getHeight();

			if (xScale > yScale) {
				xScale = yScale;
			} else {
				yScale = xScale;
			}

			AffineTransform tx = new AffineTransform();
			tx.scale(xScale, yScale);
			AffineTransformOp op = new AffineTransformOp(tx,
					AffineTransformOp.TYPE_BICUBIC);

			bi = op.filter(bi, null);
		}

		// read in key map
		try {
			// The map is read after scaling because KeyMap multiplies its coordinates by xScale
			// and yScale.
			InputStream map = VirtualKeyboard.class
					.getResourceAsStream(path + "keyboard-" + locale + ".txt");

			int c;
			String line = "";
			while ((c = map.read()) != -1) {
				// Lines end in CR plus one more byte, which is consumed. A final line with no CR
				// is never added, and each byte becomes one char.
				if (c == 13) {
					// skip the following new line
					map.read();

					if (line.startsWith("#")) {
						line = "";
						continue;
					}
					
					keyList.add(new KeyMap(line));
					line = "";
				} else {
					line += (char) c;
				}
			}
			map.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));

		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent arg0) {

				int x = arg0.getX();
				int y = arg0.getY();

				for (int i = 0; i < keyList.size(); i++) {
					if (keyList.get(i).isInside(x, y)) {
						keyX = keyList.get(i).left;
						keyY = keyList.get(i).top;
						// drawRect covers width+1 pixels, so 1 is taken off to keep the outline
						// inside the key.
						keyWidth = keyList.get(i).width - 1;
						keyHeight = keyList.get(i).height - 1;
						keyPaint = true;
						repaint();

						int c = keyList.get(i).unicodeNormal;

						// Modifier keys toggle their flag and store their rectangle for a lasting
						// outline; keyPaint is cleared so only that outline shows.
						if (c == 0x10) {
							// Shift
							shiftPressed = !shiftPressed;
							keyXshift = keyX;
							keyYshift = keyY;
							keyWidthshift = keyWidth;
							keyHeightshift = keyHeight;
							keyPaint = false;
							repaint();
						} else if (c == 0x13) {
							// AltGr
							altGrPressed = !altGrPressed;
							keyXaltGr = keyX;
							keyYaltGr = keyY;
							keyWidthaltGr = keyWidth;
							keyHeightaltGr = keyHeight;
							keyPaint = false;
							repaint();
						} else if (c == 0x07) {
							// Caps Lock
							capsLockPressed = !capsLockPressed;
							keyXcaps = keyX;
							keyYcaps = keyY;
							keyWidthcaps = keyWidth;
							keyHeightcaps = keyHeight;
							keyPaint = false;
							repaint();
						} else {

							// Caps Lock acts exactly like Shift for every key, including the
							// AltGr+Shift column.
							if ((capsLockPressed || shiftPressed)
									&& altGrPressed)
								c = keyList.get(i).unicodeAltGrShift;
							else if (capsLockPressed || shiftPressed)
								c = keyList.get(i).unicodeShift;
							else if (altGrPressed)
								c = keyList.get(i).unicodeAltGr;

							// deadKeys holds triples of dead code, unshifted result and shifted
							// result. Example: {5,100,200} with deadKey 5 and no Shift gives c =
							// 100. If no triple matches, deadKey stays set.
							if (deadKey != 0) {
								int [] dk = keyList.get(i).deadKeys;
								if(dk != null){
									for(int j=0;j<dk.length;j+=3){
										if(dk[j] == deadKey){
											if ( capsLockPressed || shiftPressed)
												c = dk[j+2];
											else
												c = dk[j+1];
											deadKey = 0;
											break;
										}
									}
								}
							}
							
							// A negative code starts a dead key: nothing is sent yet, Shift is
							// released, and AltGr and Caps Lock stay as they are.
							if (c < 0) {
								deadKey = -c;
								shiftPressed = false;
							} else {
								// Only these codes are forwarded; others are dropped but still
								// reset the modifiers. A dead key left unmatched is sent before c.
								if(c == 0x08 || c == 0x11 || c > 0x1e){
									Iterator<VirtualKeyListener> it = keyListenerList.iterator();
									while(it.hasNext()){
										VirtualKeyListener keyListener = it.next();
										if(deadKey > 0)
											keyListener.KeyPressed((char) deadKey);
										keyListener.KeyPressed((char) c);
									}
								}

								// Shift and AltGr last for one key; Caps Lock stays on until
								// pressed again.
								altGrPressed = false;
								shiftPressed = false;
								deadKey = 0;
							}
						}
						// The first key whose rectangle contains the point wins.
						break;
					}
				}

			}

		});
	}

	@Override
	public void paint(Graphics g) {

		g.clearRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(bi, 0, 0, this);

		if (capsLockPressed) {
			g.setColor(Color.RED);
			g.drawRect(keyXcaps, keyYcaps, keyWidthcaps, keyHeightcaps);
		}
		if (shiftPressed) {
			g.setColor(Color.RED);
			g.drawRect(keyXshift, keyYshift, keyWidthshift, keyHeightshift);
		}
		if (altGrPressed) {
			g.setColor(Color.RED);
			g.drawRect(keyXaltGr, keyYaltGr, keyWidthaltGr, keyHeightaltGr);
		}
		// keyPaint is cleared after drawing, so the pressed-key outline lasts for a single
		// repaint.
		if (keyPaint) {
			g.setColor(Color.RED);
			g.drawRect(keyX, keyY, keyWidth, keyHeight);
			keyPaint = false;
		}
	}

	private class KeyMap {
		private int top;
		private int left;
		private int width;
		private int height;
		private int unicodeNormal;
		private int unicodeShift;
		private int unicodeAltGr;
		private int unicodeAltGrShift;
		private int [] deadKeys;
		
		/**
		 * Fields are top, left, width, height and the normal code, then the optional Shift, AltGr
		 * and AltGr+Shift codes, which default to 0, then dead-key triples. Example:
		 * "10,20,30,40,97" at scale 1.5 gives top 15, left 30, width 45, height 60, truncated by
		 * the int cast.
		 */
		public KeyMap(String map) {
			String [] data = map.split(",");
			top = (int) (Integer.parseInt(data[0])*yScale);
			left = (int) (Integer.parseInt(data[1])*xScale);
			width = (int) (Integer.parseInt(data[2])*xScale);
			height = (int) (Integer.parseInt(data[3])*yScale);
			unicodeNormal = Integer.parseInt(data[4]);
			unicodeShift = data.length>5?Integer.parseInt(data[5]):0;
			unicodeAltGr = data.length>6?Integer.parseInt(data[6]):0;
			unicodeAltGrShift = data.length>7?Integer.parseInt(data[7]):0;
			if(data.length > 8){
				deadKeys = new int[data.length-8];
				for(int i=0;i<deadKeys.length;i++){
					deadKeys[i] = Integer.parseInt(data[i+8]);
				}
			}
		}

		// true if the point lies strictly within the key's bounds
		public boolean isInside(int x, int y) {
			// Pixels on the border belong to no key.
			if (x > left && x < left + width && y > top
					&& y < top + height)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Add a key listener to the keyboard.
	 */
	public void addKeyListener(VirtualKeyListener keyListener){
		// Adding the same listener twice makes it receive every character twice.
		keyListenerList.add(keyListener);
	}
	
	/**
	 * Removes a key listener from the keyboard.
	 */
	public void removeKeyListener(VirtualKeyListener keyListener){
		// One matching entry is taken out per call.
		keyListenerList.remove(keyListener);
	}
}

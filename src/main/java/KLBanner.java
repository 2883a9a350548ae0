/*
 * Animates text messages from applet parameters: each drifts along a short random straight path,
 * fading in from the background, then finishes that path fading out while the next message
 * appears. init reads the settings and picks the first path. The animator thread calls render and
 * repaint every delay milliseconds; at the last step the current message becomes the previous one.
 * Mouse handlers hit-test the text boxes render computes. init also checks the AppletHomePage,
 * host and key parameters, which decide the status text and whether drawing shows.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class KLBanner extends Applet implements Runnable {
	boolean showBanner = true;
	int steps = 35, delay = 50, distance = 40, WIDTH = 600, HEIGHT = 150, minGap = 40;
	int step, blur, textIndex; 
	Thread animator;
	Image offscreen;
	String[] text;
	/**
	 * Current path: x and y hold the start point, while width and height hold the end point's x
	 * and y, not a size.
	 */
	Rectangle first = new Rectangle (0, 0, 0, 0);
	Rectangle second = new Rectangle (0, 0, 0, 0);
	/**
	 * Current text box: its size comes from font metrics and render moves its top-left corner each
	 * frame for the mouse hit tests.
	 */
	Rectangle firstArea = new Rectangle (0, 0, 0, 0);
	Rectangle secondArea = new Rectangle (0, 0, 0, 0);
	Graphics offscreenGraphics;
	Font defaultFont = new Font ("Times", Font.BOLD, 16);
	Color gradient[], bgColor, mouseColor;
	Point mousePoint = new Point (0, 0);
	URL urls[];
	boolean first_run = true, firstHover = false, secondHover = false;
	double rotation;
	
	int pixels[], pixels2[];
	PixelGrabber pg;
	MemoryImageSource mis;
	
	public void init () {
		WIDTH = size ().width;
		HEIGHT = size ().height;
		// Below 80 pixels the vertical gap check is turned off, since an absolute difference is
		// never below 0.
		if (HEIGHT < 80)
			minGap = 0;
		bgColor = getColorParam ("bgcolor");
		Color color = getColorParam ("fgcolor");
		mouseColor = (getParameter ("mouse") != null ? getColorParam ("mouse") : Color.blue);
		steps 		= getIntParam ("steps", 25);
		distance 	= getIntParam ("distance", 40);
		delay 		= getIntParam ("delay", 50);
		blur 		= getIntParam ("blur", 5);
		rotation 	= getIntParam ("rotate", 40) * Math.PI / 180;

		String fontName		= (getParameter ("font") != null ? getParameter ("font") : "Times");
		String fontStyle	= (getParameter ("fontstyle") == null ? "" : getParameter ("fontstyle").toLowerCase ());
		int fontSize 		= getIntParam ("fontsize", 16);

		// get message parts
		int count = 0;
		// Messages come from parameters 0, 1, 2 and so on, and counting stops at the first missing
		// number; parameter 0 must exist, since chooseNextPosition reads text[0].
		while (getParameter ("" + count) != null)
			count++;
		
		// the URL part is optional
		text = new String[count];
		urls = new URL[count];
		for (int i = 0; i < count; i++) {
			text[i] = getParameter ("" + i);
			// Tried as an absolute URL, then relative to the page; if both fail the entry stays
			// null and the message is not a link.
			if (getParameter ("L" + i) != null) {
				try {
					urls[i] = new URL (getParameter ("L" + i));
				} catch (MalformedURLException e) {
					try {
						urls[i] = new URL (getDocumentBase (), getParameter ("L" + i));
					} catch (MalformedURLException e2) {
					}
				}
			}
		}

		// prepare to draw
		offscreen = createImage (WIDTH, HEIGHT);
		offscreenGraphics = offscreen.getGraphics ();
		// bolditalic gives ITALIC | BOLD; plain contains an i but is excluded, giving 0.
		int style = (fontStyle.indexOf ('i') != -1 && !fontStyle.equals ("plain") ? Font.ITALIC : 0) | (fontStyle.indexOf ('b') != -1 ? Font.BOLD : 0);
		offscreenGraphics.setFont (new Font (fontName, style, fontSize));
		// prepare the simple gradient
		gradient = new Color[steps];
		// Entry i lies i / steps of the way to the foreground, so the last stops short: background
		// red 255, foreground 0 and 25 steps give entry 24 red 11.
		for (int i = 0; i < steps; i++)
			gradient[i] = new Color (
				bgColor.getRed () + i * (color.getRed () - bgColor.getRed ()) / steps ,
				bgColor.getGreen () + i * (color.getGreen () - bgColor.getGreen ()) / steps,
				bgColor.getBlue () + i * (color.getBlue () - bgColor.getBlue ()) / steps);
		setBackground (bgColor);
		setForeground (color);
		chooseNextPosition ();
		offscreenGraphics.setColor (bgColor);
		offscreenGraphics.fillRect (0, 0, WIDTH, HEIGHT);
	
		System.out.println ("KLBanner http://applets.example/home");
		if ((getParameter ("AppletHomePage") == null) || !(getParameter ("AppletHomePage").equals ("http://applets.example/home"))) {
			// The image was filled with the background just before, so clipping to one pixel
			// leaves later drawing able to change only that pixel.
			offscreenGraphics.clipRect (0, 0, 1, 1);
			showStatus ("Home page not specified");
		}

		String pageHost = getDocumentBase ().getHost ();
		if ((pageHost == null) || (pageHost.equals ("localhost")) || (pageHost.equals ("127.0.0.1"))
				|| pageHost.equals ("")) {
			showBanner = false;
		}
		// Accepted when the key equals encodeKey of the page host, or when the host parameter
		// occurs in the page host and the key equals encodeKey of that parameter.
		if (getParameter ("key") != null) {
			if (getParameter ("key").equals (encodeKey (pageHost))) {
				showBanner = false;
			} else if ((getParameter ("host") != null) && (pageHost.indexOf (getParameter ("host")) > -1)) {
				if (getParameter ("key").equals (encodeKey (getParameter ("host"))))
					showBanner = false;
			} else {
				showStatus ("Incorrect key");
			}
		}
		if (showBanner)
			showStatus ("KLBanner http://applets.example/home");
	}

	protected int getIntParam (String parameter, int defaultValue) {
		return ((getParameter (parameter) != null) && !(getParameter (parameter).equals (""))) ? Integer.parseInt (getParameter (parameter)) : defaultValue;
	}
	
	// grab the parameter and interpret its value as a HTML-like color definition
	// (such as "FF00FF")
	protected Color getColorParam (String parameter) {
		// Missing or empty means white; FF00FF gives red 255, green 0, blue 255, and text shorter
		// than six hex digits throws.
		String color = getParameter (parameter);
		if ((color == null) || color.equals (""))
			color = "FFFFFF";
		int r = Integer.parseInt (color.substring (0, 2), 16);
		int g = Integer.parseInt (color.substring (2, 4), 16);
		int b = Integer.parseInt (color.substring (4, 6), 16);
		return new Color (r, g, b);
	}
	
	// choose the next start and end points for the current text - they must not be
	// too close vertically to the previous text's path and must stay inside the
	// applet area
	protected void chooseNextPosition () {
		// A new Rectangle, because run has just handed the old firstArea object to secondArea.
		firstArea = new Rectangle (0, 0, offscreenGraphics.getFontMetrics ().stringWidth (text[textIndex]), 
			offscreenGraphics.getFontMetrics ().getHeight ());
		first = new Rectangle (0, 0, 0, 0);
		
		do {
			first.x = (int)(Math.random () * WIDTH);
			first.y = (int)(Math.random () * HEIGHT);
		} while (!isValidPosition (first.x, first.y));
		
		do {
			// The end point lies within distance of the start on each axis, from -distance to
			// distance - 1.
			first.width = first.x - distance + (int)(2 * distance * Math.random ());
			first.height = first.y - distance + (int)(2 * distance * Math.random ());
		} while (!isValidPosition (first.width, first.height));
	}
	
	// check whether a position is OK or not
	protected boolean isValidPosition (int x, int y) {
		// y must keep minGap from both the start y and end y of the previous path.
		if ((Math.abs (y - second.y) < minGap) || (Math.abs (y - second.height) < minGap))
			return false;
		if ((x <= 0) || (x >= (WIDTH - firstArea.width)) || (y <= 0) || (y >= (HEIGHT - firstArea.height)))
			return false;
		return true;	
	}
	
	// thread support
	public void start () {
		if (animator == null) {
			animator = new Thread (this);
			animator.start ();
		}
	}
	
	public void stop () {
		if ((animator != null) && animator.isAlive ()) {
			animator.stop ();
			animator = null;
		}
	}
	
	public void run () {
		while (animator != null) {
			try {
				Thread.sleep (delay);
			} catch (InterruptedException e) {}
			render ();
			repaint ();
			if (step == steps - 1) { // the trasition is over
				// Must happen before chooseNextPosition, because isValidPosition measures the gap
				// against second.
				second = first;
				secondArea = firstArea;
				secondHover = firstHover;
				firstHover = false;
				textIndex++;
				textIndex %= text.length;
				chooseNextPosition ();
				first_run = false;
				step = 0;
			} else step++;
		}
	}
	
	// simply calls update()
	public void paint (Graphics g) {
		update (g);
	}

	// trasitions are handled here
	public void render () {
		// clear the screen
		offscreenGraphics.setColor (bgColor);
		offscreenGraphics.fillRect (0, 0, WIDTH, HEIGHT);
		
		// trasitions are implemented rather naively - just move the text
		// linearly from its start point towards its end point
		offscreenGraphics.setColor (firstHover && urls[textIndex] != null ? mouseColor : gradient[step]);
		// Dividing by 2 * steps - 2 covers only the first half of the path: with steps 25, step 24
		// reaches 24 / 48.
		firstArea.x = first.x + step * (first.width - first.x) / (2 * steps - 2);
		firstArea.y = first.y + step * (first.height - first.y) / (2 * steps - 2);
		// drawString takes a baseline, so the ascent is added to keep firstArea.y the top of the
		// hit-test box.
		offscreenGraphics.drawString (text[textIndex], firstArea.x, firstArea.y +
			offscreenGraphics.getFontMetrics ().getAscent ());
		if (!first_run) {
			secondArea.x = second.x + (step + steps - 1) * (second.width - second.x) / (2 * steps - 2);
			secondArea.y = second.y + (step + steps - 1) * (second.height - second.y) / (2 * steps - 2);
			// The gradient is read backwards to fade out; (textIndex + length - 1) % length is the
			// previous index, e.g. 2 when textIndex is 0 of 3.
			offscreenGraphics.setColor (secondHover && urls[(textIndex + text.length - 1) % text.length] != null ? mouseColor : gradient[steps - step - 1]);
			offscreenGraphics.drawString (text[(textIndex + text.length - 1) % text.length], secondArea.x,
				secondArea.y + offscreenGraphics.getFontMetrics ().getAscent ());
		}
	}
	
	public void update (Graphics g) {
		// No background clearing here, since render redraws the whole offscreen image.
		g.drawImage (offscreen, 0, 0, this);
	}

	// average two opaque RGB colors channel by channel
	protected int blendColors (int c1, int c2) {
		// Each channel is summed and halved, then masked to drop the bit that slides into the
		// channel below; red 0xff and 0x01 give 0x80.
		return 0xff000000 
			 | ((((c1 & 0xff0000) + (c2 & 0xff0000)) >> 1) & 0xff0000)
			 | ((((c1 & 0xff00) + (c2 & 0xff00)) >> 1) & 0xff00)
			 | ((((c1 & 0xff) + (c2 & 0xff)) >> 1) & 0xff);
	}
	
	public boolean mouseDown (Event e, int x, int y) {
		// Both boxes are tested, so a click where they overlap opens two documents.
		if (firstArea.inside (x, y) && (urls[textIndex] != null)) {
			this.getAppletContext ().showDocument (urls[textIndex]);
		}
		if (secondArea.inside (x, y) && (urls[(text.length + textIndex - 1) % text.length] != null)) {
			this.getAppletContext ().showDocument (urls[(text.length + textIndex - 1) % text.length]);
		}
		return true;
	}
	
	public boolean mouseMove (Event e, int x, int y) {
		firstHover = firstArea.inside (x, y);
		secondHover = secondArea.inside (x, y);
		if (showBanner)
			showStatus ("KLBanner http://applets.example/home");
		return true;
	}
	
	protected String encodeKey (String host) {
		// Character c at position i becomes letter (c + 7 * i) % 26 after a; ab gives tb.
		char h[] = host.toCharArray ();
	 	for (int i = 0; i < h.length; i++) 
	 		h[i] = (char)((h[i] + 7 * i) % 26 + 'a');
	 	return new String (h);
 	}
}

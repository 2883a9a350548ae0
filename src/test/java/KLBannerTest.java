/*
 * Tests KLBanner by writing an applet page with the given params, letting AppletViewer parse it
 * and call init, then checking the applet's fields, its offscreen image and what the viewer
 * prints. The viewer prints status text and opened links to System.out, so `printed` captures that
 * output for comparison. `runUntil` moves the animation forward on the real thread, while `render`
 * plus `pixels` check single frames. Each test builds its own viewer, so the tests share no state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.Test;

// Each test drives the applet as the start does: the page host in stubs/ reads a page and calls init().
public class KLBannerTest {
	/**
	 * The two bases differ in scheme: registrationCheck shows the banner status only for the http
	 * base, and relative links resolve against REMOTE's directory.
	 */
	static final String LOCAL = "file:/tmp/page.html", REMOTE = "http://banner.test/site/index.html";
	static final String BANNER = "KLBanner http://applets.example/home";
	static final String[] HOME = {"AppletHomePage", "http://applets.example/home"};
	/**
	 * Covers the whole applet, since host always writes width 600 and most tests use height 150.
	 */
	static final Rectangle ALL = new Rectangle (0, 0, 600, 150);

	interface Action { void run () throws Exception; }

	static AppletViewer host (String base, int height, String... nameValues) throws Exception {
		// nameValues holds name, value pairs, so an odd count throws at nameValues[i + 1].
		StringBuilder page = new StringBuilder ("<applet code=\"KLBanner.class\" width=\"600\" height=\"" + height + "\">");
		for (int i = 0; i < nameValues.length; i += 2)
			page.append ("<param name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\">");
		return new AppletViewer (page + "</applet>", new URL (base));
	}

	static KLBanner banner (String base, int height, String... nameValues) throws Exception {
		// HOME goes first; because the viewer's param map keeps the last value, a later
		// AppletHomePage pair would replace it.
		return (KLBanner) host (base, height, Stream.concat (Stream.of (HOME), Stream.of (nameValues)).toArray (String[]::new)).applet;
	}

	// colour -> count of the pixels other than the background inside r of the offscreen image
	static Map<Integer, Integer> pixels (KLBanner b, Rectangle r) {
		BufferedImage image = (BufferedImage) b.offscreen;
		Map<Integer, Integer> found = new HashMap<> ();
		// Clipping to the image keeps getRGB in bounds; an area with no overlap gives a negative
		// width, so the loops never run and the map is empty.
		Rectangle in = r.intersection (new Rectangle (0, 0, image.getWidth (), image.getHeight ()));
		for (int x = in.x; x < in.x + in.width; x++)
			for (int y = in.y; y < in.y + in.height; y++)
				if (image.getRGB (x, y) != b.bgColor.getRGB ())
					found.merge (image.getRGB (x, y), 1, Integer::sum);
		return found;
	}

	static String printed (Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		// Autoflush makes each println reach bytes at once; the finally block restores System.out
		// even when the action throws.
		System.setOut (new PrintStream (bytes, true));
		try {
			action.run ();
		} finally {
			System.setOut (out);
		}
		// Normalising separators lets expected strings use \n on any platform.
		return bytes.toString ().replace (System.lineSeparator (), "\n");
	}

	// runs the animation thread until done holds, then stops it while it sleeps
	static void runUntil (KLBanner b, BooleanSupplier done) throws Exception {
		// A delay of 1 makes the thread advance fast; polling stops after 10000 tries, about ten
		// seconds at least.
		b.delay = 1;
		b.start ();
		for (int i = 0; i < 10000 && !done.getAsBoolean (); i++)
			Thread.sleep (1);
		// The huge delay and the 200 ms wait let the thread finish its frame and settle into a
		// long sleep, so the state no longer changes after stop.
		b.delay = 1000000;
		Thread.sleep (200);
		b.stop ();
		// Fails if polling ran out or the thread moved past the condition during the wait.
		assertTrue (done.getAsBoolean ());
	}

	@Test
	public void textsSlideAndFadeInTurn () throws Exception {
		KLBanner b = banner (LOCAL, 150, "0", "One", "1", "Two", "2", "Three", "fgcolor", "000000");
		// At step 12 the whole frame holds one colour, gradient[12], and all of it lies inside
		// firstArea.
		b.step = 12;
		b.render ();
		assertEquals (Set.of (b.gradient[12].getRGB ()), pixels (b, ALL).keySet ());
		assertEquals (pixels (b, ALL), pixels (b, b.firstArea));

		// When the next text takes over, the old text's path must become second.
		Rectangle firstPath = b.first;
		runUntil (b, () -> b.textIndex == 1);
		assertSame (firstPath, b.second);
		// The fading text uses the mirrored index: with the default 25 steps, step 5 gives
		// gradient[5] for the new text and gradient[19] for the old one.
		b.step = 5;
		b.render ();
		assertEquals (Set.of (b.gradient[5].getRGB ()), pixels (b, b.firstArea).keySet ());
		assertEquals (Set.of (b.gradient[b.steps - 6].getRGB ()), pixels (b, b.secondArea).keySet ());
		assertEquals (Set.of (b.gradient[5].getRGB (), b.gradient[b.steps - 6].getRGB ()), pixels (b, ALL).keySet ());

		// Three texts wrap from index 2 back to 0.
		runUntil (b, () -> b.textIndex == 2);
		runUntil (b, () -> b.textIndex == 0);
	}

	@Test
	public void linksOpenAbsoluteAndRelativeURLs () throws Exception {
		KLBanner b = banner (REMOTE, 150, "0", "Home", "L0", "more/page.html", "1", "News", "L1", "http://news.test/",
			"2", "Plain", "L2", "nosuch:page");
		// At index 1 the first text is "News" and the second is the fading "Home".
		runUntil (b, () -> b.textIndex == 1);
		b.render ();
		assertEquals ("open: http://news.test/\n", printed (() -> b.mouseDown (null, b.firstArea.x + 1, b.firstArea.y + 1)));
		assertEquals ("open: http://banner.test/site/more/page.html\n",
			printed (() -> b.mouseDown (null, b.secondArea.x + 1, b.secondArea.y + 1)));
		runUntil (b, () -> b.textIndex == 2);
		b.render ();
		// Clicking the "nosuch:page" link prints nothing, and neither does a click just outside
		// firstArea's corner.
		assertEquals ("", printed (() -> b.mouseDown (null, b.firstArea.x + 1, b.firstArea.y + 1)));
		assertEquals ("", printed (() -> b.mouseDown (null, b.firstArea.x - 1, b.firstArea.y - 1)));
	}

	static Set<Integer> hovered (KLBanner b) {
		// The first render sets firstArea so the mouse can land inside it; the second draws the
		// hover.
		b.render ();
		b.mouseMove (null, b.firstArea.x + 1, b.firstArea.y + 1);
		b.render ();
		return pixels (b, ALL).keySet ();
	}

	@Test
	public void hoverDrawsALinkedTextInTheMouseColour () throws Exception {
		// "FF0000" gives opaque red (alpha ff); without a mouse param the hover colour is blue,
		// and a text with no link keeps its gradient colour.
		assertEquals (Set.of (0xffff0000), hovered (banner (LOCAL, 150, "0", "Linked", "L0", "http://x.test/", "mouse", "FF0000")));
		assertEquals (Set.of (Color.blue.getRGB ()), hovered (banner (LOCAL, 150, "0", "Linked", "L0", "http://x.test/")));
		KLBanner b = banner (LOCAL, 150, "0", "Plain", "mouse", "FF0000", "fgcolor", "000000");
		b.step = 12;
		assertEquals (Set.of (b.gradient[12].getRGB ()), hovered (b));
	}

	@Test
	public void registrationCheck () throws Exception {
		assertEquals (BANNER, host (REMOTE, 150, HOME[0], HOME[1], "0", "Text").status.getText ());
		// A wrong key prints "Incorrect key" but still ends on the banner status.
		String out = printed (() -> host (REMOTE, 150, HOME[0], HOME[1], "0", "Text", "key", "wrong"));
		assertTrue (out, out.endsWith ("status: Incorrect key\nstatus: " + BANNER + "\n"));
		assertEquals ("", host (LOCAL, 150, HOME[0], HOME[1], "0", "Text").status.getText ());

		// With no AppletHomePage the status says so and nothing is drawn, even at a visible step.
		AppletViewer unregistered = host (LOCAL, 150, "0", "Text", "fgcolor", "000000");
		assertEquals ("Home page not specified", unregistered.status.getText ());
		KLBanner b = (KLBanner) unregistered.applet;
		b.step = 12;
		b.render ();
		assertEquals (Set.of (), pixels (b, ALL).keySet ());
	}

	@Test
	public void startRunsTheAnimationAndStopEndsIt () throws Exception {
		KLBanner b = banner (LOCAL, 150, "0", "One", "1", "Two");
		b.start ();
		// Kept before stop, because stop sets the field to null.
		Thread animator = b.animator;
		for (int i = 0; i < 5000 && b.step < 3; i++)
			Thread.sleep (1);
		assertTrue (b.step >= 3);
		b.stop ();
		animator.join (1000);
		assertFalse (animator.isAlive ());
		assertNull (b.animator);
	}

	@Test
	public void parameterRules () throws Exception {
		// An empty steps value gives the default 25, the background defaults to white, and "Bi"
		// gives bold italic.
		KLBanner b = banner (LOCAL, 150, "0", "Text", "steps", "", "fgcolor", "000000", "fontstyle", "Bi");
		assertEquals (25, b.steps);
		assertEquals (Color.white, b.bgColor);
		Font font = b.offscreenGraphics.getFont ();
		assertTrue (font.isBold () && font.isItalic ());
		font = banner (LOCAL, 150, "0", "Text", "fontstyle", "Plain").offscreenGraphics.getFont ();
		assertFalse (font.isBold () || font.isItalic ());
	}

	/**
	 * The timeout catches chooseNextPosition looping forever.
	 */
	@Test(timeout = 10000)
	public void positionsStayInsideAndClearOfThePreviousPath () throws Exception {
		KLBanner b = banner (LOCAL, 150, "0", "Some text");
		// Each path holds two points, start (x, y) and end (width, height); this previous path
		// runs from y 60 to y 80.
		b.second = new Rectangle (100, 60, 120, 80);
		for (int i = 0; i < 200; i++) {
			b.chooseNextPosition ();
			for (int[] p : new int[][] {{b.first.x, b.first.y}, {b.first.width, b.first.height}}) {
				// Both points stay strictly inside, leaving room for the text box.
				assertTrue (p[0] > 0 && p[0] < 600 - b.firstArea.width && p[1] > 0 && p[1] < 150 - b.firstArea.height);
				// Being at least 40 from both 60 and 80 means y <= 20 or y >= 120.
				assertTrue (Math.abs (p[1] - 60) >= 40 && Math.abs (p[1] - 80) >= 40);
			}
		}
		// under 80 high the gap is dropped, or no position would fit
		b = banner (LOCAL, 50, "0", "Short");
		// At height 50 the point must still lie strictly inside.
		assertTrue (b.first.y > 0 && b.first.y < 50 - b.firstArea.height);
	}
}

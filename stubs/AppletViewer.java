// A stand-in for the browser's Java plug-in, which no registry serves: it does the host's part
// for an applet and no more. It reads a page's <applet> and <param> tags, creates the applet,
// is its AppletStub and AppletContext, shows it in a window and calls init, start, stop and destroy.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

@SuppressWarnings ("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext {
	final Map<String, String> params = new HashMap<> ();
	final URL documentBase;
	final Label status = new Label ();
	final Applet applet;

	// usage: java -cp target/classes stubs/AppletViewer.java PAGE (a file path or a URL)
	public static void main (String[] args) throws Exception {
		URL page;
		try {
			page = new URL (args[0]);
		} catch (MalformedURLException e) {
			page = new File (args[0]).getAbsoluteFile ().toURI ().toURL ();
		}
		String text;
		try (InputStream in = page.openStream ()) {
			text = new String (in.readAllBytes (), StandardCharsets.UTF_8);
		}
		AppletViewer viewer = new AppletViewer (text, page);
		viewer.addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent e) {
				viewer.applet.stop ();
				viewer.applet.destroy ();
				System.exit (0);
			}
		});
		viewer.setVisible (true);
		viewer.applet.start ();
	}

	// reads the page's text, with documentBase as its URL (param names count in any case, as in a
	// browser), creates the applet and calls init()
	public AppletViewer (String page, URL documentBase) throws Exception {
		super (documentBase.toString ());
		this.documentBase = documentBase;
		Map<HTML.Attribute, String> tag = new HashMap<> ();
		new ParserDelegator ().parse (new StringReader (page), new HTMLEditorKit.ParserCallback () {
			public void handleStartTag (HTML.Tag t, MutableAttributeSet a, int pos) {
				handleSimpleTag (t, a, pos);
			}
			public void handleSimpleTag (HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t == HTML.Tag.APPLET)
					for (HTML.Attribute name : new HTML.Attribute[] {HTML.Attribute.CODE, HTML.Attribute.WIDTH, HTML.Attribute.HEIGHT})
						tag.put (name, (String) a.getAttribute (name));
				else if (t == HTML.Tag.PARAM)
					params.put (((String) a.getAttribute (HTML.Attribute.NAME)).toLowerCase (), (String) a.getAttribute (HTML.Attribute.VALUE));
			}
		}, true);
		applet = (Applet) Class.forName (tag.get (HTML.Attribute.CODE).replaceAll ("\\.class$", ""))
			.getDeclaredConstructor ().newInstance ();
		applet.setStub (this);
		applet.setPreferredSize (new Dimension (Integer.parseInt (tag.get (HTML.Attribute.WIDTH)),
			Integer.parseInt (tag.get (HTML.Attribute.HEIGHT))));
		add (applet, BorderLayout.CENTER);
		add (status, BorderLayout.SOUTH);
		pack ();
		applet.init ();
	}

	// AppletStub
	public boolean isActive () { return true; }
	public URL getDocumentBase () { return documentBase; }
	// The codebase is always the document's directory; a codebase attribute in the applet tag is
	// ignored, unlike a browser.
	public URL getCodeBase () {
		try {
			return new URL (documentBase, ".");
		} catch (MalformedURLException e) {
			return documentBase;
		}
	}
	public String getParameter (String name) { return params.get (name.toLowerCase ()); }
	public AppletContext getAppletContext () { return this; }
	// Ignored here, so the applet keeps the size from the tag.
	public void appletResize (int width, int height) {}

	// AppletContext
	public void showStatus (String text) {
		status.setText (text);
		System.out.println ("status: " + text);
	}
	public void showDocument (URL url) {
		// a browser would open the page
		System.out.println ("open: " + url);
	}
	public void showDocument (URL url, String target) { showDocument (url); }
	// Clips, images, applets and streams come back null or go unstored, unlike a browser's
	// context, which supplies them.
	public AudioClip getAudioClip (URL url) { return null; }
	public Image getImage (URL url) { return null; }
	public Applet getApplet (String name) { return null; }
	public Enumeration<Applet> getApplets () { return null; }
	public void setStream (String key, InputStream stream) {}
	public InputStream getStream (String key) { return null; }
	public Iterator<String> getStreamKeys () { return null; }
}

/*
 * Part of the stand-in for the fleet portal's mobile API (see PortalServer): makes the files the
 * portal would hand out, i.e. text PDFs (submitted forms, content documents) and plain one-colour
 * pictures for the seed's images.
 */
package eu.torralor.fiemobility.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Documents {

	private static final float MARGIN = 50, SIZE = 11, LEADING = 15;
	/** Kept so the level holds: PDFBox logs each system font it maps to the standard fonts. */
	private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

	static {
		PDFBOX_LOG.setLevel(Level.SEVERE);
	}

	private Documents() {
	}

	/** An A4 PDF: the title in bold, then the lines, wrapped to the page width and continued on new pages. */
	static byte[] pdf(String title, List<String> lines) throws IOException {
		PDFont font = PDType1Font.HELVETICA, bold = PDType1Font.HELVETICA_BOLD;
		float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
		List<String> wrapped = new ArrayList<>();
		for (String line : lines) {
			wrapped.addAll(wrap(printable(font, line), font, width));
		}
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPageContentStream text = null;
			float y = 0;
			for (int i = -1; i < wrapped.size(); i++) {
				if (text == null || y < MARGIN) {
					if (text != null) {
						text.endText();
						text.close();
					}
					PDPage page = new PDPage(PDRectangle.A4);
					doc.addPage(page);
					text = new PDPageContentStream(doc, page);
					text.beginText();
					y = PDRectangle.A4.getHeight() - MARGIN;
					text.newLineAtOffset(MARGIN, y);
				}
				if (i < 0) {
					text.setFont(bold, 16);
					text.showText(printable(bold, title));
					text.newLineAtOffset(0, -2 * LEADING);
					y -= 2 * LEADING;
					text.setFont(font, SIZE);
				} else {
					text.setFont(font, SIZE);
					text.showText(wrapped.get(i));
					text.newLineAtOffset(0, -LEADING);
					y -= LEADING;
				}
			}
			text.endText();
			text.close();
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static List<String> wrap(String line, PDFont font, float width) throws IOException {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (String word : line.split(" ", -1)) {
			String next = cur.length() == 0 ? word : cur + " " + word;
			if (cur.length() > 0 && font.getStringWidth(next) / 1000 * SIZE > width) {
				out.add(cur.toString());
				cur = new StringBuilder(word);
			} else {
				cur = new StringBuilder(next);
			}
		}
		out.add(cur.toString());
		return out;
	}

	/** The text with every character the standard font cannot show replaced by '?'. */
	private static String printable(PDFont font, String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.replace('\t', ' ').toCharArray()) {
			try {
				font.encode(String.valueOf(c));
				b.append(c);
			} catch (Exception e) {
				b.append('?');
			}
		}
		return b.toString();
	}

	/** A picture of one colour (hex "RRGGBB") in the given ImageIO format ("png", "jpg"). */
	static byte[] picture(String hex, int w, int h, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(hex, 16);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

}

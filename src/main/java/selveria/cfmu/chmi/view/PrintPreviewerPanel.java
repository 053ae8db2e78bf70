package selveria.cfmu.chmi.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.FrameAdapter;
import selveria.cfmu.chmi.desktop.FrameAdapterAdapter;

/**
 * Print preview of a PDF file in a desktop frame: the pages one below the other in a scrollable panel, and, when
 * printable, a Print button running {@link #doPrint()}, which callers implement and end with
 * {@link #printCompleted(boolean)}.
 */
public abstract class PrintPreviewerPanel extends JPanel {

	private static final long serialVersionUID = -2619006547104850736L;

	/** Rendering resolution of the pages, in dots per inch */
	private static final float DPI = 96f;

	private final JPanel pagesPanel = new JPanel();

	private final JButton printButton = new JButton("Print");

	private final JLabel statusLabel = new JLabel();

	private FrameAdapter frameAdapter;

	/**
	 * Constructor.
	 * 
	 * @param printable true to offer the Print button
	 */
	public PrintPreviewerPanel(boolean printable) {
		super(new BorderLayout());
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));
		pagesPanel.setBackground(Color.GRAY);
		JScrollPane scrollPane = new JScrollPane(pagesPanel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printButton.setEnabled(false);
				statusLabel.setText("Printing...");
				doPrint();
			}
		});
		printButton.setVisible(printable);
		buttonPanel.add(printButton);
		buttonPanel.add(statusLabel);
		add(buttonPanel, BorderLayout.NORTH);
	}

	/**
	 * Renders the pages of a PDF file and shows them in a new desktop frame.
	 * 
	 * @param file the PDF file
	 * @throws IOException if the file cannot be read as PDF
	 */
	public void openFile(File file) throws IOException {
		int width = 0;
		try (PDDocument document = Loader.loadPDF(file)) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				JLabel page = new JLabel(new ImageIcon(renderer.renderImageWithDPI(i, DPI)));
				page.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
				page.setAlignmentX(Component.CENTER_ALIGNMENT);
				pagesPanel.add(Box.createVerticalStrut(8));
				pagesPanel.add(page);
				width = Math.max(width, page.getPreferredSize().width);
			}
		}
		frameAdapter = DesktopManager.getInstance().createFrameAdapter(false, this, new Dimension(width + 40, 600),
				new FrameAdapterAdapter() {
					public void frameClosingRequested(FrameAdapter frame) {
						frame.dispose();
					}
				});
		frameAdapter.setVisible(true);
	}

	/**
	 * Titles the frame of the preview (once the file is open).
	 * 
	 * @param title the frame title
	 */
	public void setTitle(String title) {
		frameAdapter.setTitle(title);
	}

	/**
	 * Prints the previewed document; called by the Print button, which stays disabled until
	 * {@link #printCompleted(boolean)}.
	 */
	public abstract void doPrint();

	/**
	 * Re-enables the Print button and tells how printing ended.
	 * 
	 * @param success true if the document was printed
	 */
	public void printCompleted(boolean success) {
		printButton.setEnabled(true);
		statusLabel.setText(success ? "Printing completed." : "Printing failed.");
	}
}

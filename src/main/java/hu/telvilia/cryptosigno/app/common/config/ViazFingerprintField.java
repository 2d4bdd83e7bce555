/*
 * Text field whose setText, for any nonempty value, looks for a matching XML file in the
 * testdata/viaz subfolder of the persistent data folder. If the file exists, it is parsed into
 * natural-person identifiers that are pushed onto the personal data panel. The text is always
 * stored first, so a failure later on never rolls it back. Every error is passed to the
 * configurator's config manager together with the dialog.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.TermeszetesSzemelyAzonositok;
import hu.telvilia.cryptosigno.api.viaz.xml.TermeszetesSzemelyAzonositokType;
import hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.InputTextField;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * Loads the stored personal test data belonging to the entered text into the personal data panel.
 */
class ViazFingerprintField extends InputTextField {
	ViazFingerprintField(final VIAZItemConfigurator configurator, final String title, final int columns, final int lines, final AppAssistant assistant, final ViazPersonalDataPanel personalDataPanel, final JDialog dialog) {
		super(title, columns, lines);
		this.configurator = configurator;
		this.assistant = assistant;
		this.personalDataPanel = personalDataPanel;
		this.dialog = dialog;
	}


	private final VIAZItemConfigurator configurator;
	private final AppAssistant assistant;
	private final ViazPersonalDataPanel personalDataPanel;
	private final JDialog dialog;

	@Override
	public void setText(final String text) {
		super.setText(text);
		if (!UTIL_.Empty(text)) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(assistant.getPersistentDataFolderName());
				sb.append(File.separator);
				sb.append("testdata");
				sb.append(File.separator);
				sb.append("viaz");
				// tmp.tmp is only a path inside the folder, handed to EnsureDirectoryCreation;
				// file is reassigned just below and this path is never read.
				File file = new File(sb.toString(),"tmp.tmp");
				Util.EnsureDirectoryCreation(file);
				// Colons are stripped to form the file name; for example, the text AB:CD:EF looks
				// up AB CD EF joined as ABCDEF.xml.
				String name = UTIL_Text.Replace(text, ":", "");
				file = new File(sb.toString(), name+".xml");
				// A missing file is not an error: the panel simply keeps its current data.
				if (file.exists()) {
					final FileInputStream fis = new FileInputStream(file);
					final Document doc;
					try {
						doc = Util.ReadDocumentFrom(fis);
					} finally {
						fis.close();
					}
					final Element element = ViazPersonalDataPanel.Get_hszva_TermeszetesSzemelyAzonositok(doc);
					// A document without the identifier element leaves the panel unchanged.
					if (element != null) {
						final TermeszetesSzemelyAzonositokType termeszetesszemelyazonositoktype = new TermeszetesSzemelyAzonositokType(element, "form.xml");
						final TermeszetesSzemelyAzonositok termeszetesszemelyazonositok = termeszetesszemelyazonositoktype.getTermeszetesSzemelyAzonositok();
						
						personalDataPanel.setData(termeszetesszemelyazonositok);
					}
				}
			} catch(Throwable t){
				configurator.getConfigManager().handleThrowable(dialog, t);
			}
		}
	}
	
}

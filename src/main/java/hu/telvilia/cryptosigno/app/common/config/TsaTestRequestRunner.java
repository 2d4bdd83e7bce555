package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.a2.timestamp.AbstractTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;

import javax.swing.JButton;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.CardPanel;
import telvilia.gui.InputTextArea;
import telvilia.util.UTIL_;

/**
 * Runs one test time-stamp request and shows progress, then either the decoded result or the
 * failure, in the dialog.
 */
class TsaTestRequestRunner implements Runnable {
	private final JButton saveButton;
	private final CardPanel cardPanel;
	private final InputTextArea textArea;
	private final TimeStampViewerPanel timeStampViewerPanel;
	private final CSP2 csp2;

	TsaTestRequestRunner(CSP2 csp2, JButton saveButton, CardPanel cardPanel, InputTextArea textArea,
			TimeStampViewerPanel timeStampViewerPanel) {
		this.csp2 = csp2;
		this.saveButton = saveButton;
		this.cardPanel = cardPanel;
		this.textArea = textArea;
		this.timeStampViewerPanel = timeStampViewerPanel;
	}

	public void run() {
		AppAssistant ass = csp2.getAssistant();
		StringBuffer sb = new StringBuffer();
		try {
			// Save stays hidden until a time stamp has actually been received, so a failed request
			// leaves nothing to save.
			saveButton.setVisible(false);
			cardPanel.showCard("TEXT");
			sb.append(ass.translateIt("Időbélyeg kérése ..."));
			sb.append(UTIL_.CRLF);
			SwingHelper.SetText(textArea, sb);
			// Settings are saved before the handler is created, so running a test also persists
			// them.
			csp2.Configurator.saveConfig();
			try {
				// A failure to apply proxy settings is ignored and the request still goes ahead.
				csp2.Configurator.getConfigManager().getProxyConfigurator().applyProxySettings();
			} catch (Throwable t) {
			}
			TimeStampHandler timestamphandler = csp2.owner.createTimeStampHandler(true);
			byte[] tobetimestamped = "123".getBytes();
			byte[] dertimestamp = timestamphandler.requestTimeStamp(tobetimestamped,
					csp2.DigestAlgForTimeStampsCombo.getSelectedID());
			saveButton.setVisible(true);
			sb.append(ass.translateIt("Időbélyeg kérése OK."));
			sb.append(UTIL_.CRLF);
			SwingHelper.SetText(textArea, sb);
			String s = "";
			// Only these two handler types can render the token as text; any other type leaves the
			// text part empty.
			if ((timestamphandler instanceof AbstractTimeStampHandler)) {
				s = ((AbstractTimeStampHandler) timestamphandler).toString(dertimestamp);
			} else if ((timestamphandler instanceof TsaServiceConfigurator2.MultipleTimeStampHandler)) {
				s = ((TsaServiceConfigurator2.MultipleTimeStampHandler) timestamphandler).toString(dertimestamp);
			}
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
			sb.append(s);
			SwingHelper.SetText(textArea, sb);
			timeStampViewerPanel.setTimeStamp(TimeStampUtils.CreateTimeStampFrom(dertimestamp));
			cardPanel.showCard("TS");
		} catch (Throwable t) {
			// Any failure, including in saving or parsing, switches back to the text card and
			// appends the full stack trace after the progress lines.
			cardPanel.showCard("TEXT");
			sb.append(ass.translateIt("Időbélyeg kérése nem sikerült:"));
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.FullStackTrace(t));
			SwingHelper.SetText(textArea, sb);
		}
	}
}
